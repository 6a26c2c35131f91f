/*
 * On a failed folder listing, clears the activity's loading state; the error itself is dropped.
 */
package com.ixtevio.ui.main.sub_group

import rx.functions.Action1

internal class ShoeboxExplorerErrorHandler(private val listener: ShoeboxFolderClickListener) : Action1<Throwable> {
    override fun call(throwable: Throwable) {
        listener.activity.setLoading(false)
    }
}
