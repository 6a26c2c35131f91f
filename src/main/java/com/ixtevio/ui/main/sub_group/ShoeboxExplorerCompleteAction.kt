/*
 * Completion action for the folder-listing request; it does nothing.
 */
package com.ixtevio.ui.main.sub_group

import rx.functions.Action0

internal object ShoeboxExplorerCompleteAction : Action0 {
    override fun call() {}
}
