/*
 * Dialog button listener that only dismisses its dialog, and ignores a null dialog.
 */
package com.ixtevio.ui.main

import android.content.DialogInterface

internal object SaveToDeviceDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) { dialog?.dismiss()}
}
