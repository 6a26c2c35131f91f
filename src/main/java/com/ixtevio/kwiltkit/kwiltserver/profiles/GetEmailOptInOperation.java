/*
 * Fetches the current user's profile on an RxJava I/O thread and, when it succeeds, copies the
 * email opt-in flag, account id and username into the session Account, the keychain and the
 * lifecycle configuration. doInBackground runs the GetProfile transaction and stops with only a
 * log line on a transaction exception or a server error. The finished transaction stays in
 * mProfile, and onPostExecute, posted to the main looper, reads it. Nothing is written when the
 * session has no Account.
 */
package com.ixtevio.kwiltkit.kwiltserver.profiles;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ixtevio.kwiltkit.Helper.KeychainUtils;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerError;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerTransactionException;
import com.ixtevio.kwiltkit.lifecycle.Lifecycle;
import com.ixtevio.kwiltkit.session.Account;
import com.ixtevio.kwiltkit.session.SessionManager;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

import java.util.Properties;

/**
 * Calls GetProfile() asynchronously,
 * and updates Account, keychain and configuration with the returned values
 * (username, EmailOptIn and user id).
 */
public class GetEmailOptInOperation {

    /**
     * Written on the I/O thread and read later by onPostExecute on the main thread; each
     * doInBackground call replaces it.
     */
    private GetProfile mProfile;

    public void doInBackground(Context context) {
        Log.i("GetProfile","doInBackground");
        Scheduler scheduler = Schedulers.io();
        scheduler.scheduleDirect(() -> {
            // The posted callback and the keychain writes use the application context, not the
            // context the caller passed in.
            final Context c = context.getApplicationContext();

            mProfile = new GetProfile();
            try {
                mProfile.run();
            } catch (KwiltServerTransactionException e) {
                Log.e("GetProfile", e.toString());
                return;
            }
            if (mProfile.returnedErrors()) {
                KwiltServerError error = mProfile.getFirstError();
                Log.e("GetProfile error", error.message + error.details);
                return;
            }

            // Reached only after run() finished and returned no errors, so onPostExecute always
            // sees parsed profile values.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> onPostExecute(c));

        });
    }
    private void onPostExecute(Context context) {

        Log.d("GetProfile","GetEmailOptInOperation onPostExecute");
        Account account = SessionManager.getInstance().getAccount();
        if (account != null) {
            account.setEmailOptIn(mProfile.isEmailOptIn());
            account.setUserId(Integer.toString(mProfile.getAccountId()));
            Log.d("ART_TAG","GetEmailOptInOperation getAccountId "+mProfile.getAccountId());
            // An oauth class of "kik", in any letter case, stores the oauth identifier as the
            // username; any other class stores the email. The configuration update below uses the
            // same rule, so both stores hold the same username.
            if ("kik".equalsIgnoreCase(mProfile.getOauthClass())) {
                KeychainUtils.saveToKeychain(context, "account.coordinates.username", mProfile.getOauthIdentifier());
            }
            else {
                KeychainUtils.saveToKeychain(context, "account.coordinates.username", mProfile.getEmail());
            }
            // Stored as "1" or "0", the same form the server uses for email_opt_in.
            KeychainUtils.saveToKeychain(context, "account.emailOptIn", (mProfile.isEmailOptIn() ? "1" : "0"));
            KeychainUtils.saveToKeychain(context,"account.userId",mProfile.accountId);

            Properties conf = Lifecycle.getInstance().getConfiguration();
            if (conf != null) {
                if ("kik".equalsIgnoreCase(mProfile.getOauthClass())) {
                    conf.setProperty("account.coordinates.username", mProfile.getOauthIdentifier());
                }
                else {
                    conf.setProperty("account.coordinates.username", mProfile.getEmail());
                }
                conf.setProperty("account.emailOptIn", (mProfile.isEmailOptIn() ? "1" : "0"));
                // The edited Properties are passed back explicitly; when there is no
                // configuration, this step is skipped.
                Lifecycle.getInstance().setConfiguration(conf);
            }
        }
    }
}
