/*
 * Lets the user pick a compatible router found on the local network, bind it, and then go back to
 * the main screen. On each resume, detectCompatibleRouters() starts two device searches at once
 * and the progress ring driven by start(), mHandler and mRunnable. Each search result goes into
 * mListAdapter and then calls checkFinishFindCompatibleRouters(), which stops the ring and either
 * offers the list or reports an error. Selecting an item enables Add, whose handler binds the
 * chosen device and, on success, shows the dialog from finishConfiguration(). The two isFinish
 * flags and the ring's timer fields are shared by all these steps.
 */
package com.ixtevio.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dinuscxj.progressbar.CircleProgressBar;
import com.google.android.material.snackbar.Snackbar;
import com.ixtevio.kwiltkit.domain.BindMediaConnectDevice;
import com.ixtevio.kwiltkit.domain.DetectMediaConnectDevices;
import com.ixtevio.kwiltkit.domain.ShoeboxDiscoveryItem;
import com.ixtevio.kwiltkit.mediasources.MediaSource;
import com.ixtevio.sample.R;
import com.ixtevio.ui.main.MainActivity;
import com.ixtevio.ui.main_menu.Adapter.ShoeboxDiscoveryAdapter;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

@Deprecated
public class AddKwiltCompatibleRouterActivity extends AppCompatActivity {
    @BindView(com.ixtevio.companion.R.id.root_layout)
    LinearLayout mRootLayout;
    @BindView(com.ixtevio.companion.R.id.circleProgressBarContainer)
    LinearLayout mCircleProgressBarContainer;
    @BindView(R.id.circleProgressBar)
    CircleProgressBar mShoeboxFindingProgress;
    @BindView(ly.kite.R.id.title)
    TextView mTitle;
    @BindView(R.id.detail)
    TextView mDetail;
    @BindView(R.id.compatibleRouterRecycleView)
    RecyclerView compatibleRouterRecycleView;
    @BindView(R.id.addButton)
    AppCompatButton mAdd;
    @BindView(R.id.cancelButton)
    AppCompatButton mCancel;

    @BindView(com.ixtevio.kwiltkit.R.id.loading_overlay)
    RelativeLayout mLoadingContainer;
    @BindView(com.ixtevio.kwiltkit.R.id.throbber_img)
    ImageView mLoadingIcon;

    private ShoeboxDiscoveryAdapter mListAdapter;

    /**
     * Set true once the Netgear search has listed a device or failed, and reset at the start of
     * each detection run.
     */
    boolean isFinishFindNetgear = false;
    boolean isFinishFindDlink = false;

    /**
     * One tick every 50 ms adds 50 to mTotalProgressTime, which is scaled onto 0..200, so each
     * tick raises the progress by 1 and the ring is full at 10000 ms.
     */
    private final int MAX_LOADING_TIME_MILLISECOND = 10000;
    private final int MAX_PROGRESS_VALUE = 200;
    private final int PROGRESS_VALUE_CHANGING_INTERVAL = 50;
    private int mTotalProgressTime = 0;
    /**
     * True when the next start() must reset the elapsed time and show the ring; stop() sets it
     * back so a later run starts from zero.
     */
    private boolean mTheFirstTime = true;
    private boolean mIsStopped = false;
    /**
     * Each tick re-enters start(); once stop() has run, the tick returns without doing anything.
     */
    private Runnable mRunnable = () -> {
        if (mIsStopped) return;
        start();
    };
    /**
     * Created while the activity is constructed, so it posts to that thread's looper, which is the
     * main thread for an activity.
     */
    private Handler mHandler = new Handler();

    // Advances the discovery progress ring until the maximum loading time has elapsed.
    private void start () {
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
        // Worked: after 200 ticks the total is 10000 and progress is 200 of 200; the 201st tick
        // makes 10050, which passes the limit and ends the run.
        mTotalProgressTime += PROGRESS_VALUE_CHANGING_INTERVAL;
        if (mTotalProgressTime > MAX_LOADING_TIME_MILLISECOND) {
            runOnUiThread(() -> mCircleProgressBarContainer.setVisibility(View.GONE));

            stop();
            // At timeout an empty list is reported here, because a search that finishes without
            // listing anything never sets its flag.
            if (mListAdapter.getItemCount() == 0) {
                runOnUiThread(() -> {
                    // The dialog is skipped if the activity is already closing.
                    if (isFinishing()) return;
                    new androidx.appcompat.app.AlertDialog.Builder(AddKwiltCompatibleRouterActivity.this)
                            .setTitle(getString(R.string.error))
                            .setMessage(R.string.config_new_shoebox_no_detect)
                            .setPositiveButton(R.string.OK, (dialogInterface, i) -> onBackPressed())
                            .show();
                });
            }
            return;
        }
        // Multiplying before dividing keeps integer precision, e.g. 2500 * 200 / 10000 = 50.
        int progress = mTotalProgressTime * MAX_PROGRESS_VALUE / MAX_LOADING_TIME_MILLISECOND;
        runOnUiThread(() -> mShoeboxFindingProgress.setProgress(progress));
        mHandler.postDelayed(mRunnable, PROGRESS_VALUE_CHANGING_INTERVAL);
    }

