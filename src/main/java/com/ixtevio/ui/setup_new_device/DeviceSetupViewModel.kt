/*
 * Runs the setup of a new device: it finds devices on the local network, sends the admin name and
 * password, reads the device serial, and configures the device's network. It uses bluetooth or the
 * device's own temporary wifi network. wirelessDiscoveryPollTimerTick picks one of two
 * SsidConfigurationBehavior subclasses and stores it in ssidConfigurationBehavior. That behaviour
 * fetches the device's wifi list, posts the chosen SSID and password, and then either asks the
 * user to switch networks or polls the device's network status. Every outcome ends in
 * onKwiltDeviceWifiConfigurationComplete, onTerminalError or a recoverable error value, and each
 * page change is written to navigate. Rx work is subscribed on the io scheduler and observed on
 * the main thread, so the callbacks can set LiveData values directly.
 */
package com.ixtevio.ui.setup_new_device

import android.app.Application
import androidx.databinding.ObservableField
import androidx.databinding.ObservableInt
import androidx.lifecycle.MutableLiveData
import com.ixtevio.data.remote.KwiltBluetoothManager
import com.ixtevio.data.remote.KwiltWifiManager
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSync
import com.ixtevio.kwiltkit.domain.DetectMediaConnectDevices
import com.ixtevio.kwiltkit.domain.GetNetworkStatusResponse
import com.ixtevio.kwiltkit.domain.ShoeboxConfigPutBody
import com.ixtevio.kwiltkit.domain.ShoeboxConfigService
import com.ixtevio.kwiltkit.domain.ShoeboxDiscoveryItem
import com.ixtevio.kwiltkit.domain.ShoeboxInitialSetupService
import com.ixtevio.kwiltkit.domain.ShoeboxWifiPostBody
import com.ixtevio.kwiltkit.domain.ShoeboxWifiResponse
import com.ixtevio.kwiltkit.domain.ShoeboxWifiResponseData
import com.ixtevio.kwiltkit.domain.TransferAnalytics
import com.ixtevio.kwiltkit.domain.TransferAnalyticsService
import com.ixtevio.kwiltkit.domain.bluetooth.BluetoothShoeboxConfigService
import com.ixtevio.kwiltkit.session.SessionManager
import com.ixtevio.sample.R
import com.ixtevio.services.BluetoothSetupService
import com.ixtevio.ui.base.BaseViewModel
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action0
import rx.schedulers.Schedulers
import timber.log.Timber

/**
 * Holds the state for one setup session. The inner behaviour classes read and write its fields
 * (navigate, wifiManager, bluetoothManager, expectedSsid) directly, so a behaviour is only usable
 * while its view model exists.
 */
