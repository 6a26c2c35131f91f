/*
 * Stand-in for smart-location (io.nlopez.smartlocation:library), which no registry here serves:
 * one location fix from the platform LocationManager (last known, else the next update).
 */
package io.nlopez.smartlocation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

public class SmartLocation {
    private final Context context;

    private SmartLocation(Context context) {
        this.context = context.getApplicationContext();
    }

    public static SmartLocation with(Context context) {
        return new SmartLocation(context);
    }

    public LocationControl location() {
        return new LocationControl(context);
    }

    /** Asks LocationManager's providers for locations. */
    public static class LocationControl {
        private final Context context;
        private boolean oneFix;

        LocationControl(Context context) {
            this.context = context;
        }

        public LocationControl oneFix() {
            oneFix = true;
            return this;
        }

        @SuppressLint("MissingPermission")
        public void start(final OnLocationUpdatedListener listener) {
            final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (manager == null) {
                return;
            }
            try {
                for (String provider : manager.getProviders(true)) {
                    Location last = manager.getLastKnownLocation(provider);
                    if (last != null) {
                        listener.onLocationUpdated(last);
                        if (oneFix) {
                            return;
                        }
                    }
                }
                for (String provider : manager.getProviders(true)) {
                    // Listeners registered here are removed only after an update when oneFix is
                    // set. Smart-location's LocationControl has stop(), but this stub has no way
                    // to cancel them, so without oneFix every enabled provider keeps reporting on
                    // the main looper.
                    manager.requestLocationUpdates(provider, 0L, 0f, new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            listener.onLocationUpdated(location);
                            if (oneFix) {
                                manager.removeUpdates(this);
                            }
                        }

                        @Override
                        public void onStatusChanged(String p, int status, Bundle extras) {
                        }

                        @Override
                        public void onProviderEnabled(String p) {
                        }

                        @Override
                        public void onProviderDisabled(String p) {
                        }
                    }, Looper.getMainLooper());
                    if (oneFix) {
                        return;
                    }
                }
            } catch (SecurityException e) {
                // no location permission: no fix
            }
        }
    }
}
