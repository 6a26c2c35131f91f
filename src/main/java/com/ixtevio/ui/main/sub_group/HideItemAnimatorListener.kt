/*
 * When an animation ends, sets the animated view's X and Y translation back to zero, so the view
 * returns to its layout position.
 */
package com.ixtevio.ui.main.sub_group

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

class HideItemAnimatorListener(private val item: View) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        item.translationX = 0f
        item.translationY = 0f
    }
}
