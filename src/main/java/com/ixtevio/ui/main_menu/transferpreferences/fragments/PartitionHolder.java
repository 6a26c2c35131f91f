package com.ixtevio.ui.main_menu.transferpreferences.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixtevio.sample.R;
import com.ixtevio.ui.main_menu.transferpreferences.model.PartitionItem;

/**
 * Row of one shoebox partition in the destination list: name, type and size, free space, a usage
 * bar with its percentage, and a check mark on the chosen destination. A tap chooses it.
 */
public class PartitionHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.tv_partition_name)
    TextView tvPartitionName;
    @BindView(R.id.tv_type)
    TextView tvType;
    @BindView(R.id.tv_status)
    TextView tvStatus;
    @BindView(R.id.ll_kwilt_capacity)
    View llCapacity;
    @BindView(R.id.v_percentage)
    View vPercentage;
    @BindView(R.id.tv_usage_percent)
    TextView tvUsagePercent;
    @BindView(R.id.cb_selected)
    CheckBox cbSelected;

    private final DestinationAdapter adapter;

    public PartitionHolder(DestinationAdapter destinationAdapter, View itemView) {
        super(itemView);
        adapter = destinationAdapter;
        ButterKnife.bind(this, itemView);
    }

    /**
     * Usage is used/total; the bar's width is that share of the capacity view's width, e.g. 30 GB
     * of 120 GB fills a quarter and shows "25 %".
     */
    public void bind(PartitionItem item) {
        tvPartitionName.setText(item.getName());
        String size = sizeText(item.getTotalVolumes());
        tvType.setText(item.getType() != null ? item.getType() + " - " + size : size);
        tvStatus.setText(sizeText(item.getTotalVolumes() - item.getUsageVolumes()) + " free");
        float usage = item.getTotalVolumes() > 0 ? (float) item.getUsageVolumes() / item.getTotalVolumes() : 0f;
        tvUsagePercent.setText((int) (usage * 100) + " %");
        llCapacity.post(() -> {
            ViewGroup.LayoutParams lp = vPercentage.getLayoutParams();
            lp.width = (int) (llCapacity.getWidth() * usage);
            vPercentage.setLayoutParams(lp);
        });
        cbSelected.setChecked(item.isChecked());
        cbSelected.setClickable(false);
        itemView.setOnClickListener(v -> adapter.itemClicked(item));
    }

    /** Bytes in GB with one decimal, e.g. 64,000,000,000 gives "59.6 GB". */
    private static String sizeText(long bytes) {
        return String.format(java.util.Locale.US, "%.1f GB", bytes / (1024f * 1024f * 1024f));
    }
}
