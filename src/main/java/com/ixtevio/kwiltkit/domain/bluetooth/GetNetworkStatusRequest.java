package com.ixtevio.kwiltkit.domain.bluetooth;

/**
 * Asks the shoebox for the current network status
 */
public class GetNetworkStatusRequest {

    public GetNetworkStatusRequest(){}
}
