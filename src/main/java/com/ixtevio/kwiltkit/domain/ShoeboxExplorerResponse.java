/*
 * Response envelope pairing a success flag, which may be null, with listing data.
 */
package com.ixtevio.kwiltkit.domain;

public class ShoeboxExplorerResponse {
    private ShoeboxExplorerResponseData data;
    private Boolean success;

    public Boolean getSuccess() {
        return success;
    }

    public ShoeboxExplorerResponseData getData() {
        return data;
    }
}
