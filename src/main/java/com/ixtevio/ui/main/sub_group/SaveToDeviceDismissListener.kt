/*
 * Dialog button listener that only dismisses the dialog, whichever button was pressed.
 */
package com.ixtevio.ui.main.sub_group

import android.content.DialogInterface

internal object SaveToDeviceDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        dialogInterface.dismiss()
    }
}
