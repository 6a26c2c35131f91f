package com.ixtevio.ui.setup_new_device;

import static com.ixtevio.ui.setup_new_device.DeviceSetupJobsTest.click;
import static com.ixtevio.ui.setup_new_device.DeviceSetupJobsTest.current;
import static com.ixtevio.ui.setup_new_device.DeviceSetupJobsTest.dialogMessage;
import static com.ixtevio.ui.setup_new_device.DeviceSetupJobsTest.openSetup;
import static com.ixtevio.ui.setup_new_device.DeviceSetupJobsTest.signIn;
import static com.ixtevio.ui.setup_new_device.DeviceSetupJobsTest.text;
import static com.ixtevio.ui.setup_new_device.DeviceSetupJobsTest.waitFor;
import static com.ixtevio.ui.setup_new_device.DeviceSetupJobsTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtevio.companion.R;
import com.ixtevio.services.BluetoothSetupService;
import com.ixtevio.stubs.cloud.CloudServer;
import com.ixtevio.stubs.device.DeviceAccessPoint;
import com.ixtevio.stubs.device.DeviceBluetoothSocketShadow;
import com.ixtevio.testing.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Setting up the device wirelessly, over Wi-Fi and over Bluetooth, from the drawer with a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSetupWirelessJobsTest {
    private static final String USER = "wireless@example.com";

    private Application app;

    @Before
    public void up() throws Exception {
        Host.up(Host.DEFAULT_MEDIA);
        app = RuntimeEnvironment.getApplication();
        Host.bluetooth();
        Host.bindable(BluetoothSetupService.class);
        // A new device on no cable, not yet set up, that sees two Wi-Fi networks.
        Host.device.ethernet = false;
        Host.device.adminPassword = null;
        Host.device.wifiSsid = null;
        Host.device.wifiPassword = null;
    }

    @After
    public void down() {
        Host.device.ethernet = true;
        DeviceBluetoothSocketShadow.device = null;
    }

    /**
     * "Set up device" → Wi-Fi → the phone joins the device's access point → its scan list →
     * a network and its password → the phone back on that network → found, named, bound → Congratulations.
     */
    @Test
    public void setUpDeviceOverWifi() throws Exception {
        Activity setup = startWireless();
        List<Integer> screens = screens(setup);
        overAccessPoint(setup);
        chooseWifi(setup, "Office", "office-pass");
        waitFor(setup, R.id.joinPermanentNetworkFragment, 10000);
        DeviceAccessPoint.join(app, "Office", "127.0.0.5");
        finish(setup);
        assertTrue(screens.toString(), screens.indexOf(R.id.joinTemporaryNetworkFragment) > screens.indexOf(R.id.preDiscoveryFragment));
        assertEquals("Office", Host.device.wifiSsid);
        assertEquals("office-pass", Host.device.wifiPassword);
    }

    /**
     * "Set up device" → Wi-Fi → the device found over Bluetooth, paired, tested → its scan
     * list over RFCOMM → a network and its password → the device joins it (the phone is already
     * there) → found, named, bound → Congratulations.
     */
    @Test
    public void setUpDeviceOverBluetooth() throws Exception {
        DeviceAccessPoint.join(app, "HomeNetwork", "127.0.0.5");
        Activity setup = startWireless();
        List<Integer> screens = screens(setup);
        overBluetooth(setup);
        chooseWifi(setup, "HomeNetwork", "secret123");
        finish(setup);
        assertTrue(screens.toString(), !screens.contains(R.id.joinTemporaryNetworkFragment) && !screens.contains(R.id.joinPermanentNetworkFragment));
        assertEquals("HomeNetwork", Host.device.wifiSsid);
        assertEquals("secret123", Host.device.wifiPassword);
    }

    /**
     * Over Wi-Fi, the phone back on another network than the one chosen for the device: the set-up
     * says the phone is on a different Wi-Fi and waits on that screen.
     */
    @Test
    public void otherNetworkIsQuestioned() throws Exception {
        Activity setup = startWireless();
        overAccessPoint(setup);
        chooseWifi(setup, "Office", "office-pass");
        waitFor(setup, R.id.joinPermanentNetworkFragment, 10000);
        DeviceAccessPoint.join(app, "HomeNetwork", "127.0.0.5");
        String mismatch = setup.getString(R.string.join_permanent_network_problem_ssid_mismatch);
        waitUntil(() -> String.valueOf(dialogMessage()).contains(mismatch), 5000);
        assertTrue(dialogMessage(), String.valueOf(dialogMessage()).contains(mismatch));
        Host.idle(1000);
        assertEquals(R.id.joinPermanentNetworkFragment, current(setup).getId());
    }

    /**
     * Over Bluetooth, a wrong Wi-Fi password: the device tries the network, falls back to its access
     * point, and the set-up says it could not join, staying on the Wi-Fi choice; nothing is bound.
     * A retry with the right password goes on to the device's name and password.
     */
    @Test
    public void wrongWifiPasswordIsReported() throws Exception {
        DeviceAccessPoint.join(app, "HomeNetwork", "127.0.0.5");
        Activity setup = startWireless();
        int bound = Host.cloud.findAccount(USER).providers.size();
        overBluetooth(setup);
        chooseWifi(setup, "HomeNetwork", "wrong-pass");
        String failed = setup.getString(R.string.kwilt_device_failed_to_join_network);
        waitUntil(() -> failed.equals(dialogMessage()), 15000);
        assertEquals(failed, dialogMessage());
        assertEquals(R.id.chooseWifiFragment, current(setup).getId());
        assertEquals(bound, Host.cloud.findAccount(USER).providers.size());
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick(); // "OK"
        chooseWifi(setup, "HomeNetwork", "secret123");
        waitFor(setup, R.id.setupDeviceCredsFragment, 20000);
    }

    // ---- the user's steps ----

    /** Signs in, opens the drawer's "set up device", chooses Wi-Fi and goes on past the Android 10 warning. */
    private Activity startWireless() {
        Activity setup = openSetup(signIn(USER));
        click(setup, R.id.start_now_button);
        click(setup, R.id.btn_choose_wifi);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick(); // "try anyway"
        waitFor(setup, R.id.preDiscoveryFragment, 2000);
        return setup;
    }

    /** The phone joins the device's open access point (from its Wi-Fi settings); the device's Wi-Fi list shows. */
    private void overAccessPoint(Activity setup) throws Exception {
        DeviceAccessPoint.show(app, Host.device);
        DeviceAccessPoint.join(app, Host.device.apSsid, "192.168.25.10");
        waitFor(setup, R.id.chooseWifiFragment, 10000);
    }

    /** The device found, paired and tested over Bluetooth while the set-up looks for it; its Wi-Fi list shows. */
    private void overBluetooth(Activity setup) {
        waitUntil(() -> BluetoothAdapter.getDefaultAdapter().isDiscovering(), 5000);
        DeviceBluetoothSocketShadow.announce(app, Host.device);
        waitFor(setup, R.id.chooseWifiFragment, 10000);
    }

    /** The screens the set-up shows from now on. */
    private static List<Integer> screens(Activity setup) {
        List<Integer> ids = new ArrayList<>();
        Navigation.findNavController(setup, R.id.nav_host_setup_fragment)
                .addOnDestinationChangedListener((controller, destination, args) -> ids.add(destination.getId()));
        return ids;
    }

    /** Picks the network in the device's scan list, types its password and goes on. */
    private static void chooseWifi(Activity setup, String ssid, String password) {
        RecyclerView list = setup.findViewById(R.id.wifi_list);
        RecyclerView.Adapter adapter = list.getAdapter();
        boolean found = false;
        for (int i = 0; i < adapter.getItemCount() && !found; i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            found = Host.visibleTexts(holder.itemView).contains(ssid);
            if (found) holder.itemView.performClick();
        }
        assertTrue(ssid + " not in the device's list", found);
        text(setup, R.id.pass, password);
        click(setup, R.id.next);
    }

    /** From the device found on the network: its name and admin password, then bound to the account. */
    private static void finish(Activity setup) {
        waitFor(setup, R.id.setupDeviceCredsFragment, 20000);
        text(setup, R.id.deviceName, "Attic");
        text(setup, R.id.pass, "admin2");
        text(setup, R.id.confirmPass, "admin2");
        click(setup, R.id.next);
        waitFor(setup, R.id.congratulationsFragment, 10000);
        assertEquals("Attic", Host.device.friendlyName);
        CloudServer.Account account = Host.cloud.findAccount(USER);
        assertEquals(Host.device.productKey, account.providers.get(account.providers.size() - 1).accessTokens.get("thirdpartyserial"));
    }
}
