/*
 * Wraps shoebox setup and configuration requests as RxJava 1 Observables that do their work on the
 * io scheduler and deliver results on the Android main thread. getAllExistingShoeboxes walks the
 * device ids held by RemoteDataSync, looks each one up in RemoteDataSource and emits only the
 * sources that report isShoebox. Each other method takes the device's IP address, runs one request
 * object (GetShoeboxWifi, GetNetworkStatus, PostShoeboxWifi and so on), relays its result or error
 * into its own emitter, and logs errors through Timber. The two write methods reduce their
 * response to its Boolean success flag. postShoeboxWifi also parses an HTTP error body, so a
 * failing status can still produce a flag.
 */
package com.ixtevio.kwiltkit.domain;

import com.google.gson.Gson;
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSource;
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSync;
import com.ixtevio.kwiltkit.mediasources.MediaSource;

import java.io.InputStream;
import java.io.StringWriter;

import org.apache.commons.io.IOUtils;

import retrofit2.HttpException;

import rx.Emitter;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Has no fields, so calls share no state. Each method builds a fresh request object every time it
 * is subscribed to.
 */
public class ShoeboxConfigService implements ShoeboxInitialSetupService {

    /**
     * Emits every MediaSource whose id appears in RemoteDataSync.getStorageDevice() and whose
     * isShoebox() is true. Null ids and lookups that return null are skipped. An empty id list
     * completes with no items. An exception part way through the loop is logged and delivered as
     * onError, and items already emitted stay emitted.
     */
    public Observable<MediaSource> getAllExistingShoeboxes() {
        // BUFFER queues items when downstream is slower than the loop. subscribeOn(io) keeps the
        // singleton lookups off the main thread, and observeOn(mainThread) lets subscribers touch
        // UI directly.
        return Observable.create(new Action1<Emitter<MediaSource>>() {
            @Override
            public void call(Emitter<MediaSource> emitter) {
                try {
                    RemoteDataSync remoteDataSync = RemoteDataSync.getInstance();
                    RemoteDataSource remoteDataSource = RemoteDataSource.getInstance();
                    MediaSource mediaSource;
                    for (Long localSource : remoteDataSync.getStorageDevice()) {
                        if (localSource != null) {
                            mediaSource = remoteDataSource.getMediaSourceById(localSource);
                            if (mediaSource != null && mediaSource.isShoebox())
                                emitter.onNext(mediaSource);
                        }
                    }
                    emitter.onCompleted();
                } catch(Exception e) {
                    Timber.e(e, "getAllExistingShoeboxes():  Exception caught");
                    emitter.onError(e);
                }
            }
        }, Emitter.BackpressureMode.BUFFER).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Relays each ShoeboxWifiResponse from GetShoeboxWifi for the given address. A failure from
     * the request is logged and forwarded as onError.
     */
    public Observable<ShoeboxWifiResponse> checkShoeboxWifi(final String ipAddress) {
        return Observable.create(new Action1<Emitter<ShoeboxWifiResponse>>() {
            @Override
            public void call(Emitter<ShoeboxWifiResponse> subscriber) {
                try {
                    // The inner subscription is made on the io thread that this outer emitter runs
                    // on, and its callbacks write straight into the outer emitter.
                    new GetShoeboxWifi().execute(ipAddress).subscribe(new Action1<ShoeboxWifiResponse>() {
                        @Override
                        public void call(ShoeboxWifiResponse shoeboxWifiResponse) {
                            subscriber.onNext(shoeboxWifiResponse);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            Timber.e(throwable, "checkShoeboxWifi():  Throwable exception caught");
                            subscriber.onError(throwable);
                        }
                    });
                    // Completion is signalled as soon as subscribe returns, not from a completion
                    // callback of the inner observable.
                    subscriber.onCompleted();
                } catch(Exception e) {
                    Timber.e(e, "checkShoeboxWifi():  Exception caught");
                    subscriber.onError(e);
                }
            }
        }, Emitter.BackpressureMode.BUFFER).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Same relay pattern as checkShoeboxWifi, applied to GetNetworkStatus. The response object is
     * passed through unchanged.
     */
    public Observable<GetNetworkStatusResponse> getNetworkStatus(final String ipAddress) {
        return Observable.create(new Action1<Emitter<GetNetworkStatusResponse>>() {
            @Override
            public void call(Emitter<GetNetworkStatusResponse> subscriber) {
                try {
                    new GetNetworkStatus().execute(ipAddress).subscribe(new Action1<GetNetworkStatusResponse>() {
                        @Override
                        public void call(GetNetworkStatusResponse getNetworkStatusResponse) {
                            subscriber.onNext(getNetworkStatusResponse);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            Timber.e(throwable, "getNetworkStatus():  Throwable exception caught");
                            subscriber.onError(throwable);
                        }
                    });
                    subscriber.onCompleted();
                } catch(Exception e) {
                    Timber.e(e, "getNetworkStatus():  Throwable exception caught");
                    subscriber.onError(e);
                }
            }
        }, Emitter.BackpressureMode.BUFFER).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Emits only the isSuccess flag of the POST response, not the response object.
     */
    public Observable<Boolean> postShoeboxWifi(final String ipAddress, final ShoeboxWifiPostBody body) {
        return Observable.create(new Action1<Emitter<Boolean>>() {
            @Override
            public void call(Emitter<Boolean> subscriber) {
                try {
                    new PostShoeboxWifi().execute(ipAddress, body).subscribe(
                            new Action1<ShoeboxWifiPostResponse>() {
                                @Override
                                public void call(ShoeboxWifiPostResponse shoeboxWifiPostResponse) {
                                    subscriber.onNext(shoeboxWifiPostResponse.isSuccess());
                                }
                            },
                            new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    // An HTTP error status may still carry a JSON body shaped like
                                    // ShoeboxWifiPostResponse. Its isSuccess flag is emitted
                                    // instead of an error, and the return skips onError. If the
                                    // body is missing, is not valid JSON, or parses to null, the
                                    // resulting exception drops through to the generic
                                    // log-and-onError path with the original throwable.
                                    if(throwable instanceof HttpException) {
                                        try {
                                            Gson gson = new Gson();
                                            InputStream errorStream = ((HttpException) throwable).response().errorBody().byteStream();
                                            StringWriter errorWriter = new StringWriter();
                                            // This IOUtils.copy overload decodes the bytes with
                                            // the platform default charset.
                                            IOUtils.copy(errorStream, errorWriter);
                                            ShoeboxWifiPostResponse errorResponse = gson.fromJson(errorWriter.toString(), ShoeboxWifiPostResponse.class);
                                            subscriber.onNext(errorResponse.isSuccess());
                                            return;
                                        } catch(Exception httpException) {
                                            Timber.e(throwable, "postShoeboxWifi():  Exception processing HTTP Exception");
                                        }
                                    }
                                    Timber.e(throwable, "postShoeboxWifi():  Throwable exception caught");
                                    subscriber.onError(throwable);
                                }
                            });
                    subscriber.onCompleted();
                } catch(Exception e) {
                    Timber.e(e, "postShoeboxWifi():  Exception caught");
                    subscriber.onError(e);
                }
            }
        }, Emitter.BackpressureMode.BUFFER).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Relays the ShoeboxConfigGetResponse for the address. Errors are logged and forwarded
     * unchanged.
     */
    public Observable<ShoeboxConfigGetResponse> getShoeboxConfig(final String ipAddress) {
        return Observable.create(new Action1<Emitter<ShoeboxConfigGetResponse>>() {
            @Override
            public void call(Emitter<ShoeboxConfigGetResponse> subscriber) {
                try {
                    new GetShoeboxConfig().execute(ipAddress).subscribe(new Action1<ShoeboxConfigGetResponse>() {
                        @Override
                        public void call(ShoeboxConfigGetResponse shoeboxConfigGetResponse) {
                            subscriber.onNext(shoeboxConfigGetResponse);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            Timber.e(throwable, "getShoeboxConfig():  Throwable Exception caught");
                            subscriber.onError(throwable);
                        }
                    });
                    subscriber.onCompleted();
                } catch(Exception e) {
                    Timber.e(e, "getShoeboxConfig():  Exception caught");
                    subscriber.onError(e);
                }
            }
        }, Emitter.BackpressureMode.BUFFER).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Relays the ShoeboxSerialGetResponse for the address in the same way as getShoeboxConfig.
     */
    public Observable<ShoeboxSerialGetResponse> getShoeboxSerial(final String ipAddress) {
        return Observable.create(new Action1<Emitter<ShoeboxSerialGetResponse>>() {
            @Override
            public void call(Emitter<ShoeboxSerialGetResponse> subscriber) {
                try {
                    new GetShoeboxSerial().execute(ipAddress).subscribe(new Action1<ShoeboxSerialGetResponse>() {
                        @Override
                        public void call(ShoeboxSerialGetResponse shoeboxSerialGetResponse) {
                            subscriber.onNext(shoeboxSerialGetResponse);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            Timber.e(throwable, "getShoeboxSerial():  Throwable exception caught");
                            subscriber.onError(throwable);
                        }
                    });
                    subscriber.onCompleted();
                } catch(Exception e) {
                    Timber.e(e, "getShoeboxSerial():  Exception caught");
                    subscriber.onError(e);
                }
            }
        }, Emitter.BackpressureMode.BUFFER).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Emits the isSuccess flag of the PUT response. Unlike postShoeboxWifi, an HTTP error body is
     * not parsed, so any failure arrives as onError.
     */
    public Observable<Boolean> putShoeboxConfig(final String ipAddress, final ShoeboxConfigPutBody body) {
        return Observable.create(new Action1<Emitter<Boolean>>() {
            @Override
            public void call(Emitter<Boolean> subscriber) {
                try {
                    new PutShoeboxConfig().execute(ipAddress, body).subscribe(new Action1<ShoeboxConfigPutResponse>() {
                        @Override
                        public void call(ShoeboxConfigPutResponse shoeboxConfigPutResponse) {
                            subscriber.onNext(shoeboxConfigPutResponse.isSuccess());
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            Timber.e(throwable, "putShoeboxConfig():  Throwable exception caught");
                            subscriber.onError(throwable);
                        }
                    });
                    subscriber.onCompleted();
                } catch(Exception e) {
                    Timber.e(e, "putShoeboxConfig():  Exception caught");
                    subscriber.onError(e);
                }
            }
        }, Emitter.BackpressureMode.BUFFER).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

}
