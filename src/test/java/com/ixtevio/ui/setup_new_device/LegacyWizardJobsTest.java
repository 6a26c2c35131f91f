/*
 * Walks the older set-up wizard through Robolectric screens against the Host cloud and device,
 * signing in first where the test needs an account. up() binds a real BluetoothSetupService and
 * makes the cloud's online check follow the device's network state. down() logs out, resets the Rx
 * hooks and puts back the device fields that tests change, so each test starts from the same
 * device. The screens share one slot, `shown`: next() takes the intent a screen started last and
 * hands it to show(), which stops the screen on top before building the new one. answer() and
 * dialogMessage() read and press the latest dialog, and waitUntil() polls with a wall-clock
 * deadline.
 */
package com.ixtevio.ui.setup_new_device;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixtevio.companion.R;
import com.ixtevio.kwiltkit.domain.GetPhotoStreamViewItems;
import com.ixtevio.kwiltkit.lifecycle.Lifecycle;
import com.ixtevio.kwiltkit.lifecycle.LifecycleEvent;
import com.ixtevio.services.BluetoothSetupService;
import com.ixtevio.stubs.cloud.CloudServer;
import com.ixtevio.stubs.device.DeviceAccessPoint;
import com.ixtevio.testing.Host;
import com.ixtevio.ui.main_menu.Activity.PhotoStreamFilterActivity;
import com.ixtevio.ui.main_menu.Activity.Shoeboxes.ShoeboxDiscoveryActivity;
import com.ixtevio.ui.main_menu.Activity.Shoeboxes.ShoeboxFirstStepActivity;
import com.ixtevio.ui.main_menu.Activity.Shoeboxes.ShoeboxSetupAccountActivity;
import com.ixtevio.ui.main_menu.Activity.Shoeboxes.ShoeboxSetupWifiActivity;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

/** The older set-up wizard, from the device screen of the photo streams. */
@RunWith(RobolectricTestRunner.class)
public class LegacyWizardJobsTest {
    /**
     * Used by signIn(), which creates this account on the cloud only when it is not there yet, so
     * later tests reuse it.
     */
    private static final String USER = "wizard@example.com", PASSWORD = "secret1";
    /**
     * Controller of the screen on top; null until the first show(), which pauses and stops it
     * before building the next.
     */
    private ActivityController<?> shown;

