/*
 * Top-level Gson shape of a Kik response: the nested data object under "data" and a "success"
 * flag. The flag stays false when the key is absent.
 */
package com.ixtevio.kwiltkit.rest;

import com.google.gson.annotations.SerializedName;

public class KikModel {

    @SerializedName("data")
    private KikData kikData;
    @SerializedName("success")
    private boolean success;

    public KikData getKikData() {
        return kikData;
    }

    public void setKikData(KikData kikData) {
        this.kikData = kikData;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
