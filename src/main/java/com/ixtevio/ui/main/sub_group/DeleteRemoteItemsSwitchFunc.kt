/*
 * Maps an SD card delete response to an observable success flag. A failed response gives false and
 * a completed one gives true. An unfinished delete is followed through SdCardCopyService's
 * delete-status watch using its state id, or gives false when it has no id.
 */
package com.ixtevio.ui.main.sub_group

import com.ixtevio.kwiltkit.domain.SdCardDeleteResponse
import com.ixtevio.kwiltkit.kwiltserver.providers.StorageProviderSession
import com.ixtevio.ui.main_menu.sdcard.SdCardCopyService

import rx.Observable
import rx.functions.Func1

internal class DeleteRemoteItemsSwitchFunc(
        private val session: StorageProviderSession) : Func1<SdCardDeleteResponse, Observable<out Boolean>> {

    override fun call(response: SdCardDeleteResponse): Observable<out Boolean> {
        if (!response.isSuccess) {
            return Observable.just(false)
        }

        if (response.isComplete) {
            return Observable.just(true)
        }

        return if (response.deleteStateId == null) {
            Observable.just(false)
        } else SdCardCopyService.watchForSdDeleteStatus(session, response.deleteStateId)

    }
}
