/*
 * Memoizes reverse-geocoding results from the shared ReverseGeocoder, keyed either by city id or
 * by a rounded coordinate string. A city lookup also stores its location under that location's
 * coordinates, so a later coordinate query for the same point can hit the cache. Null results are
 * never stored, so failed lookups are retried on every call.
 */
package com.ixtevio.kwiltkit.geocode;

import com.ixtevio.kwiltkit.Singleton;

import java.util.HashMap;
import java.util.Map;

/**
 * Cache for geocode locations
 */
public class LocationCache {
    protected static Singleton<LocationCache> singleton = new Singleton<LocationCache>() {
        @Override
        protected LocationCache createInstance() {
            return new LocationCache();
        }
    };

    protected Map<Integer, GeocodeLocation> cityCache = new HashMap<>();
    protected Map<String, GeocodeLocation> coordinateCache = new HashMap<>();

    public GeocodeLocation geocodeCoordinates(double latitude, double longitude) {
        String key = getCoordinateKey(latitude, longitude);
        // A hit here skips the geocoder entirely, including for coordinates seeded by geocodeCity.
        GeocodeLocation location = coordinateCache.get(key);

        if (location == null) {
            location = ReverseGeocoder.getInstance().locationForCoordinates(latitude, longitude);
            if (location != null) {
                coordinateCache.put(key, location);
            }
        }

        return location;
    }

    public GeocodeLocation geocodeCity(int cityId) {
        GeocodeLocation location =  cityCache.get(cityId);

        if (location == null) {
            location = ReverseGeocoder.getInstance().locationForCity(cityId);
            if (location != null) {
                cityCache.put(cityId, location);
                // Seeding the coordinate cache lets geocodeCoordinates reuse this city result for
                // matching coordinates.
                String key = getCoordinateKey(location.latitude, location.longitude);
                coordinateCache.put(key, location);
            }
        }

        return location;
    }

    protected String getCoordinateKey(double latitude, double longitude) {
        // Rounds to four decimals with a sign and zero padding to width nine, so 51.5 becomes
        // "+051.5000" and -0.12345 becomes "-000.1235"; points that round alike share one entry.
        // The decimal separator follows the default locale.
        return String.format("%+09.4f,%+09.4f", latitude, longitude);
    }

    public static LocationCache getInstance() {
        return singleton.getInstance();
    }
}
