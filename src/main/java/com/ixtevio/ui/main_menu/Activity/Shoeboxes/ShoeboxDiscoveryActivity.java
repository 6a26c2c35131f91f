/*
 * Runs a shoebox discovery screen. It asks DetectMediaConnectDevices for shoeboxes, checks each
 * box found for whether it needs Wi-Fi and whether it has an admin, and then either picks a box
 * automatically or lists the boxes for the user, depending on the mode read from the launching
 * Intent. findShoeboxes starts on every onResume, and its nested requests feed selectShoebox. The
 * chosen box is passed to a Wi-Fi setup or account screen through startActivityForResult with
 * request code 9090, whose result either closes this screen or re-runs init. A Handler-driven
 * percentage timer runs alongside the scan, and onDestroy releases both the timer and all
 * subscriptions.
 */
package com.ixtevio.ui.main_menu.Activity.Shoeboxes;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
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

import com.google.gson.Gson;
import com.ixtevio.helpers.ActivityHistoryManagement;
import com.ixtevio.kwiltkit.Helper.Helper;
import com.ixtevio.kwiltkit.domain.DetectMediaConnectDevices;
import com.ixtevio.kwiltkit.domain.ShoeboxConfigService;
import com.ixtevio.kwiltkit.domain.ShoeboxDiscoveryItem;
import com.ixtevio.kwiltkit.views.styles.ColorScheme;
import com.ixtevio.kwiltkit.views.styles.ColorSchemeManager;
import com.ixtevio.sample.R;
import com.ixtevio.ui.main_menu.Adapter.ShoeboxDiscoveryAdapter;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class ShoeboxDiscoveryActivity
        extends AppCompatActivity {
    /**
     * Intent extra keys: SHOEBOX_ADD_TYPE selects the DiscoveryMode read in init, and the other
     * three carry the chosen box to the setup screens.
     */
    public static final String SHOEBOX_ADD_TYPE = "ShoeboxDiscoveryActivity.SHOEBOX_ADD_TYPE";
    public static final String CURRENT_SHOEBOX_IP_ADDRESS = "ShoeboxDiscoveryActivity.CURRENT_SHOEBOX_IP_ADDRESS";
    public static final String CURRENT_SHOEBOX_NAME = "ShoeboxDiscoveryActivity.CURRENT_SHOEBOX_NAME";
    public static final String SHOEBOX_HAS_ADMIN = "ShoeboxDiscoveryActivity.SHOEBOX_HAS_ADMIN";
    @BindView(R.id.root_layout)
    LinearLayout mRootLayout;
    @BindView(R.id.title)
    TextView mTitle;
    @BindView(R.id.detail)
    TextView mDetail;
    @BindView(R.id.shoeboxes)
    RecyclerView mShoeboxList;
    @BindView(R.id.description)
    TextView mDescription;
    @BindView(R.id.cancelButton)
    AppCompatButton mCancel;
    @BindView(R.id.goToSettingsButton)
    AppCompatButton mGoToSettingsButton;
    @BindView(R.id.loading_overlay)
    RelativeLayout mLoadingContainer;
    @BindView(R.id.throbber_img)
    ImageView mLoadingIcon;
    @BindView(R.id.circleProgressBarContainer)
    RelativeLayout mCircleProgressBarContainer;
    @BindView(R.id.progressBarText)
    TextView mProgressBarText;

    private ShoeboxDiscoveryAdapter mListAdapter;
    /**
     * The box picked by the user or by automatic selection; while it is non-null, automatic calls
     * to selectShoebox (isByUserSelect false) are ignored.
     */
    private ShoeboxDiscoveryItem mSelectedItem;
    /**
     * Set once a setup screen returns a non-cancelled result; goToSettings then skips the Wi-Fi
     * check and asks for the configuration directly.
     */
    private boolean mIsConfigWifiSuccess = false;
    /**
     * True from onCreate until the user confirms the no-shoebox dialog; it chooses which message
     * that dialog shows and whether OK closes the screen.
     */
    private boolean justFromWifiSetting;

    /**
     * The DiscoveryMode value from the last Intent passed to init; it drives selection, listing
     * and error handling.
     */
    int _mode;

    /**
     * Number of automatic rescans made by handleErrorFindShoebox, capped by MAX_RETRY_TIMES.
     */
    int retryTimes = 0;

    int MAX_RETRY_TIMES = 3;

    /**
     * The timer counts up to 100000 ms in 1000 ms steps, so the shown percentage rises by 1 each
     * second and the bar hides after 100 steps.
     */
    private final int MAX_LOADING_TIME_MILLISECOND = 100000;
    private final int MAX_PROGRESS_VALUE = 100;
    private final int PROGRESS_VALUE_CHANGING_INTERVAL = 1000;

    /**
     * Elapsed progress time in ms; init can seed it from the INTENT_PROCESS_COUNT extra in
     * AFTER_SETUP_WIFI mode.
     */
    private int mTotalProgressTime = 0;
    private boolean mIsStopped = false;

    /**
     * Posted on mHandler once per interval; the mIsStopped check keeps a step from running after
     * stop.
     */
    private Runnable mRunnable = () -> {
        if (mIsStopped) {
            return;
        }
        start();
    };

    /**
     * Adds one interval, then either shows the new percentage and schedules the next step, or
     * hides the bar and stops once the total passes the maximum. Each call, including the one from
     * onResume, counts a step immediately. Example: at 45000 ms the text reads 45000*100/100000 =
     * 45%.
     */
    private void start() {
        mIsStopped = false;
        mTotalProgressTime+=PROGRESS_VALUE_CHANGING_INTERVAL;

        if(mTotalProgressTime>MAX_LOADING_TIME_MILLISECOND){
            runOnUiThread(() -> mCircleProgressBarContainer.setVisibility(View.GONE));
            stop();
        }
        else{
            // Multiplying before dividing keeps whole-percent precision in integer arithmetic; the
            // largest product, 100000*100, fits in an int.
            final int updateProgressValue = (mTotalProgressTime*MAX_PROGRESS_VALUE)/MAX_LOADING_TIME_MILLISECOND;
            runOnUiThread(() -> mProgressBarText.setText(updateProgressValue + "%"));
            mHandler.postDelayed(mRunnable, PROGRESS_VALUE_CHANGING_INTERVAL);
        }
    }

    private void stop() {
        mIsStopped = true;
        mHandler.removeCallbacks(mRunnable);
    }


    /**
     * Created while the activity is constructed on the main thread, so posted steps run on that
     * thread.
     */
    private Handler mHandler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityHistoryManagement.getInstance().add(getClass().getSimpleName(), this);
        setContentView(R.layout.activity_shoebox_discovery);
        ButterKnife.bind(this);

        mListAdapter = new ShoeboxDiscoveryAdapter(this, mShoeboxList);
        // A tap always counts as a user selection, so it may replace a box that was chosen
        // automatically.
        mListAdapter.setOnItemClickListener((v, position) -> {
            selectShoebox(mListAdapter.getItem(position), true);
        });

        // -1 starts the list with no row highlighted.
        mListAdapter.setSelectedIndex(-1);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        mShoeboxList.setLayoutManager(layoutManager);
        mShoeboxList.setHasFixedSize(true);
        mShoeboxList.setAdapter(mListAdapter);

        justFromWifiSetting = true;
        // init only sets the mode and texts; discovery itself starts in onResume.
        init(getIntent());
    }


    /**
     * Applies a found or tapped box according to _mode. MODE_A takes the box at once and checks
     * its Wi-Fi, which leads to the next screen. AFTER_SETUP_WIFI skips boxes already added, and
     * MODE_B skips boxes that are both added and configured. In those two modes the row is
     * highlighted and Next is shown, so the user continues through goToSettings. An automatic call
     * never replaces a chosen box, so the first box found is kept until the user taps another.
     */
    private void selectShoebox(ShoeboxDiscoveryItem item, boolean isByUserSelect) {
        switch (_mode) {
            case DiscoveryMode.MODE_A:
                if (isByUserSelect == false && mSelectedItem != null) {
                    return;
                }
                mSelectedItem = item;
                checkShoeboxWifi(mSelectedItem);
                break;
            case DiscoveryMode.AFTER_SETUP_WIFI:
                if (item.isAdded() == true ) {
                    return;
                }
                if (isByUserSelect == false && mSelectedItem != null) {
                    return;
                }
                mTitle.setText(R.string.step_2_shoebox_setup);
                mDetail.setVisibility(View.INVISIBLE);
                mDescription.setVisibility(View.VISIBLE);
                mDescription.setText(R.string.select_shoebox_from_list_below);
                mCircleProgressBarContainer.setVisibility(View.GONE);
                mGoToSettingsButton.setVisibility(View.VISIBLE);
                mGoToSettingsButton.setText(R.string.next);
                int selectedIndex = mListAdapter.getItems().indexOf(item);
                // The item returned by the adapter for that index becomes the selection used later
                // by goToSettings.
                mSelectedItem = mListAdapter.setSelectedIndex(selectedIndex);
                break;
            case DiscoveryMode.MODE_B:
                // The text is set before the skip checks, so it changes even when this box is then
                // ignored.
                mDescription.setText(R.string.select_shoebox_from_list_below);
                if (item.isAdded() == true && item.isConfigured() == true) {
                    return;
                }
                if (isByUserSelect == false && mSelectedItem != null) {
                    return;
                }
                mCircleProgressBarContainer.setVisibility(View.GONE);
                mGoToSettingsButton.setVisibility(View.VISIBLE);
                mGoToSettingsButton.setText(R.string.next);
                int selectedIndex2 = mListAdapter.getItems().indexOf(item);
                mSelectedItem = mListAdapter.setSelectedIndex(selectedIndex2);
                break;
        }
    }

    /**
     * Reads the mode (MODE_A when the extra is absent) and sets the title, detail and description.
     * Called with the launch Intent from onCreate and with a setup screen's result Intent from
     * onActivityResult, which is how the screen enters AFTER_SETUP_WIFI. It always ends by hiding
     * the loading overlay.
     */
    private void init(Intent intent) {
        _mode = intent.getIntExtra(SHOEBOX_ADD_TYPE, DiscoveryMode.MODE_A);
        switch(_mode){
            case DiscoveryMode.MODE_A:
                mTitle.setText(R.string.step_1_shoebox_setup);
                mDetail.setVisibility(View.VISIBLE);
                mDetail.setText(R.string.connecting_to_your_new_shoebox);
                mDescription.setVisibility(View.GONE);
                break;
            case DiscoveryMode.MODE_B:
                mTitle.setText(R.string.connect_existing_shoebox);
                mDetail.setVisibility(View.GONE);
                mDescription.setText(R.string.discovery_screen_detail_mode_b);
                break;
            case DiscoveryMode.AFTER_SETUP_WIFI:
                // The box name is inserted into an HTML-formatted string, and the progress count
                // continues from the passed value.
                String mSelectedItemName = intent.getStringExtra("SHOEBOX_SETUP_WIFI_NAME");
                mTotalProgressTime = intent.getIntExtra("INTENT_PROCESS_COUNT",0);
                mTitle.setText(R.string.step_2_shoebox_setup);
                mDetail.setVisibility(View.VISIBLE);
                mDetail.setText(Html.fromHtml(getString(R.string.connecting_your_new_shoebox_to, mSelectedItemName)));
                mDescription.setVisibility(View.GONE);
                break;
        }
        showLoading(false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        ColorScheme colorScheme = ColorSchemeManager.INSTANCE.getCurrentScheme(this);
        changeColorScheme(colorScheme.getMainColor());

        Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.mipmap.kwilt_launcher_icon);
        Helper.changeColorRecentAppsTitle(colorScheme, this, icon);

        // Every resume restarts the progress timer and starts a fresh scan, so returning from a
        // setup screen rescans the network.
        start();
        findShoeboxes();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the timer and unsubscribing keeps pending steps and network callbacks from
        // touching this screen's views after it is destroyed.
        stop();
        if (findSubscription != null) {
            findSubscription.unsubscribe();
        }
        requests.clear();
    }
    @Override
    protected void onRestart() {
        super.onRestart();

    }

    /**
     * Next button: shows the overlay and continues with the selected box, either with a Wi-Fi
     * check first or, after a setup screen has succeeded, straight to the configuration lookup.
     * Each path hides the overlay when its request ends.
     */
    @OnClick(R.id.goToSettingsButton)
    public void goToSettings() {
        showLoading(true);
        if (!mIsConfigWifiSuccess) {
            checkShoeboxWifi(mSelectedItem);
        } else {
            getShoeboxConfig(mSelectedItem);
        }
    }
    @OnClick(R.id.cancelButton)
    public void cancel() {
        onBackPressed();
    }
    /**
     * Always reports RESULT_OK with an empty Intent; cancel and the error dialog close the screen
     * through here too.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_OK, new Intent());
        finish();
    }

    /**
     * Handles results from the setup screens, all launched with 9090. A missing isCancel extra
     * counts as cancel and closes this screen. Otherwise the returned Intent goes to init, which
     * may switch the mode, and later Next presses skip the Wi-Fi check. Results other than
     * RESULT_OK are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 9090) {
            if (resultCode == RESULT_OK) {
                boolean isCancel = data.getBooleanExtra("isCancel", true);
                if (isCancel) {
                    onBackPressed();
                } else {
                    init(data);
                    mIsConfigWifiSuccess = true;
                }
            }
        }
    }

    private void changeColorScheme(int color) {
        // setStatusBarColor and the system-bar flag exist only from Lollipop on, so older versions
        // keep their default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // let the window draw the status bar background
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(ColorSchemeManager.INSTANCE.adjustAlpha(color, .75f));
        }
    }

    /**
     * The throbber's background must be an AnimationDrawable, or the casts below throw.
     */
    private void showLoading(boolean isShow) {
        mLoadingContainer.setVisibility(isShow ? View.VISIBLE : View.GONE);

        if (isShow) {
            ((AnimationDrawable) mLoadingIcon.getBackground()).start();
        } else {
            ((AnimationDrawable) mLoadingIcon.getBackground()).stop();
        }
    }

    /**
     * The current discovery stream; it is replaced on every scan.
     */
    private Subscription findSubscription = null;
    /** The requests made for the found devices and the buttons, released with the screen. */
    private final CompositeSubscription requests = new CompositeSubscription();

    /**
     * Clears the list, cancels any scan still running and starts a new one. Each box found is
     * marked unconfigured and asked whether it needs Wi-Fi. If it does not, its configuration is
     * fetched, an admin marks it configured, and outside MODE_A it is listed and passed to
     * selectShoebox. In MODE_A only a box that needs Wi-Fi is passed on. Work runs on the io
     * scheduler, results arrive on the main thread, and every nested request goes into requests. A
     * failure at any level goes to handleErrorFindShoebox.
     */
    private void findShoeboxes() {
        mListAdapter.clear();
        if (findSubscription != null && !findSubscription.isUnsubscribed()) {
            findSubscription.unsubscribe();
        }
        findSubscription = new DetectMediaConnectDevices().findShoeboxs()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(item -> {
                    String ip = item.getIpAddress();
                    item.setConfigured(false);
                    Timber.d("ipAddress %s", ip);
                    requests.add(new ShoeboxConfigService().checkShoeboxWifi(ip)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(resp -> {
                                boolean needWifi = resp.getData().getNeedsWifi();
                                Timber.d("needWifi %s", needWifi);
                                if (needWifi == false) {
                                    requests.add(new ShoeboxConfigService()
                                            .getShoeboxConfig(ip)
                                            .subscribeOn(Schedulers.io())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(response -> {
                                                if (response.getConfiguration().isHasAdmin()) {
                                                    item.setConfigured(true);
                                                }
                                                Timber.d("response %s", new Gson().toJson(response));
                                                if (_mode != DiscoveryMode.MODE_A) {
                                                    mListAdapter.addItem(item);
                                                    selectShoebox(item, false);
                                                }
                                            }, error -> {
                                               handleErrorFindShoebox();
                                            }, () -> {

                                            }));
                                } else if (_mode == DiscoveryMode.MODE_A) {
                                    selectShoebox(item, false);
                                }
                            }, error ->{
                                handleErrorFindShoebox();
                            }, () -> {

                            }));
                }, throwable -> {
                    handleErrorFindShoebox();
                }, () -> {
                });
    }

    /**
     * Called on any discovery or lookup error. In AFTER_SETUP_WIFI with nothing chosen or listed,
     * it rescans until retryTimes reaches 3. Otherwise it hides the bar and then either closes the
     * screen (AFTER_SETUP_WIFI, nothing chosen) or shows an error dialog (MODE_A with nothing
     * chosen, or MODE_B with an empty list). Other cases only hide the bar. Example: failures in
     * AFTER_SETUP_WIFI raise retryTimes to 1, 2 and 3, and the fourth failure finishes the screen.
     */
    void handleErrorFindShoebox() {
        if(_mode == DiscoveryMode.AFTER_SETUP_WIFI && mSelectedItem == null && mListAdapter.getItemCount() == 0 && retryTimes < MAX_RETRY_TIMES) {
            retryTimes++;
            findShoeboxes();
        } else {
            mCircleProgressBarContainer.setVisibility(View.GONE);
            if(_mode == DiscoveryMode.AFTER_SETUP_WIFI && mSelectedItem == null) {
                finish();
            } else if((_mode == DiscoveryMode.MODE_A && mSelectedItem == null) || (_mode == DiscoveryMode.MODE_B && mListAdapter.getItemCount() == 0)) {
                // Showing a dialog on an activity that is already finishing is skipped.
                if (isFinishing()) {
                    return;
                }
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.error))
                        .setMessage(justFromWifiSetting ? R.string.no_new_shoebox_found : R.string.config_new_shoebox_no_detect)
                        .setPositiveButton(R.string.OK, (dialog, which) -> {
                            // Only the first confirmation closes the screen; later dialogs show
                            // the other message and leave the screen open.
                            if (justFromWifiSetting) {
                                justFromWifiSetting = false;
                                onBackPressed();
                            }
                        })
                        .show();
            }
        }
    }
    /**
     * Asks the box whether it still needs Wi-Fi. If it does, the Wi-Fi setup screen opens;
     * otherwise the flow moves on to getShoeboxConfig, which hides the overlay itself. An error
     * only hides the overlay.
     */
    private void checkShoeboxWifi(ShoeboxDiscoveryItem item) {
        requests.add(new ShoeboxConfigService().checkShoeboxWifi(item.getIpAddress())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (response.getData().getNeedsWifi()) {
                        goShoeboxWifiSetupStep(item);
                        showLoading(false);
                    } else {
                        getShoeboxConfig(item);
                    }
                }, error -> {
                    showLoading(false);
                }, () -> {

                }));
    }

    /**
     * A box without an admin goes to account setup; a box with one goes to the same screen with
     * SHOEBOX_HAS_ADMIN set to true.
     */
    private void getShoeboxConfig(ShoeboxDiscoveryItem item) {
        requests.add(new ShoeboxConfigService().getShoeboxConfig(item.getIpAddress())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (response.getConfiguration().isHasAdmin() == false) {
                        goShoeboxPasswordConfigStep(item);
                    } else {
                        goShoeboxVerificationStep(item);
                    }
                    showLoading(false);
                }, error -> {
                    showLoading(false);
                }, () -> {

                }));
    }

    /**
     * All three setup launches use request code 9090, the only code onActivityResult handles.
     */
    private void goShoeboxWifiSetupStep(ShoeboxDiscoveryItem item) {
        Intent intent = new Intent(this, ShoeboxSetupWifiActivity.class);
        intent.putExtra(CURRENT_SHOEBOX_IP_ADDRESS, item.getIpAddress());
        startActivityForResult(intent, 9090);
    }

    public void goShoeboxPasswordConfigStep(ShoeboxDiscoveryItem item) {
        Intent intent = new Intent(this, ShoeboxSetupAccountActivity.class);
        intent.putExtra(CURRENT_SHOEBOX_IP_ADDRESS, item.getIpAddress());
        intent.putExtra(CURRENT_SHOEBOX_NAME, item.getTitle());
        startActivityForResult(intent, 9090);
    }

    public void goShoeboxVerificationStep(ShoeboxDiscoveryItem item) {
        Intent intent = new Intent(this, ShoeboxSetupAccountActivity.class);
        intent.putExtra(CURRENT_SHOEBOX_IP_ADDRESS, item.getIpAddress());
        intent.putExtra(CURRENT_SHOEBOX_NAME, item.getTitle());
        intent.putExtra(SHOEBOX_HAS_ADMIN, true);
        startActivityForResult(intent, 9090);
    }

    /**
     * Values of _mode. A value not listed here matches no case in init or selectShoebox, so the
     * layout's own texts stay and selection does nothing.
     */
    public static class DiscoveryMode {
        public static final int MODE_A = 0;
        public static final int MODE_B = 1;
        public static final int AFTER_SETUP_WIFI = 3;
    }
}
