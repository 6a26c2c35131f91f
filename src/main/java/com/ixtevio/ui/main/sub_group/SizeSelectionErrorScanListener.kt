/*
 * When the scanner finishes the input file scanned after a compression error, passes its URI,
 * which may be null, to the activity.
 */
package com.ixtevio.ui.main.sub_group

import android.media.MediaScannerConnection
import android.net.Uri

internal class SizeSelectionErrorScanListener(private val owner: SizeCompressionSubscriber) : MediaScannerConnection.OnScanCompletedListener {
    override fun onScanCompleted(path: String?, uri: Uri?) {
        owner.activity.loadedMediaCallback(uri)
    }
}
