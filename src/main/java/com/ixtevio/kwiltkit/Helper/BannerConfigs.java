/*
 * Stores banner ad state in the BannerKeychain preferences: the local banner path, the current
 * banner version, and, for each account, the version at which the banner or its close button was
 * clicked. A click counts only while its stored version equals the current version. Saving a new
 * version therefore makes earlier clicks lapse without erasing them. Account-specific keys are
 * built from the username and account type that KeychainUtils stores.
 */
package com.ixtevio.kwiltkit.Helper;

import android.content.Context;

public class BannerConfigs {

    /**
     * -1 means "no value" for both the version entry and the click entries.
     */
    private static final int NULL = -1;
    private static final String BLANK = "";

    private static final String BANNER_LOCAL_PATH = "bannerads.uri";
    private static final String BANNER_CLICK_ON_BANNER = "bannerads.click-on-banner";

    private static final String BANNER_CLICK_ON_X = "bannerads.click-on-x";

    private static final String BANNER_VERSION = "bannerads.version";

    public static void clickOnBanner(Context context) {
        BannerKeychainUtils.saveToKeychain(context, getBasedOnAccount(context, BANNER_CLICK_ON_BANNER),
                    getVersion(context));
    }

    public static void clickOnX(Context context) {
        BannerKeychainUtils.saveToKeychain(context, getBasedOnAccount(context, BANNER_CLICK_ON_X),
                getVersion(context));
    }

    public static void resetX(Context context) {
        // Writing -1 makes isClickedOnX return false until the close button is clicked again.
        BannerKeychainUtils.saveToKeychain(context, getBasedOnAccount(context, BANNER_CLICK_ON_X), NULL);
    }

    /**
     * The path and version keys are shared by all accounts, unlike the click keys.
     */
    public static void saveBannerPath(Context context, String path) {
        BannerKeychainUtils.saveToKeychain(context, BANNER_LOCAL_PATH, path);
    }

    public static void resetClick(Context context) {
    }

    public static void saveVersion(Context context, int version) {
        BannerKeychainUtils.saveToKeychain(context, BANNER_VERSION, version);
    }

    public static String getBannerPath(Context context) {
        return BannerKeychainUtils.getFromKeychain(context, BANNER_LOCAL_PATH, BLANK);
    }

    public static boolean isClickedOnBanner(Context context) {
        int clickedVersion = BannerKeychainUtils.getFromKeychain(context, getBasedOnAccount(context, BANNER_CLICK_ON_BANNER), NULL);
        // An unset click reads as -1 and counts as not clicked, even when no version is stored and
        // getVersion also returns -1.
        if(clickedVersion == NULL) {
            return false;
        }
        return clickedVersion == getVersion(context);
    }

    public static boolean isClickedOnX(Context context) {
        int clickedVersion = BannerKeychainUtils.getFromKeychain(context, getBasedOnAccount(context, BANNER_CLICK_ON_X), NULL);
        if(clickedVersion == NULL) {
            return false;
        }
        return clickedVersion == getVersion(context);
    }

    public static int getVersion(Context context) {
        return BannerKeychainUtils.getFromKeychain(context, BANNER_VERSION, NULL);
    }

    public static String getAccount(Context context) {
        String accountID = KeychainUtils.getFromKeychain(context, "account.coordinates.username", "");
        String accountType = KeychainUtils.getFromKeychain(context, "account.type", "");

        // The two parts are joined with no separator, for example "u" and "t" give "ut".
        return accountID + accountType;
    }

    /**
     * For example, aspect "bannerads.click-on-x" with account "ut" gives
     * "bannerads.click-on-x.ut". An empty account leaves the aspect unchanged, so every account
     * shares that key.
     */
    public static String getBasedOnAccount(Context context, String aspect) {
        String account = getAccount(context);
        if(account.isEmpty()) {
            return aspect;
        }

        return aspect + "." + account;
    }
}
