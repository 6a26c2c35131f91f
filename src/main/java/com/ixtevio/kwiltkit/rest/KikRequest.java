/*
 * Request body that Gson serializes as a single generate_kik_code boolean.
 */
package com.ixtevio.kwiltkit.rest;

import com.google.gson.annotations.SerializedName;

public class KikRequest {
    @SerializedName("generate_kik_code")
    private boolean kikCode;

    public boolean isKikCode() {
        return kikCode;
    }

    public void setKikCode(boolean kikCode) {
        this.kikCode = kikCode;
    }

}
