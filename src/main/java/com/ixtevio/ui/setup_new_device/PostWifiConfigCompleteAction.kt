/*
 * Runs when posting Wi-Fi settings completes. If neither the result nor the error action set the
 * shared flag, it logs a warning and reports an error with no throwable; otherwise it only logs.
 */
package com.ixtevio.ui.setup_new_device

import kotlin.jvm.internal.Ref
import rx.functions.Action0
import timber.log.Timber

internal open class PostWifiConfigCompleteAction(val behavior: DeviceSetupViewModel.SsidConfigurationBehavior, val receivedResponse: Ref.BooleanRef) : Action0 {

    override fun call() {
        if (receivedResponse.element)
            Timber.d("postKwiltDeviceWifiConfig():  Completed")
        else {
            Timber.w("postKwiltDeviceWifiConfig():  No response received")
            behavior.onPostKwiltDeviceWifiConfigError(null)
        }
    }
}