    @Before
    public void up() throws Exception {
        Host.up(Host.DEFAULT_MEDIA);
        Application app = RuntimeEnvironment.getApplication();
        // Bluetooth permissions are granted at install; the bound set-up service is the real one.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        // The service is built by Robolectric and its binder is registered for this intent, so a
        // bindService with it reaches this instance.
        BluetoothSetupService bluetooth = Robolectric.setupService(BluetoothSetupService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BluetoothSetupService.class),
                new ComponentName(app, BluetoothSetupService.class), bluetooth.onBind(null));
        // The device is seen on the network and by the cloud's detection only once it is on one.
        Host.device.seenOffNetwork = false;
        // A method reference rather than a value, so the cloud asks the device each time and the
        // answer changes once the device joins a network.
        Host.cloud.setDeviceOnline(Host.device::onNetwork);
    }

    @After
    public void down() {
        Lifecycle.getInstance().lifecycleEvent(LifecycleEvent.Logout);
        Host.idle(300);
        // Removes the TestScheduler the access point test installs for computation work; without
        // it, later tests would run timers on a clock nobody advances.
        RxJavaHooks.reset();
        // Puts back what the tests change: ethernet is cleared by the access point test, and the
        // Wi-Fi credentials and admin password are set by the wizard or by the account test.
        Host.device.ethernet = true;
        Host.device.wifiSsid = Host.device.wifiPassword = Host.device.adminPassword = null;
    }

    /**
     * Photo streams in device mode → "add" → wizard → the device is on no network, so the
     * phone joins its access point → the device gets the home Wi-Fi → found there → name and admin
     * password → bound to the account; each screen closes with the one after it.
     */
    @Test
    public void setUpDeviceThroughItsAccessPoint() throws Exception {
        // With no ethernet the first step's search on the network finds nothing, which is what
        // sends the wizard to the device's access point.
        Host.device.ethernet = false;
        Activity home = signIn();
        PhotoStreamFilterActivity.startActivity(home, GetPhotoStreamViewItems.SourcesDisplayMode.MANAGE_SHOEBOX);
        Activity devices = next(home);
        devices.findViewById(R.id.ms_add).performClick();
        Activity wizard = next(devices);
        // The wizard screen only starts the next screen and finishes itself.
        assertTrue(wizard.isFinishing());
        Application app = RuntimeEnvironment.getApplication();
        DeviceAccessPoint.show(app, Host.device);
        Activity first = next(wizard);
        assertEquals(ShoeboxFirstStepActivity.class, first.getClass());

        answer(R.string.before_start_desc);
        // Five seconds of main-looper time make the search time out; the dialog asking to join the
        // device's network follows and is polled for below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the search on the network gives up
        waitUntil(() -> first.getString(R.string.kwilt_wants_to_join_wireless_network_shoebox).equals(dialogMessage()), 10000);
        answer(R.string.kwilt_wants_to_join_wireless_network_shoebox);
        DeviceAccessPoint.join(app, Host.device.apSsid, "192.168.25.10");
        Host.connectivity();
        Host.idle(200);
        Activity wifi = next(first);
        assertEquals(ShoeboxSetupWifiActivity.class, wifi.getClass());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        RecyclerView networks = wifi.findViewById(R.id.wifi_list_recycler);
        // The list of networks fills later, so poll until it has at least one row.
        waitUntil(() -> networks.getAdapter().getItemCount() > 0, 5000);
        row(networks, "HomeNetwork").performClick();
        ((EditText) wifi.findViewById(R.id.networkPasswordTxt)).setText("secret123");
        click(wifi, R.id.connectButton);
        waitUntil(() -> dialogMessage() != null && dialogMessage().contains("HomeNetwork"), 5000);
        assertEquals("HomeNetwork", Host.device.wifiSsid);
        // Installed after the credentials are sent and before the dialog is confirmed, so the
        // app's wait for the device on the home network runs on a virtual clock that the test
        // moves.
        TestScheduler clock = new TestScheduler();
        RxJavaHooks.setOnComputationScheduler(s -> clock);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        Host.idle(200);
        // The phone moves to the home network, where the device now has a different address.
        DeviceAccessPoint.join(app, "HomeNetwork", "192.168.1.20");
        Host.connectivity();
        Host.idle(200);
        TextView button = wifi.findViewById(R.id.connectButton);
        waitUntil(() -> {
            // Each poll moves the virtual clock by 60 s, so the 10 s real budget covers many
            // virtual minutes; the loop ends once the button reads "next".
            clock.advanceTimeBy(60, TimeUnit.SECONDS); // the wait for the device to join the network
            return wifi.getString(R.string.next).contentEquals(button.getText());
        }, 10000);
        click(wifi, R.id.connectButton);
        // The account screen is started later, not inside the click, so wait for the intent.
        waitUntil(() -> shadowOf(wifi).peekNextStartedActivity() != null, 5000);
        Activity account = next(wifi);
        assertEquals(ShoeboxSetupAccountActivity.class, account.getClass());

        // The account screen is filled in with the device's current name.
        assertEquals(Host.device.friendlyName, ((EditText) account.findViewById(R.id.shoeboxName)).getText().toString());
        ((EditText) account.findViewById(R.id.shoeboxName)).setText("Den");
        ((EditText) account.findViewById(R.id.password)).setText("admin1");
        ((EditText) account.findViewById(R.id.confirmPassword)).setText("admin1");
        click(account, R.id.nextButton);
        waitUntil(account::isFinishing, 10000);
        assertTrue(account.isFinishing());
        assertEquals("admin1", Host.device.adminPassword);
        assertEquals("Den", Host.device.friendlyName);
        CloudServer.Account user = Host.cloud.findAccount(USER);
        // The provider bound last is the new one; its "thirdpartyserial" token must equal the
        // device's product key.
        assertEquals(Host.device.productKey, user.providers.get(user.providers.size() - 1).accessTokens.get("thirdpartyserial"));

        // Robolectric does not carry results back, so the test passes the account screen's result
        // to the Wi-Fi screen, and then an OK to the first step, checking that each one finishes.
        Intent done = shadowOf(account).getResultIntent();
        // The default is true, so a missing extra fails the check just as a cancel would.
        assertFalse(done.getBooleanExtra("isCancel", true));
        shadowOf(wifi).receiveResult(new Intent(wifi, ShoeboxSetupAccountActivity.class), Activity.RESULT_OK, done);
        assertTrue(wifi.isFinishing());
        shadowOf(first).receiveResult(new Intent(first, ShoeboxSetupWifiActivity.class), Activity.RESULT_OK, new Intent());
        assertTrue(first.isFinishing());
    }

    /** A new device already on the network is found by the first step's search and goes straight to its name and password. */
    @Test
    public void deviceOnTheNetworkSkipsWifi() {
        // No sign-in is needed here: ethernet is left on (down() sets it back), so the device is
        // on the network.
        Activity first = show(new Intent(RuntimeEnvironment.getApplication(), ShoeboxFirstStepActivity.class));
        answer(R.string.before_start_desc);
        waitUntil(() -> shadowOf(first).peekNextStartedActivity() != null, 10000);
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(ShoeboxSetupAccountActivity.class.getName(), next.getComponent().getClassName());
        // The next screen gets the found device's address and name as extras.
        assertEquals(Host.device.getHost(), next.getStringExtra(ShoeboxDiscoveryActivity.CURRENT_SHOEBOX_IP_ADDRESS));
        assertEquals(Host.device.friendlyName, next.getStringExtra(ShoeboxDiscoveryActivity.CURRENT_SHOEBOX_NAME));
    }

    /**
     * The last step: the two new passwords must match before anything is sent; a device that has
     * an admin asks only its password, and a wrong one is refused by the bind and binds nothing.
     */
    @Test
    public void accountStepRefusesMismatchAndWrongAdminPassword() throws Exception {
        // The bind needs a signed-in account to add the device to.
        signIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShoeboxSetupAccountActivity.class)
                .putExtra(ShoeboxDiscoveryActivity.CURRENT_SHOEBOX_IP_ADDRESS, Host.device.getHost())
                .putExtra(ShoeboxDiscoveryActivity.CURRENT_SHOEBOX_NAME, Host.device.friendlyName);
        // The same intent builds a new screen on each show(); this first one asks for a new
        // password and its confirmation.
        Activity create = show(intent);
        ((EditText) create.findViewById(R.id.password)).setText("admin1");
        ((EditText) create.findViewById(R.id.confirmPassword)).setText("admin2");
        click(create, R.id.nextButton);
        // The mismatch is caught on the screen itself: the device's admin password stays null, so
        // nothing was sent.
        assertEquals(create.getString(R.string.password_do_not_match), ((TextView) create.findViewById(R.id.txt_error_message)).getText().toString());
        assertNull(Host.device.adminPassword);

        Host.device.adminPassword = "right-one";
        // The provider count is taken before the attempt, to show that the refused bind adds none.
        int bound = Host.cloud.findAccount(USER).providers.size();
        // putExtra changes the shared intent; with SHOEBOX_HAS_ADMIN set, the screen hides the
        // confirmation field and only checks the password.
        Activity verify = show(intent.putExtra(ShoeboxDiscoveryActivity.SHOEBOX_HAS_ADMIN, true));
        assertEquals(View.GONE, verify.findViewById(R.id.confirmPassword).getVisibility());
        ((EditText) verify.findViewById(R.id.password)).setText("wrong");
        click(verify, R.id.nextButton);
        TextView error = verify.findViewById(R.id.txt_error_message);
        // The error comes after the device answers, so poll for it.
        waitUntil(() -> error.getVisibility() == View.VISIBLE, 10000);
        assertEquals(verify.getString(R.string.setup_invalid_device_password), error.getText().toString());
        assertEquals(bound, Host.cloud.findAccount(USER).providers.size());
        assertFalse(verify.isFinishing());
    }

    // ---- the user's steps ----

    /** Signs in through the e-mail form of the sign-in screen and returns the home screen. */
    private Activity signIn() {
        if (Host.cloud.findAccount(USER) == null) Host.cloud.addAccount(USER, PASSWORD);
        // The screen returned by Host.signIn starts the home screen, and next() shows it.
        return next(Host.signIn(USER, PASSWORD));
    }

    /** Shows the screen the given one started last, the shown one going to the background as on a phone. */
    private Activity next(Activity from) {
        // getNextStartedActivity takes the intent off the queue, so a second call for the same
        // screen gets the one started after it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " started nothing", intent);
        return show(intent);
    }

    private Activity show(Intent intent) {
        // A finishing screen is left alone; any other is paused and stopped but not destroyed, so
        // the first test can still pass results back to it.
        if (shown != null && !shown.get().isFinishing()) shown.pause().stop();
        try {
            // The class comes from the intent's component, so any screen can be built; setup()
            // runs it through create, start and resume.
            shown = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Idling on either side of Host.connectivity() lets the new screen's start-up run before
        // and after that call.
        Host.idle(300);
        Host.connectivity();
        Host.idle(300);
        return shown.get();
    }

    /** Presses the positive button of the dialog showing the given message. */
    private static void answer(int message) {
        // The message is checked first, so an unexpected dialog fails the test instead of being
        // dismissed.
        assertEquals(RuntimeEnvironment.getApplication().getString(message), dialogMessage());
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        Host.idle(300);
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when there is no dialog, the latest one is closed, or it has no standard message
        // view; callers poll on this.
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private static View row(RecyclerView list, String text) {
        // A RecyclerView has no rows until it is measured and laid out; only rows that fit in
        // 480×2000 are searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Host.visibleTexts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }

    private static void click(Activity activity, int id) {
        // An idle before the click lets pending updates settle, and the one after lets the click's
        // work run.
        Host.idle(100);
        activity.findViewById(id).performClick();
        Host.idle(300);
    }

    private static void waitUntil(BooleanSupplier condition, long millis) {
        // The deadline is wall-clock time, and a timeout returns quietly, so callers assert the
        // state afterwards.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Host.idle(100);
    }
}
