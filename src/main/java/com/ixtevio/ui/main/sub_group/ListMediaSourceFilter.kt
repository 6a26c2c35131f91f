/*
 * Filters media-source providers down to PhotoStreamItem entries that are local or bound,
 * returning them in input order as a new list.
 */
package com.ixtevio.ui.main.sub_group

import com.ixtevio.kwiltkit.Helper.DataManager
import com.ixtevio.kwiltkit.domain.PhotoStreamItem
import com.ixtevio.kwiltkit.domain.PhotoStreamResourceProvider

import rx.functions.Func1

internal object ListMediaSourceFilter : Func1<List<PhotoStreamResourceProvider>, ArrayList<PhotoStreamItem>> {
    override fun call(listPhotoStreamResourceProvider: List<PhotoStreamResourceProvider>): ArrayList<PhotoStreamItem> {
        val list = ArrayList<PhotoStreamItem>()
        for (i in listPhotoStreamResourceProvider.indices) {
            if (listPhotoStreamResourceProvider[i] is PhotoStreamItem) {
                val photoStreamItem = listPhotoStreamResourceProvider[i] as PhotoStreamItem
                if (photoStreamItem.isLocalSource || photoStreamItem.isBound) {
                    val index = DataManager.listPhotoStreamItemFailed
                            .indexOf(photoStreamItem)

                    // A matching entry with the same media-source id has its enabled flag copied
                    // onto the current item and is then removed, so it is applied once. Example:
                    // if the failed entry at index 2 has isEnabled false, the incoming item
                    // becomes disabled and the failed list shrinks by one.
                    if (index != -1) {
                        val streamItem = DataManager.listPhotoStreamItemFailed[index]
                        if (streamItem.mediaSource.id == photoStreamItem.mediaSource.id) {
                            photoStreamItem.mediaSource.isEnabled = DataManager.listPhotoStreamItemFailed[index].mediaSource.isEnabled
                            DataManager.listPhotoStreamItemFailed.removeAt(index)
                        }
                    }

                    list.add(photoStreamItem)
                }
            }
        }
        return list
    }
}
