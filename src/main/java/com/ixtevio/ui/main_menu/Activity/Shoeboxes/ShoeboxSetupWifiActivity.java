/*
 * Drives the wifi step of shoebox setup. It polls the shoebox at shoeboxIpAddress for the networks
 * it can see, posts the chosen SSID and password to it, and moves the phone onto that same
 * network. It then rediscovers shoeboxes there and opens ShoeboxSetupAccountActivity for the
 * chosen one. The int field state decides what the single Connect button does, and
 * settingFailScreen is the fallback for most failures. Two Handler loops run on the main thread:
 * start/stop repost a wifi-list poll, and startConnecting/stopConnecting tick a percentage
 * progress display. Network calls run on the io scheduler and report back on the main thread.
 */
package com.ixtevio.ui.main_menu.Activity.Shoeboxes;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.ixtevio.helpers.ActivityHistoryManagement;
import com.ixtevio.kwiltkit.domain.DetectMediaConnectDevices;
import com.ixtevio.kwiltkit.domain.ShoeboxConfigService;
import com.ixtevio.kwiltkit.domain.ShoeboxDiscoveryItem;
import com.ixtevio.kwiltkit.domain.ShoeboxWifiPostBody;
import com.ixtevio.kwiltkit.util.NetworkStateReceiver;
import com.ixtevio.sample.R;
import com.ixtevio.services.BluetoothSetupService;
import com.ixtevio.ui.main_menu.Adapter.ShoeboxDiscoveryAdapter;
import com.ixtevio.ui.main_menu.Adapter.ShoeboxSetupWifiAdapter;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.NotImplementedError;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Implements the network listener so that networkAvailable can detect when the phone has joined
 * the SSID the shoebox was given.
 */
