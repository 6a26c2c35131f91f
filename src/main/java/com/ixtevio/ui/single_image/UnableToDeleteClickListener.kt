/*
 * Dialog button listener whose click does nothing; it accepts a null dialog.
 */
package com.ixtevio.ui.single_image

import android.content.DialogInterface

internal object UnableToDeleteClickListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {}

}
