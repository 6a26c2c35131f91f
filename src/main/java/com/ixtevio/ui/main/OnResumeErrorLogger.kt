/*
 * Logs a fixed onResume() error message whenever it receives a throwable.
 */
package com.ixtevio.ui.main

import rx.functions.Action1
import timber.log.Timber

internal object OnResumeErrorLogger: Action1<Throwable> {
    override fun call(it: Throwable?) {
        Timber.e("onResume():  Exception caught")
    }
}
