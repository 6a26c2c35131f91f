package com.ixtevio.kwiltkit.domain;

import rx.Observable;

/**
 * The Shoebox address is passed on every call, not fixed in the interface.
 */
public interface ShoeboxInitialSetupService {

    //Get the Shoebox config data
    Observable<ShoeboxConfigGetResponse> getShoeboxConfig(String shoeboxIP);

    Observable<ShoeboxWifiResponse> checkShoeboxWifi(String shoeboxIP);

    //Set the Shoebox wifi data
    Observable<Boolean> postShoeboxWifi(String shoeboxIP, ShoeboxWifiPostBody wifiPostBody);

    Observable<GetNetworkStatusResponse> getNetworkStatus(String shoeboxIP);
}
