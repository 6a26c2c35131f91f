/*
 * Describes one storage device by vendor, product and total bytes, with its partitions as a list
 * of Drive. Every field except the selection flag has only a getter.
 */
package com.ixtevio.model;

import java.util.List;

public class Shoebox {
    long bytes_total;
    String vendor;
    String product;
    boolean isSelected;
    List<Drive> partitions;

    public long getBytes_total() {
        return bytes_total;
    }

    public String getVendor() {
        return vendor;
    }

    public String getProduct() {
        return product;
    }

    public List<Drive> getPartitions() {
        return partitions;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
