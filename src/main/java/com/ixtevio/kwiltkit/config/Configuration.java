package com.ixtevio.kwiltkit.config;

import com.ixtevio.kwiltkit.Helper.KeychainUtils;
import com.ixtevio.kwiltkit.Singleton;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServer;
import com.ixtevio.kwiltkit.lifecycle.Lifecycle;
import com.ixtevio.kwiltkit.session.Account;
import com.ixtevio.kwiltkit.session.SessionManager;
import com.ixtevio.kwiltkit.util.BooleanPreference;
import com.ixtevio.kwiltkit.views.styles.ColorSchemeManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Holds the host configuration and the active user preferences, and applies
 * them to the account, theme and background.
 *
 */
public class Configuration {
     public static final String CONFIG_KEY_ACCOUNT_TYPE = "account.type";
     public static final String CONFIG_KEY_ACCOUNT_EMAIL_OPTIN = "account.emailOptIn";
     public static final String CONFIG_KEY_ACCOUNT_IDENTIFIER = "account.identifier";
     public static final String CONFIG_KEY_ACCOUNT_COORDINATES_USERNAME = "account.coordinates.username";
     public static final String CONFIG_KEY_ACCOUNT_COORDINATES_PASSWORD = "account.coordinates.password";
     public static final String CONFIG_KEY_ACCOUNT_COORDINATES_TOKEN = "account.coordinates.accesstoken";
     public static final String CONFIG_KEY_ACCOUNT_USER_ID = "account.userId";
     public static final String CONFIG_KEY_KWILT_SERVER = "kwilt.server";
     public static final String CONFIG_KEY_THEME_COLOR = "kwilt.theme.color";
     public static final String CONFIG_KEY_BACKGROUND_COLOR = "kwilt.background.color";
     /**
      * This prefix is added to every server preference name, e.g. "theme.color" becomes
      * "kwilt.preferences.theme.color".
      */
     public static final String CONFIG_KEY_PREFERENCES_PREFIX = "kwilt.preferences.";
     public static final String CONFIG_KEY_PREFERENCES_THEME_COLOR = "kwilt.preferences.theme.color";
     public static final String CONFIG_KEY_PREFERENCES_BACKGROUND_COLOR = "kwilt.preferences.background.color";
     public static final String CONFIG_KEY_PREFERENCES_PHOTOS_TILT_SCROLLING = "kwilt.preferences.photos.tilt-scrolling";
     public static final String CONFIG_KEY_PREFERENCES_PHOTOS_AUTO_ZOOM = "kwilt.preferences.photos.auto-zoom";
     public static final String CONFIG_KEY_PREFERENCES_PHOTOS_HIDE_DUPLICATES = "kwilt.preferences.photos.hide-duplicates";
     public static final String CONFIG_KEY_PREFERENCES_PHOTOS_CACHE_SIZE = "kwilt.preferences.photos.cache-size";
     public static final String CONFIG_KEY_PREFERENCES_LOCAL_ENABLED = "kwilt.preferences.local_enabled";
     public static final String CONFIG_KEY_PREFERENCES_NEW_ACCOUNT= "kwilt.account";
     public static final String CONFIG_KEY_PREFERENCES_TUTORIAL= "kwilt.tutorial";

    /**
     * Only these keys are reset from defaults and account preferences in configurePreferences.
     * Background color and other prefixed keys keep whatever value was last set.
     */
    public static final String[] CONFIG_KEYS_PREFERENCES = { CONFIG_KEY_PREFERENCES_THEME_COLOR,
            CONFIG_KEY_PREFERENCES_PHOTOS_TILT_SCROLLING,
            CONFIG_KEY_PREFERENCES_PHOTOS_AUTO_ZOOM,
            CONFIG_KEY_PREFERENCES_PHOTOS_HIDE_DUPLICATES,
            CONFIG_KEY_PREFERENCES_PHOTOS_CACHE_SIZE};



    private static final Singleton<Configuration> singleton = new Singleton<Configuration>() {
        @Override
        protected Configuration createInstance() {
            return new Configuration();
        }
    };

    private Properties configuration = new Properties();


    public void setHostConfiguration(Properties config){
        // The passed Properties become the defaults of a new object. Lookups fall back to them,
        // while setProperty writes here and leaves the caller's object unchanged.
        configuration = new Properties(config);

        configureServer();

        // Order matters: the account must exist before configurePreferences reads account
        // preferences, and theme and background read values that configurePreferences writes.
        configureAccount();
        configurePreferences();

        configureTheme();
        configureBackground();
        updateAddSource();
    }

    public void clearHostConfiguration(){
        // After this, methods that read configuration throw NullPointerException until
        // setHostConfiguration runs again.
        configuration = null;

        // release any data that has been created
        clearAccount();
        clearTheme();
        clearBackground();
    }

    /**
     * Apply a set of user preferences as retrieved from the server.
     *
     * Note that while all name/value pairs held within the map will be added to
     * the client's preferences, only a subset (namely those within the list
     * Configuration.CONFIG_KEYS_PREFERENCES) will affect client behaviour.
     *
     * @param preferences - valid preferences
     */
    public void applyUserPreferences(Map<String,String> preferences) {
        Account account = SessionManager.getInstance().getAccount();

        // Every pair goes to account preferences, SharedPreferences and this configuration,
        // including keys outside CONFIG_KEYS_PREFERENCES.
        for ( String theServerKey : preferences.keySet() ) {
            String theClientKey = Configuration.CONFIG_KEY_PREFERENCES_PREFIX + theServerKey;
            String theValue = preferences.get(theServerKey);

            Preferences.getInstance().setAccountPreference(account, theClientKey, theValue);
            KeychainUtils.saveToKeychain(Lifecycle.getInstance().getApplicationContext(), theClientKey, theValue);
            configuration.setProperty(theClientKey, theValue);
        }

        // This runs after the loop so the supported keys are rebuilt from the account preferences
        // just stored.
        configurePreferences();

        configureTheme();
        configureBackground();
        updateAddSource();
    }

