/*
 * Lists the ways a device can be brought onto the network.
 */
package com.ixtevio.ui.setup_new_device

enum class ConfigurationMode {
    ETHERNET, WIRELESS, ALREADYCONNECTED
}
