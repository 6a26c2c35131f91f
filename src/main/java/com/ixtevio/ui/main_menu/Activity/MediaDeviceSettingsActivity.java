/*
 * Shows the settings screen for one media source passed in the launching intent: its name, a
 * pull-to-refresh list of the USB drives attached to it, and actions to rename it, change its
 * password or network, remove it, or reboot it. Drive data is fetched over the source's session,
 * written to a cache keyed by source id, and turned into one list row per USB device. Taps on a
 * row's eject control arrive through the adapter's eject stream, which is observed only between
 * onResume and onPause. Confirming the eject dialog posts an eject request and then reloads the
 * drive list. Drive, eject and reboot results are observed on the main thread.
 */
package com.ixtevio.ui.main_menu.Activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ixtevio.kwiltkit.R;
import com.ixtevio.kwiltkit.datasources.PartitionsHolder;
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSync;
import com.ixtevio.kwiltkit.domain.EjectDriveRequest;
import com.ixtevio.kwiltkit.domain.RebootShoeboxService;
import com.ixtevio.kwiltkit.domain.RetrofitHelper;
import com.ixtevio.kwiltkit.domain.ShoeboxData;
import com.ixtevio.kwiltkit.domain.ShoeboxGetResponse;
import com.ixtevio.kwiltkit.domain.ShoeboxService;
import com.ixtevio.kwiltkit.domain.ShoeboxUSBDevice;
import com.ixtevio.kwiltkit.domain.TransferMediaService;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerError;
import com.ixtevio.kwiltkit.kwiltserver.providers.StorageProviderSession;
import com.ixtevio.kwiltkit.kwiltserver.providers.UnBindSourceOperation;
import com.ixtevio.kwiltkit.mediasources.MediaSource;
import com.ixtevio.kwiltkit.mediasources.MediaSourceState;
import com.ixtevio.kwiltkit.mediasources.WebBindCallBack;
import com.ixtevio.ui.main_menu.Adapter.PhotoStreamAdapter;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Emitter;
import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class MediaDeviceSettingsActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Intent extra key under which the caller must put a serializable MediaSource; onCreate reads
     * it without a null check.
     */
    public static final String MEDIA_SOURCE = "mediaSource";

    @BindView(com.ixtevio.companion.R.id.toolbar) Toolbar toolbar;
    @BindView(com.ixtevio.sample.R.id.media_source_recycler) RecyclerView mediaSourceList;
    @BindView(com.ixtevio.sample.R.id.swipe_container) SwipeRefreshLayout swipeLayout;

    @BindView(R.id.loading_overlay) RelativeLayout loadingOverlay;
    @BindView(R.id.throbber_img) ImageView throbberImg;

    @BindView(com.ixtevio.sample.R.id.tv_device_name)
    TextView tvNameDevice;

    /**
     * Live only between onResume and onPause; onPause unsubscribes and nulls it, so taps on a
     * paused screen open no dialog.
     */
    private Subscription ejectSubscription;
    private PhotoStreamAdapter listAdapter;

    /**
     * Read once in onCreate and not reloaded later; the state and session checks in
     * updateMediaDevice and rebootMediaDevice use this copy.
     */
    private MediaSource mediaSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.ixtevio.sample.R.layout.activity_media_device_settings);
        ButterKnife.bind( this );
        setSupportActionBar(toolbar);

        // The cast and the name lookup assume the extra is present and holds a MediaSource.
        mediaSource = (MediaSource) getIntent().getSerializableExtra(MEDIA_SOURCE);
        tvNameDevice.setText(mediaSource.getFriendlyName());

        listAdapter = new PhotoStreamAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mediaSourceList.setLayoutManager(layoutManager);
        mediaSourceList.setAdapter(listAdapter);
        // Initial load; it returns without touching the list when the source is offline or has no
        // session, which leaves the list empty.
        updateMediaDevice();

        swipeLayout.setOnRefreshListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Null items are skipped; they are the markers this subscriber pushes back into the stream
        // itself.
        ejectSubscription = listAdapter.eject
                .filter(data -> data != null)
                .observeOn( AndroidSchedulers.mainThread())
                .subscribe(data -> {
                    // The subject replays its last item to each new subscriber; clearing it keeps the
                    // next resume from showing this tap's dialog again.
                    listAdapter.eject.onNext(null);
                    showEjectDialog(data);
                }, ex -> Timber.e(ex, "onResume():  Exception caught"));
    }

    @Override
    protected void onPause() {
        if (ejectSubscription != null) {
            ejectSubscription.unsubscribe();
            ejectSubscription = null;
        }
        super.onPause();
    }

    @Override
    public void onRefresh() {
        updateMediaDevice();
        // The spinner is cleared at once rather than when the request finishes; the rows fill in
        // later, when the response arrives.
        swipeLayout.setRefreshing(false);
    }

    /**
     * Returns the drive list for a source: the cached observable when refresh is false and the
     * holder has an entry for the id, otherwise a fresh request. Returns null, not an empty
     * observable, when the source has no session, so callers must check. The only caller here
     * passes refresh true, so this screen writes the cache but never reads it.
     */
    private Observable<ShoeboxGetResponse> getDrives(MediaSource source, boolean refresh) {
        // if not a refresh, check to see if we have some data for this source
        // If we have data, lets return it
        if (!refresh && PartitionsHolder.getInstance().contains(source.getId())) {
            return PartitionsHolder.getInstance().getCachedData(source.getId());
        }

        if (source.getSession() == null) {
            Timber.w("getDrives():  Session is null for %s", source);
            return null;
        }

        TransferMediaService transferMediaService = new TransferMediaService();

        Observable<ShoeboxGetResponse> rx = transferMediaService.getListDriveShoebox(source.getSession());

        // Update our cache with each response
        rx = rx.doOnNext(response -> PartitionsHolder.getInstance().updateCache(source.getId(), response));

        return rx;
    }

    /**
     * Rebuilds the list from a fresh drive request. Offline sources and sources without a session
     * are skipped with only a log line, and the list keeps its previous rows.
     */
    private void updateMediaDevice() {
        if (mediaSource.getState() == MediaSourceState.Offline) {
            return;
        }

        if (mediaSource.getSession() == null) {
            Timber.w("updateMediaDevice():  Device is not offline, but session is null for %s", mediaSource);
            return;
        }

        // Always asks for a fresh list and bypasses the cache; with refresh true, a null result
        // comes only from getDrives finding no session.
        Observable<ShoeboxGetResponse> listDrives = getDrives(mediaSource, true);
        if (listDrives == null) {
            Timber.w("updateMediaDevice():  Null subscription for %s", mediaSource);
            return;
        }

        listDrives
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    try {
                        if (response.isSuccess()) {
                            // Rows are cleared only on a successful response, so a failed one
                            // leaves the old rows in place; a success with no devices leaves the
                            // list empty.
                            listAdapter.resetMediaSources();

                            if (response.getData() != null && response.getData().size() > 0) {
                                for (ShoeboxUSBDevice device : response.getData()) {
                                    // Set per device, so a device without partitions has no upload dir
                                    String uploadDir = null;
                                    ShoeboxData data = new ShoeboxData();
                                    data.setName("Drive");
                                    data.setItemType(ShoeboxData.ItemType.Drive);

                                    // Totals are summed across all partitions of the device.
                                    // Example: partitions of 100 and 50 bytes total with 40 and 10
                                    // free give totalVolumes 150 and freeSpace 50, so the usage
                                    // set below is 100.
                                    long totalVolumes = 0;
                                    long freeSpace = 0;
                                    String name = null;
                                    for (ShoeboxUSBDevice.Partition p : device.getPartitions()) {
                                        totalVolumes += p.getBytesTotal();
                                        freeSpace += p.getBytesFree();
                                        // Each pass overwrites name and uploadDir, so the last
                                        // partition wins; its file system label is preferred, then
                                        // its partition label.
                                        name = p.getFileSystemLabel();
                                        if (name == null || name.isEmpty()) {
                                            name = p.getParitionLabel();
                                        }
                                        uploadDir = p.getCustomUploadDir();
                                    }
                                    // With no usable partition name, or no partitions at all, the
                                    // vendor and then the product are tried; name can still end up
                                    // null or empty.
                                    if (name == null || name.isEmpty()) {
                                        name = device.getVendor();
                                    }
                                    if (name == null || name.isEmpty()) {
                                        name = device.getProduct();
                                    }

                                    data.setName(name);
                                    data.setType(device.getVendor());

                                    data.setTotalVolumes(totalVolumes);
                                    data.setUsageVolumes(totalVolumes - freeSpace);

                                    data.setUploadDir(uploadDir);

                                    // The row carries the source's session, so the eject dialog
                                    // can build its request from the row alone.
                                    data.setSession(mediaSource.getSession());

                                    listAdapter.addKwiltStreamer(data);
                                }
                            }
                        }
                    }
                    catch (Exception ex) {
                        // An exception while building rows stops the loop; rows added before it
                        // stay in the list.
                        Timber.e(ex, "updateMediaDevice():  Exception");
                    }
                }, (ex) -> {
                    Timber.e(ex, "updateMediaDevice():  Exception");
                }, () -> {
                });
    }

    /**
     * Asks for confirmation, then sends an eject request for the row's upload directory straight
     * to the device over the row's session. The overlay shown on confirm is hidden by
     * showEjectResult on both the success and the error path.
     */
    private void showEjectDialog(ShoeboxData data) {
        new AlertDialog.Builder( this )
                .setMessage("If you would like to unplug the USB drive from your Kwilt Device, please tap on \"Safely disconnect\".  Once the device has been safely disconnected, you can unplug the USB drive.")
                .setPositiveButton("Safely disconnect", (dialog, which) -> {

                    loading(true);

                    StorageProviderSession session = data.getSession();
                    String serviceUrl = session.getScheme().equalsIgnoreCase("https") && session.getPort() == 443
                            ? String.format("%s://%s/", session.getScheme(), session.getHost())
                            : String.format("%s://%s:%s/", session.getScheme(), session.getHost(), session.getPort());
                    // A new client is built for each eject from that row's session, so each
                    // confirm targets the device the row belongs to.
                    Retrofit retrofit = new Retrofit.Builder()
                            .client(RetrofitHelper.getOkHttpClient(60000L))
                            .baseUrl(serviceUrl)
                            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                            .addConverterFactory(GsonConverterFactory.create())
                            .build();

                    ShoeboxService shoeboxService = retrofit.create(ShoeboxService.class);

                    // The eject call takes the session's refresh token and the upload dir recorded
                    // for this row.
                    shoeboxService.ejectDrive(session.getRefreshToken(), new EjectDriveRequest(data.getUploadDir()))
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(response -> {
                                Timber.d("showEjectDialog().EjectDriveResponse:  Result=%s", response.isSuccess());
                                // The list is reloaded after any response, whether the eject
                                // succeeded or not, so the rows reflect the drives the device now
                                // reports.
                                updateMediaDevice();
                                showEjectResult(response.isSuccess());
                            }, ex -> {
                                Timber.d(ex, "showEjectDialog().EjectDriveError:  Exception");
                                showEjectResult(false);
                            });
                })
                .setNegativeButton("Cancel", (dialog, which) -> {  })
                .setCancelable(true)
                .show();
    }

    /**
     * The overlay is hidden before the lifecycle check, so it is cleared even when the activity is
     * going away and no dialog is shown.
     */
    private void showEjectResult(boolean result) {
        loading(false);
        if (this.isDestroyed() || this.isFinishing()) {
            return;
        }
        try {
            String message;
            if (result) {
                message = "The USB drive has been safely disconnected.  You can now unplug it from your Kwilt Device.";
            } else {
                message = "The USB drive is busy and cannot be safely disconnected.  Please wait and try again later.";
            }

            new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton("Ok", (dialog, which) -> {  })
                    .setCancelable(true)
                    .show();
        }
        catch (Exception ex) {
            Timber.e(ex, "showEjectResult():  Error showing eject result");
        }
    }

    @OnClick(com.ixtevio.sample.R.id.ll_change_device_name)
    public void onChangeDeviceNameClick() {
        // The three settings handlers differ only in the editAction value; each passes the
        // source's account holder as productKey to the web view screen.
        Intent it = new Intent(getApplicationContext(), WebViewActivity.class);
        it.putExtra("loadFile", 2);
        it.putExtra("editAction", "edit_name");
        it.putExtra("productKey", mediaSource.getAccountHolder());
        startActivity(it);
    }

    @OnClick(com.ixtevio.sample.R.id.ll_change_device_password)
    public void onChangeDevicePasswordClick() {
        Intent it = new Intent(getApplicationContext(), WebViewActivity.class);
        it.putExtra("loadFile", 2);
        it.putExtra("editAction", "edit_netdrive");
        it.putExtra("productKey", mediaSource.getAccountHolder());
        startActivity(it);
    }

    @OnClick(com.ixtevio.sample.R.id.ll_change_device_network)
    public void onChangeDeviceNetworkClick() {
        Intent it = new Intent(getApplicationContext(), WebViewActivity.class);
        it.putExtra("loadFile", 2);
        it.putExtra("editAction", "edit_wifi");
        it.putExtra("productKey", mediaSource.getAccountHolder());
        startActivity(it);
    }

    @OnClick(com.ixtevio.sample.R.id.ll_remove_device)
    public void onRemoveDeviceClick() {

        // On yes, the unbind result is awaited and the screen finishes once a value arrives,
        // whether the server reported success or not.
        new AlertDialog.Builder(this)
                .setMessage(com.ixtevio.sample.R.string.would_you_like_to_remove_this_device)
                .setPositiveButton(com.ixtevio.sample.R.string.yes, (dialog, which) -> {  unbindObservable().subscribe(b -> {

                    finish();

                }); })
                .setNegativeButton(com.ixtevio.sample.R.string.cancel, (dialog, which) -> {  })
                .setCancelable(true)
                .show();
    }

    @OnClick(com.ixtevio.sample.R.id.btn_reboot)
    public void onRebootDeviceClick() {
        rebootMediaDevice();
    }

    /**
     * Wraps the callback-based unbind operation in an observable that emits the callback's success
     * flag once and then completes; the bind-info callback is ignored. On success the storage
     * providers are resynced on the io scheduler before the value reaches subscribers, so the
     * finish in onRemoveDeviceClick runs only after that call returns.
     */
    private Observable<Boolean> unbindObservable() {
        Observable<Boolean> rx = Observable.<Boolean>create(emitter -> {
            UnBindSourceOperation op = new UnBindSourceOperation(mediaSource.getId(), null);

            WebBindCallBack callback = new WebBindCallBack() {
                @Override
                public void bindCallback(KwiltServerError kwiltServerError, boolean success, String accountHolder, boolean isExchangeAccount) {
                    emitter.onNext(success);
                    emitter.onCompleted();
                }

                @Override
                public void bindInfoCallback(String s, String s1, String s2, String s3, String s4) {

                }
            };
            op.setCallBack(callback);

            // Nothing is emitted until the operation invokes the callback, so subscribers wait
            // until then.
            op.execute();
        }, Emitter.BackpressureMode.BUFFER)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .doOnNext(success -> {
                    if (success) {
                        RemoteDataSync.getInstance().syncStorageProviders();
                    }
                });

        return rx;
    }

    /**
     * Reboot is offered only when the source state is Ok and it has a session; any other case
     * shows the offline dialog instead. After confirmation the overlay stays up until the request
     * succeeds, fails or errors, and each outcome shows its own dialog.
     */
    private void rebootMediaDevice() {
        if (mediaSource == null) {
            return;
        }

        if (mediaSource.getState() != MediaSourceState.Ok || mediaSource.getSession() == null) {
            new AlertDialog.Builder(this)
                    .setMessage(com.ixtevio.sample.R.string.shoebox_is_offline)
                    .setNegativeButton(com.ixtevio.sample.R.string.OK, (dialog, which) -> {  })
                    .setCancelable(true)
                    .show();
            return;
        }

        new AlertDialog.Builder(this)
                .setMessage(com.ixtevio.sample.R.string.would_you_like_to_reboot)
                .setPositiveButton(com.ixtevio.sample.R.string.yes, (dialog, which) -> {
                    loading(true);
                    new RebootShoeboxService().execute(mediaSource.getSession())
                            .subscribeOn( Schedulers.newThread() )
                            .observeOn( AndroidSchedulers.mainThread() )
                            .subscribe(response -> {
                                loading(false);
                                if (response.getSuccess()) {
                                    // Reboot has started
                                    new AlertDialog.Builder(this)
                                            .setMessage(com.ixtevio.sample.R.string.rebooting)
                                            .setNegativeButton(com.ixtevio.sample.R.string.OK, (dialog1, which1) -> { })
                                            .setCancelable(true)
                                            .show();
                                }
                                else {
                                    // Error starting reboot
                                    new AlertDialog.Builder(this)
                                            .setMessage(com.ixtevio.sample.R.string.reboot_failed)
                                            .setNegativeButton(com.ixtevio.sample.R.string.OK, (dialog1, which1) -> { })
                                            .setCancelable(true)
                                            .show();
                                }
                            }, ex -> {
                                loading(false);
                                new AlertDialog.Builder(this)
                                        .setMessage(com.ixtevio.sample.R.string.reboot_failed)
                                        .setNegativeButton(com.ixtevio.sample.R.string.OK, (dialog1, which1) -> { })
                                        .setCancelable(true)
                                        .show();
                            });
                })
                .setNegativeButton(com.ixtevio.sample.R.string.cancel, (dialog, which) -> {  })
                .setCancelable(true)
                .show();
    }

    /**
     * Shows or hides the overlay and starts or stops the throbber. The throbber's background must
     * be an AnimationDrawable, or the cast throws.
     */
    public void loading(boolean loading) {
        loadingOverlay.setVisibility(loading ? View.VISIBLE : View.GONE);
        AnimationDrawable drawable = (AnimationDrawable) throbberImg.getBackground();
        if (loading) {
            drawable.start();
        }
        else {
            drawable.stop();
        }
    }
}
