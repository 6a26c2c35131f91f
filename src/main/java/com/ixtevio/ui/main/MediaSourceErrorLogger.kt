/*
 * Error callback that logs the Throwable and its stack trace to Timber at error level, without
 * rethrowing.
 */
package com.ixtevio.ui.main

import rx.functions.Action1

import timber.log.Timber

internal object MediaSourceErrorLogger : Action1<Throwable> {
    override fun call(throwable: Throwable) {
        Timber.e(throwable, "updateMediaSourceErrorCount():  Exception caught")
    }
}
