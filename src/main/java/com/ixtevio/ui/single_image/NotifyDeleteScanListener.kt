/*
 * Media scan completion listener that ignores the path and URI it receives.
 */
package com.ixtevio.ui.single_image

import android.media.MediaScannerConnection
import android.net.Uri

internal object NotifyDeleteScanListener : MediaScannerConnection.OnScanCompletedListener {

    override fun onScanCompleted(path: String?, uri: Uri?) {}

}
