package com.ixtevio.ui.main_menu.transferpreferences.model;

import com.ixtevio.kwiltkit.domain.ShoeboxData;
import com.ixtevio.sample.R;

/**
 * One drive partition of a shoebox in the destination list: the drive data plus the shoebox it
 * belongs to (name and account holder), whether it is the chosen destination, and the row style.
 */
public class PartitionItem extends ShoeboxData {
    private String parentName;
    private String parentAccountHolder;
    private boolean checked;
    private int style = 0;

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public String getParentAccountHolder() {
        return parentAccountHolder;
    }

    public void setParentAccountHolder(String parentAccountHolder) {
        this.parentAccountHolder = parentAccountHolder;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /** Style 1 (as ShoeboxItem.STYLE_WITH_HINT) selects the partition_new_item row. */
    public void setStyle(int style) {
        this.style = style;
    }

    @Override
    public int getLayoutResource() {
        return style == ShoeboxItem.STYLE_WITH_HINT ? R.layout.partition_new_item : R.layout.partition_item;
    }
}
