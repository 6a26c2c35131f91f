/*
 * Binds a storage provider to the account on a background thread and reports the outcome to a
 * WebBindCallBack on the main thread. Two factories fill different subsets of the bind fields, and
 * doInBackground copies every non-null one onto a CreateStorageProvider transaction and runs it.
 * The first server error, if any, is kept in a field so that onPostExecute can pass it to the
 * callback with the success flag and the friendly name.
 */
package com.ixtevio.kwiltkit.kwiltserver.providers;

import android.os.AsyncTask;
import android.util.Pair;

import com.ixtevio.kwiltkit.kwiltserver.KwiltServerError;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerTransactionException;
import com.ixtevio.kwiltkit.mediasources.WebBindCallBack;

import java.util.List;

import timber.log.Timber;

/**
 * Async task to handle calls to the KwiltServer bind storageProvider API calls.
 */
public class BindSourceOperation extends AsyncTask<String, String, Boolean> {

    /**
     * All fields except error are fixed at construction, and each may be null; only the non-null
     * ones are copied onto the request.
     */
    private final String className;
    private final List<Pair<String, String>> accessTokens;
    private final String callbackUrl;
    private final String userName;
    private final String passWord;
    private final String friendlyName;
    private final WebBindCallBack callBack;
    /**
     * Written in doInBackground only when the server returned errors, so it stays null on success
     * and onPostExecute passes null.
     */
    private KwiltServerError error;

    private static final String CLASS_MEDIA_CONNECT = "mediaConnect";

    /**
     * Token-based bind: the class is always the fixed mediaConnect name, the given name/value
     * pairs are sent as access tokens, and no callback URL or user credentials are set.
     */
    public static BindSourceOperation createMediaConnectBindOperation(String friendlyName,
                                                                      List<Pair<String, String>> accessTokens,
                                                                      WebBindCallBack callback) {
        return new BindSourceOperation(
                CLASS_MEDIA_CONNECT,
                null,
                friendlyName,
                accessTokens,
                callback,
                null,
                null);
    }

    /**
     * Class-based bind: passes no access-token list, so CreateStorageProvider's own empty list is
     * kept and the request may carry a callbackHref and the email/password pair instead.
     */
    public static BindSourceOperation createMediaSourceBindOperation(String className,
                                                                     String callbackUrl,
                                                                     String friendlyName,
                                                                     WebBindCallBack callback,
                                                                     String userName,
                                                                     String passWord) {
        return new BindSourceOperation(
                className,
                callbackUrl,
                friendlyName,
                null,
                callback,
                userName,
                passWord);
    }

    private BindSourceOperation(String className,
                                String callbackUrl,
                                String friendlyName,
                                List<Pair<String, String>> accessTokens,
                                WebBindCallBack callback,
                                String userName,
                                String passWord) {

        this.callBack = callback;
        this.className = className;
        this.callbackUrl = callbackUrl;
        this.accessTokens = accessTokens;
        this.friendlyName = friendlyName;
        this.userName = userName;
        this.passWord = passWord;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // Create and execute CreateStorageProvider operation
        CreateStorageProvider op = new CreateStorageProvider();
        op.setClassName(className);
        if (callbackUrl != null)
            op.setCallbackHref(callbackUrl);
        if (accessTokens != null)
            op.setAccessTokens(accessTokens);
        if (friendlyName != null)
            op.setFriendlyName(friendlyName);
        if (userName != null)
            op.setUserName(userName);
        if (passWord != null)
            op.setPassWord(passWord);

        try {
            // A transaction exception is only logged and not rethrown, so the result below is
            // decided by returnedErrors alone.
            op.run();

        } catch (KwiltServerTransactionException kste) {
            Timber.e(kste, "doInBackground():  Exception caught");
        }
        Timber.i("doInBackground():  bind the provider %s", className);
        // Only the first error is kept; further errors the server may have returned are not passed
        // on.
        if (op.returnedErrors()) {
            error = op.getFirstError();

            Timber.e("doInBackground():  Error was returned, returning false.  Error was:  code=%s message=%s " +
                            "Details=%s",
                    error.code, error.message, error.details);

            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread after doInBackground; callBack must be non-null or this throws.
        callBack.bindCallback(error, success, friendlyName, true);
    }
}
