/*
 * Handles each Wi-Fi list reply from the device at ipAddress. It first sets the shared received
 * flag. A reply whose success field is true fills the behavior's Wi-Fi lists before success is
 * reported, and any other reply is reported as an error with no throwable.
 */
package com.ixtevio.ui.setup_new_device

import com.ixtevio.kwiltkit.domain.ShoeboxWifiResponse
import kotlin.jvm.internal.Ref
import rx.functions.Action1
import timber.log.Timber

internal open class FetchWifiListResponseAction(val behavior: DeviceSetupViewModel.SsidConfigurationBehavior, val ipAddress: String, val receivedResponse: Ref.BooleanRef) : Action1<ShoeboxWifiResponse> {

    override fun call(response: ShoeboxWifiResponse) {
        Timber.d("fetchKwiltDeviceWifiList($ipAddress):  shoeboxWifiResponse: Response=%s", response)
        receivedResponse.element = true
        if (response.success) {
            behavior.populateWifiLists(response)
            behavior.onFetchKwiltDeviceWifiListSuccess(response)
        } else
            behavior.onFetchKwiltDeviceWifiListError(null)
    }
}
