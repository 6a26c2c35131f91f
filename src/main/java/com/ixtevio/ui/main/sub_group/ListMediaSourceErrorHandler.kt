/*
 * Prints the stack trace of any error, then swallows it.
 */
package com.ixtevio.ui.main.sub_group

import rx.functions.Action1

internal object ListMediaSourceErrorHandler : Action1<Throwable> {
    override fun call(throwable: Throwable) {
        throwable.printStackTrace()
    }
}
