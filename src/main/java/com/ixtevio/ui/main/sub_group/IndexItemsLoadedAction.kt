/*
 * Receives the loaded index items and pushes them into the activity's adapter. It then subscribes
 * to the event bus, so that a later bus event makes IndexItemsRetryAction reattach the activity's
 * loading. The activity's subscription field holds this single bus subscription, and any live one
 * is unsubscribed before a new one is stored.
 */
package com.ixtevio.ui.main.sub_group

import com.ixtevio.kwiltkit.Helper.DataManager
import com.ixtevio.kwiltkit.domain.events.RxBus
import com.ixtevio.kwiltkit.index.IndexItem
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers

internal class IndexItemsLoadedAction(val activity: SubGroupActivity): Action1<List<IndexItem>> {
    override fun call(indexItems: List<IndexItem>) {
        // The adapter is optional, so each of these calls does nothing while the activity has no
        // adapter.
        activity.adapter?.setShowCheck(DataManager.isCheckPrinter())
        // An empty list clears the adapter rather than setting zero items.
        if (indexItems.size == 0) {
            activity.adapter?.clearItems()
        } else {
            activity.adapter?.setIndexItems(indexItems)
        }

        // Unsubscribing first stops an older bus subscription from firing a second reload
        // alongside the new one.
        if (activity.subscription != null
                && !activity.subscription?.isUnsubscribed!!) {
            activity.subscription?.unsubscribe()
            activity.subscription = null
        }

        //React to the first bus event at once, debounce the following ones
        activity.subscription = Observable.concat(RxBus.getInstance().toObserverable().first(), RxBus.getInstance().toObserverable().skip(1).debounce(4, TimeUnit.SECONDS))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(IndexItemsRetryAction(this))
    }
}
