/*
 * Shows a banner telling how many indexed photos were taken in the city where the device is, and
 * hides it when there are none. Once the Google API client connects with fine location permission,
 * the last known location is geocoded to a city on a one-shot background HandlerThread. Matching
 * IndexItems are then counted in Realm, and the resulting text is set on the main thread. Fused
 * location updates are requested next, so that changes in location availability can show or hide
 * the banner. Attaching the view reconnects the client and repeats all of this, while detaching
 * removes the updates and disconnects.
 */
package com.ixtevio.kwiltkit.views;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.HandlerThread;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.ixtevio.kwiltkit.R;
import com.ixtevio.kwiltkit.domain.QueryParameters;
import com.ixtevio.kwiltkit.geocode.GeocodeLocation;
import com.ixtevio.kwiltkit.geocode.LocationCache;
import com.ixtevio.kwiltkit.index.IndexItem;
import com.ixtevio.kwiltkit.lifecycle.Lifecycle;
import com.ixtevio.kwiltkit.views.styles.ColorSchemeManager;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Calendar;
import java.util.GregorianCalendar;

import rx.Emitter;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;

/**
 *
 * Banner view showing how many photos were taken in the current city
 *
 */

class LocationBannerViewHolder extends BannerViewHolder
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener , LocationListener{

    /**
     * Client for the fused location API. It is connected in the constructor and again each time
     * the view is attached, and disconnected on detach.
     */
    private GoogleApiClient                     googleApiClient;
    /**
     * Written on the geocoding thread. It is true when the last query found photos in the current
     * city, which lets onLocationAvailability show or hide the banner; false leaves visibility to
     * the subtitle result.
     */
    private boolean                             isUpdateLoacation;
    private TextView                            subtitleText;
    /**
     * Created by startLocationUpdates and kept so the detach listener can unregister the same
     * instance it registered.
     */
    private LocationCallback                    locationCallback;

    LocationBannerViewHolder(View itemView, int filterType, ItemSelectionListener itemSelectionListener) {
        super(itemView, filterType, itemSelectionListener);

        ImageView       backgroundImage = itemView.findViewById(R.id.drawee_banner_background);
        TextView  titleText = itemView.findViewById(R.id.title);
        subtitleText = itemView.findViewById(R.id.subtitle);

        subtitleText.setTextColor(Color.WHITE);

        ColorSchemeManager.INSTANCE.getCurrentScheme(itemView.getContext()).getMainColor();

        titleText.setText(R.string.location_banner_title);
        titleText.setTextColor(Color.WHITE);
        backgroundImage.setImageResource(R.drawable.location_banner_bkg);

        if(googleApiClient==null){
            googleApiClient = new GoogleApiClient.Builder(itemView.getContext())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API).build();
        }
        googleApiClient.connect();
        // The updates and the client live while the banner is on screen, and start again when it
        // returns.
        itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                googleApiClient.connect();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Updates can only be removed through a connected client, and no callback exists
                // before startLocationUpdates has run.
                if (googleApiClient.isConnected() && locationCallback != null) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationCallback);
                }
                googleApiClient.disconnect();
            }
        });
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Without fine location permission nothing is queried and no updates start, so the banner
        // keeps whatever visibility it already had.
        if (ActivityCompat.checkSelfPermission(itemView.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // getLastLocation may return null when no fix is cached; the photo count is then skipped
        // and only the update request below runs.
        Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        if (mLastLocation != null) {
            getCurrentCity(mLastLocation);
        }
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Geocodes the location and counts photos off the main thread, then applies the text and
     * visibility on the main thread. Each call creates and later quits its own HandlerThread.
     */
    private void getCurrentCity(final Location location){

        final HandlerThread thread = new HandlerThread("backgroundThreadCurrentCity");
        if(!thread.isAlive()) {
            thread.start();
        }
        Observable.create(new Action1<Emitter<String>>() {
            @Override
            public void call(Emitter<String> emitter) {
                // convert lat lng into city name
                GeocodeLocation city = LocationCache.getInstance().geocodeCoordinates(location.getLatitude(), location.getLongitude());
                // Stored on the inherited geocodeLocation field; note that this write happens on
                // the background thread.
                geocodeLocation = city;

                // Realm.init must run before getDefaultInstance can open the default instance on
                // this background thread.
                Realm.init(Lifecycle.getInstance().getApplicationContext());
                Realm realm = Realm.getDefaultInstance();
                realm.setAutoRefresh(true);

                // search database with name of city
                RealmResults queryResult = realm.where(IndexItem.class)
                        .in("mediaSourceId",  QueryParameters.getStorageProviderIds())
                        .equalTo("city", city.getCity())
                        .equalTo("country", city.getCountry()).findAll();

                String text = "";

                if(queryResult.size() > 0) {
                    //when find photos in the location setup the output String
                    isUpdateLoacation = true;
                    Calendar calendar = new GregorianCalendar();
                    // minDate gives the earliest recentTime among the matches, so the year shown
                    // is the first year a photo was taken here. For example, 3 matches give "Since
                    // <year> you took\n3 photos in <city>", and 1 match drops the "s".
                    calendar.setTime(queryResult.minDate("recentTime"));
                    text = String.format("Since %s you took\n%s photo%s in %s", calendar.get(Calendar.YEAR), queryResult.size(), queryResult.size() == 1 ?"":"s", city.getCity());
                }else {
                    isUpdateLoacation = false;
                }

                // The string is emitted before the Realm instance is closed, and only a plain
                // String crosses to the main thread, so no Realm object is used after closing.
                emitter.onNext(text);
                realm.close();
                emitter.onCompleted();
            }
        }, Emitter.BackpressureMode.BUFFER)
        .subscribeOn(AndroidSchedulers.from(thread.getLooper()))
        .doAfterTerminate(new Action0() {
            @Override
            public void call() {
                // Runs after either completion or error, so the per-call HandlerThread is stopped
                // in both cases.
                thread.quit();
            }
        })
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Action1<String>() {
            @Override
            public void call(String s) {

                // An empty string, which means no photos were found in this city, hides the whole
                // banner rather than just the subtitle.
                itemView.setVisibility(s.isEmpty() ? View.GONE : View.VISIBLE);
                subtitleText.setText(s);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                throwable.printStackTrace();
            }
        });
    }


    private void startLocationUpdates(){

        // Called only from onConnected after fine permission is confirmed; this check on its own
        // would also accept coarse permission.
        if (ActivityCompat.checkSelfPermission(itemView.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(itemView.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            return;
        }

        LocationRequest mLocationRequest = LocationRequest.create();
        // Requests a fix every 1000 ms and accepts fixes from other requests as often as every 100
        // ms, at balanced power accuracy.
        mLocationRequest.setFastestInterval(100);
        mLocationRequest.setInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        locationCallback = new LocationCallback() {

            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
            }

            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                super.onLocationAvailability(locationAvailability);
                Log.d("LOCATION", "locationAvailability.isLocationAvailable() " + locationAvailability.isLocationAvailable());

                // Availability only toggles the banner once photos were found; with no photos the
                // banner stays hidden because of the empty subtitle.
                if(LocationBannerViewHolder.this.isUpdateLoacation){
                    LocationBannerViewHolder.this.itemView.setVisibility(locationAvailability.isLocationAvailable() ?  View.VISIBLE :  View.GONE);
                }
            }
        };

        // when location update do nothing
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, mLocationRequest, locationCallback, null);
    }


    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d("ConnectionFailed", "ConnectionFailed");
    }

    @Override
    public void onLocationChanged(Location location) {}
}
