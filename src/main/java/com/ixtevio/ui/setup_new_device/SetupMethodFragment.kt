/*
 * Lets the user pick how to set up a new device: Ethernet, already connected, or Wi-Fi. Each
 * choice sends an analytics event, stores a ConfigurationMode on the shared DeviceSetupViewModel,
 * then writes a destination id to navigate. The Wi-Fi path also resets wireless discovery, and on
 * Android 10 and newer it first shows a warning dialog whose negative button is the only way on.
 * On resume the model's monitoring flag is cleared.
 */
package com.ixtevio.ui.setup_new_device

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import com.ixtevio.kwiltkit.domain.TransferAnalytics
import com.ixtevio.kwiltkit.domain.TransferAnalyticsService
import com.ixtevio.sample.R
import org.koin.android.viewmodel.ext.android.sharedViewModel
import timber.log.Timber

class SetupMethodFragment : Fragment() {
    private val viewModel: DeviceSetupViewModel by sharedViewModel()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Timber.d("Creating view: %s", javaClass.simpleName)
        val view: View = inflater.inflate(R.layout.fragment_setup_method, container, false)
        view.findViewById<AppCompatButton>(R.id.btn_choose_eth).apply {
            setOnClickListener {
                TransferAnalyticsService.getInstance().sendTransferAnalytics(
                    TransferAnalytics("kwilt-setup", "new-eth", "android")
                )
                // The mode is stored before navigate is set, because setting a LiveData value
                // dispatches to active observers at once.
                viewModel.configurationMode = ConfigurationMode.ETHERNET
                viewModel.navigate.value = R.id.setupDeviceEthFragment
            }
        }
        view.findViewById<AppCompatButton>(R.id.btn_choose_already_connected).apply {
            setOnClickListener {
                TransferAnalyticsService.getInstance().sendTransferAnalytics(
                    TransferAnalytics("kwilt-setup", "new-ac", "android")
                )
                // Already connected reuses the Ethernet screen; only configurationMode tells the
                // two paths apart.
                viewModel.configurationMode = ConfigurationMode.ALREADYCONNECTED
                viewModel.navigate.value = R.id.setupDeviceEthFragment
            }
        }

        view.findViewById<AppCompatButton>(R.id.btn_choose_wifi).apply {
            setOnClickListener {
                // API level 29 is Android 10; earlier versions skip the warning and start at once.
                if (Build.VERSION.SDK_INT < 29) {
                    startWirelessConfiguration()
                } else {
                    // On Android 10+ warn the user before starting the wireless setup
                    this@SetupMethodFragment.context?.let { ctx ->
                        val builder = AlertDialog.Builder(ctx)
                        builder.setTitle(
                            this@SetupMethodFragment.resources.getString(R.string.wifi_setup_on_android_10)
                        ).setMessage(
                                HtmlCompat.fromHtml(
                                    this@SetupMethodFragment.resources.getString(R.string.wifi_setup_on_android_10_alternate_instruction),
                                    HtmlCompat.FROM_HTML_MODE_COMPACT
                                )
                                ).setPositiveButton(R.string.OK, null)
                            .setNegativeButton(R.string.try_anyways) { _, _ ->
                                startWirelessConfiguration()
                            }.show()
                    }
                }
            }
        }
        return view
    }

    private fun startWirelessConfiguration() {
        TransferAnalyticsService.getInstance()
            .sendTransferAnalytics(TransferAnalytics("kwilt-setup", "new-wifi", "android"))
        viewModel.configurationMode = ConfigurationMode.WIRELESS
        // Reset happens before navigating, so the pre-discovery screen does not start from an
        // earlier run's discovery state.
        viewModel.resetWirelessDiscovery()
        viewModel.navigate.value = R.id.preDiscoveryFragment
    }

    override fun onResume() {
        super.onResume()
        // This runs each time the screen becomes visible again, including after backing out of a
        // later step, so monitoring is off while the user is choosing a method.
        viewModel.monitoring = false
    }
}
