/*
 * Describes one device found during discovery: display title, product key and IP address, plus
 * mutable added and configured flags and a type string. The constructor always starts the type as
 * SHOEBOX. setType can replace it with COMPATIBLEROUTER or any other string. Both flags start
 * false until set.
 */
package com.ixtevio.kwiltkit.domain;

import com.ixtevio.kwiltkit.R;

public class ShoeboxDiscoveryItem implements PhotoStreamResourceProvider {
    /**
     * The two type values this class defines. The constructor picks SHOEBOX.
     */
    public static final String COMPATIBLEROUTER = "COMPATIBLEROUTER";
    public static final String SHOEBOX = "SHOEBOX";
    private String title;
    private String productKey;
    private String ipAddress;
    private boolean isAdded;
    private boolean isConfigured;
    private String type;

    public ShoeboxDiscoveryItem(String title, String productKey, String ipAddress) {
        this.title = title;
        this.productKey = productKey;
        this.ipAddress = ipAddress;
        this.type = SHOEBOX;
    }

    public boolean isAdded() {
        return isAdded;
    }

    public void setAdded(boolean added) {
        isAdded = added;
    }

    public void setConfigured(boolean configured) {
        this.isConfigured = configured;
    }

    public boolean isConfigured() {
        return isConfigured;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getProductKey() {
        return productKey;
    }

    /**
     * Every discovery item uses the same row layout, whatever its type.
     */
    public int getLayoutResource() {
        return R.layout.shoebox_discovery_cell;
    }


    public String getTitle() {
        return title;
    }


    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "ShoeboxDiscoveryItem{" +
                "title='" + title + '\'' +
                ", productKey='" + productKey + '\'' +
                ", ipAddress='" + ipAddress + '\'' +
                ", isAdded=" + isAdded +
                ", isConfigured=" + isConfigured +
                ", type='" + type + '\'' +
                '}';
    }
}
