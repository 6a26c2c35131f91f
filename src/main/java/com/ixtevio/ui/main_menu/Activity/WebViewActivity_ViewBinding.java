/*
 * Assigns WebViewActivity's three view fields from views looked up by ID and clears them again on
 * unbind, following ButterKnife's Unbinder contract. The one-argument constructor searches the
 * activity's decor view, and unbind throws if it is called a second time.
 */
package com.ixtevio.ui.main_menu.Activity;

import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtevio.companion.R;

public class WebViewActivity_ViewBinding implements Unbinder {
    private WebViewActivity target;

    @UiThread
    public WebViewActivity_ViewBinding(WebViewActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public WebViewActivity_ViewBinding(WebViewActivity target, View source) {
        this.target = target;

        // Each lookup fails with a message naming the field when the view is missing or has
        // another type.
        target.rootLayout = Utils.findRequiredViewAsType(source, R.id.root_layout, "field 'rootLayout'", RelativeLayout.class);
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.htmlText = Utils.findRequiredViewAsType(source, R.id.webViewHtml, "field 'htmlText'", WebView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        WebViewActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing target first makes a second unbind fail the null check above.
        this.target = null;

        target.rootLayout = null;
        target.toolbar = null;
        target.htmlText = null;
    }
}
