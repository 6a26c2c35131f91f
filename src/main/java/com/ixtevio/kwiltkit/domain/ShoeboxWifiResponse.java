/*
 * Holds the Wi-Fi query reply: a boxed success flag, which stays null when the key is absent, and
 * a data payload. Both are read-only here because there are no setters. @Expose matters only to a
 * Gson built to require it.
 */
package com.ixtevio.kwiltkit.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ShoeboxWifiResponse {

    @SerializedName("success")
    @Expose
    private Boolean success;
    @SerializedName("data")
    @Expose
    private ShoeboxWifiResponseData data;

    /**
     * 
     * @return
     *     The success
     */
    public Boolean getSuccess() {
        return success;
    }

    /**
     * 
     * @return
     *     The data
     */
    public ShoeboxWifiResponseData getData() {
        return data;
    }

    @Override
    public String toString() {
        return "ShoeboxWifiResponse{" +
                "success=" + success +
                ", data=" + data +
                '}';
    }

}
