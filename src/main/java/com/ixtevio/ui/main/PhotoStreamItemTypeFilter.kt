/*
 * Serves as an Rx filter predicate: call returns true for providers that are PhotoStreamItem
 * instances and false for every other provider.
 */
package com.ixtevio.ui.main

import com.ixtevio.kwiltkit.domain.PhotoStreamItem
import com.ixtevio.kwiltkit.domain.PhotoStreamResourceProvider

import rx.functions.Func1

/**
 * Keeps only `PhotoStreamItem` providers, which `MediaConnectErrorCounter` casts to.
 */
internal object PhotoStreamItemTypeFilter : Func1<PhotoStreamResourceProvider, Boolean> {
    override fun call(provider: PhotoStreamResourceProvider): Boolean {
        return provider is PhotoStreamItem
    }
}
