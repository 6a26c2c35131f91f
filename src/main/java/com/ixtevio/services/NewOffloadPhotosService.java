/*
 * Uploads the device's photos and videos, or a list resumed from OffloadHolder, one after another
 * to a remote storage-provider session as multipart HTTP requests, then tries to send a small JPEG
 * thumbnail for each item that succeeded. onStartCommand reads the extras and the saved
 * TransferPreferences; then, on a new thread, proceedMedia builds, filters and sorts the list and
 * saves it in OffloadHolder before proceedList uploads it in order. resolveErrors retries failed
 * uploads after resyncing the storage providers. The counters itemUpload, actualItemUpload and
 * itemsSize are shared by the upload pipeline, the ProgressRequestBody callback and the
 * ACTION_RESULT local broadcasts. Uploaded items are queued in OffloadHolder so the static
 * deleteItems can later remove the originals, and analytics events go out at start, every 50
 * items, on finish and on error while an account is signed in.
 */
package com.ixtevio.services;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.exifinterface.media.ExifInterface;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.ixtevio.kwiltkit.Helper.DataManager;
import com.ixtevio.kwiltkit.Helper.ThumbnailManager;
import com.ixtevio.kwiltkit.datasources.local.LocalDataSource;
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSource;
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSync;
import com.ixtevio.kwiltkit.domain.RetrofitHelper;
import com.ixtevio.kwiltkit.domain.ShoeboxService;
import com.ixtevio.kwiltkit.domain.TransferAnalytics;
import com.ixtevio.kwiltkit.domain.TransferAnalyticsService;
import com.ixtevio.kwiltkit.domain.TransferMediaResponse;
import com.ixtevio.kwiltkit.index.IndexItem;
import com.ixtevio.kwiltkit.kwiltserver.providers.StorageProviderSession;
import com.ixtevio.kwiltkit.lifecycle.Lifecycle;
import com.ixtevio.kwiltkit.mediasources.MediaSource;
import com.ixtevio.kwiltkit.session.SessionManager;
import com.ixtevio.sample.R;
import com.ixtevio.ui.main_menu.transferpreferences.model.TransferPreferences;
import com.ixtevio.utils.TextUtilsKt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;
import rx.Scheduler;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.internal.operators.OnSubscribeConcatMap;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Receives per-item byte progress from ProgressRequestBody through onProgressUpdate. Run state
 * lives in instance fields that onStartCommand overwrites, so the pipeline, the progress callback
 * and the broadcasts all read whatever the latest start command set.
 */
public class NewOffloadPhotosService extends Service implements ProgressRequestBody.UploadCallbacks {

    /**
     * Extra key for the serializable StorageProviderSession that uploads go to; the session may
     * later be replaced by syncProviders or by a retry.
     */
    public static final String SESSION = "session";

    public static final String ACTION_CANCEL = "OffloadPhotosService.Cancel";

    /**
     * Action of every local broadcast this service sends, whether progress, completion or failure;
     * receivers tell them apart by the "success" and "transfer_complete" extras.
     */
    public static final String ACTION_RESULT = "OffloadPhotosService.Result";

    /**
     * Scale of the overall progress extra: 10000 means the whole transfer is done, so 2500 means a
     * quarter.
     */
    private final int MAX_PROGRESS_VALUE = 10000;

    /**
     * Boolean extra read into isCopyMode.
     */
    public static final String EXTRA_MODE = "offloadMode";

    public static final String EXTRA_ID = "id";

    public static final String EXTRA_AUTO_TRANSFER = "auto_transfer";

    public static final String EXTRA_CUSTOM_UPLOAD_DIR = "customUploadDir";

    /**
     * Boolean extra for whether originals are to be deleted; it is passed on in progress
     * broadcasts and stored in OffloadHolder.
     */
    public static final String EXTRA_IS_DELETE = "isDelete";

    /**
     * Progress broadcasts carry the current retryTimes under this key.
     */
    public static final String RETRIES_COUNT_KEY = "retriesKey";

    /**
     * Progress broadcasts carry OffloadHolder's skipped-item count under this key.
     */
    public static final String SKIPPED_COUNT_KEY = "skippedKey";

    private ShoeboxService transferAnalyticsService;

    private Retrofit retrofit;

    /**
     * Items of this run, built and sorted by proceedMedia; sendProcessBroadcast looks up the
     * current item in it by actualItemUpload.
     */
    private ArrayList<IndexItem> indexItems;

    /**
     * Last percentage passed to onProgressUpdate, which drops a repeat of it. Starting at -1 lets
     * the first 0 through.
     */
    private int oldPercentage = -1;

    /**
     * pathFolder and rootFolder name the upload folders; when they are null, uploads use today's
     * date and the sanitized device model instead.
     */
    private String custom_upload_dir, pathFolder, rootFolder;

    /**
     * itemUpload counts processed items, including those done before a resume. actualItemUpload is
     * the position in this run's list, and itemsSize is the total of the whole transfer.
     */
    private int itemUpload, actualItemUpload, itemsSize = 0;

    /**
     * uploadedSize is reset at each start and reported in the finish analytics.
     */
    private long shoeboxId, uploadedSize;

    /**
     * onDestroy is set by both onDestroy() and sendFailMessage; it silences onProgressUpdate and
     * blocks the completion handling. isCompleted pins the progress extra at MAX_PROGRESS_VALUE
     * once the completion broadcast has been sent.
     */
    private boolean isDelete, onDestroy, isCompleted, autoTransfer = false, isCustomTransfer = false, isShareItems = false;

    private String nameShoeBox = "";

    /**
     * Upload pipeline started by proceedList; onDestroy unsubscribes it so no further items are
     * processed.
     */
    private Subscription subscription = null;

    /**
     * Loaded from JSON in the "transfer" preferences, under "CTP" for custom transfers or "TP"
     * otherwise, with defaults when the key is absent.
     */
    TransferPreferences transferPreferences;

    private static final String TAG = "NOPS";





    /**
     * Static so the static deleteItems can still send analytics after the run; every analytics
     * send is skipped while it is null.
     */
    private static String accountHolder = null;

    /**
     * Singleton shared across runs that persists the remaining items, the sizes, the skipped
     * count, the target and the items to delete, which is what lets a later start resume.
     */
    private OffloadHolder offloadHolder;

    /**
     * Target of each upload; syncProviders and the retry path may replace it before or during an
     * item.
     */
    private StorageProviderSession session;

    private boolean isCopyMode;

