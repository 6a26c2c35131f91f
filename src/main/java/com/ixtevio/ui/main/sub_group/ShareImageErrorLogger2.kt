/*
 * Sends the given throwable to Timber as an error, with no accompanying message.
 */
package com.ixtevio.ui.main.sub_group

import rx.functions.Action1
import timber.log.Timber

internal object ShareImageErrorLogger2 : Action1<Throwable> {
    override fun call(throwable: Throwable) {
        Timber.e(throwable)
    }
}
