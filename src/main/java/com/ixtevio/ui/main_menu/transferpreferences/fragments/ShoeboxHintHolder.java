/*
 * Shows a ShoeboxItem's title and subtitle in a recycler row that has two text views.
 */
package com.ixtevio.ui.main_menu.transferpreferences.fragments;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixtevio.sample.R;
import com.ixtevio.ui.main_menu.transferpreferences.model.ShoeboxItem;

public class ShoeboxHintHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.tv_shoebox_name)
    TextView tvShoeboxName;
    @BindView(R.id.tv_shoebox_hint)
    TextView tvShoeboxHint;



    public ShoeboxHintHolder(DestinationAdapter destinationAdapter,View itemView) {
        super(itemView);
        // This call fills both text fields from itemView, so bind only works after construction
        // has finished.
        ButterKnife.bind(this, itemView);
    }

    /**
     * Reads getTitle and getSubtitle straight from item, so item must not be null.
     */
    public void bind(ShoeboxItem item) {
        tvShoeboxName.setText(item.getTitle());
        tvShoeboxHint.setText(item.getSubtitle());
    }

}
