/*
 * Binds a drive partition tile: a title, a line with the title and volume count, a coloured usage
 * bar and a whole-number usage percentage. init sets the text and the bar colour at once. It then
 * waits for the next global layout to size the bar, because the parent's width is not known until
 * the parent is laid out. A tap reports the group to the stored listener.
 */
package com.ixtevio.kwiltkit.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.ixtevio.kwiltkit.R;
import com.ixtevio.kwiltkit.index.IndexItem;

 class KeyGroupPartitionTileViewHolder extends KwiltViewHolder {
    private TextView name;
    private TextView type;
    private View vPercentage;
    private TextView tvUsagePercent;
    private float usagePercent;
    private ItemSelectionListener itemSelectionListener;

    KeyGroupPartitionTileViewHolder(View itemView, Context context,int filterType) {
        super(itemView);
        this.context = context;
        this.filterType = filterType;
        name = (TextView) itemView.findViewById(R.id.txt_name);
        type = (TextView) itemView.findViewById(R.id.txt_type);
        vPercentage = itemView.findViewById(R.id.v_percentage);
        tvUsagePercent = (TextView) itemView.findViewById(R.id.tv_usage_percent);
    }

    public void init(final IndexItem indexItem, ItemSelectionListener itemSelectionListener) {
        // The click handler reads the listener field when clicked, so the assignment below still
        // takes effect; a null listener makes taps do nothing.
        itemView.setOnClickListener(view -> {
            if (KeyGroupPartitionTileViewHolder.this.itemSelectionListener != null) {
                KeyGroupPartitionTileViewHolder.this.itemSelectionListener.onGroupSelected(indexItem, view);
            }
        });
        this.itemSelectionListener = itemSelectionListener;
        this.name.setText(indexItem.getTitle());
        String typeText = indexItem.getTitle() + " " + indexItem.getTotalVolumes();
        this.type.setText(typeText);

        usagePercent = indexItem.getUsagePercent();
        // Below 0.5 the bar is green, from 0.5 up to just under 0.75 it is yellow, and at 0.75 or
        // more it is orange; 0.6 gives yellow.
        if (usagePercent < .5f) {
            vPercentage.setBackgroundResource(R.drawable.drive_volume_green_background);
        } else if (usagePercent < .75f) {
            vPercentage.setBackgroundResource(R.drawable.drive_volume_yellow_background);
        } else {
            vPercentage.setBackgroundResource(R.drawable.drive_volume_orange_background);
        }
        ViewTreeObserver vto = vPercentage.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the width is set once per bind and not on every later layout
                // pass; a parent 500 px wide at 0.6 usage gives a 300 px bar.
                vPercentage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                ViewGroup parent = (ViewGroup) vPercentage.getParent();
                int usageWidth = (int) (parent.getWidth() * usagePercent);
                ViewGroup.LayoutParams percentageLayoutParams = vPercentage.getLayoutParams();
                percentageLayoutParams.width = usageWidth;
                vPercentage.setLayoutParams(percentageLayoutParams);
            }
        });
        // The cast truncates, so 0.756 shows as "75 %".
        String percentText = (int) (usagePercent * 100) + " %";
        tvUsagePercent.setText(percentText);
    }
}
