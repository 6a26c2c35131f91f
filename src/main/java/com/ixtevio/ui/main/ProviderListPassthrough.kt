/*
 * Identity mapping that returns the same provider list instance it receives, with no copying or
 * filtering.
 */
package com.ixtevio.ui.main

import com.ixtevio.kwiltkit.domain.PhotoStreamResourceProvider

import rx.functions.Func1

internal object ProviderListPassthrough : Func1<List<PhotoStreamResourceProvider>, List<PhotoStreamResourceProvider>> {
    override fun call(providers: List<PhotoStreamResourceProvider>): List<PhotoStreamResourceProvider> = providers
}
