package com.ixtevio.ui.single_image

import rx.functions.Action1

import timber.log.Timber

/**
 * Logs the error through Timber and takes no other action.
 */
internal object ShareErrorLogger : Action1<Throwable> {
    override fun call(throwable: Throwable?) {
        Timber.e(throwable)
    }
}
