/*
 * Gives media scans a completion listener that ignores both the scanned path and the resulting
 * URI.
 */
package com.ixtevio.ui.main.sub_group

import android.media.MediaScannerConnection
import android.net.Uri

internal object DeleteBroadcastScanListener : MediaScannerConnection.OnScanCompletedListener {
    override fun onScanCompleted(path: String?, uri: Uri?) {
        //noop
    }

}
