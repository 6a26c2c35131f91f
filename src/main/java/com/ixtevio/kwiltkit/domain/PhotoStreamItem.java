/*
 * Represents one media source row with a switch, either the local device or a remote MediaSource
 * that may not be bound yet. isChecked and the enable methods go to LocalDataSource or
 * RemoteDataSource depending on isLocalSource. setFlaggedForRemoval starts a timer and schedules a
 * job that fires after 15 seconds. If the row was still flagged when that job was scheduled, the
 * job unbinds the source on an io thread, syncs storage providers on success, and reports the
 * result to the listener 300 ms later. A later flag or unflag cancels the pending job before
 * scheduling a new one.
 */
package com.ixtevio.kwiltkit.domain;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixtevio.kwiltkit.DebugTimer;
import com.ixtevio.kwiltkit.R;
import com.ixtevio.kwiltkit.datasources.local.LocalDataSource;
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSource;
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSync;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerError;
import com.ixtevio.kwiltkit.kwiltserver.providers.MediaSourceAuthOperation;
import com.ixtevio.kwiltkit.kwiltserver.providers.UnBindSourceOperation;
import com.ixtevio.kwiltkit.mediasources.MediaSource;
import com.ixtevio.kwiltkit.mediasources.MediaSourceProduct;
import com.ixtevio.kwiltkit.mediasources.WebBindCallBack;
import com.ixtevio.kwiltkit.util.NewAndroidAPI;

import java.util.concurrent.TimeUnit;

