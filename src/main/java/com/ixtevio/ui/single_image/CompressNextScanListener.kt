/*
 * After a successful compression, passes the Uri that the media scanner reports for the output
 * file to the activity's loadedMediaCallback.
 */
package com.ixtevio.ui.single_image

import android.media.MediaScannerConnection
import android.net.Uri

internal class CompressNextScanListener(private val subscriber: CompressionSubscriber):
    MediaScannerConnection.OnScanCompletedListener {
    override fun onScanCompleted(
        s: String,
        uri: Uri
    ) {
        subscriber.activity.loadedMediaCallback(uri)
    }
}
