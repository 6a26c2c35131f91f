package com.ixtevio.kwiltkit.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtevio.kwiltkit.Singleton;
import com.ixtevio.kwiltkit.lifecycle.Lifecycle;
import com.ixtevio.kwiltkit.session.Account;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Encapsulates all preferences in the @{link KwiltKit} framework to prevent file name collisions
 * and provide a standard interface to accessing account and application preferences.
 */
public class Preferences {
    /**
     * Key for a string set in the global file. It is read with getStringSet, so storing a plain
     * string under it through setGlobalPreference would make getCookiesSet throw
     * ClassCastException.
     */
    public static final String COOKIES_SET = "COOKIES_SET";

    /**
     * Account files are named by appending the account identifier to
     * FILE_NAME_PREFIX_ACCOUNT_PREFERENCES. Changing either constant leaves earlier stored values
     * in files that are no longer read.
     */
    protected static final String FILE_NAME_GLOBAL_PREFERENCES = "com.ixtevio.kwiltkit.preferences";

    protected static final String FILE_NAME_PREFIX_ACCOUNT_PREFERENCES = "com.ixtevio.kwiltkit.preferences.";

    public static final String LATEST_TUTORIAL_VERSION_VIEWED = "latest_tutorial_version_viewed";

    private static final String COLUMNS_KEY = "columns_key";

    private static final String SHOW_ITEMS_SOURCE_KEY = "show_items_source";

    private static final String SHOW_LIST_VIEW = "show_list_view";

    private static final String SHOW_SD_CARD_COPY_MENU = "show_sd_card_copy_menu";

    private static final String SORT_BY = "sort_by";

    /**
     * Saves a set of values under the preferences file for the given account.
     *
     * @param account     The account
     * @param preferences A map of key- string pairs
     */
    public void setAccountPreferences(Account account, Map<String, String> preferences) {

        // All pairs go through one editor and one apply, so the whole batch is committed together
        // and later reads see it at once, while the disk write happens asynchronously.
        SharedPreferences.Editor prefs = getAccountSharedPreferences(account).edit();

        applyPreferences(prefs, preferences);

        prefs.apply();
    }

    /**
     * Sets a value under the preference file for the given account.
     *
     * @param account The account
     * @param key     The key
     * @param value   The value
     */
    public void setAccountPreference(Account account, String key, String value) {

        SharedPreferences.Editor prefs = getAccountSharedPreferences(account).edit();

        prefs.putString(key, value);

        prefs.apply();
    }

    /**
     * Retrieves a value from the preference file for the given account.
     *
     * @param account      The account
     * @param key          The key.
     * @param defaultValue The value to return if there is no corresponding value in the account's preference file.
     * @return The value, or the default value.
     */
    public String getAccountPreference(Account account, String key, String defaultValue) {
        // Reads as a string, so a key holding another type in the account file throws
        // ClassCastException.
        return getAccountSharedPreferences(account).getString(key, defaultValue);
    }

    /**
     * Saves a set of values under the global preferences file.
     *
     * @param preferences A map of key- value pairs
     */
    public void setGlobalPreferences(Map<String, String> preferences) {

        SharedPreferences.Editor prefs = getGlobalSharedPreferences().edit();

        applyPreferences(prefs, preferences);

        prefs.apply();
    }

    /**
     * Sets a value under the global preferences file.
     *
     * @param key   The key
     * @param value The value
     */
    public void setGlobalPreference(String key, String value) {

        SharedPreferences.Editor prefs = getGlobalSharedPreferences().edit();

        prefs.putString(key, value);

        prefs.apply();
    }

    /**
     * Retrieves a value from the global preferences file.
     *
     * @param key          The key.
     * @param defaultValue The value to return if there is no corresponding value in the preference file.
     * @return The value, or the default value.
     */
    public String getGlobalPreference(String key, String defaultValue) {
        return getGlobalSharedPreferences().getString(key, defaultValue);
    }

    /**
     * Sets the value of the most recent tutorial the user has seen.
     *
     * @param tutorialNumber The tutorial ID
     */
    public void setLatestTutorialVersionViewed(int tutorialNumber) {

        SharedPreferences.Editor prefs = getGlobalSharedPreferences().edit();

        // Stored as an int. getLatestTutorialVersionViewed reads it with getInt, so writing this
        // key through setGlobalPreference would make that read throw.
        prefs.putInt(LATEST_TUTORIAL_VERSION_VIEWED, tutorialNumber);

        prefs.apply();
    }

    /**
     * Checks to see if the user has already viewed the tutorial.
     *
     * @return The tutorial ID that was viewed, or -1 if it was never set.
     */
    public int getLatestTutorialVersionViewed() {
        // -1 means nothing was ever stored.
        return getGlobalSharedPreferences().getInt(LATEST_TUTORIAL_VERSION_VIEWED, -1);

    }

    /**
     * Stores a flag for the given tutorial.
     *
     * @param tutorialId  The tutorial ID
     * @param isCompleted The flag to store for the tutorial.
     */
    public void setTutorial(String tutorialId, boolean isCompleted) {

        SharedPreferences.Editor prefs = getGlobalSharedPreferences().edit();

        // The tutorial ID itself is the key in the shared global file, so an ID equal to any other
        // global key overwrites that value.
        prefs.putBoolean(tutorialId, isCompleted);

        prefs.apply();
    }

