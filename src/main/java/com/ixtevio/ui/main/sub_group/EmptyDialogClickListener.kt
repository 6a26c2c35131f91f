/*
 * Shared no-op click listener for dialog buttons that need no action.
 */
package com.ixtevio.ui.main.sub_group

import android.content.DialogInterface

object EmptyDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        // NO OP
    }
}
