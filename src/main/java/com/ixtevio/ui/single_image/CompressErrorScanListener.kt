/*
 * After a failed compression, hands the Uri that the media scanner reports for the source file to
 * the activity's loadedMediaCallback.
 */
package com.ixtevio.ui.single_image

import android.media.MediaScannerConnection
import android.net.Uri

internal class CompressErrorScanListener(private val subscriber: CompressionSubscriber):
    MediaScannerConnection.OnScanCompletedListener {
    override fun onScanCompleted(
        path: String,
        uri: Uri
    ) {
        subscriber.activity.loadedMediaCallback(uri)
    }
}
