package com.ixtevio.kwiltkit.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.ixtevio.kwiltkit.kwiltserver.KwiltServer;
import com.ixtevio.kwiltkit.lifecycle.Lifecycle;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A class which contains the methods which check for any connectivity issues on various means of
 * connection.
 */
public class ConnectivityChecker {

    /**
     * Milliseconds, used for both the connect timeout and the read timeout.
     */
    private static final long PERIOD_INTERNET_CHECK_TIMEOUT = 5000;

    /**
     * Any HTTP response for ncsi.txt at this plain HTTP address counts as internet access (the
     * cloud server's address instead when KwiltServer's setting points the cloud elsewhere).
     */
    private static final String URL_INTERNET_POLLING = "http://www.msftncsi.com/";


    /**
     * Checks for any local network connectivity issues.
     * <p>
     * This is done by scanning all network interfaces of the device. Before SDK 21 the network
     * state is checked with a different method, decided based on the current Android SDK.
     *
     * @return    true if no local network connectivity issues are found, false otherwise.
     */
    public static boolean checkLocalNetworkConnectivity() {

        // Uses the application context from Lifecycle rather than a caller's context.
        ConnectivityManager cm = (ConnectivityManager) Lifecycle.getInstance()
                .getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);


        if (cm == null) {
            Log.w(
                    "ConnectivityChecker",
                    "Local Network Connectivity failed - Could not retrieve ConnectivityManager service."
            );

            return false;
        }

        // API 21 and later list Network objects. Older versions use getAllNetworkInfo.
        if (Build.VERSION.SDK_INT >= 21) {

            Network[] networks = cm.getAllNetworks();

            if (networks == null) {
                Log.w(
                        "ConnectivityChecker",
                        "Local Network Connectivity failed - Could not retrieve NetworkInfo."
                );

                return false;
            }

            for (Network network : networks) {

                NetworkInfo networkInfo = cm.getNetworkInfo(network);
                // Any connected network counts, whatever its type, and the first one found ends
                // the scan.
                if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        } else {

            NetworkInfo[] allNetworks = cm.getAllNetworkInfo();

            if (allNetworks == null) {
                Log.w(
                        "ConnectivityChecker",
                        "Local Network Connectivity failed - Could not retrieve NetworkInfo."
                );

                return false;
            }

            for (NetworkInfo networkInfo : allNetworks) {
                if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }

        Log.d("ConnectivityChecker", "Local Network Connectivity : LocalNetwork DOWN"
        );

        return false;
    }

    /**
     * Checks for any internet connectivity issues.
     * <p>
     * This is done by requesting a Microsoft connectivity test URL.
     *
     * @return    true if no internet connectivity issues are found, false otherwise.
     */
    public static boolean checkInternetConnectivity() {
        Log.d("ConnectivityChecker", "Internet Connectivity check started.");

        // A new client is built per call, and the request runs synchronously. It must therefore
        // run off the main thread, as the polling queue does.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(PERIOD_INTERNET_CHECK_TIMEOUT, TimeUnit.MILLISECONDS)
                .readTimeout(PERIOD_INTERNET_CHECK_TIMEOUT, TimeUnit.MILLISECONDS)
                .build();

        Request request = new Request.Builder()
                .url(KwiltServer.baseUrl(URL_INTERNET_POLLING) + "ncsi.txt")
                .get()
                .build();

        try {
            // Any response, including error statuses, counts as up. Only an IOException such as a
            // timeout counts as down.
            Response response = httpClient.newCall(request).execute();
            response.body();
            response.close();

            Log.d("ConnectivityChecker", "Internet Connectivity : Internet UP");
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.d("ConnectivityChecker", "Internet Connectivity : Internet DOWN");
        return false;
    }

    /**
     * Checks if the device is connected to WiFi.
     * <p>
     * This is done by retrieving the active network status.
     *
     * @return true if connected to WiFi.
     */
    public static boolean isConnectedWifi(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return false;
        }

        NetworkInfo active = connectivityManager.getActiveNetworkInfo();

        // Only the active network is checked, so a connected but inactive Wi-Fi network gives
        // false.
        return active != null && active.isConnected()
                && active.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Checks if the device is connected on mobile
     * <p>
     * This is done by retrieving the active network status.
     *
     * @return true if connected on mobile
     */
    public static boolean isConnectedMobile(Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return false;
        }

        NetworkInfo active = connectivityManager.getActiveNetworkInfo();

        // Same test as isConnectedWifi, against the mobile type.
        return active != null && active.isConnected()
                && active.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
