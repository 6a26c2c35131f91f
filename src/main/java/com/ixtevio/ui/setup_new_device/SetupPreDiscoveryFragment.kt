/*
 * Shows a waiting screen in the new-device setup flow before devices are discovered. On resume it
 * first redirects: to the Wi-Fi choice or temporary-network screen when a configuration mode is
 * already chosen, or to the setup-method screen when the discovery timer cannot run. Otherwise it
 * registers LiveData observers once per view, then checks Bluetooth support and permissions before
 * binding the Bluetooth setup service, scanning for unconfigured devices and starting a one-second
 * poll timer. All state and navigation go through a view model that sibling screens of the same
 * activity share. The timer runs only from resume until pause.
 */
package com.ixtevio.ui.setup_new_device

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.core.text.HtmlCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelStoreOwner

import com.ixtevio.kwiltkit.domain.TransferAnalytics
import com.ixtevio.kwiltkit.domain.TransferAnalyticsService
import com.ixtevio.sample.R
import com.ixtevio.sample.databinding.FragmentSetupDevicePreDiscoveryBinding
import com.ixtevio.services.BluetoothSetupService
import com.ixtevio.ui.base.BaseFragment

import java.util.concurrent.TimeUnit

import org.koin.android.viewmodel.ext.android.viewModelByClass

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

class SetupPreDiscoveryFragment : BaseFragment() {
    /**
     * The view model is scoped to the hosting activity, so navigation targets and discovery state
     * written here are seen by the other setup fragments.
     */
    private val viewModel by viewModelByClass(DeviceSetupViewModel::class, from = { activity as ViewModelStoreOwner })

    /**
     * Stays null until onCreateView inflates the layout.
     */
    private var binding: FragmentSetupDevicePreDiscoveryBinding? = null

    /**
     * Holds only the most recent dialog; each new dialog overwrites the reference.
     */
    private var alertDialog: AlertDialog? = null

    /// Keep user notified as we check for devices.
    private var wirelessDiscoveryPollTimer: Subscription? = null

