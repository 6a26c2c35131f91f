/*
 * Run on the UI thread: it ends the parent's loading state, then shows the failure message.
 */
package com.ixtevio.ui.main.sub_group

internal class OperationFailedRunnable(private val msg: String, private val processor: DeletionProcessor) : Runnable {
    override fun run() {
        processor.parent.loading(false)
        processor.parent.showMessageSaveToDevice(msg)
    }
}