import rx.Emitter;
import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class PhotoStreamItem implements PhotoStreamResourceProvider {
    /**
     * Drawable resource id of the row icon, resolved by getDrawable.
     */
    private int iconResource;

    private String title;
    private String subtitle;
    private MediaSourceProduct mediaSourceProduct;
    private MediaSource mediaSource;

    private boolean flaggedForRemoval;
    /**
     * Started when the row is flagged; isReadyForRemoval stops it and reads the elapsed period.
     */
    private DebugTimer removalTimer;
    private String ipAddress;

    /**
     * Seconds between flagging and the unbind; it is also the value emitted by the delayed
     * observable, which the subscriber ignores.
     */
    private static int TIMEOUT_FOR_REMOVE = 15;

    /**
     * At most one pending removal: scheduleForRemoveFromList unsubscribes the current one before
     * replacing it.
     */
    private Subscription scheduleRemoveSubcription;

    private PhotoStreamItemRemoveListerner removeListerner;

    public PhotoStreamItem(String title, String subtitle, int iconResource, MediaSourceProduct mediaSourceProduct,MediaSource mediaSource, String ipAddress) {
        this.title = title;
        this.subtitle = subtitle;
        this.iconResource = iconResource;
        this.mediaSourceProduct = mediaSourceProduct;
        this.mediaSource = mediaSource;
        this.ipAddress = ipAddress;
    }

    /**
     * Leaves ipAddress null, so getIpAddress returns null for rows built this way.
     */
    public PhotoStreamItem(String title, String subtitle, int iconResource, MediaSourceProduct mediaSourceProduct,MediaSource mediaSource) {
        this.title = title;
        this.subtitle = subtitle;
        this.iconResource = iconResource;
        this.mediaSourceProduct = mediaSourceProduct;
        this.mediaSource = mediaSource;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public int getLayoutResource() {
        return R.layout.media_source_switch_cell;
    }

    public Drawable getDrawable(
            Context context) {
        return NewAndroidAPI.getDrawable(context, iconResource);
    }

    private Drawable convertToGrayscale(Drawable colorDrawable) {
        // mutate() gives this drawable its own state, so the filter does not also change other
        // drawables loaded from the same resource.
        final Drawable mutated = colorDrawable.mutate();

        final ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0); // 0 means grayscale

        final ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);

        mutated.setColorFilter(cf);

        return mutated;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    /**
     * Local rows read the stored enabled setting; any other row is checked only when a MediaSource
     * is bound and enabled, so an unbound remote row shows as off.
     */
    public boolean isChecked(Context context) {
        if(isLocalSource()) {
            return LocalDataSource.getInstance().getLocalEnabled(context);
        } else {
            return mediaSource != null && mediaSource.isEnabled();
        }
    }

    public MediaSource getMediaSource() {
        return mediaSource;
    }

    public boolean isBound() {
        return mediaSource != null;
    }

    public MediaSource enableRemotePhotoStream(boolean enable) {
        // Needs a bound source, because mediaSource is dereferenced here.
        return RemoteDataSource.getInstance().enableMediaSourceById(mediaSource.getId(), enable);
    }

    public void enableLocalPhotoStream(Context context, boolean enable) {
        // Without read-storage permission it only requests it with request code 255 and leaves the
        // setting unchanged, so the caller has to call again after the permission is granted; the
        // context must be an Activity for these casts.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity)context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 255);

            ActivityCompat.shouldShowRequestPermissionRationale((Activity)context, Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {
            LocalDataSource.getInstance().setLocalEnabled(enable, context);
        }
    }

    public boolean isLocalSource() {
        // A row without a product is never local.
        return mediaSourceProduct != null && mediaSourceProduct.getType().equals(MediaSourceProduct.MediaSourceProductType.LocalDevice);
    }

    public boolean isMediaConnectDevice() {
        // A row without a product counts as a media connect device; otherwise the product class
        // name must be exactly "mediaConnect".
        return mediaSourceProduct == null || mediaSourceProduct.getClassName().equals("mediaConnect");
    }

    public MediaSourceAuthOperation getAuthOperation() {
        // Needs a non-null product.
        return new MediaSourceAuthOperation(mediaSourceProduct.getClassName(), mediaSourceProduct.getName(), null);
    }

    public BindMediaConnectDevice getBindOperation() {
        return new BindMediaConnectDevice(subtitle, title);
    }

    public UnBindSourceOperation getUnbindOperation() {
        return new UnBindSourceOperation(mediaSource.getId(), null);
    }

    public void setFlaggedForRemoval(boolean willRemove) {
        // Each flag starts a fresh timer, and clearing the flag drops it, so isReadyForRemoval
        // returns false at once.
        this.flaggedForRemoval = willRemove;
        if (willRemove) {
            removalTimer = new DebugTimer();
            removalTimer.start();
        }else {
            removalTimer = null;
        }
        scheduleForRemoveFromList(willRemove);
    }

    private void scheduleForRemoveFromList(final boolean willRemove) {
        if(scheduleRemoveSubcription!=null && !scheduleRemoveSubcription.isUnsubscribed()){
            scheduleRemoveSubcription.unsubscribe();
        }
        // Fires once after the delay, on RxJava's computation scheduler, which delay uses by
        // default. Example: flagged at t=0, the unbind starts at t=15 s unless
        // setFlaggedForRemoval is called again before then, which restarts the wait.
        scheduleRemoveSubcription =Observable.just(TIMEOUT_FOR_REMOVE)
                .delay(TIMEOUT_FOR_REMOVE, TimeUnit.SECONDS)
                .subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                // willRemove is captured when the job is scheduled, so a schedule made with false
                // does nothing when it fires, but it has still cancelled the earlier job.
                if(willRemove) {
                    notifyToRemove();
                    scheduleRemoveSubcription.unsubscribe();
                }
            }
        });
    }

    private void notifyToRemove(){
        // With no listener registered, no unbind is attempted at all.
        if(removeListerner!=null){
            unbindObservable()
                    .delay(300,TimeUnit.MILLISECONDS)
                    .subscribe(new Action1<Boolean>() {
                @Override
                public void call(Boolean aBoolean) {
                    removeListerner.notifyToRemove(aBoolean);
                }
            });
        }
    }

    private Observable<Boolean> unbindObservable() {
        // Turns the callback-based UnBindSourceOperation into an observable that emits the success
        // flag once and then completes; the error object is ignored, so a failure shows up only as
        // false.
        return Observable.create(new Action1<Emitter<Boolean>>() {
            @Override
            public void call(final Emitter<Boolean> subscriber) {

                final UnBindSourceOperation unBindSourceOperation = new UnBindSourceOperation(getMediaSource().getId(), null);

                unBindSourceOperation.setCallBack(new WebBindCallBack() {
                    @Override
                    public void bindCallback(KwiltServerError error, boolean success, String id, boolean isMediaConnect) {
                        subscriber.onNext(success);
                        subscriber.onCompleted();
                    }

                    @Override
                    public void bindInfoCallback(String itunesLink, String androidLink, String amazonLink, String instructionText, String phoneNumber) {

                    }
                });

                unBindSourceOperation.execute();

            }
        }, Emitter.BackpressureMode.BUFFER)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .doOnNext(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean success) {
                        if(success) {
                            RemoteDataSync.getInstance().syncStorageProviders();
                        }

                    }
                });
    }

    public boolean isFlaggedForRemoval() {
        return flaggedForRemoval;
    }

    public boolean isReadyForRemoval() {
        if (removalTimer != null) {
            removalTimer.stop();
        }
        // toSeconds truncates, so 3.9 s gives 3 and returns false, while 4.0 s gives 4 and returns
        // true; when the row is not flagged, the && stops before the timer is read.
        return isFlaggedForRemoval() && TimeUnit.MILLISECONDS.toSeconds(Math.abs(removalTimer.period())) > 3;
    }

    public MediaSourceProduct getMediaSourceProduct() {
        return mediaSourceProduct;
    }

    public void setMediaSourceProduct(MediaSourceProduct mediaSourceProduct) {
        this.mediaSourceProduct = mediaSourceProduct;
    }

    public void addPhotoStreamItemRemoveListener(PhotoStreamItemRemoveListerner listener){
        // A null listener is ignored and the previous one stays; only one listener is kept, and
        // each new one replaces the last.
        if(listener !=null) {
            this.removeListerner = listener;
        }
    }

    @Override
    public String toString() {
        return "PhotoStreamItem{" +
                "iconResource=" + iconResource +
                ", title='" + title + '\'' +
                ", subtitle='" + subtitle + '\'' +
                ", mediaSourceProduct=" + mediaSourceProduct +
                ", mediaSource=" + mediaSource +
                ", flaggedForRemoval=" + flaggedForRemoval +
                ", removalTimer=" + removalTimer +
                ", ipAddress='" + ipAddress + '\'' +
                ", scheduleRemoveSubcription=" + scheduleRemoveSubcription +
                ", removeListerner=" + removeListerner +
                '}';
    }

    /**
     * safeToRemove carries the success flag of the unbind operation.
     */
    public interface PhotoStreamItemRemoveListerner {
        /**
         * When scheduled remove returns result of the removal operation
         */
        void notifyToRemove(boolean safeToRemove);
    }
}
