/*
 * Filters a list of resource providers down to the PhotoStreamItems that are local or bound,
 * keeping their order. For each kept item that is found in DataManager.listPhotoStreamItemFailed
 * with the same media source id, the stored enabled flag is copied onto the item and that entry is
 * removed from the shared list.
 */
package com.ixtevio.ui.single_image

import com.ixtevio.kwiltkit.Helper.DataManager
import com.ixtevio.kwiltkit.domain.PhotoStreamItem
import com.ixtevio.kwiltkit.domain.PhotoStreamResourceProvider
import rx.functions.Func1

internal object MediaSourceListFilter: Func1<MutableList<PhotoStreamResourceProvider>, ArrayList<PhotoStreamItem>> {
    override fun call(photoStreamResourcePitems: MutableList<PhotoStreamResourceProvider>): ArrayList<PhotoStreamItem> {
        val pItems = ArrayList<PhotoStreamItem>()
        var lItem: PhotoStreamItem

        for (index in photoStreamResourcePitems.indices) {
            if (photoStreamResourcePitems[index] is PhotoStreamItem) {
                lItem = photoStreamResourcePitems[index] as PhotoStreamItem

                if (lItem.isLocalSource || lItem.isBound) {
                    val itemIndex = DataManager.listPhotoStreamItemFailed.indexOf(lItem)
                    // indexOf matches by equals, so the id check further limits the carry-over to
                    // the same media source.
                    if (itemIndex != -1 && DataManager.listPhotoStreamItemFailed[itemIndex].mediaSource.id == lItem.mediaSource.id) {
                        lItem.mediaSource.isEnabled = DataManager.listPhotoStreamItemFailed[itemIndex].mediaSource.isEnabled
                        DataManager.listPhotoStreamItemFailed.removeAt(itemIndex)
                    }
                    pItems.add(lItem)
                }
            }
        }
        return pItems
    }
}
