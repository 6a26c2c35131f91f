/*
 * Tracks the device's WiFi state and publishes it through two BehaviorSubjects: one for the SSID
 * of a nearby Kwilt-named network found in scan results, and one for WifiConnectionStatus
 * snapshots. Construction switches WiFi on if it is off, or seeds a status straight away if it is
 * on, and then registers one receiver for scan-result and network-state broadcasts. The receiver
 * and pollWirelessInterface build a status from WifiManager.connectionInfo and the configured
 * networks. They emit it only when it differs from the last value, which relies on
 * WifiConnectionStatus.equals. WifiConnectionStatus also decides whether the connection is the
 * temporary Kwilt network or matches a given SSID and subnet, and it can be written to and read
 * from a Parcel.
 */
package com.ixtevio.data.remote

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.NetworkInfo
import android.net.wifi.SupplicantState
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Parcel
import android.os.Parcelable

import com.ixtevio.utils.ipAddressToString
import com.ixtevio.utils.ipInNetwork

import io.reactivex.subjects.BehaviorSubject

import timber.log.Timber

class KwiltWifiManager(context: Context) {

    companion object {
        const val KWILT_SHOEBOX_SSID = "Kwilt"
        const val KWILT_SHOEBOX_SSID_QUOTED = "\"Kwilt\""
        const val OLD_SHOEBOX_SSID = "Kwilt Shoebox"
        const val OLD_SHOEBOX_SSID_QUOTED = "\"Kwilt Shoebox\""

        const val UNKNOWN_SSID = "<unknown ssid>"    // SSID reported on API 26+ when the real one isn't available

        /**
         * Accepts only the quoted forms, ignoring case, so "\"KWILT\"" matches but a bare Kwilt
         * does not; findNewDevice adds the quotes before calling.
         */
        fun isKwiltSsid(ssid: String?): Boolean {
            return ssid != null && (ssid.equals(KWILT_SHOEBOX_SSID_QUOTED, ignoreCase = true)
                                         || ssid.equals(OLD_SHOEBOX_SSID_QUOTED, ignoreCase = true))
        }
    }

    // Data structure representing the current WiFi connection status
    class WifiConnectionStatus(val connected:Boolean, val ssid: String?, val ip: Int?, val hasEncryption: Boolean) : Parcelable {
        /**
         * True only for an open network whose address string starts with "192.168.25." and whose
         * SSID is a Kwilt name or, on API 26 and later, the unknown placeholder; a null ip is
         * converted as 0.
         */
        fun isKwiltTemporaryNetwork(): Boolean {
            val kwiltSsid = isKwiltSsid(ssid)
            val atKwiltIp = ipAddressToString(ip?:0).startsWith("192.168.25.")

            if (hasEncryption) return false
            if (!atKwiltIp) return false

            // SDK_INT above N_MR1 means API 26 or later, where the SSID may be hidden, so an open
            // network at the Kwilt address is accepted without a name check.
            val isUnknownSsid = ssid == UNKNOWN_SSID && Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1

            return kwiltSsid || isUnknownSsid
        }

        /**
         * Bare SSIDs are wrapped in quotes to match the format held in ssid, so Kwilt becomes
         * "\"Kwilt\"". If either SSID is unavailable (the other is null, or this one is the
         * placeholder on API 26+), the result rests only on the subnet check, which is false when
         * the address, netmask or own ip is null. Otherwise the SSIDs must match exactly, with
         * case, and the subnet must also match when it can be checked.
         */
        fun isNetworkMatch(otherSsid: String?, otherIpAddress: String?, otherNetmask: String?): Boolean {
            var otherSsid = otherSsid

            if (otherSsid != UNKNOWN_SSID && otherSsid != null) {
                // Only a name with neither a leading nor a trailing quote is wrapped; a
                // half-quoted name is left as it is.
                if (!otherSsid.startsWith("\"") && !otherSsid.endsWith("\"")) {
                    otherSsid = "\"$otherSsid\""
                }
            }

            val canSubnetMatch = otherIpAddress != null  && otherNetmask != null && ip != null
            val ipSubnetMatch = if (canSubnetMatch) {
                ipInNetwork(ip?:0, otherIpAddress!!, otherNetmask!!)
            } else {
                false
            }

            Timber.d("isNetworkMatch():  this=%s, otherSsid=%s, otherIpAddress=%s, otherNetmask=%s, canSubnetMatch=%b, ipSubnetMatch=%b",
                    this, otherSsid, otherIpAddress, otherNetmask, canSubnetMatch, ipSubnetMatch)

            if (otherSsid == null) {
                if (!canSubnetMatch) Timber.w("isNetworkMatch():  OtherSSID=null and can't subnet match")
                return ipSubnetMatch
            }

            if (ssid == UNKNOWN_SSID && Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                if (!canSubnetMatch) Timber.w("isNetworkMatch():  OtherSSID=<unknown-ssid> and can't subnet match")
                return ipSubnetMatch
            }
            return ssid.equals(otherSsid, ignoreCase = false)
                        && (!canSubnetMatch || ipSubnetMatch)
        }

