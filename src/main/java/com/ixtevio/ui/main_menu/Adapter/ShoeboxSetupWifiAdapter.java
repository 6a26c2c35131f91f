/*
 * Lists Wi-Fi network names and tracks one selected row. Clicking a row stores its position in
 * selectedIndex, informs the registered listener, then rebinds the whole list so the old row loses
 * and the new row gains the highlighted icon, bold text and half-transparent background.
 * updateSources takes the list on first use and afterwards appends only names not already present.
 */
package com.ixtevio.ui.main_menu.Adapter;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtevio.sample.R;

import java.util.List;

public class ShoeboxSetupWifiAdapter extends RecyclerView.Adapter<WifiItemViewHolder> {

    private List<String> items;
    /**
     * -1 means nothing is selected; getSelectedItem then returns null.
     */
    private int selectedIndex = -1;
    private OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public List<String> getItems() {
        return items;
    }

    public String getSelectedItem() {
        String selectedItem = null;
        // Any failure here, such as the -1 index or a list not yet set, is swallowed and yields
        // null.
        try {
            selectedItem = items.get(selectedIndex);
        } catch (Exception e) {}
        return selectedItem;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    @NonNull
    @Override
    public WifiItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_wifi_list, parent, false);
        return new WifiItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull WifiItemViewHolder holder, int position) {
        String item = items.get(position);
        holder.setIsRecyclable(false);
        holder.itemView.setOnClickListener(view -> {
            // Uses the position captured at bind time; notifyDataSetChanged then rebinds every
            // row, giving each a fresh listener and highlight.
            selectedIndex = position;
            if (listener != null) {
                listener.onClick(this, view, position);
            }
            notifyDataSetChanged();
        });
        // Both branches set icon, typeface and background, so no styling from a previously
        // selected row is left behind.
        if (selectedIndex == position) {
            holder.icon.setImageResource(R.drawable.wifi_icon_on);
            holder.wifiNameText.setTypeface(holder.wifiNameText.getTypeface(), Typeface.BOLD);
            Drawable d = ResourcesCompat.getDrawable(holder.itemView.getResources(), R.drawable.button_rounded_main_white_background, null);
            if (d != null)
                d.setAlpha(128);
            holder.wrapper.setBackground(d);

        } else {
            holder.icon.setImageResource(R.drawable.wifi_icon);
            holder.wifiNameText.setTypeface(holder.wifiNameText.getTypeface(), Typeface.NORMAL);
            holder.wrapper.setBackgroundColor(Color.TRANSPARENT);
        }
        holder.wifiNameText.setText(item);
    }

    @Override
    public int getItemCount() {
        // A list not yet supplied counts as empty.
        if (items == null)
            return 0;
        else
            return items.size();
    }

    /**
     * The first call keeps the caller's list itself, so later appends go into that list and need
     * it to accept add; any exception, including a null newItems on a later call, is swallowed and
     * skips the redraw.
     */
    public void updateSources(List<String> newItems) {
        try {
            if (items == null)
                items = newItems;
            else {
                // add only the sources not already listed
                for (String item : newItems) {
                    // Scans the current list for each new name, n×m comparisons; a name repeated
                    // within newItems is added once, as its first copy is already listed when the
                    // second is checked.
                    boolean exists = false;
                    for (String oldItem : items) {
                        if (item.equals(oldItem))
                            exists = true;
                    }
                    if (!exists)
                        items.add(item);
                }
            }
            notifyDataSetChanged();
        } catch (Exception e) {

        }
    }

    /**
     * Called after selectedIndex has been updated, with the adapter, the clicked row view and its
     * position.
     */
    public interface OnItemClickListener {
        void onClick(RecyclerView.Adapter<?> adapter, View v, int position);
    }
}
