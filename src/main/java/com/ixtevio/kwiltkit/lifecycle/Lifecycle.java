package com.ixtevio.kwiltkit.lifecycle;

import android.content.Context;
import android.util.Log;
import android.view.WindowManager;

import com.ixtevio.kwiltkit.concurrent.SerialExecutor;
import com.ixtevio.kwiltkit.config.AccountPreferences;
import com.ixtevio.kwiltkit.config.Configuration;
import com.ixtevio.kwiltkit.connectivity.Connectivity;
import com.ixtevio.kwiltkit.datasources.PartitionsHolder;
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSource;
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSync;
import com.ixtevio.kwiltkit.session.SessionManager;

import java.util.Properties;

/**
 * Process-wide lifecycle singleton. Initialize and Finalize run on the caller's thread; every
 * other event is handled one at a time on a serial queue.
 */
public class Lifecycle {

    protected static Lifecycle instance;

    /**
     * Throws rather than creating lazily, because creation needs a Context. createInstance must
     * run first, and again after a Finalize.
     */
    public static Lifecycle getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Lifecycle object not yet created.");
        }
        return instance;
    }

    public static void destroyInstance() {
        synchronized (Lifecycle.class) {
            instance = null;
        }
    }

    /**
     * Replaces any existing instance, and starts PartitionsHolder only once the new instance is
     * set.
     */
    public static Lifecycle createInstance(Context applicationContext) {
        synchronized (Lifecycle.class) {
            instance = new Lifecycle(applicationContext);
        }
        PartitionsHolder.getInstance().start();
        return instance;
    }

    protected SerialExecutor lifecycleQueue;

    protected boolean initialized;

    protected boolean paused;

    protected Context applicationContext;

    protected Properties configuration;

    /**
     * A new lifecycle counts as paused until a Resume has been handled.
     */
    protected Lifecycle(Context applicationContext) {
        if (applicationContext == null) {
            throw new IllegalArgumentException("applicationContext must not be null");
        }
        this.applicationContext = applicationContext;
        lifecycleQueue = new SerialExecutor("com.ixtevio.kwiltkit.lifecycle");
        paused = true;
    }

    /**
     * Set or update the session configuration properties.
     */
    public void setConfiguration(Properties configuration) {
        // Null is rejected; clearConfiguration() is the way to unset.
        if (configuration == null) {
            throw new IllegalArgumentException("configuration must not be null");
        }
        this.configuration = configuration;
        // The same properties are handed to the shared Configuration, so both see the same values.
        Configuration.getInstance().setHostConfiguration(this.configuration);
    }

    /**
     * Get the configuration properties.
     *
     * @return the session configuration properties; possibly null if not yet set.
     */
    public Properties getConfiguration() {
        return configuration;
    }

    /**
     * Clear the session configuration properties.
     */
    public void clearConfiguration() {
        configuration = null;
        Configuration.getInstance().clearHostConfiguration();
    }

    /**
     * Get the current application context.
     *
     * @return an Android Context.
     */
    public Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * Get the current window manager.
     *
     * @return an Android WindowManager.
     */
    public WindowManager getWindowManager() {
        return (WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Answer whether or not we have been paused since creation or the last resume.
     */
    public boolean isPaused() {
        return paused;
    }

    /**
     * Get the account username.
     *
     * @return the account username; maybe null if not yet set.
     */
    public String getUserName() {
        return configuration != null ?
                configuration.getProperty("account.coordinates.username")
                :
                null
                ;
    }

    /**
     * Get the account password.
     *
     * @return the account password; maybe null if not yet set.
     */
    public String getPassword() {
        return configuration != null ?
                configuration.getProperty("account.coordinates.password")
                :
                null
                ;
    }

    /**
     * Get the account identifier.
     *
     * @return the account identifier; maybe null if not yet set.
     */
    public String getId() {
        return configuration != null ?
                configuration.getProperty("account.identifier")
                :
                null
                ;
    }

    /**
     * Get the account user id.
     *
     * @return the account user id; maybe null if not yet set.
     */
    public String getAccountId() {
        return configuration != null ?
                configuration.getProperty("account.userId")
                :
                null
                ;
    }

    /**
     * Get the account type.
     *
     * @return the account type; maybe null if not yet set.
     */
    public String getAccountType() {
        return configuration != null ?
                configuration.getProperty("account.type")
                :
                null
                ;
    }

    /**
     * Answer whether or not the given password matches the account password.
     *
     * @param password the password to match.
     * @return true if the given password matches the account password; false otherwise.
     */

    public boolean isPasswordMatches(String password) {
        // False when either the password or the configuration is null.
        return password != null && configuration != null && password.equals(configuration.getProperty("account.coordinates.password"));
    }

    /**
     * Answer the result of pattern matching the given password.
     *
     * @param password to match.
     * @return true if the password passes the match; false otherwise.
     */
    public static boolean isValidPassword(String password) {
        // Needs at least six characters including a digit: "abc123" passes, while "abcdef" and
        // "a1" fail.
        boolean isValid = false;
        if (password == null) return isValid;
        if (password.matches(".*\\d+.*") && password.length() >= 6) {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Answer the result of pattern matching the given email.
     *
     * @param email to match.
     * @return true if the email passes the match; false otherwise.
     */

    public static boolean isValidEmail(String email) {
        if (email == null) return false;
        String email_pattern = "[a-zA-Z0-9!#$%&'*+/=?^_`{|}~-]" +
                "+(\\.[a-zA-Z0-9!#$%&'*+/=?^_`{|}~-]+)*@([a-zA-Z0-9-]" +
                "+\\.)+[a-zA-Z]{2,6}";
        return email.matches(email_pattern);
    }

    /**
     * Handle the given lifecycle event synchronously or asynchronously.
     * <p>
     * Some events are handled inline such as Initialize and Finalize, while
     * most others are handled asynchronously on the
     * lifecycle queue.
     *
     * @param lifecycleEvent the lifecycle event to handle.
     */
    public void lifecycleEvent(final LifecycleEvent lifecycleEvent) {
        Log.i("Lifecycle", "LifecycleEvent " + lifecycleEvent.toString());
        // Initialize and Finalize are handled and signalled inline. Other events are queued, and
        // this call returns before they are handled.
        switch (lifecycleEvent) {
            case Initialize:
                this.onInitialize();
                break;
            case Finalize:
                this.onFinalize();
                break;
            default:
                lifecycleQueue.execute(new Runnable() {
                    @Override
                    public void run() {
                        Lifecycle.this.onLifecycleEvent(lifecycleEvent);
                    }
                });
                return;
        }
        // Listeners hear an event only after its handler has run. On Finalize they are cleared and
        // the instance dropped, so getInstance throws until createInstance runs again.
        LifecycleEventManager.getInstance().signalListeners(lifecycleEvent);
        if (lifecycleEvent == LifecycleEvent.Finalize) {
            LifecycleEventManager.getInstance().clearListeners();
            destroyInstance();
        }
    }

    /**
     * Handle the given lifecycle event.
     *
     * @param lifecycleEvent the lifecycle event to handle.
     */
    protected void onLifecycleEvent(LifecycleEvent lifecycleEvent) {
        switch (lifecycleEvent) {
            case Create:
                this.onCreate();
                break;
            case Start:
                this.onStart();
                break;
            case Resume:
                this.onResume();
                break;
            case Pause:
                this.onPause();
                break;
            case Stop:
                this.onStop();
                break;
            case Destroy:
                this.onDestroy();
                break;
            case Login:
                this.onLogin();
                break;
            case SessionExpiry:
                this.onSessionExpiry();
                break;
            case Logout:
                this.onLogout();
                break;
        }
        // Signalled after the handler, so listeners already see the updated paused state.
        LifecycleEventManager.getInstance().signalListeners(lifecycleEvent);
    }

    /**
     * Only the first Initialize registers the listeners. The flag is set under the lock, so
     * concurrent calls register once.
     */
    protected void onInitialize() {
        synchronized (this) {
            if (initialized) return;
            initialized = true;
        }
        Connectivity.registerLifecycleListener();
        RemoteDataSource.registerLifecycleListener();
        RemoteDataSync.registerLifecycleListener();
        SessionManager.registerLifecycleListener();
        AccountPreferences.registerLifecycleListener();
    }

    protected void onCreate() {
    }

    protected void onStart() {
    }

    /**
     * paused is false only from a Resume until the next Pause, Stop or Destroy.
     */
    protected void onResume() {
        paused = false;
    }

    protected void onPause() {
        paused = true;
    }

    protected void onStop() {
        paused = true;
    }

    protected void onDestroy() {
        paused = true;
    }

    protected void onFinalize() {
    }

    protected void onLogin() {
    }

    protected void onSessionExpiry() {
    }

    /**
     * Afterwards the account getters return null until a configuration is set again.
     */
    protected void onLogout() {
        this.configuration = null;
    }
}