class DeviceSetupViewModel(
        val wifiManager: KwiltWifiManager,
        val bluetoothManager: KwiltBluetoothManager,
        private val remoteData: RemoteDataSync,
        private val sessionManager: SessionManager,
        internal val context: Application)
  : BaseViewModel() {

  /**
   * All durations here are milliseconds and are compared against differences of
   * System.currentTimeMillis().
   */
  companion object {
    /** Delay between network status polls, in milliseconds */
    private const val MONITOR_DELAY = 5000L

    /**
     * Acts as the 45 s wait for bluetooth before falling back to wifi mode, and as the full scale
     * of the wireless discovery progress value.
     */
    private const val WIRELESS_DISCOVERY_TIMEOUT = 45000
    /**
     * Because the period equals the timeout, the first hasDetectedKwiltNetwork check happens on
     * the same tick as the timeout. For example, from a start at 0, a tick at 46000 has dtWifi
     * 46000 > 45000, so it checks for the network; if none is found, dt 46000 > 45000 falls back
     * to wifi mode anyway.
     */
    private const val WIRELESS_DISCOVERY_CHECK_FOR_WIFI_PERIOD = WIRELESS_DISCOVERY_TIMEOUT

    /** Maximum number of milliseconds that we will wait for a local kwilt device to respond to SSDP */
    const val SSDP_DISCOVERY_TIMEOUT = 180000

    /** The device on its own access point; the system property kwilt.device.ap points the calls elsewhere. */
    const val KWILT_WIFI_NETWORK_DEVICE_IP = "192.168.25.1"
    /**
     * A 24-bit mask; it is passed with the device IP when the user is asked to join the temporary
     * network.
     */
    const val KWILT_WIFI_NETWORK_NETMASK = "255.255.255.0"
    const val KWILT_WIFI_NETWORK_SUBNET = "192.168.25."
    /**
     * Full scale of wirelessDiscoveryScanProgress. The value is derived from elapsed time, so the
     * tick just after the timeout can exceed it; 46000 ms gives 102 before the timer is stopped
     * and the value reset to 0.
     */
    const val MAX_WIRELESS_DISCOVERY_SCAN_PROGRESS = 100
  }

  /**
   * Destination ids for the UI to navigate to. It is written with .value, so writers must be on
   * the main thread, which every Rx callback here is because of observeOn.
   */
  val navigate = MutableLiveData<Int>()

  var data = ShoeboxWifiResponseData()

  /**
   * Index into kwiltDeviceWifiList chosen by the user; set only through onChooseWifiFromList.
   */
  var kwiltDeviceWifiListSelectedIndex = ObservableInt()
  /**
   * Replaced wholesale by populateWifiLists: sorted, with blank names removed and the manual-entry
   * label last.
   */
  var kwiltDeviceWifiList = listOf<String>()
  /**
   * A BehaviorSubject replays the latest list, so a fragment that subscribes after the fetch has
   * finished still receives it.
   */
  val kwiltDeviceWifiListMonitor = BehaviorSubject.create<List<String>>()
  /**
   * Carries messages for recoverable failures while sending credentials, after which the user can
   * try again without leaving the page.
   */
  var onError = MutableLiveData<String>()

  /**
   * Set before navigating to the error page so that page can read the message.
   */
  var terminalErrorText = MutableLiveData<String>()

  /** Collects user-entered settings */
  internal var deviceConfig = ShoeboxConfigPutBody("", "")
  /**
   * Cleared when the view model is cleared and when the SSDP scan times out.
   */
  var monitoring = true
  /**
   * Must be a valid index into deviceList when authorizeDevice runs, or the list lookup throws.
   */
  var selectedDevice = ObservableInt()
  /**
   * Emptied at the start of every discovery run, so it only ever holds results from the latest
   * scan.
   */
  val deviceList = mutableListOf<ShoeboxDiscoveryItem>()
  /** Used to tell the device list fragment when another shoebox responds to SSDP */
  val deviceListMonitor = BehaviorSubject.create<ShoeboxDiscoveryItem>()
  /**
   * Its ipAddress is the target of the credential and serial requests; while it is null, those
   * requests receive a null address.
   */
  internal var discoveryItem: ShoeboxDiscoveryItem? = null
  /**
   * Stays 0 until beginMonitoringJoinableDevice records the start time.
   */
  private var ssdpScanStartedAt = 0L

  /** Product key of the device being configured */
  var detectedProductKey: String? = null

  /**
   * Filled with the linking text once the serial is read, and with the friendly-name message on
   * completion.
   */
  val loadingDesc = ObservableField<String>()
  val loadingTitle = ObservableField<String>()

  /** Handles submitted temporary and permanent network config requests and listens for the network tests */
  var ssidConfigurationBehavior:SsidConfigurationBehavior? = null

  /** Time of the last check for the KWILT wifi network */
  private var wirelessDiscoveryLastWifiCheck = 0L
  /**
   * 0 means the wireless discovery timer is stopped; resetWirelessDiscovery sets it and
   * stopWirelessDiscoveryStepPollTimer clears it.
   */
  private var wirelessDiscoveryStartedAt = 0L
  /**
   * True while a tick is actively waiting for bluetooth or wifi; set false again when the timer
   * stops.
   */
  val wirelessDiscoveryScanInProgress = MutableLiveData<Boolean>()
  /**
   * Percentage in 0..MAX_WIRELESS_DISCOVERY_SCAN_PROGRESS, recomputed on each running tick.
   */
  val wirelessDiscoveryScanProgress = MutableLiveData<Int>()
  var configurationMode = ConfigurationMode.WIRELESS

  /** Discovery:  Indicates that we found an un-configured KWILT device */
  val ssdpScanFoundUnconfiguredKwilt = MutableLiveData<Boolean>()
  /** Discovery:  Indicates that we found a configured KWILT device */
  val ssdpScanFoundConfiguredKwilt = MutableLiveData<String?>()
  /** Discovery:  Mutable authority over whether the result of the discovery scan has already been received */
  private val ssdpScanResultHasBeenAcknowledged = MutableLiveData<Boolean>()
  /** Discovery of KWILT devices on the LAN:  How far we are through scanning for a device */
  val ssdpScanProgress = MutableLiveData<Int>()
  /**
   * Reset to false when a monitored scan begins and set to true once more than
   * SSDP_DISCOVERY_TIMEOUT has elapsed.
   */
  val ssdpScanTimedOut = MutableLiveData<Boolean>()

  /**
   * Set from the target SSID when wifi configuration completes, just before moving to the ethernet
   * page; null when the device needed no wifi.
   */
  var expectedSsid:String? = null

  /**
   * Gives the UI observers and the tick's comparisons false and 0 instead of null from the start.
   */
  init {
    wirelessDiscoveryScanInProgress.value = false
    wirelessDiscoveryScanProgress.value = 0
  }

  fun onChooseWifiFromList(number: Int) {
    kwiltDeviceWifiListSelectedIndex.set(number)
  }

  /**
   * Reports the failure, stores the message, stops bluetooth and drops the current behaviour
   * before navigating. Dropping the behaviour lets a later resetWirelessDiscovery start a fresh
   * discovery.
   */
  internal fun onTerminalError(error:String, info:String) {
    TransferAnalyticsService.getInstance().sendTransferAnalytics(
        TransferAnalytics("kwilt-setup", "failed").addResult(error + ": " + info))
    Timber.d("onTerminalError():  Called, error=%s, info=%s", error, info)
    // Must be set before the navigation below so the error page reads this error rather than an
    // older one.
    terminalErrorText.value = error
    bluetoothManager.shutdownService()
    ssidConfigurationBehavior = null
    navigate.value = R.id.setupErrorFragment
  }

  /**
   * The state machine for configure-via-network has identified a wifi configuration that we think
   * will be a success so this call has been invoked to wrap up the configuration.
   */
  private fun onKwiltDeviceWifiConfigurationComplete(newIp:String?, expectedNewSsid:String?) {
    // Reached from both behaviours. newIp is non-null only when the bluetooth path learned the
    // device's address from a network status poll.
    Timber.d("onKwiltDeviceWifiConfigurationComplete():  Called, newIp=%s expectedNewSsid=%s", newIp, expectedNewSsid)
    TransferAnalyticsService.getInstance().sendTransferAnalytics(
        com.ixtevio.kwiltkit.domain.TransferAnalytics("kwilt-setup", "wifi-complete")
            .addResult(String.format("newIp=%s, expectedNewSsid=%s",
                newIp, expectedNewSsid)))
    // The same teardown as onTerminalError: with the behaviour null, resetWirelessDiscovery no
    // longer ignores restarts.
    bluetoothManager.shutdownService()
    ssidConfigurationBehavior = null
    expectedSsid = expectedNewSsid
    navigate.value = R.id.setupDeviceEthFragment
  }

  /**
   * Clearing the flag is the only cleanup here; Rx subscriptions made by this class are not
   * tracked or unsubscribed.
   */
  override fun onCleared() {
    monitoring = false
    super.onCleared()
  }

  /**
   * Each call starts a new search. The results, errors and completion are delivered on the main
   * thread to three handlers that share the same callback; only the result handler is also given
   * this view model.
   */
  private fun performMediaConnectDeviceDiscovery(callback:(status:DeviceStatus) -> Unit) {
    Timber.d("performMediaConnectDeviceDiscovery():  Starting")

    // Cleared before the search starts, so devices found in an earlier scan do not survive into
    // this one.
    deviceList.clear()
    val deviceFinder = DetectMediaConnectDevices()
    deviceFinder.findShoeboxs()
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(FindShoeboxesAction(this, callback), FindShoeboxesErrorAction(callback), FindShoeboxesCompleteAction(callback))
  }

  /**
   * Begins monitoring for devices on the network using SSDP.
   *
   * Caller must monitor ssdpScanTimedOut live data to be notified if this fails to find anything.
   */
  fun beginMonitoringJoinableDevice() {
    // Recorded before the first monitorJoinableDevice call, because progress and timeout are both
    // measured from this time.
    ssdpScanStartedAt = System.currentTimeMillis()
    ssdpScanTimedOut.postValue(false)
    monitorJoinableDevice()
  }

  /**
   * Posts and returns the time elapsed since the SSDP scan started
   */
  private fun computeAndPostSsdpScanProgress():Long {
    // Elapsed scan time in ms. If this runs before beginMonitoringJoinableDevice,
    // ssdpScanStartedAt is 0 and dt is the whole epoch time, so the first check reports a timeout
    // at once.
    val dt = System.currentTimeMillis() - ssdpScanStartedAt
    // The progress is posted in milliseconds, not as a percentage; values up to
    // SSDP_DISCOVERY_TIMEOUT fit easily in an Int.
    ssdpScanProgress.postValue(dt.toInt())
    return dt
  }

  /**
   * Monitors for devices on the network using SSDP, stopping once the scan has timed out.
   */
  internal fun monitorJoinableDevice() {
    // Strictly greater than: at exactly 180000 ms another scan still starts, at 180001 ms the
    // timeout is reported.
    if (computeAndPostSsdpScanProgress() > SSDP_DISCOVERY_TIMEOUT) {
      Timber.d("monitorJoinableDevice():  Scan timed out.  Sending notifications.")
      TransferAnalyticsService.getInstance().sendTransferAnalytics(
          TransferAnalytics("kwilt-setup", "ac-scan-timeout"))
      ssdpScanTimedOut.postValue(true)
      monitoring = false
    } else {
      Timber.d("monitorJoinableDevice():  Beginning scan")
      // Each scan's status updates go to MonitorJoinableStatusFunction, which is given this view
      // model.
      performMediaConnectDeviceDiscovery(MonitorJoinableStatusFunction(this))
    }
  }

  /**
   * Causes a one-shot scan to start, which will post to ssdpScanFoundUnconfiguredKwilt and
   * ssdpScanFoundConfiguredKwilt.
   */
  fun scanForUnconfiguredDevice() {
    // All three results are reset before the scan, so observers do not act on the outcome of an
    // earlier scan.
    ssdpScanFoundConfiguredKwilt.postValue(null)
    ssdpScanFoundUnconfiguredKwilt.postValue(false)
    ssdpScanResultHasBeenAcknowledged.postValue(false)
    // A one-shot scan: unlike monitorJoinableDevice, it does not check a timeout and does not post
    // progress.
    performMediaConnectDeviceDiscovery { status ->
      Timber.d("scanForUnconfiguredDevice():  Status Update:  $status")
      when (status) {
        // NO_ADMIN counts as an unconfigured device. True is posted only when the value is not
        // already true, so several such devices in one scan notify observers once.
        DeviceStatus.NO_ADMIN ->
          if (!ssdpScanFoundUnconfiguredKwilt.value!!) {
            ssdpScanFoundUnconfiguredKwilt.postValue(true)
          }
        // Posts the enum name, so observers receive the non-null string "CONFIGURED" for a
        // configured device.
        DeviceStatus.CONFIGURED -> ssdpScanFoundConfiguredKwilt.postValue(status.name)
        else -> {}
      }
    }
  }

  /**
   * Replaces deviceConfig with the new name and password, sends them to the selected device, and
   * on success goes on to read its serial. A false result and an error both post a retryable
   * message to onError rather than ending the setup.
   */
  fun setupDeviceCreds(name: String, pass: String) {
    deviceConfig = ShoeboxConfigPutBody(name, pass)
    Timber.d("setupDeviceCreds():  Entered, $name <password omitted from logs>")
    // Needs discoveryItem to be set, normally by authorizeDevice, for the request to have a target
    // address.
    ShoeboxConfigService().putShoeboxConfig(discoveryItem?.ipAddress, deviceConfig)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
            { ok ->
              Timber.d("setupDeviceCreds():  Status: $ok ")
              if (ok) {
                monitorDeviceSerialConnection()
              } else {
                TransferAnalyticsService.getInstance().sendTransferAnalytics(
                    com.ixtevio.kwiltkit.domain.TransferAnalytics("kwilt-setup", "send-pwd-failed"),
                    getAnalyticsProductKey())
                onError.postValue(context.resources.getString(R.string.error_configure_shoebox))
              }
            },
            { error ->
              Timber.e(error, "setupDeviceCreds():  Exception thrown")
              TransferAnalyticsService.getInstance().sendTransferAnalytics(
                  com.ixtevio.kwiltkit.domain.TransferAnalytics("kwilt-setup", "send-pwd-failed")
                      .addException(error), getAnalyticsProductKey())
              onError.postValue(context.resources.getString(R.string.error_configure_shoebox))
            })
  }

  /**
   * Used when the device already has an admin: it keeps the existing deviceConfig, sets only its
   * admin password, and skips the config request, going straight to the serial step.
   */
  fun authDevice(pass:String) {
    Timber.d("authDevice():  Starting")
    deviceConfig.setAdminPassword(pass)
    monitorDeviceSerialConnection()
  }

  /**
   * Reads the device serial, records its product key and loading text, and hands the serial to
   * MonitorSerialResponseAction. A failure ends the setup with a terminal error.
   */
  internal fun monitorDeviceSerialConnection() {
    // Cleared first so that, if the read fails, the failure analytics use the default key rather
    // than a key left over from an earlier device.
    detectedProductKey = null
    ShoeboxConfigService().getShoeboxSerial(discoveryItem?.ipAddress)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
            { serial ->
              Timber.d("monitorSerialDeviceConnection.bindMediaConnectDevice():  Detected serial ${serial.getData().productKey}")

              // Stored before the analytics call and the hand-off, so every later analytics event
              // in this session carries the real key.
              detectedProductKey = serial.getData().productKey
              TransferAnalyticsService.getInstance()
                  .sendTransferAnalytics(
                      com.ixtevio.kwiltkit.domain.TransferAnalytics("kwilt-setup", "start-success"),
                      detectedProductKey?:"TEST-KEY-X")

              loadingTitle.set(context.resources.getString(R.string.device_setup_wireless_loading_linking))
              loadingDesc.set(context.resources.getString(R.string.device_setup_wireless_loading_linking_desc))
              MonitorSerialResponseAction(this).call(serial)
            },
            { error ->
              Timber.e(error, "monitorSerialDeviceConnection.bindMediaConnectDevice():  Exception")
              // The terminal error runs first, so the page has already changed when the
              // bind-failed event is sent.
              onTerminalError(context.getString(R.string.setup_failed_bind_problem), "")
              TransferAnalyticsService.getInstance().sendTransferAnalytics(
                  com.ixtevio.kwiltkit.domain.TransferAnalytics("kwilt-setup", "bind-failed")
                      .addException(error), getAnalyticsProductKey())
            })
  }

  /**
   * Runs the storage-provider sync on an io thread, then waits 300 ms, then calls
   * finishConfiguration on the main thread. The main-thread hop is needed because
   * finishConfiguration sets navigate.value.
   */
  internal fun syncStorageProviders() {
    Timber.d("syncStorageProviders ")
    Observable.just(true)
        .doOnNext { remoteData.syncStorageProviders() }
        .delay(300, TimeUnit.MILLISECONDS)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnNext { finishConfiguration() }
        .subscribe()
  }

  /** Obtains the product key, handling the default if none provided  */
  internal fun getAnalyticsProductKey(): String {
    // Any key read from the serial wins; before that, or after monitorDeviceSerialConnection
    // clears it, the fixed default is used.
    return if (detectedProductKey != null) detectedProductKey!! else "AAAA-AAAA-AAAA-AAAA"
  }

  /**
   * Sends the success event, then sets the message text before navigating so the congratulations
   * page shows the device's friendly name.
   */
  private fun finishConfiguration() {
    Timber.d("finishConfiguration ")

    TransferAnalyticsService.getInstance()
        .sendTransferAnalytics(
            com.ixtevio.kwiltkit.domain.TransferAnalytics("kwilt-setup", "kwilt-success", "android"),
            getAnalyticsProductKey())

    // The friendly name comes from deviceConfig, which setupDeviceCreds replaced or authDevice
    // updated earlier in the flow.
    loadingDesc.set(context.getString(R.string.lbl_congtaulation_desc, deviceConfig.getFriendlyName()))
    navigate.value = R.id.congratulationsFragment
  }

  /**
   * Fixes the target device for all later calls from the user's selection, then moves to the admin
   * password page.
   */
  fun authorizeDevice() {
      discoveryItem = deviceList[selectedDevice.get()]
      navigate.value = R.id.authDeviceFragment
  }

  /**
   * Restarts the wireless discovery timer unless a configuration behaviour is already active.
   */
  fun resetWirelessDiscovery() {
    // Once a behaviour exists, restarts are ignored until onTerminalError or
    // onKwiltDeviceWifiConfigurationComplete clears it.
    if (ssidConfigurationBehavior != null) {
      Timber.i("beginWirelessDiscovery():  SsidConfigurationBehavior is not null, ignoring.")
    } else {
      Timber.d("beginWirelessDiscovery():  Called.")
      wirelessDiscoveryScanProgress.value = 0
      wirelessDiscoveryStartedAt = System.currentTimeMillis()
      // The wifi check clock starts together with the timer, so the first hasDetectedKwiltNetwork
      // check waits a full period.
      wirelessDiscoveryLastWifiCheck = wirelessDiscoveryStartedAt
    }
  }

  fun getWirelessDiscoveryTimerIsRunnable(): Boolean {
    // Any non-zero start time counts as running; stopWirelessDiscoveryStepPollTimer writes 0 to
    // stop it.
    return wirelessDiscoveryStartedAt > 0
  }

  /**
   * Invoked by a timer every few seconds while we work out whether to talk to the user's Kwilt
   * device via bluetooth or via its temporary wifi network.
   */
  fun wirelessDiscoveryPollTimerTick() {
    // Null when there is no bluetooth config service; null matches neither state check below, so
    // only the wifi checks and the timeout can end discovery.
    val isBtConnected = bluetoothManager.btConfigService?.state
    val now = System.currentTimeMillis()

    val dt = now - wirelessDiscoveryStartedAt
    // Time since the last kwilt network check; it equals dt until the first check moves
    // wirelessDiscoveryLastWifiCheck forward.
    val dtWifi = now - wirelessDiscoveryLastWifiCheck

    if (!getWirelessDiscoveryTimerIsRunnable()) {
      Timber.d("wirelessDiscoveryPollTimerTick():  Timer not 'running'.  Ignoring.")
    } else {
      Timber.d("wirelessDiscoveryPollTimerTick():  Checking for bluetooth.  dt=%.2f, " +
          "dtWifi=%.2f, bluetoothState=%s", dt / 1000.0, dtWifi / 1000.0,
          isBtConnected)

      // Based on dtWifi, so the bar restarts after each wifi check. For example, dtWifi 9000 gives
      // 9000 / 45000 * 100 = 20.
      val progress = ((dtWifi.toDouble() / WIRELESS_DISCOVERY_TIMEOUT.toDouble()) * MAX_WIRELESS_DISCOVERY_SCAN_PROGRESS).roundToInt()
      // Only written when the value changes, so observers are not notified again for an unchanged
      // percentage.
      if (wirelessDiscoveryScanProgress.value == null || wirelessDiscoveryScanProgress.value != progress) {
        wirelessDiscoveryScanProgress.value = progress
      }

      if (wirelessDiscoveryScanInProgress.value != true) {
        wirelessDiscoveryScanInProgress.value = true
      }

      // A disconnected bluetooth service is started again on every tick until it changes state.
      if (isBtConnected == BluetoothSetupService.State.DISCONNECTED) {
        bluetoothManager.btConfigService?.start()
      }
      // Checked before any wifi check, so a tested bluetooth connection wins even when the phone
      // is already on the temporary network.
      if (isBtConnected == BluetoothSetupService.State.CONNECTION_TESTED) {
        Timber.d("wirelessDiscoveryPollTimerTick():  Starting in Bluetooth Connection Mode")
        TransferAnalyticsService.getInstance().sendTransferAnalytics(
            TransferAnalytics("kwilt-setup", "bt-connected")
                .addResult((bluetoothManager.btConfigService?.detectedRemoteProtocolVersion ?: -1).toString()))
        startBluetoothSsidConfigurationBehavior()
        // Each branch that picks a mode stops the timer, so later ticks log and return without
        // starting a second behaviour.
        stopWirelessDiscoveryStepPollTimer()
      } else if (wifiManager.getCurrentConnectionInfo().isKwiltTemporaryNetwork()) {
        TransferAnalyticsService.getInstance().sendTransferAnalytics(
            TransferAnalytics("kwilt-setup", "wifi-already-on-kwilt"))
        Timber.d("wirelessDiscoveryPollTimerTick():  User has already connected to KWILT, proceeding in wifi mode")
        startWifiSsidConfigurationBehavior()
        stopWirelessDiscoveryStepPollTimer()
      } else {
        if (dtWifi > WIRELESS_DISCOVERY_CHECK_FOR_WIFI_PERIOD) {
          // The check time moves forward before the scan, so a failed detection waits another full
          // period before scanning again.
          wirelessDiscoveryLastWifiCheck = now
          if (wifiManager.hasDetectedKwiltNetwork()) {
            TransferAnalyticsService.getInstance().sendTransferAnalytics(
                TransferAnalytics("kwilt-setup", "wifi-detected-kwilt"))
            Timber.d("wirelessDiscoveryPollTimerTick():  Kwilt network detected, proceeding in wifi mode")
            startWifiSsidConfigurationBehavior()
            stopWirelessDiscoveryStepPollTimer()
            // Returns so the timeout branch below cannot start a second wifi behaviour on the same
            // tick.
            return
          }
        }

        // Reached only when neither bluetooth nor the kwilt network was found; the fallback is
        // wifi mode.
        if (dt > WIRELESS_DISCOVERY_TIMEOUT) {
          // Give up waiting for bluetooth and continue in wifi mode
          TransferAnalyticsService.getInstance().sendTransferAnalytics(
              TransferAnalytics("kwilt-setup", "wifi-disc-timeout"))
          Timber.d("wirelessDiscoveryPollTimerTick():  Discovery timed out, proceeding in wifi mode")
          startWifiSsidConfigurationBehavior()
          stopWirelessDiscoveryStepPollTimer()
        }
      }
    }
  }

  /**
   * Transition into bluetooth mode.
   */
  private fun startBluetoothSsidConfigurationBehavior() {
    Timber.d("startBluetoothSsidConfigurationBehavior():  Called")
    // The bluetooth service is kept running here because the behaviour talks to the device through
    // it.
    ssidConfigurationBehavior = BluetoothSsidConfigurationBehaviour()
    ssidConfigurationBehavior?.beginBehavior()
  }

  private fun startWifiSsidConfigurationBehavior() {
    Timber.d("startWifiSsidConfigurationBehavior():  Called")
    // The bluetooth service is stopped before wifi mode begins, so the device is then reached only
    // over the network.
    bluetoothManager.shutdownService()
    ssidConfigurationBehavior = WifiSsidConfigurationBehavior()
    ssidConfigurationBehavior?.beginBehavior()
  }

  /**
   * Clearing the start time makes getWirelessDiscoveryTimerIsRunnable false; the LiveData resets
   * let the UI hide the progress.
   */
  private fun stopWirelessDiscoveryStepPollTimer() {
    Timber.d("stopWirelessDiscoveryStepPollTimer():  Called")
    wirelessDiscoveryLastWifiCheck = 0L
    wirelessDiscoveryStartedAt = 0L
    wirelessDiscoveryScanInProgress.value = false
    wirelessDiscoveryScanProgress.value = 0
  }

  /**
   * Kinds of thing that a class like this can do with regards to configuring the SSID and network
   * params for the kwilt device.
   */
  inner abstract class SsidConfigurationBehavior {
    /**
     * busy drives the waiting indicator; error holds string resource ids for failures the user can
     * retry from the current page.
     */
    var busy = MutableLiveData<Boolean>()
    var error = MutableLiveData<Int>()

    /**
     * The expected values are filled when a network change is requested and cleared by
     * onWifiNetworkStatusChange. Only the behaviours can write them.
     */
    var expectedNewIp: String? = null
      protected set
    var expectedNewNetmask: String? = null
      protected set

    /**
     * Stored by performSsidSelection just before the subclass handler runs; the handlers end with
     * a terminal error if it is still null.
     */
    protected var ssidProvidedByUser: String? = null
    var expectedNewSsid: String? = null
      protected set

    /**
     * The wifi status recorded when the last network change was requested.
     */
    var lastExaminedWifiConfiguration: KwiltWifiManager.WifiConnectionStatus? = null

    abstract fun getMode(): WirelessConfigurationMode
    /**
     * Called for every request, so each request gets its service at that moment: the wifi mode
     * creates a new instance and the bluetooth mode wraps the current rfcomm interface.
     */
    abstract fun getShoeboxConfigService(): ShoeboxInitialSetupService

    /** Starts the procedure of querying the kwilt device by whatever means device and phone allow */
    abstract fun beginBehavior()

    abstract fun onFetchKwiltDeviceWifiListSuccess(response: ShoeboxWifiResponse)
    abstract fun onFetchKwiltDeviceWifiListError(throwable: Throwable?)

    /**
     * Supplies the SSID and password to the kwilt device by whatever means we're using
     * (direct TCP via wifi, bluetooth, or something else).
     */
    protected abstract fun onSsidPasswordProvidedByUser(password: String)
    abstract fun onPostKwiltDeviceWifiConfigSuccess()
    abstract fun onPostKwiltDeviceWifiConfigError(throwable: Throwable?)

    /**
     * Allows the kwilt device to be queried for the list of networks that it sees.
     */
    protected fun fetchKwiltDeviceWifiList(ipAddress: String?) {
      // Tracks whether a result or an error arrived. The completion handler clears busy only when
      // the stream completed empty, so a normal result is never handled twice. All three handlers
      // run on the main thread because of observeOn.
      var responded = false
      Timber.d("fetchKwiltDeviceWifiList(" + ipAddress + "):  Starting")
      getShoeboxConfigService().checkShoeboxWifi(ipAddress)
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(
              {
                responded = true
                Timber.d("fetchKwiltDeviceWifiList(" + ipAddress + "):  Received wifi list")
                // The list is published before the subclass handler runs, so it is ready when the
                // choose-wifi page opens.
                populateWifiLists(it)
                onFetchKwiltDeviceWifiListSuccess(it)
              },
              {
                responded = true
                Timber.d("fetchKwiltDeviceWifiList(" + ipAddress + "):  Failed")
                onFetchKwiltDeviceWifiListError(it)
              },
              object : Action0 {
                override fun call() {
                  if (!responded) {
                    Timber.w("fetchKwiltDeviceWifiList(" + ipAddress + "):  Completed without a response")
                    busy.setValue(false)
                  }
                }
              })
    }

    /**
     * Receive list of wifi networks from KWILT device and update the GUI, regardless of how we
     * are talking to the KWILT (wifi or bluetooth)
     */
    internal fun populateWifiLists(shoeboxWifiResponse: ShoeboxWifiResponse) {
      // Sorts, then drops blank names, then appends the manual-entry label. For example, ["b", "",
      // "a"] sorts to ["", "a", "b"], loses the blank to give ["a", "b"], and ends as ["a", "b",
      // manual label]. isBlank also removes names made only of spaces.
      val data = shoeboxWifiResponse.getData()
      val wifis = data.wifiList.sorted().toMutableList()
      wifis.removeAll { it.isBlank() }

      val enterManually = context.getString(R.string.setup_choose_wifi_ssid_enter_manually)
      wifis.add(enterManually)

      // The field is replaced before emitting, so a reader of kwiltDeviceWifiList and a subscriber
      // see the same list.
      kwiltDeviceWifiList = wifis
      kwiltDeviceWifiListMonitor.onNext(kwiltDeviceWifiList)
    }

    /**
     * The SSID must be stored before the subclass handler, because the handler reads it from the
     * field rather than taking it as a parameter.
     */
    fun performSsidSelection(ssid:String, password: String) {
      Timber.d("performSsidSelection(): <%d character password hidden>", password.length)
      ssidProvidedByUser = ssid
      onSsidPasswordProvidedByUser(password)
    }

    /**
     * Posts the user-chosen SSID and password to the kwilt device.  onPostKwiltDeviceWifiConfigError()
     * or onPostKwiltDeviceWifiConfigSuccess() will be invoked in due course.
     */
    protected fun postKwiltDeviceWifiConfig(ipAddress: String?, ssid: String, password: String) {
      // Same pattern as fetchKwiltDeviceWifiList: busy is cleared by the completion handler only
      // if neither success nor error was reported.
      var responded = false
      getShoeboxConfigService().postShoeboxWifi(ipAddress, ShoeboxWifiPostBody(ssid, password))
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(
              {
                responded = true
                Timber.d("postKwiltDeviceWifiConfig(" + ipAddress + "):  Success")
                onPostKwiltDeviceWifiConfigSuccess()
              },
              { throwable ->
                responded = true
                Timber.d("postKwiltDeviceWifiConfig(" + ipAddress + "):  Failed")
                onPostKwiltDeviceWifiConfigError(throwable)
              },
              object : Action0 {
                override fun call() {
                  if (!responded) {
                    Timber.w("postKwiltDeviceWifiConfig():  Completed without a response")
                    busy.setValue(false)
                  }
                }
              })
    }

    /**
     * Asks the user to join the device's temporary network: no SSID, the fixed device address and
     * netmask, and the flag that selects the temporary-network page.
     */
    protected fun onKwiltWirelessTemporaryNetworkChangeRequired(lastStatus: KwiltWifiManager.WifiConnectionStatus) {
      onWirelessNetworkChangeRequired(null, KWILT_WIFI_NETWORK_DEVICE_IP, KWILT_WIFI_NETWORK_NETMASK,true, lastStatus)
    }

    /**
     * Any other network change goes to the permanent-network page.
     */
    protected fun onWirelessNetworkChangeRequired(targetSsid: String?, targetIp:String?, targetNetmask:String?,
                                                  lastStatus:KwiltWifiManager.WifiConnectionStatus) {
      onWirelessNetworkChangeRequired(targetSsid, targetIp, targetNetmask, false, lastStatus)
    }

    /**
     * The state of the wireless network does not match what the kwilt device expected.  We will
     * have to request that the user switches networks and then take suitable action once it has
     * happened.
     *
     * @param lastStatus the last wifi connection status held by the wifi manager
     */
    private fun onWirelessNetworkChangeRequired(targetSsid: String?, targetIp:String?, targetNetmask:String?,
                                                targetIsKwiltTemporaryNetwork: Boolean,
                                                lastStatus:KwiltWifiManager.WifiConnectionStatus) {
      Timber.d("onWirelessNetworkChangeRequired():  Called")
      // Set first so the analytics event below records the target the user is being sent to.
      expectedNewSsid = targetSsid
      expectedNewIp = targetIp
      expectedNewNetmask = targetNetmask
      lastExaminedWifiConfiguration = lastStatus

      // The wifi manager's current status takes precedence; the caller's lastStatus is kept only
      // when that LiveData holds null.
      lastExaminedWifiConfiguration = wifiManager.wifiConnectionStatus.value ?: lastStatus

      TransferAnalyticsService.getInstance().sendTransferAnalytics(
          TransferAnalytics("kwilt-setup", "wifi-net-change-needed").addResult(
              String.format("expectedNewSsid=%s expectedNewIp=%s expectedNewNetmask=%s " +
                  "lastExaminedWifiConfiguration=%s, targetIsKwiltTemporaryNetwork=%b",
              expectedNewSsid, expectedNewIp, expectedNewNetmask,
                  lastExaminedWifiConfiguration, targetIsKwiltTemporaryNetwork)))
      // The flag alone decides which join page opens.
      if (targetIsKwiltTemporaryNetwork) {
        navigate.setValue(R.id.joinTemporaryNetworkFragment)
      } else {
        navigate.setValue(R.id.joinPermanentNetworkFragment)
      }
    }

    /**
     * Clears the expected network details once the wifi network has changed.
     *
     * @param isTemporaryNetwork Whether the new network is the kwilt device's temporary network
     * or some other one
     */
    open fun onWifiNetworkStatusChange(isTemporaryNetwork: Boolean) {
      // Subclasses that still need the expected values must read them before calling this, as the
      // bluetooth variant does.
      Timber.d("onWifiNetworkStatusChange[super]():  Called, clearing expected/initial flags.")
      expectedNewIp = null
      expectedNewNetmask = null
      expectedNewSsid = null
      lastExaminedWifiConfiguration = null
    }

  }

  /**
   * The basic means of communication when the wifi (e.g. mobile phone wifi radio) does not
   * need to be shared between the kwilt device and the Internet.  Requires that the phone
   * user switches to the temporary network of the KWILT device.
   */
  inner class WifiSsidConfigurationBehavior:SsidConfigurationBehavior() {

    /**
     * Wifi mode always starts by asking the user to join the temporary network, passing the
     * phone's current connection.
     */
    override fun beginBehavior() {
      Timber.d("beginBehavior():  Called.")
      val wifiConnection = wifiManager.getCurrentConnectionInfo()
      onKwiltWirelessTemporaryNetworkChangeRequired(wifiConnection)
    }

    /**
     * @param isTemporaryNetwork Whether the new network is the kwilt device's temporary network
     * or some other one
     */
    override fun onWifiNetworkStatusChange(isTemporaryNetwork: Boolean) {
      // Clears the expectations before dispatching; neither branch below reads them.
      super.onWifiNetworkStatusChange(isTemporaryNetwork)
      Timber.d("onWifiNetworkStatusChange():  Called.")

      if (isTemporaryNetwork) {
        onJoinedTemporaryNetwork()
      } else {
        onJoinedPermanentNetwork()
      }
    }

    private fun onJoinedTemporaryNetwork() {
      Timber.d("onJoinedTemporaryNetwork():  Called.")
      busy.value = true
      // The system property kwilt.device.ap replaces the device's default address for every
      // request in wifi mode.
      super.fetchKwiltDeviceWifiList(System.getProperty("kwilt.device.ap", KWILT_WIFI_NETWORK_DEVICE_IP))
    }

    override fun onFetchKwiltDeviceWifiListSuccess(response: ShoeboxWifiResponse) {
      TransferAnalyticsService.getInstance().sendTransferAnalytics(
          TransferAnalytics("kwilt-setup", "get-ssids-success")
              .addResult(String.format("needsWifi=%s, hasPassword=%s, ssidCount=%s",
                  response.getData().needsWifi, response.getData().hasPassword, response.getData().wifiList.size)))

      Timber.d("onFetchKwiltDeviceWifiListSuccess(): Called")
      busy.value = false
      // needsWifi decides between the network chooser and finishing straight away, with neither an
      // IP nor an SSID.
      if (response.getData().needsWifi) {
        navigate.setValue(R.id.chooseWifiFragment)
      } else {
        onKwiltDeviceWifiConfigurationComplete(null, null)
      }
    }

    override fun onFetchKwiltDeviceWifiListError(throwable: Throwable?) {
      TransferAnalyticsService.getInstance().sendTransferAnalytics(
          TransferAnalytics("kwilt-setup", "get-ssids-failed").addException(throwable))
      Timber.e(throwable, "onFetchKwiltDeviceWifiListError(): Error")
      busy.value = false
      // Recoverable: the user stays on the temporary-network page and can retry.
      error.postValue(R.string.join_temporary_network_problem_communications_retry)
    }

    override fun onSsidPasswordProvidedByUser(password: String) {
      Timber.d("onSsidPasswordProvidedByUser(): %s, password=<hidden>", ssidProvidedByUser)
      // Stops with a terminal error rather than posting a null SSID to the device.
      if (ssidProvidedByUser == null) {
        Timber.e("onSsidPasswordProvidedByUser():  Null SSID, handling as terminal error")
        onTerminalError(context.resources.getString(R.string.kwilt_device_unexpected_error_try_again),
            "Guard logic failure:  No SSID provided by user")
        return
      }
      busy.postValue(true)
      // Uses the same kwilt.device.ap override as the wifi list fetch, so both calls reach the
      // same address.
      postKwiltDeviceWifiConfig(System.getProperty("kwilt.device.ap", KWILT_WIFI_NETWORK_DEVICE_IP), ssidProvidedByUser!!, password)
    }

    /**
     * Our job when the remote responds is to work out what the current config state of the
     * wifi is and then ask the user to switch accordingly.  Later on we'll get a
     * onWifiNetworkStatusChange() and pick up from that point.
     */
    override fun onPostKwiltDeviceWifiConfigSuccess() {
      // busy is cleared before the guard, so the indicator also stops when the guard fails.
      busy.postValue(false)
      if (ssidProvidedByUser == null) {
        Timber.w("onPostKwiltDeviceWifiConfigSuccess():  ssidProvidedByUser is null, handling as terminal error.")
        onTerminalError(context.resources.getString(R.string.kwilt_device_unexpected_error_try_again),
            "Guard logic failure:  Lost SSID despite post success")
        return
      }
      TransferAnalyticsService.getInstance().sendTransferAnalytics(
          TransferAnalytics("kwilt-setup", "ssid-sent").addResult(ssidProvidedByUser))
      var wifiConnection = wifiManager.getCurrentConnectionInfo()
      // If the phone has already left the temporary network, a status object built here replaces
      // the live one before the network change is requested.
      if (!wifiConnection.isKwiltTemporaryNetwork()) {
        Timber.d("onPostKwiltDeviceWifiConfigSuccess():  Wifi network has already switched off kwilt temporary")

        // Kick off the 'onWirelessNetworkChangeRequired()' codepath
        wifiConnection = KwiltWifiManager.WifiConnectionStatus(false, null, null, true)
      }

      Timber.d("onPostKwiltDeviceWifiConfigSuccess():  Instructing to reconnect to %s, currentConfig=%s",
          ssidProvidedByUser, wifiConnection)
      // Passing the user's SSID with a null IP and netmask opens the permanent-network page; the
      // next onWifiNetworkStatusChange then finishes the configuration.
      onWirelessNetworkChangeRequired(ssidProvidedByUser, null, null, wifiConnection)
    }

    override fun onPostKwiltDeviceWifiConfigError(throwable: Throwable?) {
      Timber.d(throwable, "onPostKwiltDeviceWifiConfigError(): Called")
      busy.postValue(false)
      TransferAnalyticsService.getInstance().sendTransferAnalytics(
          TransferAnalytics("kwilt-setup", "ssid-send-failed").addException(throwable))
      // A failure is recoverable only while the phone is still on the temporary network; otherwise
      // the device can no longer be reached and the setup ends.
      if (wifiManager.getCurrentConnectionInfo().isKwiltTemporaryNetwork()) {
        error.value = R.string.kwilt_device_ssid_password_post_error
      } else {
        onTerminalError(context.resources.getString(R.string.kwilt_device_communications_error_try_again),
            "Switched off KWILT temporary network during wifi selection")
      }
    }

    /**
     * Completes with the user's chosen SSID; no IP is known in wifi mode.
     */
    private fun onJoinedPermanentNetwork() {
      Timber.d("onJoinedPermanentNetwork(): Called")
      onKwiltDeviceWifiConfigurationComplete(null, ssidProvidedByUser)
    }

    override fun getMode(): WirelessConfigurationMode {
      return WirelessConfigurationMode.WIFI
    }

    override fun getShoeboxConfigService(): ShoeboxInitialSetupService {
      return ShoeboxConfigService()
    }

  }

  /**
   * Configures the kwilt device's network over a bluetooth connection.
   */
  inner class BluetoothSsidConfigurationBehaviour:SsidConfigurationBehavior() {

    /**
     * Guards against starting a second polling loop; it is cleared whenever the loop ends.
     */
    internal var networkStatusPollRunning = false

    /**
     * Flag updated by onPollNetworkStatusSuccess when the adapter enters managed mode -- we will use
     * non-managed (master, i.e. access point) mode as a signal that we're in trouble
     */
    private var networkStatusShowsAdapterEnteredManagedMode = false

    /**
     * The address is null because requests go through the bluetooth-backed service from
     * getShoeboxConfigService.
     */
    override fun beginBehavior() {
      fetchKwiltDeviceWifiList(null)
    }

    /** Shows wifi list on success */
    override fun onFetchKwiltDeviceWifiListSuccess(response: ShoeboxWifiResponse) {
      TransferAnalyticsService.getInstance().sendTransferAnalytics(
          TransferAnalytics("kwilt-setup", "get-ssids-success")
              .addResult(String.format("needsWifi=%s, hasPassword=%s, ssidCount=%s",
                  response.getData().needsWifi, response.getData().hasPassword, response.getData().wifiList.size)))
      // busy is not touched here because beginBehavior never set it.
      if (response.getData().needsWifi) {
        navigate.setValue(R.id.chooseWifiFragment)
      } else {
        TransferAnalyticsService.getInstance().sendTransferAnalytics(
            TransferAnalytics("kwilt-setup", "bt-wifi-not-needed"))
        Timber.w("onFetchKwiltDeviceWifiListSuccess():  Wifi not needed")
        onKwiltDeviceWifiConfigurationComplete(null, null)
      }
    }

    override fun onFetchKwiltDeviceWifiListError(throwable: Throwable?) {
      Timber.e(throwable, "onFetchKwiltDeviceWifiListException():  Failed to get SSID list")
      TransferAnalyticsService.getInstance().sendTransferAnalytics(
          TransferAnalytics("kwilt-setup", "get-ssids-failed").addException(throwable))
      // In bluetooth mode a failed list fetch ends the setup, whereas wifi mode lets the user
      // retry.
      onTerminalError(context.resources.getString(R.string.kwilt_device_communications_error_try_again),
          "Exception fetching wifi list")
    }

    /**
     * Posts ssid and password to the kwilt via bluetooth.
     */
    override fun onSsidPasswordProvidedByUser(password: String) {
      if (ssidProvidedByUser == null) {
        Timber.e("onSsidProvidedByUser():  SSID is null, handling as terminal error")
        onTerminalError(context.resources.getString(R.string.kwilt_device_unexpected_error_try_again),
            "SSID provided by user is null")
        return
      }
      Timber.d("onSsidPasswordProvidedByUser(): %s, password=<hidden>", ssidProvidedByUser)
      busy.postValue(true)
      // The address is null, as for every bluetooth request.
      super.postKwiltDeviceWifiConfig(null, ssidProvidedByUser!!, password)
    }

    /**
     * Polls the network status of the kwilt device if it supports that, otherwise checks the
     * phone's current network straight away.
     */
    override fun onPostKwiltDeviceWifiConfigSuccess() {
      TransferAnalyticsService.getInstance().sendTransferAnalytics(
          TransferAnalytics("kwilt-setup", "ssid-sent").addResult(ssidProvidedByUser))

      // Null when there is no bluetooth config service; null and false both skip polling.
      val supportsNetworkStatus = bluetoothManager.btConfigService?.remoteSupportsNetworkStatus()
      if (supportsNetworkStatus == true) {
        Timber.d("onPostKwiltDeviceWifiConfigSuccess():  Device supports network status, beginning poll.")
        startNetworkStatusPoll()
      } else {
        Timber.d("onPostKwiltDeviceWifiConfigSuccess():  Device does not support network status.")
        busy.postValue(false)
        // Without network status, only the SSID is known, so the match check compares the phone's
        // network with the SSID alone.
        performNetworkMatchCheckAndRequestChangeIfNeeded(ssidProvidedByUser, null, null)
      }
    }

    override fun onPostKwiltDeviceWifiConfigError(throwable: Throwable?) {
      TransferAnalyticsService.getInstance().sendTransferAnalytics(
          TransferAnalytics("kwilt-setup", "ssid-send-failed").addException(throwable).addResult(ssidProvidedByUser))
      Timber.e(throwable, "onPostKwiltDeviceWifiConfigError():  Invoked.")
      busy.postValue(false)
      // The error is recoverable only while the bluetooth link is still in its tested state;
      // otherwise the setup ends.
      if (bluetoothManager.btConfigService?.state == BluetoothSetupService.State.CONNECTION_TESTED) {
        error.value = R.string.kwilt_device_ssid_password_post_error
      } else {
        onTerminalError(context.resources.getString(R.string.kwilt_device_communications_error_try_again),
            "Bluetooth connection dropped")
      }
    }

    private fun startNetworkStatusPoll() {
      if (networkStatusPollRunning) {
        Timber.w("startNetworkStatusPoll():  Already running")
      } else {
        TransferAnalyticsService.getInstance().sendTransferAnalytics(
            TransferAnalytics("kwilt-setup", "bt-nsp-start"))
        Timber.d("startNetworkStatusPoll():  Starting poll")
        // Reset for each poll run, so a managed mode report from an earlier run cannot turn master
        // mode into a failure.
        networkStatusShowsAdapterEnteredManagedMode = false
        networkStatusPollRunning = true
        pollNetworkStatus()
      }
    }

    /**
     * Polls once, and while onPollNetworkStatusSuccess returns true, sleeps MONITOR_DELAY on an io
     * thread and calls itself again on the main thread. The loop ends on a false result, on an
     * error, or when the running flag is cleared.
     */
    internal fun pollNetworkStatus() {
      if (!networkStatusPollRunning) {
        Timber.w("pollNetworkStatus():  Network status poll should not be running.  Returning.")
      } else {
        getShoeboxConfigService().getNetworkStatus(null)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response ->
                  if (onPollNetworkStatusSuccess(response)) {
                    // busy is cleared on the first response that keeps the poll going; the next
                    // poll is only a delayed call, not a busy wait on the main thread.
                    busy.postValue(false)
                    Observable.just("")
                        .subscribeOn(Schedulers.io())
                        .doOnNext { _ ->
                          try {
                            // The 5000 ms sleep runs on the io scheduler, so the main thread is
                            // not blocked between polls.
                            Thread.sleep(MONITOR_DELAY)
                          } catch (e: InterruptedException) {
                            Timber.e(e, "pollNetworkStatus.onSuccess():  Thread sleep interrupted")
                          }

                        }
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext { _ -> pollNetworkStatus() }
                        .subscribe()
                  } else {
                    // Clearing the flag lets startNetworkStatusPoll begin a new loop later.
                    networkStatusPollRunning = false
                  }
                },
                { throwable -> networkStatusPollRunning = false; onPollNetworkStatusError(throwable) },
                {
                  Timber.d("pollNetworkStatus():  OnCompleted (weird)")
                })
      }
    }

    /** Terminates network poll if this method returns false */
    internal fun onPollNetworkStatusSuccess(response: GetNetworkStatusResponse):Boolean {
      Timber.d("onPollNetworkStatusSuccess():  Called, response=%s", response)
      // Polling continues only while the user is on the choose-wifi page; after any other
      // navigation, the next response ends the loop.
      val pageId = navigate.value
      if (pageId == null || pageId != R.id.chooseWifiFragment) {
        Timber.w("onPollNetworkStatusSuccess():  In wrong fragment.  Terminating poll.")
        return false
      }

      val ssid = response?.getData()?.getWifi()?.getLink()?.getSsid()
      val ip = response?.getData()?.getWifi()?.getIpAddr()
      val netmask = response?.getData()?.getWifi()?.getNetmask()
      val connectionMode = response?.getData()?.getWifi()?.getLink()?.getMode()

      /**
       * If the ethernet is running with an address, the wifi doesn't need to be set up; this
       * check occurs above all other network-info processing.
       */
      if (response.getData()?.getEthernet()?.isRunning() == true &&
          response.getData()?.getEthernet()?.getIpAddr() != null) {
        val ethernetIp = response?.getData()?.getEthernet()?.getIpAddr()
        val ethernetNetmask = response?.getData()?.getEthernet()?.getNetmask()
        // No SSID is passed, so the match check relies on the ethernet address and netmask.
        onNetworkStatusPollIndicatesDeviceConfigured(null, ethernetIp, ethernetNetmask)
        return false
      }

      if (connectionMode != null) {
        when (connectionMode) {

        /* Managed mode:  configured once the adapter has an address other than the temporary
         * network's. */
          GetNetworkStatusResponse.WifiLinkStatus.AdapterMode.MANAGED -> {
            // Recorded so that a later master mode report counts as a failed join.
            networkStatusShowsAdapterEnteredManagedMode = true
            if (ssid != null && ip != null && ip != KWILT_WIFI_NETWORK_DEVICE_IP) {
              onNetworkStatusPollIndicatesDeviceConfigured("\"" + ssid + "\"", ip, netmask)
              return false
            } else {
              return true
            }
          }

        /* Back in master mode after having been in managed mode means joining failed */
          GetNetworkStatusResponse.WifiLinkStatus.AdapterMode.MASTER -> {
            // Master mode before any managed report means the device has not tried to join yet, so
            // polling continues.
            if (networkStatusShowsAdapterEnteredManagedMode) {
              onNetworkStatusPollIndicatesConnectionProblem()
              return false
            } else {
              Timber.d("onPollNetworkStatusSuccess():  Poll indicates adapter is mode=MASTER, ssid=%s", ssid)
              return true
            }
          }

        /* Adapter is idle */
          GetNetworkStatusResponse.WifiLinkStatus.AdapterMode.AUTO -> {
            // An idle adapter is treated as a failed join at once.
            Timber.w("onPollNetworkStatusSuccess():  Poll indicates adapter is idle (mode=AUTO)")
            onNetworkStatusPollIndicatesConnectionProblem()
            return false
          }

          else -> {}
        } // end switch
      }

      // Reached when the mode is null or not one of the three handled above; both cases count as a
      // connection problem.
      Timber.wtf("onPollNetworkStatusSuccess():  Unknown link mode: %s", connectionMode)
      onNetworkStatusPollIndicatesConnectionProblem()
      return false
    }

    internal fun onPollNetworkStatusError(throwable: Throwable?) {
      // Clears busy before the terminal error so the indicator does not stay on.
      busy.postValue(false)
      TransferAnalyticsService.getInstance().sendTransferAnalytics(
          TransferAnalytics("kwilt-setup", "bt-nsp-error").addException(throwable))
      Timber.d(throwable, "onPollNetworkStatusError():  Called %s", if (throwable == null) ", throwable is null" else "")
      onTerminalError(context.resources.getString(R.string.kwilt_device_communications_error_try_again),
          "Error polling network status via bluetooth")
    }

    private fun onNetworkStatusPollIndicatesDeviceConfigured(kwiltSsid:String?, kwiltIp:String?,
                                                             kwiltNetmask:String?) {
      // Ends the waiting state, then passes the reported address on to the match check.
      busy.postValue(false)
      TransferAnalyticsService.getInstance().sendTransferAnalytics(
          TransferAnalytics("kwilt-setup", "bt-nsp-success"))
      Timber.d("onNetworkStatusPollIndicatesDeviceConfigured():  Called, kwiltSsid=%s, kwiltIp=%s, " +
          "kwiltNetmask=%s", kwiltSsid, kwiltIp, kwiltNetmask)
      performNetworkMatchCheckAndRequestChangeIfNeeded(kwiltSsid, kwiltIp, kwiltNetmask)
    }

    private fun performNetworkMatchCheckAndRequestChangeIfNeeded(kwiltSsid:String?, kwiltIp:String?,
                                                                 kwiltNetmask:String?) {
      Timber.d("performNetworkMatchCheckAndRequestChangeIfNeeded():  kwiltSsid, " + "ssid=%s, kwiltIp=%s, " +
          "kwiltNetmask=%s", kwiltSsid, kwiltIp, kwiltNetmask)
      // The phone's current connection is compared with where the device now is. A match completes
      // the setup; otherwise the user is asked to switch networks.
      val currentConfig = wifiManager.getCurrentConnectionInfo()
      if (currentConfig.isNetworkMatch(kwiltSsid, kwiltIp, kwiltNetmask)) {
        onKwiltDeviceWifiConfigurationComplete(kwiltIp, kwiltSsid)
      } else {
        super.onWirelessNetworkChangeRequired(kwiltSsid, kwiltIp, kwiltNetmask, currentConfig)
      }
    }

    /**
     * Recoverable: the error id is shown on the choose-wifi page so the user can pick a network
     * again.
     */
    private fun onNetworkStatusPollIndicatesConnectionProblem() {
      Timber.d("onNetworkStatusPollIndicatesConnectionProblem():  Called")
      TransferAnalyticsService.getInstance().sendTransferAnalytics(
          TransferAnalytics("kwilt-setup", "bt-nsp-fail"))
      error.postValue(R.string.kwilt_device_failed_to_join_network)
      busy.postValue(false)
    }

    override fun onWifiNetworkStatusChange(isTemporaryNetwork: Boolean) {
      // The expectations are read before super clears them, so completion still receives the
      // device's new address and SSID.
      val reportedNewIp = expectedNewIp
      val reportedNewSsid = expectedNewSsid
      super.onWifiNetworkStatusChange(isTemporaryNetwork)
      Timber.d("onWifiNetworkStatusChange():  Called, isTemporaryNetwork=%b, reportedNewIp=%s",
          isTemporaryNetwork, reportedNewIp)
      // Completes whichever network was joined; isTemporaryNetwork is only logged here.
      onKwiltDeviceWifiConfigurationComplete(reportedNewIp, reportedNewSsid)
    }

    override fun getMode(): WirelessConfigurationMode {
      return WirelessConfigurationMode.BLUETOOTH
    }

    override fun getShoeboxConfigService(): ShoeboxInitialSetupService {
      // Wraps the rfcomm interface held at call time, which is null when there is no bluetooth
      // config service.
      return BluetoothShoeboxConfigService(bluetoothManager.btConfigService?.rfcommInterface);
    }

  }

}
