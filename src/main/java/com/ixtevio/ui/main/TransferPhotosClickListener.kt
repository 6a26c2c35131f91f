/*
 * Dialog button listener whose onClick ignores both the dialog and the button that was pressed.
 */
package com.ixtevio.ui.main

import android.content.DialogInterface

internal object TransferPhotosClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Do nothing.
    }
}
