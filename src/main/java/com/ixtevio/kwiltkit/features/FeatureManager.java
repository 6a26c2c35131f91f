/*
 * Keeps a fixed set of features, reachable by string id or by integer service level, with both
 * maps pointing at the same Feature object. Every registered feature starts expired, so it stays
 * disabled until its expiry is extended through setExpirySeconds. Unknown ids or levels are
 * rejected with IllegalArgumentException rather than returning null.
 */
package com.ixtevio.kwiltkit.features;

import com.ixtevio.kwiltkit.Singleton;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Manages enabling and disabling features.
 */
public class FeatureManager {
    public static final String FEATURE_DLNA = "com.ixtevio.testing.photos.dlna";
    public static final String FEATURE_REMOVE_ADS = "com.ixtevio.testing.photos.removeads";
    public static final String FEATURE_REMOVE_WATERMARK = "com.ixtevio.testing.photos.removewatermark";
    public static final String FEATURE_EDIT_HI_RES = "com.ixtevio.testing.photos.edithires";
    public static final String FEATURE_UNLIMITED_REMOTE = "com.ixtevio.testing.photos.unlimitedremote";

    public static final int SERVICE_LEVEL_DLNA = 32;
    public static final int SERVICE_LEVEL_REMOVE_ADS = 4;
    public static final int SERVICE_LEVEL_REMOVE_WATERMARK = 64;
    public static final int SERVICE_LEVEL_EDIT_HI_RES = 16;
    public static final int SERVICE_LEVEL_UNLIMITED_REMOTE = 8;

    protected static Singleton<FeatureManager> singleton = new Singleton<FeatureManager>() {
        @Override
        protected FeatureManager createInstance() {
            return new FeatureManager();
        }
    };
    /**
     * Both maps share Feature instances, so extending an expiry through one lookup shows through
     * the other.
     */
    protected Map<String, Feature> featuresById;
    protected Map<Integer, Feature> featuresByServiceLevel;

    protected FeatureManager() {
        featuresById = new HashMap<>();
        featuresByServiceLevel = new HashMap<>();
        // Each service level here is distinct; registering a repeated level or id would replace
        // the earlier map entry.
        register(FEATURE_DLNA, SERVICE_LEVEL_DLNA);
        register(FEATURE_REMOVE_ADS, SERVICE_LEVEL_REMOVE_ADS);
        register(FEATURE_REMOVE_WATERMARK, SERVICE_LEVEL_REMOVE_WATERMARK);
        register(FEATURE_EDIT_HI_RES, SERVICE_LEVEL_EDIT_HI_RES);
        register(FEATURE_UNLIMITED_REMOTE, SERVICE_LEVEL_UNLIMITED_REMOTE);
    }

    protected void register(String id, int level) {
        final long STARTING_TIME = new Date().getTime();
        // The lifetime is minus the current time in milliseconds but is read as seconds, giving an
        // expiry far in the past. For example, now = 1,000,000 ms gives an expiry of 1,000,000 −
        // 1,000,000,000 ms, so getEnabled returns false.
        Feature feature = new Feature(id, -STARTING_TIME);
        featuresById.put(id, feature);
        featuresByServiceLevel.put(level, feature);
    }

    public Feature getFeatureById(String id) {
        Feature feature = featuresById.get(id);
        if (feature == null) {
            throw new IllegalArgumentException("Invalid feature name.");
        }
        return feature;
    }

    public Feature getFeatureByServiceLevel(int level) {
        Feature feature = featuresByServiceLevel.get(level);
        if (feature == null) {
            throw new IllegalArgumentException("Invalid service level.");
        }
        return feature;
    }

    public boolean isFeatureEnabled(String id) {
        // An unknown id throws from getFeatureById instead of reporting false.
        return (getFeatureById(id).getEnabled());
    }


    public static FeatureManager getInstance() {
        // The shared instance comes from the Singleton holder, which builds it through
        // createInstance above.
        return singleton.getInstance();
    }
}
