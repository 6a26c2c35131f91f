/*
 * Maps any throwable to null, swallowing the error in the stream.
 */
package com.ixtevio.ui.main.sub_group

import rx.functions.Func1

internal object DocumentShareErrorFallback : Func1<Throwable, Any?> {
    override fun call(throwable: Throwable): Void? = null
}
