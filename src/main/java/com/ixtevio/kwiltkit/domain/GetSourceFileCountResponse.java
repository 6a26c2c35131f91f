/*
 * Generic reply wrapper holding a success flag and a typed data payload, read through getters.
 */
package com.ixtevio.kwiltkit.domain;

public class GetSourceFileCountResponse<T> {
    boolean success;
    T data;

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }
}
