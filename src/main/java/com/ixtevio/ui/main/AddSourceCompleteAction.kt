/*
 * An RxJava completion callback that ignores the completion signal entirely.
 */
package com.ixtevio.ui.main

import rx.functions.Action0

internal object AddSourceCompleteAction : Action0 {
    override fun call() {
        // Do nothing.
    }
}
