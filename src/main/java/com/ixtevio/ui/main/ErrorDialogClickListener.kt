/*
 * Dialog button listener that takes no action when clicked.
 */
package com.ixtevio.ui.main

import android.content.DialogInterface

internal object ErrorDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) { }
}
