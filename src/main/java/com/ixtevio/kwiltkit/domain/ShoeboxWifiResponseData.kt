/*
 * Gson maps the needs_wifi, has_password and wifi_list keys onto these properties; toString lists
 * all three values for logging.
 */
package com.ixtevio.kwiltkit.domain

import com.google.gson.annotations.SerializedName

data class ShoeboxWifiResponseData(

    @SerializedName("needs_wifi")
    val needsWifi: Boolean = false,

    @SerializedName("has_password")
    val hasPassword: Boolean = false,

    @SerializedName("wifi_list")
    val wifiList: List<String> = ArrayList()

) {
    override fun toString(): String {
        return "ShoeboxWifiResponseData{needsWifi=$needsWifi, hasPassword=$hasPassword, wifiList=$wifiList}"
    }
}
