/*
 * Shows the last step of device setup: it inflates a data-bound layout and hands it the
 * DeviceSetupViewModel shared across the setup screens, so the layout reads the state earlier
 * steps wrote.
 */
package com.ixtevio.ui.setup_new_device

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import com.ixtevio.sample.R
import com.ixtevio.sample.databinding.FragmentSetupDeviceFinishBinding
import org.koin.android.viewmodel.ext.android.sharedViewModel
import timber.log.Timber

class SetupDeviceFinishFragment: Fragment() {
    /**
     * sharedViewModel scopes the model to the host activity, so all setup fragments hold the same
     * instance.
     */
    private val viewModel: DeviceSetupViewModel by sharedViewModel()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Timber.d("Creating view: %s", javaClass.simpleName)
        val binding: FragmentSetupDeviceFinishBinding = DataBindingUtil.inflate(
            inflater, R.layout.fragment_setup_device_finish, container, false)
        binding.vm = viewModel
        return binding.root
    }

}
