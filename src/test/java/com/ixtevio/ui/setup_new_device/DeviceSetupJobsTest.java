package com.ixtevio.ui.setup_new_device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import androidx.navigation.NavDestination;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtevio.Start;
import com.ixtevio.companion.R;
import com.ixtevio.kwiltkit.connectivity.Connectivity;
import com.ixtevio.stubs.cloud.CloudServer;
import com.ixtevio.testing.Host;
import com.ixtevio.ui.login.AddKwiltCompatibleRouterActivity;
import com.ixtevio.ui.main.MainActivity;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Setting up the device, from the program's start with a signed-in user. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the first signs in, with no device on the account yet
public class DeviceSetupJobsTest {
    private static final String USER = "setup@example.com", PASSWORD = "pass1234";

    @Before
    public void up() throws Exception {
        Host.up(Host.DEFAULT_MEDIA);
    }

    /** With no device on the account, the home screen notices the device on the network and offers to set it up. */
    @Test
    public void deviceOnNetworkIsNoticed() {
        Host.device.adminPassword = null;
        Activity main = signIn(USER);
        String notice = main.getString(R.string.detected_new_device);
        waitUntil(() -> notice.equals(dialogMessage()), 20000);
        assertEquals(notice, dialogMessage());
        while (shadowOf(main).getNextStartedActivity() != null) ; // the tutorial it opened at sign-in
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        Host.idle(200);
        Activity setup = Start.follow(main);
        // The set-up starts at the discovery screen (which may already have moved on to the device).
        assertEquals(R.id.setupDeviceEthFragment, Navigation.findNavController(setup, R.id.nav_host_setup_fragment).getGraph().getStartDestination());
    }

    /** The compatible-router screen finds a streamer the stand-in announces and binds it to the account. */
    @Test
    public void routerIsFoundAndBound() {
        String key = Host.device.productKey;
        Host.device.productKey = "ND10-2026-0000-0030";
        Host.device.adminPassword = null;
        try {
            signIn(USER);
            Activity router = Robolectric.buildActivity(AddKwiltCompatibleRouterActivity.class).setup().get();
            RecyclerView list = router.findViewById(R.id.compatibleRouterRecycleView);
            waitUntil(() -> list.getAdapter().getItemCount() > 0, 10000);
            click(router, R.id.addButton);
            String done = router.getString(R.string.success_configure_shoebox, Host.device.friendlyName);
            waitUntil(() -> done.equals(dialogMessage()), 10000);
            assertEquals(done, dialogMessage());
            CloudServer.Account account = Host.cloud.findAccount(USER);
            assertEquals("ND10-2026-0000-0030", account.providers.get(account.providers.size() - 1).accessTokens.get("thirdpartyserial"));
        } finally {
            Host.device.productKey = key;
        }
    }

    /** Drawer "set up device" → Ethernet → the stand-in found → name and admin password → bound → Congratulations. */
    @Test
    public void setUpDeviceOnEthernet() {
        Host.device.adminPassword = null;
        Activity setup = openSetup(signIn(USER));
        click(setup, R.id.start_now_button);
        click(setup, R.id.btn_choose_eth);
        waitFor(setup, R.id.setupDeviceCredsFragment, 20000);
        text(setup, R.id.deviceName, "Den");
        text(setup, R.id.pass, "admin1");
        text(setup, R.id.confirmPass, "admin1");
        click(setup, R.id.next);
        waitFor(setup, R.id.congratulationsFragment, 10000);
        assertEquals("admin1", Host.device.adminPassword);
        assertEquals("Den", Host.device.friendlyName);
        CloudServer.Account account = Host.cloud.findAccount(USER);
        assertEquals(Host.device.productKey, account.providers.get(account.providers.size() - 1).accessTokens.get("thirdpartyserial"));
    }

    /** A configured device asks for its admin password; a wrong one is refused by the bind (1023) and asked again. */
    @Test
    public void wrongAdminPasswordIsRefused() {
        Host.device.adminPassword = "right-one";
        Activity setup = openSetup(signIn(USER));
        int bound = Host.cloud.findAccount(USER).providers.size();
        click(setup, R.id.start_now_button);
        click(setup, R.id.btn_choose_already_connected);
        waitFor(setup, R.id.setupSelectDeviceFragment, 20000);
        click(setup, R.id.next);
        waitFor(setup, R.id.authDeviceFragment, 2000);
        text(setup, R.id.pass, "wrong");
        click(setup, R.id.next);
        String refused = setup.getString(R.string.setup_invalid_device_password);
        waitUntil(() -> refused.equals(dialogMessage()), 10000);
        assertEquals(R.id.authDeviceFragment, current(setup).getId());
        assertEquals(refused, dialogMessage());
        assertEquals(bound, Host.cloud.findAccount(USER).providers.size());
    }

    // ---- the user's steps ----

    /**
     * Signs in through the sign-in screen with an account the cloud holds, once per sandbox (the
     * session outlives each test's application); returns the home screen.
     */
    static Activity signIn(String email) {
        if (Host.cloud.findAccount(email) != null) {
            return Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        Host.cloud.addAccount(email, PASSWORD);
        return Start.follow(Host.signIn(email, PASSWORD));
    }

    /** The drawer's "set up device" item. */
    static Activity openSetup(Activity main) {
        // The phone is online; the app's check of an outside address can't reach it from here.
        Connectivity.setInternetConnectivity(true);
        RecyclerView drawer = main.findViewById(R.id.drawer_menu);
        RecyclerView.Adapter adapter = drawer.getAdapter();
        String title = main.getString(R.string.title_setup_device);
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(drawer, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            if (Host.visibleTexts(holder.itemView).contains(title)) {
                holder.itemView.performClick();
                return Start.follow(main);
            }
        }
        throw new AssertionError("no drawer item " + title);
    }

    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    static void click(Activity activity, int id) {
        Host.idle(100);
        if (activity.findViewById(id) == null) {
            throw new AssertionError(activity.getResources().getResourceEntryName(id) + " not on " + Host.visibleTexts(activity.getWindow().getDecorView()));
        }
        activity.findViewById(id).performClick();
        Host.idle(300);
    }

    static void text(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    static NavDestination current(Activity activity) {
        return Navigation.findNavController(activity, R.id.nav_host_setup_fragment).getCurrentDestination();
    }

    static void waitFor(Activity activity, int destination, long millis) {
        waitUntil(() -> current(activity).getId() == destination, millis);
        assertEquals(activity.getResources().getResourceEntryName(destination),
                activity.getResources().getResourceEntryName(current(activity).getId()));
        Host.idle(200);
    }

    static void waitUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Host.idle(100);
    }
}
