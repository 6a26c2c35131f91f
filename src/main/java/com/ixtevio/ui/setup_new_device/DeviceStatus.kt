package com.ixtevio.ui.setup_new_device

/**
 * Outcomes that the discovery actions pass to their callbacks.
 */
enum class DeviceStatus {
    NO_WIFI,
    NO_ADMIN,
    CONFIGURED,
    CONNECTION_ERROR
}
