/*
 * Holds the icon, check icon and name views of a discovery list row, each found once by id when
 * the holder is built so binding code can set them directly.
 */
package com.ixtevio.ui.main_menu.Adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixtevio.sample.R;

public class ShoeboxDiscoveryItemViewHolder extends RecyclerView.ViewHolder {

    public ImageView icon;
    public ImageView checkIcon;
    public TextView name;

    public ShoeboxDiscoveryItemViewHolder(View itemView) {
        super(itemView);
        icon = itemView.findViewById(R.id.iv_icon);
        checkIcon = itemView.findViewById(R.id.iv_check_icon);
        name = itemView.findViewById(R.id.txt_name);
    }
}
