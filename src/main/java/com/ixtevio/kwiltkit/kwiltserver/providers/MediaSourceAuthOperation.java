/*
 * Asks the server for the authorization URLs of one provider class on a background thread and
 * hands them to a WebBindCallBack on the main thread. doInBackground runs
 * GetStorageProviderAuthorization and stores its three results in fields, and onPostExecute passes
 * them on together with the class and friendly name, but only on success.
 */
package com.ixtevio.kwiltkit.kwiltserver.providers;

import android.os.AsyncTask;
import android.util.Log;

import com.ixtevio.kwiltkit.kwiltserver.KwiltServerTransactionException;
import com.ixtevio.kwiltkit.mediasources.WebBindCallBack;

public class MediaSourceAuthOperation extends AsyncTask<String, String, String> {

    private String className;
    private String herf;
    private String callBackBase;
    private String deniedCallBack;
    private String friendlyName;


    private WebBindCallBack webBindCallBack;

    public MediaSourceAuthOperation(String className, String friendlyName, WebBindCallBack webBindCallBack) {

        this.className = className;
        this.friendlyName = friendlyName;
        this.webBindCallBack = webBindCallBack;
    }

    /**
     * Can replace or clear the callback before the task finishes; a null callback makes
     * onPostExecute do nothing.
     */
    public void setWebBindCallBack(WebBindCallBack webBindCallBack) {

        this.webBindCallBack = webBindCallBack;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected String doInBackground(String... strings) {

        // operation to request the user callback URL, URL base and denied URL base for the source being bound
        GetStorageProviderAuthorization op = new GetStorageProviderAuthorization(className);

        // A transaction exception is logged and swallowed, and the result is then decided by
        // returnedErrors alone.
        try {
            op.run();
        } catch (KwiltServerTransactionException vste) {
            Log.e("GetStorageProviderAuth", vste.toString());
        }

        Log.i("GetStorageProviderAuth", "get auth for storage provider");
        if (op.returnedErrors()) {
            return "failed";
        } else {
            herf = op.getHref();
            callBackBase = op.getCallbackBaseHref();
            deniedCallBack = op.getDeniedCallbackBaseHref();

            return "success";
        }
    }

    @Override
    protected void onPostExecute(String s) {

        // On "failed" the callback is not called at all, so the caller is never told about the
        // failure.
        if (webBindCallBack != null && s.equals("success")) {
            webBindCallBack.bindInfoCallback(className, friendlyName, herf, callBackBase, deniedCallBack);
        }
    }
}
