/*
 * Sends a profile update with an email, a current password and a new password from a background
 * thread. doInBackground fills an UpdateProfile request, runs it and returns the first server
 * error or null. onPostExecute gives that value to an AccountCallBack on the UI thread. No input
 * is rejected locally, and the session is not touched.
 */
package com.ixtevio.kwiltkit.kwiltserver.accounts;

import android.os.AsyncTask;
import android.util.Log;

import com.ixtevio.kwiltkit.kwiltserver.KwiltServerError;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerTransactionException;
import com.ixtevio.kwiltkit.kwiltserver.profiles.UpdateProfile;

public class ResetPasswordOperation extends AsyncTask<String, KwiltServerError, KwiltServerError> {
    protected String email;
    protected String currPassword;
    protected String newPassword;

    AccountCallBack callBack;

    public ResetPasswordOperation(String email, String currPassword, String newPassword, AccountCallBack callBack) {

        super();
        this.callBack = callBack;
        this.email = email;
        this.currPassword = currPassword;
        this.newPassword = newPassword;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected KwiltServerError doInBackground(String... args) {
        KwiltServerError firstError = null;
        UpdateProfile updateProfileRequest = new UpdateProfile();

        // Each setter is called only for a non-null value, so a null argument skips that setter
        // instead of failing the task; passing only the two passwords, for example, never calls
        // setEmail.
        if (email != null) {
            updateProfileRequest.setEmail(email);
        }

        if (currPassword != null) {
            updateProfileRequest.setOldPassword(currPassword);
        }

        if (newPassword != null) {
            updateProfileRequest.setNewPassword(newPassword);
        }

        // A thrown transport exception is only logged, and the returned value still comes from
        // returnedErrors below.
        try {
            updateProfileRequest.run();
        } catch (KwiltServerTransactionException e) {
            Log.e("UpdateProfile", e.toString());
        }

        Log.i("UpdateProfile", "reset the email");

        if (updateProfileRequest.returnedErrors()) {
            firstError = updateProfileRequest.getFirstError();
            Log.e("Reset the email", firstError.message + firstError.details);
        }

        return firstError;
    }

    @Override
    protected void onPostExecute(KwiltServerError firstError) {
        callBack.accountCallback(firstError);
    }
}
