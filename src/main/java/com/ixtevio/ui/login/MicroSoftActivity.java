/*
 * Signs in with Microsoft through a page supplied by the server. onCreate builds the WebView first
 * and then starts MicrosoftSourceAuthOperation with this activity as its callback.
 * bindInfoCallback stores the two callback prefixes and loads the authorization address. From then
 * on the WebViewClient checks each navigation against those prefixes.
 */
package com.ixtevio.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.ixtevio.kwiltkit.kwiltserver.KwiltServerError;
import com.ixtevio.kwiltkit.kwiltserver.microsoftLogin.MicrosoftSourceAuthOperation;
import com.ixtevio.kwiltkit.mediasources.WebBindCallBack;

/**
 * Microsoft sign-in page. Asks the server for the Microsoft authorization page, shows it in a
 * WebView, and when the page goes to the server's callback (or denied callback) address, returns
 * that address to LoginActivity in the result extra "URL".
 */
public class MicroSoftActivity extends AppCompatActivity implements WebBindCallBack {

    private WebView webView;
    private String callbackBaseHref;
    private String deniedCallbackBaseHref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Until bindInfoCallback has run, both prefixes are null and every page loads
                // normally. The match is by prefix, so any query after the base address is kept in
                // the returned URL.
                if ((callbackBaseHref != null && url.startsWith(callbackBaseHref))
                        || (deniedCallbackBaseHref != null && url.startsWith(deniedCallbackBaseHref))) {
                    finishWithUrl(url);
                    // Returning true keeps the WebView from loading the callback address itself.
                    return true;
                }
                return false;
            }
        });
        setContentView(webView);
        new MicrosoftSourceAuthOperation("microsoft", "Microsoft", this).execute();
    }

    @Override
    public void bindInfoCallback(String className, String friendlyName, String href, String callbackBaseHref, String deniedCallbackBaseHref) {
        this.callbackBaseHref = callbackBaseHref;
        this.deniedCallbackBaseHref = deniedCallbackBaseHref;
        webView.loadUrl(href);
    }

    @Override
    public void bindCallback(KwiltServerError error, boolean success, String sessionToken, boolean cancelled) {
    }

    private void finishWithUrl(String url) {
        Intent data = new Intent();
        data.putExtra("URL", url);
        // RESULT_OK is set for the denied address too, so the caller has to tell approval from
        // denial by the URL.
        setResult(RESULT_OK, data);
        finish();
    }
}
