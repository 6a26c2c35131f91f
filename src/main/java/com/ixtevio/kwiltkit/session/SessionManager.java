/*
 * Drives logins for the process-wide signed-in account. login checks state on the calling thread
 * and then queues a task on a serial executor, so attempts run one at a time. The task picks a
 * session request by account type, runs it, and reports the outcome as lifecycle events: Login,
 * Logout, Failed or FailedNoAccount. The loggedOut flag starts true and turns false only on
 * success. A lifecycle listener, attached by registerLifecycleListener, retries login on Resume
 * and clears the account and flag when a Logout completes.
 */
package com.ixtevio.kwiltkit.session;

import android.util.Log;

import com.ixtevio.kwiltkit.Singleton;
import com.ixtevio.kwiltkit.concurrent.SerialExecutor;
import com.ixtevio.kwiltkit.connectivity.Connectivity;
import com.ixtevio.kwiltkit.connectivity.ConnectivityEventManager;
import com.ixtevio.kwiltkit.connectivity.ConnectivityEventType;
import com.ixtevio.kwiltkit.connectivity.ConnectivityListener;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerTransactionException;
import com.ixtevio.kwiltkit.kwiltserver.accounts.BaseCreateSession;
import com.ixtevio.kwiltkit.kwiltserver.accounts.CreateKiKSession;
import com.ixtevio.kwiltkit.kwiltserver.accounts.CreateMicrosoftSession;
import com.ixtevio.kwiltkit.kwiltserver.accounts.CreateSession;
import com.ixtevio.kwiltkit.lifecycle.Lifecycle;
import com.ixtevio.kwiltkit.lifecycle.LifecycleEvent;
import com.ixtevio.kwiltkit.lifecycle.LifecycleEventManager;
import com.ixtevio.kwiltkit.lifecycle.LifecycleListener;

import javax.annotation.Nullable;

public class SessionManager {

    /**
     * Created lazily on the first getInstance, which is also when the constructor registers the
     * connectivity listener.
     */
    protected static Singleton<SessionManager> singleton =
            new Singleton<SessionManager>() {
                @Override
                protected SessionManager createInstance() {
                    return new SessionManager();
                }
            };

    public static final String ACCOUNT_TYPE_GOOGLE = "com.google";
    public static final String ACCOUNT_TYPE_MICROSOFT = "com.microsoft";
    public static final String ACCOUNT_TYPE_KIK = "com.kik";

    /**
     * Compared with the first error code of a failed social-account login to choose
     * FailedNoAccount over Failed.
     */
    private static final int ACCOUNT_MISSING_CREDENTIALS = 1017;

    protected Account account;

    /**
     * Serial queue: login tasks run in submission order, one after another.
     */
    protected SerialExecutor loginQueue;

    protected boolean loggedOut;

    public SessionManager() {
        super();
        this.loginQueue = new SerialExecutor(SessionManager.class.getName());
        // Starting logged out lets the Resume listener trigger the first login.
        this.loggedOut = true;
        // Instantiate connectivity listener.
        ConnectivityEventManager.getInstance().addListener(new SessionManagerConnectivityListener());
    }

    public boolean isLoggedOut() {
        return loggedOut;
    }

