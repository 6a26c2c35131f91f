/*
 * Binds the view model's Wi-Fi list into data-bound rows, giving each row its position and the
 * view model, and reports the row whose radio button changed through a LiveData. The row count
 * follows the view model's list size, so that list must change before the adapter is notified.
 */
package com.ixtevio.ui.setup_new_device

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import com.ixtevio.sample.R
import com.ixtevio.sample.databinding.ItemWifiListBinding
import com.ixtevio.utils.IntWrapper

class WifiListAdapter(private val vm: DeviceSetupViewModel) : RecyclerView.Adapter<WifiListAdapter.WifiHolder>() {

    /**
     * Holds the position of the row whose radio button last changed, whether it became checked or
     * unchecked. Because postValue is used, observers receive it later on the main thread.
     */
    var currentSelection = MutableLiveData<Int>()

    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): WifiListAdapter.WifiHolder =
            WifiHolder(DataBindingUtil.inflate<ItemWifiListBinding>(LayoutInflater.from(group.context), R.layout.item_wifi_list, group, false))

    override fun getItemCount(): Int = vm.kwiltDeviceWifiList.size

    override fun onBindViewHolder(holder: WifiHolder, pos: Int) {
        holder.binding.holder = IntWrapper(pos)
        holder.binding.vm = vm
        holder.binding.executePendingBindings()
    }

    /**
     * RecyclerView calls this overload, and super forwards to the two-argument version, so data
     * binding runs first and the listeners are attached after it.
     */
    override fun onBindViewHolder(holder: WifiHolder, position: Int, payloads: MutableList<Any>) {
        super.onBindViewHolder(holder, position, payloads)
        holder.bind(position)
    }

    inner class WifiHolder(val binding: ItemWifiListBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: Int) {
            // Only the direct children of the row root are walked, and the root must be a
            // ConstraintLayout or the cast throws.
            for (i in 0..(itemView as ConstraintLayout).childCount - 1) {
                val view = (itemView as ConstraintLayout).getChildAt(i)
                if (view is RadioButton) {
                    // Each bind replaces the previous listener, so a recycled row reports its new
                    // position and not the one it had before.
                    view.setOnCheckedChangeListener { buttonView, isChecked ->
                        currentSelection.postValue(item)
                    }
                }
            }
        }


    }

}
