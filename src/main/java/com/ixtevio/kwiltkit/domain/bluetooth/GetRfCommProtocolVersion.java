package com.ixtevio.kwiltkit.domain.bluetooth;

/**
 * Asks the device for the RfComm protocol version.
 */
public class GetRfCommProtocolVersion {

    public GetRfCommProtocolVersion() {
    }
}
