/*
 * Runs the screen that sends device photos and videos to a Shoebox storage device. It looks up the
 * user's shoeboxes, fetches the chosen shoebox's drives, asks which media to send and whether to
 * delete the originals, then starts NewOffloadPhotosService with those choices. The int field
 * state records the current step and decides what the single transfer button does on each tap.
 * While the service runs, local broadcasts named "OffloadPhotosService.Result" are received only
 * between onResume and onPause. They are coalesced through BroadcastRunnable and rendered by
 * onSuccessOffloadPhotos into progress bars, counters and a preview image scaled on a background
 * thread. OffloadHolder keeps the parameters of an unfinished transfer so a later launch can offer
 * to resume it, and on completion or cancellation its items are recorded in TransferedHolder
 * before the user is asked about deleting them.
 */
package com.ixtevio.ui.transfer;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.exifinterface.media.ExifInterface;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.dinuscxj.progressbar.CircleProgressBar;
import com.ixtevio.kwiltkit.Helper.DataManager;
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSource;
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSync;
import com.ixtevio.kwiltkit.domain.ShoeboxGetResponse;
import com.ixtevio.kwiltkit.domain.ShoeboxUSBDevice;
import com.ixtevio.kwiltkit.domain.TransferAnalytics;
import com.ixtevio.kwiltkit.domain.TransferAnalyticsService;
import com.ixtevio.kwiltkit.domain.TransferMediaService;
import com.ixtevio.kwiltkit.index.IndexItem;
import com.ixtevio.kwiltkit.kwiltserver.providers.UpdateMediaSourceList;
import com.ixtevio.kwiltkit.mediasources.MediaSource;
import com.ixtevio.kwiltkit.mediasources.MediaSourceState;
import com.ixtevio.kwiltkit.session.SessionManager;
import com.ixtevio.kwiltkit.util.KwiltMimeType;
import com.ixtevio.kwiltkit.views.Placeholder;
import com.ixtevio.sample.R;
import com.ixtevio.services.NewOffloadPhotosService;
import com.ixtevio.services.OffloadHolder;
import com.ixtevio.services.TransferedHolder;
import com.ixtevio.ui.base.BaseShoeboxAdapter;
import com.ixtevio.ui.main.MainActivity;
import com.ixtevio.ui.main_menu.Adapter.PartitionAdapter;
import com.ixtevio.ui.main_menu.transferpreferences.model.TransferPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import rx.functions.Action1;

import timber.log.Timber;

/**
 * Screen for transferring photos and videos to a Shoebox drive.
 */
public class TransferPhotoActivity extends AppCompatActivity{

    /**
     * Glide options used only for HEIC previews in resizeAndLoadImage: center-cropped to 500x500,
     * hardware bitmaps disabled, immediate priority, with a Placeholder shown while loading. They
     * are built in onCreate, so the field is null before then.
     */
    RequestOptions options;

    private static final String TAG = TransferPhotoActivity.class.getSimpleName();
    public static final String CUSTOM_TRANSFER = "custom_transfer";
    public static final String NAME_SHOEBOX = "name_shoebox";
    /**
     * Key of the IndexItem parcelable in progress intents; onSuccessOffloadPhotos takes the
     * preview URL, photo flag, orientation and MIME type from it.
     */
    public static final String INDEX_ITEM = "indexItem";
    /**
     * Boolean extra that, when true in a progress intent, triggers the completion handling at the
     * end of onSuccessOffloadPhotos.
     */
    public static final  String EXTRA_TRANSFER_COMPLETE = "transfer_complete";
    /**
     * Class-level copy of the 400-pixel target; both scaleImage overloads declare a local of the
     * same name and value, and that local is the one they use.
     */
    static final  int REQUIRED_SIZE = 400;
    /**
     * Steps of the flow stored in state, which onTransferMediaClick switches on. STATE_SHOEBOX is
     * 0, the int default, so state reads as the shoebox step before any step assigns it.
     */
    private static final int STATE_SHOEBOX = 0;
    private static final int STATE_DRIVE = 1;
    private static final int STATE_SELECT_WAY_TRANSFER =2;
    private static final int STATE_UPLOADING = 3;

    /**
     * Bit flags for the kind of media to send; ALL (7) is PHOTOS | VIDEOS | OTHERS.
     * PHOTOS_AND_VIDEOS (200) is not a bit combination: it is compared with transferPhotoMode
     * elsewhere in this class, where it has the same value as TransferPhotoMode.SELECTED_PHOTO.
     */
    public static final class TransferMediaType {
        public static final int ALL = 7;
        public static final int PHOTOS = 1;
        public static final int VIDEOS = 2;
        public static final int OTHERS = 4;
        public static final int PHOTOS_AND_VIDEOS = 200;

        /**
         * Builds the mask by OR-ing one bit per enabled preference; photos and videos on with
         * others off gives 1 | 2 = 3, and everything off gives 0.
         */
        public static int getTransferMediaTypeFor(TransferPreferences preferences) {
            int transferMediaType = 0;
            if (preferences.isOffloadVideos()) {
                transferMediaType |= VIDEOS;
            }

            if (preferences.isOffloadPhotos()) {
                transferMediaType |= PHOTOS;
            }

            if (preferences.isOffloadOthers()) {
                transferMediaType |= OTHERS;
            }

            return transferMediaType;
        }
    }

    /**
     * Values of transferPhotoMode, read from the launching intent. TRANSFERRING (101) means a
     * transfer is already running, so this screen goes straight to showing its progress.
     */
    public final class TransferPhotoMode {
        public static final int ALL_PHOTO = 0;
        public static final int SELECTED_PHOTO = 200;
        public static final int TRANSFERRING = 101;
    }

    /**
     * Single action button whose meaning follows state: Next, transfer, or cancel offload. Every
     * tap goes to onTransferMediaClick.
     */
    @BindView(R.id.button_transfer)
    AppCompatButton btnTrasfer;

    @BindView(R.id.listview_drive)
    ListView listView;

    @BindView(R.id.gridview_shoebox)
    RecyclerView gridView;

    @BindView(R.id.progressBar)
    CircleProgressBar transferCircleProgressBar;

    @BindView(R.id.transfer_iv)
    ImageView transferImageView;

    @BindView(R.id.backButton)
    AppCompatButton backButton;

    @BindView(com.ixtevio.companion.R.id.root_layout)
    RelativeLayout rootLayout;

    @BindView(com.ixtevio.companion.R.id.progressBarText)
    TextView transferProgressBarText;

    @BindView(com.ixtevio.companion.R.id.progressBarWrapper)
    RelativeLayout transferProgressBarWrapper;

    @BindView(R.id.transfer_photo_text_title)
    AppCompatTextView transfer_photo_text_title;

    @BindView(R.id.transfer_photo_text_description)
    AppCompatTextView transfer_photo_text_description;

    /**
     * Overlay holding the keep/delete and media-type choices; showDialogSelectType opens it, and
     * the choice buttons or onCancelPhotoClick hide it.
     */
    @BindView(R.id.dialog_comfirm)
    RelativeLayout diaLogComfim;

    @BindView(R.id.transfer_select_type_media_view)
    LinearLayout transferSelectTypeMediaView;

    @BindView(R.id.transfer_select_delete_view)
    LinearLayout transferSelectDeleteView;

    @BindView(R.id.preparing_to_transfer)
    ProgressBar prepareToTransferView;

