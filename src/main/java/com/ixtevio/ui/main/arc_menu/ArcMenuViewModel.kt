/*
 * Holds the arc menu's visibility as an observable int and toggles it on menu clicks. Showing sets
 * VISIBLE and then runs animateShow. Hiding runs animateHide, and the fragment's version of it
 * calls hide() when it finishes.
 */
package com.ixtevio.ui.main.arc_menu

import android.content.res.Resources
import android.view.View

import androidx.databinding.ObservableInt

import com.ixtevio.ui.base.BaseViewModel

class ArcMenuViewModel(val resources: Resources) : BaseViewModel() {

    val visibility = ObservableInt(View.GONE)

    /**
     * Both hooks are no-ops until a fragment assigns real animations.
     */
    var animateShow: () -> Unit = {}
    var animateHide: () -> Unit = {}

    fun onClickMenu() {
        // Any value other than VISIBLE, including INVISIBLE, counts as hidden and leads to show().
        if (visibility.get() == View.VISIBLE) {
            animateHide()
        } else {
            show()
        }
    }

    fun show() {
        visibility.set(View.VISIBLE)
        animateShow()
    }

    fun hide() {
        visibility.set(View.GONE)
    }

}
