/*
 * Stand-in for the media device's Bluetooth end under Robolectric: a shadow of BluetoothSocket that,
 * on connect, links the socket's streams to a DeviceStandIn's RFCOMM setup protocol, and the
 * device's appearance in a Bluetooth discovery. Named in robolectric.properties (tests and the start).
 */
package com.ixtevio.stubs.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothSocket.class)
public class DeviceBluetoothSocketShadow extends ShadowBluetoothSocket {
    /** The device that answers RFCOMM connections; none when null. */
    public static volatile DeviceStandIn device;

    @Implementation
    @Override
    protected void connect() throws IOException {
        super.connect();
        if (device != null) device.serveRfcomm(getOutputStreamSink(), getInputStreamFeeder());
    }

    /**
     * Makes the device the one RFCOMM connections reach, and plays the running discovery as the
     * adapter reports it: started, the device found (named "kwilt", as BluetoothSetupService looks
     * for it), finished; the device accepts the pairing the app then asks for (createBond bonds it)
     * and the bond's change is broadcast.
     */
    public static BluetoothDevice announce(Context context, DeviceStandIn standIn) {
        device = standIn;
        BluetoothDevice found = ShadowBluetoothDevice.newInstance("02:00:00:00:00:03");
        ShadowBluetoothDevice shadow = Shadow.extract(found);
        shadow.setName("kwilt");
        shadow.setCreatedBond(true);
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        return found;
    }
}
