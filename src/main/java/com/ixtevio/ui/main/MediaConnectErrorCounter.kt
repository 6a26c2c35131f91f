/*
 * Maps one provider to 1 or 0, a form that a summing reducer such as ErrorCountSum can fold into a
 * total.
 */
package com.ixtevio.ui.main

import com.ixtevio.kwiltkit.domain.PhotoStreamItem
import com.ixtevio.kwiltkit.domain.PhotoStreamResourceProvider
import com.ixtevio.kwiltkit.mediasources.MediaSourceState

import rx.functions.Func1

internal object MediaConnectErrorCounter : Func1<PhotoStreamResourceProvider, Int> {
    override fun call(resourceProvider: PhotoStreamResourceProvider): Int {
        // The cast throws ClassCastException for any provider that is not a PhotoStreamItem.
        val photoStreamItem = resourceProvider as PhotoStreamItem
        // A null source yields 0, and the class name match ignores case, so MEDIACONNECT also
        // counts.
        return if (photoStreamItem.mediaSource != null && photoStreamItem.mediaSource.state != MediaSourceState.Ok && photoStreamItem.mediaSource.className.equals("mediaConnect", ignoreCase = true)) 1 else 0
    }
}
