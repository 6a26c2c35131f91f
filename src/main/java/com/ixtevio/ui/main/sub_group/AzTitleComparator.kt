/*
 * Orders index items by title ignoring case, with null titles last; for example "apple" comes
 * before "Banana", and null compared with "x" returns 1.
 */
package com.ixtevio.ui.main.sub_group

import com.ixtevio.kwiltkit.index.IndexItem

import java.util.Comparator

internal object AzTitleComparator : Comparator<IndexItem> {
    override fun compare(lhs: IndexItem, rhs: IndexItem): Int {
        if (lhs.title == null)
            return if (rhs.title == null)
                0
            else
                1
        return if (rhs.title == null) -1 else lhs.title.toLowerCase().compareTo(rhs.title.toLowerCase())
    }
}
