/*
 * Sends a password-reset request for one email address on a background thread and reports the
 * result to an AccountCallBack. doInBackground runs a CreatePasswordReset transaction and returns
 * its first server error, or null. onPostExecute then hands that value to the callback on the UI
 * thread. Values passed to execute are ignored, because the email comes from the constructor.
 */
package com.ixtevio.kwiltkit.kwiltserver.accounts;

import android.os.AsyncTask;
import android.util.Log;

import com.ixtevio.kwiltkit.kwiltserver.KwiltServerError;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerTransactionException;

public class ForgotPasswordOperation extends AsyncTask<String, KwiltServerError, KwiltServerError> {
    protected AccountCallBack callBack;
    protected String email;

    public ForgotPasswordOperation(String email, AccountCallBack callBack) {
        super();
        this.callBack = callBack;
        this.email = email;
    }

    @Override
    protected KwiltServerError doInBackground(String... args) {
        // Stays null on success, so the callback receives null when the request raised no server
        // error.
        KwiltServerError firstError = null;

        if (email == null) {
            // bad request
            firstError = new KwiltServerError(1004, "Invalid arguments");
        } else {
            CreatePasswordReset forgotPasswordRequest = new CreatePasswordReset(email);

            try {
                // A thrown transport exception is only logged, and the error check below still
                // reads the same request object.
                forgotPasswordRequest.run();
            } catch (KwiltServerTransactionException e) {
                Log.e("CreatePasswordReset", e.toString());
            }

            Log.i("CreatePasswordReset", "forgot password");

            if (forgotPasswordRequest.returnedErrors()) {
                firstError = forgotPasswordRequest.getFirstError();
                Log.e("forgot password", firstError.message + firstError.details);
            }
        }

        return firstError;
    }

    @Override
    protected void onPostExecute(KwiltServerError firstError) {
        callBack.accountCallback(firstError);
    }
}
