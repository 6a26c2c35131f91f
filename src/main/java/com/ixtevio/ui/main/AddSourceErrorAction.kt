/*
 * An RxJava error callback that discards every Throwable without logging or rethrowing.
 */
package com.ixtevio.ui.main

import rx.functions.Action1

internal object AddSourceErrorAction : Action1<Throwable> {
    override fun call(throwable: Throwable) {
        // Do nothing.
    }
}
