/*
 * Shows the setup screen's device list as a row of fixed-width cells, sized so that three fit
 * across the list, and lets the user pick one. The selection lives in the view model's
 * selectedDevice index. A tap writes that index and redraws every row, and binding reads it back
 * to choose icons and text styles. Items of type SHOEBOX that are already added and configured
 * refuse selection with an error dialog. Routers are recognised by type, and every other type is
 * drawn as a shoebox.
 */
package com.ixtevio.ui.setup_new_device

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import com.ixtevio.sample.R
import com.ixtevio.sample.databinding.ItemSetupDeviceListBinding
import com.ixtevio.utils.IntWrapper

internal class DeviceListAdapter(
    private val context: Context,
    private val vm: DeviceSetupViewModel,
    private val recyclerView: RecyclerView
) : RecyclerView.Adapter<DeviceListAdapter.DeviceHolder>() {

    private val ITEMS_PER_PAGE: Int = 3

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): DeviceHolder {
        val binding = DataBindingUtil.inflate<ItemSetupDeviceListBinding>(
            LayoutInflater.from(viewGroup.context),
            R.layout.item_setup_device_list,
            viewGroup,
            false
        )

        val recyclerViewWidth = viewGroup.width
        // If the list is 900 wide with 2 items, itemWidth is 300, visibleCount is 2, and
        // leftPadding is (900 - 600) / 2 = 150, which centres the two cells. With three or more
        // items, only the division remainder is left, halved.
        val visibleCount = if (itemCount < ITEMS_PER_PAGE) itemCount else ITEMS_PER_PAGE
        val itemWidth = recyclerViewWidth / ITEMS_PER_PAGE
        val leftPadding = (recyclerViewWidth - visibleCount * itemWidth) / 2

        // Only the left padding is set, on the list itself, each time a holder is created.
        recyclerView.setPadding(leftPadding, 0, 0, 0)

        //This for fixing item width to fit three per screen
        val layoutParams = binding.root.layoutParams
        layoutParams.width = itemWidth
        binding.root.layoutParams = layoutParams

        return DeviceHolder(binding)
    }

    override fun onBindViewHolder(viewHolder: DeviceHolder, position: Int) {
        // Runs the layout's bindings immediately, so the direct view changes below are applied on
        // top of them.
        viewHolder.binding.holder = IntWrapper(position)
        viewHolder.binding.vm = vm
        viewHolder.binding.executePendingBindings()

        val curItem = vm.deviceList[position]
        // The selected index is read once per bind, so rows only reflect a new selection after
        // they are rebound.
        val selectedPosition = vm.selectedDevice.get()

        viewHolder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Only items whose type is exactly SHOEBOX are blocked here, while the greyed
                // display below applies to every non-router type.
                if ("SHOEBOX" == curItem.type) {
                    if (curItem.isAdded && curItem.isConfigured) {
                        AlertDialog.Builder(context)
                            .setTitle(context.getString(R.string.error))
                            .setMessage(R.string.cannot_select_the_existing_shoebox)
                            .setPositiveButton(R.string.done, null)
                            .show()

                        return
                    }
                }

                vm.selectedDevice.set(position)
                // Rebinds every row so the previously selected one loses its highlight.
                notifyDataSetChanged()
            }
        })

        // Holders are recycled, so the colour, typeface and check icon are reset first. Otherwise
        // grey or italic styling from an earlier item would carry over. Router rows keep the
        // cleared check icon.
        viewHolder.binding.txtName.setTextColor(viewHolder.defaultTextColors)
        viewHolder.binding.txtName.typeface =
            Typeface.create(viewHolder.binding.txtName.typeface, Typeface.NORMAL)
        viewHolder.binding.ivCheckIcon.setController(null)

        // Everything that is not a compatible router is shown as a shoebox
        when {
            curItem.type != "COMPATIBLEROUTER" -> if (curItem.isAdded && curItem.isConfigured) {
                viewHolder.binding.ivIcon.setActualImageResource(R.drawable.shoebox_disabled)
                viewHolder.binding.ivCheckIcon.setActualImageResource(R.drawable.func_checkmark_grey)
                viewHolder.binding.txtName.setTypeface(
                    viewHolder.binding.txtName.typeface,
                    Typeface.ITALIC
                )
                viewHolder.binding.txtName.setTextColor(Color.parseColor("#818181"))
            } else if (position == selectedPosition) {
                viewHolder.binding.ivIcon.setActualImageResource(R.drawable.ic_icon_shoebox_on)
                viewHolder.binding.ivCheckIcon.setActualImageResource(R.drawable.func_plus_green)
                viewHolder.binding.txtName.setTypeface(
                    viewHolder.binding.txtName.typeface,
                    Typeface.BOLD_ITALIC
                )
            } else {
                viewHolder.binding.ivIcon.setActualImageResource(R.drawable.ic_icon_shoebox)
                viewHolder.binding.ivCheckIcon.setActualImageResource(R.drawable.func_plus_grey)
                viewHolder.binding.txtName.setTypeface(
                    viewHolder.binding.txtName.typeface,
                    Typeface.ITALIC
                )
            }

            else -> if (position == selectedPosition) {
                viewHolder.binding.ivIcon.setActualImageResource(R.drawable.router_on)
            } else {
                viewHolder.binding.ivIcon.setActualImageResource(R.drawable.router_off)
            }
        }

        viewHolder.binding.txtName.text = curItem.title
    }

    override fun getItemCount(): Int {
        return vm.deviceList.size
    }

    internal inner class DeviceHolder(val binding: ItemSetupDeviceListBinding) :
        RecyclerView.ViewHolder(binding.root) {
        /**
         * Captured at creation, before any bind changes the colour, so each bind can restore it.
         */
        val defaultTextColors = binding.txtName.textColors
    }
}
