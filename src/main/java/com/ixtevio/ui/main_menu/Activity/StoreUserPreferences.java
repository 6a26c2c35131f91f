package com.ixtevio.ui.main_menu.Activity;

import android.content.Context;

import com.ixtevio.kwiltkit.config.Configuration;
import com.ixtevio.kwiltkit.kwiltserver.preferences.SetPreferences;
import com.ixtevio.kwiltkit.views.styles.ColorSchemeKey;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Stores the user's preferences in the account on the cloud (SetPreferences), off the main
 * thread. Each call emits true when the server took them, or errors, on the main thread.
 */
public class StoreUserPreferences {

    /** Saves the colour scheme and background colour names. */
    public Observable<Boolean> execute(Context context, ColorSchemeKey schemeKey, String backgroundColor) {
        SetPreferences transaction = new SetPreferences();
        transaction.setPreference(serverKey(Configuration.CONFIG_KEY_PREFERENCES_THEME_COLOR), schemeKey.toString());
        transaction.setPreference(serverKey(Configuration.CONFIG_KEY_PREFERENCES_BACKGROUND_COLOR), backgroundColor);
        return store(transaction);
    }

    /** Saves whether the add-source banner is to be shown ("1") or not ("0"). */
    public Observable<Boolean> executeAddSource(Context context, boolean show) {
        SetPreferences transaction = new SetPreferences();
        transaction.setPreference(serverKey(Configuration.CONFIG_KEY_PREFERENCES_PHOTOS_HIDE_DUPLICATES), show ? "1" : "0");
        return store(transaction);
    }

    /** The server's name of a client preference key: the key without "kwilt.preferences.". */
    private static String serverKey(String clientKey) {
        return clientKey.substring(Configuration.CONFIG_KEY_PREFERENCES_PREFIX.length());
    }

    private static Observable<Boolean> store(SetPreferences transaction) {
        return Observable.fromCallable(() -> {
            transaction.run();
            if (transaction.returnedErrors()) {
                throw new IllegalStateException("SetPreferences returned error: " + transaction.getFirstError());
            }
            return true;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
}
