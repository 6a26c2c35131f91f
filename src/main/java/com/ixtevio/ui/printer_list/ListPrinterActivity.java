/*
 * Shows the photos currently held in DataManager's print list and offers actions on them:
 * printing, sharing, transferring to storage devices and playing a slideshow on them. onCreate
 * binds views, reads the update-mode flag, builds the toolbar and grid, then styles the screen;
 * onResume re-reads the column preference. Sharing counts pending asynchronous file preparations
 * and opens the share chooser once the counter reaches the expected total. Print, done, clear and
 * transfer-result paths each finish the activity and hand control back to the caller through the
 * activity result.
 */
package com.ixtevio.ui.printer_list;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ixtevio.CustomPrinter.MySDKCustomiser;
import com.ixtevio.kwiltkit.Helper.BannerConfigs;
import com.ixtevio.kwiltkit.Helper.DataManager;
import com.ixtevio.kwiltkit.config.Preferences;
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSource;
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSync;
import com.ixtevio.kwiltkit.geocode.GeocodeLocation;
import com.ixtevio.kwiltkit.index.IndexItem;
import com.ixtevio.kwiltkit.mediasources.MediaSource;
import com.ixtevio.kwiltkit.mediasources.MediaSourceState;
import com.ixtevio.kwiltkit.views.ItemSelectionListener;
import com.ixtevio.kwiltkit.views.KeyViewAdapter;
import com.ixtevio.kwiltkit.views.KwiltTextView;
import com.ixtevio.kwiltkit.views.ShareOperation;
import com.ixtevio.kwiltkit.views.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.ixtevio.kwiltkit.views.styles.ColorSchemeManager;
import com.ixtevio.sample.R;
import com.ixtevio.services.NewOffloadPhotosService;
import com.ixtevio.services.PlayPhotosService;
import com.ixtevio.ui.transfer.TransferPhotoActivity;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ly.kite.KiteSDK;
import ly.kite.util.Asset;

import rx.Emitter;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Implements ItemSelectionListener so the shared grid adapter can report events back. Only
 * onFinishDelete reacts here, by refreshing the title count; the other callbacks are left empty.
 */
public class ListPrinterActivity extends AppCompatActivity implements ItemSelectionListener {

    GridLayoutManager layoutManager;
    private KeyViewAdapter adapter;
    private FastScrollRecyclerView photoRecyclerView;

    public static final String UPDATE_IMAGE_PRINTER = "UPDATE_IMAGE";
    private boolean mPrinterLive = true;
    private String API_KEY_LIVE;
    private String API_KEY_TEST;

    /**
     * Set from the UPDATE_IMAGE_PRINTER intent extra. When true, the toolbar shows Done instead of
     * Print.
     */
    private boolean isCheckUpdatePrinter = false;

    public static final int REQUEST_CODE_FILTER = 1234;

    @BindView(R.id.root_layout)
    public RelativeLayout rootLayout;

    @BindView(R.id.toolbar)
    public Toolbar mToolbar;

    @BindView(R.id.txt_title)
    public KwiltTextView mTitle;

    @BindView(R.id.clear_image)
    public AppCompatButton mClearImage;

    @BindView(R.id.txt_done)
    public KwiltTextView mDone;

    @BindView(R.id.print_btn)
    public AppCompatTextView mPrint;

    @BindView(R.id.bottomTab)
    public View bottomTab;

    @BindView(R.id.dialog_layout)
    public RelativeLayout dialogLayout;

    @BindView(R.id.loading_overlay)
    public RelativeLayout loadingOverlay;

    @BindView(R.id.play_slide_show_wrapper)
    public LinearLayout playSlideshowWrapper;

    @BindView(R.id.transfer_btn_wrapper)
    public LinearLayout transferWrapperLayout;

    /**
     * Rebuilt by checkAbleToTransferPhotos each time the dialog opens; holds the selected items
     * whose thumbnail resolves to a file:/ url.
     */
    List<IndexItem> selectedPhotos;

