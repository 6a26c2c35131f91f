package com.ixtevio.ui.main.sub_group

import rx.functions.Action1

import timber.log.Timber

/**
 * Logs through Timber and takes no other action.
 */
internal object ResumeErrorLogger : Action1<Throwable> {
    override fun call(throwable: Throwable) {
        Timber.e(throwable)
    }
}
