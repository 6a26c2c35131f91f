/*
 * Holds one storage partition's free and total byte counts and its filesystem and partition
 * labels, exposed only through getters. It also has a selection flag, which is the one field with
 * a setter.
 */
package com.ixtevio.model;

public class Drive {
    /**
     * Longs keep byte counts above 2 GiB from overflowing.
     */
    long bytes_free;
    long bytes_total;

    String custom_upload_dir;
    String filesystem_label;
    String filesystem_type;
    String partition_label;

    boolean isSelected;

    public String getCustom_upload_dir() {
        return custom_upload_dir;
    }

    public String getFilesystem_type() {
        return filesystem_type;
    }

    public long getBytes_free() {
        return bytes_free;
    }

    public long getBytes_total() {
        return bytes_total;
    }

    public String getFilesystem_label() {
        return filesystem_label;
    }

    public String getPartition_label() {
        return partition_label;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
