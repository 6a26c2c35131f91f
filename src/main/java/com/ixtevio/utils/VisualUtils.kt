/*
 * Visual helpers that share no state. fadeAnimation installs 100 ms window transitions on an
 * activity: zoom-in plus fade for shared elements on enter, zoom-out plus fade on return, and
 * plain fades for the other content. convertDrawableToColor tints a drawable, and
 * createShowItemAnimator builds an animator that moves a view from another view's position to its
 * own.
 */
package com.ixtevio.utils

import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.Activity
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.transition.Fade
import android.transition.TransitionSet
import android.view.View
import com.ixtevio.kwiltkit.util.CustomChangeBounds
import com.ixtevio.kwiltkit.util.CustomFade

fun fadeAnimation(activity: Activity) {
    // Window transitions need API 21, so older versions keep the activity's default animations.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        return
    }
    var enterFade = CustomFade().apply {
        mode = 1
        duration = 100
    }


    var changeBounds = CustomChangeBounds().apply {
        setMode(CustomChangeBounds.CUSTOM_CHANGEBOUNDS_ZOOMIN)
        duration = 100
    }

    // Both transitions run in parallel, so the fade and the bounds change finish together at 100
    // ms.
    val shareEnterTransition = android.transition.TransitionSet().apply {
        ordering = android.transition.TransitionSet.ORDERING_TOGETHER
        addTransition(enterFade)
        addTransition(changeBounds)
    }
    activity.window.sharedElementEnterTransition = shareEnterTransition

    var returnFade = CustomFade().apply {
        mode = 2
        duration = 100
    }
    var changeBounds2 = CustomChangeBounds().apply {
        setMode(CustomChangeBounds.CUSTOM_CHANGEBOUNDS_ZOOMOUT)
        duration = 100
    }
    val ee = android.transition.TransitionSet().apply {
        ordering = android.transition.TransitionSet.ORDERING_TOGETHER
        addTransition(returnFade)
        addTransition(changeBounds2)
    }
    activity.window.sharedElementReturnTransition = ee

    var normalEnterFade = Fade().apply {
        mode = Fade.IN
        duration = 100
    }

    var normalReturnFade = Fade().apply {
        mode = Fade.OUT
        duration = 100
    }

    activity.window.enterTransition = normalEnterFade
    // The same Fade instance serves both first entry and re-entry after a child activity returns.
    activity.window.reenterTransition = normalEnterFade
    activity.window.returnTransition = normalReturnFade
    activity.window.transitionBackgroundFadeDuration = 100;
}

fun convertDrawableToColor(drawable: Drawable?, color: Int): Drawable?{
    // Mutating first keeps the filter from spreading to other drawables that share this one's
    // constant state; a null drawable yields null.
    val mutated = drawable?.mutate()
    mutated?.setColorFilter(color, PorterDuff.Mode.MULTIPLY)
    return mutated
}


fun createShowItemAnimator(baseView: View, item: View): Animator {
    // For example, baseView.x = 100 and item.x = 300 give dx = -200, so the item first appears at
    // x = 100 and then slides back to 300.
    val dx = baseView.x - item.x
    val dy = baseView.y - item.y

    item.rotation = 0f
    item.translationX = dx
    item.translationY = dy

    // The animator is only built, not started, so the caller must start it; rotation stays at 0
    // the whole time.
    return ObjectAnimator.ofPropertyValuesHolder(
            item,
            AnimatorUtils.rotation(0f, 0f),
            AnimatorUtils.translationX(dx, 0f),
            AnimatorUtils.translationY(dy, 0f)
    )
}
