/*
 * An RxJava success callback whose Boolean argument is received and ignored.
 */
package com.ixtevio.ui.main

import rx.functions.Action1

internal object AddSourceSuccessAction : Action1<Boolean> {
    override fun call(aBoolean: Boolean) {
        // Do nothing.
    }
}