    /// Whether the discovery observers are registered for the current view.
    private var discoveryObserversAdded = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Timber.d("Creating view: %s", SetupPreDiscoveryFragment::class.java.simpleName)
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_setup_device_pre_discovery, container, false)
        // A new view brings a new viewLifecycleOwner, and observers bound to the old one are
        // dropped when it is destroyed, so they must be registered again.
        discoveryObserversAdded = false
        view?.findViewById<ProgressBar>(R.id.progress)?.max = 100
        return binding?.root
    }

    override fun onResume() {
        super.onResume()

        // Cleared on every resume, before any of the redirects below.
        viewModel.monitoring = false

        // A null behavior gives a null mode, which falls to the else branch and stays on this
        // screen.
        when (viewModel.ssidConfigurationBehavior?.getMode()) {
            WirelessConfigurationMode.BLUETOOTH -> {
                Timber.d("onResume():  Resuming in BLUETOOTH mode, forwarding to ChooseWifiFragment ")
                viewModel.navigate.value = R.id.chooseWifiFragment
                return
            }
            WirelessConfigurationMode.WIFI -> {
                Timber.d("onResume():  Resuming in WIFI mode, forwarding to JoinTemporaryWifiFragment ")
                viewModel.navigate.value = R.id.joinTemporaryNetworkFragment
                return
            }
            else -> {}
        }


        // If the timer can't run, discovery is pointless here, so the user goes back to choosing a
        // setup method.
        if (!viewModel.getWirelessDiscoveryTimerIsRunnable()) {
            Timber.d("onResume():  Resuming in WIFI mode, forwarding to SetupMethodFragment ")
            viewModel.navigate.value = R.id.setupMethodFragment
            return
        } else {
            Timber.d("onResume():  Resuming in pre-discovery mode")
        }

        // Subscribe to progress and refresh event.
        if (!discoveryObserversAdded) {
            // Set before observing so later resumes with the same view don't add duplicate
            // observers; duplicates would run each handler, and show each dialog, more than once.
            discoveryObserversAdded = true
            viewModel.wirelessDiscoveryScanInProgress.observe(viewLifecycleOwner, Observer {
                updateVisibility()
            })
            viewModel.wirelessDiscoveryScanProgress.observe(viewLifecycleOwner, Observer {
                onDiscoveryScanProgress(it)
            })
            viewModel.ssdpScanFoundUnconfiguredKwilt.observe(viewLifecycleOwner, Observer {
                onSsdpScanFoundUnconfiguredKwilt(it)
            })
            viewModel.ssdpScanFoundConfiguredKwilt.observe(viewLifecycleOwner, Observer {
                onSsdpScanFoundConfiguredKwilt(it)
            })
        }

        // Start discovery, which starts the poll timer.
        updateVisibility()
        // Runs on every resume that passes the redirects, so discovery and the timer restart after
        // each pause.
        setupDiscovery()
    }

    private fun onSsdpScanFoundUnconfiguredKwilt(value: Boolean?) {
        // Only an explicit false is ignored; both true and null show the dialog.
        when (value) {
            false -> return
            else -> {}
        }
        Timber.d("onSsdpScanFoundUnconfiguredKwilt():  Found an unconfigured Kwilt")
        alertDialog = AlertDialog.Builder(requireContext())
            .setTitle(R.string.setup_pre_discovery_found_unconfigured_kwilt_title)
            .setMessage(HtmlCompat.fromHtml(String.format(getString(R.string.setup_pre_discovery_found_kwilt), getString(R.string.btn_choose_already_connected)), HtmlCompat.FROM_HTML_MODE_COMPACT))
            .setPositiveButton(R.string.btn_got_it, null)
            .show()
    }

    private fun onSsdpScanFoundConfiguredKwilt(value: String?) {
        // Any non-null string shows the dialog, the empty string included; the string itself does
        // not appear in the message, which matches the unconfigured case apart from the title.
        when (value) {
            null -> return
        }
        Timber.d("onSsdpScanFoundConfiguredKwilt():  Found a configured Kwilt")
        alertDialog = AlertDialog.Builder(requireContext())
            .setTitle(R.string.setup_pre_discovery_found_configured_kwilt_title)
            .setMessage(HtmlCompat.fromHtml(String.format(getString(R.string.setup_pre_discovery_found_kwilt), getString(R.string.btn_choose_already_connected)), HtmlCompat.FROM_HTML_MODE_COMPACT))
            .setPositiveButton(R.string.btn_got_it, null)
            .show()
    }

    override fun onPause() {
        super.onPause()
        Timber.d("onPause():  Pausing")
        // Stopping here keeps ticks from reaching the view model while the screen is off; resuming
        // runs setupDiscovery again, which restarts the timer.
        stopWirelessDiscoveryTimer()
    }

    //region Timer
    private fun startWirelessDiscoveryTimer() {
        Timber.d("startWirelessDiscoveryTimer():  Starting timer at 1 second intervals")
        // Cancels any earlier subscription so that two timers never tick at once.
        wirelessDiscoveryPollTimer?.unsubscribe()
        // The interval first emits one second after subscribing and then once a second; observeOn
        // makes each tick run on the main thread.
        wirelessDiscoveryPollTimer = Observable.interval(1, TimeUnit.SECONDS, Schedulers.io())
            .subscribeOn(AndroidSchedulers.mainThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    viewModel.wirelessDiscoveryPollTimerTick()
                }, { e: Throwable ->
                    Timber.e(e, "onResume.wirelessDiscoveryPollTimer.onError():  Exception")
                }, {
                }
            )
    }

    private fun stopWirelessDiscoveryTimer() {
        Timber.d("stopWirelessDiscoveryTimer():  Stopping timer")
        wirelessDiscoveryPollTimer?.unsubscribe()
        wirelessDiscoveryPollTimer = null
    }

    private fun onDiscoveryScanProgress(progress: Int?) {
        // A null progress resets the bar to 0.
        view?.findViewById<ProgressBar>(R.id.progress)?.progress = progress ?: 0
    }

    private fun updateVisibility() {
        // If the last page is set up and just waiting for the device to join, show this page as well.
        val nextStepStarted = (viewModel.ssidConfigurationBehavior != null)
        // The bar shows while a scan is running, or once a configuration behavior exists. A null
        // scan value counts as not running, so with no behavior the bar is hidden.
        val progressVisible = (viewModel.wirelessDiscoveryScanInProgress.value == true) or nextStepStarted

        Timber.d("updateVisibility():  Updating visibility nextStepStarted=$nextStepStarted progressVisible=$progressVisible")
        this.view?.findViewById<ProgressBar>(R.id.progress)?.visibility = if (progressVisible) View.VISIBLE else View.GONE
    }
    //endregion

    //region Permissions and Setting up requests
    private fun setupDiscovery() {
        Timber.d("setupDiscovery():  Entered")
        // When the Bluetooth API isn't supported, nothing starts here: no scan and no poll timer.
        if (BluetoothSetupService.isBluetoothAPISupportAvailable()) {
            when (BluetoothSetupService.hasRequiredPermissions(requireContext())) {
                true -> {
                    beginDeviceDiscovery(true)
                }
                false -> {
                    requestLocationPermission()
                }
            }
        }
    }

    /**
     * Explains why location access is needed, then prompts the user with the
     * native permissions grant dialog.
     */
    private fun requestLocationPermission() {
        Timber.d("requestLocationPermission():  Entered")
        alertDialog = AlertDialog.Builder(requireContext())
            .setMessage(R.string.ask_location_permissions_required_for_wireless_search)
            .setPositiveButton(R.string.btn_got_it) { dialog, _ ->
                (dialog as? AlertDialog)?.setOnDismissListener(null)
                // Pressing the button also dismisses the dialog, so the dismiss listener is
                // removed first; without that the permission request would be made twice.
                requestPermissions(BluetoothSetupService.getRequiredPermissions(), 0)
            }
            .setOnDismissListener {
                // Dismissing by back or outside touch still requests the permissions, so every
                // path through the dialog reaches the system prompt.
                requestPermissions(BluetoothSetupService.getRequiredPermissions(), 0)
            }
            .show()
    }

    /**
     * Logs each requested permission together with its grant result.
     */
    private fun logRequestPermissionsResult(permissions: Array<String>?, grantResults:IntArray?) {
        val messageBuilder = StringBuilder()
        messageBuilder.append("logRequestPermissionsResult():  ")
        if (permissions != null  && grantResults != null) {
            for (i in 0 until permissions.size) {
                messageBuilder.append(permissions[i])
                messageBuilder.append("=")
                // If grantResults is shorter than permissions, the missing entries are logged as
                // EMPTY rather than indexing past the end.
                if (i < grantResults.size) {
                    when(grantResults[i]) {
                        PackageManager.PERMISSION_GRANTED -> messageBuilder.append("GRANTED")
                        PackageManager.PERMISSION_DENIED -> messageBuilder.append("DENIED")
                        else -> messageBuilder.append("UNKNOWN")
                    }
                } else {
                    messageBuilder.append("EMPTY")
                }
                messageBuilder.append( " ")
            }
        } else {
            messageBuilder.append("Permissions/results are null")
        }
        Timber.d(messageBuilder.toString())

    }

    /**
     * Starts discovery once every requested permission is granted,
     * otherwise tells the user that wireless setup can't continue.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        var permissionsGranted: Boolean = false
        // Arrays of different lengths leave the result false. Otherwise all results are ANDed: for
        // example GRANTED and DENIED gives true and false, which is false. The request code is not
        // checked.
        if (grantResults.size == permissions.size) {
            permissionsGranted = true
            grantResults.forEach { permissionsGranted = permissionsGranted and (it == PackageManager.PERMISSION_GRANTED) }
        }
        if (permissionsGranted) {
            // Discovery state is reset before it starts again after the grant.
            viewModel.resetWirelessDiscovery()
            beginDeviceDiscovery(permissionsGranted)
        } else {
            onPermissionsNotAvalable()
        }
    }

    /**
     * Kicks off device discovery, binding the Bluetooth setup service when the permissions allow it.
     */
    private fun beginDeviceDiscovery(hasLocationPermissions: Boolean) {
        Timber.d("beginDeviceDiscovery():  Entered")
        // Permissions are checked again against the current context even when the caller passed
        // true. Each branch sends its own analytics event.
        if (hasLocationPermissions && BluetoothSetupService.hasRequiredPermissions(context)) {
            TransferAnalyticsService
                .getInstance()
                .sendTransferAnalytics(TransferAnalytics("kwilt-setup", "bt-scan-begin", "android"))
            // Only this branch binds the Bluetooth setup service.
            viewModel.bluetoothManager.bindBluetoothSetupService(true)
        } else {
            TransferAnalyticsService
                .getInstance()
                .sendTransferAnalytics(TransferAnalytics("kwilt-setup", "bt-scan-noperms", "android"))
        }
        // The scan and the poll timer start whether or not the service was bound.
        viewModel.scanForUnconfiguredDevice()
        startWirelessDiscoveryTimer()
    }

    /**
     * Handle the case where a user has declined the permissions request.
     * We can't discover new devices in this case, so go back to the setup method choice.
     */
    private fun onPermissionsNotAvalable() {
        Timber.d("onPermissionsNotAvalable():  Permissions not provided")
        alertDialog = AlertDialog.Builder(requireContext())
            .setMessage(R.string.cannot_perform_wireless_setup_location_perms_required)
            .setPositiveButton(R.string.btn_got_it) { dialog, _ ->
                (dialog as? AlertDialog)?.setOnDismissListener(null)
                // As in the permission explanation dialog, the dismiss listener is removed first
                // so the navigation value is set only once.
                viewModel.navigate.value = R.id.setupMethodFragment
            }
            .setOnDismissListener{
                // Any dismissal also returns to the setup-method choice, so a declined permission
                // always leaves this screen.
                viewModel.navigate.value = R.id.setupMethodFragment
            }
            .show()
    }
}
