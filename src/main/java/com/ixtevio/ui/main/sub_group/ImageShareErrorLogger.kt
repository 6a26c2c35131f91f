/*
 * Logs the throwable at error level through Timber, without rethrowing or recovering.
 */
package com.ixtevio.ui.main.sub_group

import rx.functions.Action1

import timber.log.Timber

internal object ImageShareErrorLogger : Action1<Throwable> {
    override fun call(throwable: Throwable) {
        Timber.e(throwable)
    }
}
