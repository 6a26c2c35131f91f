/*
 * Logs a received throwable at error level through Timber, with a getListDriveShoebox message.
 */
package com.ixtevio.ui.main.sub_group

import rx.functions.Action1

import timber.log.Timber

internal object ShoeboxResponseErrorAction : Action1<Throwable> {
    @Throws(Exception::class)
    override fun call(throwable: Throwable) {
        Timber.e(throwable, "getDefaultShoebox.getListDriveShoebox():  Exception caught")
    }
}
