/*
 * Dialog button listener whose click does nothing, shared as one object.
 */
package com.ixtevio.ui.single_image

import android.content.DialogInterface

internal object DeleteDialogClickListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {}

}
