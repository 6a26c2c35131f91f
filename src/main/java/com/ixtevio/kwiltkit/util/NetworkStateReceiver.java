/*
 * Turns connectivity broadcasts into calls on registered listeners. Each onReceive re-checks the
 * active network through the static helper and calls either networkAvailable or networkUnavailable
 * on every listener. The helper can also be called on its own, without a receiver.
 */
package com.ixtevio.kwiltkit.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives connectivity broadcasts and tells its listeners whether a network connection is
 * available; also answers that question directly.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    /** Told when the connection comes up or goes down. */
    public interface NetworkStateReceiverListener {
        void networkAvailable();

        void networkUnavailable();
    }

    private final List<NetworkStateReceiverListener> listeners = new ArrayList<>();

    /**
     * Asks ConnectivityManager for the active network and returns true only when one exists and
     * reports itself connected. A missing manager or no active network gives false.
     */
    public static boolean isHasInternetConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The state is read fresh rather than taken from the intent, so every listener hears the
        // state as it is now.
        boolean connected = isHasInternetConnection(context);
        // Iterates over a copy, so a listener can add or remove listeners inside its callback
        // without a ConcurrentModificationException.
        for (NetworkStateReceiverListener listener : new ArrayList<>(listeners)) {
            if (connected) {
                listener.networkAvailable();
            } else {
                listener.networkUnavailable();
            }
        }
    }

    /**
     * Duplicates are kept, so a listener added twice is called twice, and one removeListener call
     * drops only one of its entries.
     */
    public void addListener(NetworkStateReceiverListener listener) {
        listeners.add(listener);
    }

    public void removeListener(NetworkStateReceiverListener listener) {
        listeners.remove(listener);
    }
}
