/*
 * Gson model of the slideshow reply's "success" flag; it is a Boolean, so a missing key reads as
 * null rather than false.
 */
package com.ixtevio.kwiltkit.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PlaySlideshowResponse {

    @Expose
    @SerializedName("success")
    private Boolean success;

    public PlaySlideshowResponse() {
    }

    public Boolean getSuccess() {
        return success;
    }
}