    /**
     * Circular indicator shown while a shoebox's drive list is fetched; start and stop drive it
     * over MAX_LOADING_TIME_MILLISECOND.
     */
    @BindView(R.id.circleProgressBar)
    CircleProgressBar mShoeboxFindingProgress;

    @BindView(com.ixtevio.companion.R.id.circleProgressBarContainer)
    LinearLayout mCircleProgressBarContainer;

    @BindView(com.ixtevio.companion.R.id.overAllprogressBar)
    RoundCornerProgressBar overAllprogressBar;

    /**
     * Progress of the file currently being sent; it is kept invisible by prepareUpload and
     * restoreUpload until the first update is rendered.
     */
    @BindView(R.id.single_file_progressBar)
    RoundCornerProgressBar singleFileProgressBar;

    @BindView(R.id.overall_percent_tv)
    AppCompatTextView overAllPercentTextView;

    @BindView(R.id.total_file_transferred_txt)
    AppCompatTextView totalFileTransferredTextView;

    @BindView(R.id.singlePercent_frame)
    FrameLayout singlePercentFrameLayout;

    @BindView(R.id.overallPercent_frame)
    FrameLayout overallPercentFrameLayout;

    /**
     * Menu asking whether to send everything or skip duplicates already transferred; it appears
     * after a media type is chosen.
     */
    @BindView(R.id.menu_transfer_container)
    LinearLayout menuTransferContainer;

    @BindView(com.ixtevio.companion.R.id.file_trensferred_tv)
    AppCompatTextView fileTransferredTv;

    @BindView(R.id.skipped_container)
    FrameLayout skippedContainer;

    @BindView(R.id.retries_container)
    FrameLayout retriesContainer;

    @BindView(R.id.skipped_count)
    TextView tvSkippedCount;

    @BindView(R.id.retries_count)
    TextView tvRetriesCount;

    /**
     * Full-screen overlay with an animated throbber, toggled by loading while the shoebox list is
     * refreshed.
     */
    @BindView(com.ixtevio.kwiltkit.R.id.loading_overlay)
    RelativeLayout loadingOverlay;

    @BindView(com.ixtevio.kwiltkit.R.id.throbber_img)
    ImageView throbberImg;

    /**
     * Length of the drive-lookup animation. Once start has advanced past it, the indicator is
     * hidden and the timer stops.
     */
    private final int MAX_LOADING_TIME_MILLISECOND = 10000;//Call time out in 10 seconds

    /**
     * Maximum of mShoeboxFindingProgress. With a 50 ms step over 10000 ms, each tick adds exactly
     * one unit.
     */
    private final int MAX_PROGRESS_VALUE = 200;

    /**
     * Delay in milliseconds between the timer ticks that start posts.
     */
    private final int PROGRESS_VALUE_CHANGING_INTERVAL = 50;

    /**
     * Flow mode taken from EXTRA_TRANSFER_PHOTO_MODE. It is passed to the service and checked by
     * showDialogSelectType and backToBrowsing.
     */
    int transferPhotoMode = TransferPhotoMode.ALL_PHOTO;
    /**
     * Media mask sent to the service. It stays ALL unless one of the type buttons replaces it.
     */
    int transferMediaType = TransferMediaType.ALL;
    /**
     * Set to true by transferAll and to false by transferSkip.
     */
    boolean transferUploadAll = true;

    /**
     * Partitions of the chosen shoebox, excluding SD cards, each paired with its device.
     * showListDrive fills it, and prepareUpload and the partition adapter read it.
     */
    List<Pair<ShoeboxUSBDevice, ShoeboxUSBDevice.Partition>> partitions;
    PartitionAdapter partitionAdapter;
    BaseShoeboxAdapter shoeBoxAdapter;
    /**
     * Shoebox media sources found by getShoeBox. A size of one skips the shoebox choice in several
     * methods.
     */
    List<MediaSource> shoeboxes;

    /**
     * Source URL of the last preview requested, so repeated updates for the same file do not start
     * another decode.
     */
    private String oldSourceUrl = null;
    private Boolean offloadUpdateStatus = false;

    private int state;

    /**
     * Account holder of the shoebox in use, held in a static field so it outlives this instance.
     * prepareUpload and restoreUpload set it, and cancelTransfer reads it for analytics.
     */
    private static String accountHolder = null;

    public static final String EXTRA_SUCCESS = "success";

    public static final String EXTRA_ERROR_MESSAGE = "errorMessage";

    /**
     * Overall progress as an int in hundredths of a percent; onSuccessOffloadPhotos divides it by
     * 100 for display.
     */
    public static final String EXTRA_PROGRESS = "progress";

    /**
     * Progress of the file currently being sent, applied unchanged to singleFileProgressBar.
     */
    public static final String SINGLE_FILE_PROGRESS = "singleprogress";

    public static final String EXTRA_OFFLOADED_FILES = "offloadedFiles";

    public static final String EXTRA_TRANSFER_MEDIA_TYPE = "transferMediaType";

    public static final String EXTRA_TOTAL_FILES = "totalFiles";

    public static final String EXTRA_TRANSFER_PHOTO_MODE = "transferPhotoMode";

    /**
     * OffloadHolder instance taken in onCreate; it is used to detect an unfinished transfer and to
     * read the delete list in confirmDelete.
     */
    private OffloadHolder holder;

    /**
     * A single instance is reused for every broadcast so that setIntent can remove its own pending
     * post.
     */
    private BroadcastRunnable broadcastRunnable = new BroadcastRunnable();

    private int itemDisplayedIndex = -1;

    /**
     * Renders progress broadcasts on the main thread and keeps only the newest intent when several
     * arrive before the handler runs.
     */
    class BroadcastRunnable implements Runnable {
        Intent intent;
        /**
         * Created while the activity is constructed, so it is bound to that thread's looper, the
         * main thread.
         */
        private Handler broadcastHandler = new Handler();

        // Replaces any pending update with the latest broadcast intent
        void setIntent(Intent intent) {
            // Removing the pending post before posting again means a burst of broadcasts produces
            // one render with the last intent, not one render per broadcast.
            broadcastHandler.removeCallbacks(this);
            this.intent = intent;
            broadcastHandler.post(this);
        }

        @Override
        public void run() {
            Timber.d("Run.start");
            // overall is the 1-based number of the file in progress, capped at totalFiles: 4 done
            // of 10 gives 5, and 10 of 10 gives 10. With a non-negative offloaded count it is zero
            // only when totalFiles is zero.
            int offloadedFiles = intent.getIntExtra(EXTRA_OFFLOADED_FILES, 0);
            int totalFiles = intent.getIntExtra(EXTRA_TOTAL_FILES, 0);
            int overall = offloadedFiles + 1 < totalFiles ? offloadedFiles + 1 : totalFiles;
            if (overall == 0) {
                // With nothing to copy, a non-cancelable dialog appears whose OK leaves the
                // screen, and any render still queued on the handler is dropped.
                new AlertDialog.Builder(TransferPhotoActivity.this)
                        .setMessage(getString(R.string.there_are_no_items_to_copy))
                        .setPositiveButton(R.string.ok, (dialog, which) -> onBackPressed())
                        .setCancelable(false)
                        .show();
                broadcastHandler.removeCallbacks(this);
            } else {
                // run already executes on the main looper, so runOnUiThread here performs the
                // render directly.
                runOnUiThread(() -> onSuccessOffloadPhotos(intent));
            }

            Timber.d("Run.end");
        }
    }

