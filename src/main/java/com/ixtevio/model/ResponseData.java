/*
 * Generic wrapper pairing a success flag with a list of results of type T, read through getters
 * only.
 */
package com.ixtevio.model;

import java.util.List;

public class ResponseData <T extends Object> {
    boolean success;
    List<T> data;

    public boolean isSuccess() {
        return success;
    }

    public List<T> getData() {
        return data;
    }
}
