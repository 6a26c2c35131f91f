package com.ixtevio.kwiltkit.domain.bluetooth;

/**
 * Asks the shoebox for the equipment's current wifi configuration
 */
public class GetShoeboxWifiRequest {

    public GetShoeboxWifiRequest() {
    }
}
