/*
 * Runs a media connect bind for a device and reports its outcome as an Observable. Each
 * constructor builds an ordered list of key/value access tokens from the product key (and
 * optionally a password), and that list is handed to BindSourceOperation together with the
 * friendly name. execute emits the bind status flag, while executeWithErrorResponse emits the
 * KwiltServerError from the same callback. Both do their work on the io scheduler and deliver on
 * the Android main thread.
 */
package com.ixtevio.kwiltkit.domain;

import android.util.Pair;

import com.ixtevio.kwiltkit.kwiltserver.KwiltServerError;
import com.ixtevio.kwiltkit.kwiltserver.providers.BindSourceOperation;
import com.ixtevio.kwiltkit.mediasources.WebBindCallBack;

import java.util.ArrayList;
import java.util.List;

import rx.Emitter;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Binds a new media source
 * For Media Connect, they have a hardcoded access tokens
 */

public class BindMediaConnectDevice {

    private final String productKey;
    private final String friendlyName;
    /**
     * Ordered key/value pairs sent as-is to the bind operation; both constructors put the central
     * server entry first and the product key under the serial key second.
     */
    List<Pair<String, String>> accessTokens;

    public BindMediaConnectDevice(String productKey, String friendlyName) {
        this.productKey = productKey;
        this.friendlyName = friendlyName;

        accessTokens = new ArrayList<>();
        accessTokens.add(new Pair<>(CENTRAL_SERVER_KEY, CENTRAL_SERVER_VALUE));
        accessTokens.add(new Pair<>(THIRD_PARTY_SERIAL_KEY, productKey));
    }

    /**
     * Same token list as the two-argument constructor, with the password added as a third pair at
     * the end.
     */
    public BindMediaConnectDevice(String productKey, String friendlyName, String password) {
        this.productKey = productKey;
        this.friendlyName = friendlyName;

        accessTokens = new ArrayList<>();
        accessTokens.add(new Pair<>(CENTRAL_SERVER_KEY, CENTRAL_SERVER_VALUE));
        accessTokens.add(new Pair<>(THIRD_PARTY_SERIAL_KEY, productKey));
        accessTokens.add(new Pair<>(PASSWORD_KEY, password));
    }

    private static final String CENTRAL_SERVER_KEY = "centralserver";
    private static final String CENTRAL_SERVER_VALUE = "central.example";

    private static final String THIRD_PARTY_SERIAL_KEY = "thirdpartyserial";
    private static final String PASSWORD_KEY = "password";

    private void executeBinding() {

    }

    public Observable<Boolean> execute() {
        // Nothing runs until a subscriber arrives, and each subscription starts its own bind
        // operation; BUFFER keeps the single emitted value if downstream is not ready yet.
        return Observable.create(new Action1<Emitter<Boolean>>() {
            @Override
            public void call(Emitter<Boolean> emitter) {
                BindSourceOperation.createMediaConnectBindOperation(friendlyName, accessTokens, new WebBindCallBack() {
                    @Override
                    public void bindCallback(KwiltServerError kwiltServerError, boolean status, String message, boolean onPremise) {
                        // Only the status flag reaches the subscriber; the error and message are
                        // dropped, and onError is never called from here.
                        emitter.onNext(status);
                        emitter.onCompleted();
                    }

                    // Ignored, so the stream completes only through bindCallback; if that callback
                    // never fires, the Observable never completes.
                    @Override
                    public void bindInfoCallback(String friendlyName, String availableAccount, String accountType, String cloudType, String sourceUrl) {

                    }
                }).execute();
            }
        }, Emitter.BackpressureMode.BUFFER).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<KwiltServerError> executeWithErrorResponse() {
        return Observable.create(new Action1<Emitter<KwiltServerError>>() {
            @Override
            public void call(Emitter<KwiltServerError> emitter) {
                BindSourceOperation.createMediaConnectBindOperation(friendlyName, accessTokens, new WebBindCallBack() {
                    @Override
                    public void bindCallback(KwiltServerError kwiltServerError, boolean status, String message, boolean onPremise) {
                        // The status and message are ignored here, so callers judge the outcome
                        // from the error object alone.
                        emitter.onNext(kwiltServerError);
                        emitter.onCompleted();
                    }

                    @Override
                    public void bindInfoCallback(String friendlyName, String availableAccount, String accountType, String cloudType, String sourceUrl) {

                    }
                }).execute();
            }
        }, Emitter.BackpressureMode.BUFFER).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public String getFriendlyName() {
        return friendlyName;
    }
}
