/*
 * Click listener for views whose onClick performs no action.
 */
package com.ixtevio.ui.main

import android.view.View

internal object RenameFolderClickListener: View.OnClickListener {
    override fun onClick(v: View?) {}
}
