/*
 * Runs when the Wi-Fi list fetch stream completes. It reads the flag shared with the response and
 * error actions, and if neither set it, the behavior gets an error with no throwable.
 */
package com.ixtevio.ui.setup_new_device

import kotlin.jvm.internal.Ref
import rx.functions.Action0
import timber.log.Timber

internal open class FetchWifiListCompleteAction(val behavior: DeviceSetupViewModel.SsidConfigurationBehavior, val receivedResponse: Ref.BooleanRef, val ipAddress: String) : Action0 {

    override fun call() {
        if (!receivedResponse.element) {
            Timber.d("fetchKwiltDeviceWifiList($ipAddress):  shoeboxWifiResponse:  Did not get a response.")
            behavior.onFetchKwiltDeviceWifiListError(null)
        } else
            Timber.d("fetchKwiltDeviceWifiList($ipAddress):  shoeboxWifiResponse:  Complete.")
    }
}
