/*
 * Touch listener returning false, so touch events are left unconsumed for normal handling.
 */
package com.ixtevio.ui.main.sub_group

import android.view.MotionEvent
import android.view.View

internal object NoOpTouchListener : View.OnTouchListener {
    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean = false
}
