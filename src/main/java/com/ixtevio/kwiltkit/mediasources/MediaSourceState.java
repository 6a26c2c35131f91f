/*
 * Connection states of a media source; only Ok counts as active.
 */
package com.ixtevio.kwiltkit.mediasources;

public enum MediaSourceState {
    Ok,
    Offline,
    FailedAuth,
    Unknown
};
