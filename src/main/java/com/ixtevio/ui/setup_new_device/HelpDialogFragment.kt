/*
 * Builds a help dialog whose body is a WebView showing a bundled HTML page. The page and the title
 * are chosen from the integer id passed under the BaseDialog argument key. The dialog is shown
 * while it is being created, and then its message view, if there is one, is given link handling.
 */
package com.ixtevio.ui.setup_new_device

import android.app.Dialog
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.webkit.WebView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.ixtevio.kwiltkit.views.styles.ColorSchemeManager
import com.ixtevio.sample.R
import com.ixtevio.ui.base.BaseDialog

import timber.log.Timber

class HelpDialogFragment : BaseDialog() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        context?.let { target ->
            var title = ""
            // Only the temporary-network screen id maps to a page and a title. Any other id leaves
            // both empty, so the WebView loads an empty URL.
            val url = when (arguments?.get("PARAM_0.BaseDialog") as Int) {
                R.id.joinTemporaryNetworkFragment -> {
                    title = getString(R.string.join_temporary_network_help_title)
                    "file:///android_asset/setup_new_device_help.html"
                }
                else -> ""
            }
            val webView = WebView(context).apply {
                ColorSchemeManager.getCurrentScheme(this@HelpDialogFragment.context)
                // A color value of 0 is fully transparent, so the dialog's own background shows
                // through the page.
                setBackgroundColor(0)
                loadUrl(url)
            }

            Timber.d("onCreateDialog():  Showing alert.")
            val alert = AlertDialog.Builder(target)
                .setTitle(title)
                .setView(webView)
                .create()
            alert.show()
            // Looked up after show(), because that is when the dialog installs its views.
            val tv = alert.findViewById<TextView>(android.R.id.message)
            if (tv != null) {
                tv.movementMethod = LinkMovementMethod.getInstance()
            } else {
                Timber.w("onCreateDialog():  tv is null!")
            }

            if (alert != null) {
                return alert
            }
        }
        return super.onCreateDialog(savedInstanceState)
    }
}
