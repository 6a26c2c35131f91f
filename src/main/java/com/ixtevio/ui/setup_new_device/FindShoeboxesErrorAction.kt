/*
 * Acts as the discovery stream's error handler: it logs the throwable with its stack trace and
 * reports CONNECTION_ERROR to the callback.
 */
package com.ixtevio.ui.setup_new_device

import rx.functions.Action1

import timber.log.Timber

internal class FindShoeboxesErrorAction(
    private val callback: (DeviceStatus) -> Unit
) : Action1<Throwable> {
    override fun call(throwable: Throwable) {
        Timber.e(throwable, "performMediaConnectDeviceDiscovery.findShoeboxes.onError():  Exception")
        callback(DeviceStatus.CONNECTION_ERROR)
    }
}
