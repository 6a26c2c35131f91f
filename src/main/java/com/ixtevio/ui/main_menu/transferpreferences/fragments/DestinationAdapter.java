/*
 * Shows shoebox and partition items together in one flat RecyclerView list. Each item's layout
 * resource id serves as its view type, so both holder creation and binding choose a holder by
 * layout. Partition layouts get a PartitionHolder; the shoebox hint layout gets a
 * ShoeboxHintHolder, and every other layout gets a ShoeboxHolder. When a partition is chosen,
 * itemClicked makes it the only checked partition, redraws the list and passes it on to the
 * registered OnItemClicked listener.
 */
package com.ixtevio.ui.main_menu.transferpreferences.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ixtevio.kwiltkit.domain.PhotoStreamResourceProvider;
import com.ixtevio.sample.R;
import com.ixtevio.ui.main_menu.transferpreferences.model.PartitionItem;
import com.ixtevio.ui.main_menu.transferpreferences.model.ShoeboxItem;

import java.util.ArrayList;
import java.util.List;

public class DestinationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Holds shoeboxes and partitions mixed in display order; setGroups refills this same list
     * instance rather than replacing it.
     */
    private ArrayList<PhotoStreamResourceProvider> groups = new ArrayList<>();
    private OnItemClicked onItemClickedListener = null;
    private PartitionItem partitionSelected = null;

    void setPartitionSelected(PartitionItem partitionSelected) {
        this.partitionSelected = partitionSelected;
    }

    PartitionItem getPartitionSelected() {
        return partitionSelected;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is itself a layout resource id, so it is inflated directly. Both partition
        // layouts share PartitionHolder, and any layout not listed falls back to ShoeboxHolder.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        RecyclerView.ViewHolder viewholder = null;
            switch (viewType) {
            case R.layout.shoebox_hint_item:
                viewholder = new ShoeboxHintHolder(this, view);
                break;
            case R.layout.partition_item:
                viewholder = new PartitionHolder(this, view);
                break;
                case R.layout.partition_new_item:
                    viewholder = new PartitionHolder(this, view);
                    break;
            default:
                viewholder = new ShoeboxHolder(this, view);
        }
        return viewholder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Each cast assumes an item's class matches the layout it reports; a ShoeboxItem reporting
        // partition_item would throw ClassCastException here.
        switch (holder.getItemViewType()) {
            case R.layout.shoebox_hint_item:
                ((ShoeboxHintHolder) holder).bind((ShoeboxItem) groups.get(position));
                break;
            case R.layout.partition_item:
                ((PartitionHolder) holder).bind((PartitionItem) groups.get(position));
                break;
            case R.layout.partition_new_item:
                ((PartitionHolder) holder).bind((PartitionItem) groups.get(position));
                break;
            default:
                ((ShoeboxHolder) holder).bind((ShoeboxItem) groups.get(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // For a list [shoebox A, partition A1], the view types are A's own layout id and then
        // whatever layout A1 reports, for example partition_item.
        return groups.get(position).getLayoutResource();
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    /**
     * Returns the live backing list, not a copy, so a caller that changes it must notify the
     * adapter itself.
     */
    public List<PhotoStreamResourceProvider> getGroups() {
        return groups;
    }

    public void setGroups(List<PhotoStreamResourceProvider> objects) {
        groups.clear();
        groups.addAll(objects);
        notifyDataSetChanged();
    }

    /**
     * Does not notify the RecyclerView; the caller must trigger a redraw itself.
     */
    public void clear() {
        groups.clear();
    }

    public void setOnItemClickedListener(OnItemClicked onItemClickedListener) {
        this.onItemClickedListener = onItemClickedListener;
    }

    /**
     * A partition matches only when both its parent name and its name are equal, so same-named
     * partitions on different shoeboxes stay distinct. Shoebox rows are skipped and keep their
     * state. The listener is called after the redraw, and only if one has been set.
     */
    public void itemClicked(PartitionItem partitionItem) {
        for (PhotoStreamResourceProvider group : groups) {
            if (group.getLayoutResource() == R.layout.partition_item ||
                    group.getLayoutResource() == R.layout.partition_new_item) {
                PartitionItem item = (PartitionItem) group;
                if (item.getParentName().equals(partitionItem.getParentName()) && item.getName().equals(partitionItem.getName())) {
                    item.setChecked(true);
                } else {
                    item.setChecked(false);
                }
            }
        }
        notifyDataSetChanged();
        if (onItemClickedListener != null) {
            onItemClickedListener.onItemClicked(partitionItem);
        }
    }

    interface OnItemClicked {
        void onItemClicked(PartitionItem item);
    }
}
