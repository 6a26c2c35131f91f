/*
 * Shared no-op callback for media scans whose completion needs no handling.
 */
package com.ixtevio.ui.main.sub_group

import android.media.MediaScannerConnection
import android.net.Uri

object EmptyScanCompletedListener : MediaScannerConnection.OnScanCompletedListener {
    override fun onScanCompleted(path: String?, uri: Uri?) {
        // NO OP
    }
}
