/*
 * Receives the outcome of a bind: bindCallback reports the error, success, session token or
 * cancellation, and bindInfoCallback passes the bound account's details.
 */
package com.ixtevio.kwiltkit.mediasources;

import com.ixtevio.kwiltkit.kwiltserver.KwiltServerError;

public interface WebBindCallBack {

    void bindCallback(
            final KwiltServerError error, boolean success, String sessionToken,
            final boolean cancelled);

    void bindInfoCallback(
            final String connectionId, final String serviceClass, final String accountHolder,
            final String refToken, final String mediaStoreLogo);
}
