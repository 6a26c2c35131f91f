/*
 * Guides the user through joining a device's temporary Wi-Fi network during setup and hands off to
 * the shared setup flow once that network is joined. The fragment reads error and busy state from
 * the shared DeviceSetupViewModel's ssidConfigurationBehavior and watches two wifiManager streams,
 * one for newly detected devices and one for connection status, but only while resumed; onPause
 * drops those subscriptions. A connection that the status marks as a temporary network, or the
 * user choosing to proceed anyway, calls onCorrectNetworkSelected. That method hands off through
 * onWifiNetworkStatusChange(true). Any other network triggers a dialog offering to try anyway.
 */
package com.ixtevio.ui.setup_new_device

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.text.HtmlCompat
import androidx.lifecycle.Observer

import com.ixtevio.data.remote.KwiltWifiManager
import com.ixtevio.kwiltkit.domain.TransferAnalytics
import com.ixtevio.kwiltkit.domain.TransferAnalyticsService
import com.ixtevio.sample.R
import com.ixtevio.ui.base.BaseFragment
import com.ixtevio.utils.plusAssign

import io.reactivex.android.schedulers.AndroidSchedulers

import org.koin.android.ext.android.inject
import org.koin.android.viewmodel.ext.android.sharedViewModel

import timber.log.Timber

class JoinTemporaryNetworkFragment : BaseFragment() {

    /**
     * Scoped to the activity rather than this fragment, so ssidConfigurationBehavior and its
     * lastExaminedWifiConfiguration survive as the user moves between setup screens.
     */
    private val viewModel: DeviceSetupViewModel by sharedViewModel()

    private val wifiManager: KwiltWifiManager by inject()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Timber.d("Creating view: %s", this::class.java.simpleName)
        return inflater.inflate(
            R.layout.fragment_join_temporary_network,
            container,
            false
        ).also { view ->

            view.findViewById<AppCompatButton>(R.id.next).setOnClickListener {
                // The user joins the network in the system settings screen rather than in the app,
                // so the outcome only comes back through the wifiConnectionStatus subscription
                // made in onResume.
                TransferAnalyticsService.getInstance().sendTransferAnalytics(TransferAnalytics("kwilt-setup", "join-temp-settings-clicked"))
                val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
                startActivity(intent)
            }

            view.findViewById<AppCompatButton>(R.id.override).setOnClickListener {
                onOverrideDetectionSelected()
            }

            // Observers are tied to viewLifecycleOwner and are removed with the view; if the
            // behavior is null when the view is created, nothing is observed. err is a string
            // resource id, and null means it was cleared, which the dialogs do, so clearing never
            // opens a new dialog.
            viewModel.ssidConfigurationBehavior?.error?.observe(viewLifecycleOwner, Observer { err ->
                Timber.d("onCreateView():  Called, err=%s", err)
                if(err != null) {
                    val string = resources.getString(err)
                    showErrorDialog(string)
                }
            })

            // Any busy change re-derives spinner and button visibility from the current busy
            // value.
            viewModel.ssidConfigurationBehavior?.busy?.observe(viewLifecycleOwner, Observer {
                updateVisibility()
            })

            view.findViewById<AppCompatTextView>(R.id.desc)?.let {
                // The description resource holds HTML markup, rendered compactly into styled text.
                it.text = HtmlCompat.fromHtml(getString(R.string.join_temporary_network_desc), HtmlCompat.FROM_HTML_MODE_COMPACT)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if(viewModel.ssidConfigurationBehavior == null) {
            // Navigate back to start
            Timber.w("onResume():  ssidConfigurationBehavior is null, navigating back")
            // Posting a destination to the shared navigate LiveData asks the hosting flow to
            // return to the setup method screen.
            viewModel.navigate.value = R.id.setupMethodFragment
        }
        Timber.d("onResume():  Called")
        // Resets the screen to idle on each resume, because onCorrectNetworkSelected may have
        // hidden Next and shown the spinner before the user left.
        view?.findViewById<ProgressBar>(R.id.progress)?.visibility = View.INVISIBLE
        view?.findViewById<AppCompatButton>(R.id.next)?.also {
            it.isEnabled = true
            it.visibility = View.VISIBLE
        }

        // The override button is made visible only on Android 10 (Q) and newer; on older versions
        // its visibility stays as the layout sets it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            view?.findViewById<AppCompatButton>(R.id.override)?.also {
                it.visibility = View.VISIBLE
            }
        }

