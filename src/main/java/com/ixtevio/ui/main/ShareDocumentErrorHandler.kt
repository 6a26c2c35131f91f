/*
 * Error-mapping function that turns any throwable into a null result.
 */
package com.ixtevio.ui.main

import rx.functions.Func1

internal object ShareDocumentErrorHandler: Func1<Throwable, Void?> {
    override fun call(throwable: Throwable): Void? = null
}
