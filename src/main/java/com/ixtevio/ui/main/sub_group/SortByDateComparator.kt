package com.ixtevio.ui.main.sub_group

import com.ixtevio.kwiltkit.index.IndexItem

/**
 * Sorts index items by recent time, oldest first; items without a recent time go last.
 */
internal object SortByDateComparator : Comparator<IndexItem> {
    override fun compare(lhs: IndexItem, rhs: IndexItem): Int {
        // A null time sorts after any present time, and two null times compare as equal.
        if (lhs.recentTime == null) {
            return if (rhs.recentTime == null) {
                0
            } else {
                1
            }
        }
        if (rhs.recentTime == null) {
            return -1
        }
        // Both times are non-null here, so only present times reach compareTo.
        return lhs.recentTime!!.compareTo(rhs.recentTime!!)
    }
}
