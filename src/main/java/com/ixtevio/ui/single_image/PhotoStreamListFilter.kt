/*
 * Reduces a list of resource providers to the PhotoStreamItem entries that are local or bound,
 * keeping their input order. Each kept item is looked up in the shared
 * DataManager.listPhotoStreamItemFailed list. If the match has the same media source id, the kept
 * item takes that entry's enabled flag and the entry is removed from the shared list. Calling this
 * therefore changes global state.
 */
package com.ixtevio.ui.single_image

import com.ixtevio.kwiltkit.Helper.DataManager
import com.ixtevio.kwiltkit.domain.PhotoStreamItem
import com.ixtevio.kwiltkit.domain.PhotoStreamResourceProvider
import rx.functions.Func1

internal object PhotoStreamListFilter : Func1<List<PhotoStreamResourceProvider>, ArrayList<PhotoStreamItem>> {
    override fun call(pPhotoStreamResourceProviders: List<PhotoStreamResourceProvider>): ArrayList<PhotoStreamItem> {
        val listPhotoStreamItem = ArrayList<PhotoStreamItem>()
        for (i in pPhotoStreamResourceProviders.indices) {
            if (pPhotoStreamResourceProviders[i] is PhotoStreamItem) {
                val photoStreamItem = pPhotoStreamResourceProviders[i] as PhotoStreamItem
                if (photoStreamItem.isLocalSource || photoStreamItem.isBound) {
                    // indexOf matches by equals and returns only the first match, so at most one
                    // failed entry is handled per item.
                    val index = DataManager.listPhotoStreamItemFailed.indexOf(photoStreamItem)
                    if (index != -1) {
                        val failedItem = DataManager.listPhotoStreamItemFailed.get(index)
                        // Carry over the enabled state of a previously failed media source
                        if (failedItem.mediaSource.id == photoStreamItem.mediaSource.id) {
                            photoStreamItem.mediaSource.isEnabled = DataManager.listPhotoStreamItemFailed.get(index).mediaSource.isEnabled
                            DataManager.listPhotoStreamItemFailed.removeAt(index)
                        }
                    }
                    listPhotoStreamItem.add(photoStreamItem)
                }
            }
        }
        return listPhotoStreamItem
    }
}