    @SuppressWarnings("unused")
    @Nullable
    public Account getAccount() {
        return this.account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public void login() {
        // Captured on the calling thread, so the task judges the outcome against the state when
        // login was called, not when the task runs.
        final boolean wasLoggedOut = this.loggedOut;

        // No account while logged in fires Logout and stops. When that Logout completes, the
        // listener resets the account and flag. With no account and already logged out, the task
        // is still queued and returns at its own null check.
        if (this.account == null && !wasLoggedOut) {
            Lifecycle.getInstance().lifecycleEvent(LifecycleEvent.Logout);
            return;
        }
        // When offline, nothing is queued. The next Resume with connectivity tries again.
        if (!Connectivity.getInstance().hasInternetConnectivity()) {
            Log.d("SessionManager", "Not logging in (No Internet connectivity)");
            return;
        }
        Log.d("SessionManager", "Logging in...");

        this.loginQueue.execute(new Runnable() {
            @Override
            public void run() {
                // Checked again inside the task because a completed Logout may clear the account
                // between queueing and running.
                if (account == null) {
                    return;
                }
                // A missing coordinate key gives null, which is then passed to the session
                // constructor.
                String username = account.getCoordinates().get("account.coordinates.username");
                String password = account.getCoordinates().get("account.coordinates.password");
                String token = account.getCoordinates().get("account.coordinates.accesstoken");
                String accountType = account.getType();
                BaseCreateSession createSession;

                // A switch on a String throws NullPointerException for a null type. Example:
                // "com.ixtevio.guest" is not "com.ixtevio", so it takes the default branch and
                // gets a CreateGoogleSession.
                switch (accountType) {
                    case Account.ACCOUNT_TYPE_KWILT:
                        createSession = new CreateSession(username, password);
                        break;
                    case Account.ACCOUNT_TYPE_FACEBOOK:
                        // The password coordinate is passed as the Facebook token.
                        createSession = new CreateFacebookSession(username, password);
                        break;
                    case ACCOUNT_TYPE_MICROSOFT:
                        // Microsoft sessions take only the password coordinate.
                        createSession = new CreateMicrosoftSession(password);
                        break;
                    case ACCOUNT_TYPE_KIK:
                        createSession = new CreateKiKSession(username, password, token);
                        break;
                    default:
                        createSession = new CreateGoogleSession(username, password);
                }

                try {
                    // Runs synchronously on the executor thread. A transaction exception fires
                    // Failed and leaves loggedOut as it was.
                    createSession.run();
                } catch (KwiltServerTransactionException e) {
                    Log.e("SessionManager", e.toString());
                    Lifecycle.getInstance().lifecycleEvent(LifecycleEvent.Failed);
                    return;
                }
                if (!createSession.returnedErrors()) {
                    Log.d("SessionManager", "Login successful");
                    loggedOut = false;
                    Lifecycle.getInstance().lifecycleEvent(LifecycleEvent.Login);
                } else {
                    Log.d("SessionManager", "Login returned error: " + createSession.getFirstError());
                    // Logout fires only if the user was logged in when login was called. Failed or
                    // FailedNoAccount then fires as well.
                    if (!wasLoggedOut) {
                        loggedOut = true;
                        Lifecycle.getInstance().lifecycleEvent(LifecycleEvent.Logout);
                    }
                    // Example: a com.google account whose first error code is 1017 gets
                    // FailedNoAccount. The same code on a com.ixtevio account gets Failed, because
                    // that type is not in this list.
                    if ((Account.ACCOUNT_TYPE_FACEBOOK.equals(accountType)
                            || ACCOUNT_TYPE_GOOGLE.equals(accountType)
                            || ACCOUNT_TYPE_MICROSOFT.equals(accountType)
                            || ACCOUNT_TYPE_KIK.equals(accountType))
                            && createSession.getFirstErrorCode() == ACCOUNT_MISSING_CREDENTIALS) {

                        Lifecycle.getInstance().lifecycleEvent(LifecycleEvent.FailedNoAccount);
                    } else {
                        Lifecycle.getInstance().lifecycleEvent(LifecycleEvent.Failed);
                    }
                }
            }
        });
    }

    public void setLoggedOut(boolean loggedOut) {
        this.loggedOut = loggedOut;
    }

    /**
     * The Resume and Logout handling below only takes effect once this has been called.
     */
    public static void registerLifecycleListener() {
        LifecycleEventManager.getInstance().addListener(new SessionManagerLifecycleListener());
    }

    public static SessionManager getInstance() {
        return SessionManager.singleton.getInstance();
    }

    protected static class SessionManagerLifecycleListener implements LifecycleListener {

        @Override
        public void lifecycleEvent(LifecycleEvent event) {
            switch (event) {
                case Resume:
                    // Logs in on Resume only when online and logged out. login checks connectivity
                    // again itself.
                    if (Connectivity.getInstance().hasInternetConnectivity()) {
                        if (SessionManager.getInstance().loggedOut) {
                            SessionManager.getInstance().login();
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void lifecycleEventCompleted(LifecycleEvent event) {
            switch (event) {
                // Fires once Logout handling is done. Clearing the account here is what lets a
                // later login with no account skip the Logout branch.
                case Logout:
                    SessionManager.getInstance().account = null;
                    SessionManager.getInstance().loggedOut = true;
                    break;
                default:
                    break;
            }
        }
    }

    protected static class SessionManagerConnectivityListener implements ConnectivityListener {

        @Override
        public void connectivityEvent(ConnectivityEventType event) {
            switch (event) {
                default:
                    return;
            }
        }
    }
}
