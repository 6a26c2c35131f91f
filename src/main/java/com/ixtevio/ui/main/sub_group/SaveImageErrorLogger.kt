/*
 * Error action that logs the throwable through Timber, without a message.
 */
package com.ixtevio.ui.main.sub_group

import rx.functions.Action1
import timber.log.Timber

internal object SaveImageErrorLogger : Action1<Throwable> {
    override fun call(throwable: Throwable) {
        Timber.e(throwable)
    }
}
