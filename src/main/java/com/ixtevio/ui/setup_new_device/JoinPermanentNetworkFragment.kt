/*
 * Guides the user to join the permanent Wi-Fi network in system settings and reacts when the phone
 * connects to it. On resume, the fragment fills its title and description with the expected SSID
 * from the shared setup view model. It then subscribes to the Wi-Fi manager's connection-status
 * stream and asks it to poll. The subscription is cleared on pause, so status handling happens
 * only while the fragment is resumed. Each connected status with an SSID is compared with the
 * expected SSID, IP and netmask: a match informs the configuration behavior and shows a spinner,
 * and a mismatch opens a dialog, with the last examined status kept on the behavior to avoid
 * repeat dialogs.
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

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.text.HtmlCompat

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

class JoinPermanentNetworkFragment : BaseFragment() {

    /**
     * Shared with the host activity's other setup screens, so the configuration behavior and its
     * last examined status outlive this fragment.
     */
    private val viewModel: DeviceSetupViewModel by sharedViewModel()
    private val wifiManager: KwiltWifiManager by inject()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Timber.d("Creating view: %s", javaClass.simpleName)

        val view = inflater.inflate(R.layout.fragment_join_permanent_network, container, false)
        // The button only opens the system Wi-Fi settings; the network change itself is picked up
        // by the status subscription made in onResume when the user comes back.
        view.findViewById<AppCompatButton>(R.id.next).setOnClickListener {
            TransferAnalyticsService.getInstance().sendTransferAnalytics(TransferAnalytics(
                    "kwilt-setup",
                    "join-perm-settings-clicked"))
            val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
            startActivity(intent)
        }

        return view
    }

    override fun onResume() {
        super.onResume()

        Timber.d("onResume():  Called")

        // Without a configuration behavior there is no expected network to wait for, so setup
        // moves to setupDeviceEthFragment and no subscription is made.
        if (viewModel.ssidConfigurationBehavior == null) {
            viewModel.navigate.value = R.id.setupDeviceEthFragment
            return
        }

        // Undoes the state left by onCorrectNetworkSelected, which hides and disables the button
        // and shows the progress bar.
        view?.findViewById<ProgressBar>(R.id.progress)?.visibility = View.INVISIBLE
        view?.findViewById<AppCompatButton>(R.id.next)?.isEnabled = true
        view?.findViewById<AppCompatButton>(R.id.next)?.visibility = View.VISIBLE

        var ssid = viewModel.ssidConfigurationBehavior?.expectedNewSsid

        // A null SSID is shown as an empty string. Otherwise it is wrapped in quotes unless
        // already quoted: MyNet becomes "MyNet", and "MyNet" stays as it is.
        if (ssid == null) {
            Timber.w("onResume():  ssid is null")
            ssid = ""
        } else if (!ssid.startsWith('"') || !ssid.endsWith('"')) {
            ssid = "\"$ssid\""
        }

        view?.findViewById<AppCompatTextView>(R.id.title)?.text =
                String.format(resources.getString(R.string.join_permanent_network_dialog_title), ssid)

        // The description resource is parsed as HTML after the SSID is inserted; flag 0 is the
        // legacy parsing mode.
        view?.findViewById<AppCompatTextView>(R.id.desc)?.text = HtmlCompat.fromHtml(
                String.format(resources.getString(R.string.join_permanent_network_desc), ssid),
                0
        )

        TransferAnalyticsService.getInstance().sendTransferAnalytics(TransferAnalytics(
                "kwilt-setup",
                "join-perm-resumed").addResult(wifiManager.getCurrentConnectionInfo().toString()))

        // Added to the fragment's disposable so that onPause can drop it; without that, every
        // resume would add another subscriber.
        disposable += wifiManager.wifiConnectionStatus
                .skip(0)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { onWifiStatusChange(it) }

        // Called after subscribing, so the handler is already in place when polling begins.
        wifiManager.pollWirelessInterface()
    }

    override fun onPause() {
        Timber.d("onPause():  Called")
        super.onPause()
        // Stops status handling while paused; onResume subscribes again.
        disposable.clear()
    }


    /**
     * Order matters: a match is checked first. The unknown-SSID Bluetooth case is checked before
     * the duplicate check, so it can reopen the dialog for the same status.
     */
    private fun onWifiStatusChange(status: KwiltWifiManager.WifiConnectionStatus) {
        if (!status.connected) {
            Timber.d("onWifiStatusChange():  status reports not connected, ignoring change.")
            return
        }

        if (status.ssid == null) {
            Timber.w("onWifiStatusChange():  status.ssid is null, ignoring change.")
            return
        }

        val expectedSsid = viewModel.ssidConfigurationBehavior?.expectedNewSsid
        val expectedIp = viewModel.ssidConfigurationBehavior?.expectedNewIp
        val expectedNetmask = viewModel.ssidConfigurationBehavior?.expectedNewNetmask

        if (status.isNetworkMatch(expectedSsid, expectedIp, expectedNetmask)) {
            Timber.d("onWifiStatusChange():  Network matches desired network.  status=%s", status)
            onCorrectNetworkSelected()
            return
        }

        // Newer Android versions may report an unknown SSID; in Bluetooth mode without an expected IP,
        // this is treated as the wrong network right away.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 && status.ssid == "<unknown ssid>") {
            if (viewModel.ssidConfigurationBehavior?.getMode() == WirelessConfigurationMode.BLUETOOTH && expectedIp == null) {
                Timber.d("onWifiStatusChange():  Showing wrong network fragment dialog, bluetooth case, status=%s", status)
                viewModel.ssidConfigurationBehavior?.lastExaminedWifiConfiguration = status
                showWrongNetworkFragment(status)
                return
            }
        }

        // Compared by equals. The stored status is set before each dialog, so the same wrong
        // network reported again does not reopen the dialog until a different status arrives.
        if (status == viewModel.ssidConfigurationBehavior?.lastExaminedWifiConfiguration) {
            Timber.d("onWifiStatusChange():  Network is same as last examined network.  Ignoring to prevent dialog nag.  status=%s", status)
            return
        }

        Timber.d("onWifiStatusChange():  Showing wrong network fragment dialog, status=%s", status)
        viewModel.ssidConfigurationBehavior?.lastExaminedWifiConfiguration = status
        showWrongNetworkFragment(status)
    }

    private fun onCorrectNetworkSelected() {
        TransferAnalyticsService.getInstance().sendTransferAnalytics(TransferAnalytics(
                "kwilt-setup",
                "join-perm-right-net").addResult(wifiManager.getCurrentConnectionInfo().toString()))

        Timber.d("onCorrectNetworkSelected():  Called")
        // After the behavior is told, the button stays hidden and the progress bar stays visible
        // until the next onResume resets them.
        viewModel.ssidConfigurationBehavior?.onWifiNetworkStatusChange(false)
        view?.findViewById<ProgressBar>(R.id.progress)?.visibility = View.VISIBLE
        view?.findViewById<AppCompatButton>(R.id.next)?.isEnabled = false
        view?.findViewById<AppCompatButton>(R.id.next)?.visibility = View.INVISIBLE
    }

    private fun showWrongNetworkFragment(status: KwiltWifiManager.WifiConnectionStatus) {
        TransferAnalyticsService.getInstance().sendTransferAnalytics(TransferAnalytics(
                "kwilt-setup",
                "join-perm-wrong-net").addResult(status.toString()))
        Timber.d("showWrongNetworkFragment():  Called, status=%s", status)
        // A new dialog instance is shown in the child fragment manager each time, carrying the
        // mismatching status.
        val fragment = JoinPermanentNetworkDialogFragment()
        fragment.show(status, childFragmentManager)
    }
}
