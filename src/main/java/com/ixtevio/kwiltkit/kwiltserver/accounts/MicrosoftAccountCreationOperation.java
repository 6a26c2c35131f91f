/*
 * Creates an account from an email and a token in the background and reports back through an
 * AccountCallBack. doInBackground validates the inputs, runs a CreateMicrosoftAccount transaction
 * and, when no server error comes back, sets the shared SessionManager to not logged out. Its
 * return value, the first error or null, reaches the callback through onPostExecute on the UI
 * thread. All inputs come from the constructor.
 */
package com.ixtevio.kwiltkit.kwiltserver.accounts;

import android.os.AsyncTask;
import android.util.Log;

import com.ixtevio.kwiltkit.kwiltserver.KwiltServerError;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerTransactionException;
import com.ixtevio.kwiltkit.session.SessionManager;

public class MicrosoftAccountCreationOperation extends AsyncTask<String, KwiltServerError, KwiltServerError> {
    protected String email;
    protected String token;
    protected Boolean emailOptIn;

    AccountCallBack callBack;

    public MicrosoftAccountCreationOperation(String email, String token, Boolean emailOptIn, AccountCallBack callBack) {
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
        // emailOptIn is checked for null because it is a boxed Boolean. Any missing value yields
        // the locally built invalid-arguments error instead of a request.
        if (email == null || token == null || emailOptIn == null) {
            // bad request
            firstError = new KwiltServerError(1004, "Invalid arguments");
        } else {
            CreateMicrosoftAccount createAccountRequest = new CreateMicrosoftAccount(email, token, emailOptIn);

            try {
                // A transport exception is only logged, and the result is still taken from
                // returnedErrors on the same request.
                createAccountRequest.run();
            } catch (KwiltServerTransactionException e) {
                Log.e("CreateAccount", e.toString());
            }

            Log.i("CreateAccount", "create account");

            // The session is updated only on the success branch, so an error reply leaves the
            // logged-out state untouched.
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
