/*
 * Shared-link result: a success flag and the link URL, read from the JSON response.
 */
package com.ixtevio.kwiltkit.domain;

public class CreateSharedLinkResponse {
    private boolean success;
    private String url;

    public boolean isSuccess() {
        return success;
    }

    public String getUrl() {
        return url;
    }
}
