/*
 * Lists photo stream sources and, when opened with display mode 2, lists shoebox devices with a
 * row for each attached USB drive, sizing and labelling each drive from its partitions. onResume
 * loads the list and subscribes to the adapter's eject stream; a tap there leads through a confirm
 * dialog to a Retrofit eject call built from the device's session, followed by a forced refresh.
 * Swiping a row only shows its undo layout; flagged items are unbound on pause, back, home and at
 * the start of each pull-to-refresh, which then syncs storage providers and reloads. A showcase
 * sequence is started at most once, after the list's first layout.
 */
package com.ixtevio.ui.main_menu.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ixtevio.kwiltkit.Helper.DataManager;
import com.ixtevio.kwiltkit.Helper.Helper;
import com.ixtevio.kwiltkit.R;
import com.ixtevio.kwiltkit.datasources.PartitionsHolder;
import com.ixtevio.kwiltkit.datasources.local.LocalDataSource;
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSync;
import com.ixtevio.kwiltkit.domain.EjectDriveRequest;
import com.ixtevio.kwiltkit.domain.GetPhotoStreamViewItems;
import com.ixtevio.kwiltkit.domain.PhotoStreamHeaderItem;
import com.ixtevio.kwiltkit.domain.PhotoStreamItem;
import com.ixtevio.kwiltkit.domain.PhotoStreamResourceProvider;
import com.ixtevio.kwiltkit.domain.RetrofitHelper;
import com.ixtevio.kwiltkit.domain.ShoeboxData;
import com.ixtevio.kwiltkit.domain.ShoeboxGetResponse;
import com.ixtevio.kwiltkit.domain.ShoeboxService;
import com.ixtevio.kwiltkit.domain.ShoeboxUSBDevice;
import com.ixtevio.kwiltkit.domain.TransferMediaService;
import com.ixtevio.kwiltkit.kwiltserver.providers.StorageProviderSession;
import com.ixtevio.kwiltkit.mediasources.MediaSource;
import com.ixtevio.kwiltkit.mediasources.MediaSourceState;
import com.ixtevio.kwiltkit.session.SessionManager;
import com.ixtevio.kwiltkit.util.NetworkStateReceiver;
import com.ixtevio.kwiltkit.views.styles.ColorScheme;
import com.ixtevio.kwiltkit.views.styles.ColorSchemeManager;
import com.ixtevio.ui.login.SetupWizardActivity;
import com.ixtevio.ui.main_menu.Adapter.PhotoStreamAdapter;
import com.ixtevio.ui.main_menu.SimpleItemTouchHelperCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Emitter;
import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

/**
 * Displays the list of photo stream sources and, in shoebox mode,
 * the shoebox devices with their connected USB drives.
 */
