/*
 * Delayed retry that re-reads the device serial only if the view model's monitoring flag is still
 * set.
 */
package com.ixtevio.ui.setup_new_device

internal open class MonitorSerialRetryRunnable(val responseAction: MonitorSerialResponseAction) : Runnable {

    override fun run() {
        if (responseAction.model.monitoring)
            responseAction.model.monitorDeviceSerialConnection()
    }
}
