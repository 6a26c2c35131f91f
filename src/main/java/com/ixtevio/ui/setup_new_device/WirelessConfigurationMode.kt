/*
 * Names the two wireless channels, Wi-Fi and Bluetooth, that device setup can use.
 */
package com.ixtevio.ui.setup_new_device

enum class WirelessConfigurationMode {
    WIFI,
    BLUETOOTH
}
