/*
 * Scan completion listener for SizeSelectionPrintSubscriber's error path: it hands the scanned
 * original file's URI, which may be null, to runActivity.loadedMediaCallback.
 */
package com.ixtevio.ui.single_image

import android.media.MediaScannerConnection
import android.net.Uri

internal class PrintFileScanListener(private val subscriber: SizeSelectionPrintSubscriber) : MediaScannerConnection.OnScanCompletedListener {

    override fun onScanCompleted(path: String?, uri: Uri?) {
        subscriber.runActivity.loadedMediaCallback(uri)
    }
}
