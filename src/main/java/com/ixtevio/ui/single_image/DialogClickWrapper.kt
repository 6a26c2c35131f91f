/*
 * Adapts a Kotlin two-argument function to DialogInterface.OnClickListener, passing the dialog and
 * button index through on each click.
 */
package com.ixtevio.ui.single_image

import android.content.DialogInterface

import kotlin.jvm.functions.Function2

internal class DialogClickWrapper(private val function: Function2<DialogInterface, Int, Unit>) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        function.invoke(dialog, which)
    }
}
