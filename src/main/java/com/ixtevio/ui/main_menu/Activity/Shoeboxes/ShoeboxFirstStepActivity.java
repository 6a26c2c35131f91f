/*
 * Walks the user through finding a new shoebox and getting the phone onto it, first over the local
 * network and then over Bluetooth or the device's own open Wi-Fi access point. After a notice
 * dialog, step one runs a discovery that checks each found device's Wi-Fi state and config, and on
 * completion, error or a 5 s timeout it falls back to step two, which probes URLs from a second
 * discovery. A device without an admin leads to account setup. Otherwise the user is asked to join
 * a wireless network, which prefers a tested Bluetooth link and else connects to the temporary
 * access point and waits for network callbacks to confirm the SSID. A one-second progress loop,
 * shared mode flags and the 9090 request code tie these paths together, and a successful child
 * screen closes this one.
 */
package com.ixtevio.ui.main_menu.Activity.Shoeboxes;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ixtevio.helpers.ActivityHistoryManagement;
import com.ixtevio.kwiltkit.domain.DetectDevice;
import com.ixtevio.kwiltkit.domain.DetectMediaConnectDevices;
import com.ixtevio.kwiltkit.domain.GetMediaConnectDeviceInformation;
import com.ixtevio.kwiltkit.domain.GetShoeboxConfig;
import com.ixtevio.kwiltkit.domain.GetShoeboxWifi;
import com.ixtevio.kwiltkit.domain.ShoeboxConfigService;
import com.ixtevio.kwiltkit.domain.ShoeboxDiscoveryItem;
import com.ixtevio.kwiltkit.util.NetworkStateReceiver;
import com.ixtevio.sample.R;
import com.ixtevio.services.BluetoothSetupService;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Completable;
import rx.Emitter;
import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Listens for connectivity changes through NetworkStateReceiver; those callbacks drive the
 * temporary access point path and are ignored in Bluetooth mode.
 */
public class ShoeboxFirstStepActivity extends AppCompatActivity implements NetworkStateReceiver.NetworkStateReceiverListener {

    static final String TAG = ShoeboxFirstStepActivity.class.getSimpleName();

    /**
     * Both this legacy SSID and KWILT_SHOEBOX_SSID count as a shoebox access point in
     * compareSSIDToKwilt, but only KWILT_SHOEBOX_SSID is used when a network configuration is
     * created.
     */
    static final String OLD_SHOEBOX_SSID = "Kwilt Shoebox";
    static final String KWILT_SHOEBOX_SSID = "Kwilt";

    /**
     * start() adds PROGRESS_VALUE_CHANGING_INTERVAL to the elapsed time on each tick and maps it
     * onto 0..MAX_PROGRESS_VALUE against MAX_LOADING_TIME_MILLISECOND, so the bar reaches 100%
     * after 60 one-second ticks.
     */
    private static final int MAX_PROGRESS_VALUE = 100;
    private static final int PROGRESS_VALUE_CHANGING_INTERVAL = 1000; //milisecond
    private static final int MAX_LOADING_TIME_MILLISECOND = 60000;
    /**
     * Counted in seconds, as retryWirelessSetupStep passes TimeUnit.SECONDS with it.
     */
    private static final long RETRY_WIRELESS_SETUP_STEP_DELAY = 2;
    /**
     * Upper bound for countConnections in networkAvailable; once it is reached with no notice
     * dialog open, the wrong-network retries stop and an error dialog is shown.
     */
    private static final int RECONNECT_TIMES = 20;

    @BindView(R.id.detail)
    TextView mDetail;

    @BindView(R.id.description)
    TextView mDescription;

    @BindView(R.id.circleProgressBarContainer)
    RelativeLayout mCircleProgressBarContainer;

    @BindView(R.id.progressBarText)
    TextView mProgressBarText;

    @BindView(R.id.root_layout)
    LinearLayout rootLayout;

    @BindView(R.id.goToSettingBtn)
    AppCompatButton goToSettingBtn;

    @BindView(R.id.cancelButton)
    AppCompatButton cancelButton;
    /**
     * Set when the user is sent to the system Wi-Fi settings; the next beginWirelessOption clears
     * it and skips the join dialog.
     */
    boolean isSettingWifi;

    /**
     * True once setup has moved towards the wireless setup screen; it suppresses the join dialog
     * and the Join button's action.
     */
    boolean isConnectedShoebox;

    /**
     * Records that the user pressed Join, which already started the progress loop, so
     * configureGuiForShoeboxSetupWifiActivity does not restart it.
     */
    boolean isPressJoinBtn;
    /**
     * Set by stop() and cleared by start(). The retry timer, the progress runnable and
     * connectToTemporaryKwiltAccessPoint check it, and the error dialogs show only while it is
     * true.
     */
    private boolean mIsStopped = false;
    WifiManager wifiManager;
    NetworkStateReceiver networkStateReceiver;
    AlertDialog alertDialog;
    private ConnectivityManager connectivityManager;
    /**
     * Keeps error dialogs from stacking; handleErrorFindShoebox clears it when its OK button is
     * pressed, while the Wi-Fi error dialog finishes the screen instead.
     */
    private boolean showDialog = false;

