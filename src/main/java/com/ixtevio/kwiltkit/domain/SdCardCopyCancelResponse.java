package com.ixtevio.kwiltkit.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Container for information returned when a copy job is cancelled
 */
public class SdCardCopyCancelResponse {
    /**
     * Null when the reply has no "success" key.
     */
    @SerializedName("success")
    @Expose
    private Boolean success;

    /**
     * @return - whether or not the call was successful
     */
    public Boolean getSuccess() {
        return success;
    }
}
