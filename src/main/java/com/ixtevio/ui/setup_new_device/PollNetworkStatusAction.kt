/*
 * Handles each network-status poll reply and decides whether polling continues. It keeps the
 * behaviour's networkStatusPollRunning flag in step with that choice.
 */
package com.ixtevio.ui.setup_new_device

import com.ixtevio.kwiltkit.domain.GetNetworkStatusResponse
import rx.functions.Action1
import timber.log.Timber

internal open class PollNetworkStatusAction(val behaviour: DeviceSetupViewModel.BluetoothSsidConfigurationBehaviour) : Action1<GetNetworkStatusResponse> {

    override fun call(response: GetNetworkStatusResponse?) {
        Timber.d("pollNetworkStatus():  networkStatusResponse:  Response=%s", response)

        // A null reply, or one not marked successful, stops polling and is reported as an error
        // with no throwable.
        if (response != null && response.isSuccess) {
            // A true return from onPollNetworkStatusSuccess starts another poll. A false return
            // ends polling by clearing the flag.
            if (behaviour.onPollNetworkStatusSuccess(response)) {
                behaviour.pollNetworkStatus()
            } else {
                behaviour.networkStatusPollRunning = false
            }
        } else {
            behaviour.networkStatusPollRunning = false
            behaviour.onPollNetworkStatusError(null)
        }
    }
}
