/*
 * Fetches a provider's OAuth authorization URLs off the main thread and hands them to a
 * WebBindCallBack. doInBackground runs GetMicrosoftProviderAuthorization and copies its URLs into
 * fields. onPostExecute passes them, with the class and friendly names, to the callback only when
 * the result was "success".
 */
package com.ixtevio.kwiltkit.kwiltserver.microsoftLogin;

import android.os.AsyncTask;
import android.util.Log;

import com.ixtevio.kwiltkit.kwiltserver.KwiltServerTransactionException;
import com.ixtevio.kwiltkit.mediasources.WebBindCallBack;

public class MicrosoftSourceAuthOperation extends AsyncTask<String, String, String> {
    private WebBindCallBack webBindCallBack;
    private String className;
    private String friendlyName;
    private String herf;
    private String callBackBase;
    private String deniedCallBack;


    public MicrosoftSourceAuthOperation(String className, String friendlyName, WebBindCallBack webBindCallBack)
    {
        this.className = className;
        this.friendlyName = friendlyName;
        this.webBindCallBack = webBindCallBack;

    }
    public void setWebBindCallBack(WebBindCallBack webBindCallBack)
    {
        this.webBindCallBack = webBindCallBack;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected String doInBackground(String... arg0) {

        GetMicrosoftProviderAuthorization op = new GetMicrosoftProviderAuthorization(this.className);
        try {
            op.run();
        } catch (KwiltServerTransactionException e) {
            Log.e("GetStorageProviderAuth", e.toString());
        }
        Log.i("GetStorageProviderAuth", "get auth for storage provider");

        if(op.returnedErrors()) {
            return "failed";
        } else {
            this.herf = op.getHref();
            this.callBackBase = op.getCallbackBaseHref();
            this.deniedCallBack = op.getDeniedCallbackBaseHref();
            return "success";
        }
    }

    @Override
    protected void onPostExecute(String result)
    {
        // On failure, or when no callback is set, nothing is reported. deniedCallBack may be null.
        if(webBindCallBack != null && result.equals("success"))
            this.webBindCallBack.bindInfoCallback(this.className, this.friendlyName
                , this.herf, this.callBackBase, this.deniedCallBack);
    }


}
