/*
 * Runs the shoebox initial-setup calls over an RFCOMM link, and wraps each call as one blocking
 * request and reply on the shared RfCommInterface inside an Observable. Nothing is sent until a
 * subscriber arrives. The exchange then runs on the io scheduler, and its result is delivered on
 * the Android main thread. A reply of type Error becomes an Exception with its message and goes to
 * onError. Any other reply is cast to the method's result type and emitted.
 */
package com.ixtevio.kwiltkit.domain.bluetooth;

import android.util.Log;

import com.ixtevio.kwiltkit.domain.Error;
import com.ixtevio.kwiltkit.domain.GetNetworkStatusResponse;
import com.ixtevio.kwiltkit.domain.ShoeboxConfigGetResponse;
import com.ixtevio.kwiltkit.domain.ShoeboxInitialSetupService;
import com.ixtevio.kwiltkit.domain.ShoeboxWifiPostBody;
import com.ixtevio.kwiltkit.domain.ShoeboxWifiResponse;

import rx.Emitter;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class BluetoothShoeboxConfigService implements ShoeboxInitialSetupService {
    private static final String TAG = "KWILT-" + BluetoothShoeboxConfigService.class.getSimpleName();

    /**
     * Timeout for every call except checkShoeboxWifi: 10 * 1000 = 10000, which the trailing
     * comment reads as milliseconds.
     */
    private long DEFAULT_TIMEOUT = 10 * 1000;  // default 10 seconds
    /**
     * The wifi check gets three times the default, 3 * 10000 = 30000. It is computed once at
     * construction, so a later change to DEFAULT_TIMEOUT does not move it.
     */
    private long CHECK_WIFI_TIMEOUT = 3 * DEFAULT_TIMEOUT;

    /**
     * The link that every call writes through. The constructor rejects null, so the Observables
     * use it without a check.
     */
    private final RfCommInterface iface;

    public BluetoothShoeboxConfigService(RfCommInterface iface) {
        if (iface == null) throw new NullPointerException("iface may not be null");
        this.iface = iface;
    }

    @Override
    public Observable<ShoeboxWifiResponse> checkShoeboxWifi(final String endpointName) {
        // Observable.create defers this body until subscription, so each subscriber causes its own
        // round trip. BUFFER holds the emitted item until the subscriber requests it.
        return Observable.create(new Action1<Emitter<ShoeboxWifiResponse>>() {
            @Override
            public void call(Emitter<ShoeboxWifiResponse> shoeboxWifiResponseEmitter) {
                    try {
                        // Blocks the io thread until a reply arrives or the 30000 timeout passes.
                        Object response = iface.writeReadResponse(new GetShoeboxWifiRequest(), CHECK_WIFI_TIMEOUT);
                        // The link hands back a device-side failure as an Error object rather than
                        // throwing it. It is rethrown here so that it reaches the catch and
                        // onError.
                        if (response instanceof Error) throw new Exception(((Error)response).getMessage());
                        // A reply of any other type makes this cast throw ClassCastException,
                        // which the catch also sends to onError.
                        shoeboxWifiResponseEmitter.onNext((ShoeboxWifiResponse)response);
                    } catch (Exception e) {
                        Log.e(TAG, "checkShoeboxWifi():  Exception", e);
                        shoeboxWifiResponseEmitter.onError(e);
                    } finally {
                        shoeboxWifiResponseEmitter.onCompleted();
                    }
            }
        }, Emitter.BackpressureMode.BUFFER).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Observable<Boolean> postShoeboxWifi(final String endpointName, final ShoeboxWifiPostBody shoeboxWifiPostBody) {
        return Observable.create(new Action1<Emitter<Boolean>>() {
            @Override
            public void call(Emitter<Boolean> booleanEmitter) {
                try {
                    // The caller's post body is itself the request object, sent with the 10000
                    // default timeout.
                    Object response = iface.writeReadResponse(shoeboxWifiPostBody, DEFAULT_TIMEOUT);
                    if (response instanceof Error) throw new Exception(((Error)response).getMessage());
                    // A Boolean is expected on success; Boolean is one of the reply classes that
                    // Field accepts.
                    booleanEmitter.onNext((Boolean)response);
                } catch (Exception e) {
                    Log.e(TAG, "postShoeboxWifi():  Exception", e);
                    booleanEmitter.onError(e);
                } finally {
                    booleanEmitter.onCompleted();
                }

            }
        }, Emitter.BackpressureMode.BUFFER).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Observable<ShoeboxConfigGetResponse> getShoeboxConfig(final String endpointName) {
        return Observable.create(new Action1<Emitter<ShoeboxConfigGetResponse>>() {
            @Override
            public void call(Emitter<ShoeboxConfigGetResponse> shoeboxConfigGetResponseEmitter) {
                try {
                    Object response = iface.writeReadResponse(new GetShoeboxConfigRequest(), DEFAULT_TIMEOUT);
                    if (response instanceof Error) throw new Exception(((Error)response).getMessage());

                    shoeboxConfigGetResponseEmitter.onNext((ShoeboxConfigGetResponse) response);
                } catch (Exception e) {
                    Log.e(TAG, "getShoeboxConfig():  Exception", e);
                    shoeboxConfigGetResponseEmitter.onError(e);
                } finally {
                    shoeboxConfigGetResponseEmitter.onCompleted();
                }
            }
        }, Emitter.BackpressureMode.BUFFER).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Observable<GetNetworkStatusResponse> getNetworkStatus(final String endpointName) {
        return Observable.create(new Action1<Emitter<GetNetworkStatusResponse>>() {
            @Override
            public void call(Emitter<GetNetworkStatusResponse> shoeboxConfigGetResponseEmitter) {
                try {
                    // Same pattern as getShoeboxConfig, but it sends a GetNetworkStatusRequest and
                    // expects a GetNetworkStatusResponse back.
                    Object response = iface.writeReadResponse(new GetNetworkStatusRequest(), DEFAULT_TIMEOUT);
                    if (response instanceof Error) throw new Exception(((Error)response).getMessage());

                    shoeboxConfigGetResponseEmitter.onNext((GetNetworkStatusResponse) response);
                } catch (Exception e) {
                    Log.e(TAG, "getShoeboxConfig():  Exception", e);
                    shoeboxConfigGetResponseEmitter.onError(e);
                } finally {
                    shoeboxConfigGetResponseEmitter.onCompleted();
                }
            }
        }, Emitter.BackpressureMode.BUFFER).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
}