    /**
     * Reads the flag stored for the given tutorial.
     *
     * @return The stored flag, or true if it was never set.
     */
    public boolean isTutorial(String tutorialId) {
        // Defaults to true, so a tutorial with no stored flag reads as true.
        return getGlobalSharedPreferences().getBoolean(tutorialId, true);
    }

    /**
     * Stores a flag under the given key in the global preferences.
     *
     * @param welcomeId The key
     * @param wasViewed The flag to store
     */
    public void createNewAccount(String welcomeId, boolean wasViewed) {

        SharedPreferences.Editor prefs = getGlobalSharedPreferences().edit();

        // welcomeId is used directly as a key in the global file, in the same key space as
        // tutorial IDs and the other global settings.
        prefs.putBoolean(welcomeId, wasViewed);

        prefs.apply();
    }

    /**
     * Reads the flag stored under the given key in the global preferences.
     *
     * @return The stored flag, or true if it was never set.
     */
    public boolean isNewAccount(String welcomeId) {
        // Defaults to true until a flag is stored for this key.
        return getGlobalSharedPreferences().getBoolean(welcomeId, true);
    }

    /**
     * @param account The account to retrieve the SharedPreferences for
     * @return The @{link SharedPreferences} for the given account.
     */
    private SharedPreferences getAccountSharedPreferences(Account account) {
        // Needs a non-null account and an application context from Lifecycle. Each account
        // identifier gets its own file.
        return Lifecycle.getInstance().getApplicationContext()
                .getSharedPreferences(
                        FILE_NAME_PREFIX_ACCOUNT_PREFERENCES + account.getIdentifier(),
                        Context.MODE_PRIVATE);
    }

    /**
     * @return The application global @{link SharedPreferences}.
     */
    private SharedPreferences getGlobalSharedPreferences() {
        return Lifecycle.getInstance().getApplicationContext()
                .getSharedPreferences(
                        FILE_NAME_GLOBAL_PREFERENCES,
                        Context.MODE_PRIVATE);
    }

    /**
     * Adds the preferences to a @{link SharedPreferences.Editor} but does not commit the changes.
     *
     * @param editor      The @{link SharedPreferences.Editor}
     * @param preferences A map of key- value pairs
     */
    private void applyPreferences(SharedPreferences.Editor editor, Map<String, String> preferences) {

        // A null map throws NullPointerException. A null value removes that key, because putString
        // with null acts as remove.
        for (String key : preferences.keySet()) {

            editor.putString(key, preferences.get(key));
        }
    }

    protected static final Singleton<Preferences> singleton = new Singleton<Preferences>() {

        @Override
        protected Preferences createInstance() {
            return new Preferences();
        }
    };

    public static Preferences getInstance() {
        return singleton.getInstance();
    }


    /**
     * Gets the COOKIES_SET from the global Kwiltkit preferences.
     *
     * @return The set of cookies
     */
    public Set<String> getCookiesSet() {
        // A new empty set is returned when nothing is stored. A stored set comes from
        // SharedPreferences and must not be modified by callers.
        return getGlobalSharedPreferences().getStringSet(COOKIES_SET, new HashSet<String>());
    }

    /**
     * Sets the set of cookies
     *
     * @param cookies the cookies to be stored in the global preferences.
     */
    public void setCookiesSet(HashSet<String> cookies) {

        SharedPreferences.Editor prefs = getGlobalSharedPreferences().edit();

        prefs.putStringSet(COOKIES_SET, cookies);

        prefs.apply();
    }

    public int getColumnNumber() {
        // Defaults to 3 columns.
        return getGlobalSharedPreferences().getInt(COLUMNS_KEY, 3);
    }

    public void setColumnsNumber(int columnsNumber) {
        getGlobalSharedPreferences().edit().putInt(COLUMNS_KEY, columnsNumber).apply();
    }

    public boolean getShowItemSource() {
        // Shown by default.
        return getGlobalSharedPreferences().getBoolean(SHOW_ITEMS_SOURCE_KEY, true);
    }

    public void setShowItemSource(boolean showItemSource) {
        getGlobalSharedPreferences().edit().putBoolean(SHOW_ITEMS_SOURCE_KEY, showItemSource).apply();
    }

    public boolean getShowSdCardMenu() {
        // Hidden by default.
        return getGlobalSharedPreferences().getBoolean(SHOW_SD_CARD_COPY_MENU, false);
    }

    public void setShowSdCardMenu(boolean showSdCardMenu) {
        getGlobalSharedPreferences().edit().putBoolean(SHOW_SD_CARD_COPY_MENU, showSdCardMenu).apply();
    }

    public void setShowListView(boolean showListView) {
        getGlobalSharedPreferences().edit().putBoolean(SHOW_LIST_VIEW, showListView).apply();
    }

    public boolean getShowListView() {
        // List view is off by default.
        return getGlobalSharedPreferences().getBoolean(SHOW_LIST_VIEW, false);
    }

    public void setSortBy(String sortBy) {
        getGlobalSharedPreferences().edit().putString(SORT_BY, sortBy).apply();
    }

    public String getSortBy() {
        // Defaults to "az" when no sort order is stored.
        return getGlobalSharedPreferences().getString(SORT_BY, "az");
    }
}
