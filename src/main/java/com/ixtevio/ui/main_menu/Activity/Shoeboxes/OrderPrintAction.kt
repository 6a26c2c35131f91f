package com.ixtevio.ui.main_menu.Activity.Shoeboxes

import rx.functions.Action0

/** An action that does nothing. */
object OrderPrintAction : Action0 {
    /**
     * It keeps no state, so one shared instance can be passed anywhere an Action0 is needed.
     */
    override fun call() {
    }
}
