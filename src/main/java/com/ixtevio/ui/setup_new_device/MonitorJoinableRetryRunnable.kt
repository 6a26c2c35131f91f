/*
 * Delayed retry that restarts joinable-device monitoring only if the view model's monitoring flag
 * is still set.
 */
package com.ixtevio.ui.setup_new_device

internal open class MonitorJoinableRetryRunnable(val statusFunction: MonitorJoinableStatusFunction) : Runnable {

    override fun run() {
        if (statusFunction.model.monitoring)
            statusFunction.model.monitorJoinableDevice()
    }
}
