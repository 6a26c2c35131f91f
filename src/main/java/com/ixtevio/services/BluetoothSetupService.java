/*
 * Runs an Android service, started or bound, that drives a Bluetooth setup state machine. It
 * enables the adapter if needed, collects discovered devices whose name equals HOST_NAME, bonds
 * each in turn through a reflected createBond, opens an RFComm link, pings it and then queries the
 * remote protocol version. Adapter broadcasts, RFComm callbacks and Rx results all move the
 * machine forward by calling transitionTo. That method publishes the change as a local broadcast
 * and then runs the action tied to the new state. Failures at any device step fall back to
 * PAIR_START, which takes the next collected device or restarts discovery when none remain.
 */
package com.ixtevio.services;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixtevio.kwiltkit.Helper.BlueToothToString;
import com.ixtevio.kwiltkit.domain.bluetooth.Ping;
import com.ixtevio.kwiltkit.domain.bluetooth.RfCommInterface;
import com.ixtevio.kwiltkit.domain.bluetooth.RfCommUtilityService;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class BluetoothSetupService extends Service implements RfCommInterface.InterfaceClosedReceiver,
    RfCommInterface.InterfaceConnectedReceiver {

  /**
   * transitionTo gives an action to every state except CONSTRUCTED and DISCOVERING, which only
   * wait for broadcasts to move them on.
   */
  public enum State {
    CONSTRUCTED,  // service constructed, nothing done
    ENABLING,   // waiting for bluetooth adapter to enable the local device
    DISCOVERY_START,  // waiting for bluetooth to start bluetooth discovery
    DISCOVERING,  // waiting for all bluetooth devices to be discovered
    PAIR_START,   // preparing the next device for pairing
    PAIRING,    // waiting for an individual device to pair
    CONNECTING,   // waiting for RFComm to connect to a device
    CONNECTED,   // device connected.
    CONNECTION_TESTED,  // connection test passed
    DISCONNECTED, // not connected over rfcomm
    ERROR       // Indicate device/configuration/environment not compatible with the service.
  }

  /**
   * The action of the local broadcast sent on every transitionTo; the two extras below carry the
   * previous and new State as Serializable enum values.
   */
  public static final String STATE_CHANGED_ACTION = "com.ixtevio.services.BluetoothSetupService.STATE_CHANGED";
  public static final String STATE_CHANGED_EXTRA_OLDSTATE = "old_state";
  public static final String STATE_CHANGED_EXTRA_NEWSTATE = "new_state";

  /**
   * Holds the version before a reply arrives, and also after a query that fails with anything
   * other than a timeout.
   */
  public static final int PROTOCOL_VERSION_NOT_YET_DETECTED = -1;
  public static final int PROTOCOL_VERSION_SUPPORTING_NETCONFIG_FEEDBACK = 1;

  private static final String HOST_NAME = "kwilt";

  private static final int DHCP_CONFIGURATION_DELAY = 10000;
  private static final int WIFI_NETWORK_DISABLE_DELAY = 2000;

  /**
   * The service registers for this broadcast, but its handler only logs out-of-state requests and
   * takes no action itself.
   */
  private static final String BLUETOOTHDEVICE_ACTION_PAIRING_REQUEST = "android.bluetooth.device.action.PAIRING_REQUEST";

  /**
   * Checked one by one in hasRequiredPermissions; start records ERROR when any of them is missing.
   */
  private static final String[] REQUIRED_PERMISSIONS = new String[] {
      Manifest.permission.BLUETOOTH,
      Manifest.permission.BLUETOOTH_ADMIN,
      Manifest.permission.ACCESS_COARSE_LOCATION,
      Manifest.permission.ACCESS_FINE_LOCATION
  };

  /**
   * Accessor for REQUIRED_PERMISSIONS string array.
   */
  public static String[] getRequiredPermissions()
  {
    // Returns a copy, so callers cannot change the shared static array.
    return Arrays.copyOf(REQUIRED_PERMISSIONS, REQUIRED_PERMISSIONS.length);
  }


  /**
   * Verifies that the Android App has all the required permissions
   * @return True if all permissions have been granted; otherwise, false.
   */
  public static boolean hasRequiredPermissions(Context context)
  {
    // Returns false at the first permission not granted, so the result is true only when all four
    // are granted.
    for (String permission :REQUIRED_PERMISSIONS) {
      int state = ContextCompat.checkSelfPermission(context, permission);
      if (PackageManager.PERMISSION_GRANTED != state) {
        return false;
      }
    }

    return true;
  }

  public State getState()
  {
    return state;
  }

  /**
   * Guards the one-time lookup of createBond that every instance shares; the lookup result lives
   * in these static fields.
   */
  private static final Object reflectionInitializationMutex = new Object();
  private static boolean reflectionInitialized = false;
  private static Method bluetoothDeviceCreateBond;

  /**
   * Lets a bound client reach this service instance directly, to call start, disconnect and the
   * getters.
   */
  public class BluetoothSetupServiceBinder extends Binder {
    public BluetoothSetupService getSerivce() {
      return BluetoothSetupService.this;
    }
  }

  private final IBinder binder = new BluetoothSetupServiceBinder();

  public static boolean initializeReflection()
  {
    try {
      synchronized (reflectionInitializationMutex) {
        if (!reflectionInitialized) {
          // If this lookup throws, the catch logs it and the flag stays false, so the next call
          // tries the lookup again.
          bluetoothDeviceCreateBond = BluetoothDevice.class.getDeclaredMethod("createBond"); // NoSuchMethodException
          reflectionInitialized = true;
        }
      }
    } catch (Exception ex) {
      Timber.e(ex, "initializeReflection():  Failed to initialize reflection.  Device or API level may not be compatible.");
    }

    return reflectionInitialized;
  }

  /**
   * Returns true if all the bluetooth API methods used by BluetoothSetupService
   * are available to Reflection.
   *
   * @return True if all reflection methods used are available; otherwise, false.
   */
  public static boolean isBluetoothAPISupportAvailable()
  {
    // Calls the same method as initializeReflection, so asking this question also performs the
    // one-time lookup.
    return initializeReflection();
  }

  /**
   * pairNextDiscoveredDevice takes and removes entries while holding the set's own lock, so
   * picking a device and removing it happen as one step.
   */
  private final Set<BluetoothDevice> discoveredDevices =
      Collections.synchronizedSet(new HashSet<BluetoothDevice>());

  /**
   * The device being bonded or connected; bond-state broadcasts for any other device are compared
   * against it and ignored.
   */
  private BluetoothDevice currentDevice = null;
  private RfCommInterface rfCommInterface;
  BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
  /**
   * Set true only when enableAdapter turned the adapter on, so onDestroy switches it back off and
   * leaves an adapter the user enabled alone.
   */
  boolean mustDisableBluetooth = false;
  private long lastConnectedTimestamp = 0;
  private int detectedRemoteProtocolVersion = PROTOCOL_VERSION_NOT_YET_DETECTED;

  /**
   * Changed only inside transitionTo.
   */
  private State state = State.CONSTRUCTED;

  private boolean receiverRegistered = false;

  public BluetoothSetupService() {
    super();
  }

  @Override
  public IBinder onBind(Intent i) {
    return binder;
  }

  @Override
  public int onStartCommand(Intent i, int flags, int startId) {
    start();
    // With START_NOT_STICKY, the system does not recreate the service to run start again if the
    // process is killed.
    return START_NOT_STICKY;
  }

  public void start() {

    // A run may begin only from a fresh, failed or disconnected state; any other state means a run
    // is already under way.
    if (state != State.CONSTRUCTED && state != State.ERROR && state != State.DISCONNECTED) {
      Timber.e("start():  Already running, ignoring.");
      return;
    }

    // A failed check moves to ERROR, which runs doErrorHandling, but execution continues, so the
    // receiver below is still registered.
    if (!initializeReflection()) {
      Timber.e("start():  Error initializing reflection methods");
      transitionTo(State.ERROR);
    }

    if (!hasRequiredPermissions(getApplicationContext())) {
      Timber.e("start():  Application lacks BLUETOOTH, BLUETOOTH_ADMIN, LOCATION permissions");
      transitionTo(State.ERROR);
    }

    try {
      if (!receiverRegistered) {
        registerReceiver();
      }

      // Only start if no error was detected.  This allows desired error state to persist.
      if (state != State.ERROR) {
        transitionTo(State.ENABLING);
      }
    } catch (Exception e) {
      Timber.e(e, "start():  Exception while registering receivers");
    }
  }

  /**
   * If the adapter is off, this asks it to turn on and waits for the STATE_ON broadcast to
   * advance; if it is already on, it advances to DISCOVERY_START at once.
   */
  private void enableAdapter() {
    if (state != State.ENABLING) {
      Timber.d("enableAdapter():  Not in ENABLING state, ignoring request.  Current State: %s",
          state);
    }

    if (!bluetoothAdapter.isEnabled()) {
      bluetoothAdapter.enable(); // Must disable later since the service enabled it.
      mustDisableBluetooth = true;
    } else {
      mustDisableBluetooth = false;
      transitionTo(State.DISCOVERY_START);
    }
  }

  private void onReceiveActionStateChanged(final Intent i) {
    // This local holds the adapter's state, not this.state; a missing extra gives
    // Integer.MIN_VALUE, which matches no case and is ignored.
    int state = i.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
    Timber
        .d("onReceiveActionStateChanged(..): Adapter state changed to " + BlueToothToString
            .bluetoothAdapterStateToString(state));

    // STATE_ON advances only from ENABLING, while turning off or being off moves to DISCONNECTED
    // from any state.
    switch (state) {
      case BluetoothAdapter.STATE_ON:
        if (this.state != State.ENABLING) {
          Timber.d("onReceiveActionStateChanged(STATE_ON):  Not in ENABLING state.  Ignoring event.  Current state:  %s", this.state);
          return;
        }
        transitionTo(State.DISCOVERY_START);
        break;

      case BluetoothAdapter.STATE_TURNING_OFF:
        transitionTo(State.DISCONNECTED);
        break;

      case BluetoothAdapter.STATE_OFF:
        transitionTo(State.DISCONNECTED);
        break;
    }
  }

  /**
   * The DISCOVERY_STARTED broadcast that follows is what moves DISCOVERY_START to DISCOVERING.
   */
  private void startDiscovery() {
    if (state != State.DISCOVERY_START) {
      Timber.d("startDiscovery():  State is not DISCOVERY_START, ignoring action.  State=%s", state);
      return;
    }

    bluetoothAdapter.startDiscovery();
  }

  /**
   * Registers the one receiver six times, once per action; the single unregisterReceiver call in
   * onDestroy removes all of these filters together.
   */
  private void registerReceiver() {

    if (!receiverRegistered) {
      registerReceiver(receiver, new IntentFilter(BLUETOOTHDEVICE_ACTION_PAIRING_REQUEST));
      registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
      registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
      registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
      registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
      registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
      receiverRegistered = true;
    } else {
      Timber.w("registerReceiver():  Receiver already registered");
    }
  }

  /**
   * Maps each action to a small code and then dispatches on that code; unknown actions keep -1 and
   * are dropped. Exceptions from any handler are caught here, so a single bad broadcast does not
   * escape the receiver.
   */
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context c, Intent i) {
      try {
        String action = i.getAction();
        Timber.d("receiver.onReceive(..): Received %s %s", action, i);

        // Turning a null action into an empty string keeps the string switch below from throwing
        // NullPointerException.
        if (action == null) {
          action = "";
        }

        int code = -1;
        switch (action) {
          case BLUETOOTHDEVICE_ACTION_PAIRING_REQUEST:
            code = 5;
            break;
          case BluetoothDevice.ACTION_FOUND:
            code = 0;
            break;
          case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
            code = 1;
            break;
          case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
            code = 2;
            break;
          case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
            code = 3;
            break;
          case BluetoothAdapter.ACTION_STATE_CHANGED:
            code = 4;
        }

        switch (code) {
          case 0:
            onReceiveActionFound(i);
            break;
          case 1:
            onReceiveActionBondStateChanged(i);
            break;
          case 2:
            onReceiveActionDiscoveryFinished(i);
            break;
          case 3:
            onReceiveActionDiscoveryStarted(i);
            break;
          case 4:
            onReceiveActionStateChanged(i);
            break;
          case 5:
            onReceiveDevicePairingRequest(i);
            break;
        }

      } catch (Exception e) {
        Timber.e(e, "BluetoothSetupService.receiver():  Exception caught");
      }
    }
  };

  /**
   * If discovery starts again while already DISCOVERING and devices have been collected, pairing
   * begins without waiting for the finish broadcast; with none collected, it keeps waiting.
   */
  private void onReceiveActionDiscoveryStarted(Intent i) {

    // Need to account for when multiple applications could be using discovery.
    if (this.state == State.DISCOVERING) {
      Timber.d("onReceiveActionDiscoveryStarted(..):  State in DISCOVERING.  Assuming multiple apps using discovery.");
      if (discoveredDevices.size() > 0) {
        transitionTo(State.PAIR_START);
      }
    } else if (this.state == State.DISCOVERY_START) {
      transitionTo(State.DISCOVERING);
    } else {
      Timber.d(
          "onReceiveActionDiscoveryStarted(..):  State not in DISCOVERY_START.  State=%s, ignoring: %s",
          this.state, i);
    }
  }

  /**
   * Collects devices only while DISCOVERING and only when the advertised name equals HOST_NAME; a
   * null name is skipped, and a device reported twice is stored once by the set.
   */
  private void onReceiveActionFound(Intent i) {
    BluetoothDevice device = i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
    String name = device.getName();

    Timber
        .d("onReceiveActionFound(..): Received ACTION_FOUND from " + name + ", " +
        device.getAddress());

    if (state != State.DISCOVERING) {
      Timber.d("onReceiveActionFound(..): Not in DISCOVERING state.  State=%s Ignoring event.", state);
      return;
    }

    try {
      if (name != null && name.equals(HOST_NAME)) {
        discoveredDevices.add(device);
      }
    } catch (Exception e) {
      Timber.e(e, "Error while creating a bluetooth bond");
    }
  }

  private void onReceiveActionDiscoveryFinished(Intent i) {
    if (state != State.DISCOVERING) {
      Timber.d("onReceiveActionDiscoveryFinished(..):  Not in DISCOVERING state.  State is: %s, Ignoring event: %s ",
          state, i);
      return;
    }

    // PAIR_START then pairs the collected devices one at a time, or restarts discovery if none
    // matched.
    transitionTo(State.PAIR_START);
  }

  private void onReceiveActionBondStateChanged(Intent i) {
    BluetoothDevice device = i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

    Timber.d("onReceiveActionFound(..): Received ACTION_BOND_STATE_CHANGED: " + device
        .getName() + ", " +
        device.getAddress() + ", bondState=" + BlueToothToString.bluetoothDeviceBondState(device
        .getBondState()));

    if (state != State.PAIRING) {
      Timber.d("onReceiveActionFound(..): Not in PAIRING state.  state=%s. Ignoring event.", state);
      return;
    }

    // Bond broadcasts for any device other than currentDevice are ignored.
    if (!device.equals(currentDevice)) {
      Timber
          .d("onReceiveActionBondStateChanged(..): Bond state not for currently pairing device.  Ignoring event.");
      return;
    }

    // BOND_BONDED goes on to CONNECTING; BOND_NONE gives up on this device and tries the next one.
    switch (device.getBondState()) {
      case BluetoothDevice.BOND_BONDED:
        transitionTo(State.CONNECTING);
        break;

      case BluetoothDevice.BOND_NONE:
        // Pairing failed; move on to the next discovered device
        transitionTo(State.PAIR_START);
        break;

      case BluetoothDevice.BOND_BONDING:
        // no-op; wait for bonding to complete
        break;
    }
  }

  /**
   * Removes each device as it is taken, so every match is tried once per discovery round. Example:
   * with two matches A and B, the first call takes one of them; a failure comes back here and
   * takes the other; a third call finds the set empty and restarts discovery.
   */
  private void pairNextDiscoveredDevice() {
    if (state != State.PAIR_START) {
      Timber.d("pairNextDiscoveredDevice(): State is not PAIR_START, ignoring request.  State=%s",
          state);
      return;
    }

    // Cleared first, so an empty set leaves it null and the restart branch below is chosen.
    currentDevice = null;

    synchronized (discoveredDevices) {
      if (discoveredDevices.size() > 0) {
        currentDevice = discoveredDevices.iterator().next();
        discoveredDevices.remove(currentDevice);
      }
    }

    if (currentDevice != null) {
      // A device that is already bonded skips PAIRING and goes straight to connecting.
      if (currentDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
        transitionTo(State.PAIRING);
      } else {
        transitionTo(State.CONNECTING);
      }
    } else {
      Timber
          .d("pairNextDiscoveredDevice(): No more discovered devices available, restarting discovery.");
      transitionTo(State.DISCOVERY_START);
    }
  }

  private void pairWithCurrentDevice() {

    if (state != State.PAIRING) {
      Timber.d("pairWithCurrentDevice():  State is not PAIRING, ignoring request.  state=%s", state);
      return;
    }

    try {
      // Calls the createBond found by initializeReflection; the outcome arrives later as
      // ACTION_BOND_STATE_CHANGED.
      bluetoothDeviceCreateBond.invoke(currentDevice);

    } catch (Exception e) {
      Timber.e(e, "pairNextDiscoveredDevice():  Error creating bond, pairing next available device");
      // If the invoke throws, this device is dropped and the next collected one is tried.
      transitionTo(State.PAIR_START);
    }
  }

  private void onReceiveDevicePairingRequest(Intent i) {
    if (state != State.PAIRING) {
      Timber
          .d("bondNextDiscoveredDevice(): State is not PAIR_START, state=%s, ignoring request: %s",
              state, i);
    }

    // Android will handle pairing
  }

  /**
   * Publishes first, so listeners see the change before the new state's action runs. That action
   * may call transitionTo again and publish again; for example, PAIR_START with an empty set
   * publishes PAIR_START and then DISCOVERY_START. The lock is reentrant, so these nested calls
   * proceed.
   */
  private synchronized void transitionTo(State state) {
    publishStateChange(this.state, state);
    this.state = state;

    switch (state) {
      case CONNECTING:
        doEnableRfcomm();
        break;
      case CONNECTED:
        doConnectionTest();
        break;
      case CONNECTION_TESTED:
        determineProtocolVersion();
        break;
      case DISCONNECTED:
        doDisconnect();
        break;
      case ENABLING:
        enableAdapter();
        break;
      case DISCOVERY_START:
        startDiscovery();
        break;
      case PAIR_START:
        pairNextDiscoveredDevice();
        break;
      case PAIRING:
        pairWithCurrentDevice();
        break;
      case ERROR:
        doErrorHandling();
    }
  }

  /**
   * Creates a new RFComm interface for each attempt, passing this service twice as its callbacks,
   * then starts connecting to currentDevice.
   */
  private void doEnableRfcomm() {
    rfCommInterface = new RfCommInterface(true, this, this, null);

    rfCommInterface.connectTo(currentDevice);

    // Now wait for RFCommInterface to call interfaceConnected() or interfaceClosed()

  }

  @Override public void onInterfaceConnected(RfCommInterface rci) {
    // Posted to the main looper, so the state check and transition run on the same thread as the
    // broadcasts and the Rx results.
    runOnMainThread(() -> {
      if (state != State.CONNECTING) {
        Timber.e("interfaceConnected():  Not in state CONNECTING, ignoring.  State=%s", state);
        return;
      }

      transitionTo(State.CONNECTED);
    });
  }

  @Override public void onInterfaceClosed(RfCommInterface rci) {
    runOnMainThread(() -> {
      // A close while CONNECTING counts as a failed connect and moves to the next device; a close
      // after connecting moves to DISCONNECTED.
      if (state == State.CONNECTING) {
        transitionTo(State.PAIR_START);
      } else if (state == State.CONNECTED || state == State.CONNECTION_TESTED) {
        transitionTo(State.DISCONNECTED);
      } else {
        Timber.w("interfaceClosed():  Not in state CONNECTING/CONNECTED, ignoring.  State=%s", state);
      }
    });
  }

  /**
   * Creates a main-looper Handler on each call; post queues the runnable to run later, even when
   * the caller is already on the main thread.
   */
  private void runOnMainThread(Runnable runnable)
  {
    Handler handler = new Handler(Looper.getMainLooper());
    handler.post(runnable);
  }

  private void doSaveConnectedTimestamp() {
    lastConnectedTimestamp = System.currentTimeMillis();
  }

  /**
   * Sends a timestamped ping on an IO thread and handles the results on the main thread; only a
   * pong advances the state.
   */
  private void doConnectionTest() {
    if (state != State.CONNECTED) {
      Timber.w("doConnectionTest():  State is not CONNECTED, aborting.  State=%s ", state);
      return;
    }

    Timber.d("doConnectionTest():  Performing connection test (via ping) over rfcomm interface");

    Ping ping = new Ping(System.currentTimeMillis());
    new RfCommUtilityService(rfCommInterface)
        .ping(ping)
        .subscribeOn(Schedulers.io())   // Avoid blocking UI
        .observeOn(AndroidSchedulers.mainThread()) // Return via main
        .subscribe(
            pong -> {
              // Round-trip time; for example, a ping sent at 1000 ms and answered at 1250 ms logs
              // 250 ms.
              Timber.d(
                  "doConnectionTest.subscriber.onNext():  Pong received in %d ms",
                  (System.currentTimeMillis() - ping.getTimestamp()));
              // Entering CONNECTION_TESTED starts the protocol version query.
              transitionTo(State.CONNECTION_TESTED);
            },
            e -> {
              Timber.e(e, "doConnectionTest.subscriber.onError():  Exception received sending pong. ");
              // Checks the state so that an error arriving after the state has moved on does not
              // drop the device.
              if (state == State.CONNECTED) {
                onTestCompletion();
              }
            },
            () ->  onTestCompletion());
  }

  /**
   * Called on completion or error of the ping and on completion of the version query; in
   * CONNECTION_TESTED it does nothing, so only a ping that fails or completes without a pong moves
   * to the next device.
   */
  private void onTestCompletion() {
    Timber.d("onTestCompletion():  Test completed.  State is: %s", state);

    if (state != State.CONNECTION_TESTED) {
      unpairAndTryNext();
    }
  }

  /**
   * Closes the RFComm link first, then moves to PAIR_START to pick another collected device.
   */
  private void unpairAndTryNext() {
    Timber.d("unpairAndTryNext():  Unpairing and trying next available device.");
    disconnectRfcomm();
    transitionTo(State.PAIR_START);
  }

  /**
   * Starts from -1 and asks the remote for its version. A reply stores the value, a
   * TimeoutException stores 0, and any other error leaves -1. Completion calls onTestCompletion,
   * which changes nothing while the state is still CONNECTION_TESTED.
   */
  private void determineProtocolVersion()
  {
    if (state!=State.CONNECTION_TESTED) {
      Timber.w("determineProtocolVersion():  State is not CONNECTION_TESTED, aborting.  State=%s ", state);
      return;
    }

    detectedRemoteProtocolVersion = PROTOCOL_VERSION_NOT_YET_DETECTED;

    // NOTE:  Using a non-null subscriber to have custom error processing below.
    new RfCommUtilityService(rfCommInterface)
        .getProtocolVersion()
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
            response -> {
              Timber.d("determineProtocolVersion.subscriber.onNext():  Version detected as: %s", response.getProtocolVersion());
              detectedRemoteProtocolVersion = response.getProtocolVersion();
            },

            e -> {
              Timber.e(e, "determineProtocolVersion.subscriber.onError():  Exception received.  Timeouts imply version 0.");
              if (e instanceof TimeoutException) {
                detectedRemoteProtocolVersion = 0;
              }
            },

            () -> onTestCompletion());
  }


  public int getDetectedRemoteProtocolVersion()
  {
    return detectedRemoteProtocolVersion;
  }

  public boolean remoteSupportsNetworkStatus()
  {
    // True for version 1 and above; -1 and 0 both give false. For example, a timed-out query
    // stores 0, and 0 >= 1 is false.
    return detectedRemoteProtocolVersion >= PROTOCOL_VERSION_SUPPORTING_NETCONFIG_FEEDBACK;
  }

  /**
   * ERROR only closes any RFComm link; the receiver stays registered and the adapter stays on.
   */
  private void doErrorHandling() {
    doDisconnect();
  }

  /**
   * Honoured only while connecting or connected; in other states the request is logged and
   * ignored, so discovery or pairing continues.
   */
  public void disconnect() {
    switch (this.state) {
      case CONNECTING:
      case CONNECTED:
      case CONNECTION_TESTED:
        transitionTo(State.DISCONNECTED);
        break;

      default:
        Timber
            .d("disconnect():  Disconnect request while in invalid state %s, ignoring", this.state);
    }
  }

  /**
   * Skips teardown until a device has been chosen.
   */
  public void doDisconnect() {
    if (currentDevice != null) {
      disconnectRfcomm();
    }
  }

  public RfCommInterface getRfcommInterface() {
    return rfCommInterface;
  }

  private void disconnectRfcomm() {
    try {
      // Exceptions from destroy are logged and swallowed, so the state transition that follows
      // still runs.
      rfCommInterface.destroy();
    } catch (Exception e) {
      Timber.e(e, "disconnectRfcomm():  Exception while disconnecting from device");
    }
  }

  private void publishStateChange(State oldState, State newState) {
    Timber.d(
        "publishStateChange(..):  Publishing state change. old_state=" + oldState + " new_state=" +
            newState);

    Intent i = new Intent();
    i.setAction(STATE_CHANGED_ACTION);
    i.putExtra(STATE_CHANGED_EXTRA_OLDSTATE, oldState);
    i.putExtra(STATE_CHANGED_EXTRA_NEWSTATE, newState);

    // Sent through LocalBroadcastManager, so only receivers registered with it in this app get the
    // change.
    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
  }

  @Override
  public void onDestroy() {
    // Tears down in order: close any RFComm link, unregister the receiver if it was registered,
    // then turn the adapter off only if this service turned it on.
    Timber.d("onDestroy():  Shutting down.");

    doDisconnect();

    // unregisterReceiver(...) will throw exception if receiver was never registered
    if (receiverRegistered) {
      unregisterReceiver(receiver);
    }

    if (mustDisableBluetooth) {
      bluetoothAdapter.disable();
    }

    super.onDestroy();
  }
}
