/*
 * A stateless completion callback for the poll stream that does nothing.
 */
package com.ixtevio.ui.setup_new_device

import rx.functions.Action0

internal object PollNetworkStatusCompleteAction : Action0 {

    override fun call() {}
}
