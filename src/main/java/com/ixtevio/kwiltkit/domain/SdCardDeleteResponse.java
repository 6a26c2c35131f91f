/*
 * Parsed reply to an SD card delete request, with null-safe access to its data object.
 */
package com.ixtevio.kwiltkit.domain;

public class SdCardDeleteResponse {
    private boolean success;
    private Data data;

    public boolean isSuccess() {
        return success;
    }

    /**
     * False when data is missing or reports not complete.
     */
    public boolean isComplete() {
        return data != null && data.complete;
    }

    /**
     * The delete id, or null when there is no data object.
     */
    public String getDeleteStateId() {
        return data != null ? data.deleteid : null;
    }

    class Data {
        String deleteid;
        boolean complete = false;
    }
}
