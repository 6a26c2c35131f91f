/*
 * Data-binding adapter that shows or hides an ImageView's loading animation.
 */
package com.ixtevio.utils

import android.graphics.drawable.AnimationDrawable
import android.view.View
import android.widget.ImageView

import androidx.databinding.BindingAdapter

@BindingAdapter("bind:show_loading")
fun showLoading(view: ImageView, showLoad: Boolean) {
    // The view's background must be an AnimationDrawable, or this cast throws.
    val animation = view.background as AnimationDrawable
    if (showLoad) {
        view.visibility = View.VISIBLE
        animation.start()
    } else {
        view.visibility = View.GONE
        animation.stop()
    }
}