    /**
     * Receives broadcasts only while registered between onResume and onPause; after resuming, the
     * next broadcast sets every counter again.
     */
    private final BroadcastReceiver offloadPhotoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcastRunnable.setIntent(intent);
        }
    };

    //region StatusBar for lollipop.
    private void setStatusBarColor() {
        // On API 21 and later, asks the window to draw system bar backgrounds and gives the window
        // a black background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        }
    }

    //endregion

    private int mTotalProgressTime = 0;

    /**
     * True until start first runs; stop sets it back so the next lookup begins from zero.
     */
    private boolean mTheFirstTime = true;

    /**
     * Checked by mRunnable so that a tick already queued when stop ran does not restart the timer.
     */
    private boolean mIsStopped = false;

    private Handler mHandler = new Handler();

    /**
     * Tick posted every PROGRESS_VALUE_CHANGING_INTERVAL. It re-enters start, which posts the next
     * tick.
     */
    private Runnable mRunnable = () -> {
        if (mIsStopped) {
            return;
        }
        start();
    };

    /**
     * Advances the drive-lookup indicator by one 50 ms step and reschedules itself until 10000 ms
     * have passed or stop is called. Progress is elapsed/50 on a scale of 200, so after 2500 ms it
     * reads 50, a quarter of the bar.
     */
    private void start() {
        mIsStopped = false;
        // On the first call of a run, the counter is reset and the indicator made visible before
        // the first step.
        if (mTheFirstTime) {
            mTheFirstTime = false;
            mTotalProgressTime = 0;
            runOnUiThread(() -> {
                mShoeboxFindingProgress.setProgress(0);
                mShoeboxFindingProgress.setMax(MAX_PROGRESS_VALUE);
                mCircleProgressBarContainer.setVisibility(View.VISIBLE);
            });

        }
        // The step is added before the limit check. At exactly 10000 ms the bar shows 200, and the
        // next tick, at 10050, hides it and stops.
        mTotalProgressTime += PROGRESS_VALUE_CHANGING_INTERVAL;
        if (mTotalProgressTime > MAX_LOADING_TIME_MILLISECOND) {
            runOnUiThread(() -> mCircleProgressBarContainer.setVisibility(View.GONE));
            stop();
            return;
        }
        int progress = mTotalProgressTime * MAX_PROGRESS_VALUE / MAX_LOADING_TIME_MILLISECOND;

        runOnUiThread(() -> mShoeboxFindingProgress.setProgress(progress));
        mHandler.postDelayed(mRunnable, PROGRESS_VALUE_CHANGING_INTERVAL);

    }

    /**
     * Hides the indicator, marks the timer stopped, re-arms the first-call reset and removes any
     * queued tick. It changes a view, so the background callbacks that call it wrap it in
     * runOnUiThread.
     */
    private void stop() {
        mCircleProgressBarContainer.setVisibility(View.GONE);
        mIsStopped = true;
        mTheFirstTime = true;
        mHandler.removeCallbacks(mRunnable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_transfer_photo);
        // Binds the @BindView fields and @OnClick handlers to the layout; it has to follow
        // setContentView so the views exist.
        ButterKnife.bind(this);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        options = new RequestOptions()
                .disallowHardwareConfig()
                .centerCrop()
                .override(500, 500)
                .priority(Priority.IMMEDIATE)
                .placeholder(new Placeholder(getApplicationContext()))
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);

        // Adapter for the horizontal shoebox list. It is created up front because prepareUpload,
        // displayDrives and onTransferMediaClick read its selection.
        shoeBoxAdapter = new BaseShoeboxAdapter(this);
        holder = OffloadHolder.getInstance(this);

        // Defaults to ALL_PHOTO when the launching intent carries no mode.
        transferPhotoMode = getIntent().getIntExtra(EXTRA_TRANSFER_PHOTO_MODE, TransferPhotoMode.ALL_PHOTO);

        // A mode other than TRANSFERRING asks about resuming an unfinished transfer, or else
        // starts the shoebox lookup. TRANSFERRING shows the uploading layout at once and renders
        // the launching intent as the first progress update.
        if (transferPhotoMode != TransferPhotoMode.TRANSFERRING) {
            // isDataPresent signals a transfer left unfinished, which the user may resume instead
            // of choosing everything again.
            if(holder.isDataPresent()){
                askForOffloadResume();
            } else {
                getShoeBox();
            }
        } else {//Transferring mode
            chaneStateToUploading();
            // The launching intent is read with the same extras as a progress broadcast, so the
            // first state is rendered before any broadcast arrives.
            onSuccessOffloadPhotos(intent);
        }

        // Keeps the display on while this screen is shown, so the transfer view stays visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Offers to resume the saved transfer. Yes restarts the service with the holder's saved
     * parameters. No clears the saved delete list, marks the holder complete and starts a fresh
     * shoebox lookup.
     */
    private void askForOffloadResume() {
        new AlertDialog.Builder(this)
            .setMessage(R.string.msg_resume_offload)
            .setPositiveButton(R.string.yes, (dialog, which) -> restoreUpload(holder))
            .setNegativeButton(R.string.no, (dialog, which) -> {
                holder.clearItemsToDelete();
                holder.complete();
                getShoeBox();
            }).show();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Action of the result broadcasts rendered by BroadcastRunnable; LocalBroadcastManager
        // keeps them within this app.
        IntentFilter uiUpdatesFilter = new IntentFilter("OffloadPhotosService.Result");
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(offloadPhotoReceiver,
                        uiUpdatesFilter);
        setStatusBarColor();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(offloadPhotoReceiver);
    }

    /**
     * Shows a preview of the file at fileURI in imageView. HEIC files go straight to Glide with
     * options. Other files are decoded on a new thread, scaled so the shorter side is 400 px,
     * rotated and then posted to the view. A fileType of true decodes the file as a photo; false
     * takes a video thumbnail.
     */
    private void resizeAndLoadImage(final String fileURI, final ImageView imageView, Boolean fileType, final int orientation) {
        // Every occurrence of "file:/" is removed to get a plain path before the extension is
        // checked case-insensitively.
        if (fileURI.replace("file:/", "").toLowerCase().endsWith(".heic")) {
            Glide.with(imageView)
                    .load(fileURI.replace("file:/", ""))
                    .apply(options)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    return false;
                }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    return false;
                }
                    }).into(imageView);
        } else {
            // Create a background thread
            Thread thread = new Thread("resizer") {
                public void run() {
                    WeakReference<ImageView> weakReference = new WeakReference<>(imageView);
                    // Starts from the orientation carried by the item. An EXIF value of 90, 180 or
                    // 270 overrides it, while NORMAL, undefined or any other EXIF value keeps it.
                    int degree = orientation;
                    try {
                        ExifInterface exifInterface = new ExifInterface(fileURI.replace("file:/", ""));
                        int orientationAttribute = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                        switch (orientationAttribute) {
                            case ExifInterface.ORIENTATION_NORMAL:
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                degree = 90;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                degree = 180;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                degree = 270;
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    File file = new File(fileURI.replace("file:/", ""));
                    Bitmap b = null;
                    if (fileType) {
                        b = scaleImage(file);
                    } else {
                        // Videos use a MINI_KIND thumbnail. If that returns null,
                        // scaleImage(Bitmap) returns null and no preview is set.
                        Bitmap thumb = ThumbnailUtils.createVideoThumbnail(fileURI.replace("file:/", ""), MediaStore.Video.Thumbnails.MINI_KIND);
                        b = scaleImage(thumb);
                    }

                    if (b != null) {
                        // Rotation builds a new bitmap, and the unrotated one is recycled only
                        // once the rotated copy exists.
                        if (degree != 0) {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(degree);
                            Bitmap rotatedBitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
                            if (rotatedBitmap != null) {
                                b.recycle();
                                b = rotatedBitmap;
                            }
                        }
                        final Bitmap bitmap = b;
                        // The view is fetched through a weak reference and updated via post, so
                        // setImageBitmap runs on the UI thread rather than on this worker.
                        ImageView im = weakReference.get();
                        if (im != null) {
                            im.post(new Runnable() {
                                public void run() {
                                    im.setImageBitmap(bitmap);
                                }
                            });
                        }
                        weakReference.clear();
                    }
                }
            };
            thread.start();
        }
    }

    /**
     * Renders one progress update from a broadcast or the launching intent: file counter,
     * percentages, skipped and retry badges, bar values and a preview. On completion it also
     * records the transferred items and shows the success dialog.
     */
    private void onSuccessOffloadPhotos(Intent intent) {

        int offloadedFiles = intent.getIntExtra(EXTRA_OFFLOADED_FILES, 0);
        int totalFiles = intent.getIntExtra(EXTRA_TOTAL_FILES, 0);
        // Read as an int and widened to float so that /100 keeps the decimals: 4567 is shown as
        // "45.67%".
        float progress = intent.getIntExtra(EXTRA_PROGRESS, 0);
        boolean isDelete = intent.getBooleanExtra("isDelete", false);
        int singleProgress = intent.getIntExtra(SINGLE_FILE_PROGRESS, 0);

        String sourceUrl = null;
        Boolean isPhoto = false;
        int orientation = 0;
        IndexItem item = intent.getParcelableExtra(INDEX_ITEM);
        if (item != null) {
            sourceUrl = item.getSourceUrl();
            isPhoto = item.isPhoto();
            orientation = item.getOrientation();
        }

        // These counts drive the skipped and retries badges, and each badge is hidden while its
        // count is below one.
        int retriesCount = intent.getIntExtra("retriesKey", 0);
        int skippedCount = intent.getIntExtra("skippedKey", 0);
        boolean transferComplete = intent.getBooleanExtra(EXTRA_TRANSFER_COMPLETE, false);

        // Same 1-based file number as in BroadcastRunnable: 3 done of 10 gives "4 / 10" here and
        // "4 of 10" in fileTransferredTv.
        String fileText = offloadedFiles + 1 < totalFiles ? (offloadedFiles + 1) + "" : totalFiles + "";

        totalFileTransferredTextView.setText(new StringBuilder().append(fileText).append(" / ").append(totalFiles).toString());

        transferCircleProgressBar.setProgress((int)progress);
        overAllPercentTextView.setText(String.format("%.2f", (progress/100)) + "%");
        singleFileProgressBar.setProgress(singleProgress);
        singlePercentFrameLayout.setVisibility(View.VISIBLE);

        fileTransferredTv.setText(new StringBuilder().append(fileText).append(" of ").append(totalFiles).toString());

        tvSkippedCount.setText(Integer.toString(skippedCount));
        tvRetriesCount.setText(Integer.toString(retriesCount));

        if (skippedCount < 1)
            skippedContainer.setVisibility(View.GONE);
        else skippedContainer.setVisibility(View.VISIBLE);

        if (retriesCount < 1)
            retriesContainer.setVisibility(View.GONE);
        else retriesContainer.setVisibility(View.VISIBLE);

        // Non-media items show an icon for their MIME type, or a generic document icon when the
        // type is unknown or has no drawable.
        if (item != null && item.isOther()) {
            KwiltMimeType mimeType = KwiltMimeType.fromString(item.getMimeType());
            if (mimeType != null && mimeType.drawableResource != null) {
                transferImageView.setImageResource(mimeType.drawableResource);
            } else {
                transferImageView.setImageResource(R.drawable.ic_document);
            }
        } else {
            // A preview decode starts only for a non-empty URL that differs from the last one, so
            // many updates for one file cause a single decode.
            if (sourceUrl != null && !sourceUrl.isEmpty() && !sourceUrl.equals(oldSourceUrl)) {
                resizeAndLoadImage(sourceUrl, transferImageView, isPhoto, orientation);
                oldSourceUrl = sourceUrl;
            }
        }

        transferImageView.setVisibility(View.VISIBLE);
        overallPercentFrameLayout.setVisibility(View.VISIBLE);

        transferCircleProgressBar.setProgress((int) progress);

        // Once an update arrives, the circular bar, its text and the preparing spinner shown by
        // chaneStateToUploading are hidden in favour of the linear bars.
        transferCircleProgressBar.setVisibility(View.GONE);
        transferProgressBarText.setVisibility(View.GONE);
        prepareToTransferView.setVisibility(View.GONE);

        transferProgressBarText.setText(String.format("%.2f", progress/100) + "%");
        overAllprogressBar.setProgress((int) progress);
        totalFileTransferredTextView.setVisibility(View.GONE);

        // On completion, ids from the holder's delete list are added to TransferedHolder, and the
        // transferred count shown is the size of that list.
        if (transferComplete) {
            OffloadHolder holder = OffloadHolder.getInstance(this);
            List<IndexItem> itemList = holder.getItemsToDelete();
            if (itemList != null && !itemList.isEmpty()) {
                List<Long> itemIds = new ArrayList<>(itemList.size());
                for (IndexItem indexItem : itemList) {
                    itemIds.add(indexItem.getId());
                }
                TransferedHolder.getInstance().addItems(itemIds);
            }

            int skipped = holder.getSkipped();
            int transferred = (itemList == null) ? 0 : itemList.size();

            // The holder's enable-dialog flag gates the success dialog. showDeleteDialog clears
            // it, so a later completion update does not show the dialog again.
            if (OffloadHolder.getInstance(this).getEnableDialog()) {
                String msg;
                // Counts are formatted with the default locale: 12 transferred and 3 skipped gives
                // a two-line message, while no skips gives the short text.
                if (skipped > 0) {
                    msg = String.format(Locale.getDefault(), "Transferred %d items successfully.\n %d items were skipped.", transferred, skipped);
                } else {
                    msg = "Transfer successful";
                }
                // Show success dialog
                new AlertDialog.Builder(this)
                        .setMessage(msg)
                        .setPositiveButton(R.string.ok, (dialog, which) -> {
                            // Shared items skip the delete prompt: the delete flag and the delete
                            // list are cleared before returning to the main screen.
                            if (!OffloadHolder.getInstance(this).isShareItems()) {
                                showDeleteDialog();
                            } else {
                                OffloadHolder.getInstance(this).setIsDelete(false);
                                OffloadHolder.getInstance(this).clearItemsToDelete();
                                backToMain();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        }
        overAllprogressBar.setVisibility(View.VISIBLE);
        singleFileProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Asks whether to delete the transferred originals. Delete first broadcasts
     * OffloadPhotosService.Cancel flagged with filterTransferPhoto, then hands the items to
     * NewOffloadPhotosService.deleteItems and sets RESULT_OK. Keep returns to the main screen.
     */
    private void showDeleteDialog() {
        OffloadHolder.getInstance(this).setEnableDialog(false);
        new AlertDialog.Builder(this)
                .setMessage(R.string.msg_delete_or_not)
                .setPositiveButton(R.string.keep, (dialogInterface, i) -> backToMain())
                .setNegativeButton(R.string.delete, (dialog, which) -> {
                    Intent intent = new Intent("OffloadPhotosService.Cancel");
                    intent.putExtra("filterTransferPhoto", true);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    NewOffloadPhotosService.deleteItems(this);
                    setResult(RESULT_OK, new Intent());
                    backToMain();
                }).setCancelable(false).show();
    }

    /**
     * Opens MainActivity and, via finishAffinity, finishes this activity together with those below
     * it in the task, then plays a slide transition. The result set here is RESULT_CANCELED.
     */
    private void backToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        setResult(RESULT_CANCELED);
        startActivity(intent);
        finishAffinity();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Switches the screen to its uploading layout. It shows the preparing spinner, hides the
     * choice overlay (onCancelPhotoClick also makes the action button visible), relabels that
     * button as cancel and sets state so the next tap calls cancelTransfer.
     */
    private void chaneStateToUploading() {
        prepareToTransferView.setVisibility(View.VISIBLE);
        onCancelPhotoClick();
        backButton.setVisibility(View.VISIBLE);
        btnTrasfer.setText(R.string.cancel_offload);
        transfer_photo_text_title.setText(R.string.offload_in_progress);
        btnTrasfer.setBackground(getResources().getDrawable(R.drawable.button_border_color));
        state = STATE_UPLOADING;
        totalFileTransferredTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Starts a new transfer from the choices made on screen. isDelete comes from the delete
     * button's confirmation and is forwarded to the service unchanged.
     */
    private void prepareUpload(boolean isDelete) {
        chaneStateToUploading();
        // The linear bars stay invisible until onSuccessOffloadPhotos renders the first update.
        overAllprogressBar.setVisibility(View.INVISIBLE);
        singleFileProgressBar.setVisibility(View.INVISIBLE);
        Pair<ShoeboxUSBDevice, ShoeboxUSBDevice.Partition> pair;
        // With a single partition, showListDrive can go straight to the choice overlay without
        // building partitionAdapter, so index 0 is taken directly.
        if (partitions.size() == 1) {
            pair = partitions.get(0);
        } else {
            pair = partitionAdapter.getSelectedDrive();
        }

        final ShoeboxUSBDevice.Partition partition = pair.second;
        MediaSource selectShoebox;
        // Likewise, a single shoebox skips the shoebox list, so its only entry is taken directly.
        if (shoeboxes.size() == 1) {
            selectShoebox = shoeboxes.get(0);
        } else {
            selectShoebox = shoeBoxAdapter.getSelectedShoebox();
        }

        accountHolder = selectShoebox.getAccountHolder();
        // An init analytics event carrying the media mask is sent only when an account is signed
        // in and the shoebox has an account holder.
        if (SessionManager.getInstance().getAccount() != null && accountHolder != null) {

            TransferAnalytics transferAnalytics = new TransferAnalytics("init");
            transferAnalytics.setOffloadType(transferMediaType);
            TransferAnalyticsService.getInstance().sendTransferAnalytics(transferAnalytics, accountHolder);
        }

        // The extras under these keys are the service's start parameters; restoreUpload fills the
        // same keys from the holder.
        Intent intent = new Intent(this, NewOffloadPhotosService.class);
        intent.putExtra("customUploadDir", partition.getCustomUploadDir());
        intent.putExtra("isDelete", isDelete);
        intent.putExtra("id", selectShoebox.getId());
        intent.putExtra(EXTRA_TRANSFER_PHOTO_MODE, transferPhotoMode);
        intent.putExtra(EXTRA_TRANSFER_MEDIA_TYPE, transferMediaType);
        Bundle bundle = new Bundle();
        Timber.d("prepareUpload():  Offload Photos intent:  CUSTOM_UPLOAD_DIR=%s, IS_DELETE=%s, ID=%s, SESSION=%s",
                partition.getCustomUploadDir(),
                isDelete,
                selectShoebox.getId(),
                selectShoebox.getSession());

        // The session travels as a Serializable in a separate bundle that is merged into the
        // intent's extras.
        bundle.putSerializable("session", selectShoebox.getSession());
        intent.putExtras(bundle);
        startService(intent);
    }

    /**
     * Restarts a saved transfer with the holder's shoebox id, upload directory, delete flag, mode,
     * media type and session. It hides the selection lists because no choice is needed.
     */
    private void restoreUpload(OffloadHolder offloadHolder) {

        chaneStateToUploading();
        overAllprogressBar.setVisibility(View.INVISIBLE);
        singleFileProgressBar.setVisibility(View.INVISIBLE);
        listView.setVisibility(View.GONE);
        gridView.setVisibility(View.GONE);

        // The shoebox is looked up by its saved id to record its account holder for the cancel
        // analytics.
        MediaSource selectShoebox = RemoteDataSource.getInstance().getMediaSourceById(offloadHolder.getShoeboxId());

        accountHolder = selectShoebox.getAccountHolder();

        Intent intent = new Intent(this, NewOffloadPhotosService.class);
        intent.putExtra("customUploadDir", offloadHolder.getCustom_upload_dir());
        intent.putExtra("isDelete", offloadHolder.isIsDelete());
        intent.putExtra("id", offloadHolder.getShoeboxId());
        intent.putExtra(EXTRA_TRANSFER_PHOTO_MODE, offloadHolder.getTransferPhotoMode());
        intent.putExtra(EXTRA_TRANSFER_MEDIA_TYPE, offloadHolder.getTransferMediaType());
        Bundle bundle = new Bundle();
        bundle.putSerializable("session", offloadHolder.getSession());
        intent.putExtras(bundle);
        startService(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Puts left side to screen during back press
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Back button shown during an upload. It leaves through onBackPressed and does not stop the
     * service.
     */
    @OnClick(R.id.backButton)
    public void cancel() {
        onBackPressed();
    }

    /**
     * In mode 200 (TransferPhotoMode.SELECTED_PHOTO, the same value as
     * TransferMediaType.PHOTOS_AND_VIDEOS) it clears the printer check flag and returns RESULT_OK
     * to the caller; otherwise it goes to the main screen.
     */
    @OnClick(R.id.menu_back_button)
    public void backToBrowsing() {
        if (transferPhotoMode == TransferMediaType.PHOTOS_AND_VIDEOS) {
            DataManager.setCheckPrinter(false);
            setResult(RESULT_OK, new Intent());
            finish();
        } else {
            backToMain();
        }
    }

    /**
     * Dispatches the action button by step. The shoebox step fetches the drives of the selected
     * shoebox, the drive step requires a selected partition, the selection step reopens the choice
     * overlay, and the upload step asks to cancel.
     */
    @OnClick(R.id.button_transfer)
    public void onTransferMediaClick() {

        switch (state) {
            case STATE_SELECT_WAY_TRANSFER:
                btnTrasfer.setVisibility(View.INVISIBLE);
                showDialogSelectType();
                break;
            case STATE_DRIVE:
                Pair<ShoeboxUSBDevice, ShoeboxUSBDevice.Partition> pair = partitionAdapter.getSelectedDrive();
                if (pair != null) {
                    changeStateToShowDialog(pair.second);
                } else {
                    Toast.makeText(TransferPhotoActivity.this, R.string.error_chose_partition, Toast.LENGTH_SHORT).show();
                }
                break;
            case STATE_SHOEBOX:
                MediaSource mediaSource = shoeBoxAdapter.getSelectedShoebox();
                getShoeboxListDrive(mediaSource);
                break;
            case STATE_UPLOADING:
                cancelTransfer(R.string.confirm_cancel_transfer);
                break;
        }
    }

    /**
     * Asks before cancelling. Yes stops the service, records the ids in the delete list as
     * transferred, completes the holder, broadcasts the cancel action, sends a cancelled finish
     * event when possible, and then asks about deleting. No only closes the dialog.
     */
    private void cancelTransfer(int stringId) {
        new AlertDialog.Builder(this)
                .setMessage(stringId)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    stopService(new Intent(this, NewOffloadPhotosService.class));

                    OffloadHolder holder = OffloadHolder.getInstance(this);
                    List<IndexItem> itemList = holder.getItemsToDelete();
                    if (itemList != null && !itemList.isEmpty()) {
                        List<Long> itemIds = new ArrayList<>(itemList.size());
                        for (IndexItem indexItem : itemList) {
                            itemIds.add(indexItem.getId());
                        }
                        TransferedHolder.getInstance().addItems(itemIds);
                    }
                    holder.complete();
                    Intent intent = new Intent("OffloadPhotosService.Cancel");
                    intent.putExtra("filterTransferPhoto", true);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    if (accountHolder != null && SessionManager.getInstance().getAccount() != null) {
                        TransferAnalytics analytics = new TransferAnalytics("finish");
                        analytics.setCancel(true);
                        analytics.setPk(accountHolder);
                        TransferAnalyticsService.getInstance().sendTransferAnalytics(analytics, accountHolder);
                    }
                    confirmDelete();
                })
                .setNegativeButton(R.string.no, (dialog, which) -> {
                }).show();
    }

    /**
     * Asks whether to delete the items still in the holder's delete list, with their count
     * inserted into the message. Keep clears the list and the delete flag; Delete hands the items
     * to the service class and sets RESULT_OK. Either way the activity finishes, and with an empty
     * or null list it finishes at once.
     */
    private void confirmDelete() {

        if (holder.getItemsToDelete() != null && !holder.getItemsToDelete().isEmpty()) {
            int size = holder.getItemsToDelete().size();
            String message = String.format(getString(R.string.msg_delete_or_not_on_error), size);

            new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(R.string.keep, (dialog, which) -> {
                        holder.clearItemsToDelete();
                        holder.setIsDelete(false);
                        finish();
                    })
                    .setNegativeButton(R.string.delete, (dialog, which) -> {
                        NewOffloadPhotosService.deleteItems(this);
                        setResult(RESULT_OK, new Intent());
                        finish();
                    })
                    .setCancelable(false)
                    .show();
        } else {
            finish();
        }
    }

    /**
     * Moves to the selection step once a drive is known: it hides the drive list and the action
     * button, then opens the choice overlay.
     */
    private void changeStateToShowDialog(ShoeboxUSBDevice.Partition partition) {
        state = STATE_SELECT_WAY_TRANSFER;
        transfer_photo_text_description.setText(R.string.offload_in_progress_description);
        listView.setVisibility(View.GONE);
        btnTrasfer.setVisibility(View.INVISIBLE);

        showDialogSelectType();

    }

    /**
     * Opens the choice overlay and decides whether a media-type choice is needed before the upload
     * starts.
     */
    private void showDialogSelectType() {
        diaLogComfim.setVisibility(View.VISIBLE);
        diaLogComfim.bringToFront();

        // Mode 200, which matches PHOTOS_AND_VIDEOS, uploads at once without deleting and without
        // asking for a media type.
        if (transferPhotoMode == TransferMediaType.PHOTOS_AND_VIDEOS) {
            transferSelectTypeMediaView.setVisibility(View.GONE);
            prepareUpload(false);
        } else {
            // For modes other than ALL_PHOTO and 200, only the overlay is made visible here.
            if (transferPhotoMode == TransferPhotoMode.ALL_PHOTO) {
                // Scans MediaStore for images (media_type 1) and videos (media_type 3) to learn
                // whether there is anything to send and whether both kinds exist.
                Uri fileUri = MediaStore.Files.getContentUri("external");
                Cursor cursor = getContentResolver().query(fileUri,
                        NewOffloadPhotosService.MEDIA_PROPERTIES,
                        "media_type=1 OR media_type=3",
                        null,
                        NewOffloadPhotosService.IMAGE_SORT_ORDER);
                int totalFileNumber = 0;
                boolean isHaveVideo = false;
                boolean isHavePhoto = false;
                if (cursor != null) {
                    // The loop stops as soon as both kinds have been seen, so totalFileNumber is
                    // only a lower bound and is used just for the zero check.
                    while (cursor.moveToNext()) {
                        totalFileNumber++;
                        final String mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE));
                        if (!TextUtils.isEmpty(mimeType) && mimeType.startsWith("video")) {
                            isHaveVideo = true;
                        } else if (!TextUtils.isEmpty(mimeType) && mimeType.startsWith("image")) {
                            isHavePhoto = true;
                        }
                        if (isHavePhoto && isHaveVideo) {
                            // Found both.
                            break;
                        }
                    }
                    cursor.close();
                }
                // No files ends the screen after a dialog. Both kinds shows the type choice with
                // the delete choice hidden. One kind uploads right away with transferMediaType
                // left at its current value.
                if (totalFileNumber == 0) {
                    new AlertDialog.Builder(this)
                            .setMessage(getString(R.string.no_item_transfer))
                            .setPositiveButton(R.string.done, (dialog, which) -> finish())
                            .setCancelable(false).show();
                } else if (isHaveVideo && isHavePhoto) {
                    transferSelectTypeMediaView.setVisibility(View.VISIBLE);
                    transferSelectDeleteView.setVisibility(View.GONE);
                } else {
                    transferSelectTypeMediaView.setVisibility(View.GONE);
                    prepareUpload(false);
                }
            }
        }
    }

    /**
     * The keep-originals choice starts the upload without deletion.
     */
    @OnClick(R.id.button_keep_photo)
    public void onKeepPhotoClick() {
        prepareUpload(false);
    }

    /**
     * The delete-originals choice needs a second confirmation before prepareUpload(true) runs;
     * cancelling it leaves the overlay open.
     */
    @OnClick(R.id.button_delete_photo)
    public void onDeletePhotoClick() {
        new AlertDialog.Builder(TransferPhotoActivity.this)
                .setTitle(getString(R.string.delete_confirmation))
                .setPositiveButton(R.string.done, (dialog, which) -> prepareUpload(true))
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                })
                .setCancelable(true).show();
    }

    /**
     * Each type button stores its mask (photos and videos give 1 | 2 = 3) and opens the
     * all-or-skip menu instead of starting the upload.
     */
    @OnClick(R.id.transfer_photo_video)
    public void offloadPhotosAndVideos() {
        diaLogComfim.setVisibility(View.GONE);
        transferMediaType = TransferMediaType.VIDEOS | TransferMediaType.PHOTOS;
        menuTransferContainer.setVisibility(View.VISIBLE);
        menuTransferContainer.bringToFront();
    }

    @OnClick(R.id.transfer_photo)
    public void offloadPhotos() {
        diaLogComfim.setVisibility(View.GONE);
        transferMediaType = TransferMediaType.PHOTOS;
        menuTransferContainer.setVisibility(View.VISIBLE);
        menuTransferContainer.bringToFront();
    }

    @OnClick(R.id.transfer_video)
    public void offloadVideos() {
        diaLogComfim.setVisibility(View.GONE);
        transferMediaType = TransferMediaType.VIDEOS;
        menuTransferContainer.setVisibility(View.VISIBLE);
        menuTransferContainer.bringToFront();
    }

    /**
     * Starts the upload from the menu after recording true in transferUploadAll.
     */
    @OnClick(R.id.transfer_all)
    public void transferAll() {
        menuTransferContainer.setVisibility(View.GONE);
        transferUploadAll = true;
        prepareUpload(false);
    }

    /**
     * Starts the upload from the menu after recording the skip choice as false in
     * transferUploadAll.
     */
    @OnClick(R.id.skip_transferred_duplicates)
    public void transferSkip() {
        menuTransferContainer.setVisibility(View.GONE);
        transferUploadAll = false;
        prepareUpload(false);
    }

    /**
     * Closes the menu and returns to the screen with the action button visible.
     */
    @OnClick(R.id.cancel)
    public void transferCancel() {
        menuTransferContainer.setVisibility(View.GONE);
        onCancelPhotoClick();
    }

    /**
     * Also called by chaneStateToUploading to clear the overlay when an upload begins.
     */
    @OnClick(R.id.button_cancel_photo)
    public void onCancelPhotoClick() {
        diaLogComfim.setVisibility(View.GONE);
        btnTrasfer.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the loading overlay and refreshes the media-source list. The callback keeps only the
     * storage devices whose source reports isShoebox and hands them to
     * onHandleGetShoeboxesSuccess, which turns the overlay off.
     */
    private void getShoeBox() {
        loading(true);
        new UpdateMediaSourceList(() ->{
            RemoteDataSync remoteDataSync = RemoteDataSync.getInstance();
            shoeboxes = new ArrayList<>();
            for (Long id : remoteDataSync.getStorageDevice()) {
                MediaSource mediaSource = RemoteDataSource.getInstance().getMediaSourceById(id);
                Timber.d("getShoeBox():  MediaSource=%s", mediaSource);
                if (mediaSource.isShoebox()) {
                    shoeboxes.add(mediaSource);
                }
            }
            onHandleGetShoeboxesSuccess();
        }).execute();
    }

    /**
     * One shoebox goes straight to its drives. Several show a horizontal list with the first
     * preselected and state set to STATE_SHOEBOX. None shows a toast and leaves the screen as it
     * is.
     */
    private void onHandleGetShoeboxesSuccess() {
        loading(false);
        if (shoeboxes.size() == 1) {
            getShoeboxListDrive(shoeboxes.get(0));
            shoeBoxAdapter.addItems(shoeboxes);
        } else if (shoeboxes.size() > 1) {
            btnTrasfer.setText(getString(R.string.Next));
            transfer_photo_text_title.setText(R.string.transfer_your_photos_and_video_to_shoebox);
            transfer_photo_text_description.setText(R.string.select_the_shoebox_to_which);
            listView.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
            transferProgressBarWrapper.setVisibility(View.INVISIBLE);

            shoeBoxAdapter.addItems(shoeboxes);
            LinearLayoutManager linearLayoutManager
                    = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            gridView.setLayoutManager(linearLayoutManager);
            gridView.setHasFixedSize(true);
            gridView.setAdapter(shoeBoxAdapter);
            shoeBoxAdapter.setSelectedItem(0);
            state = STATE_SHOEBOX;

        } else {
            Toast.makeText(this, R.string.havent_add_shoebox, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fetches the drives of shoebox on a worker thread while the timed indicator runs.
     */
    private void getShoeboxListDrive(final MediaSource shoebox) {
        // A missing shoebox, a state other than Ok or no session means it cannot be reached. OK
        // leaves the screen only when it is the only shoebox; otherwise the user can pick another.
        if (shoebox == null
                || !(shoebox.getState() == MediaSourceState.Ok)
                || shoebox.getSession() == null) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.shoebox_is_offline)
                    .setPositiveButton(R.string.OK, (dialog, which) -> {
                        if (shoeboxes.size() == 1) {
                            onBackPressed();
                        }
                    }).setCancelable(false).show();
        } else {

            gridView.setVisibility(View.GONE);
            transfer_photo_text_description.setText("");
            // Starts the 10-second indicator. It is stopped on success, on failure or on an
            // exception, or it hides itself when time runs out.
            start();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        TransferMediaService transferMediaService = new TransferMediaService();
                        // Both callbacks move their UI work into runOnUiThread, since they may run
                        // off the main thread.
                        transferMediaService.getListDriveShoebox(shoebox.getSession())

                                .subscribe(new Action1<ShoeboxGetResponse>() {
                                    @Override
                                    public void call(ShoeboxGetResponse response) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                stop();
                                                // A response whose isSuccess is false only stops the
                                                // indicator.
                                                if (response.isSuccess()) {
                                                    showListDrive(response);
                                                }
                                            }
                                        });
                                    }
                                }, new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {

                                        // A failure is reported as a fetchdrive analytics event
                                        // when an account is signed in, and a dialog follows
                                        // unless the activity is finishing.
                                        if (SessionManager.getInstance().getAccount() != null) {
                                            TransferAnalytics transferAnalytics = new TransferAnalytics("fetchdrive");
                                            transferAnalytics.setResult("fail");
                                            transferAnalytics.setPk(shoebox.getAccountHolder());
                                            TransferAnalyticsService.getInstance().sendTransferAnalytics(transferAnalytics, shoebox.getAccountHolder());
                                        }
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                stop();
                                                if (!isFinishing()) {
                                                    new AlertDialog.Builder(TransferPhotoActivity.this)
                                                            .setMessage(R.string.problem_when_get_drive)
                                                            .setPositiveButton(R.string.OK, (dialog, which) -> {
                                                                // With one shoebox there is nothing else to choose,
                                                                // so OK leaves; otherwise the shoebox list is shown
                                                                // again.
                                                                if (shoeboxes.size() == 1) {
                                                                    onBackPressed();
                                                                } else {
                                                                    gridView.setVisibility(View.VISIBLE);
                                                                    transfer_photo_text_description.setText(R.string.select_the_drive_to_which);
                                                                }
                                                            }).setCancelable(false).show();
                                                }
                                            }
                                        });
                                    }
                                });
                    } catch (Exception e) {
                        // An exception while setting up the call stops the indicator on the main
                        // thread.
                        runOnUiThread(() -> stop());
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Flattens every device's partitions, minus SD cards, into partitions and picks the next step
     * by how many remain.
     */
    private void showListDrive(ShoeboxGetResponse shoeboxGetResponse) {

        partitions = new ArrayList<>();
        List<ShoeboxUSBDevice> shoeboxUSBDevices = shoeboxGetResponse.getData();
        for (ShoeboxUSBDevice shoeboxUSBDevice : shoeboxUSBDevices) {
            List<ShoeboxUSBDevice.Partition> partitionList = shoeboxUSBDevice.getPartitions();
            for (ShoeboxUSBDevice.Partition partition : partitionList) {
                if (!partition.isSdCard())
                    partitions.add(new Pair(shoeboxUSBDevice, partition));
            }
        }

        if (partitions.size() == 1) {
            ShoeboxUSBDevice.Partition partition = partitions.get(0).second;
            // Percent of the single partition in use, truncated. 100 GB total with 8 GB free gives
            // 92, so the drive list is shown for the user to see; 40 GB free gives 60 and goes
            // straight to the choice overlay.
            long drive = (long) (((float) (partition.getBytesTotal() - partition.getBytesFree()) / partition.getBytesTotal()) * 100f);
            if (drive >= 90) {
                displayDrives(shoeboxGetResponse);
            } else {
                changeStateToShowDialog(partition);
            }
        } else if (partitions.size() > 1) {
            // Several partitions go to the list so the user can choose one.
            displayDrives(shoeboxGetResponse);
        } else {
            // No usable partition shows an error. OK leaves if there is one shoebox; otherwise it
            // returns to the shoebox list.
            new AlertDialog.Builder(this)
                    .setMessage(R.string.error_drive_not_found)
                    .setPositiveButton(R.string.OK, (dialog, which) -> {
                        if (shoeboxes.size() == 1) {
                            onBackPressed();
                        } else {
                            gridView.setVisibility(View.VISIBLE);
                            transfer_photo_text_description.setText(R.string.select_the_drive_to_which);
                        }
                    }).setCancelable(false).show();
        }
    }

    /**
     * Shows the partition list for choosing a drive and sets state to STATE_DRIVE, so the next
     * button tap checks the selection.
     */
    private void displayDrives(ShoeboxGetResponse shoeboxGetResponse) {
        gridView.setVisibility(View.GONE);
        btnTrasfer.setText(getString(R.string.transfer_all_your_photos));
        state = STATE_DRIVE;
        transferProgressBarWrapper.setVisibility(View.INVISIBLE);
        listView.setVisibility(View.VISIBLE);

        MediaSource mediaSource;
        if (shoeboxes.size() == 1) {
            mediaSource = shoeboxes.get(0);
        } else {
            mediaSource = shoeBoxAdapter.getSelectedShoebox();
        }
        transfer_photo_text_title.setText(getString(R.string.transfer_your_photos_and_video_to)
                + " \"" + mediaSource.getFriendlyName() + "\"");
        transfer_photo_text_description.setText(R.string.select_the_drive_to_which);

        // The adapter wraps the partitions list. Taps update its selection, and the first entry
        // starts selected so getSelectedDrive has a value.
        partitionAdapter = new PartitionAdapter(this, R.layout.listview_drive_item, partitions);

        listView.setAdapter(partitionAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                partitionAdapter.setSelectedItem(position);
            }
        });

        partitionAdapter.setSelectedItem(0);
    }

    /**
     * Toggles the loading overlay and its throbber animation. The cast requires throbberImg's
     * background to be an AnimationDrawable.
     */
    private void loading(boolean shouldLoading) {
        loadingOverlay.setVisibility(shouldLoading ? View.VISIBLE : View.GONE);

        AnimationDrawable animator = (AnimationDrawable) throbberImg.getBackground();
        if (shouldLoading) {
            animator.start();
        } else {
            animator.stop();
        }
    }

    /**
     * Scales an in-memory bitmap so its shorter side becomes 400 px, keeping the aspect ratio:
     * 1200x800 gives 600x400. If either side is already 400, it is returned as is. The source is
     * recycled when a new bitmap is made, and any exception, including a null input, gives null.
     */
    private Bitmap scaleImage(Bitmap bitmap) {
        try {
            // The new size we want to scale to
            int REQUIRED_SIZE = 400;

            // Scale so that the shorter side becomes REQUIRED_SIZE
            int width_tmp = bitmap.getWidth();
            int height_tmp = bitmap.getHeight();
            if( height_tmp != REQUIRED_SIZE && width_tmp != REQUIRED_SIZE) {
                int destWidth = REQUIRED_SIZE, destHeight = REQUIRED_SIZE;
                if (width_tmp > height_tmp) {
                    destWidth = (width_tmp * destHeight) / height_tmp;
                } else {
                    destHeight = (height_tmp * destWidth) / width_tmp;
                }
                Bitmap b = Bitmap.createScaledBitmap(bitmap, destWidth, destHeight, true);
                if (bitmap != b) {
                    bitmap.recycle();
                }
                return b;
            }
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decodes a file so its shorter side is 400 px with the aspect ratio kept. It opens the file
     * first for the bounds and then again for the pixels.
     */
    private Bitmap scaleImage(File file) {
        try {
            // Load just the dimensions of the image

            // The new size we want to scale to
            int REQUIRED_SIZE = 400;

            int width_tmp = 0, height_tmp = 0;
            InputStream stream = new FileInputStream(file);
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inJustDecodeBounds reads only the width and height, without allocating pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(stream, null, options);
                width_tmp = options.outWidth;
                height_tmp = options.outHeight;
            } finally {
                stream.close();
            }
            // If either side is exactly 400, scaling is skipped and the file is decoded at full
            // size below.
            if(height_tmp != REQUIRED_SIZE && width_tmp != REQUIRED_SIZE) {
                int destWidth, destHeight;
                BitmapFactory.Options options = null;
                if (width_tmp > height_tmp) {
                    destWidth = (width_tmp * REQUIRED_SIZE)/ height_tmp;
                    destHeight = REQUIRED_SIZE;
                } else {
                    destWidth = REQUIRED_SIZE;
                    destHeight = (height_tmp * destWidth) / width_tmp;
                }
                // Small images, with a side under 400 or between 400 and 799, are decoded whole
                // and then scaled: 600x500 gives 480x400.
                if(height_tmp < REQUIRED_SIZE || width_tmp < REQUIRED_SIZE || height_tmp/REQUIRED_SIZE == 1 || width_tmp/REQUIRED_SIZE == 1) {
                    options = new BitmapFactory.Options();
                    options.inSampleSize = 1;
                    Bitmap b;
                    InputStream stream2 = new FileInputStream(file);
                    try {
                        b = BitmapFactory.decodeStream(stream2, null, options);
                    } finally {
                        stream2.close();
                    }
                    b = Bitmap.createScaledBitmap(b, destWidth, destHeight, true);
                    return b;
                }
                int scale = 1;

                InputStream stream1 = null;
                Bitmap bitmap;
                stream1 = new FileInputStream(file);
                options = new BitmapFactory.Options();

                try {
                    // Larger images are subsampled during decode by the whole-number ratio of
                    // source to target, then scaled exactly. For 4000x3000 the target is 533x400
                    // and the ratio is max(7, 7) = 7; the subsampled bitmap is resized to 533x400
                    // and then recycled.
                    scale = Math.max(width_tmp/destWidth,
                            height_tmp/destHeight);
                    options.inSampleSize = scale;
                    bitmap = BitmapFactory.decodeStream(stream1, null, options);
                } finally {
                    stream1.close();
                }
                Bitmap b = Bitmap.createScaledBitmap(bitmap, destWidth, destHeight, true);
                if (bitmap != b) {
                    bitmap.recycle();
                }
                return b;
            }
            // Reached when one side is exactly 400, so the image is decoded unscaled.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            Bitmap b;
            InputStream stream2 = new FileInputStream(file);
            try {
                b = BitmapFactory.decodeStream(stream2, null, options);
            } finally {
                stream2.close();
            }

            return b;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Checks whether a service of the given class is currently running.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Compares fully qualified class names with each service the ActivityManager reports and
        // returns at the first match.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

}
