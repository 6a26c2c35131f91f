/*
 * Passes any index list only while TransferedHolder says the user was not yet asked.
 */
package com.ixtevio.ui.main

import com.ixtevio.kwiltkit.index.IndexItem
import com.ixtevio.services.TransferedHolder
import rx.functions.Func1

internal object NotAskedFilter: Func1<List<IndexItem>, Boolean> {
    override fun call(listMedia: List<IndexItem>): Boolean = !TransferedHolder.isUserAskedAlready()
}
