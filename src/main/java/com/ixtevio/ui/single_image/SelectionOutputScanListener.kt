/*
 * When the media scanner finishes, passes the possibly null content URI to the subscriber's
 * activity through loadedMediaCallback, ignoring the scanned path.
 */
package com.ixtevio.ui.single_image

import android.media.MediaScannerConnection
import android.net.Uri

internal class SelectionOutputScanListener(private val subscriber: SizeSelectionCompressSubscriber) : MediaScannerConnection.OnScanCompletedListener {
    override fun onScanCompleted(path: String?, uri: Uri?) {
        subscriber.activity.loadedMediaCallback(uri)
    }

}
