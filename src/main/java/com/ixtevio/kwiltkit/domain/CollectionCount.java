/*
 * Counts a collection's own items one at a time and adds its children's counts in bulk;
 * getTotalCount returns both together, while parentID is set directly.
 */
package com.ixtevio.kwiltkit.domain;

/**
 * Count of items in a collection, and
 * its children.
 */
class CollectionCount {
    private long itemCount = 0;
    private long childItemCount = 0;
    public long parentID = 0;

    public void incrementItemCount() {
        this.itemCount++;
    }

    public void addToChildItemCount(long numItems) {
        this.childItemCount += numItems;
    }

    public long getItemCount() {
        return this.itemCount;
    }

    public long getTotalCount() {
        return this.childItemCount + this.itemCount;
    }
}
