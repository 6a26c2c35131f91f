/*
 * Turns a folder-listing response into index items and publishes them through DataManager, then
 * asks the activity to create a shared link.
 */
package com.ixtevio.ui.main.sub_group

import com.ixtevio.kwiltkit.Helper.DataManager
import com.ixtevio.kwiltkit.domain.ShoeboxExplorerResponse
import com.ixtevio.kwiltkit.domain.ShoeboxFileData
import com.ixtevio.kwiltkit.index.IndexItem

import rx.functions.Action1

internal class ShoeboxExplorerSuccessHandler(
        private val listener: ShoeboxFolderClickListener
) : Action1<ShoeboxExplorerResponse> {

    override fun call(shoeboxExplorerResponse: ShoeboxExplorerResponse) {
        var indexItems = ArrayList<IndexItem>()
        val data = shoeboxExplorerResponse.data
        for (d in data.children) {
            // Folder children are skipped, so only direct file children become items; nested
            // folders are not entered.
            if (d.type !== ShoeboxFileData.Type.FOLDER) {
                val item = listener.activity.convertShoeboxFileDataToIndexItem(d)
                indexItems.add(item)
            }
        }
        // The stored list is cleared before the add, so it holds only this folder's files
        // afterwards.
        DataManager.clearListImage()
        DataManager.addAllItemsList(indexItems)
        listener.activity.createSharedLink()
    }
}
