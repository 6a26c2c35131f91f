/*
 * Handles a failed Wi-Fi list fetch. It logs the throwable, sets the received flag that
 * FetchWifiListCompleteAction reads, and passes the throwable on to the behavior.
 */
package com.ixtevio.ui.setup_new_device

import kotlin.jvm.internal.Ref
import rx.functions.Action1
import timber.log.Timber

internal open class FetchWifiListErrorAction(val behavior: DeviceSetupViewModel.SsidConfigurationBehavior, val ipAddress: String, val receivedResponse: Ref.BooleanRef) : Action1<Throwable> {

    override fun call(e: Throwable?) {
        Timber.d(e, "fetchKwiltDeviceWifiList($ipAddress):  shoeboxWifiResponse:  Error.")
        receivedResponse.element = true
        behavior.onFetchKwiltDeviceWifiListError(e)
    }
}
