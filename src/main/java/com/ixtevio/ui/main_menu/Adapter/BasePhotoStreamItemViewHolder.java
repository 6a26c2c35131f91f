/*
 * Common base for the photo stream's row holders; each subclass states through isSwipeAble whether
 * its row may be swiped.
 */
package com.ixtevio.ui.main_menu.Adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BasePhotoStreamItemViewHolder extends RecyclerView.ViewHolder {
    public BasePhotoStreamItemViewHolder(View itemView) {
        super(itemView);
    }

    public abstract boolean isSwipeAble();
}
