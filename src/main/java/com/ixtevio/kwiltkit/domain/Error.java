package com.ixtevio.kwiltkit.domain;

/**
 * An error reply from the device over RFCOMM (its class name travels in the packet); carries the
 * device's message.
 */
public class Error {

    private String message;

    public String getMessage() {
        return message;
    }
}
