/*
 * Handles a failed network-status poll. It clears the running flag before logging and forwarding
 * the throwable, so polling already counts as stopped when the behaviour reacts.
 */
package com.ixtevio.ui.setup_new_device

import rx.functions.Action1
import timber.log.Timber

internal open class PollNetworkStatusErrorAction(val behaviour: DeviceSetupViewModel.BluetoothSsidConfigurationBehaviour) : Action1<Throwable> {

    override fun call(e: Throwable?) {
        behaviour.networkStatusPollRunning = false
        Timber.d(e, "pollNetworkStatus():  shoeboxWifiResponse:  Error.")
        behaviour.onPollNetworkStatusError(e)
    }
}
