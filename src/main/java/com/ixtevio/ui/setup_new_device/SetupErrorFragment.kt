/*
 * Shows the setup failure screen, bound to the shared DeviceSetupViewModel, with one way forward:
 * its next button asks to go back to the method choice screen through the model's navigate value.
 */
package com.ixtevio.ui.setup_new_device

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import com.ixtevio.sample.R
import com.ixtevio.sample.databinding.FragmentSetupErrorBinding
import org.koin.android.viewmodel.ext.android.sharedViewModel
import timber.log.Timber

class SetupErrorFragment: Fragment() {
    private val viewModel: DeviceSetupViewModel by sharedViewModel()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Timber.d("Creating view: %s", javaClass.simpleName)
        val binding: FragmentSetupErrorBinding = DataBindingUtil.inflate(
            inflater, R.layout.fragment_setup_error, container, false
        )
        binding.vm = viewModel
        // The fragment does not navigate directly; writing the destination id into navigate is the
        // request to move.
        binding.next.setOnClickListener {
            Timber.d("view.next.onClick:  Clicked" )
            viewModel.navigate.value = R.id.setupMethodFragment
        }
        return binding.root
    }
}
