package com.ixtevio.ui.single_image

import android.content.DialogInterface

/**
 * Listener with an empty body, so a click has no effect of its own.
 */
internal object UnableToDeleteClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface?, i: Int) {

    }
}
