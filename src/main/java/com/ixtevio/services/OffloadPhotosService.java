/*
 * Android service that uploads device media to a storage session's server one item at a time
 * through Retrofit, and reports progress and failure as local broadcasts. onStartCommand reads the
 * transfer options from the Intent and fills indexItems from either a MediaStore query or
 * DataManager's printer list, then starts uploadMediaToServer. Each successful upload starts a
 * thumbnail upload and may delete the source. It then advances itemUpload and starts the next
 * upload. After an error it retries up to MAX_RETRY_TIMES with a refreshed session.
 * ProgressRequestBody reports per-file percentages to onProgressUpdate, which turns them into
 * overall progress on a 0 to 10000 scale.
 */
package com.ixtevio.services;

import android.app.Service;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixtevio.kwiltkit.Helper.DataManager;
import com.ixtevio.kwiltkit.datasources.local.LocalDataSource;
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSource;
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSync;
import com.ixtevio.kwiltkit.domain.ShoeboxService;
import com.ixtevio.kwiltkit.domain.TransferMediaResponse;
import com.ixtevio.kwiltkit.index.IndexItem;
import com.ixtevio.kwiltkit.kwiltserver.providers.StorageProviderSession;
import com.ixtevio.kwiltkit.kwiltserver.providers.UpdateMediaSourceList;
import com.ixtevio.kwiltkit.mediasources.MediaSource;
import com.ixtevio.kwiltkit.mediasources.MediaSourceState;
import com.ixtevio.sample.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

@Deprecated
public class OffloadPhotosService extends Service implements ProgressRequestBody.UploadCallbacks {
    /**
     * The trailing numbers are column positions, but the reads below look columns up by name with
     * getColumnIndex, so their order does not matter.
     */
    public static final String[] MEDIA_PROPERTIES = new String[]{
            MediaStore.Files.FileColumns._ID, //0
            MediaStore.Files.FileColumns.DATE_TAKEN, //1
            MediaStore.Files.FileColumns.DATE_MODIFIED, //2
            "latitude", //3
            "longitude", //4
            MediaStore.Files.FileColumns.DATA, //5
            MediaStore.Files.FileColumns.BUCKET_ID, //6
            MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME, //7
            MediaStore.Files.FileColumns.ORIENTATION, //8
            MediaStore.Files.FileColumns.MIME_TYPE //9
    };
    /**
     * Default selection, used when the transfer type is neither 1 nor 2: images or videos.
     */
    public static final String MEDIA_QUERY = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
            + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
    /**
     * Newest modification first, which is also the order in which items are uploaded.
     */
    public static final String IMAGE_SORT_ORDER = String.format(
            "%s %s", MediaStore.Files.FileColumns.DATE_MODIFIED ,"desc");
    /**
     * Action used for every progress and failure broadcast sent by this service.
     */
    public static final String IntentResult = "OffloadPhotosService.Result";
    public static final String IntentCancel = "OffloadPhotosService.Cancel";
    public static final String SESSION = "session";
    public static final String EXTRA_CUSTOM_UPLOAD_DIR = "customUploadDir";
    public static final String EXTRA_IS_DELETE = "isDelete";
    public static final String EXTRA_ID = "id";

    StorageProviderSession session;
    ArrayList<IndexItem> indexItems;
    boolean isDelete;
    boolean onDestroy;
    String custom_upload_dir;
    /**
     * Index of the item being uploaded; broadcasts also report it as the number of files already
     * offloaded.
     */
    int itemUpload;
    /**
     * Kept so a new start command can unsubscribe from an upload that is still running.
     */
    Subscription uploadSubscription;
    private final Handler retryHandler = new Handler();

    /**
     * Overall progress runs from 0 to this value across all items.
     */
    private final int MAX_PROGRESS_VALUE = 10000; // Max value for compute average progress.
    /**
     * Counts retries for the current failure; each successful upload resets it to 0.
     */
    int retryTimes = 0;
    long  shoeboxId;

