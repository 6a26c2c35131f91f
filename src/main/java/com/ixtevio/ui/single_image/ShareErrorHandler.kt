/*
 * RxJava error action that only logs the throwable through Timber.
 */
package com.ixtevio.ui.single_image

import rx.functions.Action1

import timber.log.Timber

internal object ShareErrorHandler : Action1<Throwable> {

    override fun call(e: Throwable) {
        Timber.e(e)
    }
}
