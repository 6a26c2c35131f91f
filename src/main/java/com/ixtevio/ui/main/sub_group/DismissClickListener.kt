/*
 * Click listener whose only effect is to close the dialog it was built with.
 */
package com.ixtevio.ui.main.sub_group

import android.app.Dialog
import android.view.View

internal class DismissClickListener(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
