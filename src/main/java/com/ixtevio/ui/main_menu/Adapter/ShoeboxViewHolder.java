/*
 * Caches a row's icon, name and detail views; detail is the view with id txt_type, the id other
 * shoebox rows use for their type label.
 */
package com.ixtevio.ui.main_menu.Adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixtevio.sample.R;

public class ShoeboxViewHolder extends RecyclerView.ViewHolder {

    public ImageView icon;
    public TextView name;
    public TextView detail;

    public ShoeboxViewHolder(View itemView) {
        super(itemView);
        icon = itemView.findViewById(R.id.iv_icon);
        name = itemView.findViewById(R.id.txt_name);
        detail = itemView.findViewById(R.id.txt_type);
    }

}
