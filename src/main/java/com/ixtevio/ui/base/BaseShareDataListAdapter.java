/*
 * Shows share targets as cells built in code, each an icon above a label of at most two lines. The
 * caller passes the ResolveInfo array and a listener. onCreateViewHolder builds the views and
 * keeps them in Holder. onBindViewHolder fills them through the PackageManager taken from the
 * Context and wires the tap.
 */
package com.ixtevio.ui.base;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Grid of the apps that can take a share: each cell shows the app's icon and label, and a tap
 * hands its ResolveInfo to the listener.
 */
public class BaseShareDataListAdapter extends RecyclerView.Adapter<BaseShareDataListAdapter.Holder> {

    /** Told which share target was tapped. */
    public interface OnItemClickListener {
        void onItemClick(ResolveInfo info);
    }

    private final PackageManager packageManager;
    /**
     * Held as given, not copied; getItemCount and onBindViewHolder read it directly, so its length
     * sets the item count.
     */
    private final ResolveInfo[] items;
    private final OnItemClickListener listener;

    public BaseShareDataListAdapter(Context context, ResolveInfo[] items, OnItemClickListener listener) {
        this.packageManager = context.getPackageManager();
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        // 48 dp in pixels, truncated: at density 2.0 it is 96 px, which sizes the icon square and
        // gives a padding of 96 / 6 = 16 px.
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        LinearLayout cell = new LinearLayout(context);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        cell.setPadding(size / 6, size / 6, size / 6, size / 6);
        cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        ImageView icon = new ImageView(context);
        cell.addView(icon, new LinearLayout.LayoutParams(size, size));
        TextView label = new TextView(context);
        label.setGravity(Gravity.CENTER_HORIZONTAL);
        label.setMaxLines(2);
        cell.addView(label);
        return new Holder(cell, icon, label);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        ResolveInfo info = items[position];
        // Icon and label are loaded from the PackageManager on every bind, not cached.
        holder.icon.setImageDrawable(info.loadIcon(packageManager));
        holder.label.setText(info.loadLabel(packageManager));
        // The lambda captures this ResolveInfo, so the listener gets the app bound to the cell,
        // not a position looked up later.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(info));
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    public static class Holder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView label;

        Holder(LinearLayout cell, ImageView icon, TextView label) {
            super(cell);
            this.icon = icon;
            this.label = label;
        }
    }
}
