/*
 * Gives dialogs one shared click listener that ignores every click on every button.
 */
package com.ixtevio.ui.main_menu.Activity.Shoeboxes

import android.content.DialogInterface

/** A DialogInterface.OnClickListener that does nothing. */
object NoOpDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, button: Int) {}
}
