/*
 * Caches the icon, name, type, more-icon and selection checkbox views of an explorer list row,
 * found once by id in the constructor so an adapter can bind rows without repeated lookups.
 */
package com.ixtevio.ui.main_menu.Adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixtevio.sample.R;

public class ShoeboxExplorerItemViewHolder extends RecyclerView.ViewHolder {

    public ImageView icon;
    public TextView name;
    public TextView type;
    public ImageView moreIcon;
    public CheckBox cbSelected;

    public ShoeboxExplorerItemViewHolder(View itemView) {
        super(itemView);
        icon = itemView.findViewById(R.id.iv_icon);
        name = itemView.findViewById(R.id.txt_name);
        type = itemView.findViewById(R.id.txt_type);
        moreIcon = itemView.findViewById(R.id.iv_more_icon);
        // findViewById returns null for an id the inflated layout lacks, so this holder needs a
        // layout that has all five.
        cbSelected = itemView.findViewById(R.id.cb_selected);
    }
}