    int MAX_RETRY_TIMES = 3;
    /**
     * Target length, in pixels, of a thumbnail's shorter side.
     */
    static final int REQUIRED_SIZE = 400;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so callers start the service with an Intent and follow it
        // through broadcasts.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service can be restarted with a null Intent; nothing is started in that case.
        if (intent == null) return START_STICKY;
        // Cancels an earlier upload and any pending retry, so two upload chains never run at once.
        if (uploadSubscription != null) uploadSubscription.unsubscribe();
        retryHandler.removeCallbacksAndMessages(null);
        onDestroy = false;
        itemUpload = 0;
        retryTimes = 0;
        isDelete = intent.getBooleanExtra(EXTRA_IS_DELETE, false);
        custom_upload_dir = intent.getStringExtra(EXTRA_CUSTOM_UPLOAD_DIR);
        shoeboxId = intent.getLongExtra(EXTRA_ID, 0);
        session = (StorageProviderSession)intent.getSerializableExtra(SESSION);
        // Both options use literal keys rather than constants; a missing key gives 0, which
        // selects the MediaStore path and both media types.
        int transferPhotoMode = intent.getIntExtra("transferPhotoMode", 0);
        int transferType = intent.getIntExtra("transferMediaType", 0);
        indexItems = new ArrayList<>();

