/*
 * Logs an error from the index item stream through Timber, adding no message.
 */
package com.ixtevio.ui.main.sub_group

import rx.functions.Action1
import timber.log.Timber

internal object IndexItemsErrorLogger : Action1<Throwable> {
    override fun call(throwable: Throwable) {
        Timber.e(throwable)
    }
}
