/*
 * Adapts a Kotlin function into a DialogInterface.OnClickListener, passing the dialog and clicked
 * button through unchanged.
 */
package com.ixtevio.ui.single_image

import android.content.DialogInterface

internal class FunctionDialogClickListener(private val function: (DialogInterface, Int) -> Unit) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        function(dialog, which)
    }

}
