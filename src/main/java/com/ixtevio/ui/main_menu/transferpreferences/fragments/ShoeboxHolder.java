/*
 * Shows only a ShoeboxItem's title in a recycler row and, unlike ShoeboxHintHolder, has no
 * subtitle view.
 */
package com.ixtevio.ui.main_menu.transferpreferences.fragments;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixtevio.sample.R;
import com.ixtevio.ui.main_menu.transferpreferences.model.ShoeboxItem;

public class ShoeboxHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.tv_shoebox_name)
    TextView tvShoeboxName;



    public ShoeboxHolder(DestinationAdapter destinationAdapter,View itemView) {
        super(itemView);
        // Fills tvShoeboxName from itemView, which bind relies on before it calls setText.
        ButterKnife.bind(this, itemView);
    }

    public void bind(ShoeboxItem item) {
        tvShoeboxName.setText(item.getTitle());
    }

}
