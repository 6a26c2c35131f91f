/*
 * Logs any error raised while loading media sources, with its stack trace, and does nothing else.
 */
package com.ixtevio.ui.single_image

import rx.functions.Action1
import timber.log.Timber

internal object MediaSourceLoadErrorLogger: Action1<Throwable> {
    override fun call(throwable: Throwable) {
        Timber.e(throwable, "getListMediaSource.getPhotoStreamViewItems.execute():  Exception caught")
    }
}
