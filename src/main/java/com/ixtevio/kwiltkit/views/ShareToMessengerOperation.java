/*
 * Runs the save on an io thread through ShareOperation.saveImageFile, then hands the resulting
 * FileProvider Uri to Messenger on the main thread. The path taken depends on
 * LifecycleEventManager's messenger-return flag and host activity, which this code reads and
 * clears. The context is cast to Activity on both paths, so callers must pass an Activity.
 */
package com.ixtevio.kwiltkit.views;

import android.app.Activity;
import android.content.Context;

import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.ixtevio.kwiltkit.lifecycle.LifecycleEventManager;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import timber.log.Timber;

/**
 * Saves an image (see {@link ShareOperation}) and sends it to Messenger: back to the Messenger
 * conversation that opened the app when there is one, otherwise through Messenger's share screen.
 * The callback hears whether that worked.
 */
public class ShareToMessengerOperation {

    private final String url;
    private final ShareCallBack callBack;
    private final Context context;

    public ShareToMessengerOperation(String url, ShareCallBack callBack, Context context) {
        this.url = url;
        this.callBack = callBack;
        this.context = context;
    }

    public void execute() {
        // The timestamp keeps names apart, e.g. kwilt_shared_image12345.jpg. If that name is taken
        // anyway, ShareOperation adds a suffix such as _1.
        Observable.fromCallable(() -> ShareOperation.saveImageFile(context,
                String.format("kwilt_shared_image%s.jpg", System.currentTimeMillis()), url, null, false, "image/jpeg"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(uri -> {
                    ShareToMessengerParams params = ShareToMessengerParams.newBuilder(uri, "image/*").build();
                    LifecycleEventManager events = LifecycleEventManager.getInstance();
                    if (events.getMessengerReturn()) {
                        Activity host = events.getHostMessenger();
                        // The flag is cleared before replying, so the next share goes through the
                        // share screen unless something sets the flag again.
                        events.setMessengerReturn(false);
                        if (host != null) {
                            // When the current activity is not the Messenger host itself, the
                            // current activity is finished, so only the host is left to return the
                            // reply.
                            if (!context.getClass().equals(host.getClass())) {
                                ((Activity) context).finish();
                            }
                            MessengerUtils.finishShareToMessenger(host, params);
                        }
                    } else {
                        // The 1 is the request code Messenger's share screen is started with.
                        MessengerUtils.shareToMessenger((Activity) context, 1, params);
                    }
                    callBack.shareCallBack(true);
                }, throwable -> {
                    Timber.e(throwable, "execute():  Could not share %s to Messenger", url);
                    callBack.shareCallBack(false);
                });
    }
}
