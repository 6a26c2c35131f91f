/*
 * Callback that receives a flag telling whether data is currently loading.
 */
package com.ixtevio.kwiltkit.views;

public interface LoadingDataListener {
    void onLoading(boolean loading);
}
