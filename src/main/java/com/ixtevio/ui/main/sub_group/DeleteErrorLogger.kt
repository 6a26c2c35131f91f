/*
 * Logs any failure from the delete stream through Timber, with its stack trace and a fixed
 * message.
 */
package com.ixtevio.ui.main.sub_group

import rx.functions.Action1
import timber.log.Timber

internal object DeleteErrorLogger : Action1<Throwable> {
    override fun call(throwable: Throwable) {
        Timber.e(throwable, "error while deleting items:")
    }
}
