/*
 * Shows the list of photo stream media sources and lets the user connect new ones. A source can be
 * connected through a provider login page in an embedded WebView, through the Petzi email and
 * password panel, or as a media connect device. On each resume, updateMediaSources loads and
 * filters the items in the background and hands them to the adapter. For a web bind,
 * bindMediaSource starts an auth operation, bindInfoCallback loads the login URL and stores its
 * callback prefixes in BindWebClient, and a navigation to the success prefix starts the bind.
 * bindCallback handles every outcome by showing feedback, resetting the remote sync and reloading
 * the list. When started with FAILED_RE_AUTHOR_ID for a known failed source, the activity runs
 * that re-authorization at once and finishes when the result arrives.
 */
package com.ixtevio.ui.main_menu.Activity;

import android.content.pm.ApplicationInfo;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.google.android.material.snackbar.Snackbar;
import com.ixtevio.kwiltkit.Helper.DataManager;
import com.ixtevio.kwiltkit.Helper.Helper;
import com.ixtevio.kwiltkit.datasources.local.LocalDataSource;
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSync;
import com.ixtevio.kwiltkit.domain.BindMediaConnectDevice;
import com.ixtevio.kwiltkit.domain.GetPhotoStreamViewItems;
import com.ixtevio.kwiltkit.domain.PhotoStreamHeaderItem;
import com.ixtevio.kwiltkit.domain.PhotoStreamItem;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerError;
import com.ixtevio.kwiltkit.kwiltserver.providers.BindSourceOperation;
import com.ixtevio.kwiltkit.kwiltserver.providers.MediaSourceAuthOperation;
import com.ixtevio.kwiltkit.lifecycle.Lifecycle;
import com.ixtevio.kwiltkit.mediasources.MediaSourceState;
import com.ixtevio.kwiltkit.mediasources.WebBindCallBack;
import com.ixtevio.kwiltkit.session.SessionManager;
import com.ixtevio.kwiltkit.util.BooleanPreference;
import com.ixtevio.kwiltkit.views.styles.ColorScheme;
import com.ixtevio.kwiltkit.views.styles.ColorSchemeManager;
import com.ixtevio.sample.R;
import com.ixtevio.ui.main_menu.Adapter.PhotoStreamAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Emitter;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

