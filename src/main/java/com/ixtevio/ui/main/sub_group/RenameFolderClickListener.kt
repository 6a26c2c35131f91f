/*
 * Click listener whose handler ignores every click and has no effect.
 */
package com.ixtevio.ui.main.sub_group

import android.view.View

internal object RenameFolderClickListener : View.OnClickListener {
    override fun onClick(view: View?) {
        // Intentionally does nothing.
    }
}
