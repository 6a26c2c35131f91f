/*
 * Holds the wrapper, name and icon views of a Wi-Fi list row; ButterKnife.bind in the constructor
 * fills the annotated fields, which stay non-private so the binding class can assign them.
 */
package com.ixtevio.ui.main_menu.Adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import ly.kite.R;

public class WifiItemViewHolder extends RecyclerView.ViewHolder {

    @BindView(com.ixtevio.sample.R.id.wrapper)
    LinearLayout wrapper;
    @BindView(com.ixtevio.sample.R.id.wifi_name_text)
    TextView wifiNameText;
    /**
     * This id comes from the ly.kite R class, unlike the other two.
     */
    @BindView(R.id.icon)
    ImageView icon;

    public WifiItemViewHolder(@NonNull View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }
}
