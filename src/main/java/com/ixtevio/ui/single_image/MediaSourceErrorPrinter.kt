/*
 * An RxJava error action that prints each received throwable's stack trace.
 */
package com.ixtevio.ui.single_image

import rx.functions.Action1

internal object MediaSourceErrorPrinter : Action1<Throwable> {
    override fun call(throwable: Throwable) {
        throwable.printStackTrace()
    }
}