    public static final int TRANSFER_PHOTO_REQUEST_CODE = 8888;

    /**
     * Storage devices that report isShoebox, rebuilt when the dialog opens and then read by
     * showPlaySlideshowBtns, so checkAbleToTransferPhotos must run first.
     */
    public List<MediaSource> shoeboxes;

    @BindView(R.id.throbber_img)
    public ImageView throbberImg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_printer);
        ButterKnife.bind(this);
        // The intent is read before setupToolbar because the toolbar depends on
        // isCheckUpdatePrinter. setUpListItem must come before updateColor, which styles
        // photoRecyclerView and expects it to have been assigned already.
        getDataIntent();
        setupToolbar();
        setUpListItem();
        updateColor();
    }

    private void getDataIntent() {
        isCheckUpdatePrinter = getIntent().getBooleanExtra(UPDATE_IMAGE_PRINTER, false);
    }

    public void updateColor() {
        ColorSchemeManager.INSTANCE.getCurrentScheme(this);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.setStatusBarColor(Color.BLACK);
        }

        getSupportActionBar();

        for (int i = 0; i < rootLayout.getChildCount(); i++) {

            if (!rootLayout.getChildAt(i).equals(R.id.photo_recycler_view)) {
                rootLayout.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
            }
        }
        photoRecyclerView.setBackground(new ColorDrawable(Color.parseColor("#555555")));
        bottomTab.setBackgroundResource(R.drawable.bottom_bar);

        // Both overlays get a semi-transparent black so the grid stays faintly visible underneath
        // them.
        loadingOverlay.setBackgroundColor(Color.parseColor("#9F000000"));
        dialogLayout.setBackgroundColor(Color.parseColor("#9F000000"));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Picks up a column count that may have changed in preferences while this screen was in
        // the background.
        updateLayoutManager();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
        super.onBackPressed();
    }

    @OnClick(R.id.transfer_btn)
    public void toggleDialog() {
        if (dialogLayout.getVisibility() == View.VISIBLE) {
            dialogLayout.setVisibility(View.GONE);
        } else {
            dialogLayout.setVisibility(View.VISIBLE);

            // Rebuilding shoeboxes here must come before showPlaySlideshowBtns, which iterates
            // that list.
            checkAbleToTransferPhotos();
            showPlaySlideshowBtns();
        }
    }

    @OnClick(R.id.ok_transfer)
    public void transferPhotos() {
        // If the transfer service is already running, the user gets a message; otherwise
        // TransferPhotoActivity opens in selected-photo mode, and its OK result is handled in
        // onActivityResult.
        cancelDialog();
        boolean isRunningService = isServiceRunning(NewOffloadPhotosService.class);
        if (isRunningService) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.already_transfer_progress)
                    .setPositiveButton(R.string.done, (dialog, which) -> {
                    })
                    .setCancelable(true)
                    .show();
        } else {
            Intent transferPhotoIntent = new Intent(ListPrinterActivity.this, TransferPhotoActivity.class);
            transferPhotoIntent.putExtra("transferPhotoMode", TransferPhotoActivity.TransferPhotoMode.SELECTED_PHOTO);
            startActivityForResult(transferPhotoIntent, TRANSFER_PHOTO_REQUEST_CODE);
        }
    }

    /**
     * Compares fully qualified class names against every running service the platform reports;
     * Integer.MAX_VALUE asks for an unlimited number of entries.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Converts every selected item into a print asset. Remote http or https thumbnails become JPEG
     * URL assets, and anything else is treated as a local path once the file:/ prefix is stripped.
     * If any item has no resolvable thumbnail, the method returns without printing anything. A
     * malformed URL only drops that one item.
     */
    @OnClick(R.id.print_btn)
    public void printerImage() {
        if (DataManager.getListImagePrinter().size() > 0) {
            ArrayList<Asset> oldAssets = new ArrayList<Asset>();
            for (IndexItem item : DataManager.getListImagePrinter()) {

                String source = ShareOperation.url(item.getThumbnailUrl());
                if (source != null && !source.equalsIgnoreCase("")) {

                    if (source.startsWith("https://") || source.startsWith("http://")) {
                        try {
                            Asset asset = new Asset(new URL(source), Asset.MIMEType.JPEG);
                            oldAssets.add(asset);
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                    } else {
                        String uri = source.replace("file:/", "");
                        Asset asset = new Asset(uri);
                        oldAssets.add(asset);
                    }
                } else {
                    return;
                }

            }
            // Runs only once every item has been converted; fullJourney then opens the print flow
            // and finishes this activity.
            BannerConfigs.clickOnBanner(getApplicationContext());
            fullJourney(oldAssets);
        }
    }

    /**
     * Collects share uris in two ways. Local photos are added straight away. Items from a media
     * source, and local videos, are prepared asynchronously and counted in totalMediaShare.
     * Example: two media-source items and one local photo give total 2 and one immediate uri, so
     * the chooser opens after the second callback with three uris.
     */
    @OnClick(R.id.share_btn)
    public void share() {
        cancelDialog();

        loading(true);
        // The counters and uri list are reset on every share so results from an earlier share are
        // not reused.
        totalMediaShare = 0;
        loadedMediaShare = 0;
        loadAllMediaShare = false;

        //Clear all uris
        uris.clear();

        boolean hasFileSource = false;
        if (DataManager.getListImagePrinter().size() > 0) {
            for (IndexItem item : DataManager.getListImagePrinter()) {
                String source = ShareOperation.url(item.getThumbnailUrl());
                if (source != null && !source.equalsIgnoreCase("")) {
                    // Items that belong to a media source are downloaded or copied through
                    // shareSelectedImage, which prefers the full source url over the thumbnail.
                    if (item.getMediaSourceId() != -1) {
                        totalMediaShare = totalMediaShare + 1;
                        if (item.getSourceUrl() != null)
                            source = ShareOperation.url(item.getSourceUrl());
                        shareSelectedImage(source, null, item.isVideo(), item.getMimeType());
                        hasFileSource = true;
                    } else {

                        if (item.isVideo()) {
                            totalMediaShare = totalMediaShare + 1;
                            // Scanning the video registers it with the media store and returns a
                            // content uri. That callback arrives off the main thread, so it is
                            // posted back to the UI thread before counting.
                            MediaScannerConnection.scanFile(this, new String[]{new File(item.getSourceUrl().replace("file:/", "")).toString()}, null, (path, uri) -> runOnUiThread(() -> loadedMediaCallback(uri)));
                        } else {
                            // The FileProvider authority is the package name plus ".share" and
                            // must match a provider declared for the app.
                            uris.add(FileProvider.getUriForFile(this, this.getPackageName() + ".share", new File(source.replace("file:/", ""))));
                        }
                    }
                } else {
                    loading(false);
                    return;
                }
            }
            // Set only after the loop, so loadedMediaCallback cannot open the chooser while items
            // are still being queued. Callbacks reach the main thread only after this method
            // returns.
            loadAllMediaShare = true;

            // With no media-source items, the share opens immediately from the uris gathered so
            // far.
            if (hasFileSource == false && uris.size() > 0) {
                loading(false);
                sharePhotosIntent();
            }
        } else {
            loading(false);
        }
    }

    /**
     * Saves the item on an io thread under a name built from the current millisecond time, so
     * repeated shares get distinct file names. Each saved uri is delivered on the main thread to
     * loadedMediaCallback, which advances the share counter.
     */
    public void shareSelectedImage(String originalUrl, ExifInterface originalExif, boolean isVideo, String mimeType) {
        Observable.create((Emitter<Object> emitter) -> {
            try {

                Uri uri = ShareOperation.saveImageFile(ListPrinterActivity.this, String.format("kwilt_shared_image%s.jpg", new Date().getTime()), originalUrl, null, isVideo, mimeType);

                // A null uri is reported as an error, which hides the overlay on the main thread.
                if (uri != null) {
                    emitter.onNext(uri);
                } else {
                    emitter.onError(new Exception("Shared file could not be saved"));
                }
            } catch (Exception e) {
                emitter.onError(e);
            }

        }, Emitter.BackpressureMode.BUFFER)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> loadedMediaCallback((Uri) data), e -> {
                    loading(false);
                    new AlertDialog.Builder(ListPrinterActivity.this)
                            .setMessage(R.string.problem_when_share)
                            .setPositiveButton(R.string.done, (dialog, which) -> {
                            })
                            .setCancelable(true)
                            .show();
                    e.printStackTrace();
                });
    }

    /**
     * Shared share state. uris accumulates the stream list; totalMediaShare and loadedMediaShare
     * count the expected and finished asynchronous preparations; loadAllMediaShare marks that
     * queuing is complete.
     */
    ArrayList<Uri> uris = new ArrayList<>();
    int totalMediaShare = 0;
    int loadedMediaShare = 0;
    boolean loadAllMediaShare;

    private void loadedMediaCallback(Uri uri) {
        uris.add(uri);
        loadedMediaShare = loadedMediaShare + 1;
        // The chooser opens only when queuing has finished and every asynchronous item has
        // reported back.
        if (loadAllMediaShare && totalMediaShare == loadedMediaShare) {
            runOnUiThread(() -> {
                loading(false);
                sharePhotosIntent();
            });
        }
    }

    private void sharePhotosIntent() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        // The wildcard type allows images and videos in one share. The read-uri grant lets the
        // receiving app open the FileProvider uris.
        intent.setType("*/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getString(R.string.share_chooser_title)));
    }

    @OnClick(R.id.cancel_dialog)
    public void cancelDialog() {
        dialogLayout.setVisibility(View.GONE);
    }

    @SuppressLint("ResourceType")
    public void showPlaySlideshowBtns() {
        // Cleared first so reopening the dialog does not duplicate buttons.
        playSlideshowWrapper.removeAllViews();
        for (MediaSource mediaSource : shoeboxes) {
            // Only devices in the Ok state with an open session get a button, and each button is
            // followed by a thin divider.
            if (mediaSource.getState() == MediaSourceState.Ok) {
                if (mediaSource.getSession() != null) {
                    playSlideshowWrapper.addView(addPlaySlideShowBtn(mediaSource));
                    View view = new View(this);
                    // Pixel sizes multiply dp by the rounded display density. At density 2.625 the
                    // factor is 3, so the divider is 3 px and the button 150 px.
                    FrameLayout.LayoutParams mParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(getResources().getDisplayMetrics().density) * 1);
                    view.setLayoutParams(mParams);
                    view.setBackgroundColor(Color.parseColor("#AEAEAF"));
                    playSlideshowWrapper.addView(view);
                }
            }
        }
    }

    @SuppressLint("ResourceType")
    private AppCompatTextView addPlaySlideShowBtn(MediaSource mediaSource) {

        AppCompatTextView playSlideshowBtn = new AppCompatTextView(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(getResources().getDisplayMetrics().density) * 50);
        playSlideshowBtn.setLayoutParams(params);
        playSlideshowBtn.setGravity(Gravity.CENTER);
        playSlideshowBtn.setText(getString(R.string.play_on_shoebox, mediaSource.getFriendlyName()));
        playSlideshowBtn.setTextColor(Color.parseColor("#4F3DF3"));
        playSlideshowBtn.setBackgroundColor(Color.parseColor("#DEDEE3"));
        playSlideshowBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        playSlideshowBtn.setOnClickListener(v -> {
            loading(true);
            // Sends the current print list to the device with the "start" command on an io thread.
            // The overlay and dialog are dismissed on both success and failure before the result
            // message appears.
            new PlayPhotosService()
                    .playSlideshowPhotosShoebox("start", mediaSource.getSession(), DataManager.getListImagePrinter())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> {
                        loading(false);
                        cancelDialog();
                        new AlertDialog.Builder(ListPrinterActivity.this).setMessage(R.string.success_to_play).setPositiveButton(R.string.done, (dialog, which) -> {
                        }).setCancelable(true).show();
                    }, e -> {
                        loading(false);
                        cancelDialog();
                        new AlertDialog.Builder(ListPrinterActivity.this).setMessage(R.string.failed_to_play).setPositiveButton(R.string.done, (dialog, which) -> {
                        }).setCancelable(true).show();
                    });
        });
        return playSlideshowBtn;
    }


    private void checkAbleToTransferPhotos() {
        shoeboxes = new ArrayList<>();
        for (Long id : RemoteDataSync.getInstance().getStorageDevice()) {
            MediaSource m = RemoteDataSource.getInstance().getMediaSourceById(id);

            if (m.isShoebox()) {
                shoeboxes.add(m);
            }
        }

        selectedPhotos = new ArrayList<>();
        if (DataManager.getListImagePrinter().size() > 0) {
            for (IndexItem item : DataManager.getListImagePrinter()) {
                String localUrl = ShareOperation.url(item.getThumbnailUrl());
                if (localUrl != null && !localUrl.equalsIgnoreCase("") && localUrl.startsWith("file:/"))
                    selectedPhotos.add(item);
            }
        }

        // Transfer is offered only if at least one shoebox exists and every selected item is
        // local. With 3 selected and 2 local, the transfer option stays hidden.
        if (shoeboxes.size() > 0 && selectedPhotos.size() > 0 && (selectedPhotos.size() == DataManager.getListImagePrinter().size())) {
            transferWrapperLayout.setVisibility(View.VISIBLE);
        } else {
            transferWrapperLayout.setVisibility(View.GONE);
        }
    }

    @OnClick(R.id.txt_done)
    public void printerDone() {
        // Raises the shared update flag before returning RESULT_OK, so the caller can tell an
        // update-mode Done apart from a back press.
        DataManager.isUpdateImage = true;
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

    @OnClick(R.id.clear_image)
    public void clearImage() {
        Intent intent = new Intent();
        // Empties the shared print list before returning to the caller.
        DataManager.clearListImage();
        setResult(RESULT_OK, intent);
        finish();
    }

    private void loading(boolean visible) {
        // Skips calls that would not change the overlay state, so the throbber animation is never
        // restarted or stopped twice.
        if ((visible && (loadingOverlay.getVisibility() == View.VISIBLE)) || (!visible && (loadingOverlay.getVisibility() == View.GONE))) {
            return;
        }
        loadingOverlay.setVisibility(visible ? View.VISIBLE : View.GONE);

        // Assumes the throbber image's background is an AnimationDrawable; the cast fails
        // otherwise.
        AnimationDrawable throbberAnimation = (AnimationDrawable) throbberImg.getBackground();

        if (visible) {
            throbberAnimation.start();
        } else {
            throbberAnimation.stop();
        }
    }

    public void setupToolbar() {
        if (isCheckUpdatePrinter) {
            mDone.setVisibility(View.VISIBLE);
            mPrint.setVisibility(View.GONE);
        }
        // The singular label is used for counts of 0 and 1, and the plural label for anything
        // higher.
        if (DataManager.getListImagePrinter().size() == 0) {
            mTitle.setText("0 " + getResources().getString(R.string.photo_select));
        } else if (DataManager.getListImagePrinter().size() == 1) {
            mTitle.setText(DataManager.getListImagePrinter().size() + " " + getResources().getString(R.string.photo_select));
        } else {
            mTitle.setText(DataManager.getListImagePrinter().size() + " " + getResources().getString(R.string.photo_selected));
        }
    }

    public void setUpListItem() {
        adapter = new KeyViewAdapter(this);
        adapter.setIndexItems(DataManager.getListImagePrinter());
        adapter.setPrinter(true);
        adapter.listner = this;
        photoRecyclerView = findViewById(R.id.photo_recycler_view);
        final int numberOfColumn = Preferences.getInstance().getColumnNumber();
        layoutManager = new GridLayoutManager(this, numberOfColumn);
        // Collection items, and null entries, span the whole row, while photos take one cell. With
        // 3 columns, a collection header fills 3 spans and each photo fills 1.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                IndexItem indexItem = adapter.getIndexItems().get(position);
                if (indexItem == null) return numberOfColumn;
                if (indexItem.isCollection()) return numberOfColumn;
                return 1;
            }
        });

        ColorSchemeManager.INSTANCE.getCurrentScheme(this);

        photoRecyclerView.setLayoutManager(layoutManager);
        photoRecyclerView.setHasFixedSize(true);

        photoRecyclerView.setAdapter(adapter);
    }


    private KiteSDK configureSDK()
    {
        String PRINT_API_KEY;
        KiteSDK.DefaultEnvironment environment;
        // The mPrinterLive flag selects the LIVE or TEST print environment; the key is read from
        // the same resource either way.
        if (mPrinterLive) {
            PRINT_API_KEY = getResources().getString(R.string.id_printer);
            environment = KiteSDK.DefaultEnvironment.LIVE;
        } else {
            PRINT_API_KEY =  getResources().getString(R.string.id_printer);

            environment = KiteSDK.DefaultEnvironment.TEST;
        }
        return KiteSDK.getInstance( this, PRINT_API_KEY, environment );
    }

    private void fullJourney(ArrayList<Asset> assets) {
        KiteSDK kiteSDK = configureSDK();
        if (kiteSDK != null) {
            // The assets are stored in DataManager before the print journey starts, and this
            // activity closes once it is launched.
            DataManager.addAllOldAsset(assets);
            kiteSDK.setCustomiser( MySDKCustomiser.class).startShopping(this, assets );
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After a successful transfer, the caller receives a "deletePhotoTransfer" extra and this
        // screen closes.
        if (requestCode == TRANSFER_PHOTO_REQUEST_CODE && resultCode == RESULT_OK) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("deletePhotoTransfer", true);
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }

    @Override
    public void onSelectOption(IndexItem indexItem) {

    }

    @Override
    public void shareImage(IndexItem indexItem) {

    }

    @Override
    public void shareMessengerImage(IndexItem indexItem) {

    }

    @Override
    public void onCheck(IndexItem indexItem) {

    }

    @Override
    public void onBannerSelected(int index, GeocodeLocation location) {

    }

    @Override
    public void onImageSelected(List<IndexItem> items, IndexItem indexItem, int position, View imageView) {

    }

    @Override
    public void onLongImageSelectedImage(IndexItem indexItem) {

    }

    @Override
    public void onGroupSelected(IndexItem indexItem, View imageView) {

    }

    @Override
    public void onDeleteImage(IndexItem indexItem) {

    }

    @Override
    public void onFinishDelete() {
        // The delete callback refreshes the title so the selected-count text matches the remaining
        // list.
        setupToolbar();

    }

    /**
     * Must run after setUpListItem, because it reuses the same layoutManager and adapter. The span
     * lookup is replaced so it captures the new column count, and the adapter is notified so
     * existing cells are laid out again.
     */
    private void updateLayoutManager() {
        final int numberOfColumn = Preferences.getInstance().getColumnNumber();
        layoutManager.setSpanCount(numberOfColumn);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                IndexItem indexItem = adapter.getIndexItems().get(position);
                if (indexItem == null) return numberOfColumn;
                return indexItem.isCollection() ? numberOfColumn : 1;
            }
        });

        adapter.notifyDataSetChanged();
        photoRecyclerView.invalidate();
    }
}
