/*
 * Receives an account task's outcome; null means no server error was reported.
 */
package com.ixtevio.kwiltkit.kwiltserver.accounts;

import com.ixtevio.kwiltkit.kwiltserver.KwiltServerError;

public interface AccountCallBack {
    public void accountCallback(KwiltServerError error);
}
