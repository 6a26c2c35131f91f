/*
 * Finds the first usable shoebox in a list of photo stream resources and records it on the
 * activity's interactor. It skips any item that is not a PhotoStreamItem, has no media source, is
 * offline, or is not a shoebox. An item with no session is also skipped and logged as a warning.
 * For the first item that passes, the drive shoebox list is fetched on the IO scheduler and
 * handled on the main thread.
 */
package com.ixtevio.ui.main

import com.ixtevio.kwiltkit.domain.PhotoStreamItem
import com.ixtevio.kwiltkit.domain.PhotoStreamResourceProvider
import com.ixtevio.kwiltkit.domain.TransferMediaService
import com.ixtevio.kwiltkit.mediasources.MediaSourceState
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers
import timber.log.Timber

internal class DefaultShoeboxSubscriber(private val activity: MainActivity): Action1<List<PhotoStreamResourceProvider>> {
    override fun call(resources: List<PhotoStreamResourceProvider>) {
        for (item in resources) {

            if (item !is PhotoStreamItem) continue

            if (item.mediaSource == null) continue

            if (item.mediaSource!!.state === MediaSourceState.Offline) continue

            if (!item.mediaSource!!.isShoebox) continue

            if (item.mediaSource!!.session == null) {
                Timber.w("getDefaultShoebox():  item.mediaSource.session is null!:  Item=%s", item)
                continue
            }

            val transferService = TransferMediaService()
            
            transferService.getListDriveShoebox(item.mediaSource!!.session)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ result ->
                        if (result.isSuccess && result.data != null) {
                            // Only the first shoebox's first partition upload directory is stored,
                            // along with the account holder and friendly name.
                            if (result.data!!.size > 0) {
                                activity.interactor.setShoebox(item.mediaSource!!.accountHolder, result.data!![0].partitions[0].customUploadDir, item.mediaSource!!.friendlyName)
                            }
                        }
                    }) { Timber.e(it, "getDefaultShoebox.executeShoeboxes():  Exception caught") }
            // Stops after the first qualifying item, even though its request may not have returned
            // yet.
            break
        }

    }
}