public class PhotoStreamFilterActivity extends AppCompatActivity implements
        SwipeRefreshLayout.OnRefreshListener, PhotoStreamItem.PhotoStreamItemRemoveListerner,
        NetworkStateReceiver.NetworkStateReceiverListener, PhotoStreamAdapter.DeviceSettingsClickListener {

    /**
     * Used both as the sequence ID and as the single-use key in createShowCaseItem.
     */
    public static final String SHOWCASE_ID = "photoStreamFilterShowcase";
    public static final String SWIPE_SHOWCASE_ID = "photoStreamSwipeShowcase";
    public static final String DISMISS_TEXT = "GOT IT";
    /**
     * Intent extra key written by the static startActivity helper and read by
     * setSourceDisplayMode.
     */
    public static final String SOURCE_DISPLAY_MODE = "sourcesDisplayMode";
    private MaterialShowcaseSequence sequence;
    /**
     * Guards displayShowcase, so sequence.start runs at most once for each activity instance.
     */
    private boolean shouldDisplayShowCase = true;

    private MaterialShowcaseView swipeShowcaseItem;
    private MaterialShowcaseView switchShowCaseItem;
    private MaterialShowcaseView addSourceShowcaseItem;
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired or the
     * receiver leaks past the activity.
     */
    private NetworkStateReceiver networkStateReceiver;

    /**
     * Its background and the backgrounds of all its direct children are repainted on every
     * onResume.
     */
    @BindView(R.id.root_layout)
    CoordinatorLayout rootLayout;

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.media_source_recycler)
    RecyclerView mediaSourceList;
    @BindView(R.id.swipe_container)
    SwipeRefreshLayout swipeLayout;
    @BindView(R.id.throbber_img)
    ImageView throbberImg;
    @BindView(R.id.loading_overlay)
    RelativeLayout loadingOverlay;
    /**
     * Owns the groups list that the scroll listener, the reload paths and unbindAllFlaggedSources
     * all read, and exposes the eject stream subscribed in onResume.
     */
    private PhotoStreamAdapter listAdapter;
    /**
     * Created on each onResume and cancelled on each onPause, so at most one eject subscription is
     * live at a time.
     */
    private Subscription ejectSubscription;
    /**
     * Replaced on every onRefresh; the previous chain is cancelled first so overlapping pulls
     * don't reload twice. It is also cancelled in onDestroy.
     */
    private Subscription refreshSubscription;
    /**
     * Comes from the intent extra and defaults to 0; only the value 2 (shoebox mode) is ever
     * tested.
     */
    private int sourceDisplayMode;


    /**
     * Builds the list, the swipe helper and the showcase trigger, registers the network receiver
     * and reads the display mode; data is loaded later, in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_stream_filter);
        // Must run after setContentView and before any bound view is touched below.
        ButterKnife.bind(this);

        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(500); // half a second between each showcase view
        sequence = new MaterialShowcaseSequence(this, SHOWCASE_ID);

        sequence.setConfig(config);
        setSupportActionBar(toolbar);

        listAdapter = new PhotoStreamAdapter();

        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // Checks the row just above the first visible one: if the first visible position is 5,
        // index 4 of getGroups() is examined; at position 0, or NO_POSITION (-1), the index is
        // negative and nothing happens.
        mediaSourceList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int lastVisibleItem = linearLayoutManager.findFirstVisibleItemPosition() - 1;
                if (lastVisibleItem >= 0) {
                    PhotoStreamResourceProvider resource = listAdapter.getGroups().get(lastVisibleItem);
                    if (resource instanceof PhotoStreamItem) {
                        PhotoStreamItem item = (PhotoStreamItem) resource;

                        // Clearing the flag keeps unbindAllFlaggedSources from unbinding this item
                        // once it has scrolled out of view.
                        if (item.isReadyForRemoval()) {
                            item.setFlaggedForRemoval(false);
                        }
                    }
                }
            }
        });

        mediaSourceList.setLayoutManager(linearLayoutManager);
        mediaSourceList.setAdapter(listAdapter);

        // Fires after the first layout pass and removes itself at the end, so later layouts don't
        // schedule the showcase again.
        mediaSourceList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // delay emits on a background scheduler, so observeOn moves displayShowcase back
                // to the main thread before it touches views.
                Observable.just(true)
                        .delay(500, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(aBoolean -> {
                            displayShowcase();
                        })
                        .subscribe();
                mediaSourceList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // The callback is handed this activity, whose onItemSwiped turns a swiped row into its
        // undo layout.
        ItemTouchHelper.Callback swipeCallback = new SimpleItemTouchHelperCallback(this);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(mediaSourceList);

        // Runs before the mode is read; it depends only on the ADD_SOURCE extra.
        addSource();

        networkStateReceiver = new NetworkStateReceiver();
        networkStateReceiver.addListener(this);
        // Listens for connectivity broadcasts; the matching unregister is in onDestroy.
        this.registerReceiver(networkStateReceiver, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));

        // The mode must be set before onResume, where updateMediaSources consults it.
        setSourceDisplayMode();
        if (isManageShoeboxMode()) {
            setTitle(R.string.kwilt_shoebox);
        }
        // Device-settings taps in the adapter come back to onDeviceSettingsClick.
        listAdapter.setDeviceSettingsClickListener(this);
    }


    private void setSourceDisplayMode() {
        sourceDisplayMode = getIntent().getIntExtra(SOURCE_DISPLAY_MODE, 0);
    }

    boolean isManageShoeboxMode(){
        return sourceDisplayMode == 2;
    }

    public void addSource() {
        // When true, PhotoStreamActivity opens immediately on top of this screen; when the extra
        // is missing it defaults to false.
        boolean addSource = getIntent().getBooleanExtra("ADD_SOURCE", false);

        if (addSource) {
            Intent intent = new Intent(PhotoStreamFilterActivity.this, PhotoStreamActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Only switches the row at position to its undo layout through the adapter; nothing is unbound
     * here.
     */
    public void onItemSwiped(int position) {
        listAdapter.displayUndoLayout(position);
    }


    /**
     * Runs on every return to the screen: it repaints the colours, reloads the list with cached
     * drive data, and re-subscribes to eject taps.
     */
    @Override
    protected void onResume() {
        super.onResume();

        ColorScheme scheme = ColorSchemeManager.INSTANCE.getCurrentScheme(this);

        // setStatusBarColor exists only from API 21, and the status bar colour takes effect only
        // with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.color_dark_grey));
        }

        // Change color for background
        rootLayout.setBackgroundColor(getResources().getColor(R.color.color_dark_grey));
        if (getSupportActionBar() != null)
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.color_dark_grey)));

        // Gives every direct child of the root the same dark grey as the root itself.
        for (int i = 0; i < rootLayout.getChildCount(); i++) {
            rootLayout.getChildAt(i).setBackgroundColor(getResources().getColor(R.color.color_dark_grey));
        }

        swipeLayout.setOnRefreshListener(this);

        // false lets getDrives serve shoebox drive lists from PartitionsHolder when they are
        // already cached.
        updateMediaSources(false);

        Helper.changeColorRecentAppsTitle(scheme, this,
                BitmapFactory.decodeResource(this.getResources(), R.mipmap.kwilt_launcher_icon));

        // Nulls are skipped because onNext(null) below is how a handled tap is cleared; without
        // the filter, clearing would reach showEjectDialog with null data.
        ejectSubscription = listAdapter.eject.filter(s->s!=null).observeOn(AndroidSchedulers.mainThread())
                .subscribe(data->{
                    // Cleared so the replayed last tap does not reopen the dialog on the next resume.
                    listAdapter.eject.onNext(null);
                    showEjectDialog(data);
                }, error-> Log.e("PSFA", "", error));
    }

    /**
     * The positive button shows the loading overlay and sends an eject request for data's upload
     * dir. Every outcome ends in showEjectResult, which hides the overlay again.
     */
    private void showEjectDialog (ShoeboxData data){
        new AlertDialog.Builder(this)
                .setMessage("If you would like to unplug the USB drive from your Kwilt Device, please tap on \"Safely disconnect\". Once safely disconnected? you can unplug the USB drive.")
                .setPositiveButton("Safely disconnect", (dialog, which) -> {
                    loading(true);

                    StorageProviderSession session = data.getSession();
                    String baseUrl = session.getScheme().equalsIgnoreCase("https") && session.getPort() == 443 ?
                            String.format("%s://%s/", session.getScheme(), session.getHost()) :
                            String.format("%s://%s:%s/", session.getScheme(), session.getHost(), session.getPort()) ;


                    // A new Retrofit instance is built for each tap on the shared OkHttp client.
                    // The request runs on the io scheduler and its result is handled on the main
                    // thread.
                    new Retrofit.Builder()
                            .client(RetrofitHelper.getOkHttpClient())
                            .baseUrl(baseUrl)
                            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                            .addConverterFactory(GsonConverterFactory.create())
                            .build()
                            .create(ShoeboxService.class)
                            .ejectDrive(session.getRefreshToken(), new EjectDriveRequest(data.getUploadDir()))
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(response -> {
                                // Forces a full reload that bypasses the cached partitions before
                                // the result is shown.
                                onRefresh();
                                // A response that arrives but reports failure gets the same "busy"
                                // message as a network error.
                                showEjectResult(response.isSuccess());
                            }, err -> showEjectResult(false));
                })
                .setNegativeButton("Cancel", (dialog, which) -> {
                })
                .setCancelable(true)
                .show();
    }

    /**
     * Hides the overlay shown in showEjectDialog, on success and on error alike, then shows the
     * outcome.
     */
    private void showEjectResult (boolean result){
        loading(false);
        new AlertDialog.Builder(this)
                .setMessage(result ? "USB safely disconnected. You can now unplug it from your Kwilt Device" :
                        "USB is busy and cannot be safely disconnected. Please wait and try again later")
                .setPositiveButton("Ok", (dialog, which) -> {
                })
                .setCancelable(true)
                .show();
    }

    /**
     * Returns the cached observable for the source's id unless forceRefresh is set or nothing is
     * cached. A fresh fetch writes each response back into PartitionsHolder, so later non-forced
     * loads reuse it.
     */
    private Observable<ShoeboxGetResponse> getDrives (MediaSource source, boolean forceRefresh){
        if (!forceRefresh && PartitionsHolder.getInstance().contains(source.getId())){
            return PartitionsHolder.getInstance().getCachedData(source.getId());
        } else return new TransferMediaService().getListDriveShoebox(source.getSession())
                .doOnNext(response-> PartitionsHolder.getInstance().updateCache(source.getId(), response));
    }

    /**
     * Shoebox mode shows devices plus their drives; the other mode shows filtered photo stream
     * sources. forceRefresh affects only the shoebox drive queries.
     */
    private void updateMediaSources(boolean forceRefresh) {
        if (isManageShoeboxMode()) {
            new GetPhotoStreamViewItems().executeShoeboxes()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(items -> {
                                for (int j = 0; j < items.size(); j++) {
                                    PhotoStreamResourceProvider provider = items.get(j);
                                    boolean isItem = provider instanceof PhotoStreamItem;
                                    // Providers that aren't PhotoStreamItems always pass;
                                    // PhotoStreamItems pass only when they have a media source.
                                    if (!isItem || ((PhotoStreamItem) provider).getMediaSource() != null) {
                                        // The adapter's list is replaced only when index 0 passes
                                        // the check above; every later passing provider is
                                        // appended.
                                        if (j == 0) {
                                            listAdapter.updateMediaSources(new ArrayList<PhotoStreamResourceProvider>() {{
                                                add(provider);
                                            }});
                                        }
                                        else {
                                            listAdapter.addKwiltStreamer(provider);
                                        }
                                        if (isItem){
                                            PhotoStreamItem item = (PhotoStreamItem) provider;
                                            // Offline devices get no drive query. Drives for the
                                            // other devices arrive asynchronously and are added
                                            // under their provider as each response comes in.
                                            if (item.getMediaSource().getState() != MediaSourceState.Offline)
                                                getDrives(item.getMediaSource(), forceRefresh).subscribeOn(Schedulers.io())
                                                        .observeOn(AndroidSchedulers.mainThread())
                                                        .subscribe(response -> {
                                                            try {
                                                                // Only a successful response with at least one USB
                                                                // device produces drive rows.
                                                                if (response.isSuccess() && response.getData() != null && response.getData().size() > 0) {
                                                                    // Holds the custom upload dir of the current device's
                                                                    // last partition.
                                                                    String uploadDir =null;
                                                                    for (ShoeboxUSBDevice dev: response.getData()) {
                                                                        // Reset for each device, so a device without
                                                                        // partitions gets a null upload dir instead of the
                                                                        // previous device's.
                                                                        uploadDir = null;
                                                                        ShoeboxData data = new ShoeboxData();
                                                                        data.setName("Drive");
                                                                        data.setItemType(ShoeboxData.ItemType.Drive);
                                                                        // Sums over all partitions: partitions of 1000 bytes
                                                                        // with 400 free and 500 with 500 free give total
                                                                        // 1500, avail 900 and usage 600.
                                                                        long total = 0;
                                                                        long avail = 0;
                                                                        String label = null;
                                                                        for (ShoeboxUSBDevice.Partition p : dev.getPartitions()) {
                                                                            total += p.getBytesTotal();
                                                                            avail += p.getBytesFree();
                                                                            // Each partition overwrites label and uploadDir, so
                                                                            // the last partition's file-system label wins, or
                                                                            // its partition label when that is empty.
                                                                            label = p.getFileSystemLabel();
                                                                            if (label == null || label.isEmpty()) label = p.getParitionLabel();
                                                                            uploadDir = p.getCustomUploadDir();

                                                                        }
                                                                        // Falls back from the partition labels to the
                                                                        // vendor, then to the product.
                                                                        if (label == null || label.isEmpty()) label = dev.getVendor();
                                                                        if (label == null || label.isEmpty()) label = dev.getProduct();
                                                                        data.setName(label);
                                                                        data.setType(dev.getVendor());
                                                                        data.setTotalVolumes(total);
                                                                        data.setUsageVolumes(total-avail);
                                                                        data.setUploadDir(uploadDir);
                                                                        // Stores the device session so showEjectDialog can
                                                                        // build the base URL and read the refresh token from
                                                                        // it.
                                                                        data.setSession(((PhotoStreamItem) provider).getMediaSource().getSession());

                                                                        listAdapter.addKwiltStreamer(data,provider);
                                                                    }
                                                                }
                                                            }
                                                            catch (Exception e) {
                                                                // Rows added before an exception stay in the list.
                                                                // The tags 0, 1 and 2 mark row building, the drive
                                                                // query and the shoebox list fetch.
                                                                Log.e("PSFA", "0: ", e);
                                                            }
                                                        }, err -> Log.e("PSFA", "1: ", err), () -> {});
                                        }
                                    }
                                }
                            }
                            , err -> Log.e("PSFA", "2: ", err));
        } else {
            new GetPhotoStreamViewItems().execute(true, 0).
                    map(resourceProviders -> {
                        ArrayList<PhotoStreamResourceProvider> lists = new ArrayList<>();
                        PhotoStreamHeaderItem header = null;
                        for (int j = 0; j < resourceProviders.size(); j++) {
                            // The first two providers are always kept. When the user is logged
                            // out, they are the only ones kept.
                            if (j < 2)
                                // The first two items are always kept
                                lists.add(resourceProviders.get(j));
                            else if (!SessionManager.getInstance().isLoggedOut()) {
                                // A header is held back and added only just before the next local
                                // or bound item. For [A, B, H1, x unbound, H2, y local] the result
                                // is [A, B, H2, y].
                                if (resourceProviders.get(j) instanceof PhotoStreamHeaderItem)
                                    header = (PhotoStreamHeaderItem) resourceProviders.get(j);
                                if (resourceProviders.get(j) instanceof PhotoStreamItem) {
                                    PhotoStreamItem item = (PhotoStreamItem) resourceProviders.get(j);
                                    if (item.isLocalSource() || item.isBound()) {
                                        if (header != null) {
                                            lists.add(header);
                                            header = null;
                                        }

                                        // restore the state of items that were marked as failed
                                        int indexFound = DataManager.listPhotoStreamItemFailed.indexOf(item);
                                        if (indexFound != -1 &&
                                                DataManager.listPhotoStreamItemFailed.get(indexFound).getMediaSource().getId() == item.getMediaSource().getId()) {

                                            // update status device enable
                                            item.getMediaSource().setEnabled(DataManager.listPhotoStreamItemFailed.get(indexFound).getMediaSource().isEnabled());
                                            DataManager.listPhotoStreamItemFailed.remove(indexFound);
                                        }
                                        // The map, including this filtering, runs on the io
                                        // scheduler; only the adapter update runs on the main
                                        // thread.
                                        lists.add(item);
                                    }
                                }
                            }

                        }

                        // Registers this activity on each kept item, so a finished removal calls
                        // notifyToRemove and the list reloads.
                        for (PhotoStreamResourceProvider item : lists) {
                            // Listen for removal of PhotoStreamItem entries
                            if (item instanceof PhotoStreamItem) {
                                ((PhotoStreamItem) item).addPhotoStreamItemRemoveListener(PhotoStreamFilterActivity.this);
                            }
                        }
                        return lists;
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(photoStreamResourceProviders -> listAdapter.updateMediaSources(photoStreamResourceProviders),
                            Throwable::printStackTrace);
        }

    }

    @OnClick(R.id.add_device_layout)
    public void showAddPhotoStream() {
        if (isManageShoeboxMode()){
            startActivity(new Intent(PhotoStreamFilterActivity.this, SetupWizardActivity.class));
        }
        else {
            Intent intent = new Intent(this, PhotoStreamActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onPause() {
        // Stops eject taps from opening dialogs while paused; onResume subscribes again.
        if (ejectSubscription!=null && !ejectSubscription.isUnsubscribed())
            ejectSubscription.unsubscribe();
        // Leaving the screen commits any pending swipe removals.
        unbindAllFlaggedSources();
        super.onPause();
    }

    /**
     * Also runs after a successful eject. The steps are: unbind flagged items, wait 500 ms, sync
     * storage providers, wait 300 ms, reload with forced drive queries, then stop the spinner on
     * the main thread. Errors are swallowed.
     */
    @Override
    public void onRefresh() {
        if (refreshSubscription != null) refreshSubscription.unsubscribe();
        refreshSubscription = Observable.just(true)
                .doOnNext(aBoolean -> unbindAllFlaggedSources())
                .delay(500, TimeUnit.MILLISECONDS)
                .doOnNext(aBoolean -> RemoteDataSync.getInstance().syncStorageProviders())
                .delay(300, TimeUnit.MILLISECONDS)
                .doOnNext(aBoolean -> updateMediaSources(true))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(aBoolean -> swipeLayout.setRefreshing(false))
                .subscribe(aBoolean -> {
                }, throwable -> {
                });
    }

    // Handle menu item select
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar home button commits pending removals before closing, like back does.
            case android.R.id.home:
                unbindAllFlaggedSources();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Redraws every row after returning from another screen, so changes made there show up.
        listAdapter.notifyDataSetChanged();
    }

    public void displayShowcase() {
        // Only the first call starts the sequence; later calls do nothing.
        if (shouldDisplayShowCase){
            shouldDisplayShowCase = false;
            sequence.start();
        }
    }

    private MaterialShowcaseView.Builder createShowCaseItem(View view, String message) {
        // The builder is returned unbuilt, so callers can adjust it before show().
        return new MaterialShowcaseView.Builder(this)
                .singleUse(SHOWCASE_ID) // provide a unique ID used to ensure it is only shown once
                .setTarget(view)
                .setTargetTouchable(true)
                .setDismissOnTargetTouch(true)
                .setDismissText(DISMISS_TEXT)
                .setContentText(message)
                .setMaskColour(ContextCompat.getColor(this, R.color.showcase_overlay));
    }

    public void addSwipeShowcase(View view, String message) {
    }

    public void addSwitchShowcaseItem(View view, String message) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant enables the local source. A denial, or an empty result when the request was
        // cancelled, disables it.
        if (requestCode == 255) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LocalDataSource.getInstance().setLocalEnabled(true, this);
            } else {
                LocalDataSource.getInstance().setLocalEnabled(false, this);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Commits flagged removals before leaving, then plays the slide transition.
        unbindAllFlaggedSources();
        super.onBackPressed();
        overridePendingTransition(
                R.anim.slide_in_right,
                R.anim.slide_out_left);
    }

    /**
     * Fire-and-forget: the caller doesn't wait. Each PhotoStreamItem in the adapter flagged for
     * removal has its unbind operation executed on the io scheduler; the emitter never emits or
     * completes.
     */
    private void unbindAllFlaggedSources()
    {
        Observable
                .create(emitter -> {
                    List<PhotoStreamResourceProvider> providers = listAdapter.getGroups();
                    for (PhotoStreamResourceProvider provider : providers) {
                        if (provider instanceof  PhotoStreamItem) {
                            PhotoStreamItem item = (PhotoStreamItem) provider;
                            if (item.isFlaggedForRemoval())
                                item.getUnbindOperation().execute();
                        }
                    }
                }, Emitter.BackpressureMode.BUFFER)
                .subscribeOn(Schedulers.io())
                .subscribe();
    }

    @Override
    public void notifyToRemove(boolean result) {
        // Either way, the list reloads from cached data afterwards.
        if (!result) {
            Toast.makeText(this, R.string.remove_photo_stream_error, Toast.LENGTH_SHORT).show();
        }

        updateMediaSources(false);
    }

    @Override
    public void networkAvailable() {

    }

    @Override
    public void networkUnavailable() {

    }

    @Override
    public void onDestroy() {
        // Cancels a pending refresh chain so it can't touch swipeLayout after destruction.
        if (refreshSubscription != null) refreshSubscription.unsubscribe();
        super.onDestroy();
        networkStateReceiver.removeListener(this);
        // Pairs with the registerReceiver call in onCreate.
        this.unregisterReceiver(networkStateReceiver);
    }

    public void loading(boolean show) {
        loadingOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
        // The throbber's background must be an AnimationDrawable, or this cast throws.
        AnimationDrawable a = (AnimationDrawable) throbberImg.getBackground();

        if (show)
            a.start();
        else
            a.stop();
    }

    /**
     * Pass 2 for shoebox mode; any other value shows the regular source list.
     */
    public static void startActivity(Context fromContext, int sourcesDisplayMode) {
        Intent intent = new Intent(fromContext, PhotoStreamFilterActivity.class);
        intent.putExtra(SOURCE_DISPLAY_MODE, sourcesDisplayMode);
        fromContext.startActivity(intent);
    }

    @Override
    public void onDeviceSettingsClick(MediaSource mediaSource) {
        Intent intent = new Intent(getApplicationContext(), MediaDeviceSettingsActivity.class);
        // putExtra compiles here only because MediaSource is Parcelable or Serializable; the
        // settings screen reads it under the key "mediaSource".
        intent.putExtra("mediaSource", mediaSource);
        startActivity(intent);
    }
}