        // Each resume records the current connection info, so analytics can tell what network the
        // user came back on.
        TransferAnalyticsService.getInstance().sendTransferAnalytics(TransferAnalytics("kwilt-setup", "join-temp-resumed").addResult(wifiManager.getCurrentConnectionInfo().toString()))

        updateDetectedKwiltText()

        // Both subscriptions go into disposable, which onPause clears, so repeated resume/pause
        // cycles never stack duplicate handlers. Handlers run on the main thread because they
        // touch views.
        disposable += wifiManager.newDevice
            .skip(0)
            .subscribeOn(AndroidSchedulers.mainThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe{
                updateDetectedKwiltText()
            }

        disposable += wifiManager.wifiConnectionStatus
            .skip(0) // If already connected, this should still fire.
            .subscribeOn(AndroidSchedulers.mainThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                onWifiStatusChange(it)
            }

        // Called only after both subscriptions exist.
        wifiManager.pollWirelessInterface()
    }

    private fun updateDetectedKwiltText() {
        val detectedBox = view?.run {
            findViewById<AppCompatTextView>(R.id.join_temporary_network_find_kwilt)
        }

        // Returns before resources is touched once the view is gone, for example when a late
        // emission arrives.
        if(view == null) {
            Timber.w("updateDetectedKwiltText():  View not found")
            return
        }
        if (wifiManager.hasDetectedKwiltNetwork()) {
            Timber.d("updateDetectedKwiltText():  Found temporary network")
            detectedBox?.text = resources.getText(R.string.join_temporary_network_found_network)
        } else {
            Timber.d("updateDetectedKwiltText():  Did not find temporary network")
            detectedBox?.text = resources.getText(R.string.join_temporary_network_didnotfind_network)
        }
    }

