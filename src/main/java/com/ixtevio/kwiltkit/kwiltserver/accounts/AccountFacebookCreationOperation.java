/*
 * Runs a facebook-based account sign-up off the main thread and reports the outcome to a callback
 * on the main thread. doInBackground checks the email, token and opt-in flag, runs a
 * CreateFacebookAccount transaction and returns its first recorded error. onPostExecute passes
 * that value to the AccountCallBack, with null meaning success. The execute arguments are ignored.
 */
package com.ixtevio.kwiltkit.kwiltserver.accounts;

import android.os.AsyncTask;
import android.util.Log;

import com.ixtevio.kwiltkit.kwiltserver.KwiltServerError;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerTransactionException;
import com.ixtevio.kwiltkit.session.SessionManager;

public class AccountFacebookCreationOperation extends AsyncTask <String, KwiltServerError, KwiltServerError> {

    protected String email;
    protected String token;
    protected Boolean emailOptIn;
    AccountCallBack callBack;

    public AccountFacebookCreationOperation(String email, String token, Boolean emailOptIn, AccountCallBack callBack) {
        this.callBack = callBack;
        this.email = email;
        this.token = token;
        this.emailOptIn = emailOptIn;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected KwiltServerError doInBackground(String... params) {
        // If any of the three inputs is null, no request is sent and a 1004 error is returned.
        if (email != null
                && token != null
                && emailOptIn != null) {

            CreateFacebookAccount facebookAccountTransaction = new CreateFacebookAccount(email, token, emailOptIn);

            // A transaction exception is logged and not rethrown, so the error check below still
            // runs on the transaction's recorded state.
            try {
                facebookAccountTransaction.run();

            } catch (KwiltServerTransactionException e) {
                // TODO: Consider whether to throw this
                Log.e("CreateAccount", e.toString());
            }

            Log.i("CreateAccount", "create account");
            KwiltServerError serverError = null;
            if (facebookAccountTransaction.returnedErrors()) {
                serverError = facebookAccountTransaction.getFirstError();
                Log.e("create account", serverError.message + serverError.details);
            } else {
                // The shared session is switched to logged in only when the server reported no
                // errors.
                SessionManager.getInstance().setLoggedOut(false);
            }

            return serverError;
        }
        return new KwiltServerError(1004,"Invalid arguments");

    }

    @Override
    protected void onPostExecute(KwiltServerError result) {

        // Runs on the main thread with the value returned by doInBackground.
        callBack.accountCallback(result);
    }
}
