package com.ixtevio.ui.single_image

import android.media.MediaScannerConnection
import android.net.Uri

internal object DeleteScanCompletedListener: MediaScannerConnection.OnScanCompletedListener {
    /**
     * Scan results are ignored, and both arguments may be null.
     */
    override fun onScanCompleted(s: String?, uri: Uri?) {
        //Can we show a message or something?
    }
}
