/*
 * After the compressed output file has been indexed, hands the scanner's URI, possibly null, to
 * the activity's media callback.
 */
package com.ixtevio.ui.main.sub_group

import android.media.MediaScannerConnection
import android.net.Uri

internal class SizeSelectionNextScanListener2(private val owner: SizeCompressionSubscriber2) : MediaScannerConnection.OnScanCompletedListener {
    override fun onScanCompleted(path: String?, uri: Uri?) {
        owner.activity.loadedMediaCallback(uri)
    }
}
