/*
 * Shows the device picker. The fragment shares DeviceListViewModel with its host activity, binds
 * it to the layout and to the list adapter, and asks it to refresh the devices each time the view
 * is created. The view model closes the picker through the dismiss callback set here.
 */
package com.ixtevio.ui.play_to_kwilt

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.ixtevio.sample.R
import com.ixtevio.sample.databinding.FragmentSelectDeviceBinding
import org.koin.android.viewmodel.ext.android.sharedViewModel

class DeviceListFragment: Fragment() {
    private lateinit var binding: FragmentSelectDeviceBinding
    private val viewModel: DeviceListViewModel by sharedViewModel()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_select_device, container, false)

        // This is reassigned on each onCreateView, so the shared view model calls back into the
        // most recently created fragment.
        viewModel.dismiss = { finish() }

        binding.vm = viewModel
        // Lets LiveData-backed expressions in the layout update while this fragment is alive.
        binding.lifecycleOwner = this

        binding.deviceList.layoutManager = LinearLayoutManager(context)
        binding.deviceList.adapter = DeviceListAdapter(viewModel)

        viewModel.updateDeviceList()

        return binding.root
    }

    private fun finish() {
        // If fragmentManager is null, the removal is skipped and only the back press runs.
        val transaction = fragmentManager?.beginTransaction()
        transaction?.remove(this@DeviceListFragment)
        transaction?.commit()
        activity?.onBackPressed()
    }
}
