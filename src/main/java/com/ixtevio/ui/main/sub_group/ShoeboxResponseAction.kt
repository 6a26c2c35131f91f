/*
 * Handles the drive shoebox list response by passing the account holder, an upload directory and
 * the source's friendly name to the activity's interactor.
 */
package com.ixtevio.ui.main.sub_group

import com.ixtevio.kwiltkit.domain.PhotoStreamItem
import com.ixtevio.kwiltkit.domain.PhotoStreamResourceProvider
import com.ixtevio.kwiltkit.domain.ShoeboxGetResponse
import com.ixtevio.kwiltkit.domain.ShoeboxUSBDevice

import rx.functions.Action1

/**
 * Stores the upload directory of the first partition of the first returned shoebox device as the default shoebox.
 */
internal class ShoeboxResponseAction(private val defaultShoeboxAction: DefaultShoeboxListAction<*>,
                                    private val item: PhotoStreamResourceProvider) : Action1<ShoeboxGetResponse> {
    @Throws(Exception::class)
    override fun call(response: ShoeboxGetResponse) {
        // Failed or empty responses are ignored and leave the shoebox unset; the cast of item
        // relies on the caller passing only PhotoStreamItem instances.
        if (response.isSuccess && response.data != null && response.data.size > 0) {
            val interactor = defaultShoeboxAction.activity.interactor
            interactor.setShoebox(
                    (item as PhotoStreamItem).mediaSource.accountHolder,
                    response.data[0].partitions[0].customUploadDir,
                    item.mediaSource.friendlyName)
        }
    }
}
