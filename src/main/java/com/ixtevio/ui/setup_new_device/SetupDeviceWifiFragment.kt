/*
 * Shows the Wi-Fi setup step by inflating a data-bound layout and binding it to the
 * activity-scoped DeviceSetupViewModel that the other setup fragments share, so the layout takes
 * its content from that model.
 */
package com.ixtevio.ui.setup_new_device

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import com.ixtevio.sample.R
import com.ixtevio.sample.databinding.FragmentSetupDeviceByWifiBinding
import org.koin.android.viewmodel.ext.android.sharedViewModel
import timber.log.Timber

class SetupDeviceWifiFragment : Fragment() {
    private val viewModel: DeviceSetupViewModel by sharedViewModel()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Timber.d("Creating view: %s", javaClass.simpleName)
        // Inflating with attachToParent false leaves attaching to the fragment manager, which adds
        // the returned root itself.
        val binding: FragmentSetupDeviceByWifiBinding = DataBindingUtil.inflate(
            inflater, R.layout.fragment_setup_device_by_wifi, container, false
        )
        binding.vm = viewModel
        return binding.root
    }
}