    public void updateAddSource() {
        String hideDuplicates = configuration.getProperty(CONFIG_KEY_PREFERENCES_PHOTOS_HIDE_DUPLICATES);
        // The first call for a new account forces the banner on and clears the flag, so this
        // happens only once.
        if(Preferences.getInstance().isNewAccount(CONFIG_KEY_PREFERENCES_NEW_ACCOUNT)){
            Preferences.getInstance().createNewAccount(CONFIG_KEY_PREFERENCES_NEW_ACCOUNT, false);
            hideDuplicates = "1";
        }
        BooleanPreference enabled =  new BooleanPreference("should_display_banner", Lifecycle.getInstance().getApplicationContext());
        // The banner is shown only when the value is exactly "1".
        enabled.saveBooleanValue(hideDuplicates.equals("1"));
        ColorSchemeManager.INSTANCE.updateBanner();
    }

    protected void configureAccount(){
        String accountType = configuration.getProperty(CONFIG_KEY_ACCOUNT_TYPE);
        String accountEmailOptIn = configuration.getProperty(CONFIG_KEY_ACCOUNT_EMAIL_OPTIN);
        String accountId = configuration.getProperty(CONFIG_KEY_ACCOUNT_IDENTIFIER);
        String accountUsername = configuration.getProperty(CONFIG_KEY_ACCOUNT_COORDINATES_USERNAME);
        String accountUserId = configuration.getProperty(CONFIG_KEY_ACCOUNT_USER_ID);

        // account.type and account.identifier are required; any other account key may be missing.
        if (accountType == null) {
            throw new IllegalArgumentException("configuration missing 'account.type'");
        }

        if (accountId == null) {
            throw new IllegalArgumentException("configuration missing 'account.identifier'");
        }

        HashMap<String,String> coordinates = new HashMap<String, String>();
        for (String key: configuration.stringPropertyNames()) {
            // Coordinate keys keep their full prefix, e.g. "account.coordinates.username".
            // stringPropertyNames also covers keys held in the host Properties defaults.
            if (key.startsWith("account.coordinates.") == false) continue;
            coordinates.put(key, configuration.getProperty(key));
        }

        // Email opt-in is true only for the string "1"; a missing value means false.
        Account account = new Account(accountType, "1".equals(accountEmailOptIn), accountId, coordinates,accountUsername,accountUserId);
        SessionManager.getInstance().setAccount(account);

    }

    protected void clearAccount(){
        SessionManager.getInstance().setAccount(null);
    }

    protected void configureServer(){
        KwiltServer.setActiveServerByDomain(configuration.getProperty(CONFIG_KEY_KWILT_SERVER));
    }

    protected void configureTheme(){
        // get the preference
        String theme = configuration.getProperty(CONFIG_KEY_PREFERENCES_THEME_COLOR);

        // if there is not a stored preference then check for one apply in the configuration file
        if (theme == null) {
            theme = configuration.getProperty(CONFIG_KEY_THEME_COLOR);
        }

        // if there is not a configuration file preference then default to 'pink'
        if (theme == null) {
            theme = ColorSchemeManager.INSTANCE.getPINK().getName();
        }

        ColorSchemeManager.INSTANCE.setCurrentSchemeByName(theme);
    }

    protected void clearTheme(){
        // default to 'pink'
        ColorSchemeManager.INSTANCE.setCurrentSchemeByName(ColorSchemeManager.INSTANCE.getPINK().getName());
    }

    protected void configureBackground(){
        // get the preference
        String theme = configuration.getProperty(CONFIG_KEY_PREFERENCES_BACKGROUND_COLOR);

        // if there is not a stored preference then check for one apply in the configuration file
        if (theme == null) {
            theme = configuration.getProperty(CONFIG_KEY_BACKGROUND_COLOR);
        }

        // if there is not a configuration file preference then default to 'white'
        if (theme == null) {
            theme = ColorSchemeManager.INSTANCE.getWHITE().getName();
        }

        ColorSchemeManager.INSTANCE.setBackgroundColor(theme);
    }

    protected void clearBackground(){
        // default to 'white'
        ColorSchemeManager.INSTANCE.setCurrentBackgroundByName(ColorSchemeManager.INSTANCE.getWHITE().getName());
    }

    /**
     * Load the default set of preferences.
     *
     * Deals with:
     *  - loading default preferences
     *  - (re-)applying any user specific preferences, if any
     *
     */
    protected void configurePreferences(){
        // load the default preference names and values
        Properties defaults = ConfigurationFile.load(Lifecycle.getInstance().getApplicationContext(), "default_preferences");

        // The defaults asset is required. Without it, both setHostConfiguration and
        // applyUserPreferences throw IllegalStateException.
        if (defaults == null) {
            throw new IllegalStateException("Could not load default preferences.");
        }

        // (re-)apply any client held preferences for the active user overriding default (or server
        // updated) values
        Preferences clientPrefs = Preferences.getInstance();
        Account theAccount = SessionManager.getInstance().getAccount();
        for (String aSupportedPreferenceKey : Configuration.CONFIG_KEYS_PREFERENCES) {
            String aPreferenceValue = clientPrefs.getAccountPreference(theAccount, aSupportedPreferenceKey, defaults.getProperty(aSupportedPreferenceKey));
            configuration.setProperty(aSupportedPreferenceKey, aPreferenceValue);
        }
    }

    public static Configuration getInstance(){
        return singleton.getInstance();
    }
}
