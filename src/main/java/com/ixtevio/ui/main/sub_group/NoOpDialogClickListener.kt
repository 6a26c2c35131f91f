/*
 * Dialog button listener that ignores both the dialog and the button index.
 */
package com.ixtevio.ui.main.sub_group

import android.content.DialogInterface

internal object NoOpDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface?, i: Int) {
        //noop
    }

}
