package com.ixtevio.ui.setup_new_device

import com.ixtevio.kwiltkit.domain.ShoeboxDiscoveryItem

/**
 * Outcomes that the discovery actions pass to their callbacks.
 */
enum class DeviceStatus {
    NO_WIFI,
    NO_ADMIN,
    CONFIGURED,
    CONNECTION_ERROR;

    companion object {
        /** A device found by discovery is CONFIGURED if it has an admin, else NO_ADMIN; a failed scan is CONNECTION_ERROR. */
        fun callOutcome(found: Boolean, device: ShoeboxDiscoveryItem?) =
            if (!found || device == null) CONNECTION_ERROR else if (device.isConfigured) CONFIGURED else NO_ADMIN

        /** The end of a scan, reported like FindShoeboxesCompleteAction does. */
        fun doneOutcome() = CONNECTION_ERROR
    }
}
