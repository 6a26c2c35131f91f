/*
 * Holds a paging position into the server's change list: the updated time and id of the last item
 * returned, plus whether more changes remain. ListItemChanges fills it from a cursor element and
 * leaves any zero field out of its next request, so zero acts as unset.
 */
package com.ixtevio.kwiltkit.kwiltserver.index;

public class ChangesCursor {

    protected long itemUpdated;
    protected long itemId;
    protected boolean more;

    public long getItemUpdated() {
        return itemUpdated;
    }

    public void setItemUpdated(long itemUpdated) {
        this.itemUpdated = itemUpdated;
    }

    public long getItemId() {
        return itemId;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public boolean hasMore() {
        return more;
    }

    public void setMore(boolean more) {
        this.more = more;
    }

    @Override
    public String toString() {
        return "ChangesCursor{" +
                "itemUpdated=" + itemUpdated +
                ", itemId=" + itemId +
                ", more=" + more +
                '}';
    }
}
