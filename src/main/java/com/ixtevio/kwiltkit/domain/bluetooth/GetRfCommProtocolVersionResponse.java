package com.ixtevio.kwiltkit.domain.bluetooth;

/**
 * The device's answer to {@link GetRfCommProtocolVersion}: the RFCOMM protocol version it speaks.
 */
public class GetRfCommProtocolVersionResponse {

    private int protocolVersion;

    public int getProtocolVersion() {
        return protocolVersion;
    }
}
