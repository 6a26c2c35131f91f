/*
 * Scans media-source providers for the first photo stream item whose source is non-null, not
 * offline, a shoebox and has a session, and then requests that session's drive shoebox list. The
 * request runs on the io scheduler and delivers its result to ShoeboxResponseAction on the main
 * thread, or to ShoeboxResponseErrorAction if it fails. Providers that are not PhotoStreamItem
 * instances are ignored.
 */
package com.ixtevio.ui.main.sub_group

import com.ixtevio.kwiltkit.domain.PhotoStreamItem
import com.ixtevio.kwiltkit.domain.PhotoStreamResourceProvider
import com.ixtevio.kwiltkit.domain.TransferMediaService
import com.ixtevio.kwiltkit.mediasources.MediaSourceState

import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers

import timber.log.Timber

internal class DefaultShoeboxListAction<T>(internal val activity: SubGroupTransferActivity) : Action1<List<PhotoStreamResourceProvider>> {
    @Throws(Exception::class)
    override fun call(photoStreamResourceProviders: List<PhotoStreamResourceProvider>) {
        for (item in photoStreamResourceProviders) {
            if (item is PhotoStreamItem) {
                if (item.mediaSource == null)
                    continue

                if (item.mediaSource.state == MediaSourceState.Offline)
                    continue

                if (!item.mediaSource.isShoebox)
                    continue

                // An online shoebox without a session is logged and skipped, so a later item can
                // still supply the request.
                if (item.mediaSource.session == null) {
                    Timber.w("getDefaultShoebox():  Session is null for online shoebox mediasource: %s", item.mediaSource)
                    continue
                }

                // The item is handed to the response action so that its account holder and name
                // can be stored with the result.
                val transferMediaService = TransferMediaService()
                transferMediaService
                        .getListDriveShoebox(item.mediaSource.session)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(ShoeboxResponseAction(this,item), ShoeboxResponseErrorAction)
                // Only call this once.
                break
            }
        }

    }
}