        // mode 200 transfers the printer list instead of the whole media store
        if(transferPhotoMode != 200) {
            String mediaQuery = MEDIA_QUERY;

            // 1 = photos only, 2 = videos only, anything else = both
            switch (transferType) {
                case 1:
                    mediaQuery = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
                    break;
                case 2:
                    mediaQuery = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                    break;
                default:
                    break;
            }

            Uri queryUri = MediaStore.Files.getContentUri("external");
            Cursor imageCursor = this.getContentResolver().query(queryUri,
                    MEDIA_PROPERTIES,
                    mediaQuery, null, IMAGE_SORT_ORDER);
            // Each row becomes an IndexItem holding the file path and MIME type, plus the
            // MediaStore id that is needed later to delete the row.
            while (imageCursor.moveToNext()) {
                int urlIndex = imageCursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                int typeFile = imageCursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE);
                int id = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
                IndexItem indexItem = new IndexItem(imageCursor.getString(urlIndex), imageCursor.getString(typeFile));
                indexItem.setId(id);
                indexItems.add(indexItem);
            }
            imageCursor.close();
        }
        else {
            // The printer list is filtered by isPhoto and isVideo using the same type codes as the
            // query.
            List<IndexItem> listPrinter = DataManager.getListImagePrinter();
            for(IndexItem indexItem : listPrinter){
                switch (transferType) {
                    case 1:
                        if(indexItem.isPhoto())
                            indexItems.add(indexItem);
                        break;
                    case 2:
                        if(indexItem.isVideo())
                            indexItems.add(indexItem);
                        break;
                    default:
                        indexItems.add(indexItem);
                }
            }
        }

        if (indexItems != null && indexItems.size() > 0) {
            // An initial broadcast with progress 0 lets listeners show the total file count before
            // any bytes are sent.
            sendProcessBroadcast(0, 0);
            uploadMediaToServer();
        }
        else {
            // An empty selection is reported through the same failure broadcast as an upload
            // failure.
            String errorMessage = getString(R.string.no_item_transfer);
            sendFailMessage(errorMessage);
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Every callback checks this flag; a running subscription is not cancelled here, so its
        // result is dropped instead.
        onDestroy = true;
        super.onDestroy();
    }

    /**
     * Uploads indexItems[itemUpload] and does nothing once the index passes the end. The work runs
     * on an io thread and results arrive on the main thread, so the callbacks change fields on one
     * thread.
     */
    private void uploadMediaToServer() {
        if (onDestroy) return;
        if(itemUpload < indexItems.size()) {
            IndexItem item = indexItems.get(itemUpload);
            uploadSubscription = uploadMedia(session, custom_upload_dir, item).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onHandleUploadMediaSuccess, this::onHandleUploadMediaError);
        }
    }

    private void onHandleUploadMediaSuccess(TransferMediaResponse transferMediaResponse) {
        // Only a successful response advances the chain.
        if(transferMediaResponse.isSuccess() && !onDestroy) {
            retryTimes = 0;
            IndexItem item = indexItems.get(itemUpload);
            // The thumbnail runs as a separate subscription whose callbacks do nothing, so its
            // outcome never affects progress or the next item.
            uploadThumbnail(session, custom_upload_dir, item).subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onHandleUploadThumbnailSuccess, this::onHandleUploadThumbnailError);

            // Deletion runs only after the server accepted the file: the file goes first, then the
            // MediaStore row by id, and the scan and printer or local data refresh run only if the
            // row deletion removed something.
            if (isDelete) {
                // Removes a "file:/" prefix so a URL-style source becomes a file path; plain
                // MediaStore paths have no prefix and are left unchanged.
                File file = new File(item.getSourceUrl().replace("file:/", ""));
                if (file.delete()) {
                    Uri deleteUri = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), item.getId());
                    if (getContentResolver().delete(deleteUri, null, null) > 0) {
                        MediaScannerConnection.scanFile(this, new String[]{file.toString()}, null, (path, uri) -> {

                        });
                        DataManager.removeImagePrinter(item);
                        DataManager.setCheckPrinter(false);
                        LocalDataSource.getInstance().loadDataLocal();
                    }
                }
            }

            itemUpload++;
            // With 3 items, the third success makes itemUpload 3, which equals the size, so the
            // final 10000 broadcast is sent and the chain ends; otherwise the next item starts.
            if (itemUpload == indexItems.size()) {
                sendProcessBroadcast(MAX_PROGRESS_VALUE,0);
            } else {
                uploadMediaToServer();
            }
        }
    }

    private void onHandleUploadMediaError(Throwable e) {
        if (onDestroy) return;
        // Each retry refreshes the media source list, waits 1000 ms, takes the session of the
        // device whose id equals shoeboxId, and increments retryTimes. A missing or non-Ok source,
        // or a null session, re-enters this handler, so three failed rounds bring retryTimes to 3
        // and the failure broadcast follows.
        if(retryTimes < MAX_RETRY_TIMES){
            //retry
            new UpdateMediaSourceList().execute();
            retryHandler.postDelayed(()->{
                MediaSource mediaSource = null;
                List<Long> devices = RemoteDataSync.getInstance().getStorageDevice();
                for(Long deviceId : devices){
                    // The boxed Long is unboxed here, so this is a numeric comparison with
                    // shoeboxId.
                    if(deviceId == shoeboxId){
                        mediaSource = RemoteDataSource.getInstance().getMediaSourceById(deviceId);
                        session = mediaSource.getSession();
                    }
                }

                retryTimes = retryTimes + 1;

                if(mediaSource == null || mediaSource.getState() != MediaSourceState.Ok || session == null)
                    onHandleUploadMediaError(e);
                else
                    uploadMediaToServer();
            }, 1000);

        }
        else {
            // The chain stops here and itemUpload is not advanced.
            String errorMessage = getString(R.string.offload_fail);
            sendFailMessage(errorMessage);
        }
    }

    private void onHandleUploadThumbnailSuccess(TransferMediaResponse transferMediaResponse) {
    }

    private void onHandleUploadThumbnailError(Throwable e) {
    }

    @Override
    public void onProgressUpdate(int percentage) {
        // Progress is not sent once a retry has happened; retryTimes returns to 0 on the next
        // success, so reporting then resumes.
        if (onDestroy || retryTimes > 0) return;
        float part = (float)percentage/100;
        float totalProgress = (float) MAX_PROGRESS_VALUE/indexItems.size();
        // Progress of the finished items plus the uploaded share of the current item
        float currentProgress = (float) itemUpload*MAX_PROGRESS_VALUE/indexItems.size() + part*totalProgress;
        sendProcessBroadcast(currentProgress, percentage);
    }

    @Override
    public void onError() {
    }

    @Override
    public void onFinish() {
    }

    private void sendFailMessage(String errorMessage){
        Intent intent = new Intent(IntentResult);
        intent.putExtra("success", false);
        intent.putExtra("errorMessage", errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * progress is on the 0 to 10000 scale and singleProgress is the current file's percentage.
     */
    private void sendProcessBroadcast(float progress, int singleProgress){
        Intent intent = new Intent(IntentResult);
        intent.putExtra("success", true);
        intent.putExtra("isDelete", isDelete);
        intent.putExtra("offloadedFiles", itemUpload);
        intent.putExtra("totalFiles", indexItems.size());
        intent.putExtra("progress", progress);
        intent.putExtra("singleprogress", singleProgress);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public Observable<TransferMediaResponse> uploadMedia(StorageProviderSession session, String uploadPath, IndexItem item) {
        final String baseUrl = session.getScheme().equalsIgnoreCase("https") && session.getPort() == 443 ?
                String.format("%s://%s/", session.getScheme(), session.getHost()) :
                String.format("%s://%s:%s/", session.getScheme(), session.getHost(), session.getPort());

        File file = new File(item.getSourceUrl().replace("file:/",""));
        ProgressRequestBody requestFile = new ProgressRequestBody(file, this);
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), requestFile);
        RequestBody yyyy_MM_dd =
                RequestBody.create(
                        MediaType.parse("text/plain"), new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime()));
        RequestBody deviceName =
                RequestBody.create(
                        MediaType.parse("text/plain"), getDeviceName());
        RequestBody correction =null;

        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ShoeboxService.class)
                .uploadMedia(uploadPath, session.getRefreshToken(), body, yyyy_MM_dd, deviceName, correction);
    }

    public Observable<TransferMediaResponse> uploadThumbnail(StorageProviderSession session, String uploadPath, IndexItem item) {
        final String baseUrl = session.getScheme().equalsIgnoreCase("https") && session.getPort() == 443 ?
                String.format("%s://%s/", session.getScheme(), session.getHost()) :
                String.format("%s://%s:%s/", session.getScheme(), session.getHost(), session.getPort());

        File file = new File(item.getSourceUrl().replace("file:/", ""));

        Bitmap bitmap = null;
        // Photos are scaled from the file itself; videos are scaled from a MINI_KIND frame taken
        // from the video.
        if(item.isPhoto())
                bitmap = scaleImage(file);
            else
                bitmap = scaleImage(ThumbnailUtils.createVideoThumbnail(item.getSourceUrl().replace("file:/", ""), MediaStore.Video.Thumbnails.MINI_KIND));

        // When no bitmap could be made, Observable.empty completes without a success or error
        // callback, so nothing is uploaded.
        if(bitmap == null)
            return Observable.empty();

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality value of 50.
        bitmap.compress(Bitmap.CompressFormat.PNG, 50, bos);
        RequestBody requestFile =
                RequestBody.create(
                        MediaType.parse("application/octet-stream"), bos.toByteArray());

        MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), requestFile);

        RequestBody yyyy_MM_dd =
                RequestBody.create(
                        MediaType.parse("text/plain"), new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime()));

        RequestBody deviceName =
                RequestBody.create(
                        MediaType.parse("text/plain"), getDeviceName());

        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ShoeboxService.class)
                .uploadThumbnail(uploadPath, session.getRefreshToken(), body, yyyy_MM_dd, deviceName);
    }

    /**
     * Scales so the shorter side becomes 400 while keeping the aspect ratio, and returns the input
     * as is when either side is already 400; for example, 1200x800 becomes 600x400. The source is
     * recycled whenever a new bitmap is made. Any exception, including a null input, gives null.
     */
    private Bitmap scaleImage(Bitmap b) {
        try {
            int width_tmp = b.getWidth();
            int height_tmp = b.getHeight();
            if (height_tmp == REQUIRED_SIZE || width_tmp == REQUIRED_SIZE) {
                return b;
            } else {
                if (width_tmp > height_tmp) {
                    // Integer division truncates, so 1000x700 gives 571x400.
                    width_tmp = width_tmp * REQUIRED_SIZE / height_tmp;
                    height_tmp = REQUIRED_SIZE;
                } else {
                    height_tmp = height_tmp * REQUIRED_SIZE / width_tmp;
                    width_tmp = REQUIRED_SIZE;
                }

                Bitmap scaled = Bitmap.createScaledBitmap(b, width_tmp, height_tmp, true);
                if (b != scaled) {
                    b.recycle();
                }
                return scaled;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads only the image bounds first, then decodes the pixels in a second pass over a new
     * stream, because the first stream has already been consumed. Any exception gives null.
     */
    private Bitmap scaleImage(File f) {
        try {
            //decode image size
            InputStream input = new FileInputStream(f);
            int width_tmp = 0;
            int height_tmp = 0;
            try {
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(input, null, o);
                width_tmp = o.outWidth;
                height_tmp = o.outHeight;
            } finally {
                input.close();
            }

            if (height_tmp == REQUIRED_SIZE || width_tmp == REQUIRED_SIZE) {
                input = new FileInputStream(f);
                try {
                    BitmapFactory.Options o2 = new BitmapFactory.Options();
                    o2.inSampleSize = 1;
                    return BitmapFactory.decodeStream(input, null, o2);
                } finally {
                    input.close();
                }
            } else {
                int newWidth;
                int newHeight;

                if (width_tmp > height_tmp) {
                    newWidth = width_tmp * REQUIRED_SIZE / height_tmp;
                    newHeight = REQUIRED_SIZE;
                } else {
                    newHeight = height_tmp * REQUIRED_SIZE / width_tmp;
                    newWidth = REQUIRED_SIZE;
                }

                // small images are decoded at full size, large ones are subsampled first
                if (height_tmp < REQUIRED_SIZE || width_tmp < REQUIRED_SIZE
                        || height_tmp / REQUIRED_SIZE == 1 || width_tmp / REQUIRED_SIZE == 1) {
                    BitmapFactory.Options o2 = new BitmapFactory.Options();
                    o2.inSampleSize = 1;

                    input = new FileInputStream(f);
                    try {
                        return Bitmap.createScaledBitmap(BitmapFactory.decodeStream(input, null, o2), newWidth, newHeight, true);
                    } finally {
                        input.close();
                    }
                }

                input = new FileInputStream(f);
                BitmapFactory.Options o2 = new BitmapFactory.Options();
                Bitmap b;
                try {
                    // For 4000x3000 the target is 533x400, and max(4000/533, 3000/400) is 7;
                    // BitmapFactory rounds this down to a power of two, 4, so it decodes 1000x750
                    // and then scales that to 533x400.
                    o2.inSampleSize = Math.max(width_tmp / newWidth, height_tmp / newHeight);
                    b = BitmapFactory.decodeStream(input, null, o2);
                } finally {
                    input.close();
                }

                Bitmap scaled = Bitmap.createScaledBitmap(b, newWidth, newHeight, true);
                if (scaled != b) {
                    b.recycle();
                }

                return scaled;
            }
        } catch (Exception e) {
            return null;
        }
    }

    private String getDeviceName() {
        final String MODEL = Build.MODEL;
        // The model name is capped at 255 characters before characters are replaced.
        String model = MODEL.substring(0, MODEL.length() > 255 ? 255 : MODEL.length());
        // every character outside the allowed set is replaced with "X"
        String regex = "[";

        regex += "^!#\\$%&'()+,-\\.0-9;=@A-Z\\[\\]\\^_`a-z{}~ ";

        regex += "]";
        return model.replaceAll(regex, "X");
    }
}
