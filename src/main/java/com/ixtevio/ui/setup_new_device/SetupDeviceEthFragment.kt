/*
 * Runs the device discovery screen of setup. Creating the view asks the shared view model to start
 * monitoring for a joinable device, and the view model reports scan progress and timeout through
 * LiveData that this fragment turns into a progress bar and a retry dialog. While resumed it also
 * subscribes to the Wi-Fi manager's connection status and warns when the phone is on a network
 * other than the view model's expected SSID. That Rx subscription lives in the base class's
 * disposable container, which is cleared on pause and refilled on each resume.
 */
package com.ixtevio.ui.setup_new_device

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.text.HtmlCompat
import androidx.lifecycle.Observer
import com.ixtevio.data.remote.KwiltWifiManager
import com.ixtevio.sample.R
import com.ixtevio.ui.base.BaseFragment
import com.ixtevio.utils.plusAssign
import io.reactivex.android.schedulers.AndroidSchedulers
import org.koin.android.ext.android.inject
import org.koin.android.viewmodel.ext.android.sharedViewModel
import timber.log.Timber

class SetupDeviceEthFragment : BaseFragment() {
    private val viewModel by sharedViewModel<DeviceSetupViewModel>()
    private val wifiManager by inject<KwiltWifiManager>()
    private var alertDialog: AlertDialog? = null
    /**
     * Kept from onCreateView so onResume can rewrite the help text each time the screen returns.
     */
    private var desc: AppCompatTextView? = null


    override fun onCreateView(inflator: LayoutInflater, container: ViewGroup?,
                              instance: Bundle?): View? {
        Timber.d("Creating view: %s", javaClass.simpleName)
        val view = inflator.inflate(R.layout.fragment_setup_device_by_eth, container, false)

        // Discovery starts when a new view is created, not on resume, so pausing and resuming does
        // not restart the scan.
        beginSsdpDiscovery()

        desc = view?.findViewById(com.ixtevio.companion.R.id.desc)

        return view
    }


    override fun onPause() {
        Timber.d("onPause():  Pausing")
        super.onPause()
        // Clearing drops the Wi-Fi status subscription added in onResume, so resuming does not
        // stack a second subscriber.
        disposable.clear()
    }


    override fun onResume() {
        super.onResume()
        Timber.d("onResume():  Resuming")
        // With an expected SSID the mode-a text gets that name inserted; with none the mode-b
        // text, logged as ethernet mode, is shown unchanged.
        if (viewModel.expectedSsid != null) {
            Timber.d("onResume():  Resuming, expectedSsid = %s", viewModel.expectedSsid)
            val str = String.format(
                getString(R.string.discovery_screen_detail_mode_a),
                viewModel.expectedSsid)
            desc?.text = HtmlCompat.fromHtml(str, HtmlCompat.FROM_HTML_MODE_COMPACT)
        } else {
            Timber.d("onResume():  Resuming, ethernet mode")
            val str = getString(R.string.discovery_screen_detail_mode_b)
            desc?.text = HtmlCompat.fromHtml(str, HtmlCompat.FROM_HTML_MODE_COMPACT)
        }

        view?.findViewById<ProgressBar>(R.id.progress)?.max = 180000 // 3 min max wait

        disposable += wifiManager.wifiConnectionStatus
                .skip(0) // Emit first value, no matter what it is
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { status ->
                    onWifiStatusChange(status)
                }

        viewModel.ssdpScanProgress.observe(viewLifecycleOwner, Observer { progress ->
            onSsdpScanProgress(progress)
        })
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.ssdpScanTimedOut.observe(viewLifecycleOwner, Observer { timedOut ->
            onSsdpScanTimeout(timedOut)
        })
    }


    private fun beginSsdpDiscovery() {
        Timber.d("onResume():  Beginning SSDP Discovery")
        // The retry button reuses this method, so a retry sets the same monitoring state as the
        // first start.
        viewModel.monitoring = true
        viewModel.beginMonitoringJoinableDevice()
    }


    private fun onSsdpScanTimeout(timedOut: Boolean?) {
        // Only an explicit true opens the dialog; null and false are ignored. The help text has
        // the choose-Wi-Fi button label inserted.
        if (null != timedOut && timedOut) {
            Timber.d("onSsdpScanTimeout():  Timed out")
            alertDialog = AlertDialog.Builder(requireContext())
                    .setTitle(R.string.setup_device_eth_timed_out)
                    .setMessage(
                        HtmlCompat.fromHtml(String.format(
                            getString(R.string.setup_device_eth_timed_out_help),
                            getString(R.string.btn_choose_wifi)
                        ), HtmlCompat.FROM_HTML_MODE_COMPACT))
                    .setPositiveButton(ly.kite.R.string.button_text_retry) { _, _ ->
                        beginSsdpDiscovery() // restart discovery
                    }
                    .show()
        }
    }


    private fun onSsdpScanProgress(progress: Int?) {
        if (null == progress) {
            Timber.i("onSsdpScanProgress():  Progress is null")
        } else {
            Timber.d("onSsdpScanProgress():  Setting progress to %d/%d", progress, 180000)
            // Values are written as they come against the 180000 maximum set in onResume, so 90000
            // fills half the bar.
            view?.findViewById<ProgressBar>(R.id.progress)?.progress = progress
        }
    }


    private fun onWifiStatusChange(status: KwiltWifiManager.WifiConnectionStatus) {
        // Each guard returns early: not connected, no SSID, no expected SSID, or already on the
        // expected network. Only a connection to some other network reaches the warning.
        if (!status.connected) {
            Timber.d("onWifiStatusChange():  status reports not connected, ignoring change.")
            return
        }
        if (null == status.ssid) {
            Timber.w("onWifiStatusChange():  status.ssid is null, ignoring change.")
            return
        }
        val expectedSsid: String = viewModel.expectedSsid
                ?: run {
                    Timber.d("onWifiStatusChange():  No expected wifi SSID, ignoring change.")
                    return
                }
        if (status.isNetworkMatch(expectedSsid, null, null)) { // SSID matches expected network
            Timber.d("onWifiStatusChange():  Network matches desired network.  status=%s", status)
            return
        }
        // On API 26 and above an <unknown ssid> value is only logged; it still falls through to
        // the warning below.
        if (Build.VERSION.SDK_INT > 25) {  // Android O is (API Version 26)
            if ("<unknown ssid>" == status.ssid) {
                Timber.d("onWifiStatusChange():  Could not determine SSID:  %s", status)
            }
        }
        Timber.d("onWifiStatusChange():  Showing wrong network fragment dialog, status=%s", status)
        // The mismatching status is stored on the view model's SSID behaviour, when one exists,
        // before the user is warned.
        viewModel.ssidConfigurationBehavior?.lastExaminedWifiConfiguration = status
        // The expected name is wrapped in double quotes while the current SSID goes in unchanged;
        // with expected HomeNet the second argument becomes "HomeNet" with its quotes.
        val msg = String.format(getString(R.string.setup_device_wifi_network_change_wrong_ssid),
                status.ssid,
                '"'.toString() + expectedSsid + '"'.toString())
        alertDialog = AlertDialog.Builder(requireContext())
                .setMessage(HtmlCompat.fromHtml(msg, HtmlCompat.FROM_HTML_MODE_COMPACT))
                .setPositiveButton(R.string.btn_got_it, null) // Just dismisses the dialog
                .show()
    }
}
