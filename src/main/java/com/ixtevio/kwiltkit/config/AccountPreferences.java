/*
 * On a Login lifecycle event, fetches the account profile and the server-held preferences and
 * applies them to the session account and the shared Configuration. registerLifecycleListener must
 * run for Login to be seen; the listener then queues loadAccount and loadAccountPreferences, in
 * that order, on the serial preferencesQueue of the single lazily created instance. Each load runs
 * its server transaction on the calling thread, and a thrown exception or server-reported error is
 * logged and ends that load without changing state.
 */
package com.ixtevio.kwiltkit.config;

import android.util.Log;

import com.ixtevio.kwiltkit.Helper.KeychainUtils;
import com.ixtevio.kwiltkit.Singleton;
import com.ixtevio.kwiltkit.concurrent.SerialExecutor;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerTransactionException;
import com.ixtevio.kwiltkit.kwiltserver.preferences.ListPreferences;
import com.ixtevio.kwiltkit.kwiltserver.profiles.GetProfile;
import com.ixtevio.kwiltkit.lifecycle.Lifecycle;
import com.ixtevio.kwiltkit.lifecycle.LifecycleEvent;
import com.ixtevio.kwiltkit.lifecycle.LifecycleEventManager;
import com.ixtevio.kwiltkit.lifecycle.LifecycleListener;
import com.ixtevio.kwiltkit.session.Account;
import com.ixtevio.kwiltkit.session.SessionManager;

import java.util.Map;

public class AccountPreferences {
    /**
     * Lazily creates the one instance returned by getInstance, which owns the queue the listener
     * posts to.
     */
    protected static final Singleton<AccountPreferences> singleton = new Singleton<AccountPreferences>() {
        @Override
        protected AccountPreferences createInstance() {
            return new AccountPreferences();
        }
    };


    /******************************************************************************
     * preferencesQueue
     *
     * All actions involved with loading data from the server are dispatched to this
     * serial queue.
     *
     *
     */
    protected SerialExecutor preferencesQueue = new SerialExecutor(AccountPreferences.class.getName());


    /**
     * Pulls preferences from the server and hands them to Configuration, which stores each under
     * the kwilt.preferences. prefix, e.g. server key theme.color becomes
     * kwilt.preferences.theme.color; a null map leaves the configuration unchanged.
     */
    public void loadAccountPreferences(){
        // prepare the transaction object for execution
        ListPreferences preferences = new ListPreferences();

        try {
            preferences.run();
        }
        catch (KwiltServerTransactionException e) {
            Log.e("AccountPreferences","ListPreferences call threw exception");
            e.printStackTrace();
            return;
        }

        // deal with server errors returned in the response
        if (preferences.returnedErrors()) {
            Log.e("AccountPreferences","ListPreferences call returned error: " + preferences.getFirstError());
            return;
        }

        // extract preferences retrieved from the server
        Map<String,String> preferencePairs = preferences.getPreferences();

        // apply the preferences to the configuration
        if( preferencePairs!=null)
            Configuration.getInstance().applyUserPreferences(preferencePairs);
    }

    /**
     * Reads the account number from the profile, sets it as a decimal string on the session
     * account (1234 becomes "1234") and persists it under account.userId in the default shared
     * preferences.
     */
    public void loadAccount(){
        GetProfile profile = new GetProfile();
        try {
            profile.run();
        } catch (KwiltServerTransactionException e) {
            Log.e("GetProfile", e.toString());
            e.printStackTrace();
            return;
        }

        // deal with server errors returned in the response
        if (profile.returnedErrors()) {
            Log.e("AccountPreferences","GetProfile call returned error: " + profile.getFirstError());
            return;
        }
        // Relies on a session account already being set, as Configuration.configureAccount does.
        Account account = SessionManager.getInstance().getAccount();
        account.setUserId( Integer.toString(profile.getAccountId()) );
        Log.d("ART_TAG", "loadAccount getAccountId " + profile.getAccountId());
        KeychainUtils.saveToKeychain(Lifecycle.getInstance().getApplicationContext(), Configuration.CONFIG_KEY_ACCOUNT_USER_ID, account.getUserId());
    }

    public static void registerLifecycleListener() {
        LifecycleEventManager manager = LifecycleEventManager.getInstance();
        manager.addListener(new AccountPreferencesLifecycleListener());
    }

    public static AccountPreferences getInstance(){
        return singleton.getInstance();
    }

    protected static class AccountPreferencesLifecycleListener implements LifecycleListener {

        @Override
        public void lifecycleEvent(LifecycleEvent event) {
            // trap relevant events and ensure preferences are loaded
            switch (event) {
                // Only Login is handled; every other event falls through the switch with no
                // effect.
                case Login:
                    Log.d("ART_TAG", "AccountPreferences Login");
                    // The profile load is queued first so that, with the queue running tasks one
                    // at a time, the user id is set before preferences are applied.
                    AccountPreferences.getInstance().preferencesQueue.execute(new Runnable() {
                        @Override
                        public void run() {
                            AccountPreferences.getInstance().loadAccount();
                        }
                    });
                    AccountPreferences.getInstance().preferencesQueue.execute(new Runnable() {
                        @Override
                        public void run() {
                            AccountPreferences.getInstance().loadAccountPreferences();
                        }
                    });
                    break; 
            }
        }

        /**
         * Nothing happens when an event completes; loading starts only from lifecycleEvent.
         */
        @Override
        public void lifecycleEventCompleted(LifecycleEvent event) {
        }
    }




}
