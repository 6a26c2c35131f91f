/*
 * Logs any throwable it receives through Timber at error level, with no message.
 */
package com.ixtevio.ui.main.sub_group

import rx.functions.Action1

import timber.log.Timber

internal object AttachIndexItemsErrorAction : Action1<Throwable> {
    @Throws(Exception::class)
    override fun call(throwable: Throwable) {
        Timber.e(throwable)
    }
}
