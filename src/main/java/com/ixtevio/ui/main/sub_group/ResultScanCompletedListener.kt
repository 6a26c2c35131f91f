/*
 * Scan callback used after a successful compression: forwards the Uri of the scanned output file
 * to the owning activity.
 */
package com.ixtevio.ui.main.sub_group

import android.media.MediaScannerConnection
import android.net.Uri

internal class ResultScanCompletedListener(private val subscriber: CompressionSubscriber) : MediaScannerConnection.OnScanCompletedListener {
    override fun onScanCompleted(path: String?, uri: Uri?) {
        subscriber.activity.loadedMediaCallback(uri)
    }
}
