/*
 * General Android helpers for disposables, running services, dialogs, permissions, dp-to-pixel
 * conversion and hiding the keyboard. Each one is stateless and needs a Context or Activity from
 * the caller.
 */
package com.ixtevio.utils

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat

import com.ixtevio.sample.R

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import rx.Subscription
import rx.subscriptions.CompositeSubscription

/**
 * Lets callers write composite += disposable; the subscription overload below does the same.
 */
operator fun CompositeDisposable.plusAssign(subscribe: Disposable) {
    this.add(subscribe)
}

operator fun CompositeSubscription.plusAssign(subscribe: Subscription?) {
    this.add(subscribe)
}

fun isServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
    val manager = context
            .getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // Checks every running service the ActivityManager reports, matching by fully qualified class
    // name.
    for (service in manager
            .getRunningServices(Integer.MAX_VALUE)) {
        if (serviceClass.name == service.service.className) {
            return true
        }
    }
    return false
}

fun showMessageDialog(message: String, context: Context) {
    val alertDialogBuilder = AlertDialog.Builder(context)
    // The dialog cannot be dismissed by back or outside taps, so only the OK button closes it.
    alertDialogBuilder.setCancelable(false)
    alertDialogBuilder.setMessage(message)
    alertDialogBuilder.setNegativeButton(context.resources.getString(R.string.ok)
    ) { dialog, id -> dialog.cancel() }
    val alertDialog = alertDialogBuilder.create()
    alertDialog.show()
}

fun hasPermissions(context: Context?, vararg permissions: String?): Boolean {
    // A null context skips all checks and returns true. Null permission entries are skipped, and
    // an empty list also returns true.
    if (context != null) {
        for (permission in permissions) {
            if (permission != null && ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
    }
    return true
}

fun convertDpToPixel(dp: Float, context: Context): Float {
    val resources = context.resources
    val metrics = resources.displayMetrics
    // Uses 160 dpi as the baseline. For example, 10 dp at 480 dpi gives 30 pixels.
    return dp * (metrics.densityDpi / 160f)
}

fun hideKeyBoard(activity: Activity) {
    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // When nothing has focus, the token of a new View is used instead.
    imm.hideSoftInputFromWindow((if (activity.currentFocus == null) View(activity).windowToken else activity.currentFocus!!.windowToken), 0)
}
