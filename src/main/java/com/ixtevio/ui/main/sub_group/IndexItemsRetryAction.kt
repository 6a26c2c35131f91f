/*
 * On every bus event, ignores the value and asks the activity to reattach its index item
 * subscription.
 */
package com.ixtevio.ui.main.sub_group

import rx.functions.Action1

internal class IndexItemsRetryAction(private val owner: IndexItemsLoadedAction) : Action1<Any> {
    override fun call(t: Any?) {
        owner.activity.attachIndexItemsSubscription()
    }
}
