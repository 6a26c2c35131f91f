/*
 * Creates an account from an email address and a sign-in token on a background thread.
 * doInBackground checks the three inputs and runs a CreateGoogleAccount transaction. If the server
 * reports no error, it marks the shared SessionManager singleton as not logged out. onPostExecute,
 * which runs on the UI thread, passes the first error or null to the AccountCallBack.
 */
package com.ixtevio.kwiltkit.kwiltserver.accounts;

import android.os.AsyncTask;
import android.util.Log;

import com.ixtevio.kwiltkit.kwiltserver.KwiltServerError;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerTransactionException;
import com.ixtevio.kwiltkit.session.SessionManager;

public class GoogleAccountCreationOperation extends AsyncTask<String, KwiltServerError, KwiltServerError> {
    protected String email;
    protected String token;
    protected Boolean emailOptIn;

    AccountCallBack callBack;

    public GoogleAccountCreationOperation(String email, String token, Boolean emailOptIn, AccountCallBack callBack) {
        super();
        this.callBack = callBack;
        this.email = email;
        this.token = token;
        this.emailOptIn = emailOptIn;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected KwiltServerError doInBackground(String... args) {
        KwiltServerError firstError = null;
        // emailOptIn is a boxed Boolean, so an unset preference is caught here as null along with
        // a missing email or token, and no request is sent.
        if (email == null || token == null || emailOptIn == null) {
            // bad request
            firstError = new KwiltServerError(1004, "Invalid arguments");
        } else {
            CreateGoogleAccount createAccountRequest = new CreateGoogleAccount(email, token, emailOptIn);

            try {
                createAccountRequest.run();
            } catch (KwiltServerTransactionException e) {
                Log.e("CreateAccount", e.toString());
            }

            Log.i("CreateAccount", "create account");

            // The session flag changes only when the server returned no errors, so a failed or
            // rejected request leaves the session as it was.
            if (createAccountRequest.returnedErrors()) {
                firstError = createAccountRequest.getFirstError();
                Log.e("create account", firstError.message + firstError.details);
            } else {
                // account created, update session
                SessionManager.getInstance().setLoggedOut(false);
            }
        }

        return firstError;
    }

    @Override
    protected void onPostExecute(KwiltServerError firstError) {
        callBack.accountCallback(firstError);
    }
}
