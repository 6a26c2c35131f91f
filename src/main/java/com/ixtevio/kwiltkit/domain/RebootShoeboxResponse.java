/*
 * Gson-parsed result of a reboot call, exposing only the success flag.
 */
package com.ixtevio.kwiltkit.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RebootShoeboxResponse {
    @SerializedName("success")
    @Expose
    private Boolean success;

    /**
     * Boxed, so it is null when the response has no success key.
     */
    public Boolean getSuccess() {
        return success;
    }
}
