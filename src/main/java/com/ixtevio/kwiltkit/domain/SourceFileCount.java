/*
 * Gson fills file_count by its raw field name, which getFileCount exposes.
 */
package com.ixtevio.kwiltkit.domain;

public class SourceFileCount {
    private long file_count;

    public long getFileCount() {
        return file_count;
    }
}
