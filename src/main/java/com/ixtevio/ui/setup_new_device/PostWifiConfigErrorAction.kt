/*
 * Handles an exception from posting Wi-Fi settings to the device at ipAddress. It logs a warning,
 * sets the shared received flag, and passes the throwable to the behavior.
 */
package com.ixtevio.ui.setup_new_device

import kotlin.jvm.internal.Ref
import rx.functions.Action1
import timber.log.Timber

internal open class PostWifiConfigErrorAction(val behavior: DeviceSetupViewModel.SsidConfigurationBehavior, val ipAddress: String, val receivedResponse: Ref.BooleanRef) : Action1<Throwable> {

    override fun call(e: Throwable?) {
        Timber.w(e, "postKwiltDeviceWifiConfig():  Post shoebox wifi to %s, throwable caught", ipAddress)
        receivedResponse.element = true
        behavior.onPostKwiltDeviceWifiConfigError(e)
    }
}
