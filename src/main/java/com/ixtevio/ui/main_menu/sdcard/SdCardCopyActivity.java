/*
 * A screen that takes the user from picking a shoebox media source, to picking a non-SD-card
 * partition on it, to an SD card copy run by SdCardCopyService, and then offers to delete copied
 * items from the SD card. The int state decides what the single transfer button does, and the
 * steps advance it from shoebox to drive to uploading. Copy progress and completion arrive on
 * static SdCardCopyService streams, subscribed in onResume and dropped in onPause. A CopyHolder
 * built from the activity carries the items to delete and the skipped count, and onCreate offers
 * to resume when it reports data. The file list to copy is handed over through DataHolder and read
 * once.
 */
package com.ixtevio.ui.main_menu.sdcard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.dinuscxj.progressbar.CircleProgressBar;
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSource;
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSync;
import com.ixtevio.kwiltkit.domain.ShoeboxFileData;
import com.ixtevio.kwiltkit.domain.ShoeboxGetResponse;
import com.ixtevio.kwiltkit.domain.ShoeboxUSBDevice;
import com.ixtevio.kwiltkit.domain.TransferAnalytics;
import com.ixtevio.kwiltkit.domain.TransferAnalyticsService;
import com.ixtevio.kwiltkit.domain.TransferMediaService;
import com.ixtevio.kwiltkit.kwiltserver.providers.UpdateMediaSourceList;
import com.ixtevio.kwiltkit.mediasources.MediaSource;
import com.ixtevio.kwiltkit.mediasources.MediaSourceState;
import com.ixtevio.sample.R;
import com.ixtevio.ui.base.BaseShoeboxAdapter;
import com.ixtevio.ui.main_menu.Adapter.PartitionAdapter;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SdCardCopyActivity extends AppCompatActivity {

    /**
     * Codes for which media a transfer covers; transferMediaType starts at 0, PHOTO_AND_VIDEO, and
     * is sent as the offload type in the init analytics event.
     */
    public final class TransferMediaType {
        static final int PHOTO_AND_VIDEO = 0;
        static final int PHOTO = 100;
        static final int VIDEO = 200;
    }
    /**
     * Codes for the photo selection mode; transferPhotoMode starts at 0, ALL_PHOTO.
     */
    public final class TransferPhotoMode {
        static final int ALL_PHOTO = 0;
        static final int SELECTED_PHOTO = 200;
        static final int TRANSFERRING = 101;
    }

    /**
     * The one action button; its text and its effect follow state, see onTransferMediaClick.
     */
    @BindView(R.id.button_transfer)
    AppCompatButton btnTrasfer;
    @BindView(R.id.transfer_photo_text_title)
    AppCompatTextView transfer_photo_text_title;
    @BindView(R.id.transfer_photo_text_description)
    AppCompatTextView transfer_photo_text_description;

    /**
     * Lists drive partitions while in STATE_DRIVE.
     */
    @BindView(R.id.listview_drive)
    ListView listView;
    /**
     * Despite its name, this is a horizontal RecyclerView of shoeboxes, shown only when there is
     * more than one.
     */
    @BindView(R.id.gridview_shoebox)
    RecyclerView gridView;
    BaseShoeboxAdapter shoeBoxAdapter;
    PartitionAdapter partitionAdapter;

    /**
     * Filled by the getShoeBox callback and null until then. Throughout the class, a single entry
     * is used directly and otherwise the adapter's selection is used.
     */
    List<MediaSource> shoeboxes;
    /**
     * Pairs of device and partition with SD card partitions left out, rebuilt on each
     * showListDrive.
     */
    List<Pair<ShoeboxUSBDevice, ShoeboxUSBDevice.Partition>> partitions;

    @BindView(R.id.overall_percent_tv)
    AppCompatTextView overAllPercentTextView;

    @BindView(R.id.file_transferred_txt)
    AppCompatTextView fileTransferredTextView;

    @BindView(R.id.total_file_transferred_txt)
    AppCompatTextView totalFileTransferredTextView;
    @BindView(R.id.singlePercent_frame)
    FrameLayout singlePercentFrameLayout;
    @BindView(R.id.overallPercent_frame)
    FrameLayout overallPercentFrameLayout;

    /**
     * Overlay and throbber switched together by loading().
     */
    @BindView(com.ixtevio.kwiltkit.R.id.loading_overlay)
    RelativeLayout loadingOverlay;
    @BindView(com.ixtevio.kwiltkit.R.id.throbber_img)
    ImageView throbberImg;
    @BindView(R.id.single_file_progressBar)
    RoundCornerProgressBar singleFileProgressBar;
    @BindView(com.ixtevio.companion.R.id.overAllprogressBar)
    RoundCornerProgressBar overAllprogressBar;
    @BindView(com.ixtevio.companion.R.id.root_layout)
    RelativeLayout rootLayout;


    /**
     * Screen steps; state starts at STATE_SHOEBOX because an int field defaults to 0.
     */
    private static final int STATE_SHOEBOX = 0;
    private static final int STATE_DRIVE = 1;
    private static final int STATE_SELECT_WAY_TRANSFER = 2;
    private static final int STATE_UPLOADING = 3;
    private int state;


    /**
     * Timing for the circular drive-lookup bar: a tick every 50 ms over 10000 ms on a 0..200
     * scale, so each tick adds exactly 1 point.
     */
    private final int MAX_LOADING_TIME_MILLISECOND = 10000;
    private final int MAX_PROGRESS_VALUE = 200;
    private final int PROGRESS_VALUE_CHANGING_INTERVAL = 50;

    int transferPhotoMode = 0;
    int transferMediaType = 0;
    /**
     * Live only between onResume and onPause.
     */
    private Subscription copyProgressSubscription, copyCompleteSubscription;

    @BindView(com.ixtevio.companion.R.id.file_trensferred_tv)
    AppCompatTextView fileTransferredTv;

    @BindView(com.ixtevio.companion.R.id.circleProgressBarContainer)
    LinearLayout mCircleProgressBarContainer;

    @BindView(R.id.circleProgressBar)
    CircleProgressBar mShoeboxFindingProgress;

    private Boolean offloadUpdateStatus = false;

    /**
     * Elapsed milliseconds counted by start(); mTheFirstTime makes the next start() reset the bar,
     * and mIsStopped makes a queued tick do nothing.
     */
    private int mTotalProgressTime = 0;
    private boolean mTheFirstTime = true;

    private boolean mIsStopped = false;

    /**
     * Created while the activity is built on the main thread, so the ticks posted through it run
     * there.
     */
    private Handler mHandler = new Handler();


    /**
     * Shared by showDeleteDialog and confirmDelete so that only one keep-or-delete dialog is open
     * at a time.
     */
    private boolean hasActiveDialog = false;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_sdcard_copy);
        ButterKnife.bind(this);
        super.onCreate(savedInstanceState);
        // The adapter must exist before getShoeBox, because its callback adds items to it.
        shoeBoxAdapter = new BaseShoeboxAdapter(this);
        //start get shoeboxes
        getShoeBox();
        //ask to keep screen not turn off
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The shoebox lookup is already running here; if the user resumes, state becomes
        // STATE_UPLOADING and onHandleGetShoeboxesSuccess then skips the drive fetch.
        CopyHolder holder = new CopyHolder(this);
        if (holder.isDataPresent()) {
            askForOffloadResume(holder);
        }
    }

    private void askForOffloadResume(CopyHolder holder) {
        new AlertDialog.Builder(this).setMessage(R.string.msg_resume_offload)
                .setPositiveButton(R.string.yes, (di, i) -> {
                    restoreUpload(holder);
                })
                .setNegativeButton(R.string.no, (di, i) -> {
                    // Declining drops the pending delete list and completes the holder, so the
                    // next launch does not ask again. The shoebox lookup started in onCreate goes on.
                    holder.clearItemsToDelete();
                    holder.complete();
                })
                .show();
    }

    /**
     * Switches the UI to uploading, then hides both bars and both lists, and lets the service
     * resume the copy from the saved holder.
     */
    private void restoreUpload(CopyHolder holder) {
        chaneStateToUploading();
        overAllprogressBar.setVisibility(View.INVISIBLE);
        singleFileProgressBar.setVisibility(View.INVISIBLE);
        listView.setVisibility(View.GONE);
        gridView.setVisibility(View.GONE);

        SdCardCopyService sdCardCopyService = new SdCardCopyService();
        sdCardCopyService.sdCardCopyTemp(holder);
    }

    @Override
    protected void onResume() {
        super.onResume();
        overAllprogressBar.setVisibility(View.INVISIBLE);
        overallPercentFrameLayout.setVisibility(View.INVISIBLE);
        // Negative values are dropped; the first accepted value puts the screen into the uploading
        // layout if a new or resumed copy was started without it.
        copyProgressSubscription = SdCardCopyService.overallCopyProgress
                .observeOn(AndroidSchedulers.mainThread())
                .filter(f -> f >= 0)
                .subscribe(
                        f -> {
                            if (state != STATE_UPLOADING) {
                                chaneStateToUploading();
                            }
                            // Values over 100 are capped, e.g. 104.5 shows 100%, and 37.256
                            // formats as "37.26%".
                            float percent = f > 100 ? 100 : f;
                            DecimalFormat df = new DecimalFormat("###.##");
                            overAllprogressBar.setProgress(percent);
                            overAllPercentTextView.setText(String.format("%s%%", df.format(percent)));
                        });
        // Only true values pass. A fresh CopyHolder is read: with nothing to delete and nothing
        // skipped the screen closes, otherwise the keep-or-delete dialog appears.
        copyCompleteSubscription = SdCardCopyService.copyCompleted
                .observeOn(AndroidSchedulers.mainThread())
                .filter(b -> b)
                .subscribe(b -> {
                    CopyHolder holder = new CopyHolder(this);

                    if (holder.getItemsToDelete().isEmpty() && holder.getSkipped() == 0) {
                        finish();
                    } else {
                        showDeleteDialog(holder);
                    }
                    overAllprogressBar.setVisibility(View.INVISIBLE);
                    overallPercentFrameLayout.setVisibility(View.INVISIBLE);
                });
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unsubscribing stops a paused screen from reacting to progress or completion; onResume
        // subscribes again with fresh subscriptions.
        if (copyCompleteSubscription != null && !copyCompleteSubscription.isUnsubscribed()) {
            copyCompleteSubscription.unsubscribe();
        }
        if (copyProgressSubscription != null && !copyProgressSubscription.isUnsubscribed()) {
            copyProgressSubscription.unsubscribe();
        }

        copyCompleteSubscription = null;
        copyProgressSubscription = null;
    }

    private void showDeleteDialog(CopyHolder holder) {

        // A second completion while a dialog is open is ignored.
        if (hasActiveDialog) {
            return;
        }
        hasActiveDialog = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(SdCardCopyActivity.this);
        String message;
        // With no skipped items the plain message is used; otherwise the message is formatted with
        // the number of items to delete and the number skipped.
        if (holder.getSkipped() == 0) {
            message = getString(R.string.msg_delete_or_not_sd_card);
        } else {
            message = getString(R.string.msg_delete_or_not_sd_card_with_skipped,
                    holder.getItemsToDelete().size(),
                    holder.getSkipped());

        }
        // The skipped count is cleared once it has been put into the message.
        holder.clearSkipped();
        // Keep closes without deleting and Delete starts deleteSdCardItems; the dialog cannot be
        // cancelled, so one of the two must be chosen.
        builder.setMessage(message).setPositiveButton(R.string.keep, (di, i) -> {
            hasActiveDialog = false;
            finish();
        })
                .setNegativeButton(R.string.delete, (di, i) -> {
                    hasActiveDialog = false;
                    deleteSdCardItems();
                })
                .setCancelable(false)
                .show();
    }


    private void deleteSdCardItems() {
        loading(true);

        MediaSource source;
        // The source is picked the same way as in prepareUpload, so the delete goes to the shoebox
        // that received the copy.
        if (shoeboxes.size() == 1) {
            source = shoeboxes.get(0);
        } else {
            source = shoeBoxAdapter.getSelectedShoebox();
        }
        CopyHolder holder = new CopyHolder(this);

        SdCardCopyService sdCardCopyService = new SdCardCopyService();
        sdCardCopyService.sdCardDelete(source.getSession(), holder.getItemsToDelete())
                .switchMap(r -> {
                    if (r.isSuccess()) {
                        if (r.isComplete()) {
                            return Observable.just(true);
                        } else if (r.getDeleteStateId() == null) {
                            return Observable.just(false);
                        } else {
                            return SdCardCopyService.watchForSdDeleteStatus(source.getSession(),
                                    r.getDeleteStateId());
                        }
                    } else {
                        return Observable.just(false);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        b -> {
                            // The pending list is cleared on both success and error, so a failed
                            // delete does not prompt again; only true returns RESULT_OK.
                            holder.clearItemsToDelete();
                            loading(false);
                            if (b) {
                                setResult(Activity.RESULT_OK, new Intent());
                                finish();
                            } else {
                                showDeleteErrorDialog();
                            }
                        },
                        e -> {
                            loading(false);
                            holder.clearItemsToDelete();
                            showDeleteErrorDialog();
                        }
                );
    }

    /**
     * Cannot be cancelled, and OK closes the screen.
     */
    private void showDeleteErrorDialog() {
        new AlertDialog.Builder(this)
                .setMessage("Deletion was not completed successfully. Some items may remain on SD card")
                .setPositiveButton(R.string.ok, (di, i) -> {
                    finish();
                })
                .setCancelable(false)
                .show();
    }

    /**
     * After this, a click on the button goes to cancelTransfer, because state is STATE_UPLOADING.
     */
    private void chaneStateToUploading() {
        btnTrasfer.setText(R.string.cancel_offload);
        transfer_photo_text_title.setText(R.string.offload_in_progress);
        state = STATE_UPLOADING;
        totalFileTransferredTextView.setVisibility(View.VISIBLE);
        fileTransferredTextView.setVisibility(View.VISIBLE);

        overAllprogressBar.setVisibility(View.VISIBLE);
        overallPercentFrameLayout.setVisibility(View.VISIBLE);
    }

    private void prepareUpload(boolean showOptionDialog) {
        chaneStateToUploading();
        singleFileProgressBar.setVisibility(View.INVISIBLE);

        // One partition is used directly; otherwise the list's selection is used.
        ShoeboxUSBDevice.Partition partition;
        if (partitions.size() == 1) {
            Pair<ShoeboxUSBDevice, ShoeboxUSBDevice.Partition> pair = partitions.get(0);
            partition = pair.second;
        } else {
            Pair<ShoeboxUSBDevice, ShoeboxUSBDevice.Partition> pair = partitionAdapter.getSelectedDrive();
            partition = pair.second;
        }

        MediaSource source;
        if (shoeboxes.size() == 1) {
            source = shoeboxes.get(0);
        } else {
            source = shoeBoxAdapter.getSelectedShoebox();
        }

        // An "init" analytics event with event "copy" is sent for the source's account holder
        // before the copy starts.
        TransferAnalytics transferAnalytics = new TransferAnalytics("init");
        transferAnalytics.setOffloadType(transferMediaType);
        transferAnalytics.setEvent("copy");
        TransferAnalyticsService.getInstance().sendTransferAnalytics(transferAnalytics, source.getAccountHolder());


        // Today's date as yyyy-MM-dd with the US locale, passed to the service along with the
        // partition's upload dir.
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime());
        String dir = partition.getCustomUploadDir();

        // The holder is completed before the new copy, then passed to the service with the file
        // list.
        CopyHolder holder = new CopyHolder(this);
        holder.complete();

        SdCardCopyService sdCardCopyService = new SdCardCopyService();
        // DataHolder.getData empties the holder, so a second upload in the same run would get
        // null.
        sdCardCopyService.sdCardCopyTemp(source.getSession(), DataHolder.getData(), dir, date, holder);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Adds the slide animation to the default back behaviour; the cancel button goes through
        // here as well.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @OnClick(R.id.cancel_btn)
    public void cancel() {
        onBackPressed();
    }

    @OnClick(R.id.button_transfer)
    public void onTransferMediaClick() {

        // STATE_SHOEBOX fetches the selected shoebox's drives; STATE_DRIVE needs a chosen
        // partition or shows a toast; STATE_SELECT_WAY_TRANSFER hides the button and starts the
        // copy; STATE_UPLOADING asks to cancel.
        switch (state) {
            case STATE_SHOEBOX:
                getShoeboxListDrive(shoeBoxAdapter.getSelectedShoebox());
                break;

            case STATE_DRIVE:
                Pair<ShoeboxUSBDevice, ShoeboxUSBDevice.Partition> pair1 = partitionAdapter.getSelectedDrive();
                ShoeboxUSBDevice.Partition selectedPartition = pair1.second;
                if (selectedPartition != null) {
                    changeStateToShowDialog(selectedPartition);
                } else {
                    Toast.makeText(SdCardCopyActivity.this, R.string.error_chose_partition,
                            Toast.LENGTH_SHORT).show();
                }
                break;

            case STATE_SELECT_WAY_TRANSFER:
                btnTrasfer.setVisibility(View.INVISIBLE);
                prepareUpload(false);
                break;

            case STATE_UPLOADING:
                cancelTransfer(R.string.confirm_cancel_transfer);
                break;
        }
    }
    @SuppressWarnings("deprecation")
    private void cancelTransfer(final int message) {

        new AlertDialog.Builder(SdCardCopyActivity.this).setMessage(message)
                .setPositiveButton(R.string.yes, (di, i1) -> {
                    // Without a current copy id, confirming does nothing more and the screen stays
                    // as it is.
                    String currentCopyId = SdCardCopyService.getCurrentCopyId();
                    MediaSource source = shoeboxes.size() == 1
                            ? shoeboxes.get(0)
                            : shoeBoxAdapter.getSelectedShoebox();
                    if (currentCopyId == null) {
                        return;
                    }

                    SdCardCopyService sdCardCopyService = new SdCardCopyService();

                    // The cancel request runs on an io thread; its reply only sets the cancel flag
                    // again.
                    sdCardCopyService.sdCardCopyCancel(source.getSession(), currentCopyId)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(r -> {
                                // When the cancel request returns, with success or error, the flag
                                // is set. The keep-or-delete dialog closes the screen.
                                SdCardCopyService.cancelCopy = true;
                            }, e -> {
                                SdCardCopyService.cancelCopy = true;
                            });

                    // The flag is set at once, without waiting for the reply, and then the
                    // keep-or-delete dialog opens.
                    SdCardCopyService.cancelCopy = true;
                    di.dismiss();
                    confirmDelete();
                })
                .setNegativeButton(R.string.no, (di, i1) -> {
                })
                .show();
    }

    /**
     * Same guard and choices as showDeleteDialog, but the message only carries the number of items
     * waiting for deletion.
     */
    private void confirmDelete() {
        if (hasActiveDialog) {
            return;
        }
        hasActiveDialog = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(SdCardCopyActivity.this);

        CopyHolder holder = new CopyHolder(this);

        String message = String.format(
                getString(R.string.msg_delete_or_not_on_error),
                holder.getItemsToDelete().size());

        builder.setMessage(message).setPositiveButton(R.string.keep, (di, i) -> {
            hasActiveDialog = false;
            finish();
        })
                .setNegativeButton(R.string.delete, (di, i) -> {
                    di.dismiss();
                    hasActiveDialog = false;
                    deleteSdCardItems();
                })
                .setCancelable(false)
                .show();
    }


    /**
     * STATE_SELECT_WAY_TRANSFER lasts only a moment, because prepareUpload sets STATE_UPLOADING.
     * The partition is read again there from partitions or the adapter, not from this argument.
     */
    private void changeStateToShowDialog(ShoeboxUSBDevice.Partition selectedPartition) {
        state = STATE_SELECT_WAY_TRANSFER;

        transfer_photo_text_description.setText(R.string.sdcard_copy_in_progress_description);
        listView.setVisibility(View.GONE);
        prepareUpload(false);
    }

    private void getShoeBox() {
        loading(true);
        // The callback builds shoeboxes from the storage device ids, keeping only sources that
        // report isShoebox, then sets up the screen.
        UpdateMediaSourceList task = new UpdateMediaSourceList(() -> {
            RemoteDataSync dataSync = RemoteDataSync.getInstance();
            shoeboxes = new ArrayList<>();
            for (Long id : dataSync.getStorageDevice()) {
                MediaSource mediaSource = RemoteDataSource.getInstance().getMediaSourceById(id);
                if (mediaSource.isShoebox()) {
                    shoeboxes.add(mediaSource);
                }
            }
            onHandleGetShoeboxesSuccess();
        });
        task.execute();
    }

    private void onHandleGetShoeboxesSuccess() {
        loading(false);

        // With exactly one shoebox the picker is skipped and its drives are fetched at once,
        // unless a resumed copy is already running. The adapter is still filled.
        if (shoeboxes.size() == 1) {
            MediaSource source = shoeboxes.get(0);
            if (state != STATE_UPLOADING) {
                getShoeboxListDrive(source);
            }

            shoeBoxAdapter.addItems(shoeboxes);

        } else if (shoeboxes.size() > 1) {
            btnTrasfer.setText(getString(R.string.Next));
            transfer_photo_text_title.setText(R.string.transfer_your_photos_and_video_to_shoebox);
            transfer_photo_text_description.setText(R.string.select_the_shoebox_to_which);
            listView.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);

            shoeBoxAdapter.addItems(shoeboxes);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this,
                    LinearLayoutManager.HORIZONTAL, false);
            gridView.setLayoutManager(linearLayoutManager);
            gridView.setHasFixedSize(true);
            gridView.setAdapter(shoeBoxAdapter);
            shoeBoxAdapter.setSelectedItem(0);
            state = STATE_SHOEBOX;
        } else {
            // No shoebox: the overlay is already hidden and only a toast is shown; state stays
            // STATE_SHOEBOX.
            Toast.makeText(this, R.string.havent_add_shoebox, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Hides the circle, marks the bar stopped, lets the next start() begin from zero, and removes
     * any queued tick.
     */
    final void stop() {
        mCircleProgressBarContainer.setVisibility(View.GONE);
        mIsStopped = true;
        this.mTheFirstTime = true;
        mHandler.removeCallbacks(mRunnable);
    }

    private Runnable mRunnable = new Runnable() {
        public void run() {
            // A tick already posted when stop() ran ends here instead of starting the bar again.
            if(mIsStopped) return;
            start();
        }
    };

    /**
     * Each call adds 50 ms and posts the next tick. After 2500 ms, for example, progress is 2500 *
     * 200 / 10000 = 50.
     */
    private void start() {
        mIsStopped = false;
        if (mTheFirstTime) {
            mTheFirstTime = false;
            mTotalProgressTime = 0;
            runOnUiThread(() -> {
                mShoeboxFindingProgress.setProgress(0);
                mShoeboxFindingProgress.setMax(MAX_PROGRESS_VALUE);
                mCircleProgressBarContainer.setVisibility(View.VISIBLE);
            });
        }
        mTotalProgressTime += PROGRESS_VALUE_CHANGING_INTERVAL;
        // The check uses >, so the 200th tick at 10000 ms still draws a full bar and the 201st, at
        // 10050 ms, stops it.
        if (mTotalProgressTime > MAX_LOADING_TIME_MILLISECOND) {
            runOnUiThread(() -> mCircleProgressBarContainer.setVisibility(View.GONE));

            stop();
            return;
        }
        int progress = (mTotalProgressTime * MAX_PROGRESS_VALUE) / MAX_LOADING_TIME_MILLISECOND;
        runOnUiThread(() -> mShoeboxFindingProgress.setProgress(progress));
        mHandler.postDelayed(mRunnable, PROGRESS_VALUE_CHANGING_INTERVAL);
    }

    private void getShoeboxListDrive(final MediaSource source) {
        // Drives are fetched only from an Ok source with a session; otherwise an offline dialog
        // closes the screen when there is a single shoebox.
        if (source.getState() == MediaSourceState.Ok && source.getSession() != null) {
            gridView.setVisibility(View.GONE);
            transfer_photo_text_description.setText("");

            start();

            new Thread(new Runnable() {//fetch the drive list off the main thread
                @Override
                public void run() {
                    try {
                        // The fetch runs on a new thread; both the result and the error are moved
                        // to the UI thread before views are touched.
                        new TransferMediaService().getListDriveShoebox(source.getSession())
                                .subscribe(response -> {
                                    runOnUiThread(() -> {
                                        stop();

                                        // The drive list is skipped if a resumed copy has already
                                        // put the screen into STATE_UPLOADING.
                                        if(response.isSuccess() && state != STATE_UPLOADING){
                                            showListDrive(response);
                                        }

                                    });
                                }, (e)-> {
                                    // A failed fetch sends a "fetchdrive" analytics event with
                                    // result "fail".
                                    TransferAnalytics transferAnalytics = new TransferAnalytics("fetchdrive");
                                    transferAnalytics.setResult("fail");
                                    transferAnalytics.setPk(source.getAccountHolder());
                                    TransferAnalyticsService.getInstance().sendTransferAnalytics(transferAnalytics, source.getAccountHolder());
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            stop();
                                            // No dialog is built once the activity is finishing.
                                            if (!isFinishing()) {
                                                new AlertDialog.Builder(SdCardCopyActivity.this).setMessage(R.string.problem_when_get_drive)
                                                        .setPositiveButton(R.string.OK, (di, i) -> {
                                                            // With one shoebox there is nothing else to choose,
                                                            // so the screen closes; otherwise the shoebox picker
                                                            // comes back.
                                                            if (shoeboxes.size() == 1) {
                                                                onBackPressed();
                                                            } else {
                                                                gridView.setVisibility(View.VISIBLE);
                                                                transfer_photo_text_description.setText(R.string.select_the_drive_to_which);
                                                            }
                                                        })
                                                        .setCancelable(false).show();
                                            }
                                        }
                                    });
                                });
                    } catch (Exception e) {
                        // An exception while setting up the fetch stops the bar and is printed.
                        stop();
                        e.printStackTrace();
                    }
                }
            }).start();

        } else {
            new AlertDialog.Builder(SdCardCopyActivity.this).setMessage(R.string.shoebox_is_offline)
                    .setPositiveButton(R.string.OK, (di, i) -> {
                        if (shoeboxes.size() == 1) {
                            onBackPressed();
                        }
                    })
                    .setCancelable(false).show();

        }
    }

    final void showListDrive(ShoeboxGetResponse response) {

        partitions = new ArrayList<>();
        // Flattens every device's partitions into (device, partition) pairs, leaving out SD card
        // partitions.
        for (ShoeboxUSBDevice device : response.getData()) {
            List<ShoeboxUSBDevice.Partition> p = device.getPartitions();
            for (ShoeboxUSBDevice.Partition partition : p) {
                if (!partition.isSdCard()) partitions.add(new Pair<ShoeboxUSBDevice, ShoeboxUSBDevice.Partition>(device, partition));
            }
        }

        //a single drive that is not nearly full is used without asking
        if (partitions.size() == 1) {
            Pair<ShoeboxUSBDevice, ShoeboxUSBDevice.Partition> first = partitions.get(0);
            ShoeboxUSBDevice.Partition partition = first.second;
            // Used space as a whole percent: total 1000 with 50 free gives (950 / 1000) * 100 =
            // 95, which shows the drive list; 500 free gives 50, which goes straight to the copy.
            int offloadCapacity = (int) (((float) (partition.getBytesTotal() - partition.getBytesFree())/partition.getBytesTotal()) * 100);

            if(offloadCapacity >= 90) {
                displayDrives(response);
            } else {
                changeStateToShowDialog(partition);
            }

        } else if (partitions.size() > 1) {
            displayDrives(response);
        } else {
            // No usable partition: a single shoebox closes the screen, otherwise the shoebox
            // picker comes back.
            new AlertDialog.Builder(SdCardCopyActivity.this).setMessage(R.string.error_drive_not_found)
                    .setPositiveButton(R.string.OK, (di, i) -> {
                        if (shoeboxes.size() == 1) {
                            onBackPressed();
                        } else {
                            gridView.setVisibility(View.VISIBLE);
                            transfer_photo_text_description.setText(R.string.select_the_drive_to_which);
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    private void displayDrives(ShoeboxGetResponse response) {
        gridView.setVisibility(View.GONE);
        btnTrasfer.setText(getString(R.string.transfer_all_your_photos));
        // From here the button asks for a partition; the title names the chosen shoebox.
        state = STATE_DRIVE;
        listView.setVisibility(View.VISIBLE);
        MediaSource source;
        if (shoeboxes.size() == 1) {
            source = shoeboxes.get(0);
        } else {
            source = shoeBoxAdapter.getSelectedShoebox();
        }
        transfer_photo_text_title.setText(getString(R.string.transfer_your_photos_and_video_to)
                + " \"" + source.getFriendlyName() + "\"");
        transfer_photo_text_description.setText(R.string.select_the_drive_to_which);

        partitionAdapter = new PartitionAdapter(this, R.layout.listview_drive_item, partitions);
        listView.setAdapter(partitionAdapter);
        // A tap only marks the row; the copy starts when the button is pressed. The first row
        // starts marked.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                partitionAdapter.setSelectedItem(position);
            }
        });
        partitionAdapter.setSelectedItem(0);
    }

    /**
     * Enum singleton that hands a file list to this screen. getData returns the list and clears
     * it, so it is read once, and hasData is true only until then.
     */
    public enum DataHolder {

        INSTANCE;

        private List<ShoeboxFileData> mObjectList;

        public static boolean hasData() {
            return INSTANCE.mObjectList != null;
        }

        public static List<ShoeboxFileData> getData() {
            List<ShoeboxFileData> data = INSTANCE.mObjectList;
            INSTANCE.mObjectList = null;
            return data;
        }

        public static void setData(List<ShoeboxFileData> objectList) {
            INSTANCE.mObjectList = objectList;
        }
    }

    private void loading(boolean loading) {
        loadingOverlay.setVisibility(loading ? View.VISIBLE : View.GONE);
        // The throbber's background is cast to AnimationDrawable, so the layout must give it an
        // animation list; it runs only while the overlay is visible.
        AnimationDrawable throbber = (AnimationDrawable) throbberImg.getBackground();
        if (loading) {
            throbber.start();
        } else {
            throbber.stop();
        }
    }


}
