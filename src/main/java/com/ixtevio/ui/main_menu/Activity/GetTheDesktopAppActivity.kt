/*
 * Shows a fixed screen whose buttons, linked by name from the layout, open the invite screen, open
 * a web page in a browser, or close this screen.
 */
package com.ixtevio.ui.main_menu.Activity

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.ixtevio.sample.R

import timber.log.Timber

class GetTheDesktopAppActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_get_the_desktop_app)
    }

    //region [ User Actions ]

    fun onSendEmailClick(view: View) {
        // Starts InviteContactsActivity with the integer extra share_type set to 1.
        val intent = Intent(applicationContext, InviteContactsActivity::class.java)
        intent.putExtra("share_type", 1)
        startActivity(intent)
    }

    fun onSeeMoreClick(view: View) {
        // ACTION_VIEW throws ActivityNotFoundException when no installed app can open web links,
        // so the catch shows a long toast and logs the error instead of crashing.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/")))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(
                this,
                "No application can handle this request."
                        + " Please install a web browser", Toast.LENGTH_LONG
            ).show()
            Timber.e(e, "Exception opening link")
        }
    }

    fun onDoneClick(view: View) {
        finish()
    }

    //endregion
}
