package com.ixtevio.ui.main_menu.Activity.Shoeboxes

import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSync

import rx.functions.Action1

/**
 * Syncs the storage providers whenever a value arrives.
 */
object ListMediaSourceAction : Action1<Boolean?> {
    /**
     * The Boolean is ignored, so null, true and false all trigger a sync.
     */
    override fun call(requestCode: Boolean?) {
        val remoteDataSync = RemoteDataSync.getInstance()
        remoteDataSync.syncStorageProviders()
    }
}
