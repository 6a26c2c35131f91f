/*
 * Receives the SD card delete response on the main thread on behalf of DeleteClickListener, and
 * first clears the loading state. On success it deletes the matching IndexItem from the default
 * Realm in a synchronous transaction and then closes that instance. It then signals
 * GetIndexItemsForFilterType to refresh and finishes the activity. On failure it asks the activity
 * to report that the delete could not be done.
 */
package com.ixtevio.ui.single_image

import com.ixtevio.kwiltkit.domain.GetIndexItemsForFilterType
import com.ixtevio.kwiltkit.domain.SdCardDeleteResponse

import io.realm.Realm

import rx.functions.Action1

internal class SdCardDeleteHandler<T>(val listener: DeleteClickListener) : Action1<SdCardDeleteResponse> {

    override fun call(response: SdCardDeleteResponse) {
        listener.activity.loading(false)
        if (response.isSuccess) {
            val realm = Realm.getDefaultInstance()
            realm.executeTransaction(DeleteTransaction(this, realm))
            realm.close()
            GetIndexItemsForFilterType.updateIndexItems.onNext(true)
            listener.activity.finish()
        } else {
            listener.activity.loading(false)
            listener.activity.onUnableToDelete()
        }
    }
}
