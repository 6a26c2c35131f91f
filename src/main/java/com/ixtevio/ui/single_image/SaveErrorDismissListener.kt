/*
 * Dismisses the dialog whose button was clicked, and nothing else.
 */
package com.ixtevio.ui.single_image

import android.content.DialogInterface

internal object SaveErrorDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
