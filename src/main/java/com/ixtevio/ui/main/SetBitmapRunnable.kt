/*
 * Sets the given bitmap on an ImageView when run; the view must be non-null by then.
 */
package com.ixtevio.ui.main

import android.graphics.Bitmap
import android.widget.ImageView

internal class SetBitmapRunnable(private val imageView: ImageView?, private val bitmap: Bitmap?) : Runnable {
    override fun run() {
        imageView!!.setImageBitmap(bitmap)
    }
}
