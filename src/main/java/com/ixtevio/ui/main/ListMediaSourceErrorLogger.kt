/*
 * Logs any throwable passed to it as an error tagged with getListMediaSource().
 */
package com.ixtevio.ui.main

import rx.functions.Action1
import timber.log.Timber

internal object ListMediaSourceErrorLogger: Action1<Throwable> {
    override fun call(it: Throwable?) {
        Timber.e(it, "getListMediaSource():  Exception caught")
    }
}
