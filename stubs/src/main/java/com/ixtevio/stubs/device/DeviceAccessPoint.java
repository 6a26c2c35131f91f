/*
 * Stand-in for the media device's open Wi-Fi access point under Robolectric: it shows the access
 * point (and the device's scan list) in the phone's Wi-Fi scan results and joins the phone to a
 * network, through Robolectric's Wi-Fi shadows and the broadcasts KwiltWifiManager listens to.
 */
package com.ixtevio.stubs.device;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

public final class DeviceAccessPoint {

    private DeviceAccessPoint() {
    }

    /** Lists the device's open access point and its scan list's networks as the phone's scan results. */
    public static void show(Context context, DeviceStandIn device) {
        List<ScanResult> results = new ArrayList<>();
        results.add(ShadowScanResult.newInstance(device.apSsid, "02:00:00:00:00:02", "[ESS]", -40, 2412));
        for (String ssid : device.wifiNetworks.keySet()) {
            results.add(ShadowScanResult.newInstance(ssid, "02:00:00:00:01:" + String.format("%02x", results.size()), "[WPA2-PSK-CCMP][ESS]", -60, 2437));
        }
        ShadowWifiManager wifi = Shadow.extract(context.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        wifi.setScanResults(results);
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
    }

    /**
     * Connects the phone's Wi-Fi to the network: join(context, device.apSsid, "192.168.25.10") puts
     * it on the device's access point (the address is only reported, no traffic goes there).
     */
    public static void join(Context context, String ssid, String phoneIp) throws UnknownHostException {
        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo shadowInfo = Shadow.extract(info);
        shadowInfo.setSSID(ssid);
        shadowInfo.setInetAddress(InetAddress.getByName(phoneIp));
        shadowInfo.setSupplicantState(SupplicantState.COMPLETED);
        ShadowWifiManager wifi = Shadow.extract(context.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        wifi.setConnectionInfo(info);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
    }
}
