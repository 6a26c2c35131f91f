/*
 * Shows the shared DeviceListViewModel's allDevices in a RecyclerView, with one data-bound row per
 * device.
 */
package com.ixtevio.ui.play_to_kwilt

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import com.ixtevio.sample.R
import com.ixtevio.sample.databinding.ItemSelectDeviceBinding

class DeviceListAdapter(private val viewModel: DeviceListViewModel) :
    RecyclerView.Adapter<DeviceListAdapter.DeviceHolder>() {

    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): DeviceHolder {
        // attachToRoot is false because the RecyclerView attaches the row view itself.
        return DeviceHolder(DataBindingUtil.inflate<ItemSelectDeviceBinding>(
            LayoutInflater.from(group.context),
            R.layout.item_select_device,
            group,
            false))
    }

    override fun onBindViewHolder(holder: DeviceHolder, pos: Int) {
        // Every row also gets the shared view model.
        holder.binding.device = viewModel.allDevices[pos]
        holder.binding.vm = this.viewModel
    }

    override fun getItemCount(): Int {
        // The count is read from allDevices on each call, and the pos in onBindViewHolder indexes
        // that same list.
        return this.viewModel.allDevices.size
    }

    /**
     * Keeps the binding so that onBindViewHolder can set row variables directly.
     */
    inner class DeviceHolder(val binding: ItemSelectDeviceBinding)
        : RecyclerView.ViewHolder(binding.root)
}
