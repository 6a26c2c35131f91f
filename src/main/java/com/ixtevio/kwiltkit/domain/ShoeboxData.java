/*
 * Holds one storage entry for list display: its name and type string, whether it is a shoebox or a
 * drive, two volume counters, its MediaSourceState, a loaded flag, an upload directory and the
 * StorageProviderSession used to reach it. All fields are plain mutable properties with no
 * validation. getLayoutResource binds every instance to the item_shoebox row layout.
 */
package com.ixtevio.kwiltkit.domain;

import com.ixtevio.kwiltkit.R;
import com.ixtevio.kwiltkit.kwiltserver.providers.StorageProviderSession;
import com.ixtevio.kwiltkit.mediasources.MediaSourceState;

public class ShoeboxData implements PhotoStreamResourceProvider {
    /**
     * Separates the two kinds of entry that share this holder and its layout.
     */
    public enum ItemType {
        Shoebox, Drive
    }

    private String name;
    private String type;
    private ItemType itemType;
    private long totalVolumes;
    private long usageVolumes;
    private MediaSourceState state;
    private boolean isLoaded;
    private String uploadDir;
    /**
     * Session object carried with the entry so later calls can reuse it. This class never opens or
     * closes it.
     */
    private StorageProviderSession session;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getTotalVolumes() {
        return totalVolumes;
    }

    public void setTotalVolumes(long totalVolumes) {
        this.totalVolumes = totalVolumes;
    }

    public long getUsageVolumes() {
        return usageVolumes;
    }

    public void setUsageVolumes(long usageVolumes) {
        this.usageVolumes = usageVolumes;
    }

    public MediaSourceState getState() {
        return state;
    }

    public void setState(MediaSourceState state) {
        this.state = state;
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    public void setLoaded(boolean loaded) {
        isLoaded = loaded;
    }

    public ShoeboxData.ItemType getItemType() {
        return itemType;
    }

    public void setItemType(ShoeboxData.ItemType itemType) {
        this.itemType = itemType;
    }

    public String getUploadDir() {
        return uploadDir;
    }

    public void setUploadDir(String uploadDir) {
        this.uploadDir = uploadDir;
    }

    public StorageProviderSession getSession() {
        return session;
    }

    public void setSession(StorageProviderSession session) {
        this.session = session;
    }

    /**
     * Returns the same layout id for both item types.
     */
    public int getLayoutResource() {
        return R.layout.item_shoebox;
    }

    @Override
    public String toString() {
        // The session is printed through its own toString, so log output depends on that class.
        return "ShoeboxData{" +
                "name='" + name + '\'' +
                ", type='" + type + '\'' +
                ", itemType=" + itemType +
                ", totalVolumes=" + totalVolumes +
                ", usageVolumes=" + usageVolumes +
                ", state=" + state +
                ", isLoaded=" + isLoaded +
                ", uploadDir='" + uploadDir + '\'' +
                ", session=" + session +
                '}';
    }
}
