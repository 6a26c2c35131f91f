package com.ixtevio.utils

import android.animation.PropertyValuesHolder
import android.view.View

/** Property holders for the menu item animations (rotation and translation from one value to another). */
object AnimatorUtils {
    fun rotation(vararg values: Float): PropertyValuesHolder = PropertyValuesHolder.ofFloat(View.ROTATION, *values)
    fun translationX(vararg values: Float): PropertyValuesHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, *values)
    fun translationY(vararg values: Float): PropertyValuesHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, *values)
}
