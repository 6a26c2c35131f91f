/*
 * Error handler that ignores the throwable, so failures pass silently.
 */
package com.ixtevio.ui.main.sub_group

import rx.functions.Action1

internal object FriendlyNamesErrorHandler : Action1<Throwable> {
    override fun call(throwable: Throwable) {}
}
