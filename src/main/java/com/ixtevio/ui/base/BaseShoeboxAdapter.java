/*
 * Keeps a list of MediaSource shoeboxes and one selected position, where -1 means none. addItems
 * and setSelectedItem change that state and redraw every row. onBindViewHolder lights the icon
 * only for the row equal to the selected position and turns a tap into setSelectedItem. Cells are
 * built in code, and the holder is given the whole cell.
 */
package com.ixtevio.ui.base;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtevio.kwiltkit.mediasources.MediaSource;
import com.ixtevio.sample.R;
import com.ixtevio.ui.main_menu.Adapter.ShoeboxTransferPhotoItemViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal picker of the user's shoeboxes: one icon and name per shoebox, a tap selects it and
 * the selected one is shown lit. getSelectedShoebox gives the choice to the transfer screens.
 */
public class BaseShoeboxAdapter extends RecyclerView.Adapter<ShoeboxTransferPhotoItemViewHolder> {
    private final Context context;
    private final List<MediaSource> items = new ArrayList<>();
    /**
     * An index into items, where -1 means no selection; setSelectedItem stores any value without
     * checking its range.
     */
    private int selected = -1;

    public BaseShoeboxAdapter(Context context) {
        this.context = context;
    }

    /** Replaces the list with these shoeboxes; the selection is cleared. */
    public void addItems(List<MediaSource> shoeboxes) {
        items.clear();
        items.addAll(shoeboxes);
        selected = -1;
        notifyDataSetChanged();
    }

    public void setSelectedItem(int position) {
        selected = position;
        // A full refresh rebinds every row, so the old highlight goes off and the new one lights
        // in the same pass.
        notifyDataSetChanged();
    }

    /** The selected shoebox, or the first one when none is selected (null for an empty list). */
    public MediaSource getSelectedShoebox() {
        if (items.isEmpty()) return null;
        // Out-of-range selections fall back to index 0: with three items, a selection of -1 or 5
        // both give the first shoebox.
        return items.get(selected >= 0 && selected < items.size() ? selected : 0);
    }

    @NonNull
    @Override
    public ShoeboxTransferPhotoItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // 64 dp in pixels: at density 3.0 this is 192 px, giving a padding of 192 / 8 = 24 px.
        int size = (int) (64 * context.getResources().getDisplayMetrics().density);
        LinearLayout cell = new LinearLayout(context);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        cell.setPadding(size / 8, size / 8, size / 8, size / 8);
        cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        ImageView image = new ImageView(context);
        image.setId(R.id.image_shoebox);
        cell.addView(image, new LinearLayout.LayoutParams(size, size));
        TextView text = new TextView(context);
        text.setId(R.id.textview_shoebox);
        text.setGravity(Gravity.CENTER_HORIZONTAL);
        cell.addView(text);
        return new ShoeboxTransferPhotoItemViewHolder(cell);
    }

    @Override
    public void onBindViewHolder(@NonNull ShoeboxTransferPhotoItemViewHolder holder, int position) {
        MediaSource shoebox = items.get(position);
        holder.imageView.setImageResource(position == selected
                ? R.drawable.ic_icon_shoebox_on : R.drawable.ic_icon_shoebox);
        holder.textView.setText(shoebox.getFriendlyName());
        // The position is read at tap time, not bind time, so it follows moved rows. RecyclerView
        // gives -1 for a row with no position, and that clears the selection.
        holder.itemView.setOnClickListener(v -> setSelectedItem(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
