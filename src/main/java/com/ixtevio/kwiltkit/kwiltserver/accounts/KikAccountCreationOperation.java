/*
 * Creates an account from a username and signed_data on a background thread, then reports the
 * result through an AccountCallBack. doInBackground rejects null inputs locally and otherwise runs
 * a CreateKikAccount transaction. A reply with no errors sets the SessionManager singleton to not
 * logged out. onPostExecute delivers the first error, or null, on the UI thread. Arguments given
 * to execute are not read.
 */
package com.ixtevio.kwiltkit.kwiltserver.accounts;

import android.os.AsyncTask;
import android.util.Log;

import com.ixtevio.kwiltkit.kwiltserver.KwiltServerError;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerTransactionException;
import com.ixtevio.kwiltkit.session.SessionManager;

public class KikAccountCreationOperation extends AsyncTask<String, KwiltServerError, KwiltServerError> {
    protected String username;
    protected String signed_data;
    protected Boolean emailOptIn;

    AccountCallBack callBack;

    public KikAccountCreationOperation(String username, String signed_data, Boolean emailOptIn, AccountCallBack callBack) {
        super();
        this.callBack = callBack;
        this.username = username;
        this.signed_data = signed_data;
        this.emailOptIn = emailOptIn;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected KwiltServerError doInBackground(String... args) {
        KwiltServerError firstError = null;
        // A null in any of the three fields, including the boxed emailOptIn, produces the local
        // invalid-arguments error without contacting the server.
        if (username == null || signed_data == null || emailOptIn == null) {
            // bad request
            firstError = new KwiltServerError(1004, "Invalid arguments");
        } else {
            CreateKikAccount createAccountRequest = new CreateKikAccount(username, signed_data, emailOptIn);

            try {
                // Exceptions from run are logged and swallowed, so the outcome is decided by
                // returnedErrors below.
                createAccountRequest.run();
            } catch (KwiltServerTransactionException e) {
                Log.e("CreateAccount", e.toString());
            }

            Log.i("CreateAccount", "create account");

            // setLoggedOut(false) is reached only on the no-error branch, so the session is not
            // updated when account creation fails.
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