    /**
     * Projection for the MediaStore Files query; "latitude" and "longitude" are given as raw
     * column names.
     */
    public final static String[] MEDIA_PROPERTIES = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATE_TAKEN,
            MediaStore.Files.FileColumns.DATE_MODIFIED,
            "latitude",
            "longitude",
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.BUCKET_ID,
            MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Files.FileColumns.ORIENTATION,
            MediaStore.Files.FileColumns.MIME_TYPE
    };

    /**
     * Selection matching rows that are images or videos, used in the MediaStore path when the
     * media type extra is neither 1 nor 2.
     */
    public static final String MEDIA_QUERY = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
            + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;

    /**
     * Newest modification first, i.e. "date_modified desc"; proceedMedia re-sorts the list
     * afterwards.
     */
    public static final String IMAGE_SORT_ORDER = String.format("%s %s", MediaStore.Files.FileColumns.DATE_MODIFIED, "desc");

    /**
     * Runs before onCreate, so it only builds the analytics client from RetrofitHelper's shared
     * Retrofit and touches no Context.
     */
    public NewOffloadPhotosService() {
        retrofit = RetrofitHelper.getRetrofit();
        transferAnalyticsService = retrofit.create(ShoeboxService.class);
    }

    /**
     * Running byte total for the "calc" analytics event, reset to zero when the start event
     * answers.
     */
    long toUploadSize = 0;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Without an intent or extras, nothing starts and START_NOT_STICKY is returned. Otherwise it
     * resets the counters, loads the preferences and run settings from the extras, hands the
     * listing and upload to a background thread, and returns START_STICKY without waiting for
     * them.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            isCustomTransfer = intent.getBooleanExtra("custom_transfer", false);
            nameShoeBox = intent.getStringExtra("name_shoebox");
            pathFolder = intent.getStringExtra("path_folder");
            rootFolder = intent.getStringExtra("root_folder");

            // Custom transfers keep their own preferences; onDestroy removes "CTP" but leaves
            // "TP".
            String sharedKey = isCustomTransfer ? "CTP" : "TP";

            SharedPreferences sp = getSharedPreferences("transfer", MODE_PRIVATE);
            String jsonTransPrefString = sp.getString(sharedKey, null);
            // A missing key gives null JSON, for which Gson returns null, so the next line falls
            // back to default preferences.
            transferPreferences = new Gson().fromJson(jsonTransPrefString, TransferPreferences.class);
            if (transferPreferences == null) transferPreferences = new TransferPreferences();
            // Turned off for the run and turned back on in onDestroy.
            ThumbnailManager.allowedByServices.set(false);
            onDestroy = false;
            itemUpload = 0;
            actualItemUpload = 0;
            isDelete = intent.getBooleanExtra(EXTRA_IS_DELETE, false);
            custom_upload_dir = intent.getStringExtra(EXTRA_CUSTOM_UPLOAD_DIR);
            shoeboxId = intent.getLongExtra(EXTRA_ID, 0);
            session = (StorageProviderSession) intent.getSerializableExtra(SESSION);
            isCopyMode = intent.getBooleanExtra(EXTRA_MODE, false);
            autoTransfer = intent.getBooleanExtra(EXTRA_AUTO_TRANSFER, false);
            isShareItems = intent.getBooleanExtra("is_share_items", false);
            // filterType 200 selects the printer list. In that mode ot is read as a bit mask (1
            // photo, 2 video, 4 other); otherwise it is read as an exact type.
            int filterType = intent.getIntExtra("transferPhotoMode", 0);
            int ot = intent.getIntExtra("transferMediaType", 0);
            // getInstance throwing means no Lifecycle exists yet, so one is created with the
            // application context.
            try {
                Lifecycle.getInstance();
            } catch (Exception e) {
                Lifecycle.createInstance(getApplicationContext());
            }

            // Only the account holder is taken here, for analytics; a missing source leaves the
            // previous static value in place.
            MediaSource ms = RemoteDataSource.getInstance().getMediaSourceById(shoeboxId);
            if (ms != null) {
                accountHolder = ms.getAccountHolder();
            }

            offloadHolder = OffloadHolder.getInstance(this);
            offloadHolder.setIsShareItems(isShareItems);
            // First broadcast, with zero progress, sent before proceedMedia builds this run's
            // list.
            sendProcessBroadcast(0, 0);

            uploadedSize = 0; // for analytics;

            // One new-thread scheduler runs both the listing and, through proceedList, the
            // uploads.
            Scheduler executor = Schedulers.newThread();
                // defer makes proceedMedia, with its MediaStore query and file reads, run on the
                // executor thread; any error it raises is dropped by the empty handler.
                Observable.defer(() -> proceedMedia(filterType, ot))
                        .subscribeOn(executor)
                        .subscribe(indexItems -> {
                            // A stop while the media were listed leaves nothing to upload.
                            if (!onDestroy) {
                                proceedList(ot, executor, indexItems);
                            }
                        }, throwable -> {
                        }, () -> {
                        });


            // Sticky: if the system kills and recreates the service it may call onStartCommand
            // again with a null intent, which falls into the START_NOT_STICKY branch.
            return START_STICKY;
        }
        return START_NOT_STICKY;
    }


    private int retryTimes = 0;
    private int MAX_RETRY_TIMES = 3;

    /**
     * Retries a failing upload up to MAX_RETRY_TIMES times. Because retryTimes is reset after each
     * item, the budget applies per item. Each error first resyncs the storage providers and takes
     * a fresh session for shoeboxId, then emits to resubscribe. The deferred upload reads the
     * session field when resubscribed, so the retry uses the new session. When retries run out,
     * onErrorResumeNext counts a skip and emits an unsuccessful response, so one bad file doesn't
     * end the run.
     */
    private Observable<TransferMediaResponse> resolveErrors(Observable<TransferMediaResponse> upload) {
        return upload.retryWhen(attempts -> {
            return attempts.flatMap((Func1<Throwable, Observable<?>>) errorObject -> {
                // Post-increment check: errors seen with retryTimes at 0, 1 and 2 are retried. The
                // fourth error sees 3, fails the check and is passed on, leaving retryTimes at 4
                // until the next item resets it.
                if (retryTimes++ < MAX_RETRY_TIMES) {
                    return Observable.fromCallable(() -> {
                        //Try reestablishing the cloud sessions
                        RemoteDataSync remoteDataSync = RemoteDataSync.getInstance();
                        try {
                            // A failed resync is ignored; the session lookup below still runs.
                            remoteDataSync.syncStorageProviders();
                        } catch (Exception e) {
                        }
                        return errorObject;
                    }).flatMap((Func1<Throwable, Observable<?>>) error -> {
                        RemoteDataSync rds = RemoteDataSync.getInstance();
                        List<Long> storageDevices = rds.getStorageDevice();
                        // Same lookup as syncProviders: the session of the media source whose id
                        // equals shoeboxId replaces the current one.
                        for (Long id : storageDevices) {
                            if (id == shoeboxId) {
                                MediaSource ms = RemoteDataSource.getInstance().getMediaSourceById(id);
                                session = ms.getSession();
                            }
                        }

                        // Any emission here tells retryWhen to resubscribe to the upload.
                        return Observable.just(null);
                    });
                } else {
                    return Observable.error(errorObject);
                }
            });

        }).onErrorResumeNext(throwable -> {
            // Notifies about skipped file.
            offloadHolder.incrementSkipped();
            // A false response marks the item not uploaded, so it gets no thumbnail and is not
            // queued for deletion.
            return Observable.just(new TransferMediaResponse(false));
        });
    }

    /**
     * Copies the list, then processes the items one after another in list order. Each item becomes
     * a retried upload; after its response it is counted, given a thumbnail if uploaded, removed
     * from OffloadHolder, and queued for deletion if uploaded. A thrown error ends the pipeline
     * with a failure broadcast and error analytics. Normal completion sends finish analytics and
     * the completion broadcast, then stops the service.
     */
    private void proceedList(int ot, Scheduler executor, List<IndexItem> indexItems) {

        List<IndexItem> list = new ArrayList<>(indexItems.size());
        list.addAll(indexItems);
        // OnSubscribeConcatMap with a prefetch of 1 subscribes to the next item's upload only
        // after the previous one completes, so only one upload is in flight.
        this.subscription = Observable.unsafeCreate(new OnSubscribeConcatMap<>(Observable.from(list), it -> {
                    Timber.d("new item");
                    // Refreshes the session before every item.
                    syncProviders();
                    if (session != null) {
                        return resolveErrors(Observable.defer(() -> uploadMedia(session, custom_upload_dir, it)))
                                .map(transferMediaResponse -> {

                                    // A null response keeps the item's existing uploaded flag.
                                    if (transferMediaResponse != null) {
                                        it.uploaded = transferMediaResponse.isSuccess();
                                    }
                                    return it;
                                });
                    }
                    // With no session the mapper throws; this reaches the error handler below,
                    // which sends the failure message and ends the whole run.
                    throw new NullPointerException("Session must not be null");
                }, 1, 0))
                .doOnNext(item -> {
                    // itemUpload counts every processed item, skipped ones included.
                    // actualItemUpload is this run's position in its list.
                    itemUpload++;
                    actualItemUpload++;
                    if (item.uploaded) {
                        // Builds the thumbnail on this thread; its network call runs on the io
                        // scheduler and is not awaited.
                        uploadThumbnail(session, custom_upload_dir, item);
                    }
                    // A continue event goes out at every 50th processed item, counted over the
                    // whole transfer: after resuming with 30 done, the first comes after 20 items
                    // of this run.
                    if (itemUpload % 50 == 0 && itemUpload > 0) {
                        sendToAnalyticsActionContinue();
                    }
                }).subscribeOn(executor)
                .subscribe(o -> {
                    // Removing each processed item from OffloadHolder keeps its saved list to what
                    // is left, so a restart resumes from there.
                    offloadHolder.removeItem(o);
                    if (o.uploaded) {
                        offloadHolder.addItemToDelete(o);
                    }
                    // Gives the next item a fresh retry budget.
                    retryTimes = 0;
                }, throwable -> {
                    sendFailMessage(getString(R.string.offload_fail));
                    sendToAnalyticsActionError(ot);
                }, () -> {
                    // Completion is reported only when every item of the transfer has been counted
                    // and the stop flag isn't set; for example, itemsSize 120 needs itemUpload to
                    // reach 120.
                    if (itemUpload >= itemsSize && !onDestroy) {
                        sendToAnalyticsActionFinish(ot);
                        offloadHolder.complete();
                        sendCompleteBroadcast();
                        stopSelf();
                    }
                });

    }

    /**
     * sends transfer analytics
     *
     * @param ot - offload type
     */
    private void sendToAnalyticsActionFinish(int ot) {
        // Sent only while an account is signed in and the account holder is known; reports the
        // initial total, the skipped count and uploadedSize.
        if (SessionManager.getInstance().getAccount() != null) {
            if (accountHolder != null) {
                TransferAnalytics transferAnalytics = new TransferAnalytics("finish");
                transferAnalytics.setOffloadType(ot);
                transferAnalytics.setTotalItems(offloadHolder.getInitialSize());
                transferAnalytics.setSkipped(offloadHolder.getSkipped());
                transferAnalytics.setSizeUploaded(uploadedSize);
                TransferAnalyticsService.getInstance().sendTransferAnalytics(transferAnalytics, accountHolder);
            }
        }
    }

    /**
     * send analytics about a failed transfer
     *
     * @param ot - offload type
     */
    private void sendToAnalyticsActionError(int ot) {
        // Same conditions as the finish event; reports an error count of one along with the total
        // and the skipped count.
        if (SessionManager.getInstance().getAccount() != null) {
            if (accountHolder != null) {
                Timber.d("Transfer analytics #2.start");
                TransferAnalytics transferAnalytics = new TransferAnalytics("error");
                transferAnalytics.setOffloadType(ot);
                transferAnalytics.setTotalItems(offloadHolder.getInitialSize());
                transferAnalytics.setSkipped(offloadHolder.getSkipped());
                transferAnalytics.setErrorcount(1);
                TransferAnalyticsService.getInstance().sendTransferAnalytics(transferAnalytics, accountHolder);
            }
        }
    }

    /**
     * send analytics during transfer
     */
    private void sendToAnalyticsActionContinue() {
        // Reports the processed count so far, over the whole transfer, along with the
        // auto-transfer and skip-previous settings.
        if (SessionManager.getInstance().getAccount() != null) {
            if (accountHolder != null) {
                Timber.d("Transfer analytics #1.start");
                TransferAnalytics transferAnalytics = new TransferAnalytics("continue");
                transferAnalytics.setCompletedCount(itemUpload);
                transferAnalytics.setAutoTransfer(autoTransfer);
                transferAnalytics.setSkippedTransfered(transferPreferences.isSkipPreviouslyTransfered());
                TransferAnalyticsService.getInstance().sendTransferAnalytics(transferAnalytics, accountHolder);
            }
        }
    }

    /**
     * Sets session from the media source whose id equals shoeboxId among the synced storage
     * devices; if several match, the last one wins. Any exception leaves the previous session in
     * place.
     */
    private void syncProviders() {
        RemoteDataSync rds = RemoteDataSync.getInstance();
        try {
            List<Long> storageDevices = rds.getStorageDevice();
            for (Long id : storageDevices) {
                // id is a Long, unboxed for this comparison with the long shoeboxId.
                if (id == shoeboxId) {
                    MediaSource ms = RemoteDataSource.getInstance().getMediaSourceById(id);
                    session = ms.getSession();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds the list for this run and returns it as a single emission. When OffloadHolder holds
     * data, it resumes from the saved remaining items. Otherwise it reads the printer list or
     * MediaStore, drops previously transferred items if the preferences say so, and sends start
     * analytics. Either way it sorts the list and saves it in OffloadHolder with this run's
     * settings. An empty result sends a failure message, which stops the service, and returns an
     * empty list.
     */
    private Observable<List<IndexItem>> proceedMedia(int filterType, int ot) {
        if (offloadHolder.isDataPresent()) {
            indexItems = new ArrayList<>();
            indexItems.addAll(offloadHolder.getIndexItems());
            itemsSize = offloadHolder.getInitialSize();
            // Items already done count toward progress: an initial size of 200 with 150 remaining
            // gives itemUpload 50.
            itemUpload = offloadHolder.getInitialSize() - indexItems.size();

            //setup for analytics
            MediaSource ms = RemoteDataSource.getInstance().getMediaSourceById(offloadHolder.getShoeboxId());
            if (ms != null) {
                accountHolder = ms.getAccountHolder();
            } else {
                accountHolder = null;
            }

            if (SessionManager.getInstance().getAccount() != null) {
                if (accountHolder != null) {
                    TransferAnalytics transferAnalytics = new TransferAnalytics("start");
                    transferAnalytics.setResume(true);
                    transferAnalytics.setOffloadType(ot);
                    transferAnalytics.setTotalItems(offloadHolder.getInitialSize());
                    transferAnalytics.setResume(true);
                    transferAnalytics.setTotalItemsUploaded(itemUpload);
                    TransferAnalyticsService.getInstance().sendTransferAnalytics(transferAnalytics, accountHolder);
                }
            }
        } else {
            Timber.d("Data not Present");
            indexItems = new ArrayList<>();
            Uri queryUri;
            String selection;
            switch (filterType) {
                // printer mode
                case 200:
                    // Printer mode: each item is added at most once, under the first bit of ot
                    // that matches its kind, so ot 3 takes photos and videos but not other kinds.
                    List<IndexItem> indexImage = DataManager.getListImagePrinter();
                    for (IndexItem indexItem : indexImage) {
                        if ((ot & 1) != 0 && indexItem.isPhoto()) {
                            indexItems.add(indexItem);
                        } else if ((ot & 2) != 0 && indexItem.isVideo()) {
                            indexItems.add(indexItem);
                        } else if ((ot & 4) != 0 && indexItem.isOther()) {
                            indexItems.add(indexItem);
                        }
                    }
                    break;
                default:
                    // Exact types: 1 means images only, 2 means videos only, and any other value,
                    // such as 0 or 3, means images and videos.
                    switch (ot) {
                        //photo
                        case 1:
                            selection = MediaStore.Files.FileColumns.MEDIA_TYPE
                                    + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
                            break;
                        //video
                        case 2:
                            selection = MediaStore.Files.FileColumns.MEDIA_TYPE
                                    + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                            break;
                        default:
                            selection = MEDIA_QUERY;
                            break;
                    }
                    queryUri = MediaStore.Files.getContentUri("external");

                    // Queries all external media files of the chosen type, newest modified first.
                    Cursor cursor = this.getContentResolver().query(queryUri,
                            MEDIA_PROPERTIES,
                            selection,
                            null, // Selection args (none).
                            IMAGE_SORT_ORDER // Sort order.
                    );
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            // Column indexes are looked up per row. Each IndexItem gets the path,
                            // the MIME type and the MediaStore id, which is used later for
                            // deletion and for the transferred check.
                            int data = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                            int type = cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE);
                            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
                            IndexItem item = new IndexItem(cursor.getString(data), cursor.getString(type));
                            item.setId(id);
                            if (item.isPhoto()) {
                                int oriCol = cursor.getColumnIndex(MediaStore.Files.FileColumns.ORIENTATION);
                                // A stored orientation is used as it is; a null one falls back to
                                // EXIF below.
                                int orientation = cursor.isNull(oriCol) ? 0 : cursor.getInt(oriCol);

                                if (cursor.isNull(oriCol)) {
                                    try {
                                        ExifInterface exif = new ExifInterface(item.getSourceUrl());
                                        int ao = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                                        // Only the three rotations map to degrees; flips, normal
                                        // and undefined leave 0, as does an unreadable file.
                                        switch (ao) {
                                            case ExifInterface.ORIENTATION_ROTATE_90:
                                                orientation = 90;
                                                break;
                                            case ExifInterface.ORIENTATION_ROTATE_180:
                                                orientation = 180;
                                                break;
                                            case ExifInterface.ORIENTATION_ROTATE_270:
                                                orientation = 270;
                                                break;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                item.setOrientation(orientation);

                            }
                            // Videos and other kinds are added without an orientation.
                            indexItems.add(item);
                        }
                        cursor.close();
                    }
                    break;
            }

            // sendFailMessage sets the stop flag, so the subscriber in onStartCommand never calls
            // proceedList with this empty list.
            if (indexItems == null || indexItems.isEmpty()) {
                Timber.d("no_item_transfer");
                sendFailMessage(getString(R.string.no_item_transfer));
                return Observable.just(Collections.emptyList());
            }

            // Keeps only items whose MediaStore id TransferedHolder doesn't report as transferred.
            if (transferPreferences.isSkipPreviouslyTransfered()) {
                Timber.d("!uploadAll");
                List<IndexItem> selectedItems = new ArrayList<>();
                TransferedHolder transferedHolder = TransferedHolder.getInstance();
                for (IndexItem indexItem : indexItems) {
                    if (!transferedHolder.isItemTransfered(indexItem.getId())) {
                        selectedItems.add(indexItem);
                    }
                }
                indexItems.clear();
                indexItems.addAll(selectedItems);
            }

            itemsSize = indexItems.size();
            // A list emptied by the filter gets its own message.
            if (indexItems.size() == 0) {
                Timber.d("All files are already transferred");
                sendFailMessage(getString(R.string.offload_error_already_loaded));
                return Observable.just(Collections.emptyList());
            }
            // A new transfer saves its total and empties any earlier deletion queue.
            offloadHolder.setInitialSize(itemsSize);
            offloadHolder.clearItemsToDelete();
            MediaSource source = RemoteDataSource.getInstance().getMediaSourceById(shoeboxId);
            accountHolder = source != null ? source.getAccountHolder() : null;
            //for analytics
            int movieCount = 0;
            for (IndexItem item : indexItems) {
                if (item.isVideo()) {
                    movieCount++;
                }
            }
            if (SessionManager.getInstance().getAccount() != null) {
                if (accountHolder != null) {
                    TransferAnalytics transferAnalytics = new TransferAnalytics("start");
                    transferAnalytics.setResume(false);
                    transferAnalytics.setOffloadType(ot);
                    transferAnalytics.setTotalItems(itemsSize);
                    transferAnalytics.setMoviecount(movieCount);
                    transferAnalytics.setImagecount(itemsSize - movieCount);
                    transferAnalytics.setPk(accountHolder);
                    transferAnalytics.setAutoTransfer(autoTransfer);
                    transferAnalytics.setSkippedTransfered(transferPreferences.isSkipPreviouslyTransfered());
                    // Sends the start event; only after it answers does the chain sum the file
                    // sizes of a copy of the list and send a "calc" event with the total bytes. If
                    // the start event fails, no calc event is sent and the error is only logged.
                    // This runs on io threads while the method carries on.
                    Observable<Void> upload = TransferAnalyticsService.getInstance().observablySendTransferAnalytics(accountHolder, SessionManager.getInstance().getAccount().getUserId(), transferAnalytics)
                            .subscribeOn(Schedulers.io());

                    upload.switchMap(response -> {
                                toUploadSize = 0;
                                List<IndexItem> list = new ArrayList<>(indexItems);
                                return Observable.just(list);
                            })
                            .flatMapIterable(indexItems -> indexItems)
                            .doOnNext(value -> {
                                if (value.getSourceUrl() != null)
                                    toUploadSize += new File(value.getSourceUrl().replace("file:/", "")).length();
                                else
                                    Timber.d("proceedMedia():  No source URL available for analytics.");
                            })
                            .toList()
                            .subscribe(items -> {
                                TransferAnalytics analytics = new TransferAnalytics("calc");
                                analytics.setTotalSize(toUploadSize);
                                analytics.setTotalItems(items.size());
                                analytics.setOffloadType(ot);
                                TransferAnalyticsService.getInstance().observablySendTransferAnalytics(accountHolder, SessionManager.getInstance().getAccount().getUserId(), analytics)
                                        .subscribeOn(Schedulers.io())
                                        .subscribe(void2 -> {
                                            // Don't care
                                        }, throwable -> {
                                            Timber.e(throwable, "proceedMedia transferAnalytics");
                                        });
                            }, throwable -> {
                                Timber.e(throwable, "proceedMedia error");
                            });

                }
            }
        }

        // Uploads go oldest first by sorting time, regardless of the query's descending order.
        // Items with a missing time go last.
        Collections.sort(indexItems, (o1, o2) -> {
            // For example, o1 without a time and o2 with one gives 1, which puts o1 after o2.
            if (o1.getSortingTime() == null || o2.getSortingTime() == null)
                return o1.getSortingTime() == null ? (o2.getSortingTime() == null ? 0 : 1) : -1;

            return o1.getSortingTime().compareTo(o2.getSortingTime());
        });

        // The list was just rebuilt, so the position in it starts over, even on resume.
        actualItemUpload = 0;

        // Saved on both paths, so a resumed run's stored settings become the ones from the current
        // intent.
        offloadHolder.setEnableDialog(true);
        offloadHolder.setIndexItems(indexItems);
        offloadHolder.setCustom_upload_dir(custom_upload_dir);
        offloadHolder.setPathFolder(pathFolder);
        offloadHolder.setRootFolder(rootFolder);
        offloadHolder.setShoeboxName(nameShoeBox);
        offloadHolder.setIsDelete(isDelete);
        offloadHolder.setShoeboxId(shoeboxId);
        offloadHolder.setSession(session);
        offloadHolder.setTransferMediaType(ot);
        offloadHolder.setTransferPhotoMode(filterType);
        // The skipped count starts from zero on both paths.
        offloadHolder.clearSkipped();
        return Observable.just(indexItems);
    }

    @Override
    public void onDestroy() {
        // Set first so progress callbacks from an upload in flight stop broadcasting and the
        // pipeline's completion handler does nothing.
        onDestroy = true;

        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        SharedPreferences sharedPref = getSharedPreferences("transfer", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Drops the custom-transfer preferences, so the next custom run starts from defaults
        // unless they are saved again.
        editor.putString("CTP", null);
        editor.apply();
        ThumbnailManager.allowedByServices.set(true);
        try {
            // Emits null to LocalDataSource's update subject; an IllegalStateException from it is
            // only logged.
            LocalDataSource.getInstance().onUpdateItems.onNext(null);
        } catch (IllegalStateException e) {
            Timber.e(e, "onDestroy():  Exception while updating local data source");
        }
        super.onDestroy();
    }

    /**
     * Sends fail message.
     *
     * @param message The message to send
     */
    private void sendFailMessage(String message) {
        // Sets the stop flag, so onProgressUpdate sends nothing more and no completion is
        // reported.
        onDestroy = true;

        final Intent resultIntent = new Intent(ACTION_RESULT);
        resultIntent.putExtra("success", false);
        resultIntent.putExtra("errorMessage", message);
        // offloadedFiles counts processed items over the whole transfer, skipped ones included.
        resultIntent.putExtra("offloadedFiles", itemUpload);

        Timber.d("Queueing fail message");

        // The result broadcast goes out 200 ms later on the main thread, after stopSelf has
        // already been requested below.
        Observable timerObservable = Observable.timer(200, TimeUnit.MILLISECONDS);

        timerObservable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(timerTick -> {
                    Timber.d("Sending fail message");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
                });
        stopSelf();
    }

    /**
     * Sends complete message.
     */
    private void sendCompleteBroadcast() {
        final Intent resultIntent = new Intent(ACTION_RESULT);
        // Reports full progress for both the transfer and the current item.
        resultIntent.putExtra("success", true);
        resultIntent.putExtra("transfer_complete", true);
        resultIntent.putExtra("offloadedFiles", itemUpload);
        resultIntent.putExtra("totalFiles", itemsSize);
        resultIntent.putExtra("progress", MAX_PROGRESS_VALUE);
        resultIntent.putExtra("singleprogress", 100);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        // Clears the saved folder names so the next transfer doesn't reuse them.
        OffloadHolder.getInstance(this).setPathFolder(null);
        OffloadHolder.getInstance(this).setRootFolder(null);
        // From now on, progress broadcasts from this instance report MAX_PROGRESS_VALUE.
        isCompleted = true;
    }

    /**
     * Sends progress update message.
     *
     * @param progress The current progress
     */
    private void sendProcessBroadcast(float progress, int singleProgress) {
        final Intent resultIntent = new Intent(ACTION_RESULT);
        resultIntent.putExtra("success", true);
        resultIntent.putExtra("isDelete", isDelete);
        resultIntent.putExtra("offloadedFiles", itemUpload);
        resultIntent.putExtra("totalFiles", itemsSize);
        // The float is truncated, so 3750.9 becomes 3750.
        resultIntent.putExtra("progress", isCompleted ? MAX_PROGRESS_VALUE : (int) progress);
        resultIntent.putExtra("singleprogress", singleProgress);
        resultIntent.putExtra(RETRIES_COUNT_KEY, retryTimes);
        resultIntent.putExtra(SKIPPED_COUNT_KEY, offloadHolder.getSkipped());

        // On a resumed run with 50 of 200 done, itemUpload is 50 while actualItemUpload starts at
        // 0, pointing at the first remaining item.
        if (indexItems != null && itemUpload < itemsSize) {
            // Picks the item at this run's position; skipped items advance it too.
            resultIntent.putExtra("indexItem", indexItems.get(actualItemUpload));
            resultIntent.putExtra("name_shoebox", nameShoeBox);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    /**
     * Uploads the given {@link IndexItem} to the given {@link StorageProviderSession} within the given
     * custom upload dir.
     *
     * @param session          The session to upload to
     * @param custom_upload_dir The custom upload dir
     * @param indexItem        The item to upload
     */
    public Observable<TransferMediaResponse> uploadMedia(final StorageProviderSession session,
                                       String custom_upload_dir,
                                       final IndexItem indexItem) {
        Timber.d("uploadMedia:  Beginning.  custom_upload_dir=%s, indexItem=%s", custom_upload_dir, indexItem);
        String baseUrl;
        if (session.getScheme().equalsIgnoreCase("https")
                && session.getPort() == 443) {
            baseUrl = String.format("%s://%s/", session.getScheme(), session.getHost());
        } else {
            baseUrl = String.format("%s://%s:%s/", session.getScheme(), session.getHost(), session.getPort());
        }
        // Strips the URI prefix to get a plain file path.
        File file = new File(indexItem.getSourceUrl().replace("file:/", ""));
        ProgressRequestBody fileBody = new ProgressRequestBody(file, this);
        String fileName = TextUtilsKt.cleanInvalidCharacters(file.getName().trim());
        MultipartBody.Part body;
        // A name starting with a dot loses the dot and gets the current epoch milliseconds
        // appended, so ".hidden.jpg" is sent as "hidden.jpg" followed by that number. An empty
        // name is sent unchanged.
        if (fileName.isEmpty() || !fileName.substring(0, 1).equals(".")) {
            body = MultipartBody.Part.createFormData("file", fileName, fileBody);
        } else {
            body = MultipartBody.Part.createFormData("file", fileName.substring(1) + System.currentTimeMillis(), fileBody);
        }
        // Folder part: pathFolder, or else today's date as yyyy-MM-dd.
        RequestBody emailBody = RequestBody.create(MediaType.parse("text/plain"),
                pathFolder == null ? new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime()) : pathFolder);

        // Root folder part: rootFolder, or else the sanitized device model.
        RequestBody rootFolderC = RequestBody.create(MediaType.parse("text/plain"),
                rootFolder == null ? getDeviceName() : rootFolder);

        RequestBody captureTime = null;
        String mime = getMimeType(indexItem.getSourceUrl().replace("file:/", ""));
        // A capture time, in seconds from the file's last-modified time, is sent only when the
        // extension maps to image/png or the path contains ".heic". Otherwise the part stays null
        // and Retrofit leaves it out.
        if ("image/png".equalsIgnoreCase(mime) || indexItem.getSourceUrl().toLowerCase().contains(".heic")) {
            captureTime = RequestBody.create(MediaType.parse("text/plain"), Long.toString(file.lastModified() / 1000));
        }

        // A Retrofit instance is built per call because the base URL comes from the session.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        final ShoeboxService shoeboxService = retrofit.create(ShoeboxService.class);
        // Resets the per-item progress before the request; ProgressRequestBody then reports byte
        // progress through onProgressUpdate.
        onProgressUpdate(0);
        Timber.d("uploadMedia.before.return:  BaseURL=%s", baseUrl);
        long start = System.currentTimeMillis();
        Observable<TransferMediaResponse> transferMediaResponseObservable;
        // Nothing is sent until the returned observable is subscribed, which happens in
        // proceedList and again on every retry.
        transferMediaResponseObservable = shoeboxService.uploadMedia(custom_upload_dir, session.getRefreshToken(), body, emailBody, rootFolderC, captureTime)
                .doOnNext(value -> {
                    if (value.isSuccess()) {
                        onProgressUpdate(100);
                        // For example, 5 MB sent in 2 s logs 2.50MB/s.
                        double totalTime = ((double) (System.currentTimeMillis()) - start) / (double) (1000);
                        double fileLength = file.length();
                        double numberOfMegaBytes = fileLength / (double) (1024 * 1024);
                        Timber.d("uploadMedia.onNext():  Transferred %.2fMB in %.2fs, %.2fMB/s.  File: %s",
                                numberOfMegaBytes, totalTime, numberOfMegaBytes / totalTime, file.getAbsoluteFile());
                    }
                    else {
                        Timber.e("uploadMedia:  Unsuccessfully uploaded media file");
                        // Progress also goes to 100 on failure, so the item's bar completes either
                        // way.
                        onProgressUpdate(100);
                    }
                });
        return transferMediaResponseObservable;
    }

    public static String getMimeType(String url) {
        // Spaces are removed before the extension is taken, so "/a/b c.png" gives "png" and then
        // "image/png"; an unknown extension gives null.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url.replaceAll(" ", ""));
        String type = null;
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        } else {
            return "";
        }
        return type;
    }

    /**
     * Uploads the thumbnail for the given {@link IndexItem} to the given {@link StorageProviderSession}
     * and within the given custom upload dir.
     *
     * @param session          The session to upload to
     * @param custom_upload_dir The custom upload dir
     * @param indexItem        The item to upload the thumbnail for
     */
    public void uploadThumbnail(final StorageProviderSession session,
                                String custom_upload_dir,
                                IndexItem indexItem) {
        Timber.d("uploadThumbnail.begin");

        // Checks the field rather than the parameter; proceedList passes the field, so the two are
        // the same there.
        if (this.session == null) {
            Timber.d("uploadThumbnail(..): this.session is null");
            return;
        }
        // Starts from the stored orientation; a readable EXIF rotation overrides it.
        int orientation = indexItem.getOrientation();
        String baseUrl;
        if (session.getScheme().equalsIgnoreCase("https")
                && session.getPort() == 443) {
            baseUrl = String.format("%s://%s/", session.getScheme(), session.getHost());
        } else {
            baseUrl = String.format("%s://%s:%s/", session.getScheme(), session.getHost(), session.getPort());
        }
        try {
            ExifInterface exif = new ExifInterface(indexItem.getSourceUrl().replace("file:/", ""));
            int orient = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            switch (orient) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientation = 270;
                    break;
            }
        } catch (Exception e) {
            Timber.e(e, "Exception reading exif information: ");
        }

        Bitmap thumbnailBitmap;
        File file = new File(indexItem.getSourceUrl().replace("file:/", ""));
        if (indexItem.isPhoto()) {
            thumbnailBitmap = scaleImage(file);
        } else {
            // Videos use a frame thumbnail. A null frame makes scaleImage throw internally, log
            // and return null, so no thumbnail is sent.
            thumbnailBitmap = scaleImage(ThumbnailUtils.createVideoThumbnail(indexItem.getSourceUrl().replace("file:/", ""), MediaStore.Video.Thumbnails.MINI_KIND));
        }
        if (thumbnailBitmap == null) {
            return;
        }

        // Rotates only when the orientation is nonzero; the unrotated bitmap is recycled once the
        // rotated copy exists.
        if (orientation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(indexItem.getOrientation());
            Bitmap rotatedBitmap = Bitmap.createBitmap(thumbnailBitmap, 0, 0, thumbnailBitmap.getWidth(), thumbnailBitmap.getHeight(), matrix, true);
            if (rotatedBitmap != null) {
                thumbnailBitmap.recycle();
                thumbnailBitmap = rotatedBitmap;
            }
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Encoded as JPEG at quality 50 and sent under the original file name.
        thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
        byte[] bitmapData = bos.toByteArray();
        RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), bitmapData);
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), fileBody);
        // Thumbnails go where the upload went: pathFolder, or today's date.
        RequestBody emailBody = RequestBody.create(MediaType.parse("text/plain"),
                pathFolder == null ? new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime()) : pathFolder);

        RequestBody rootFolderC = RequestBody.create(MediaType.parse("text/plain"),
                rootFolder == null ? getDeviceName() : rootFolder);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        final ShoeboxService shoeboxService = retrofit.create(ShoeboxService.class);
        Timber.d("uploadThumbnail.before.return");
        // Fire-and-forget on the io scheduler: the response and any error are ignored, and the
        // item's upload result doesn't depend on them.
        shoeboxService.uploadThumbnail(custom_upload_dir, session.getRefreshToken(), body, emailBody, rootFolderC)
                .subscribeOn(Schedulers.io())
                .subscribe(response -> {

                }, throwable -> {

                });
    }

    /**
     * Scales the image for thumbnail
     */
    private Bitmap scaleImage(Bitmap bitmap) {
        // A bitmap with either side exactly 400 is returned untouched. Otherwise the longer side
        // becomes 400 and the shorter keeps the ratio, rounding down, so 1200x800 gives 400x266;
        // smaller images are enlarged, so 200x100 gives 400x200. Any exception, including one from
        // a null bitmap, gives null.
        try {
            // Get the dimensions of the bitmap
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            if (height == REQUIRED_SIZE || width == REQUIRED_SIZE) {
                return bitmap;
            }

            int newHeight = REQUIRED_SIZE;
            int newWidth = REQUIRED_SIZE;

            // Scale the longer side of the image to the required size
            if (width < height) {
                newWidth = width * newHeight / height;
            } else {
                newHeight = height * newWidth / width;
            }

            Bitmap bitmapScaled = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
            // Recycles the source only when a new bitmap was made.
            if (bitmap != bitmapScaled) {
                bitmap.recycle();
            }
            return bitmapScaled;
        } catch (Exception e) {
            Timber.e(e, "scaleImage(Bitmap):  Exception scaling image, will return null");
            return null;
        }
    }

    /**
     * Target length, in pixels, of a thumbnail's longer side.
     */
    private static final int REQUIRED_SIZE = 400;

    /**
     * Scales the image for thumbnail
     */
    private Bitmap scaleImage(File f) {
        // Decodes the file twice: first the bounds only, then subsampled pixels, which are then
        // scaled to the final size. An unreadable file or a zero dimension throws and yields null.
        try {
            Bitmap b;
            InputStream in;

            //Decode image size only
            BitmapFactory.Options o = new BitmapFactory.Options();
            // Bounds only: fills outWidth and outHeight without allocating pixel memory.
            o.inJustDecodeBounds = true;
            in = new FileInputStream(f);
            try {
                BitmapFactory.decodeStream(in, null, o);
            } finally {
                in.close();
            }

            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            int newHeight = REQUIRED_SIZE;
            int newWidth = REQUIRED_SIZE;
            // Scale the longer side of the image to the required size
            if (width_tmp < height_tmp) {
                newWidth = width_tmp * newHeight / height_tmp;
            } else {
                newHeight = height_tmp * newWidth / width_tmp;
            }

            //Decode with inSampleSize
            in = new FileInputStream(f);
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            // Subsamples by the larger ratio. For 4000x3000 the target is 400x300 and both ratios
            // are 10; the decoder rounds this down to a power of two, 8, giving 500x375, which the
            // next step scales to 400x300.
            o2.inSampleSize = Math.max(((width_tmp / newWidth)), ((height_tmp / newHeight)));
            try {
                b = BitmapFactory.decodeStream(in, null, o2);
            } finally {
                in.close();
            }

            Bitmap bitmap = Bitmap.createScaledBitmap(b, newWidth, newHeight, true);
            if (bitmap != b) {
                // Recycles the decoded bitmap only when scaling produced a different one.
                b.recycle();
            }
            return bitmap;
        } catch (Exception e) {
            Timber.e(e, "scaleImage(File):  Exception scaling image, will return null");
            return null;
        }
    }

    private String getDeviceName() {
        String model = Build.MODEL;
        // Keeps at most the first 255 characters of Build.MODEL and replaces each character
        // outside the allowed set with X, so "Pixel 7" stays as it is and "Ñ 1" becomes "X 1". An
        // empty model gives "ANDROID".
        String sanitizedDeviceName = model.substring(0, Math.min(model.length(), 255))
                    .replaceAll("[^!#\\$%&'()+,-\\.0-9;=@A-Z\\[\\]\\^_`a-z{}~ ]", "X");
        if (sanitizedDeviceName == null || sanitizedDeviceName.isEmpty()) {
            sanitizedDeviceName = "ANDROID";
        }
        return sanitizedDeviceName;
    }

    /**
     * Implements {@link ProgressRequestBody} progress listener.
     */
    @Override
    public void onProgressUpdate(int percentage) {
        // Ignored after a stop, and once an item has used up its retry budget; a repeated
        // percentage is also dropped.
        if (onDestroy || retryTimes >= MAX_RETRY_TIMES) return;
        if (oldPercentage == percentage) {
            return;
        } else {
            oldPercentage = percentage;
        }

        // Overall progress is the finished items' share plus the current item's fraction of one
        // item's slot: with 4 items, 1 done and 50%, this gives 2500 + 1250 = 3750.
        float result = ((float) itemUpload * MAX_PROGRESS_VALUE) / itemsSize;

        sendProcessBroadcast(result + (((float) percentage) / 100 * (((float) MAX_PROGRESS_VALUE) / itemsSize)), percentage);
    }

    @Override
    public void onError() {
    }

    @Override
    public void onFinish() {
    }

    /**
     * Binding isn't offered; the service runs only through start commands.
     */
    @Override
    public IBinder onBind(Intent intent) {
        //Not used
        return null;
    }

    /**
     * Deletes the original files from the system.
     */
    public static void deleteItems(Context context) {
        // Deletes, on an io thread, the originals that OffloadHolder queued after successful
        // uploads, then reloads local data and clears both the queue and the delete flag. It
        // returns early only for a queue that exists but is empty. Before that, a finish event
        // with the deleted count goes out when an account is signed in and the static account
        // holder from the last run is known.
        OffloadHolder oh = OffloadHolder.getInstance(context);
        List<IndexItem> itemsToDelete = oh.getItemsToDelete();
        if (itemsToDelete != null && itemsToDelete.isEmpty()) {
            return;
        }


        if (accountHolder != null) {
            ShoeboxService transferAnalyticsService = RetrofitHelper.getRetrofit().create(ShoeboxService.class);
            if (SessionManager.getInstance().getAccount() != null) {
                if (accountHolder != null) {
                    TransferAnalytics transferAnalytics = new TransferAnalytics("finish");
                    transferAnalytics.setDeleted(itemsToDelete.size());
                    try {
                        // An analytics failure is logged and doesn't stop the deletion.
                        TransferAnalyticsService.getInstance().sendTransferAnalytics(transferAnalytics, accountHolder);
                    } catch (Exception e) {
                        Timber.e(e, "deleteItems():  Exception trying to send transfer analytics");
                    }
                }
            }
        }

        Observable.just(itemsToDelete)
                .subscribeOn(Schedulers.io())
                .flatMapIterable(indexItems -> indexItems)
                .doOnNext(item -> NewOffloadPhotosService.deleteItem(context.getApplicationContext(), item))
                .toList()
                .doOnNext(strings -> {
                    // One reload after all the items, in addition to any reloads deleteItem does.
                    LocalDataSource.getInstance().loadDataLocal();
                })
                .subscribe(strings -> {
                    // Runs only after every item has been handled; an error is printed and leaves
                    // the queue as it was.
                    oh.clearItemsToDelete();
                    oh.setIsDelete(false);
                }, Throwable::printStackTrace);


    }

    /**
     * Deletes the given original item.
     */
    public static void deleteItem(Context context, IndexItem original) {
        // Removes the file first, then its MediaStore entry.
        File file = new File(original.getSourceUrl().replace("file:/", ""));
        boolean deleteSuccessful = file.delete();
        try {
            // After a successful file delete, removes the MediaStore row by the item's id. When a
            // row was removed, it rescans the path, drops the item from the printer list and
            // reloads local data.
            if (deleteSuccessful) {
                Uri uri = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"),
                        original.getId());
                // Grants read permission on the row URI to this app's own package, and revokes it
                // after the delete.
                context.grantUriPermission(context.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if (context.getContentResolver().delete(uri, null, null) > 0) {
                    //update Media Scanner for new Change
                    MediaScannerConnection.scanFile(context,
                            new String[]{file.toString()},
                            null,
                            (path, uri1) -> {
                            });
                    DataManager.removeImagePrinter(original);
                    DataManager.setCheckPrinter(false);
                    LocalDataSource.getInstance().loadDataLocal();
                }
                context.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                // When the file couldn't be deleted, removes the MediaStore rows whose DATA equals
                // the path, does so again if the file still exists, then reloads local data.
                String[] args = {file.getAbsolutePath()};
                ContentResolver mContentResolver = context.getContentResolver();

                mContentResolver.delete(MediaStore.Files.getContentUri("external"),
                        MediaStore.Files.FileColumns.DATA + "=?", args);

                if (file.exists()) {
                    mContentResolver.delete(MediaStore.Files.getContentUri("external"),
                            MediaStore.Files.FileColumns.DATA + "=?", args);
                }
                LocalDataSource.getInstance().loadDataLocal();
            }

        } catch (java.lang.SecurityException e) {
            // Only a SecurityException is caught here; any other exception reaches the caller,
            // where deleteItems prints it.
            Timber.e(e, "deleteItem security exception");
        }
    }
}