    /**
     * Ends the ring timer and sets up the next start() to begin again from zero; hiding the ring
     * is left to callers.
     */
    private void stop () {
        mIsStopped = true;
        mTheFirstTime = true;
        mHandler.removeCallbacks(mRunnable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_kwilt_compatible_router);
        ButterKnife.bind(this);

        // Selecting any item enables Add, and addShoebox() then reads the adapter's selected item.
        mListAdapter = new ShoeboxDiscoveryAdapter(this, compatibleRouterRecycleView);
        mListAdapter.setOnItemClickListener((view, position) -> mAdd.setEnabled(true));

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        compatibleRouterRecycleView.setLayoutManager(mLayoutManager);
        compatibleRouterRecycleView.setHasFixedSize(true);
        compatibleRouterRecycleView.setAdapter(mListAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, which restarts both searches and the ring.
        detectCompatibleRouters();
    }

    @OnClick(R.id.addButton)
    public void addShoebox() {
        // Disabled first so that a second tap cannot start another bind; selecting an item or a
        // later search result enables it again.
        mAdd.setEnabled(false);
        ShoeboxDiscoveryItem selectedItem = mListAdapter.getSelectedItem();
        // An item whose product key is "Already connected" needs no bind call and goes straight to
        // the success dialog.
        if (!"Already connected".equals(selectedItem.getProductKey())) {
            bindMediaConnectDevice(new BindMediaConnectDevice(selectedItem.getProductKey(), selectedItem.getTitle()));
        } else {
            finishConfiguration();
        }
    }

    @OnClick(R.id.cancelButton)
    public void cancel() {
        onBackPressed();
    }

    private void detectCompatibleRouters() {
        // Each run waits for both of its own searches.
        isFinishFindNetgear = false;
        isFinishFindDlink = false;
        start();
        // Both searches are observed on the main thread, so adapter and view changes happen there;
        // this search gets a null context, while the Dlink search gets the activity.
        new DetectMediaConnectDevices().findNetgearStreamers(null).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(detectKwiltDevice -> {
                    MediaSource mediaSource = detectKwiltDevice.getMediaSource();
                    // A device with a media source is listed only if that source reports a
                    // compatible router; without a source, the subtitle prefix decides. In both
                    // cases the flag is set only when something was listed, so a device that
                    // doesn't match leaves the search pending.
                    if (mediaSource != null) {
                        if (mediaSource.isCompatibleRouter()) {
                            ShoeboxDiscoveryItem shoeboxDiscoveryItem = new ShoeboxDiscoveryItem(detectKwiltDevice.getTitle(), detectKwiltDevice.getSubtitle(), detectKwiltDevice.getIpAddress());
                            shoeboxDiscoveryItem.setType("COMPATIBLEROUTER");
                            mListAdapter.addItem(shoeboxDiscoveryItem);

                            isFinishFindNetgear = true;
                            checkFinishFindCompatibleRouters();
                        }
                    } else if (detectKwiltDevice.getSubtitle().startsWith("ND") || detectKwiltDevice.getSubtitle().startsWith("NE")) {
                        ShoeboxDiscoveryItem shoeboxDiscoveryItem = new ShoeboxDiscoveryItem(detectKwiltDevice.getTitle(), detectKwiltDevice.getSubtitle(), detectKwiltDevice.getIpAddress());
                        shoeboxDiscoveryItem.setType("COMPATIBLEROUTER");
                        mListAdapter.addItem(shoeboxDiscoveryItem);

                        isFinishFindNetgear = true;
                        checkFinishFindCompatibleRouters();
                    }
                }, throwable -> {
                    // A failed search counts as finished, so one failure cannot hold back the
                    // other search's result or the final error.
                    isFinishFindNetgear = true;
                    checkFinishFindCompatibleRouters();
                }, () -> {

                });

        // Handled the same way as the search above, but recorded in isFinishFindDlink.
        new DetectMediaConnectDevices().findDlinkStreamers(this).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(detectKwiltDevice -> {
                    MediaSource mediaSource = detectKwiltDevice.getMediaSource();
                    if (mediaSource != null) {
                        if (mediaSource.isCompatibleRouter()) {
                            ShoeboxDiscoveryItem shoeboxDiscoveryItem = new ShoeboxDiscoveryItem(detectKwiltDevice.getTitle(), detectKwiltDevice.getSubtitle(), detectKwiltDevice.getIpAddress());
                            shoeboxDiscoveryItem.setType("COMPATIBLEROUTER");
                            mListAdapter.addItem(shoeboxDiscoveryItem);

                            isFinishFindDlink = true;
                            checkFinishFindCompatibleRouters();
                        }
                    } else if (detectKwiltDevice.getSubtitle().startsWith("ND") || detectKwiltDevice.getSubtitle().startsWith("NE")) {
                        ShoeboxDiscoveryItem shoeboxDiscoveryItem = new ShoeboxDiscoveryItem(detectKwiltDevice.getTitle(), detectKwiltDevice.getSubtitle(), detectKwiltDevice.getIpAddress());
                        shoeboxDiscoveryItem.setType("COMPATIBLEROUTER");
                        mListAdapter.addItem(shoeboxDiscoveryItem);

                        isFinishFindDlink = true;
                        checkFinishFindCompatibleRouters();
                    }
                }, throwable -> {
                    isFinishFindDlink = true;
                    checkFinishFindCompatibleRouters();
                }, () -> {
                });
    }

    private void checkFinishFindCompatibleRouters() {
        // The ring stops only once both searches have reported. The list check below runs on every
        // call; with nothing listed, the error is shown only once both have reported.
        if (isFinishFindNetgear && isFinishFindDlink) stop();
        // Any listed item enables Add and hides the ring right away, even while the other search
        // is still running.
        if (mListAdapter.getItemCount() > 0) {
            mAdd.setEnabled(true);
            mDetail.setText(R.string.select_the_kwilt_compatible_router);
            runOnUiThread(() -> mCircleProgressBarContainer.setVisibility(View.GONE));
        } else if (isFinishFindNetgear && isFinishFindDlink) {
            new androidx.appcompat.app.AlertDialog.Builder(AddKwiltCompatibleRouterActivity.this)
                    .setTitle(getString(R.string.error))
                    .setMessage(R.string.config_new_shoebox_no_detect)
                    .setPositiveButton(R.string.OK, (dialogInterface, i) -> onBackPressed())
                    .show();
        }
    }

    private void bindMediaConnectDevice(BindMediaConnectDevice bindMediaConnectDevice) {
        // The selection is read before the async call, so the failure message names the item that
        // was chosen when Add was pressed.
        ShoeboxDiscoveryItem selectedItem = mListAdapter.getSelectedItem();
        bindMediaConnectDevice.execute().subscribeOn(Schedulers.io())
                .subscribe(success -> {
                    if (success) finishConfiguration();
                    else {
                        // After a failed bind, Add stays disabled until the user selects an item
                        // again to retry.
                        mAdd.setEnabled(false);
                        Snackbar.make(mRootLayout, getString(R.string.failed_to_add, selectedItem.getTitle()), Snackbar.LENGTH_SHORT).show();
                    }
                }, throwable -> {
                    // Errors are only printed; Add stays disabled and no message is shown.
                    throwable.printStackTrace();
                });
    }

    /**
     * Shared end point for a successful bind and for an item that is already connected.
     */
    public void finishConfiguration() {
        if (isFinishing()) return;
        ShoeboxDiscoveryItem selectedItem = mListAdapter.getSelectedItem();
        new androidx.appcompat.app.AlertDialog.Builder(this).setTitle(getString(R.string.congratulations))
                .setMessage(getString(R.string.success_configure_shoebox, selectedItem.getTitle()))
                .setPositiveButton(R.string.done, (dialogInterface, i) -> {
                    Intent intent = new Intent(this, MainActivity.class);
                    // NEW_TASK together with CLEAR_TASK discards this task's back stack, so
                    // MainActivity becomes the only screen and Back cannot return here.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }).show();
    }
}
