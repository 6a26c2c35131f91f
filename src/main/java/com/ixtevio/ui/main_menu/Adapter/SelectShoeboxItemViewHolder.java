/*
 * Holds the views of one shoebox selection row, looked up once when the holder is created so
 * binding code can set them through the public fields without repeated findViewById calls.
 */
package com.ixtevio.ui.main_menu.Adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixtevio.sample.R;

public class SelectShoeboxItemViewHolder extends RecyclerView.ViewHolder {
    public ImageView icon;
    public TextView name;
    public TextView type;
    public TextView rootName;
    public ImageView moreIcon;
    public LinearLayout layoutProgess;
    public View vPercentage;
    public TextView tvUsagePercent;

    /**
     * Each field is null if the inflated layout lacks the matching id, so the row layout passed in
     * must contain all eight views.
     */
    public SelectShoeboxItemViewHolder(View itemView) {
        super(itemView);

        icon = itemView.findViewById(R.id.iv_icon);
        name = itemView.findViewById(R.id.txt_name);
        type = itemView.findViewById(R.id.txt_type);
        moreIcon = itemView.findViewById(R.id.iv_more_icon);
        layoutProgess = itemView.findViewById(R.id.ll_kwilt_capacity);
        vPercentage = itemView.findViewById(R.id.v_percentage);
        tvUsagePercent = itemView.findViewById(R.id.tv_usage_percent);
        rootName = itemView.findViewById(R.id.txt_root_folder);
    }
}
