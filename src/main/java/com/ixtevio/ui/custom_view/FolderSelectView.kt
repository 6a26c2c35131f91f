/*
 * Builds one row of a folder-selection path by inflating a layout, showing an icon picked from the
 * entry type and the entry name, and hiding the divider line on the last entry. All setup runs
 * once in the constructor, so a row cannot be updated after it is created.
 */
package com.ixtevio.ui.custom_view

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.ixtevio.kwiltkit.domain.ShoeboxFileData
import com.ixtevio.sample.R

class FolderSelectView(context: Context, private val type: ShoeboxFileData.Type, private val name:String, private val isEnd: Boolean) : LinearLayout(context) {

    private val ivIcon: ImageView
    private val tvTille: TextView
    private val viewLine: View
    
    init {
        // The layout is inflated with a null root, so it is not attached yet. It is added as the
        // only child at the end of init, once its views have been filled.
        val view = inflate(context, R.layout.folder_select_view, null)
        // Views are looked up on the inflated layout before it is attached
        ivIcon = view.findViewById(R.id.iv_icon_folder)
        tvTille = view.findViewById(R.id.tv_title_folder)
        viewLine = view.findViewById(R.id.view_line)
        initComponents()
        addView(view)
    }

    private fun initComponents() {
        // Any other type leaves the layout's default icon in place.
        when(type){
            ShoeboxFileData.Type.SHOEBOX -> ivIcon.setImageResource(R.drawable.shoebox_on)
            ShoeboxFileData.Type.PARTITION -> ivIcon.setImageResource(R.drawable.ic_usb_drive)
            ShoeboxFileData.Type.FOLDER -> ivIcon.setImageResource(R.drawable.ic_folder)
            else -> {}
        }
        tvTille.text = name
        // Only the last entry hides its divider. Because isEnd is fixed at construction, the
        // visibility never has to be restored.
        if (isEnd) viewLine.visibility = View.GONE
    }

}
