/*
 * Runs an EmailOptIn transaction off the main thread and reports the outcome to a callback.
 * doInBackground returns the first server error, or null when there is none. onPostExecute then
 * runs on the main thread. Only when that result is null does it update the session account and
 * the keychain, and it always notifies the callback.
 */
package com.ixtevio.kwiltkit.kwiltserver.accounts;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.ixtevio.kwiltkit.Helper.KeychainUtils;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerError;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerTransactionException;
import com.ixtevio.kwiltkit.session.SessionManager;

public class EmailOptInOperation extends AsyncTask<String, KwiltServerError, KwiltServerError> {
    AccountCallBack callBack;
    protected Boolean emailOptIn;
    /**
     * emailOptIn must be non-null, since it is unboxed when the EmailOptIn transaction is built.
     * callBack must also be an Activity, because onPostExecute casts it for the keychain write.
     */
    public EmailOptInOperation(Boolean emailOptIn, AccountCallBack callBack) {
        this.callBack = callBack;
        this.emailOptIn = emailOptIn;
    }

    @Override
    protected KwiltServerError doInBackground(String... params) {
        KwiltServerError error = null;
        EmailOptIn createAccount = new EmailOptIn(this.emailOptIn);
        try {
            createAccount.run();
        } catch(KwiltServerTransactionException exception) {
            Log.e("Email optIn", exception.toString());
        }
        Log.i("CreateAccount", "create account");
        if(createAccount.returnedErrors()){
            error = createAccount.getFirstError();
            Log.e("Email optIn", error.message + error.details);
        }

        return error;

    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected void onPostExecute(KwiltServerError kwiltServerError) {
        if(kwiltServerError==null){
            SessionManager.getInstance().getAccount().setEmailOptIn(emailOptIn);
            KeychainUtils.saveToKeychain((Activity)callBack, "account.emailOptIn", SessionManager.getInstance().getAccount().getEmailOptIn()?"1":"0");
        }
        callBack.accountCallback(kwiltServerError);
    }
}
