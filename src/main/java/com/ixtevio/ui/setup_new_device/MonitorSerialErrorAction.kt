/*
 * Handles an exception from the bind-device request started by MonitorSerialResponseAction. It
 * logs the exception and ends setup with the bind-failure message and empty details. It also sends
 * a kwilt-setup bind-failed analytics event carrying the exception and the model's analytics
 * product key.
 */
package com.ixtevio.ui.setup_new_device

import com.ixtevio.kwiltkit.domain.TransferAnalytics
import com.ixtevio.kwiltkit.domain.TransferAnalyticsService
import com.ixtevio.sample.R
import rx.functions.Action1
import timber.log.Timber

internal open class MonitorSerialErrorAction(val responseAction: MonitorSerialResponseAction) : Action1<Throwable> {

    override fun call(e: Throwable?) {
        val model = responseAction.model
        Timber.e(e, "monitorSerialDeviceConnection.bindMediaConnectDevice():  Exception")
        model.onTerminalError(model.context.getString(R.string.setup_failed_bind_problem), "")
        TransferAnalyticsService.getInstance().sendTransferAnalytics(TransferAnalytics("kwilt-setup", "bind-failed")
                .addException(e), model.getAnalyticsProductKey())
    }
}
