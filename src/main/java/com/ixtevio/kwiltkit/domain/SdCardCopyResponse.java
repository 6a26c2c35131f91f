/*
 * Parsed reply to a copy start request; every data-based getter copes with a missing data object.
 */
package com.ixtevio.kwiltkit.domain;

import java.util.List;

public class SdCardCopyResponse {
    private boolean success;
    private Data data;

    public boolean isSuccess() {
        return success;
    }

    /**
     * False both when data is missing and when it reports not complete.
     */
    public boolean isComplete() {
        return data != null && data.complete;
    }

    /**
     * The copy id, or null when the reply has no data object.
     */
    public String getCopyStateId() {
        return data != null ? data.copyid : null;
    }

    public List<String> getErrors() {
        return data != null ? data.errors : null;
    }

    class Data {
        String copyid;
        boolean complete = false;
        List<String> errors = null;
    }
}
