/*
 * Binds a non-swipeable section header in the photo stream list, showing a PhotoStreamHeaderItem's
 * title in the view that ButterKnife binds at construction.
 */
package com.ixtevio.ui.main_menu.Adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixtevio.kwiltkit.domain.PhotoStreamHeaderItem;
import com.ixtevio.kwiltkit.domain.PhotoStreamResourceProvider;
import com.ixtevio.sample.R;

public class PhotoStreamHeaderItemViewHolder extends BasePhotoStreamItemViewHolder {
    @BindView(R.id.ms_group_name)
    TextView titleText;
    private PhotoStreamHeaderItem item;

    public PhotoStreamHeaderItemViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

    public void init(PhotoStreamResourceProvider item) {
        // The cast requires a header item, which the adapter passes only for the header layout's
        // view type.
        this.item = (PhotoStreamHeaderItem)item;
        titleText.setText(this.item.getTitle());
    }

    @Override
    public boolean isSwipeAble() {
        return false;
    }
}
