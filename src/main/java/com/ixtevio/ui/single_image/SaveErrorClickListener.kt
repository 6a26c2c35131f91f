/*
 * Dialog button listener that only dismisses the dialog it was clicked in, shared as one object.
 */
package com.ixtevio.ui.single_image

import android.content.DialogInterface

internal object SaveErrorClickListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
