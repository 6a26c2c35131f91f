/*
 * RxJava 2 consumer that logs any throwable as a getTransferDefault() error.
 */
package com.ixtevio.ui.main

import io.reactivex.functions.Consumer
import timber.log.Timber

internal object TransferDefaultErrorLogger: Consumer<Throwable> {
    override fun accept(it: Throwable?) {
        Timber.e(it, "getTransferDefault():  Exception caught")
    }
}
