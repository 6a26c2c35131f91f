/*
 * Shows a dialog with an error message taken from its arguments, and on OK clears the SSID
 * configuration error held in the shared DeviceSetupViewModel.
 */
package com.ixtevio.ui.setup_new_device

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.ixtevio.sample.R
import com.ixtevio.ui.base.BaseDialog
import org.koin.android.viewmodel.ext.android.sharedViewModel
import timber.log.Timber

class ChooseWifiDialogFragment : BaseDialog() {
    private val viewModel: DeviceSetupViewModel by sharedViewModel()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return context?.let { context ->
            val message = arguments?.get("PARAM_0.BaseDialog") as String?

            Timber.d("onCreateDialog():  Showing alert.")

            // This return leaves onCreateDialog directly with the dialog that show() returns, so
            // the super fallback runs only when there is no context.
            return AlertDialog.Builder(context)
                .setTitle(R.string.choose_wifi_error_dialog_title)
                .setMessage(message)
                .setNegativeButton(R.string.OK) { _, _ ->
                    viewModel.ssidConfigurationBehavior?.apply {
                        // The error is cleared only when both the behavior and its error LiveData
                        // exist.
                        error?.postValue(null)
                    }
                }
                .show()
        } ?: super.onCreateDialog(savedInstanceState)
    }
}
