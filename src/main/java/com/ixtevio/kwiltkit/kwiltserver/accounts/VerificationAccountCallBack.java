/*
 * Receives the first server error, or null, together with the new-user flag from VerificationTask.
 */
package com.ixtevio.kwiltkit.kwiltserver.accounts;

import com.ixtevio.kwiltkit.kwiltserver.KwiltServerError;

public interface VerificationAccountCallBack {
    void verificationAccountCallback(KwiltServerError firstError, boolean isNewUser);
}
