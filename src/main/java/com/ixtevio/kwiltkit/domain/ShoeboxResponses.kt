package com.ixtevio.kwiltkit.domain

import com.google.gson.annotations.SerializedName
import org.simpleframework.xml.Root

/**
 * A media device's configuration (JSON, over HTTP or as an RFCOMM packet): whether an admin
 * password has been set up.
 */
class ShoeboxConfigGetResponse {
    var success: Boolean = false
    var configuration: Configuration = Configuration()

    /** The configuration part of [ShoeboxConfigGetResponse]. */
    class Configuration {
        @SerializedName("has_admin")
        var isHasAdmin: Boolean = false
    }

    override fun toString() = "ShoeboxConfigGetResponse{success=$success, hasAdmin=${configuration.isHasAdmin}}"
}

/** The device's answer to a configuration PUT (JSON). */
class ShoeboxConfigPutResponse {
    @SerializedName("success")
    var isSuccess: Boolean = false
}

/** The device's answer to a Wi-Fi settings POST (JSON). */
class ShoeboxWifiPostResponse {
    @SerializedName("success")
    var isSuccess: Boolean = false
}

/** The Wi-Fi network the device is to join (JSON, over HTTP or as an RFCOMM packet). */
class ShoeboxWifiPostBody(var ssid: String?, var password: String?)

/**
 * The device's serial answer (the `kwiltReady` XML, as [MediaConnectDeviceResponse]); [getData]
 * gives the same object, for callers that read the fields through it.
 */
@Root(name = "kwiltReady", strict = false)
class ShoeboxSerialGetResponse : MediaConnectDeviceResponse() {
    fun getData(): ShoeboxSerialGetResponse = this
}