    private fun updateVisibility() {
        // Busy counts as false when the behavior or its value is null, which leaves Next visible.
        val isBusy = viewModel.ssidConfigurationBehavior?.busy?.value ?: false
        val hasNetwork = viewModel.kwiltDeviceWifiList.isNotEmpty()

        view?.also {
            it.findViewById<ProgressBar>(R.id.progress)?.visibility = if(isBusy) { View.VISIBLE } else { View.INVISIBLE }
            it.findViewById<AppCompatButton>(R.id.next)?.visibility = if(isBusy) View.INVISIBLE else View.VISIBLE
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                it.findViewById<AppCompatButton>(R.id.override)?.visibility = if(isBusy) { View.INVISIBLE } else { View.VISIBLE }
            }
        }

    }

    override fun onPause() {
        super.onPause()
        Timber.d("onPause():  Called")
        // Clearing the subscriptions means status changes while the screen is paused are not acted
        // on; onResume subscribes again.
        viewModel.monitoring = false
        disposable.clear()
    }

    /**
     * Order matters: disconnected or unnamed statuses are dropped first, then a temporary network
     * proceeds even if the behavior is null. Only a non-temporary network reaches the duplicate
     * check and the wrong-network dialog.
     */
    private fun onWifiStatusChange(status: KwiltWifiManager.WifiConnectionStatus) {
        // Check current wifi connections
        if(!status.connected) {
            Timber.d("onWifiStatusChange():  Not connected. status=%s", status)
            return
        }

        // Not sure why the ssid would be null, but just in case.
        if(status.ssid == null) {
            Timber.d("onWifiStatusChange():  status.ssid is null, ignoring change.  status=%s", status)
            return
        }

        if(status.isKwiltTemporaryNetwork()) {
            Timber.d("onWifiStatusChange():  Appears to be kwilt temporary network, proceeding.")
            TransferAnalyticsService.getInstance().sendTransferAnalytics(TransferAnalytics("kwilt-setup", "join-temp-right-net").addResult(wifiManager.getCurrentConnectionInfo().toString()))
            onCorrectNetworkSelected()
            return
        }

        if(viewModel.ssidConfigurationBehavior == null) {
            Timber.w("onWifiStatusChange(): Behavior module is null, returning.")
            return
        }

        // Compared by equality with the last stored status. Example: on home network X the dialog
        // shows once and X is stored. A later resume that replays X is ignored, while switching to
        // network Y shows the dialog again and stores Y.
        if(status == viewModel.ssidConfigurationBehavior?.lastExaminedWifiConfiguration) {
            // If it's the same as the first event we see, ignore it.  This is to prevent the "That's a
            // different network" message from appearing when NO other network has been chosen, as a
            // result of entering the add device workflow.
            Timber.d("onWifiStatusChange():  Network is same as initial network.  Ignoring to prevent dialog from always appearing.")
            return
        }

        viewModel.ssidConfigurationBehavior?.lastExaminedWifiConfiguration = status

        Timber.d("onWifiStatusChange():  Not detected as a kwilt network:  %s", status)
        showWrongNetworkFragment(status.ssid)
    }

    private fun onCorrectNetworkSelected() {
        Timber.d("onCorrectNetworkSelected():  Called")

        // Show progress spinner and hide Next and override buttons
        view?.also {
            // The spinner stays up and both buttons stay hidden until a busy change makes
            // updateVisibility recompute them.
            it.findViewById<ProgressBar>(R.id.progress)?.visibility = View.VISIBLE
            it.findViewById<AppCompatButton>(R.id.next)?.visibility = View.INVISIBLE
            it.findViewById<AppCompatButton>(R.id.override)?.visibility = View.INVISIBLE
        }

        // Any earlier error is cleared before handing off, so a stale message is not left as the
        // current value. The null value reaching the observer shows no dialog.
        val wasReported = viewModel.ssidConfigurationBehavior?.error?.value != null
        if(wasReported) {
            viewModel.ssidConfigurationBehavior?.error?.value = null
        }
        viewModel.ssidConfigurationBehavior?.onWifiNetworkStatusChange(true)
    }

    /**
     * The ssid parameter is only logged; the message shown is the same for every wrong network.
     */
    private fun showWrongNetworkFragment(ssid: String?) {

        Timber.d("showWrongNetworkFragment():  Called, ssid=%s", ssid)

        TransferAnalyticsService.getInstance().sendTransferAnalytics(TransferAnalytics("kwilt-setup", "join-temp-wrong-net").addResult(wifiManager.getCurrentConnectionInfo().toString()))

        val string = getString(R.string.join_temporary_network_problem)
        showTryAnywaysErrorDialog(string)
    }

    private fun showErrorDialog(error: String) {
        Timber.d("onCreateDialog():  Showing alert.")
        // No dialog appears if the fragment is detached, but visibility is still refreshed from
        // the busy state afterwards.
        context?.let {ctx ->
            AlertDialog.Builder(ctx)
                .setTitle(getString(R.string.join_temporary_network_dialog_title))
                .setMessage(error)
                .setPositiveButton(R.string.OK) { _, _ ->
                    viewModel.ssidConfigurationBehavior?.error?.value = null
                }
                .show()
        }

        // Brings Next and override back if the error ended a busy phase.
        updateVisibility()
    }

    /**
     * Unlike showErrorDialog, this dialog offers a second button that treats the current network
     * as the right one.
     */
    private fun showTryAnywaysErrorDialog(error: String) {
        Timber.d("onCreateDialog():  Showing alert.")
        context?.let {ctx ->
            AlertDialog.Builder(ctx)
                .setTitle(getString(R.string.join_temporary_network_dialog_title))
                .setMessage(error)
                .setPositiveButton(R.string.OK) { _, _ ->
                    viewModel.ssidConfigurationBehavior?.error?.value = null
                }
                .setNegativeButton(R.string.try_anyways) {_, _ ->
                    viewModel.ssidConfigurationBehavior?.error?.value = null
                    TransferAnalyticsService.getInstance().sendTransferAnalytics(TransferAnalytics("kwilt-setup", "join-temp-override"))
                    viewModel.ssidConfigurationBehavior?.error?.value = null
                    // Proceeds exactly as if the temporary network had been detected, skipping the
                    // network check.
                    onCorrectNetworkSelected()
                }
                .show()
        }
    }

    /**
     * Reached only from the override button, which onResume and updateVisibility make visible only
     * on Android 10 and newer. OK proceeds without a network check, and Cancel just closes the
     * dialog.
     */
    private fun onOverrideDetectionSelected() {
        val ctx = context
        if(ctx != null) {
            AlertDialog.Builder(ctx)
                .setTitle(getString(R.string.join_temporary_network_dialog_title))
                .setMessage(HtmlCompat.fromHtml(getString(R.string.join_temporary_network_override_warning), HtmlCompat.FROM_HTML_MODE_COMPACT))
                .setPositiveButton(R.string.OK) {_, _ ->
                    TransferAnalyticsService.getInstance().sendTransferAnalytics(TransferAnalytics("kwilt-setup", "join-temp-override"))
                    onCorrectNetworkSelected()
                }
                .setNegativeButton(R.string.Cancel) {_, _ -> }
                .show()
        }
    }

}
