/*
 * Maps a provider list to the photo stream items that are local or bound, keeping input order and
 * dropping every other provider. Along the way it reconciles each kept item with DataManager's
 * shared list of failed items, so a call changes both the items and that list.
 */
package com.ixtevio.ui.main.sub_group

import com.ixtevio.kwiltkit.Helper.DataManager
import com.ixtevio.kwiltkit.domain.PhotoStreamItem
import com.ixtevio.kwiltkit.domain.PhotoStreamResourceProvider

import rx.functions.Func1

internal object LocalOrBoundItemsFilter : Func1<List<PhotoStreamResourceProvider>, ArrayList<PhotoStreamItem>> {

    @Throws(Exception::class)
    override fun call(photoStreamResourceProviders: List<PhotoStreamResourceProvider>): ArrayList<PhotoStreamItem> {
        val photoStreamItems = ArrayList<PhotoStreamItem>()
        for (i in photoStreamResourceProviders.indices) {
            if (photoStreamResourceProviders[i] is PhotoStreamItem) {
                val item = photoStreamResourceProviders[i] as PhotoStreamItem
                if (item.isLocalSource || item.isBound) {

                    // indexOf matches by equals, and -1 means the item has no failed entry.
                    val indexFailed = DataManager.listPhotoStreamItemFailed.indexOf(item)
                    if (indexFailed != -1) {
                        // When the matching failed entry has the same media source id, its enabled
                        // flag is copied onto the item and the entry is removed, so the flag is
                        // applied only once.
                        if ((DataManager.listPhotoStreamItemFailed[indexFailed] as PhotoStreamItem).mediaSource.id == item.mediaSource.id) {
                            item.mediaSource.isEnabled = (DataManager.listPhotoStreamItemFailed[indexFailed] as PhotoStreamItem).mediaSource.isEnabled
                            DataManager.listPhotoStreamItemFailed.removeAt(indexFailed)
                        }
                    }

                    photoStreamItems.add(item)
                }
            }
        }
        return photoStreamItems
    }
}
