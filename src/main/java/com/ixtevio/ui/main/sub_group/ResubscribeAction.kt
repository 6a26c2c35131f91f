/*
 * Ignores the emitted value and asks the consumer's activity to rebuild its index-item
 * subscription on each emission.
 */
package com.ixtevio.ui.main.sub_group

import rx.functions.Action1

internal class ResubscribeAction internal constructor(private val loadedAction: AttachIndexItemsConsumer) : Action1<Any> {
    @Throws(Exception::class)
    override fun call(o: Any?) {
        loadedAction.activity.attachIndexItemsSubscription()
    }
}
