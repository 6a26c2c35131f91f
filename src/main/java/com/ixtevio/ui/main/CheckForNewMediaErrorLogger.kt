/*
 * Logs any throwable passed to it as an error tagged with checkForNewMedia().
 */
package com.ixtevio.ui.main

import rx.functions.Action1
import timber.log.Timber

internal object CheckForNewMediaErrorLogger: Action1<Throwable> {
    override fun call(it: Throwable) {
        Timber.e(it, "checkForNewMedia():  Exception caught")
    }
}
