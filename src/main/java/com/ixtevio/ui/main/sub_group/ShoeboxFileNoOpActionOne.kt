package com.ixtevio.ui.main.sub_group

import rx.functions.Action0

/**
 * Does nothing; it only fills a required Action0 slot.
 */
internal object ShoeboxFileNoOpActionOne : Action0 {
    override fun call() {}
}
