/*
 * Logs any throwable passed to it as an error tagged with handleShowLoading().
 */
package com.ixtevio.ui.main

import rx.functions.Action1
import timber.log.Timber

internal object ShowLoadingErrorLogger: Action1<Throwable> {
    override fun call(it: Throwable) {
        Timber.e(it, "handleShowLoading():  Exception caught")
    }
}
