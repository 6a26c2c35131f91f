/*
 * Logs each received index item list at debug level; a null list logs as null.
 */
package com.ixtevio.ui.main

import com.ixtevio.kwiltkit.index.IndexItem
import rx.functions.Action1
import timber.log.Timber

internal object UpdateMediaLogger: Action1<List<IndexItem>?> {
    override fun call(it: List<IndexItem>?) {
        Timber.d("updating... UpdateMedia %s", it?.toString())
    }
}
