/*
 * Dialog button listener whose click handler does nothing at all.
 */
package com.ixtevio.ui.main.sub_group

import android.content.DialogInterface

internal object ErrorDialogNoOpListener : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, i: Int) {}
}
