/*
 * Builds a dialog explaining why the current Wi-Fi connection does not look like the expected
 * permanent network. It compares the connection status argument with the SSID, IP and netmask from
 * the shared view model's configuration behavior. Each mismatch adds one item to an HTML list, and
 * a prompt to press OK follows the list.
 */
package com.ixtevio.ui.setup_new_device

import android.app.Dialog
import android.os.Build
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.core.text.HtmlCompat

import com.ixtevio.data.remote.KwiltWifiManager
import com.ixtevio.kwiltkit.domain.TransferAnalytics
import com.ixtevio.kwiltkit.domain.TransferAnalyticsService
import com.ixtevio.sample.R
import com.ixtevio.ui.base.BaseDialog
import com.ixtevio.utils.ipInNetwork

import org.koin.android.viewmodel.ext.android.sharedViewModel

import timber.log.Timber

class JoinPermanentNetworkDialogFragment : BaseDialog() {
    /**
     * Koin's sharedViewModel returns the instance scoped to the host activity, not one owned by
     * this dialog.
     */
    private val viewModel: DeviceSetupViewModel by sharedViewModel()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        context?.let { context ->
            val connectionStatus = arguments?.get("PARAM_0.BaseDialog") as KwiltWifiManager.WifiConnectionStatus?
            val expectedSsid = viewModel.ssidConfigurationBehavior?.expectedNewSsid
            val expectedIp = viewModel.ssidConfigurationBehavior?.expectedNewIp
            val expectedNetmask = viewModel.ssidConfigurationBehavior?.expectedNewNetmask
            Timber.d(
                "onCreateDialog():  connectionStatus=%s, expectedSsid='%s', expectedIp='%s', expectedNetmask='%s'",
                connectionStatus, expectedSsid, expectedIp, expectedNetmask
            )

            val problems = ArrayList<String>()
            // On Android versions after 7.1, "<unknown ssid>" is the placeholder reported when the
            // SSID cannot be read, and here it counts as a location-services problem. The else-if
            // then skips the SSID comparison, because the real name is unknown.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 && "<unknown ssid>" == connectionStatus?.ssid) {
                problems.add(resources.getString(R.string.join_permanent_network_problem_location_services))
            } else if (connectionStatus?.ssid != null && expectedSsid != null && connectionStatus.ssid != expectedSsid) {
                problems.add(resources.getString(R.string.join_permanent_network_problem_ssid_mismatch))
            }
            if (expectedIp != null && expectedNetmask != null) {
                // Runs only when both the expected IP and the netmask exist. A missing connection
                // status is checked as address 0.
                if(!ipInNetwork(connectionStatus?.ip ?: 0, expectedIp, expectedNetmask)) {
                    problems.add(resources.getString(R.string.join_permanent_network_problem_network_address_mismatch))
                }
            }

            val problemsStr = StringBuilder()
            // When there are no problems, a period and two spaces come before the prompt instead
            // of a list.
            if (problems.size > 0) {
                problemsStr.append("<ul>")
                for (problem in problems) {
                    problemsStr.append("<li>")
                        .append(problem)
                        .append("</li>")
                }
                problemsStr.append("</ul>")
            } else {
                problemsStr.append(".  ")
            }
            val ifSureMsg = resources.getString(R.string.join_permanent_network_problem_if_you_are_sure_press)
            val okText = resources.getString(R.string.OK)
            // The localized prompt is a format string that receives the OK button's label.
            problemsStr.append(String.format(ifSureMsg, okText))
            Timber.d("onCreateDialog():  Error message=\"%s\"", problemsStr.toString())

            // The compact HTML mode renders the list built above. Because show() is called on the
            // builder, the dialog is already displayed when it is returned.
            val dlg = AlertDialog.Builder(context)
                .setTitle(resources.getString(R.string.join_permanent_network_problem_we_dont_think_right_network))
                .setMessage(HtmlCompat.fromHtml(problemsStr.toString(), HtmlCompat.FROM_HTML_MODE_COMPACT))
                .setPositiveButton(R.string.OK) { _, _ ->
                    TransferAnalyticsService.getInstance()
                        .sendTransferAnalytics(
                            TransferAnalytics(
                                "kwilt-setup", "join-perm-wrong-net-override"
                            )
                                .addResult(problemsStr.toString())
                        )
                    // OK first sends the full problem text as analytics, then passes false to the
                    // behavior's status handler, which is skipped when the behavior is null. Retry
                    // has no listener and only closes the dialog.
                    viewModel.ssidConfigurationBehavior?.onWifiNetworkStatusChange(false)
                }
                .setNegativeButton(R.string.Retry, null)
                .show()

            if (dlg != null) {
                return dlg
            }
        }

        return super.onCreateDialog(savedInstanceState)
    }

}