    /**
     * Milliseconds of progress counted so far; reset to zero on the first tick after stop().
     */
    private int mTotalProgressTime = 0;
    /**
     * Number of reconnect attempts to the temporary access point made while the notice dialog was
     * not visible.
     */
    private int countConnections = 0;
    /**
     * True while the notice or permission dialog is up; its dismiss listener clears it, after
     * which onResume restarts step one.
     */
    boolean notif5MinuteVisible = true;
    /**
     * True while setup uses the Bluetooth service; network callbacks, step one and the access
     * point connection all return early in this mode.
     */
    boolean isInBluetoothConnectionMode = false;
    /**
     * True between setting up the access point configuration and the network callback that
     * confirms, rejects or gives up on it.
     */
    private boolean isInWifiTemporaryConnectionMode = false;

    /**
     * Once bound, keeps the service from the binder and starts scanning; startBluetoothScan
     * depends on both fields set here.
     */
    private ServiceConnection btConfigServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            btConfigService = ((BluetoothSetupService.BluetoothSetupServiceBinder) iBinder).getSerivce();
            btConfigServiceBound = true;

            startBluetoothScan();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            btConfigServiceBound = false;
            btConfigService = null;
        }
    };

    private BluetoothSetupService btConfigService;
    private boolean btConfigServiceBound;

    /**
     * Receives state broadcasts from the Bluetooth setup service through LocalBroadcastManager,
     * only while the screen is resumed.
     */
    private BroadcastReceiver bluetoothSetupServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothSetupService.State newState = (BluetoothSetupService.State) intent.getSerializableExtra("new_state");
            Timber.tag(TAG).d("bluetoothSetupServiceReceiver.onReceive(..): Intent received, state=%s", newState);

            switch (newState) {
                case ERROR:
                    // stop() runs first so that mIsStopped is true, which
                    // handleErrorFindShoeboxWifi requires before it shows its dialog.
                    stop();
                    handleErrorFindShoeboxWifi();
                    break;
                // A tested connection is picked up through btConfigService.getState() when the
                // wireless step runs, so nothing happens here.
                case CONNECTION_TESTED:
                    break;
                case DISCONNECTED:
                    if (isInBluetoothConnectionMode) {
                        startBluetoothScan();
                    }
                    // Falling through on purpose
                default:
                    // Any other state, including DISCONNECTED after its rescan, re-runs the
                    // wireless step while in Bluetooth mode, which checks again which path is
                    // available.
                    if (isInBluetoothConnectionMode) {
                        beginShoeboxWirelessSetupStep();
                    }
                    break;
            }
        }
    };

    /**
     * Keeps beginWirelessOption from opening a second join dialog while one is shown.
     */
    private boolean inChooseWiFiOptionDialog = false;
    /**
     * The running step one discovery; the timeout runnable and the result handler unsubscribe it.
     */
    private Subscription detectMCSubscription = null;

    /**
     * Set once step one has handed over to step two; a step one result seen with it set goes to
     * step two instead of account setup.
     */
    private boolean canceled = false;

    private Handler cancelHandler = new Handler();
    /**
     * Posted 5 s after step one starts. It moves on to step two only if the discovery is still
     * subscribed, since the result, error and completion handlers remove it and go to step two
     * themselves.
     */
    private Runnable cancelRunnable = () -> {
        Timber.tag(TAG).d("cancelRunnable.run():  Running cancel runnable.");
        if (null != detectMCSubscription && !detectMCSubscription.isUnsubscribed()) {
            detectMCSubscription.unsubscribe();
            canceled = true;
            findShoeboxesStepTwo();
        } else {
            Timber.tag(TAG).d("cancelRunnable.run():  Not going to step two.  detectMSSubscription=%s", detectMCSubscription);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this screen with the shared history helper under its simple class name.
        ActivityHistoryManagement.getInstance().add(getClass().getSimpleName(), this);

        setContentView(R.layout.activity_new_shoebox_first_step);

        ButterKnife.bind(this);

        wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivityManager
                = (ConnectivityManager) this.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // With Bluetooth support and permissions, the service is bound before the notice. Without
        // permissions, the request dialog comes first and onRequestPermissionsResult shows the
        // notice. Without Bluetooth support, only the notice is shown.
        if (BluetoothSetupService.isBluetoothAPISupportAvailable()) {
            if (BluetoothSetupService.hasRequiredPermissions(this.getApplicationContext())) {
                bindBluetoothSetupService();
                doNotifyFiveMinutes();
            } else {
                doLocationPermissionRequest();
            }
        } else {
            doNotifyFiveMinutes();
        }

    }

    /**
     * Explains why location permission is needed, then asks for the Bluetooth service's required
     * permissions with request code 0; the answer arrives in onRequestPermissionsResult.
     */
    private void doLocationPermissionRequest() {
        notif5MinuteVisible = true;

        alertDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.ask_location_permissions_required_for_wireless_search)
                .setPositiveButton(R.string.btn_got_it, (dialog, which) -> {
                    ActivityCompat.requestPermissions(this,
                            BluetoothSetupService.getRequiredPermissions(),
                            0);
                })
                .setOnDismissListener(dialog -> notif5MinuteVisible = false)
                .show();
    }

    /**
     * Shows the notice that setup takes a while; Got it starts step one, and any dismissal,
     * including the one in onPause, clears notif5MinuteVisible so that onResume starts step one
     * instead.
     */
    private void doNotifyFiveMinutes() {
        notif5MinuteVisible = true;

        alertDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.before_start_desc)
                .setPositiveButton(R.string.btn_got_it, (dialog, which) -> {
                    this.findShoeboxesStepOne();
                })
                .setOnDismissListener(dialog -> notif5MinuteVisible = false)
                .show();
    }

    /**
     * Returns without scanning until the service connection has delivered the service; the
     * connection callback calls this again when binding finishes.
     */
    private void startBluetoothScan() {
        Timber.tag(TAG).d("startBluetoothScan():  Starting bluetooth scan");
        if (!btConfigServiceBound || btConfigService == null) {
            Timber.tag(TAG).d("startBluetoothScan():  Config service not bound, returning");
            return;
        }

        btConfigService.start();
    }

    /**
     * Builds a debug line such as "onRequestPermissionsResult:  a=GRANTED b=EMPTY ", pairing each
     * permission with the result at the same index; EMPTY marks a permission with no result.
     */
    private void requestPermissionsResultToString(String[] permissions, int[] grantResults) {
        StringBuilder sb = new StringBuilder("onRequestPermissionsResult:  ");
        if (null == permissions || null == grantResults) {
            sb.append("Permissions/results are null");
        } else {
            for (int i = 0; i < permissions.length; i++) {
                sb.append(permissions[i]);
                sb.append("=");

                if (i < grantResults.length) {
                    switch (grantResults[i]) {
                        case PackageManager.PERMISSION_DENIED:
                            sb.append("DENIED");
                            break;
                        case PackageManager.PERMISSION_GRANTED:
                            sb.append("GRANTED");
                            break;
                        default:
                            sb.append("UNKNOWN");
                            break;
                    }
                } else {
                    sb.append("EMPTY");
                }

                sb.append(" ");
            }
        }

        Timber.tag(TAG).d(sb.toString());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Counts as granted only when there is one result per permission and every result is
        // PERMISSION_GRANTED; the non-short-circuit & checks every result but gives the same
        // answer as &&.
        boolean allGranted = grantResults.length == permissions.length;
        for (int result : grantResults) {
            allGranted = allGranted & result == PackageManager.PERMISSION_GRANTED;
        }

        if (allGranted) {
            bindBluetoothSetupService();
        }

        // The notice is shown whether or not permission was granted, so without it setup continues
        // with network discovery and the Wi-Fi access point only.
        doNotifyFiveMinutes();
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed; btConfigServiceConnection receives the
     * binder.
     */
    private void bindBluetoothSetupService() {
        bindService(new Intent(this, BluetoothSetupService.class),
                btConfigServiceConnection,
                Service.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new receiver is made on every resume and unregistered in onPause, so each registration
        // is paired with one removal.
        networkStateReceiver = new NetworkStateReceiver();
        networkStateReceiver.addListener(this);
        this.registerReceiver(networkStateReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Only broadcasts with this action reach bluetoothSetupServiceReceiver.
        LocalBroadcastManager.getInstance(this.getApplicationContext())
                .registerReceiver(bluetoothSetupServiceReceiver,
                        new IntentFilter("com.ixtevio.services.BluetoothSetupService.STATE_CHANGED"));

        // Right after onCreate the notice is still up, so discovery waits for its button; on later
        // resumes with no notice showing, discovery starts again.
        if (!notif5MinuteVisible) {
            this.findShoeboxesStepOne();
        }
    }

    /**
     * Entered when discovery finds no device that needs account setup; it asks the user whether to
     * join the shoebox's wireless network.
     */
    private void beginWirelessOption() {
        if (inChooseWiFiOptionDialog) {
            Timber.tag(TAG).d("beginWirelessOption():  In wifi option dialog, returning.");
            return;
        }

        mCircleProgressBarContainer.setVisibility(View.GONE);
        mProgressBarText.setVisibility(View.VISIBLE);
        // These two checks only feed the log warning below; the actual path is chosen again in
        // beginShoeboxWirelessSetupStep.
        boolean wifiAvailable = isKwiltWifiAvailable();

        boolean btAvailable = null != btConfigService
                && btConfigService.getState() == BluetoothSetupService.State.CONNECTION_TESTED;

        // A disconnected Bluetooth service is told to scan again, so it may be ready by the time
        // the user presses Join.
        if (null != btConfigService
                && btConfigService.getState() == BluetoothSetupService.State.DISCONNECTED) {
            startBluetoothScan();
        }

        if (!wifiAvailable && !btAvailable) {
            Timber.tag(TAG).w("beginWirelessOption():  No wireless interfaces detected, carrying on...");
        }

        // Returning from the system Wi-Fi settings: the dialog is skipped, and the next start()
        // begins the progress from zero.
        if (isSettingWifi) {
            isSettingWifi = false;
            mTheFirstTime = true;
        } else if (!isConnectedShoebox && !isFinishing()) {
            inChooseWiFiOptionDialog = true;
            alertDialog = new AlertDialog.Builder(ShoeboxFirstStepActivity.this)
                    .setMessage(R.string.kwilt_wants_to_join_wireless_network_shoebox)
                    .setPositiveButton(R.string.join, (dialog, which) -> {
                        isPressJoinBtn = true;
                        inChooseWiFiOptionDialog = false;
                        // Join starts the progress loop and picks a wireless path, unless setup
                        // already moved on while the dialog was open.
                        if (!isConnectedShoebox) {
                            ShoeboxFirstStepActivity.this.start();
                            beginShoeboxWirelessSetupStep();
                        }
                    })
                    .setNegativeButton(R.string.cancel, (dialog, which) -> {
                        // Cancel falls back to the manual instructions with the settings button.
                        mCircleProgressBarContainer.setVisibility(View.GONE);
                        failConnectShoeboxWifi();
                    })
                    .setOnDismissListener(dialog -> inChooseWiFiOptionDialog = false)
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * First discovery pass; falls back to step two when it completes or times out.
     */
    private void findShoeboxesStepOne() {
        if (isInBluetoothConnectionMode) {
            Timber.tag(TAG).w("findShoeboxesStepOne():  In bluetooth connection mode.  Ignoring.");
            return;
        }

        Timber.tag(TAG).d("findShoeboxesStepOne(): Starting.");
        mCircleProgressBarContainer.setVisibility(View.VISIBLE);
        mProgressBarText.setVisibility(View.GONE);

        // A previous discovery is dropped so that only one step one result stream is live.
        if (null != detectMCSubscription && !detectMCSubscription.isUnsubscribed()) {
            detectMCSubscription.unsubscribe();
        }

        // Each discovered item is checked for its Wi-Fi need, then its config is fetched and
        // emitted as a pair of config response and item.
        detectMCSubscription = new DetectMediaConnectDevices().findShoeboxs()
                .flatMap(shoeboxDiscoveryItem -> {
                    Timber.tag(TAG).d("findShoeboxesStepOne():  DetectMediaConnectDevices:  shoeboxDiscoveryItem=%s", shoeboxDiscoveryItem);
                    // The item travels with its own responses, so a reply from another device
                    // cannot replace it.
                    return new ShoeboxConfigService().checkShoeboxWifi(shoeboxDiscoveryItem.getIpAddress())
                            .flatMap(shoeboxWifiResponse -> {
                                Timber.tag(TAG).d("findShoeboxesStepOne():  DetectMediaConnectDevices:  wifiResponse=%s", shoeboxWifiResponse);
                                // A shoebox reachable on this network that still reports needing Wi-Fi is
                                // treated as an error. The error handler below moves on to step two.
                                if (shoeboxWifiResponse.getData().getNeedsWifi()) {
                                    return Observable.error(new Throwable("Needs WiFi, but is already networked?"));
                                }
                                return new ShoeboxConfigService().getShoeboxConfig(shoeboxDiscoveryItem.getIpAddress());
                            })
                            .map(configResponse -> Pair.create(configResponse, shoeboxDiscoveryItem));
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

                .subscribe(result -> {
                    Timber.tag(TAG).d("findShoeboxesStepOne():  DetectMediaConnectDevices:  ShoeboxConfigGetResponse=%s", result.first);
                    // Only the first result is used; unsubscribing stops any further discovery
                    // results.
                    detectMCSubscription.unsubscribe();
                    if (result.first.getConfiguration().isHasAdmin() || canceled) {
                        cancelHandler.removeCallbacks(cancelRunnable);
                        canceled = true;
                        findShoeboxesStepTwo();
                    } else {
                        // The pending timeout stays posted on this path; when it fires it finds
                        // the subscription unsubscribed and only logs.
                        mCircleProgressBarContainer.setVisibility(View.GONE);
                        mProgressBarText.setVisibility(View.VISIBLE);
                        goShoeboxPasswordConfigStep(result.second);

                    }
                },
                        e -> {
                    Timber.tag(TAG).w(e, "findShoeboxesStepOne():  DetectMediaConnectDevices:  Exception thrown.  Logging.");
                    cancelHandler.removeCallbacks(cancelRunnable);
                    canceled = true;
                    findShoeboxesStepTwo();
                },

                        () -> {
                            cancelHandler.removeCallbacks(cancelRunnable);
                            canceled = true;
                            findShoeboxesStepTwo();
                        });

        // Starts the 5 s timeout after subscribing; every handler above removes it before going to
        // step two.
        cancelHandler.postDelayed(cancelRunnable, 5 * 1000);
    }

    /**
     * Set by a step two probe once it has emitted a device; read by takeUntil below.
     */
    private boolean deviceFound = false;

    /**
     * Second discovery pass, run after step one completes or is cancelled.
     */
    private void findShoeboxesStepTwo() {
        Timber.tag(TAG).d("findShoeboxesStepTwo():  Starting.");
        // Each emission of DetectDevice is a collection of URL strings, flattened so that each URL
        // is probed separately.
        new DetectDevice()
                .execute(true)
                .flatMapIterable(discoveryResultStrings -> discoveryResultStrings)
                .flatMap(url -> {
                    Timber.tag(TAG).d("findShoeboxesStepTwo():  url: %s", url);
                    // A null entry becomes an error, which ends the whole stream and reaches the
                    // final error handler, leading to the join prompt.
                    if ( null == url ) {
                        return Observable.error(new Throwable("URL is null.  Indicates empty set."));
                        }
                        try {
                            URL realUrl = new URL(url);
                            return Observable.just(String.format("%s://%s", realUrl.getProtocol(), realUrl.getHost()));
                        } catch (MalformedURLException e ) {
                        return Observable.error(e);
                        }
                })
                .flatMap(url ->
                        Observable.<Pair<Boolean, ShoeboxDiscoveryItem>>create(subscriber -> {
                            // A one-element array lets the inner lambda store the item, since
                            // captured locals must be effectively final.
                            ShoeboxDiscoveryItem[] foundItem = new ShoeboxDiscoveryItem[1];
                            new GetMediaConnectDeviceInformation().executeWithUrl(url)
                                    .flatMap(deviceResponse -> {
                                        Timber.tag(TAG).d("findShoeboxesStepTwo():  deviceResponse=%s", deviceResponse);
                                        // A response without a product key is not treated as a
                                        // shoebox.
                                        if (deviceResponse.productKey != null) {
                                            foundItem[0] = new ShoeboxDiscoveryItem(deviceResponse.friendlyName,
                                                    deviceResponse.productKey,
                                                    url);
                                            return new GetShoeboxWifi().executeWithUrl(url);
                                        } else {
                                            return Observable.error(new Exception("No response"));
                                        }
                                    })
                                    .flatMap(wifiResponse -> {
                                        Timber.tag(TAG).d("findShoeboxesStepTwo():  wifiResponse=%s", wifiResponse);
                                        if (wifiResponse.getData().getNeedsWifi()) {
                                            return Observable.error(new Throwable("need WiFi"));
                                        } else {
                                            return new GetShoeboxConfig().executeWithUrl(url);
                                        }
                                    })
                                    .subscribe(configResponse -> {
                                        Timber.tag(TAG).d("findShoeboxesStepTwo():  configResponse=%s", configResponse);
                                        // Emits whether the shoebox already has an admin, with its
                                        // item. false leads to account setup, true to the wireless option.
                                        subscriber.onNext(Pair.create(configResponse.getConfiguration().isHasAdmin(), foundItem[0]));
                                        deviceFound = true;
                                        subscriber.onCompleted();
                                    }, (throwable) -> {
                                        Timber.tag(TAG).d(throwable, "findShoeboxesStepTwo():  throwable sent");
                                        subscriber.onCompleted();
                                    });
                        }, Emitter.BackpressureMode.BUFFER))
                .takeUntil( b -> !deviceFound)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                            Timber.tag(TAG).d("findShoeboxesStepTwo():  result=%s", result);
                            // false means the device has no admin yet and goes to account setup;
                            // true leads to the join prompt.
                            if (!result.first) {
                                mCircleProgressBarContainer.setVisibility(View.GONE);
                                mProgressBarText.setVisibility(View.VISIBLE);
                                goShoeboxPasswordConfigStep(result.second);
                            } else {
                                cancelHandler.removeCallbacks(cancelRunnable);
                                canceled = true;
                                beginWirelessOption();
                            }
                        },
                        (throwable) -> {
                            // Errors from the URL stage, such as a null or malformed URL, end
                            // discovery and lead to the join prompt.
                            Timber.tag(TAG).d(throwable, "findShoeboxesStepTwo():  final throwable");
                            beginWirelessOption();
                        });
    }

    /**
     * True when the next start() should reset progress to zero and show the circle; stop() sets it
     * back.
     */
    private boolean mTheFirstTime = true;
    /**
     * Re-posted by start() every second; it returns without rescheduling once stop() has run.
     */
    private Runnable mRunnable = () -> {
        if (mIsStopped) {
            return;
        }

        start();
    };
    private Handler mHandler = new Handler();

    /**
     * Each call adds one second. The first call gives 1000 * 100 / 60000 = 1, shown as 1%, and the
     * third gives 5%. The 60th call shows 100%, and the 61st reaches 61000, past the limit, so it
     * stops and shows the join error instead of posting again.
     */
    private void start() {
        mIsStopped = false;
        if (mTheFirstTime) {
            mTheFirstTime = false;
            mTotalProgressTime = 0;
            runOnUiThread(() -> {
                mCircleProgressBarContainer.setVisibility(View.VISIBLE);
            });
        }
        mTotalProgressTime += PROGRESS_VALUE_CHANGING_INTERVAL;
        if (mTotalProgressTime > MAX_LOADING_TIME_MILLISECOND) {
            stop();

            // stop() first makes mIsStopped true, the condition handleErrorFindShoebox needs
            // before it shows its dialog.
            handleErrorFindShoebox();
            return;
        }
        int progress = mTotalProgressTime * MAX_PROGRESS_VALUE / MAX_LOADING_TIME_MILLISECOND;
        runOnUiThread(() -> mProgressBarText.setText(progress + "%"));

        mHandler.postDelayed(mRunnable, PROGRESS_VALUE_CHANGING_INTERVAL);
    }

    /**
     * Ends the progress loop and the wireless retry loop, and makes the next start() begin from
     * zero.
     */
    private void stop() {
        mIsStopped = true;
        mTheFirstTime = true;
        mHandler.removeCallbacks(mRunnable);
    }

    @Override
    protected void onPause() {
        // Dismissing fires any dismiss listener, so a pending notice lets onResume restart
        // discovery.
        if (null != alertDialog) {
            alertDialog.dismiss();
        } else {
            Timber.tag(TAG).w("onPause():  this.alertDialog is null");
        }

        this.unregisterReceiver(networkStateReceiver);
        LocalBroadcastManager.getInstance(this.getApplicationContext())
                .unregisterReceiver(bluetoothSetupServiceReceiver);

        // The temporary access point network is removed from the saved networks whenever the
        // screen leaves the foreground.
        if (null != wifiManager) {
            removeTemporaryKwiltAccessPointConfiguration();
        }

        // Stopping here also ends any retry loop in beginShoeboxWirelessSetupStep.
        stop();

        super.onPause();
    }

    /**
     * Chooses how to reach the shoebox: a tested Bluetooth link first, then a visible access
     * point, and otherwise a retry every 2 s while not stopped. Both mode flags are reset before
     * the chosen one is set.
     */
    private void beginShoeboxWirelessSetupStep() {
        boolean wifiAvailable = isKwiltWifiAvailable();

        boolean btAvailable = null != btConfigService
                && btConfigService.getState() == BluetoothSetupService.State.CONNECTION_TESTED;

        if (!wifiAvailable && !btAvailable) {
            Timber.tag(TAG).w("beginWirelessOption():  No wireless interfaces detected, carrying on.");
        }

        mDetail.setVisibility(View.VISIBLE);
        mDetail.setText(R.string.connecting_to_your_new_shoebox);
        mDescription.setText(R.string.new_shoebox_first_step_wireless_description_short);
        mDescription.setVisibility(View.INVISIBLE);
        goToSettingBtn.setVisibility(View.GONE);

        isInBluetoothConnectionMode = false;
        isInWifiTemporaryConnectionMode = false;
        Timber.tag(TAG).d("beginShoeboxWirelessSetupStep():  wifiAvailable=%b, btAvailable=%b", wifiAvailable, btAvailable);

        if (btAvailable) {
            Timber.tag(TAG).d("beginShoeboxWirelessSetupStep():  Starting inBluetoothConnectionMode");

            isInBluetoothConnectionMode = true;

            // Bluetooth mode goes straight to the Wi-Fi setup screen, which then gets no IP
            // address.
            configureGuiForShoeboxSetupWifiActivity();
            goShoeboxWifiSetupStep();
        } else if (wifiAvailable) {
            Timber.tag(TAG).d("beginShoeboxWirelessSetupStep():  Starting inWifiTemporaryConnectionMode");

            connectToTemporaryKwiltAccessPoint();
        } else if (!mIsStopped) {
            // While neither path appears, this loop keeps running until stop() is called by the 60
            // s progress limit, an error or onPause.
            retryWirelessSetupStep();
        }
    }

    @OnClick(R.id.goToSettingBtn)
    public void setupNewShoebox() {
        // Ignored while a settings visit is already pending; beginWirelessOption clears the flag
        // on return.
        if ( !isSettingWifi ) {
            isSettingWifi = true;
            isConnectedShoebox = false;
            isPressJoinBtn = false;
            startActivity( new Intent( Settings.ACTION_WIFI_SETTINGS ) );
        }
    }

    @OnClick(R.id.cancelButton)
    public void cancel() {
        onBackPressed();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {
        super.onActivityResult(requestCode, resultCode, data );
        // 9090 is used for both child screens; when either reports success, this screen closes as
        // well.
        if ( requestCode == 9090 && resultCode == Activity.RESULT_OK ) {
            this.onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // Reports RESULT_OK with an empty intent whether setup finished or was cancelled.
        setResult(Activity.RESULT_OK, new Intent());
        this.finish();
    }

    /**
     * Shows manual instructions for joining the shoebox network, together with the button to the
     * system Wi-Fi settings.
     */
    void failConnectShoeboxWifi() {
        mDetail.setText(R.string.step_1_detail);
        mDescription.setVisibility(View.VISIBLE);
        mDescription.setText(R.string.new_shoebox_first_step_description);
        goToSettingBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Goes back to choosing a wireless path after the 2 s retry delay, unless the screen has
     * stopped by then.
     */
    private void retryWirelessSetupStep() {
        // The timer fires on a computation thread, and the callback is moved to the main thread
        // because it updates views.
        Completable.timer(RETRY_WIRELESS_SETUP_STEP_DELAY,
                TimeUnit.SECONDS,
                Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        () -> {
                            if ( !mIsStopped ) {
                                beginShoeboxWirelessSetupStep();
                            }
                        });
    }

    /**
     * Replaces any saved shoebox network with a fresh open configuration, enables it while
     * disabling the others, and reconnects; the outcome arrives later through networkAvailable.
     */
    private void connectToTemporaryKwiltAccessPoint() {

        if (isInBluetoothConnectionMode) {
            Timber.tag(TAG).w("connectToTemporaryKwiltAccessPoint():  In bluetooth detection mode.  Ignoring.");
            return;
        }

        if ( mIsStopped ) {
            Timber.tag(TAG).d("connectToTemporaryKwiltAccessPoint():  mIsStopped=true, ignoring request.");
            return;
        }

        // Removes the old entry first so that a fresh one is created; if removal fails, the old
        // entry is found again and reused after the warning below.
        removeTemporaryKwiltAccessPointConfiguration();

        WifiConfiguration wifiConfig = findTemporaryKwiltAccessPointConfiguration();

        if (null == wifiConfig) {
            createTemporaryKwiltAccessPointConfiguration();
            wifiConfig = findTemporaryKwiltAccessPointConfiguration();
        } else {
            Timber.tag(TAG).w("connectToTemporaryKwiltAccessPoint():  Failed to remove previous AP config");
        }

        // Without a usable configuration, control goes back to choosing a wireless path after the
        // 2 s retry delay.
        if (null == wifiConfig) {
            Timber.tag(TAG).w("connectToTemporaryKwiltAccessPoint():  Failed to find/create temporary kwilt access point.");
            retryWirelessSetupStep();
            return;
        } else {
            isInWifiTemporaryConnectionMode = true;
        }

        wifiConfig.priority = 10000;

        Timber.tag(TAG).d("connectToTemporaryKwiltAccessPoint():  Attempting connection to access point with config=%s, networkId=%d", wifiConfig.SSID, wifiConfig.networkId);
  
        // The second argument, true, disables the other saved networks, so the device tries to
        // join this one.
        boolean success = wifiManager.enableNetwork(wifiConfig.networkId, true);

        if ( !success ) {
            Timber.tag(TAG).w("connectToTemporaryKwiltAccessPoint():  enableNetwork returned false (could not enable)");
        }

        wifiManager.reconnect();
    }

    /**
     * Builds an open network with no key management; the SSID is wrapped in quotes, as
     * WifiConfiguration expects for plain SSIDs. The id returned by addNetwork is not kept, so
     * callers look the entry up again.
     */
    private void createTemporaryKwiltAccessPointConfiguration() {
        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.SSID = "\"" + KWILT_SHOEBOX_SSID + "\"";
        wifiConfig.priority = 100000;
        wifiConfig.allowedKeyManagement.clear();
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

        wifiManager.addNetwork(wifiConfig);
        wifiManager.saveConfiguration();

        Timber.tag(TAG).d("createTemporaryKwiltAccessPointConfiguration():  Added new wifi configuration: %s", wifiConfig);
    }

    private void removeTemporaryKwiltAccessPointConfiguration() {
        WifiConfiguration previousKwiltApConfig = findTemporaryKwiltAccessPointConfiguration();

        if (previousKwiltApConfig != null &&
                wifiManager != null) {
            wifiManager.removeNetwork( previousKwiltApConfig.networkId );
        }
    }

    /**
     * Matches the quoted shoebox SSID ignoring case, and only when key management is exactly NONE,
     * so a secured network of the same name is left alone. A null list from getConfiguredNetworks
     * is treated as not found.
     */
    private WifiConfiguration findTemporaryKwiltAccessPointConfiguration() {
        List<WifiConfiguration> wifiConfigs = wifiManager.getConfiguredNetworks();

        if (null == wifiConfigs) {
            Timber.tag(TAG).w("findTemporaryKwiltAccessPointConfiguration():  getConfiguredNetworks List Null");
            return null;
        }

        BitSet savedAllowedKeyManagement = new BitSet();
        savedAllowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

        for (WifiConfiguration config : wifiConfigs) {
            if (config.SSID != null
                    && config.SSID.compareToIgnoreCase("\"" + KWILT_SHOEBOX_SSID + "\"") == 0
                    && config.allowedKeyManagement.equals(savedAllowedKeyManagement)) {

                return config;
            }
        }

        return null;
    }

    private void configureGuiForShoeboxSetupWifiActivity() {
        if ( !isPressJoinBtn ) {
            mTheFirstTime = true;
            mTotalProgressTime = 0;
            start();
        }
        isConnectedShoebox = true;
    }

    @Override
    public void networkAvailable() {
        // The connection info is read before the mode checks so that every callback is logged.
        WifiInfo info = wifiManager.getConnectionInfo();

        Timber.tag(TAG).d("networkAvailable():  Network available:  %s", info);

        if (isInBluetoothConnectionMode) {
            Timber.tag(TAG).d("networkAvailable():  In bluetooth detection mode.  Ignoring.");
            return;
        }

        if ( !isInWifiTemporaryConnectionMode ) {
            Timber.tag(TAG).d("networkAvailable():  Not in wifi temporary connection mode.  Ignoring.");
            return;
        }

        // Joined the shoebox network: show progress if Join was not pressed, leave temporary mode
        // and open the Wi-Fi setup screen.
        if ( isKwiltWifiAvailable()
                && info.getSSID() != null
                && compareSSIDToKwilt( info.getSSID() ) ) {
            configureGuiForShoeboxSetupWifiActivity();
            isInWifiTemporaryConnectionMode = false;
            goShoeboxWifiSetupStep();
        } else if (countConnections < RECONNECT_TIMES) {
            if (!notif5MinuteVisible) {
                countConnections++;
            }
            // About to retry
            Timber.tag(TAG).d("networkAvailable():  Connected to wrong network: '%s', Reconnecting.", info.getSSID());
            connectToTemporaryKwiltAccessPoint();
        } else if (  countConnections == RECONNECT_TIMES && !notif5MinuteVisible ) {   // Reconnect limit reached while no dialog is showing
            Timber.tag(TAG).d("networkAvailable():  Reconnect count exceeded.  Displaying error.");
            // For example, after the 20th counted retry, the next wrong-network callback stops the
            // progress and shows the error that closes the screen.
            isInWifiTemporaryConnectionMode = false;
            stop();

            handleErrorFindShoeboxWifi();
        } else {
            // Reached when the limit is hit while the notice is visible: temporary mode is left
            // without an error.
            isInWifiTemporaryConnectionMode = false;
            Timber.tag(TAG).d("networkAvailable():  Falling through.  (notif5MinuteVisible=true?)");
        }
    }

    @Override
    public void networkUnavailable() {
        if (isInBluetoothConnectionMode) {
            Timber.tag(TAG).w("networkUnavailable():  In bluetooth detection mode.  Ignoring.");
            return;
        }

        Timber.tag(TAG).d("networkUnavailable():  Network unavailable.");
    }

    /**
     * Shows the unable-to-join dialog once; its OK resets the reconnect counter and shows the
     * manual instructions, so the user can join through settings.
     */
    void handleErrorFindShoebox() {

        Timber.tag(TAG).d("handleErrorFindShoebox():  Displaying message? %b, mIsStopped=%b, !showDialog=%b",
                mIsStopped && !showDialog,
                mIsStopped,
                !showDialog);

        if (mIsStopped && !showDialog) {
            showDialog = true;
            mCircleProgressBarContainer.setVisibility(View.GONE);
            new AlertDialog.Builder(ShoeboxFirstStepActivity.this)
                    .setMessage(R.string.unable_to_join_the_wireless_network_kwilt_shoebox)
                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                        showDialog = false;
                        countConnections = 0;
                        failConnectShoeboxWifi();

                    })
                    .show();
        }
    }

    /**
     * Same guard as handleErrorFindShoebox, but OK closes the screen, so showDialog is not
     * cleared.
     */
    void handleErrorFindShoeboxWifi() {
        Timber.tag(TAG).d("handleErrorFindShoeboxWifi():  Displaying message? %b, mIsStopped=%b, !showDialog=%b",
                mIsStopped && !showDialog,
                mIsStopped,
                !showDialog);

        if (mIsStopped && !showDialog) {
            showDialog = true;
            mCircleProgressBarContainer.setVisibility(View.GONE);
            new AlertDialog.Builder(ShoeboxFirstStepActivity.this)
                    .setMessage(R.string.unable_to_find_the_wireless_network_kwilt_shoebox)
                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                        finish();
                    })
                    .show();
        }
    }

    private void goShoeboxWifiSetupStep() {
        Intent intent = new Intent(this, ShoeboxSetupWifiActivity.class);
        String ipAddress = isInBluetoothConnectionMode ? null : System.getProperty("kwilt.device.ap", DEFAULT_SHOEBOX_AP_IP_ADDRESS);
        intent.putExtra("ShoeboxDiscoveryActivity.CURRENT_SHOEBOX_IP_ADDRESS", ipAddress);

        Timber.tag(TAG).d("goShoeboxWifiSetupStep():  Sending ShoeboxSetupWifiActivity Start Intent.  CURRENT_SHOEBOX_IP_ADDRESS=" + ipAddress);

        startActivityForResult(intent, 9090);
    }

    /**
     * Passes the discovered device's IP address and title to account setup; a successful result
     * closes this screen through onActivityResult.
     */
    public void goShoeboxPasswordConfigStep(ShoeboxDiscoveryItem discoveryItem) {
        Timber.tag(TAG).d("goShoeboxPasswordConfigStep():  Launching ShoeboxSetupAccountActivity");
        Intent intent = new Intent(this, ShoeboxSetupAccountActivity.class);
        intent.putExtra("ShoeboxDiscoveryActivity.CURRENT_SHOEBOX_IP_ADDRESS", discoveryItem.getIpAddress());

        intent.putExtra("ShoeboxDiscoveryActivity.CURRENT_SHOEBOX_NAME", discoveryItem.getTitle());

        startActivityForResult( intent, 9090 );
    }

    private static final String DEFAULT_SHOEBOX_AP_IP_SUBNET = "192.168.25."; // No "/24".
    private static final String DEFAULT_SHOEBOX_AP_IP_ADDRESS = DEFAULT_SHOEBOX_AP_IP_SUBNET + "1";

    /**
     * Reads the last scan results only; no new scan is requested here.
     */
    private boolean isKwiltWifiAvailable() {
        if ( null != wifiManager) {
            for ( ScanResult result : wifiManager.getScanResults() ) {
                if ( compareSSIDToKwilt( result.SSID ) ) {
                    Timber.tag(TAG).d("isKwiltWifiAvailable():  Scan result for %s: Capabilities=%s", result.SSID, result.capabilities);

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Scan results give bare SSIDs while connection info usually quotes them, so bare names are
     * quoted first; for example, kwilt becomes "kwilt" and matches the current name ignoring case.
     */
    private boolean compareSSIDToKwilt( String ssid ) {
        if ( !ssid.startsWith("\"") ) {
            ssid = "\"" + ssid + "\"";
        }

        return ssid.compareToIgnoreCase("\"" + KWILT_SHOEBOX_SSID + "\"") == 0
                || ssid.compareToIgnoreCase("\"" + OLD_SHOEBOX_SSID + "\"") == 0;
    }
}
