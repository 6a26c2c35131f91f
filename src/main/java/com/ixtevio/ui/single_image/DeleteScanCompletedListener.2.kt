package com.ixtevio.ui.single_image

import android.media.MediaScannerConnection
import android.net.Uri

/**
 * Scan callback that ignores the scanned path and URI.
 */
internal object DeleteScanCompletedListener : MediaScannerConnection.OnScanCompletedListener {
    override fun onScanCompleted(path: String?, uri: Uri?) {

    }
}
