/*
 * For each item in the delete stream, removes it from the activity and then publishes it on
 * KwiltView's itemToRemove stream.
 */
package com.ixtevio.ui.main.sub_group

import com.ixtevio.kwiltkit.index.IndexItem
import com.ixtevio.kwiltkit.views.KwiltView
import rx.functions.Action1

internal class DeleteItemAction(private val owner: DeleteConfirmClickListener) : Action1<IndexItem> {
    override fun call(item: IndexItem) {
        owner.activity.removeOneItem(item)
        KwiltView.itemToRemove.onNext(item)
    }
}
