/*
 * Maps each joinable-device status update to a navigation target. A configured device leads to
 * device selection, and NO_WIFI or NO_ADMIN both lead to the credentials screen.
 */
package com.ixtevio.ui.setup_new_device

import android.os.Handler
import com.ixtevio.sample.R
import timber.log.Timber

internal open class MonitorJoinableStatusFunction(val model: DeviceSetupViewModel) : Function1<DeviceStatus, Unit> {

    override fun invoke(status: DeviceStatus) {
        Timber.d("monitorJoinableDevice():  Status Update:  $status")
        when(status) {
            DeviceStatus.CONFIGURED -> model.navigate.setValue(R.id.setupSelectDeviceFragment)

            DeviceStatus.NO_WIFI -> model.navigate.setValue(R.id.setupDeviceCredsFragment)

            DeviceStatus.NO_ADMIN -> model.navigate.setValue(R.id.setupDeviceCredsFragment)

            // Retries after 5000 ms on a Handler tied to the calling thread's Looper. The runnable
            // skips the retry if monitoring has stopped in the meantime; any status not listed
            // changes nothing.
            DeviceStatus.CONNECTION_ERROR -> Handler().postDelayed(MonitorJoinableRetryRunnable(this), 5000L)

            else -> {
                // no-op
            }
        }
    }
}
