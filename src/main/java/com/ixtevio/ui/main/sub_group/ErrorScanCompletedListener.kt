/*
 * Scan callback used after a failed compression: forwards the Uri of the scanned original input
 * file to the owning activity.
 */
package com.ixtevio.ui.main.sub_group

import android.media.MediaScannerConnection
import android.net.Uri

internal class ErrorScanCompletedListener(private val subscriber: CompressionSubscriber) : MediaScannerConnection.OnScanCompletedListener {
    override fun onScanCompleted(path: String?, uri: Uri?) {
        subscriber.activity.loadedMediaCallback(uri)
    }
}
