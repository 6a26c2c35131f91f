/*
 * Supplies the Properties that Configuration consumes, either built in memory from login
 * credentials or read from a .properties asset. The asset loader returns null on any read failure,
 * which configurePreferences turns into an IllegalStateException.
 */
package com.ixtevio.kwiltkit.config;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConfigurationFile {
    /**
     * Sets the username as both account.identifier and a coordinates entry, and the password as a
     * coordinates entry, so configureAccount finds the required type and identifier and gathers
     * both into the account coordinates.
     */
    public static Properties load(String username, String password){
        Properties config = new Properties();
        config.setProperty(Configuration.CONFIG_KEY_ACCOUNT_TYPE,"com.ixtevio");
        config.setProperty(Configuration.CONFIG_KEY_ACCOUNT_IDENTIFIER, username);
        config.setProperty(Configuration.CONFIG_KEY_ACCOUNT_COORDINATES_USERNAME, username);
        config.setProperty(Configuration.CONFIG_KEY_ACCOUNT_COORDINATES_PASSWORD,password);
        config.setProperty(Configuration.CONFIG_KEY_KWILT_SERVER, "cloud.photo-service.example");
        config.setProperty(Configuration.CONFIG_KEY_THEME_COLOR,"pink");
        return  config;
    }


    public static Properties load(Context context, String name){

        AssetManager assetManager = context.getResources().getAssets();

        Properties config = null;
        InputStream propertyStream = null;
            try {
                // For name default_preferences this opens Configs/default_preferences.properties
                // from the app assets.
                propertyStream = assetManager.open("Configs/" + name + ".properties");
                config = new Properties();
                config.load(propertyStream);

            } catch (IOException ioe) {
                Log.e("ConfigurationFile", "Failed to load configuration file " + name);
                ioe.printStackTrace();
                return null;
            } finally {
                // propertyStream is still null when open threw, so only an opened stream is
                // closed; errors while closing are ignored.
                if (propertyStream != null) {
                    try {
                        propertyStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        return config;
    }
}
