/*
 * Shows the final step of device setup, binding the activity-scoped DeviceSetupViewModel to its
 * layout and offering buttons that leave the setup flow. The preferences and exit buttons each
 * start another activity with FLAG_ACTIVITY_CLEAR_TOP and then finish the current activity. The
 * Wi-Fi button instead opens a web view for the detected product key and leaves this screen in
 * place.
 */
package com.ixtevio.ui.setup_new_device

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStoreOwner

import com.ixtevio.sample.R
import com.ixtevio.sample.databinding.FragmentSetupCongratulationsBinding
import com.ixtevio.ui.main.MainActivity
import com.ixtevio.ui.main_menu.Activity.WebViewActivity
import com.ixtevio.ui.main_menu.transferpreferences.TransferSettingsActivity

import org.koin.android.viewmodel.ext.android.viewModelByClass
import org.koin.core.parameter.emptyParameterDefinition

import timber.log.Timber

class CongratulationsFragment : Fragment() {

    private val viewModel by viewModelByClass(DeviceSetupViewModel::class, null, null, { this.activity as ViewModelStoreOwner }, emptyParameterDefinition())
    /**
     * Stays null if inflation yields no binding, in which case onCreateView returns null and the
     * click handlers are never set.
     */
    private var binding: FragmentSetupCongratulationsBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Timber.d("Creating view: %s", javaClass.simpleName)

        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_setup_congratulations, container, false)

        // Gives the layout's binding expressions access to the shared setup view model.
        binding?.vm = viewModel

        binding?.goToPrefs?.setOnClickListener {
            val intent = Intent(activity as Context, TransferSettingsActivity::class.java)

            // Asks the preferences screen to show its done option, and CLEAR_TOP drops any
            // activities above an existing instance.
            intent.putExtra("TransferSettingsActivity.SHOW_DONE", true)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

            startActivity(intent)

            // Finishing removes the setup activity so back navigation does not return to it.
            activity?.finish()
        }

        binding?.exit?.setOnClickListener {
            val intent = Intent(activity as Context, MainActivity::class.java)

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

            startActivity(intent)

            activity?.finish()
        }

        binding?.btnChooseWifi?.setOnClickListener {
            val intent = Intent(activity as Context, WebViewActivity::class.java)
            var LOAD_FILE = 2
            intent.putExtra("loadFile", LOAD_FILE)
            intent.putExtra("editAction", "edit_wifi")
            // Passes the product key detected during setup so the web view can act on this device.
            intent.putExtra("productKey", viewModel.detectedProductKey)
            startActivity(intent)
        }

        return binding?.root
    }

    override fun onResume()
    {
        super.onResume()
        // hide button to change wifi
        binding?.btnChooseWifi?.visibility = View.GONE
    }
}
