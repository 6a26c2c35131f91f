/*
 * Sends a ping or a protocol-version request through a shared RfCommInterface and exposes the
 * reply as an Observable. Each call wraps writeReadResponse, which queues the request under a
 * fresh UUID and waits for an input packet carrying the same UUID. The interface must therefore
 * have no NewPacketReceiver, or replies never reach its input queue. The blocking wait runs on the
 * io scheduler, and results arrive on the Android main thread.
 */
package com.ixtevio.kwiltkit.domain.bluetooth;

import android.util.Log;

import java.util.concurrent.TimeoutException;

import rx.Emitter;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class RfCommPingService {

    /**
     * Timeouts are milliseconds passed through to readResponse: 10*1000 gives a ping ten seconds,
     * and 5*1000 gives the version query five.
     */
    public static final long DEFAULT_TIMEOUT = 10*1000;
    public static final long PROTOCOL_TIMEOUT = 5*1000;

    private final static String TAG = "KWILT-" + RfCommInterface.class.getSimpleName();
    private final RfCommInterface iface;

    public RfCommPingService(RfCommInterface iface) {
        this.iface = iface;
    }

    public Observable<Pong> ping(final Ping ping) {
        return ping(ping, DEFAULT_TIMEOUT);
    }

    public Observable<Pong> ping(final Ping ping, final long timeout) {
        // Nothing is sent until subscription, and each subscriber triggers its own request and
        // wait.
        return Observable.create(new Action1<Emitter<Pong>>() {
            @Override
            public void call(Emitter<Pong> subscriber) {

                try {
                    Pong response = null;

                    // Throws TimeoutException when no reply arrives in time, and IOException if
                    // destroy() flags a disconnect during the wait; both end in onError here.
                    Object respPacket = iface.writeReadResponse(ping, timeout);

                    // A device-side Error reply becomes an exception carrying its message; a reply
                    // of any other non-Pong type fails the cast and lands in the same catch.
                    if (respPacket instanceof com.ixtevio.kwiltkit.domain.Error) {
                        throw new Exception(((com.ixtevio.kwiltkit.domain.Error)respPacket).getMessage());
                    } else {
                        response = (Pong) respPacket;
                    }

                    subscriber.onNext(response);

                } catch (Exception ex) {
                    Log.e(TAG, "ping():  Exception", ex);
                    subscriber.onError(ex);
                } finally {
                    subscriber.onCompleted();
                }
            }
        }, Emitter.BackpressureMode.BUFFER).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());

    }


    public Observable<GetRfCommProtocolVersionResponse> getProtocolVersion() {
        return getProtocolVersion(PROTOCOL_TIMEOUT);
    }



    public Observable<GetRfCommProtocolVersionResponse> getProtocolVersion(final long timeout) {
        return Observable.create(new Action1<Emitter<GetRfCommProtocolVersionResponse>>() {
            @Override
            public void call(Emitter<GetRfCommProtocolVersionResponse> subscriber) {
                try {
                    GetRfCommProtocolVersionResponse response = null;
                    // Unlike ping, a TimeoutException here is caught separately below, so only
                    // disconnects, Error replies and wrong reply types reach onError.
                    Object respPacket = iface.writeReadResponse(new GetRfCommProtocolVersion(), timeout);
                    if (respPacket instanceof com.ixtevio.kwiltkit.domain.Error) {
                        throw new Exception(((com.ixtevio.kwiltkit.domain.Error)respPacket).getMessage());
                    } else {
                        response = (GetRfCommProtocolVersionResponse)respPacket;
                    }
                    subscriber.onNext(response);
                } catch (TimeoutException ex) {
                    // On timeout, complete without emitting a value.
                } catch (Exception ex) {
                    Log.e(TAG, "getProtocolVersion():  Exception", ex);
                    subscriber.onError(ex);
                } finally {
                    subscriber.onCompleted();
                }
            }
        }, Emitter.BackpressureMode.BUFFER).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());

    }



}
