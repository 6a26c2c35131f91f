/*
 * Handles the result of the bind-device request started by MonitorSerialResponseAction. A null
 * error means the bind worked, and the model then syncs storage providers. A server error is
 * formatted into one details string holding code, message and details, which is logged and then
 * routed by its code.
 */
package com.ixtevio.ui.setup_new_device

import com.ixtevio.kwiltkit.domain.TransferAnalytics
import com.ixtevio.kwiltkit.domain.TransferAnalyticsService
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerError
import com.ixtevio.sample.R
import timber.log.Timber
import rx.functions.Action1

internal open class MonitorSerialResultAction(val responseAction: MonitorSerialResponseAction) : Action1<KwiltServerError> {

    override fun call(e: KwiltServerError?) {
        val model = responseAction.model
        if (e == null) {
            model.syncStorageProviders()
        } else {
            // Error 1023 means the device rejected the admin password, so the user is sent
            // back to re-authenticate.
            val errorDetails = String.format("Operation failed:  Code='%s' Message='%s' Details='%s'", e.code, e.message, e.details)
            Timber.w("monitorSerialDeviceConnection.bindMediaConnectDevice():  %s", errorDetails)
            // Only code 1023 leaves setup recoverable. Every other code, 1025 included, ends setup
            // through onTerminalError with errorDetails attached.
            when (e.code) {
                1023 -> {
                    TransferAnalyticsService.getInstance().sendTransferAnalytics(TransferAnalytics("kwilt-setup", "bind-failed")
                            .addResult(errorDetails), model.getAnalyticsProductKey())
                    // Clears the finish-screen loading title that MonitorSerialResponseAction set
                    // before the user is sent back to the auth screen.
                    model.loadingTitle.set(null)
                    model.navigate.value = R.id.authDeviceFragment
                    model.onError.value = model.context.getString(R.string.setup_invalid_device_password)
                }

                // 1025 uses a login-specific terminal message. Any other code gets the generic
                // bind-failure message.
                1025 -> model.onTerminalError(model.context.getString(R.string.setup_failed_bind_login_problem), errorDetails)

                else -> model.onTerminalError(model.context.getString(R.string.setup_failed_bind_problem), errorDetails)
            }
        }
    }
}
