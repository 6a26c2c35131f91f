package com.ixtevio.ui.main.sub_group

import rx.functions.Action0

/**
 * Behaves like ShoeboxFileNoOpActionOne: an Action0 with no effect.
 */
internal object ShoeboxFileNoOpActionTwo : Action0 {
    override fun call() {}
}
