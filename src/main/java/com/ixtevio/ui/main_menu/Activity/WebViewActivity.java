/*
 * Shows one of three pages in a WebView, chosen by the loadKey extra: the bundled privacy policy,
 * the bundled terms of use, or a remote device-settings page. For the remote page it builds the
 * address from the EDIT_ACTION and PRODUCT_KEY extras, appends a cookie value from the active
 * server's cookie store when one exists, and enables JavaScript, DOM storage and zoom. The screen
 * closes itself when the page navigates to the streams list. onResume applies the current color
 * scheme and dark grey to the window, toolbar and layout.
 */
package com.ixtevio.ui.main_menu.Activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixtevio.kwiltkit.Helper.Helper;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServer;
import com.ixtevio.kwiltkit.views.styles.ColorScheme;
import com.ixtevio.kwiltkit.views.styles.ColorSchemeManager;
import com.ixtevio.sample.R;

import java.net.HttpCookie;

import timber.log.Timber;

public class WebViewActivity extends AppCompatActivity {
    /**
     * Intent extra keys read in onCreate.
     */
    public static final String URL = "URL";
    public static final String loadKey = "loadFile";
    public static final String EDIT_ACTION = "editAction";
    public static final String PRODUCT_KEY = "productKey";
    /**
     * Values for the loadKey extra; the privacy policy is the default when the extra is absent.
     */
    private static final int loadOther = 3;
    private static final int loadDeviceSettings = 2;
    protected static final int loadTermOfUse = 1;
    protected static final int loadPrivacyPolicy = 0;
    protected static final String privacyPolicy = "file:///android_asset/privacypolicy.html";
    protected static final String termOfUse = "file:///android_asset/termsofuse.html";
    @BindView(R.id.root_layout)
    RelativeLayout rootLayout;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.webViewHtml)
    WebView htmlText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_html_textview);
        ButterKnife.bind(this);

        int whatToLoad = getIntent().getIntExtra(loadKey, loadPrivacyPolicy);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // Any value other than 0 and 2, including 1 and 3, gets the terms-of-use title.
            getSupportActionBar().setTitle(whatToLoad == loadPrivacyPolicy ? "Privacy Policy" : whatToLoad == loadDeviceSettings ? "Device Settings" : "Terms of Use");
        }
        // Falls back to "edit" when the extra is absent. Example: "edit" with product key K gives
        // a path ending /streams/edit/K.
        String editAction = "edit";
        if(getIntent().getStringExtra(EDIT_ACTION) != null){
            editAction = getIntent().getStringExtra(EDIT_ACTION);
        }
        if (whatToLoad == loadPrivacyPolicy) {
           htmlText.loadUrl(privacyPolicy);
            Timber.d("onCreate():  Loading: %s",privacyPolicy);
        } else if (whatToLoad == loadTermOfUse) {
            Timber.d("onCreate():  Loading: %s",termOfUse);
            htmlText.loadUrl(termOfUse);
        } else if(whatToLoad == loadDeviceSettings) {
            String urlDeviceSetting = "https://accounts.photostream.example"+"/streams"+"/"+editAction+"/";
            urlDeviceSetting = urlDeviceSetting + getIntent().getStringExtra(PRODUCT_KEY);

                // Installed only for the device-settings page. Both overloads behave alike: the
                // streams list address closes the screen, and any other link loads in this same
                // WebView. The request-based version is used from API 24 on, and the string
                // version on older systems.
                htmlText.setWebViewClient(new WebViewClient() {
                    @RequiresApi(api = Build.VERSION_CODES.N)
                    @SuppressWarnings("deprecation")
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        if (request.getUrl().toString().equals("https://accounts.photostream.example/streams")) {
                            finish();
                            return true;
                        }
                        Timber.d("onCreate.shouldOverrideUrlLoading:  Loading: %s",request.getUrl().toString());
                        view.loadUrl(request.getUrl().toString());
                        return true;
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                        if (url.equals("https://accounts.photostream.example/streams")) {
                            finish();
                            return true;
                        }
                        Timber.d("onCreate().shouldOverrideUrlLoading:  Loading: %s",url);
                        view.loadUrl(url);
                        return true;
                    }

                });
            String sessCookie = null;
            // Takes the first cookie with this name; without one, the address carries no session
            // parameter.
            for (HttpCookie cookie : KwiltServer.getActiveServer().getCookieStore().getCookies()) {
                if (cookie.getName().equals("HIPPLAYCSID")) {
                    sessCookie = cookie.getValue();
                    break;
                }
            }

            // Only the first query parameter may start with "?", so from_mobile uses "&" only when
            // the cookie parameter came first. Example: a cookie value abc gives
            // "?…=abc&from_mobile=1", and no cookie gives "?from_mobile=1".
            if (sessCookie != null) {
                urlDeviceSetting = urlDeviceSetting + "?HIPPLAYCSID=" + sessCookie;
            }
            urlDeviceSetting += sessCookie != null ? "&from_mobile=1" : "?from_mobile=1";
            WebSettings settings = htmlText.getSettings();
            // These settings apply only to the remote page; the bundled asset pages load with the
            // WebView defaults.
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort(true);
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(false);
            settings.setSupportZoom(true);
            settings.setDefaultTextEncodingName("utf-8");

            // the session id is masked so it never reaches the log
            Timber.d("onCreate():  Loading: %s",
                    sessCookie != null && !sessCookie.isEmpty() ? urlDeviceSetting.replace(sessCookie, "***") : urlDeviceSetting);
            htmlText.loadUrl(urlDeviceSetting);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ColorScheme colorScheme = ColorSchemeManager.INSTANCE.getCurrentScheme(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.color_dark_grey));
        }

        rootLayout.setBackgroundColor(colorScheme.getMainColor());

        if (getSupportActionBar() != null)
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.color_dark_grey)));

        // Every direct child of the root is painted dark grey over the scheme color just set on
        // the root.
        for (int i = 0; i < rootLayout.getChildCount(); i++) {
            rootLayout.getChildAt(i).setBackgroundColor(getResources().getColor(R.color.color_dark_grey));
        }

        Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.mipmap.kwilt_launcher_icon);
        Helper.changeColorRecentAppsTitle(colorScheme, this, icon);
    }


}
