package com.ixtevio.ui.single_image

import android.content.DialogInterface

//Android buttons require a OnClickListener, this just does nothing
internal object NoOpClickListener : DialogInterface.OnClickListener {
    /**
     * Left empty on purpose, because AlertDialog buttons close the dialog on their own.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {

    }
}
