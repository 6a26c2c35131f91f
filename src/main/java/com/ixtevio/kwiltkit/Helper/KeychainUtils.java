/*
 * Stores and reads string, boolean and int values by key in the application's default
 * SharedPreferences, and can wipe them all. Each method fetches the preferences from the given
 * Context on every call, so all writers and readers share one store. Readers fall back to the
 * supplied default when the key is absent or holds another type.
 */
package com.ixtevio.kwiltkit.Helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class KeychainUtils {

    public static void saveToKeychain(Context context, String key, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // apply() updates the in-memory store at once and writes to disk in the background, so a
        // following get already sees the new value.
        editor.apply();
    }

    public static void saveToKeychain(Context context, String key, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void saveToKeychain(Context context, String key, int value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static String getFromKeychain(Context context, String key, String defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try{
            // getString throws ClassCastException when the key holds a non-string, such as a value
            // saved by the int overload; the catch turns that into defaultValue.
            return prefs.getString(key, defaultValue);
        }catch(Exception e){
            e.printStackTrace();
            return defaultValue;
        }
    }

    public static boolean getFromKeychain(Context context, String key, boolean defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try{
            return prefs.getBoolean(key, defaultValue);
        }catch(Exception e){
            e.printStackTrace();
            return defaultValue;
        }
    }

    public static int getFromKeychain(Context context, String key, int defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try{
            return prefs.getInt(key, defaultValue);
        }catch(Exception e){
            e.printStackTrace();
            return defaultValue;
        }
    }

    public static void clearKeychain(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        // commit() writes synchronously, so the store is empty on disk before this returns, unlike
        // the apply() used by the save methods.
        editor.commit();
    }
}
