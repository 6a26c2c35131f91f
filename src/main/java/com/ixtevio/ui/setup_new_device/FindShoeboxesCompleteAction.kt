/*
 * Logs completion of the discovery stream, then reports CONNECTION_ERROR to the callback, as a
 * failed scan does.
 */
package com.ixtevio.ui.setup_new_device

import rx.functions.Action0

import timber.log.Timber

internal class FindShoeboxesCompleteAction(
    private val callback: (DeviceStatus) -> Any
) : Action0 {
    override fun call() {
        Timber.d("performMediaConnectDeviceDiscovery.findShoeboxes.onComplete():  Completed ")
        callback(DeviceStatus.CONNECTION_ERROR)
    }
}
