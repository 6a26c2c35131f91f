/*
 * Handles the reply to a remote delete request. On success it removes the matching IndexItem rows
 * from the default Realm, signals that index items should be reloaded and closes the activity. On
 * failure it clears loading and reports the error with no message.
 */
package com.ixtevio.ui.single_image

import com.ixtevio.kwiltkit.domain.GetIndexItemsForFilterType
import com.ixtevio.kwiltkit.domain.SdCardDeleteResponse
import io.realm.Realm
import rx.functions.Action1
import timber.log.Timber

internal class DeleteResponseAction(val listener: DeleteConfirmClickListener) : Action1<SdCardDeleteResponse> {

    override fun call(sdCardDeleteResponse: SdCardDeleteResponse?) {
        listener.activity.loading(false)
        if (sdCardDeleteResponse!!.isSuccess()) {
            Timber.d("onDelete():  sdCardDelete returned success")
            val realm = Realm.getDefaultInstance()
            realm.executeTransaction(DeleteFromRealmTransaction(this, realm))
            realm.close()

            GetIndexItemsForFilterType.updateIndexItems.onNext(true)

            listener.activity.finish()
        } else {
            Timber.d("onDelete():  sdCardDelete returned failure")
            listener.activity.loading(false)
            listener.activity.onUnableToDelete(null)
        }
    }
}
