/*
 * Handles the device's boolean reply to the Wi-Fi settings post. True is reported as success, and
 * false as an error with no throwable.
 */
package com.ixtevio.ui.setup_new_device

import kotlin.jvm.internal.Ref
import rx.functions.Action1
import timber.log.Timber

internal open class PostWifiConfigResultAction(val behavior: DeviceSetupViewModel.SsidConfigurationBehavior, val ipAddress: String, val receivedResponse: Ref.BooleanRef) : Action1<Boolean> {

    override fun call(b: Boolean?) {
        Timber.d("postKwiltDeviceWifiConfig():  Post shoebox wifi to %s, status=%s", ipAddress, b)
        // The flag is set before any callback, so PostWifiConfigCompleteAction treats the post as
        // answered.
        receivedResponse.element = true
        b!!.let {
            if (it)
                behavior.onPostKwiltDeviceWifiConfigSuccess()
            else
                behavior.onPostKwiltDeviceWifiConfigError(null)
        }
    }
}
