package com.ixtevio.kwiltkit.domain;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServer;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;

import rx.Observable;
import rx.functions.Func1;

/**
 * Queries the detect-device API for the URLs of media connect devices.
 */
public class DetectDevice {
    /**
     * Retrofit requires the base URL to end with "/". The service path is resolved against it.
     */
    private final static String BASE_URL = "https://devices.example/";

    private static final String TAG = DetectDevice.class.getSimpleName();

    /**
     * Basic execute that leaves an empty result list empty
     * @return the detected URLs, or null on error
     */
    public Observable<List<String>> execute() {
        // With this overload, an empty array yields an empty list, with no null entry added.
        return execute(false);
    }

    /**
     * Attempts to detect the media connect device using the api call (api/detect_device.php)
     * @param includeEmptyIfNoMatches whether an empty result gets a single null entry
     * @return the detected URLs, or null on error
     */
    public Observable<List<String>> execute(final boolean includeEmptyIfNoMatches) {
        DetectDeviceService service = new Retrofit.Builder()
                .client(RetrofitHelper.getOkHttpClient())
                .baseUrl(KwiltServer.baseUrl(BASE_URL))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(DetectDeviceService.class);


        // Reads the whole body into a string. A read failure becomes onError, but parse failures
        // further down do not.
        return service.detectDevice().flatMap(new Func1<ResponseBody, Observable<String>>() {
            @Override
            public Observable<String> call(ResponseBody responseBody) {
                try {
                    return Observable.just(responseBody.string());
                } catch (IOException e) {
                    return Observable.error(e);
                }
            }
        }).flatMap(new Func1<String, Observable<List<String>>>() {
            @Override
            public Observable<List<String>> call(String json) {
                // Stays null for an empty body, a JSON parse failure or a JSON "null". Subscribers
                // must handle a null list emitted as a normal value.
                List<String> items = null;

                try {
                    if (!TextUtils.isEmpty(json)) {
                        List<DetectUrl> list = null;

                        try {
                            // Parse exceptions are logged here and leave the list null, so they
                            // are reported the same way as an empty body.
                            list = getList(json);
                        } catch (Exception ex) {
                            Log.e(TAG, "", ex);
                        }

                        if (list != null) {
                            items = new ArrayList<>();

                            for (DetectUrl detectUrl : list) {
                                // An entry without a "url" key adds null to the result.
                                items.add(detectUrl.url);
                            }
                        }
                    }
                } catch (Exception ex) {
                    items = null;
                    Log.e(TAG, "execute.service.detectDevice():  Exception", ex);
                }

                //When requested, an empty result gets a single null entry so the caller can tell
                //an empty response apart from an error, which yields a null list.
                if (includeEmptyIfNoMatches) {
                    // For example, a response of "[]" becomes [null] when the flag is set, and []
                    // otherwise.
                    if (items != null && items.size() == 0) {
                        items.add(null);
                    }
                }

                Log.d(TAG, "execute.service.detectDevice():  URL List: " + (items == null ? "null" : items));

                return Observable.just(items);
            }
        });
    }

    private List<DetectUrl> getList(String json) {
        Type type = new TypeToken<ArrayList<DetectUrl>>() {}.getType();

        Gson gson = new Gson();

        return gson.fromJson(json, type);
    }

    interface DetectDeviceService {
        @GET("api/detect_device.php")
        Observable<ResponseBody> detectDevice();
    }

    /**
     * The field name must match the "url" key in the response JSON for Gson to fill it.
     */
    class DetectUrl {
        String url;

        @Override
        public String toString() {
            return url;
        }
    }
}