        /**
         * The write order (connected, ssid, ip, hasEncryption) must stay in step with
         * createFromParcel; writeValue is used so that a null ip survives the round trip.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(if (connected) 1 else 0)
            parcel.writeString(ssid)
            parcel.writeValue(ip)
            parcel.writeInt(if (hasEncryption) 1 else 0)
        }

        override fun toString(): String {
            val ipStr = ipAddressToString(ip?:0)
            return "WifiConnectionStatus(connected=$connected, ssid=$ssid, ip_int=$ip, ip_str=$ipStr, hasEncryption=$hasEncryption)"
        }

        /**
         * Compares all four fields; the receiver and pollWirelessInterface use this to suppress
         * emissions that repeat the current value.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as WifiConnectionStatus

            if (connected != other.connected) return false
            if (ssid != other.ssid) return false
            if (ip != other.ip) return false
            return hasEncryption == other.hasEncryption
        }

        /**
         * A null ip counts as 0, in line with equals treating two null ips as equal.
         */
        override fun hashCode(): Int {
            var result = connected.hashCode()
            result = 31 * result + (ssid?.hashCode() ?: 0)
            result = 31 * result + (ip ?: 0)
            result = 31 * result + hasEncryption.hashCode()
            return result
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<WifiConnectionStatus> {
            override fun createFromParcel(parcel: Parcel): WifiConnectionStatus {
                return WifiConnectionStatus(
                        parcel.readInt() == 1,
                        parcel.readString(),
                        parcel.readValue(Int::class.java.classLoader) as Int?,
                        parcel.readInt() == 1
                )
            }

            override fun newArray(size: Int): Array<WifiConnectionStatus?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Receives the unquoted scan SSID of a Kwilt network that is not the current connection; new
     * subscribers get the latest one.
     */
    val newDevice: BehaviorSubject<String> = BehaviorSubject.create<String>()
    /**
     * Holds the latest connection snapshot; after the optional seed in init, it is emitted only on
     * change.
     */
    val wifiConnectionStatus: BehaviorSubject<WifiConnectionStatus> = BehaviorSubject.create<WifiConnectionStatus>()

    private var manager: WifiManager

    init {
        manager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

        // When WiFi was off, no initial status is pushed; the first value then comes from a
        // broadcast or from pollWirelessInterface.
        if (!manager.isWifiEnabled) {
            manager.isWifiEnabled = true
        } else {
            wifiConnectionStatus.onNext(getCurrentConnectionInfo())
        }

        manager.scanResults

        val receiver = WifiReceiver()
        context.registerReceiver(receiver, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        context.registerReceiver(receiver, IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION))
    }

    inner class WifiReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                WifiManager.SCAN_RESULTS_AVAILABLE_ACTION -> {
                    // Only refreshed scans (EXTRA_RESULTS_UPDATED true) are checked, so cached
                    // results do not raise newDevice.
                    if (intent?.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false) == true) {
                        val newDevice = findNewDevice()
                        if (newDevice != null && notCurrent(newDevice)) {
                            this@KwiltWifiManager.newDevice.onNext(newDevice)
                        }
                    }
                }
                WifiManager.NETWORK_STATE_CHANGED_ACTION -> {
                    // The connected flag comes from the broadcast's NetworkInfo (false if it is
                    // missing), while the SSID, ip and encryption are read from WifiManager at
                    // that moment.
                    val netInfo = intent?.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO) as NetworkInfo?
                    val status = WifiConnectionStatus(netInfo?.isConnected ?: false, manager.connectionInfo?.ssid,
                            manager.connectionInfo?.ipAddress, isCurrentConnectionEncrypted())

                    Timber.d("onReceive():  NETWORK_STATE_CHANGED_ACTION status=%s", status)

                    // value is null before the first emission, so the first status built here is
                    // always emitted.
                    if (status != wifiConnectionStatus.value) {
                        Timber.d("onReceive():  Broadcasting change")
                        this@KwiltWifiManager.wifiConnectionStatus.onNext(status)
                    }
                }
            }
        }
    }

    /**
     * connectionInfo.ssid is quoted, so the bare scan SSID is wrapped before the comparison; a
     * scanned Kwilt against a current "\"Kwilt\"" gives false.
     */
    fun notCurrent(ssid: String): Boolean {
        return manager.connectionInfo.ssid != "\"$ssid\""
    }

    /**
     * Lists scan SSIDs except the currently connected one; duplicates and empty names are not
     * filtered out.
     */
    fun getWifiList(): List<String> {
        val list = ArrayList<String>()
        for (access in manager.scanResults) {
            if (notCurrent(access.SSID)) list.add(access.SSID)
        }
        return list
    }

    /**
     * Returns the first listed SSID that is a Kwilt name once quoted, in its unquoted scan form,
     * or null if none is found.
     */
    fun findNewDevice(): String? {
        for (ssid in getWifiList()) {
            if (isKwiltSsid(if (ssid.startsWith("\"")) ssid else "\"$ssid\"")) {
                return ssid
            }
        }
        return null
    }

    fun hasDetectedKwiltNetwork(): Boolean {
        return findNewDevice() != null
    }

    /**
     * Takes the connected flag from the supplicant state being COMPLETED, so the status can be
     * refreshed without a broadcast; it is emitted only on change.
     */
    fun pollWirelessInterface() {
        Timber.d("pollWirelessInterface():  Entered")
        val connInfo = manager.connectionInfo
        val status = WifiConnectionStatus(
                connInfo.supplicantState == SupplicantState.COMPLETED,
                connInfo.ssid,
                connInfo.ipAddress,
                isCurrentConnectionEncrypted()
        )

        if (status != wifiConnectionStatus.value) {
            Timber.d("onReceive():  Broadcasting change")
            this@KwiltWifiManager.wifiConnectionStatus.onNext(status)
        }
    }

    /**
     * Finds the configured entry with the current networkId and counts the connection as encrypted
     * only if that entry has a pre-shared key; a missing list or no matching entry gives false.
     */
    private fun isCurrentConnectionEncrypted(): Boolean {
        val wifiConfigs = manager.configuredNetworks
                ?: return false

        wifiConfigs.forEach {
            if (it.networkId == manager.connectionInfo?.networkId) {
                return it.preSharedKey != null
            }
        }

        Timber.w("isCurrentConnectionEncrypted():  Network configuration for current network not found")

        return false
    }

    /**
     * Connected here means the supplicant state maps to DetailedState.CONNECTED; an
     * IllegalStateException from the encryption check is logged and treated as unencrypted.
     */
    fun getCurrentConnectionInfo(): WifiConnectionStatus {
        return WifiConnectionStatus(
                WifiInfo.getDetailedStateOf(manager.connectionInfo.supplicantState) == NetworkInfo.DetailedState.CONNECTED,
                manager.connectionInfo.ssid,
                manager.connectionInfo.ipAddress,
                try {
                    isCurrentConnectionEncrypted()
                } catch (e: IllegalStateException) {
                    Timber.e(e, "getCurrentConnectionInfo():  Illegal state while checking if connection is encrypted")
                    false
                }
        )
    }

}
