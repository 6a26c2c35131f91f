/*
 * Logs any throwable it receives through Timber at error level.
 */
package com.ixtevio.ui.single_image

import rx.functions.Action1
import timber.log.Timber

internal object ShareErrorLogger: Action1<Throwable> {
    override fun call(throwable: Throwable?) {
        Timber.e(throwable)
    }
}
