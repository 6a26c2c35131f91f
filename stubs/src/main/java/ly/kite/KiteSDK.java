/*
 * Stand-in for the Kite print SDK (ly.kite:kite-print-sdk), which no registry here serves and whose
 * print service can't be had. It keeps the key, environment and customiser it is given and, on
 * startShopping, opens ShoppingActivity listing the assets handed to it; nothing is ordered.
 */
package ly.kite;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import ly.kite.util.Asset;

public class KiteSDK {
    /** An environment the SDK talks to. */
    public interface IEnvironment {
    }

    /** The two environments the app picks from. */
    public enum DefaultEnvironment implements IEnvironment {
        LIVE, TEST
    }

    private static KiteSDK instance;
    private static ArrayList<Asset> lastAssets;

    private final String apiKey;
    private final IEnvironment environment;
    private Class<? extends SDKCustomiser> customiser;

    private KiteSDK(String apiKey, IEnvironment environment) {
        this.apiKey = apiKey;
        this.environment = environment;
    }

    public static KiteSDK getInstance(Context context, String apiKey, IEnvironment environment) {
        if (instance == null || !instance.apiKey.equals(apiKey) || instance.environment != environment) {
            instance = new KiteSDK(apiKey, environment);
        }
        return instance;
    }

    public KiteSDK setCustomiser(Class<? extends SDKCustomiser> customiserClass) {
        this.customiser = customiserClass;
        return this;
    }

    public IEnvironment getEnvironment() {
        return environment;
    }

    /** Opens the shopping screen for the given assets. */
    public void startShopping(Context context, ArrayList<Asset> assets) {
        lastAssets = new ArrayList<>(assets);
        Intent intent = new Intent(context, ShoppingActivity.class);
        intent.putStringArrayListExtra(ShoppingActivity.EXTRA_ASSETS, ShoppingActivity.describe(assets));
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** The assets of the last startShopping call, or null. */
    public static ArrayList<Asset> getLastAssets() {
        return lastAssets;
    }
}
