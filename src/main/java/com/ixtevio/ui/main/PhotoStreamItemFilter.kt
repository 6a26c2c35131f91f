/*
 * Narrows a list of photo stream resources to the PhotoStreamItems that are local or bound, and
 * keeps them in input order. Each kept item is also matched against DataManager's shared list of
 * failed items. As a result, calling this removes matching entries from that list.
 */
package com.ixtevio.ui.main

import com.ixtevio.kwiltkit.Helper.DataManager
import com.ixtevio.kwiltkit.domain.PhotoStreamItem
import com.ixtevio.kwiltkit.domain.PhotoStreamResourceProvider
import rx.functions.Func1

internal object PhotoStreamItemFilter: Func1<List<PhotoStreamResourceProvider>, ArrayList<PhotoStreamItem>> {
    override fun call(items: List<PhotoStreamResourceProvider>): ArrayList<PhotoStreamItem> {
        val results = ArrayList<PhotoStreamItem>()
        val len = items.size
        for (i in 0..len - 1) {
            if (items[i] is PhotoStreamItem) {
                val resource = items[i] as PhotoStreamItem
                if (resource.isLocalSource || resource.isBound) {
                    // Take over the enabled state of a matching failed item and drop it from the failed list
                    val index = DataManager.listPhotoStreamItemFailed!!.indexOf(resource)
                    // An equal failed entry counts only if its media source id also matches.
                    // Otherwise it stays in the failed list, and the item is kept unchanged.
                    if (index != -1) {
                        val tmp = DataManager.listPhotoStreamItemFailed!![index]
                        if (tmp!!.mediaSource!!.id == resource.mediaSource!!.id) {
                            resource.mediaSource!!.isEnabled = tmp.mediaSource!!.isEnabled
                            DataManager.listPhotoStreamItemFailed!!.removeAt(index)
                        }
                    }
                    results.add(resource)
                }
            }
        }

        return results
    }
}
