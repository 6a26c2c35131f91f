package com.ixtevio.kwiltkit.domain.bluetooth;

/**
 * Asks the shoebox for the current initial setup configuration
 */
public class GetShoeboxConfigRequest {

    public GetShoeboxConfigRequest() {
    }
}
