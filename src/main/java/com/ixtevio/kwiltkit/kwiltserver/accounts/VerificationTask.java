/*
 * Runs a VerificationSession for one email on a background thread. It passes the first error and
 * the new-user flag to a VerificationAccountCallBack on the UI thread. doInBackground stores the
 * flag in a field, and onPostExecute reads it after the background work has finished.
 */
package com.ixtevio.kwiltkit.kwiltserver.accounts;

import android.os.AsyncTask;
import android.util.Log;

import com.ixtevio.kwiltkit.kwiltserver.KwiltServerError;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerTransactionException;

public class VerificationTask extends AsyncTask<String, KwiltServerError, KwiltServerError> {
    protected String email;
    protected boolean isNewUser = false;


    VerificationAccountCallBack callBack;

    public VerificationTask(String email, VerificationAccountCallBack callBack) {
        super();
        this.callBack = callBack;
        this.email = email;
    }

    @Override
    protected KwiltServerError doInBackground(String... args) {
        VerificationSession verificationSession = new VerificationSession(email);

        try {
            verificationSession.run();
        } catch (KwiltServerTransactionException e) {
            Log.e("CreateAccount", e.toString());
        }

        // On any server error, the error is returned and the flag is not copied from the session.
        // Code 1008 explicitly sets it to false.
        if (verificationSession.returnedErrors()) {
            KwiltServerError error = verificationSession.getFirstError();

            // Not a new user
            if (error.code == 1008) {
                isNewUser = false;
            }

            return error;
        }

        // This point is reached only without server errors, and the method then returns null so
        // the callback sees success.
        isNewUser = verificationSession.isNewUser();

        return null;

    }

    @Override
    protected void onPostExecute(KwiltServerError firstError) {
        callBack.verificationAccountCallback(firstError, isNewUser);
    }
}
