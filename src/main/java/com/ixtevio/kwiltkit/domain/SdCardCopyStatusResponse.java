/*
 * Parsed progress report for a running SD card copy, with snake_case JSON keys mapped onto
 * camelCase fields of the nested data object.
 */
package com.ixtevio.kwiltkit.domain;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SdCardCopyStatusResponse {
    private boolean success;
    private Data data;

    public boolean isSuccess() {
        return success;
    }

    /**
     * Reads data directly, as do the count and percent getters, so only getErrors copes with a
     * reply that has no data object.
     */
    public boolean isComplete() {
        return data.complete;
    }

    public int getTotalItems() {
        return data.totalItems;
    }

    public int getCurrentProcessing() {
        return data.currentProcessing;
    }

    public float getPercentCurrentItem() {
        return data.percentCurrentItem;
    }

    public float getPercentTotal() {
        return data.percentTotal;
    }

    /**
     * Null either when data is missing or when it has no errors list.
     */
    public List<String> getErrors() {
        return data != null ? data.errors : null;
    }

    private class Data {
        @SerializedName("total_items")
        private int totalItems;
        @SerializedName("current_processing")
        private int currentProcessing;
        private Boolean exists;
        @SerializedName("percent_current_item")
        private float percentCurrentItem;
        @SerializedName("percent_total")
        private float percentTotal;
        /**
         * Stays false when the JSON has no complete key.
         */
        private boolean complete = false;
        private List<String> errors = null;
    }
}
