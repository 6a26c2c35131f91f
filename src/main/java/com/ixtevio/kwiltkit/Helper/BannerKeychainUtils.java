/*
 * Provides typed save and read helpers over the private SharedPreferences file "BannerKeychain".
 * The class is package-private, so only code in this package uses it. Every save goes through
 * apply, and clearKeychain uses commit. Every read falls back to the given default when the read
 * throws, for example with a ClassCastException when the key holds a value of another type.
 */
package com.ixtevio.kwiltkit.Helper;

import android.content.Context;
import android.content.SharedPreferences;

class BannerKeychainUtils {
    private static SharedPreferences getDefault(Context context) {
        return context.getSharedPreferences("BannerKeychain", Context.MODE_PRIVATE);
    }

    public static void saveToKeychain(Context context, String key, String value) {
        SharedPreferences keychain = getDefault(context);
        SharedPreferences.Editor editor = keychain.edit();
        editor.putString(key, value);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right after a save sees the new value.
        editor.apply();
    }

    public static void saveToKeychain(Context context, String key, boolean value) {
        SharedPreferences keychain = getDefault(context);
        SharedPreferences.Editor editor = keychain.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void saveToKeychain(Context context, String key, int value) {
        SharedPreferences keychain = getDefault(context);
        SharedPreferences.Editor editor = keychain.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static String getFromKeychain(Context context, String key, String defValue) {
        String value;
        SharedPreferences keychain = getDefault(context);

        try {
            // If the stored value has another type, getString throws, and the exception is printed
            // and the default returned.
            value = keychain.getString(key, defValue);
        } catch (Exception e) {
            e.printStackTrace();
            value = defValue;
        }

        return value;
    }

    public static boolean getFromKeychain(Context context, String key, boolean defValue) {
        boolean value;
        SharedPreferences keychain = getDefault(context);

        try {
            value = keychain.getBoolean(key, defValue);
        } catch (Exception e) {
            e.printStackTrace();
            value = defValue;
        }

        return value;
    }

    public static int getFromKeychain(Context context, String key, int defValue) {
        int value;
        SharedPreferences keychain = getDefault(context);

        try {
            value = keychain.getInt(key, defValue);
        } catch (Exception e) {
            e.printStackTrace();
            value = defValue;
        }

        return value;
    }

    public static void clearKeychain(Context context) {
        SharedPreferences keychain = getDefault(context);
        SharedPreferences.Editor editor = keychain.edit();

        editor.clear();
        // commit writes synchronously on the calling thread, unlike the saves above.
        editor.commit();
    }

}