public class ShoeboxSetupWifiActivity
    extends AppCompatActivity
    implements NetworkStateReceiver.NetworkStateReceiverListener
{

    public static final  String  INTENT_WIFI_NAME            = "SHOEBOX_SETUP_WIFI_NAME";
    private static final String  TAG                         = ShoeboxSetupWifiActivity.class.getSimpleName();
    /**
     * ensureDeviceIPAddress matches the phone's wifi address against these two strings as plain
     * prefixes; an address starting with either counts as being on the shoebox's network.
     */
    private static final String  SHOEBOX_SUBNET_AP           = "192.168.25.";
    private static final String  SHOEBOX_SUBNET_BT           = "169.254.1.";
    public static final  String  INTENT_PROCESS_COUNT        = "INTENT_PROCESS_COUNT";
    /**
     * Delay before the first wifi-list poll after start(); later polls in the same run wait
     * REFRESH_TIME_INTERVAL instead.
     */
    private static final int     CHECKSHOEBOXWIFI_FIRST_TIME_DELAY    = 100; //ms
    private static final int     REFRESH_TIME_INTERVAL       = 10 * 1000; // ms
    /**
     * Progress advances in ticks of PROGRESS_VALUE_CHANGING_INTERVAL up to
     * MAX_LOADING_TIME_MILLISECOND. Each tick adds 3000, so the first tick shows 1% and 300000 ms
     * shows 100%. The tick after that (303000 > 300000) hides the progress and stops.
     */
    private static final int     PROGRESS_VALUE_CHANGING_INTERVAL       = 3000; // In miliseconds
    private static final int     MAX_LOADING_TIME_MILLISECOND = 5*60*1000;
    private static final int    MAX_PROGRESS_VALUE          = 100;
    /**
     * Values for state. STATE_INIT takes an SSID and password, and STATE_WIFI_SUBMITTED waits for
     * the post and the network change. STATE_CHANGE_WIFI is the failure screen, whose button opens
     * system wifi settings. STATE_SELECT_SHOEBOX waits for a discovered shoebox to be confirmed.
     */
    private static final int STATE_INIT  = 0;
    private static final int STATE_CHANGE_WIFI = 1;
    private static final int STATE_SELECT_SHOEBOX = 2;
    private static final int STATE_WIFI_SUBMITTED = 3;
    /**
     * Seconds goToDiscoveryStep waits before searching: the first value when shoeboxIpAddress is
     * null, the second otherwise.
     */
    private static final long DISCOVERY_STEP_WAIT_FOR_BLUETOOTHMODE = 30;
    private static final long DISCOVERY_STEP_WAIT_FOR_WIFIMODE = 60;
    private static final long ENABLE_WIFI_DELAY = 2;
    @BindView(R.id.throbber_img)
    ImageView mLoadingIcon;

    @BindView(R.id.description)
    TextView     mDescription;
    @BindView(R.id.shoeboxes)
    RecyclerView mShoeboxList;
    @BindView(R.id.wifi_list_recycler)
    RecyclerView wifiListRecycler;
    @BindView(R.id.networkPasswordTxt)
    EditText mPassword;
    @BindView(R.id.connectButton)
    AppCompatButton mConnectButton;
    @BindView(R.id.cancelButton)
    AppCompatButton mCancel;
    @BindView(R.id.title)
    TextView mTitle;
    @BindView(R.id.detail)
    TextView mDetail;
    @BindView(R.id.loading_overlay)
    RelativeLayout mLoadingContainer;
    /**
     * SSID and password are captured from the form when Connect is pressed in STATE_INIT. They are
     * reused for the post body, the phone's wifi configuration and the dialog texts.
     */
    String SSID;
    /**
     * handleErrorFindShoebox counts discovery restarts here; reaching MAX_RETRY_TIMES only allows
     * giving up once the progress loop has also stopped.
     */
    int retryTimes=0;
    int MAX_RETRY_TIMES=8;
    NetworkStateReceiver networkStateReceiver;
    /**
     * isPressJoinBtn lets a later matching networkAvailable callback start discovery.
     * isNetworkAvailableFirstTime makes networkAvailable skip one callback after each reset.
     * userSelectedGotoSetting records a trip to system settings for onResume to act on.
     */
    boolean isPressJoinBtn;
    boolean isNetworkAvailableFirstTime=true;
    boolean userSelectedGotoSetting;
    String password;
    /**
     * configureWifiSuccess is true between a successful post and the user's answer to the join
     * prompt; startConnecting does nothing while it is set.
     */
    boolean configureWifiSuccess=false;
    boolean isWifiConnected;
    /**
     * Selects the short first delay in start(); onResume sets it again so each return to the
     * screen polls quickly.
     */
    private boolean isTheFirstTime  = true;
    private Handler handler = new Handler();
    @BindView(R.id.root_layout)
    RelativeLayout rootLayout;
    @BindView(R.id.circleProgressBarContainer)
    RelativeLayout mCircleProgressBarContainer;
    @BindView(R.id.progressBarText)
    TextView mProgressBarText;
    /**
     * One wifi-list poll. The stop() afterwards drops any extra queued copy of this runnable. The
     * next poll is scheduled only from onRefreshingWifiFinished, whose call arrives later from the
     * main-thread scheduler.
     */
    private Runnable delayedCheckShoeboxWifi = () -> {
        checkShoeboxWifi();
        stop();
    };
    private ShoeboxSetupWifiAdapter shoeboxSetupWifiAdapter;
    private ShoeboxDiscoveryAdapter mListAdapter;
    /**
     * isRefreshingList is true while a wifi-list request is in flight. isNextRequest records a
     * Connect press made during that time, so onRefreshingWifiFinished can replay it.
     */
    private boolean isRefreshingList;
    private boolean isNextRequest;
    /**
     * Read from the launching intent in init. Whether it is null also picks the discovery wait and
     * decides whether getShoeboxConfigService throws.
     */
    private String shoeboxIpAddress;
    /**
     * mTotalProgressTime is elapsed progress in ms. mTheFirstTime makes the next startConnecting
     * reset it and show the progress view. mIsStopped is set by stopConnecting and read by
     * mRunnable and handleErrorFindShoebox.
     */
    private int mTotalProgressTime = 0;
    private boolean     mTheFirstTime      = true;
    private boolean     mIsStopped         = false;
    /**
     * One progress tick. startConnecting reposts it on mHandler every
     * PROGRESS_VALUE_CHANGING_INTERVAL ms until stopConnecting runs or the time limit passes.
     */
    private Runnable                       mRunnable            = ()->{
        if(mIsStopped) // Skip if connecting was stopped
            return;
        startConnecting();
    };

    private Handler                        mHandler             = new Handler();
    /**
     * Set by selectShoebox and passed to getShoeboxConfig when Connect is pressed in
     * STATE_SELECT_SHOEBOX.
     */
    private ShoeboxDiscoveryItem mSelectedItem;
    private int state;
    private BluetoothSetupService btConfigService;
    /**
     * Bound in onCreate. btConfigService stays null until onServiceConnected runs and again after
     * a disconnect; ensureDeviceIPAddress consults it only when it is non-null.
     */
    private ServiceConnection    btConfigServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            Timber.tag(TAG).d("btConfigServiceConnection.onServiceConnected():  Connected");
            BluetoothSetupService.BluetoothSetupServiceBinder binder = (BluetoothSetupService.BluetoothSetupServiceBinder) service;
            btConfigService = binder.getSerivce();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            Timber.tag(TAG).d("btConfigServiceConnection.onServiceDisconnected():  Disconnected");
            btConfigService = null;
        }
    };

    private BroadcastReceiver       bluetoothSetupServiceReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            BluetoothSetupService.State state = (BluetoothSetupService.State) intent.getSerializableExtra("new_state");
            Timber.tag(TAG).d("bluetoothSetupServiceReceiver.onReceive(..): Intent received, state=%s", state);

            switch (state)
            {
                case ERROR:
                case DISCONNECTED:
                    handleErrorFindShoebox();
                    break;
            }
        }
    };
    /**
     * Set when discovery emits any item, even one later skipped for still needing wifi; read on
     * completion to decide whether the search failed.
     */
    private boolean                        findShoeboxesFoundShoebox = false;

    /**
     * Schedules one wifi-list poll on handler: 100 ms after the first call since isTheFirstTime
     * was last set, 10 s otherwise. Repeated polling comes from onRefreshingWifiFinished calling
     * this after each request ends.
     */
    private void start(){
        Timber.tag(TAG).d("start():  Starting");
        if(isTheFirstTime) {
            isTheFirstTime = false;
            handler.postDelayed(delayedCheckShoeboxWifi, CHECKSHOEBOXWIFI_FIRST_TIME_DELAY);
        }else{
            handler.postDelayed(delayedCheckShoeboxWifi, REFRESH_TIME_INTERVAL);
        }
    }

    private void stop(){
        handler.removeCallbacks(delayedCheckShoeboxWifi);
    }

    /**
     * Advances the progress display by one tick and reposts itself. It returns at once while
     * configureWifiSuccess is set, so no ticks run while the join prompt awaits an answer.
     */
    private void startConnecting(){
        if(configureWifiSuccess)
            return;
        mIsStopped = false;
        if(mTheFirstTime){
            mTheFirstTime = false;
            mTotalProgressTime = 0;
            runOnUiThread(()->mCircleProgressBarContainer.setVisibility(View.VISIBLE));
        }
        mTotalProgressTime+=PROGRESS_VALUE_CHANGING_INTERVAL;
        // Past the limit, stopConnecting sets mIsStopped, which lets handleErrorFindShoebox give
        // up once retries are exhausted.
        if(mTotalProgressTime>MAX_LOADING_TIME_MILLISECOND){
            runOnUiThread(()->mCircleProgressBarContainer.setVisibility(View.GONE));
            stopConnecting();
            return;
        }

        // Percent of the 300000 ms limit, rounded: after 50 ticks the total is 150000, giving 100
        // * 150000 / 300000 = 50, shown as 50%.
        double percent = 100 * (double) mTotalProgressTime / (double) MAX_LOADING_TIME_MILLISECOND;
        int progressValue = (int) Math.round(percent);
        runOnUiThread(()->{
            mProgressBarText.setText(progressValue+"%");
        });
        mHandler.postDelayed(mRunnable, PROGRESS_VALUE_CHANGING_INTERVAL);
    }

    /**
     * Resetting mTheFirstTime makes the next startConnecting count from 0 again and re-show the
     * progress view.
     */
    private void stopConnecting(){
        Timber.tag(TAG).d("stopConnecting():  Stopping, setting flags and removing callback");
        mIsStopped = true;
        mTheFirstTime = true;
        mHandler.removeCallbacks(mRunnable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Binding completes asynchronously; until onServiceConnected runs, ensureDeviceIPAddress
        // relies on the wifi address alone.
        bindBluetoothSetupService();
        ActivityHistoryManagement.getInstance().add(getClass().getSimpleName(), this);
        setContentView(R.layout.activity_shoebox_setup_wifi);
        ButterKnife.bind(this);

        // Start the adapter
        shoeboxSetupWifiAdapter = new ShoeboxSetupWifiAdapter();
        // Picking a network only re-checks whether Connect may be enabled; the SSID is read from
        // the adapter when Connect is pressed.
        shoeboxSetupWifiAdapter.setOnItemClickListener((adapter, view, position) -> validate());

        LinearLayoutManager earnedKwiltLayoutManager = new LinearLayoutManager(this);
        wifiListRecycler.setLayoutManager(earnedKwiltLayoutManager);
        wifiListRecycler.setItemAnimator(new DefaultItemAnimator());
        wifiListRecycler.setHasFixedSize(true);
        wifiListRecycler.setAdapter(shoeboxSetupWifiAdapter);

        //Find Shoeboxes
        mListAdapter = new ShoeboxDiscoveryAdapter(this, mShoeboxList);
        // A tap passes isOnClick=true, which lets the user replace an automatically chosen
        // shoebox.
        mListAdapter.setOnItemClickListener((view, position) -> selectShoebox(mListAdapter.getItem(position), true));
        mListAdapter.setSelectedIndex(-1);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mShoeboxList.setLayoutManager(layoutManager);
        mShoeboxList.setHasFixedSize(true);
        mShoeboxList.setAdapter(mListAdapter);

        // Polling does not start here; onResume, which follows onCreate, calls start() while state
        // is STATE_INIT.
        state = STATE_INIT;
        init();
    }

    /**
     * Bind the Bluetooth setup service
     */
    private void bindBluetoothSetupService()
    {
        Timber.tag(TAG).d("bindBluetoothSetupService():  Binding");
        Intent intent = new Intent(this, BluetoothSetupService.class);
        bindService(intent, btConfigServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Runs on every edit, so Connect is enabled only while both a password and a network are
     * present.
     */
    @OnTextChanged(R.id.networkPasswordTxt)
    public void passwordChanged()
    {
        validate();
    }

    @OnClick(R.id.connectButton)
    public void onSelectNetwork()
    {
        Timber.tag(TAG).d("onSelectNetwork():  Invoked");
        hideSoftKeyboard();
        // While a wifi-list request is in flight the press is deferred. Connect is disabled, and
        // isNextRequest makes onRefreshingWifiFinished re-enable and click it once the request
        // ends.
        if (isRefreshingList) {
            mConnectButton.setEnabled(false);
            isNextRequest = true;
            return;
        }
        switch (state){
            case STATE_INIT:
                SSID = shoeboxSetupWifiAdapter.getSelectedItem();
                password = mPassword.getText().toString();
                if(SSID==null || password.isEmpty())
                    return;
                // Cancels the pending poll so the wifi list is not refreshed while the credentials
                // are posted.
                stop();

                // Run timer for the progress bar here
                connectShoeboxToWifi();
                break;
            case STATE_CHANGE_WIFI:
                // The flag prevents opening settings twice. It also tells onResume, on return, to
                // resume waiting and schedule discovery.
                if(!userSelectedGotoSetting){
                    userSelectedGotoSetting = true;
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    startActivity(intent);
                }
                break;
            case STATE_SELECT_SHOEBOX:
                // The selected shoebox's configuration decides which account step opens.
                getShoeboxConfig(mSelectedItem);
                break;

        }

    }

    public void hideSoftKeyboard()
    {
        // Hiding needs the focused view's window token, so nothing is done without focus.
        if (getCurrentFocus() != null)
        {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if(inputMethodManager != null)
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            else
                Timber.tag(TAG).w("hideSoftKeyboard():  inputMethodManager is null");
        }
    }

    private void init()
    {

        // The same extra key is used by goShoeboxPasswordConfigStep and goShoeboxVerificationStep
        // when passing the address on.
        shoeboxIpAddress = getIntent().getStringExtra("ShoeboxDiscoveryActivity.CURRENT_SHOEBOX_IP_ADDRESS");
        Timber.tag(TAG).d("init():  Shoebox IP Address=%s", shoeboxIpAddress);

        //hide loading
        showLoading(false);

        //Disable next button
        mConnectButton.setEnabled(false);


    }

    private void showLoading(boolean isShow)
    {
        mLoadingContainer.setVisibility(isShow ? View.VISIBLE : View.GONE);
        if (isShow) ((AnimationDrawable) mLoadingIcon.getBackground()).start();
        else ((AnimationDrawable) mLoadingIcon.getBackground()).stop();
    }


    /**
     * Enables Connect only when the password is non-empty and a network row is selected (index not
     * -1).
     */
    private void validate()
    {
        String         password      = mPassword.getText().toString();
        int            currentIndex  = shoeboxSetupWifiAdapter.getSelectedIndex();

        if(password.isEmpty() ||  currentIndex ==-1){
            mConnectButton.setEnabled(false);
        }else{
            mConnectButton.setEnabled(true);
        }

    }

    private ShoeboxConfigService getShoeboxConfigService()
    {

        // With a null shoeboxIpAddress this throws NotImplementedError, an unchecked error,
        // instead of returning a service.
        if(shoeboxIpAddress == null){
            throw new NotImplementedError("Legacy code");
        }else{
            return new ShoeboxConfigService();
        }

    }

    private void checkShoeboxWifi(){

        // If the phone has left the shoebox's network, ensureDeviceIPAddress has already stopped
        // polling and shown a dialog, so this returns without rescheduling.
        if(!ensureDeviceIPAddress()) {
            Timber.tag(TAG).d("checkShoeboxWifi():  ensureDeviceIPAddress=false.  Ending check.");
            return;
        }
        Timber.tag(TAG).d("checkShoeboxWifi():  Running.  shoeboxIpAddress=" + shoeboxIpAddress);
        isRefreshingList = true;
        //Fetch the shoebox's wifi list
        getShoeboxConfigService().checkShoeboxWifi(shoeboxIpAddress)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(shoeboxWifiResponse -> {

                    Timber.tag(TAG).d("checkShoeboxWifi():  shoeboxWifiResponse:  IP=%s, Response=%s", shoeboxIpAddress, shoeboxWifiResponse);

                      // The adapter gets the list on every response, and the progress view is
                      // hidden once at least one network is listed. Rescheduling happens only in
                      // the error and completion handlers.
                      shoeboxSetupWifiAdapter.updateSources(shoeboxWifiResponse.getData().getWifiList());
                    List<String> wifiList =shoeboxSetupWifiAdapter.getItems();
                    if(wifiList !=null && !wifiList.isEmpty())
                        mCircleProgressBarContainer.setVisibility(View.INVISIBLE);



                }, error -> {
                    Timber.tag(TAG).d(error, "checkShoeboxWifi():  shoeboxWifiResponse:  Error.  IP=%s", shoeboxIpAddress);

                    // Both the error and the completion handler end the refresh the same way, so a
                    // failed poll is retried after REFRESH_TIME_INTERVAL.
                    onRefreshingWifiFinished();

                }, () -> {
                    Timber.tag(TAG).d("checkShoeboxWifi():  shoeboxWifiResponse:  Complete.  IP=%s", shoeboxIpAddress);

                    onRefreshingWifiFinished();

                });

    }

    /**
     * Hides the form, names the selected network in the detail text and starts the progress ticks.
     */
    private void showWaitingConnecting(){
        mTitle.setText(R.string.step_2_shoebox_setup);
        mDetail.setVisibility(View.VISIBLE);
        mDetail.setText(Html.fromHtml(getString(R.string.connecting_your_new_shoebox_to, shoeboxSetupWifiAdapter.getSelectedItem())));
        wifiListRecycler.setVisibility(View.GONE);
        mPassword.setVisibility(View.INVISIBLE);
        mDescription.setVisibility(View.GONE);
        mConnectButton.setVisibility(View.INVISIBLE);
        mCircleProgressBarContainer.setVisibility(View.VISIBLE);
        //progress bar
        startConnecting();
    }

    /**
     * Undoes showWaitingConnecting so the user can choose and submit again, and stops the progress
     * ticks.
     */
    private void hideWaitingConnecting(){
        mDetail.setText(R.string.choose_wifi_desc);
        wifiListRecycler.setVisibility(View.VISIBLE);
        mPassword.setVisibility(View.VISIBLE);
        mConnectButton.setVisibility(View.VISIBLE);
        stopConnecting();
        mCircleProgressBarContainer.setVisibility(View.INVISIBLE);
    }

    private void connectShoeboxToWifi(){
        Timber.tag(TAG).d("connectShoeboxToWifi():  Invoked");
        if(!ensureDeviceIPAddress())
            return;
        // Setting STATE_WIFI_SUBMITTED before posting makes onResume leave the screen alone while
        // the result is pending.
        state = STATE_WIFI_SUBMITTED;
        showWaitingConnecting();

        getShoeboxConfigService().postShoeboxWifi(shoeboxIpAddress, new ShoeboxWifiPostBody(SSID, password))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(b -> {
                    Timber.tag(TAG).d("connectShoeboxToWifi():  Post shoebox wifi to %s, status=%s", shoeboxIpAddress, b);

                    // A true response means the shoebox accepted the credentials, so the phone is
                    // moved to the same network.
                    if(b){
                        configureWifiSuccess();
                    }else{
                        new AlertDialog.Builder(ShoeboxSetupWifiActivity.this)
                                .setTitle(getString(R.string.error))
                                .setMessage(getString(R.string.error_configure_wifi))
                                .show();
                        // The dialog does not block, so polling restarts and the form returns
                        // right away, ready for another Connect.
                        state = STATE_INIT;
                        start();
                        hideWaitingConnecting();
                    }
                }, e -> {
                    Timber.tag(TAG).d(e, "connectShoeboxToWifi():  Post shoebox wifi to %s, throwable caught", shoeboxIpAddress);

                    // Any exception whose class is in the java.net package is handled like a true
                    // response, so a connection error during the post still leads to joining the
                    // chosen network. Other errors return to the form and restart polling.
                    String packageName = e.getClass().getPackage().getName();
                    if(packageName.contains("java.net")){
                        configureWifiSuccess();
                    }else{
                        state = STATE_INIT;
                        start();
                        hideWaitingConnecting();
                    }

                }, () -> {});

    }

    /**
     * connectToKwiltShoeboxWifi returns false when no prompt is needed, including when the phone
     * is already on the SSID. True means a configuration was added, and the user must confirm
     * joining. Cancel leads to the failure screen, from which the user can switch networks in
     * settings.
     */
    private void configureWifiSuccess(){
        Timber.tag(TAG).d("configureWifiSuccess():  Invoked");
        configureWifiSuccess = true;
        boolean isWifiSettingRequired = connectToKwiltShoeboxWifi();
        if(!isWifiSettingRequired)
            onConfigureWifiSuccessUserAcknowledgement();
        else{
            showLoading(false);
            new AlertDialog.Builder(ShoeboxSetupWifiActivity.this)
                    .setMessage(Html.fromHtml(getString(R.string.kwilt_wants_to_join_wifi_network, SSID)))
                    .setPositiveButton(R.string.join, (dialog, which) -> onConfigureWifiSuccessUserAcknowledgement())
                    .setNegativeButton(R.string.cancel, (dialog, which) -> {
                        configureWifiSuccess = false;
                        isPressJoinBtn=false;
                        this.settingFailScreen();
                    }).show();
        }
    }

    /**
     * Clearing configureWifiSuccess and mTotalProgressTime restarts progress from zero. Setting
     * isPressJoinBtn lets a later matching networkAvailable callback start discovery. Here
     * discovery starts at once only if isWifiConnected is already true, as when
     * connectToKwiltShoeboxWifi found the phone already on that SSID.
     */
    private void onConfigureWifiSuccessUserAcknowledgement(){
        isPressJoinBtn = true;
        configureWifiSuccess = false;
        mTotalProgressTime = 0;
        startConnecting();
        if(isPressJoinBtn && isWifiConnected){
            goToDiscoveryStep();
        }else{
            Timber.tag(TAG).w("configureWifiSuccess():  Not going to discovery step.  isPressJoinBtn=%b, isWifiConnected=%b", isPressJoinBtn, isWifiConnected);
        }
    }

    /**
     * Returns true only after adding a WPA-PSK configuration and starting a connection to it. It
     * returns false when the WifiManager is missing or the phone is already on that SSID.
     */
    private boolean connectToKwiltShoeboxWifi(){

        WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(wifiManager ==null){
            Timber.tag(TAG).w("connectToKwiltShoeboxWifi():  wifiManager is null");
            settingFailScreen();
            return false;
        }
        // WifiInfo reports SSIDs wrapped in double quotes, so the chosen name is quoted before
        // comparing. For example, home becomes "home".
        String SSID = String.format("\"%s\"", this.SSID);
        String connectedSSID = wifiManager.getConnectionInfo().getSSID();
        if(connectedSSID.equals(SSID)) {
            Timber.tag(TAG).d("connectToKwiltShoeboxWifi():  Already connected to correct wifi network.");
            onConnectedToCorrectWifiNetwork();
            return false;
        }

        WifiConfiguration conf = new WifiConfiguration();
        conf.SSID = SSID;

        // WifiConfiguration takes an ASCII passphrase as a quoted string, hence the same quoting
        // as the SSID.
        conf.preSharedKey = String.format("\"%s\"", password);
        conf.priority = 100000;
        conf.allowedKeyManagement.clear();
        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

        wifiManager.addNetwork(conf);
        wifiManager.saveConfiguration();
        Timber.tag(TAG).d("connectToKwiltShoeboxWifi():  Saved wifi configuration: %s", conf);
        doConnectionConfiguration();
        return true;
    }

    /**
     * Finds the first configured network whose SSID equals the quoted SSID. It disconnects,
     * enables that network with the others disabled, and reconnects. If no entry matches nothing
     * happens; a null list shows the failure screen.
     */
    private void doConnectionConfiguration()
    {
        WifiManager wifiManager = (WifiManager)this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(wifiManager ==null){
            Timber.tag(TAG).w("doConnectionConfiguration():  wifiManager is null");
            settingFailScreen();
            return;
        }

        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        if(list !=null){

            for( WifiConfiguration i : list ) {
                if (i.SSID != null && i.SSID.equals("\"" + SSID + "\"")) {
                    wifiManager.disconnect();
                    wifiManager.enableNetwork(i.networkId, true);
                    Timber.tag(TAG).d("doConnectionConfiguration():  Connecting to network id %d", i.networkId);
                    wifiManager.reconnect();
                    break;
                }
            }

        }else{
            Timber.tag(TAG).w("doConnectionConfiguration():  Wifi configuration list null.  Adapter disabled?");
            settingFailScreen();
        }

    }

    @OnClick(R.id.cancelButton)
    public void cancel()
    {
        onBackPressed();
    }

    @Override
    public void onBackPressed()
    {
        // Every exit reports RESULT_OK with an empty intent: Cancel, the lost-connection dialog
        // and a finished account step.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    private void goToDiscoveryStep(){

        // Waits 30 s when shoeboxIpAddress is null and 60 s otherwise, then runs findShoeboxes on
        // the main thread.
        long waitingTime = shoeboxIpAddress==null? DISCOVERY_STEP_WAIT_FOR_BLUETOOTHMODE:DISCOVERY_STEP_WAIT_FOR_WIFIMODE;
        Timber.tag(TAG).d("goToDiscoveryStep():  Waiting for %d Seconds", waitingTime);
        Observable.just(true).delay(waitingTime, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io()) // subscribe on bg, shoebox service will subscribe on io
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext( b ->{
                    findShoeboxes();
                }).subscribe();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // A fresh receiver is registered on each resume and unregistered in onPause, so network
        // callbacks arrive only while the screen is in front.
        networkStateReceiver = new NetworkStateReceiver();
        networkStateReceiver.addListener(this);
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        if(userSelectedGotoSetting) {
            // Back from system wifi settings: progress restarts from zero and discovery is
            // scheduled without checking which network the phone is on.
            userSelectedGotoSetting = false;
            mTotalProgressTime = 0;
            showWaitingConnecting();
            goToDiscoveryStep();
        }else{
            // While the wifi post or network switch is pending, resuming changes nothing.
            if(state==STATE_WIFI_SUBMITTED)
                return;
            isTheFirstTime=true;
            // Any other state, such as STATE_SELECT_SHOEBOX on return from the account step, shows
            // the failure screen. In STATE_INIT the progress view stays up until a list arrives,
            // and polling restarts.
            if(state != STATE_INIT) {
                settingFailScreen();
            }else {
                List<String> items =shoeboxSetupWifiAdapter.getItems();
                if (items== null || items.isEmpty()){
                    mCircleProgressBarContainer.setVisibility(View.VISIBLE);
                }
                start();
            }
        }

    }
    @Override
    protected void onPause(){
        super.onPause();
        // Stops polling while the screen is hidden; onResume restarts it.
        stop();

         unregisterReceiver(networkStateReceiver);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // 9090 is the request code used by both account-step launches; RESULT_OK from there closes
        // this screen too.
        if (requestCode == 9090) {
            if (resultCode == RESULT_OK ) {
                // shoebox account setup finished, so close this screen
                onBackPressed();

            }
        }
    }

    public void onRefreshingWifiFinished(){
        // On the failure screen this returns without rescheduling, which ends polling there.
        if(state==STATE_CHANGE_WIFI)
            return;
        isRefreshingList = false;
        if(isNextRequest){
            isNextRequest = false;
            mConnectButton.setEnabled(true);
            // performClick re-enters onSelectNetwork, this time with isRefreshingList false.
            mConnectButton.performClick();
        }else{
            start();
        }
    }

    /**
     * Convert an integer IP address to a String
     *
     * @param addr the IP address as an integer
     * @return an IP address in String format
     */
    private String ipAddressToString(int addr)
    {
        if (addr == 0) return "0.0.0.0";
        boolean bigendian = ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN);
        if (!bigendian)addr = Integer.reverseBytes(addr);
        byte[] addressBytes = BigInteger.valueOf(addr).toByteArray();
        String address = "";
        try {
            InetAddress inetAddress = InetAddress.getByAddress(addressBytes);
            address = inetAddress.getHostAddress();
        }
        catch (UnknownHostException e) {
            Timber.tag(TAG).e(e, "ensureDeviceIPAddress():  Error converting IP address to string.  Returning empty string.");
        }
        return address;
    }

    /**
     * Ensures that this device is in the IP address range of the Shoebox
     */
    private Boolean ensureDeviceIPAddress()
    {
        try
        {
            // The phone counts as connected if the Bluetooth setup service reports
            // CONNECTION_TESTED, or if its wifi address starts with a shoebox prefix. Failing
            // both, polling stops, a dialog offers OK to close the screen, and false is returned.
            // An exception also returns false, without the dialog.
            boolean isShoeboxAddressFound = false;
            if (btConfigService != null)
            {
                if (btConfigService.getState() == BluetoothSetupService.State.CONNECTION_TESTED)
                {
                    if (shoeboxIpAddress != null)
                    {
                        Timber.tag(TAG).w("ensureDeviceIPAddress():  Bluetooth connected, but shoebox IP Address is not null!");
                    }

                    isShoeboxAddressFound = true;
                }
            }

            if (!isShoeboxAddressFound)
            {
                WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null)
                {
                    int ipAddressInt = wifiManager.getConnectionInfo().getIpAddress();
                    Timber.tag(TAG).w("ensureDeviceIPAddress():  wifiManager.getConnectionInfo().getIpAddress() = %d", ipAddressInt);
                    String ipAddress = ipAddressToString(ipAddressInt);

                    isShoeboxAddressFound = ipAddress.startsWith(SHOEBOX_SUBNET_AP)
                            || ipAddress.startsWith(SHOEBOX_SUBNET_BT);
                }
                else
                {
                    Timber.tag(TAG).w("ensureDeviceIPAddress():  wifiManager is null.");
                }
            }

            if (!isShoeboxAddressFound)
            {
                stop();

                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.error))
                        .setMessage(getString(R.string.lost_connection_to_shoebox))
                        .setPositiveButton(R.string.OK, (dialog, which) -> onBackPressed())
                        .show();

                return false;
            }
        }
        catch (Exception e)
        {
            Timber.tag(TAG).w(e, "ensureDeviceIPAddress():  Exception thrown, logging.");

            return false;
        }

        return true;
    }

    void settingFailScreen()
    {

        // STATE_CHANGE_WIFI makes Connect, relabelled, open system wifi settings. It also stops
        // onRefreshingWifiFinished from rescheduling, and makes onResume show this screen again.
        state = STATE_CHANGE_WIFI;
        mTitle.setText(R.string.oops_something_went_wrong);
        mDetail.setVisibility(View.GONE);
        //Set wifi name
        mDescription.setVisibility(View.VISIBLE);
        mDescription.setText(Html.fromHtml(getString(R.string.tap_go_to_setting_wifi, SSID)));
        mConnectButton.setVisibility(View.VISIBLE);
        mConnectButton.setText(R.string.go_to_settings);
        mCircleProgressBarContainer.setVisibility(View.INVISIBLE);
    }

    @Override
    public void networkAvailable()
    {
        // One callback is skipped after each reset of isNetworkAvailableFirstTime, which is true
        // initially and after each match. Later callbacks compare the current SSID, quoted as
        // WifiInfo reports it, with the chosen one.
        if(isNetworkAvailableFirstTime){
            Timber.tag(TAG).d("networkAvailable():  isNetworkAvailableFirstTime.");
            isNetworkAvailableFirstTime = false;
        }else{
            WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if(wifiManager ==null){
                Timber.tag(TAG).w("networkAvailable():  wifiManager is null.");
                settingFailScreen();
                return;
            }

             String SSID = String.format("\"%s\"", this.SSID);
            String connectedSSID = wifiManager.getConnectionInfo().getSSID();
            if(connectedSSID.equals(SSID)) {
                Timber.tag(TAG).d("networkAvailable():  SSID matches %s.  isPressJoinBtn=%b", this.SSID, isPressJoinBtn);
                onConnectedToCorrectWifiNetwork();
            }else{
                Timber.tag(TAG).d("networkAvailable():  SSID does not match:  %s != %s.", connectedSSID, this.SSID);
                isWifiConnected = false;
            }
        }
    }

    private void onConnectedToCorrectWifiNetwork(){
        isNetworkAvailableFirstTime=true;
        // Discovery starts here only if the user has already accepted joining; otherwise
        // isWifiConnected lets onConfigureWifiSuccessUserAcknowledgement start it.
        isWifiConnected = true;
        if(isPressJoinBtn)
            goToDiscoveryStep();
    }

    @Override
    public void networkUnavailable()
    {

    }

    /**
     * Rebuilds the list from scratch. Each discovered item goes through two requests: its wifi
     * state, then its configuration if it no longer needs wifi. An item with an admin is marked
     * configured and left out if already added; every other such item is added and offered to
     * selectShoebox. Any failure, or completing with nothing discovered, goes to
     * handleErrorFindShoebox.
     */
    private void findShoeboxes()
    {
        Timber.tag(TAG).d("findShoeboxes():  Finding shoeboxes");

        //first clean up all view first
        mListAdapter.clear();
        //Find shoebox
        findShoeboxesFoundShoebox = false;

        new DetectMediaConnectDevices().findShoeboxs()
                .subscribeOn(Schedulers.io()) // subscribe on bg, shoebox service will subscribe on io
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(shoeboxDiscoveryItem -> { // this is for each discovered shoebox

                    Timber.tag(TAG).d("findShoeboxes():  Shoebox discover item: %s", shoeboxDiscoveryItem);

                    String ipAddress = shoeboxDiscoveryItem.getIpAddress();
                    // Reset so an item counts as configured only if this run finds an admin.
                    shoeboxDiscoveryItem.setConfigured(false);
                    findShoeboxesFoundShoebox = true;
                    // Check the wifi state of each discovered shoebox
                    new ShoeboxConfigService().checkShoeboxWifi(ipAddress)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(shoeboxWifiResponse -> {
                                        Timber.tag(TAG).d("findShoeboxes():  Shoebox %s wifi response: %s", ipAddress, shoeboxWifiResponse);
                                        // Skip any shoeboxes that are still asking for wifi
                                        if (!shoeboxWifiResponse.getData().getNeedsWifi())
                                            new ShoeboxConfigService().getShoeboxConfig(ipAddress)
                                                    .subscribeOn(Schedulers.io())
                                                    .observeOn(AndroidSchedulers.mainThread())
                                                    .subscribe(shoeboxConfigResponse -> {
                                                        Timber.tag(TAG).d("findShoeboxes():  Shoebox %s config response: %s", ipAddress, shoeboxConfigResponse);
                                                        boolean hasAdmin = shoeboxConfigResponse.getConfiguration().isHasAdmin();
                                                        // a shoebox with an admin counts as configured
                                                        if (hasAdmin)
                                                            shoeboxDiscoveryItem.setConfigured(true);

                                                        // skip shoeboxes that have an admin and are already added
                                                        if (hasAdmin && shoeboxDiscoveryItem.isAdded()) {
                                                            Timber.tag(TAG).d("findShoeboxes():  Shoebox item is already added");
                                                            // Do nothing, shoebox already added
                                                        } else {
                                                            mListAdapter.addItem(shoeboxDiscoveryItem);
                                                            // Only the first shoebox found gets selected automatically
                                                            selectShoebox(shoeboxDiscoveryItem, false);
                                                        }

                                                    }, throwable -> {
                                                        Timber.tag(TAG).w(throwable, "findShoeboxes():  Exception on ShoeboxConfigService step");
                                                        handleErrorFindShoebox();
                                                    }, () -> {

                                                    });
                                    }, throwable -> {
                                     Timber.tag(TAG).w(throwable, "findShoeboxes():  Exception on ShoeboxWifiResponse step");
                                     handleErrorFindShoebox();
                            }, () -> {

                                Timber.tag(TAG).d("findShoeboxes():  Get shoebox config completed for IP=%s.", ipAddress);

                            });
                }, throwable -> {

                    Timber.tag(TAG).w(throwable, "findShoeboxes():  Exception on ShoeboxDiscoveryItem step");
                    handleErrorFindShoebox();

                }, () ->  {

                    Timber.tag(TAG).d("findShoeboxes():  Detect media connect devices completed.  Found shoebox? %b", findShoeboxesFoundShoebox);
                    if (!findShoeboxesFoundShoebox)
                        handleErrorFindShoebox();
                });
    }

    void handleErrorFindShoebox(){
        Timber.tag(TAG).i("handleErrorFindShoebox():  Invoked");
        // With any shoebox listed, errors are ignored. With an empty list it counts a retry and
        // searches again until retryTimes reaches MAX_RETRY_TIMES and mIsStopped is true; only
        // then does it show the failure screen. After 8 retries with progress still running, the
        // next error still triggers another search.
        if (mListAdapter.getItemCount() != 0 || (retryTimes >= MAX_RETRY_TIMES && mIsStopped))
        {
            if (mListAdapter.getItemCount() == 0)
            {
                settingFailScreen();
            }
        }
        else
        {
            retryTimes++;
            findShoeboxes();
        }
    }

    private void selectShoebox(ShoeboxDiscoveryItem shoeboxDiscoveryItem, boolean isOnClick)
    {
        Timber.tag(TAG).d("selectShoebox(..):  Invoked.  ShoeboxDiscoveryItem=%s, onClick=%b", shoeboxDiscoveryItem, isOnClick);
        // Ignores an item that is both added and configured. It also ignores automatic selections
        // once any shoebox is selected.
        if (shoeboxDiscoveryItem.isAdded() && shoeboxDiscoveryItem.isConfigured() || (!isOnClick && mSelectedItem != null) )
        {
            Timber.tag(TAG).d("selectShoebox(..):  Error, item.isAdded()=%b, item.isConfigured()=%b, onClick=%b, mSelectedItem=%s", shoeboxDiscoveryItem.isAdded(), shoeboxDiscoveryItem.isConfigured(), isOnClick, mSelectedItem);
            return;
        }

        state = STATE_SELECT_SHOEBOX;
        // Stops wifi polling, since the screen now waits for the user to confirm a shoebox.
        stop();
        mShoeboxList.setVisibility(View.VISIBLE);
        mCircleProgressBarContainer.setVisibility(View.GONE);
        mDetail.setVisibility(View.INVISIBLE);
        mDescription.setVisibility(View.VISIBLE);
        mDescription.setText(R.string.select_shoebox_from_list_below);
        mConnectButton.setVisibility(View.VISIBLE);
        mConnectButton.setText(R.string.next);

        // The index comes from a list lookup, so the item must already be in the adapter, which
        // findShoeboxes ensures by adding it first.
        int index = mListAdapter.getItems().indexOf(shoeboxDiscoveryItem);
        mSelectedItem =  mListAdapter.setSelectedIndex(index);
    }

        /**
         * Fetches the shoebox configuration and continues with password setup
         * or verification depending on whether the shoebox has an admin
         */
        private void getShoeboxConfig(ShoeboxDiscoveryItem shoeboxDiscoveryItem)
        {
            new ShoeboxConfigService().getShoeboxConfig(shoeboxDiscoveryItem.getIpAddress())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> {
                        // Request errors are ignored, leaving the screen in STATE_SELECT_SHOEBOX
                        // so Connect can be pressed again.
                        if(!response.getConfiguration().isHasAdmin()){
                            goShoeboxPasswordConfigStep(shoeboxDiscoveryItem);
                        }else{
                            goShoeboxVerificationStep(shoeboxDiscoveryItem);

                        }
                    }, throwable -> {
                    }, () ->
                    {
                    });

    }

    /**
     * Both account-step launches pass the address and title under the same keys with request code
     * 9090. Only the verification step adds SHOEBOX_HAS_ADMIN=true.
     */
    public void goShoeboxPasswordConfigStep(ShoeboxDiscoveryItem shoeboxDiscoveryItem){

        Intent intent = new Intent(this, ShoeboxSetupAccountActivity.class);
        intent.putExtra("ShoeboxDiscoveryActivity.CURRENT_SHOEBOX_IP_ADDRESS", shoeboxDiscoveryItem.getIpAddress());
        String title = shoeboxDiscoveryItem.getTitle();
        intent.putExtra("ShoeboxDiscoveryActivity.CURRENT_SHOEBOX_NAME", title);
        startActivityForResult(intent, 9090);

    }

    public void goShoeboxVerificationStep(ShoeboxDiscoveryItem shoeboxDiscoveryItem){

        Intent intent = new Intent(this, ShoeboxSetupAccountActivity.class);
        intent.putExtra("ShoeboxDiscoveryActivity.CURRENT_SHOEBOX_IP_ADDRESS", shoeboxDiscoveryItem.getIpAddress());
        String title = shoeboxDiscoveryItem.getTitle();
        intent.putExtra("ShoeboxDiscoveryActivity.CURRENT_SHOEBOX_NAME", title);
        intent.putExtra("ShoeboxDiscoveryActivity.SHOEBOX_HAS_ADMIN", true);
        startActivityForResult(intent, 9090);

    }


}
