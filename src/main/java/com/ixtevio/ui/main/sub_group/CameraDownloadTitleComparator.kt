/*
 * Orders index items by title in case-sensitive natural order; compareValues puts a null title
 * first.
 */
package com.ixtevio.ui.main.sub_group

import com.ixtevio.kwiltkit.index.IndexItem

import java.util.Comparator

import kotlin.comparisons.compareValues

class CameraDownloadTitleComparator : Comparator<IndexItem> {
    override fun compare(o1: IndexItem, o2: IndexItem): Int {
        return compareValues(o1.title, o2.title)
    }
}
