/*
 * Bus-event handler that ignores the payload and asks the activity to reattach its index-items
 * subscription.
 */
package com.ixtevio.ui.main.sub_group

import rx.functions.Action1

internal class IndexItemsSubscriptionHandler(private val outer: IndexItemsLoadHandler)
    : Action1<Any> {

    override fun call(o: Any?) {
        var activity = outer.activity
        activity.attachIndexItemsSubscription()
    }
}
