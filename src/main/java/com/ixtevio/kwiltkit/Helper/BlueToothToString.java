/*
 * Both methods are stateless lookups from an Android Bluetooth state code to its constant's name;
 * a code outside the listed constants still yields text, so a log line never fails on an odd
 * value.
 */
package com.ixtevio.kwiltkit.Helper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * Names of Bluetooth adapter and bond states, for log messages.
 */
public class BlueToothToString {

    /**
     * Covers the four adapter power states; any other code, e.g. -1, gives "UNKNOWN(-1)".
     */
    public static String bluetoothAdapterStateToString(int state) {
        switch (state) {
            case BluetoothAdapter.STATE_OFF: return "STATE_OFF";
            case BluetoothAdapter.STATE_TURNING_ON: return "STATE_TURNING_ON";
            case BluetoothAdapter.STATE_ON: return "STATE_ON";
            case BluetoothAdapter.STATE_TURNING_OFF: return "STATE_TURNING_OFF";
            default: return "UNKNOWN(" + state + ")";
        }
    }

    /**
     * Same pattern for a device's pairing state, with the same "UNKNOWN(n)" fallback.
     */
    public static String bluetoothDeviceBondState(int state) {
        switch (state) {
            case BluetoothDevice.BOND_NONE: return "BOND_NONE";
            case BluetoothDevice.BOND_BONDING: return "BOND_BONDING";
            case BluetoothDevice.BOND_BONDED: return "BOND_BONDED";
            default: return "UNKNOWN(" + state + ")";
        }
    }
}
