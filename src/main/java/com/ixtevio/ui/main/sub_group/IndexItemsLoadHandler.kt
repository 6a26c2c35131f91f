/*
 * Takes a freshly loaded list of index items, hands it to the activity, and replaces the
 * activity's RxBus subscription with a new one.
 */
package com.ixtevio.ui.main.sub_group

import com.ixtevio.kwiltkit.domain.events.RxBus
import com.ixtevio.kwiltkit.index.IndexItem

import java.util.concurrent.TimeUnit

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers

internal class IndexItemsLoadHandler(
        internal val activity: SubGroupNewActivity
) : Action1<List<IndexItem>> {

    override fun call(indexItems: List<IndexItem>) {
        var activity = activity
        activity.setDataList(indexItems)

        // Dropping any live subscription first leaves only one bus listener attached after each
        // load.
        if (activity.subscription != null &&
                !activity.subscription!!.isUnsubscribed) {
            activity.subscription?.unsubscribe()
            activity.subscription = null
        }

        // The first bus event triggers a reattach at once; later events go through a 4-second
        // debounce, so a burst yields one call once the bus is quiet, delivered on the main
        // thread.
        activity.subscription = Observable.concat(
                RxBus.getInstance().toObserverable().first(),
                RxBus.getInstance().toObserverable()
                        .skip(1)
                        .debounce(4, TimeUnit.SECONDS))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(IndexItemsSubscriptionHandler(this))
    }
}
