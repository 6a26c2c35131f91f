/*
 * Parsed rename result holding only a success flag.
 */
package com.ixtevio.kwiltkit.domain;

public class RenameFolderResponse {
    private boolean success;

    public boolean isSuccess() {
        return success;
    }
}
