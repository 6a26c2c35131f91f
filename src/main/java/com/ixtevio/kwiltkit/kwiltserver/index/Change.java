package com.ixtevio.kwiltkit.kwiltserver.index;

import com.ixtevio.kwiltkit.index.IndexItemType;

/**
 * One entry of the server's index change list: whether an item or folder was set or removed, its
 * id, time and media source, and the parsed item itself.
 */
public class Change {

    protected ChangeType changeType;
    protected IndexItemType itemType;
    protected long itemId;
    protected long changeTimestamp;
    protected long mediaSourceId;
    protected Object targetValue;

    public ChangeType getChangeType() {
        return changeType;
    }

    public void setChangeType(ChangeType changeType) {
        this.changeType = changeType;
    }

    public IndexItemType getItemType() {
        return itemType;
    }

    public void setItemType(IndexItemType itemType) {
        this.itemType = itemType;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public void setChangeTimestamp(long changeTimestamp) {
        this.changeTimestamp = changeTimestamp;
    }

    public void setMediaSourceId(long mediaSourceId) {
        this.mediaSourceId = mediaSourceId;
    }

    public Object getTargetValue() {
        return targetValue;
    }

    public void setTargetValue(Object targetValue) {
        this.targetValue = targetValue;
    }
}
