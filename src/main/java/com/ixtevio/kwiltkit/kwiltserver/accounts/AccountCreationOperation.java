/*
 * Runs an email and password account creation off the main thread and hands the outcome to a
 * callback on the main thread. doInBackground checks the three stored inputs, runs a CreateAccount
 * transaction and turns its first recorded error into the task result. onPostExecute then passes
 * that result to the AccountCallBack, with null meaning the server reported no error. The execute
 * arguments are ignored.
 */
package com.ixtevio.kwiltkit.kwiltserver.accounts;

import android.os.AsyncTask;
import android.util.Log;

import com.ixtevio.kwiltkit.kwiltserver.KwiltServerError;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerTransactionException;
import com.ixtevio.kwiltkit.session.SessionManager;

public class AccountCreationOperation extends AsyncTask<String, KwiltServerError, KwiltServerError>{

    protected String email;
    protected String password;
    protected Boolean emailOptIn;
    AccountCallBack callBack;

    public AccountCreationOperation(String email, String password, Boolean emailOptIn, AccountCallBack callBack) {
        this.callBack = callBack;
        this.email = email;
        this.password = password;
        this.emailOptIn = emailOptIn;
    }

    @Override
    protected KwiltServerError doInBackground(String... params) {

        // All three inputs must be non-null; otherwise no request is made and a 1004 error is
        // returned instead.
        if (email != null
                && password != null
                && emailOptIn != null) {

            CreateAccount createAccountTransaction = new CreateAccount(email, password, emailOptIn);

            // A transaction exception is only logged, so the code below still checks whatever
            // errors the transaction recorded.
            try {
                createAccountTransaction.run();

            } catch (KwiltServerTransactionException e) {
                // TODO: Consider whether to throw this
                Log.e("CreateAccount", e.toString());
            }

            Log.i("CreateAccount","create account");
            KwiltServerError serverError = null;
            if (createAccountTransaction.returnedErrors()) {
                serverError = createAccountTransaction.getFirstError();
                Log.e("create account", serverError.message + serverError.details);
            } else {
                // The shared session is marked as logged in only when the server returned no
                // errors.
                SessionManager.getInstance().setLoggedOut(false);
             }

            return serverError;
        }
        return new KwiltServerError(1004,"Invalid arguments");


    }

    @Override
    protected void onPostExecute(KwiltServerError serverError) {
        // Runs on the main thread after doInBackground; callBack must be non-null.
        callBack.accountCallback(serverError);
    }
}
