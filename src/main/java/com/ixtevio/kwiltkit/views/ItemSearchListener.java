/*
 * Declares one callback that reports whether a search finished with a valid result.
 */
package com.ixtevio.kwiltkit.views;

public interface ItemSearchListener {
    void SearchFinish(boolean isValid);
}
