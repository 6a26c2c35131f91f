/*
 * Forwards the URI from a completed media scan to the activity held by the given
 * SizeSelectionSubscriber.
 */
package com.ixtevio.ui.main

import android.media.MediaScannerConnection
import android.net.Uri

internal class ErrorScanCompletedListener(private val outer: SizeSelectionSubscriber) : MediaScannerConnection.OnScanCompletedListener {
    override fun onScanCompleted(path: String?, uri: Uri?) {
        outer.activity.loadedMediaCallback(uri)
    }
}
