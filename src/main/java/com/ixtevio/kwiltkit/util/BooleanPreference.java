/*
 * Keeps one on/off flag under the given key in the app's default shared preferences; a key never
 * saved reads as true, and saves are written with apply(), which does not block the caller.
 */
package com.ixtevio.kwiltkit.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BooleanPreference {
    private final String key;
    private final SharedPreferences preferences;

    public BooleanPreference(String key, Context context) {
        this.key = key;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public Boolean getBooleanValue() {
        return preferences.getBoolean(key, true);
    }

    public void saveBooleanValue(Boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