public class PhotoStreamActivity extends AppCompatActivity implements
        WebBindCallBack, SwipeRefreshLayout.OnRefreshListener, Animation.AnimationListener {
    /**
     * Intent extra key holding the long id of a media source whose connection failed. onCreate
     * looks this id up in DataManager.listPhotoStreamItemFailed.
     */
    public static final String FAILED_RE_AUTHOR_ID = "FAILED_RE_AUTHOR_ID";
    /**
     * Set only in onCreate. When non-null the activity is in re-authorization mode: the web view
     * stays open after a callback URL, back finishes the activity, and bindCallback finishes it
     * after any result.
     */
    private PhotoStreamItem failedItem;
    @BindView(R.id.media_source_recycler)
    RecyclerView mediaSourceList;
    @BindView(R.id.swipe_container)
    SwipeRefreshLayout swipeLayout;
    @BindView(R.id.bindWebView)
    WebView bindSupportWebView;
    // adapter
    private PhotoStreamAdapter listAdapter;
    /**
     * Holds the pending web bind's class name, friendly name and callback prefixes.
     * bindInfoCallback fills them and hideWebView clears them all to null.
     */
    private BindWebClient bindWebClient;


    @BindView(com.ixtevio.kwiltkit.R.id.throbber_img)
    ImageView throbberImg;

    @BindView(R.id.throbber_img_petzi)
    ImageView throbberImgPetzi;

    @BindView(com.ixtevio.companion.R.id.root_layout)
    CoordinatorLayout rootLayout;

    @BindView(R.id.layout_login_petzi)
    RelativeLayout mLayoutPetzi;

    @BindView(R.id.loading_overlay_petzi)
    RelativeLayout loadingOverlayPetzi;

    @BindView(com.ixtevio.kwiltkit.R.id.loading_overlay)
    RelativeLayout loadingOverlay;

    @BindView(com.ixtevio.companion.R.id.toolbar)
    Toolbar toolbar;

    /**
     * onAnimationEnd compares against these two instances by identity to decide whether the Petzi
     * panel ends up shown or hidden.
     */
    private Animation animSlideInRight, animSlideOutRight;

    @BindView(R.id.login_petzi)
    Button mLoginPetzi;

    @BindView(R.id.edt_email)
    EditText mInputEmail;

    @BindView(R.id.edt_password)
    EditText mInputPassword;

    // showcase
    public static final String SHOWCASE_ID = "photoStreamShowcase";
    private MaterialShowcaseSequence sequence;
    /**
     * Makes sure the showcase sequence is started at most once for each activity instance, even if
     * displayShowcase is called again.
     */
    private boolean shouldDisplayShowCase = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_media_source);
        ButterKnife.bind(this);

        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(500);
        sequence = new MaterialShowcaseSequence(this, SHOWCASE_ID);
        sequence.setConfig(config);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setSupportActionBar(toolbar);
        bindWebClient = new BindWebClient();
        bindSupportWebView.setWebViewClient(bindWebClient);
        bindSupportWebView.getSettings().setJavaScriptEnabled(true);
        // Remote debugging of web content is turned on only on KitKat or later, and only when the
        // app is built debuggable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // get record data after fail the connect
        long mediaSources_id = getIntent().getLongExtra(FAILED_RE_AUTHOR_ID, -1);

        // Stops at the first failed item with a matching id. If nothing matches, failedItem stays
        // null and the screen opens normally.
        for (PhotoStreamItem item :
                DataManager.listPhotoStreamItemFailed) {
            if (item.getMediaSource().getId() == mediaSources_id) {
                failedItem = item;
                break;
            }
        }

        // check if we need connect reAuthor for the Source after failed the connect
        if (failedItem != null) {
            // focus the webview;
            bindMediaSource(failedItem.getAuthOperation());
        } else {
            // Outside re-authorization the web view stays hidden until a bind is started.
            bindSupportWebView.setVisibility(View.GONE);
        }

        listAdapter = new PhotoStreamAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mediaSourceList.setLayoutManager(layoutManager);
        mediaSourceList.setAdapter(listAdapter);
        // Fires after the list is first laid out. It schedules the showcase 500 ms later on the
        // main thread, so the views it highlights exist by then.
        mediaSourceList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // WAIT TIME FOR ROOT LAY OUT CREATE
                Observable.just(true)
                        .delay(500, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(ss -> displayShowcase())
                        .subscribe();
                // Removing the listener inside its own callback limits the scheduling to the first
                // layout pass. Without it, every relayout would schedule another showcase call.
                mediaSourceList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        setUpAnimation();


        // The banner flag is saved as false before updateAddSource runs. This makes the add-source
        // update happen once while the user is logged in, not on every creation.
        if (!SessionManager.getInstance().isLoggedOut() && new BooleanPreference("should_display_banner", this).getBooleanValue()) {
            new BooleanPreference("should_display_banner", this).saveBooleanValue(false);
            updateAddSource();
        }
    }


    /**
     * The first call starts the sequence. Every later call does nothing because the flag has
     * already been cleared.
     */
    public void displayShowcase() {
        if (shouldDisplayShowCase) {
            shouldDisplayShowCase = false;
            sequence.start();
        }
    }

    // This method has been using for device and load all Photostream items
    @Override
    protected void onResume() {
        super.onResume();
        // The colour scheme is reapplied on every resume, so a scheme changed on another screen
        // shows up when the user returns.
        ColorScheme colorScheme = ColorSchemeManager.INSTANCE.getCurrentScheme(this);
        rootLayout.setBackgroundColor(colorScheme.getMainColor());

        if (getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(colorScheme.getMainColor()));
        }
        for (int i = 0; i < rootLayout.getChildCount(); i++) {
            // The Petzi login panel is skipped and keeps the background from its layout. Every
            // other direct child of the root takes the main colour.
            if (rootLayout.getChildAt(i).getId() != R.id.layout_login_petzi) {
                rootLayout.getChildAt(i).setBackgroundColor(colorScheme.getMainColor());
            }
        }
        swipeLayout.setOnRefreshListener(this);
        updateMediaSources();
        Helper.changeColorRecentAppsTitle(colorScheme, this,
                BitmapFactory.decodeResource(getResources(), R.mipmap.kwilt_launcher_icon));
    }

    /**
     * Filters the loaded items on the io thread. Header items are kept, and so is the item titled
     * "Add a Kwilt device". Among items that are not media connect devices, only the first item
     * per product id is kept, and dropbox products are dropped. For example, two items of product
     * 7 keep only the first one.
     */
    private void updateMediaSources() {
        new GetPhotoStreamViewItems().execute(false, 1).map(photoStreamItems -> {
            ArrayList<com.ixtevio.kwiltkit.domain.PhotoStreamResourceProvider> holdItem = new ArrayList<>();
            List<Long> listIdProduct = new ArrayList<>();
            for (int i = 0; i < photoStreamItems.size(); i++) {
                if (photoStreamItems.get(i) instanceof PhotoStreamHeaderItem) {
                    holdItem.add(photoStreamItems.get(i));
                } else {
                    PhotoStreamItem item = (PhotoStreamItem) photoStreamItems.get(i);
                    if (item.getTitle().equals("Add a Kwilt device")) {
                        holdItem.add(item);
                    }
                    if (!item.isMediaConnectDevice()) {
                        // The constant-first equals makes a null product class name count as not
                        // dropbox.
                        if (!listIdProduct.contains(item.getMediaSourceProduct().getId()) && !"dropbox".equals(item.getMediaSourceProduct().getClassName())) {
                            holdItem.add(item);
                            listIdProduct.add(item.getMediaSourceProduct().getId());
                        }
                    }
                }
            }
            return holdItem;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                wrapperAdapterArrayList -> {
                    listAdapter.updateMediaSources(wrapperAdapterArrayList);
                },
                e -> {
                    // A failed load is only printed. The adapter keeps whatever list it had
                    // before.
                    e.printStackTrace();
                });
    }


    @Override
    public void onRefresh() {
        updateMediaSources();
        // The spinner is turned off right away, not when the asynchronous load finishes.
        swipeLayout.setRefreshing(false);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's home/up button closes the activity.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Redraws the existing rows. The onResume that follows onRestart then reloads the data.
        listAdapter.notifyDataSetChanged();
    }

    private void showWebView() {
        bindSupportWebView.setVisibility(View.VISIBLE);
        // Showing the web view also shows the loading overlay. BindWebClient.onPageFinished hides
        // the overlay again.
        loading(true, throbberImg);
    }

    private void hideWebView(WebView webView) {
        // Clearing the prefixes keeps later navigations from being taken as a login result.
        // Loading about:blank drops the provider page before the view is hidden.
        bindWebClient.friendlyName = bindWebClient.className = bindWebClient.callbackBaseHref
                = bindWebClient.deniedCallbackBaseHref = null;
        webView.loadUrl("about:blank");
        webView.setVisibility(View.GONE);
        loading(false, throbberImg);
        Helper.hideKeyBorad(this, bindSupportWebView);
    }

    /**
     * bindType true, so the result is reported as an add. bindCallback runs on the main thread,
     * and an error is reported as a failed add.
     */
    public void bindMediaConnectDevice(BindMediaConnectDevice connectDevice) {
        // Both branches take the friendly name from connectDevice. An error is logged and then
        // reported as an unsuccessful add with no server error.
        connectDevice.execute()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(b -> {
                    bindCallback(null, b, connectDevice.getFriendlyName(), true);
                }, e -> {
                    Log.e("PhotoStreamActivity", e.toString());
                    bindCallback(null, false, connectDevice.getFriendlyName(), true);
                });
    }


    /**
     * Intercepts every navigation in the bind web view so that the provider's callback URLs can be
     * detected.
     */
    public class BindWebClient extends WebViewClient {

        String className;
        String friendlyName;

        String callbackBaseHref;
        String deniedCallbackBaseHref;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The String overload is used by older platform versions and the request overload by
            // newer ones. Both go through the same handler.
            return handleLoadUrl(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleLoadUrl(view, request.getUrl().toString());
        }

        private boolean handleLoadUrl(WebView view, String url) {
            // The URL is loaded here and true is returned, so the page still opens in this view
            // while the prefix checks below run for each navigation.
            view.loadUrl(url);

            // The success prefix is checked before the denied prefix. A URL that starts with the
            // success prefix sends the whole callback URL to bindStorageProvider.
            if (callbackBaseHref != null && url.startsWith(callbackBaseHref)) {
                // finish login
                bindStorageProvider(className, friendlyName, url);
                // Cookies are cleared after either outcome, so the next login to a provider starts
                // without the previous session.
                clearCookies();
                // In re-authorization mode the web view is left as it is. bindCallback ends the
                // activity once the bind result arrives.
                if (failedItem == null) {
                    hideWebView(view);
                }
            } else if (deniedCallbackBaseHref != null && url.startsWith(deniedCallbackBaseHref)) {
                // A denied login only redraws the list. No bind is attempted.
                listAdapter.notifyDataSetChanged();
                clearCookies();
                if (failedItem == null) {
                    hideWebView(view);
                }
            }

            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs for every finished page, including about:blank, so the overlay disappears
            // whenever any page completes.
            loading(false, throbberImg);
        }
    }

    private void bindStorageProvider(String className, String friendlyName, String apiUrl) {
        // Web binds pass the callback URL and no user name or password. This activity is passed as
        // the callback.
        BindSourceOperation.createMediaSourceBindOperation(className, apiUrl, friendlyName, this, null, null).execute();
    }

    /**
     * Stores the prefixes on the client before loading the URL, so the first redirect of the login
     * page can already be matched.
     */
    @Override
    public void bindInfoCallback(String className, String friendlyName,
                                 String webViewUrl,
                                 String callbackBaseHref,
                                 String deniedCallbackBaseHref) {
        // load the web view
        if (className != null
                && ("flickr".equals(className) || "googleDrive".equals(className) || "googlePlus".equals(className))
                ) {
            bindSupportWebView.getSettings().setUserAgentString("Desktop");
        }else{
            bindSupportWebView.getSettings().setUserAgentString("");
        }
        bindWebClient.className = className;
        bindWebClient.friendlyName = friendlyName;
        bindWebClient.callbackBaseHref = callbackBaseHref;
        bindWebClient.deniedCallbackBaseHref = deniedCallbackBaseHref;
        bindSupportWebView.loadUrl(webViewUrl);

    }

    /**
     * Static, so it can be called without an activity instance. From API 22, all cookies are
     * removed and flushed. Older versions remove them inside a CookieSyncManager start, stop and
     * sync cycle.
     */
    @SuppressWarnings("deprecation")
    public static void clearCookies() {
        // clear all web view cookies
        if (Build.VERSION.SDK_INT >= 22) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.getInstance();
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    @Override
    public void bindCallback(KwiltServerError kwiltServerError, boolean success, String friendlyName, boolean bindType) {
        // bindType true describes an add and false a removal. For example, "Flickr" with success
        // and bindType true gives "Flickr added". A failure with bindType false gives "Failed to
        // remove Flickr".
        String prefix;
        String op;
        if (bindType) {
            prefix = "Failed to add";
            op = "added";
        } else {
            prefix = "Failed to remove";
            op = "removed";
        }
        String message;
        if (success) {
            message = String.format("%s %s", friendlyName, op);
        } else {
            message = String.format("%s %s", prefix, friendlyName);
        }

        // Runs on the io thread. It re-enables the failed source, sets RESULT_OK and resets the
        // remote sync. If resetSync throws, false is emitted and the exception is rethrown to the
        // subscriber.
        if (success) {
            Observable.create((Emitter<Boolean> emitter) -> {

                if (failedItem != null) {
                    failedItem.getMediaSource().setEnabled(true);
                    failedItem.getMediaSource().setState(MediaSourceState.Ok);

                    // Every failed-list entry with the same id as failedItem is set to enabled and
                    // Ok, not only the object held in failedItem.
                    for (int i = 0; i < DataManager.listPhotoStreamItemFailed.size(); i++) {
                        if (DataManager.listPhotoStreamItemFailed.get(i).getMediaSource().getId() == failedItem.getMediaSource().getId()) {
                            DataManager.listPhotoStreamItemFailed.get(i).getMediaSource().setEnabled(true);
                            DataManager.listPhotoStreamItemFailed.get(i).getMediaSource().setState(MediaSourceState.Ok);
                        }
                    }
                }
                setResult(RESULT_OK);
                RemoteDataSync sync = RemoteDataSync.getInstance();
                try {
                    sync.resetSync(0, 5);
                } catch (Exception e) {
                    emitter.onNext(false);
                    Log.e("RemoteDataSync", e.toString());
                    throw e;
                }
                Log.i("RemoteDataSync", "updating storage providers");
                emitter.onNext(true);
            }, Emitter.BackpressureMode.BUFFER)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            b -> {
                                // After a successful sync, feedback is shown only for adds. The
                                // error branch below shows the message whatever bindType is.
                                if (bindType)
                                    displayPhotoStreamOperationFeedback(message);
                                // The Petzi panel is closed only when the friendly name is Petzi,
                                // ignoring case. This matches the name that loginPetzi passes.
                                if (friendlyName.equalsIgnoreCase("Petzi")) {
                                    endLoginPetzi();
                                }
                                updateMediaSources();
                                if (failedItem != null) {
                                    finish();
                                }

                            },
                            e -> {
                                displayPhotoStreamOperationFeedback(message);
                                updateMediaSources();
                                if (friendlyName.equalsIgnoreCase("Petzi")) {
                                    endLoginPetzi();
                                }

                                if (failedItem != null) {
                                    finish();
                                }
                            });
        } else {//if bind failed
            // A failed Petzi bind shows the wrong-password dialog and hides its spinner. The panel
            // stays open for a retry, and the list is not reloaded.
            if ("Petzi".equalsIgnoreCase(friendlyName)) {
                Helper.showMessageDialog(this, getResources().getString(R.string.app_name),
                        getResources().getString(R.string.password_wrong_password), "OK", null, null, null);
                loadingPetzi(false, throbberImgPetzi);
            } else {
                // A Google Photos failure with server error code 1032 gets a dialog instead of a
                // snackbar. Any other failure gets the short snackbar message.
                if ("Google Photos".equalsIgnoreCase(friendlyName) && kwiltServerError != null) {
                    if (kwiltServerError.code == 1032) {
                        Helper.showMessageDialog(this, getResources().getString(R.string.app_name),
                                getResources().getString(R.string.sign_google_plus), "OK", null, null, null);
                    } else {
                        displayPhotoStreamOperationFeedback(message);
                    }
                } else {
                    displayPhotoStreamOperationFeedback(message);
                }
                updateMediaSources();
            }
            // In re-authorization mode the activity finishes after a failure too.
            if (failedItem != null)
                finish();

        }
    }


    private void displayPhotoStreamOperationFeedback(String message) {
        Snackbar.make(rootLayout, message, Snackbar.LENGTH_SHORT).show();
    }

    public void updateAddSource() {
        // The success, error and completion handlers are all empty, so the outcome is not shown to
        // the user.
        new StoreUserPreferences().executeAddSource(this, false).subscribe(
                next -> {

                }, error -> {
                }, () -> {
                });

    }


    /**
     * The throbber's background must be an AnimationDrawable, or the cast throws
     * ClassCastException. Only the shared overlay changes visibility, not the throbber view.
     */
    private void loading(boolean doShow, ImageView throbberImg) {
        if (doShow) {
            ((AnimationDrawable) throbberImg.getBackground()).start();
            loadingOverlay.setVisibility(View.VISIBLE);
        } else {
            ((AnimationDrawable) throbberImg.getBackground()).stop();
            loadingOverlay.setVisibility(View.GONE);
        }
    }

    public void addSourceShowcase(View view, String text) {

    }

    /**
     * The web view is shown before the operation runs. The operation is given this activity so
     * that bindInfoCallback receives the login URL. RESULT_OK is set as soon as the bind starts,
     * whatever its outcome.
     */
    public void bindMediaSource(MediaSourceAuthOperation operation) {
        showWebView();
        operation.setWebBindCallBack(this);
        operation.execute();

        setResult(RESULT_OK);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Only request code 255 is handled. Local media is enabled only for a granted first
            // result. An empty result array, as when the request is cancelled, disables it.
            case 255: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LocalDataSource.getInstance().setLocalEnabled(true, this);
                } else {
                    LocalDataSource.getInstance().setLocalEnabled(false, this);
                }
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back presses are handled in this order: close an open Petzi panel and clear its fields,
        // leave re-authorization mode, close the web bind, or fall back to default back handling.
        if (mLayoutPetzi.getVisibility() == View.VISIBLE) {
            Helper.hideKeyBorad(this, throbberImgPetzi);
            mLayoutPetzi.startAnimation(animSlideOutRight);
            mInputEmail.setText("");
            mInputPassword.setText("");
        } else if (failedItem != null) {
            finish();
        } else if (loadingOverlay.getVisibility() == View.VISIBLE || bindSupportWebView.getVisibility() == View.VISIBLE) {
            updateMediaSources();
            hideWebView(bindSupportWebView);
        } else {
            super.onBackPressed();
        }
    }

    @OnTextChanged(R.id.edt_email)
    public void onEmailLoginChanged() {
        // Each edit re-runs the check, so the login button follows the current field contents.
        updateLoginButton();
    }

    @OnTextChanged(R.id.edt_password)
    public void onPasswordLoginChanged() {
        updateLoginButton();
    }

    public void setUpAnimation() {
        animSlideInRight = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_right);
        animSlideOutRight = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_right);
        // Both animations report to this activity, which is how onAnimationEnd can set the panel's
        // final visibility.
        animSlideInRight.setAnimationListener(this);
        animSlideOutRight.setAnimationListener(this);
    }

    private void loadingPetzi(boolean doShow, ImageView throbberImg) {
        if (doShow) {
            ((AnimationDrawable) throbberImg.getBackground()).start();
            loadingOverlayPetzi.setVisibility(View.VISIBLE);

        } else {
            ((AnimationDrawable) throbberImg.getBackground()).stop();
            loadingOverlayPetzi.setVisibility(View.GONE);
        }
    }

    private void updateLoginButton() {
        // The button is enabled only when the email is non-empty and valid per
        // Lifecycle.isValidEmail and the password is non-empty.
        boolean emailIsValid = !mInputEmail.getText().toString().isEmpty() && Lifecycle.isValidEmail(mInputEmail.getText().toString());
        if (mInputPassword.getText().toString().isEmpty() || !emailIsValid) {
            mLoginPetzi.setEnabled(false);
        } else {
            mLoginPetzi.setEnabled(true);
        }
    }

    @OnClick(R.id.login_petzi)
    public void loginPetzi() {
        // The overlay stays up until bindCallback either closes the panel on success or hides the
        // spinner on failure.
        loadingPetzi(true, throbberImgPetzi);
        Helper.hideKeyBorad(this, throbberImgPetzi);
        bindStorageProviderPetzi("petzi", "Petzi", mInputEmail.getText().toString(), mInputPassword.getText().toString());
    }

    private void bindStorageProviderPetzi(String providerName, String friendlyName, String userName, String password) {
        // Credential binds pass a null callback URL and carry the user name and password instead.
        BindSourceOperation.createMediaSourceBindOperation(providerName, null, friendlyName, this, userName, password).execute();
    }

    /**
     * Slides the Petzi panel out and hides its spinner. onAnimationEnd sets the panel to GONE once
     * the slide finishes.
     */
    public void endLoginPetzi() {
        mLayoutPetzi.startAnimation(animSlideOutRight);
        loadingPetzi(false, throbberImgPetzi);
    }

    public void openPetzi() {
        // The login button starts disabled and is only enabled by updateLoginButton after valid
        // input is typed.
        mLoginPetzi.setEnabled(false);
        mLayoutPetzi.startAnimation(animSlideInRight);
        loadingPetzi(false, throbberImgPetzi);
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (animation == animSlideInRight) {
            // The panel becomes VISIBLE only when the slide-in ends, so a back press during the
            // slide does not see it as open.
            mLayoutPetzi.setVisibility(View.VISIBLE);
        } else if (animation == animSlideOutRight) {
            mLayoutPetzi.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
