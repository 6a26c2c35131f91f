/*
 * Logs any throwable passed to it as an error tagged with getDefaultShoebox().
 */
package com.ixtevio.ui.main

import rx.functions.Action1
import timber.log.Timber

internal object DefaultShoeboxErrorLogger: Action1<Throwable> {
    override fun call(it: Throwable) {
        Timber.e(it, "getDefaultShoebox():  Exception caught")
    }
}
