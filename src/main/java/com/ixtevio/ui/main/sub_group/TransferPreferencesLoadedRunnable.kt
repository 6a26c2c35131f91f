/*
 * Runnable that, when run, tells the action's activity that its transfer preferences have finished
 * loading.
 */
package com.ixtevio.ui.main.sub_group

internal class TransferPreferencesLoadedRunnable internal constructor(private val preferencesAction: TransferPreferencesAction<*>) : Runnable {
    override fun run() {
        preferencesAction.activity.onTransferPreferencesLoaded()
    }
}
