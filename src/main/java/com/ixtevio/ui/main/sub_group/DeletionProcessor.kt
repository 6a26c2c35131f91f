/*
 * Runs the delete flow for the items currently selected in DataManager. deletePhotos checks which
 * items sit on deletion-capable media sources, then either explains why nothing can be deleted or
 * shows a confirmation dialog whose Delete button calls onDelete. onDelete groups remote items by
 * media source and starts one operation per capable source, plus one for all local items. Each
 * operation reports exactly once through onDeleteComplete or onDeleteFailed, which count down a
 * pending total under a lock. When that total reaches zero, the parent's loading state ends and
 * any failed sources are named in a message.
 */
package com.ixtevio.ui.main.sub_group

import android.app.Dialog
import android.content.ContentUris
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Resources
import android.media.MediaScannerConnection
import android.provider.MediaStore
import android.view.Window
import android.view.WindowManager

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.ixtevio.kwiltkit.Helper.DataManager
import com.ixtevio.kwiltkit.datasources.local.LocalDataSource
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSource
import com.ixtevio.kwiltkit.domain.ShoeboxFileData
import com.ixtevio.kwiltkit.index.IndexItem
import com.ixtevio.kwiltkit.mediasources.MediaSourceProduct
import com.ixtevio.sample.R
import com.ixtevio.services.NewOffloadPhotosService
import com.ixtevio.services.OffloadHolder
import com.ixtevio.ui.main_menu.sdcard.SdCardCopyService

import io.realm.Realm

import java.io.File
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers

import timber.log.Timber

/**
 * The pending count and failed list belong to each instance, so a second deletion on the same
 * instance is refused until the first finishes; isDeleting is shared by all instances.
 */
class DeletionProcessor(val parent: DeletionParent) {

    companion object {
        /** True from the start of a deletion until all its operations have reported back. */
        val isDeleting = AtomicBoolean(false)
    }


    /**
     * Report that a delete operation has completed successfully.  When all operations have
     * been reported to complete the UI will be updated.
     */
    private fun onDeleteComplete(mediaSourceId: Long) {
        // Decrement and zero check happen together under the lock: with two pending operations the
        // first report leaves 1, and only the second reaches 0 and calls onOperationComplete.
        synchronized(pendingStatusLock) {
            pendingStatusCount--
            if (pendingStatusCount <= 0) {
                onOperationComplete()
            }
        }
    }


    /**
     * Report that a delete operation has failed.  When all operations have
     * been reported to complete the UI will be updated.
     */
    private fun onDeleteFailed(mediaSourceId: Long) {
        synchronized(pendingStatusLock) {
            // Failed source ids are kept in report order for the final message; the local batch
            // reports itself as -1.
            pendingfailedSources.add(mediaSourceId)
            pendingStatusCount--
            if (pendingStatusCount <= 0) {
                onOperationComplete()
            }
        }
    }


    /**
     * Prepares to start an operation that spawns a set of 1 or more delete operations.
     */
    private fun onOperationStart(numberOfSources: Int) {
        synchronized(pendingStatusLock) {
            // A nonzero count means earlier operations have not all reported; onDelete catches
            // this exception and tells the user a deletion is already running.
            if (pendingStatusCount != 0) {
                throw IllegalStateException("Already processing a deletion")
            }
            pendingStatusCount = numberOfSources
            pendingfailedSources.clear()
            // With zero operations nothing will report back, so isDeleting stays false, no loading
            // state is shown and onOperationComplete is never reached.
            isDeleting.set(numberOfSources > 0)
        }
        // loading(true) is called directly on the calling thread outside the lock, while the
        // matching loading(false) is posted through runOnUiThread.
        if (numberOfSources > 0) {
            parent.loading(true)
        }
    }


    /**
     * When this method is called nothing is left to process.  The UI will be updated
     * with the appropriate result state.
     */
    private fun onOperationComplete() {
        // The caller already holds pendingStatusLock; JVM monitors are reentrant, so this nested
        // synchronized does not block.
        synchronized(pendingStatusLock) {
            isDeleting.set(false)
            // With no failures only the loading state ends; otherwise the failed sources' names
            // are formatted into the message, and OperationFailedRunnable ends loading and shows
            // that message.
            if (pendingfailedSources.size == 0) {
                parent.runOnUiThread(Runnable { parent.loading(false) })
            } else {
                val sourceNames = getListOfNamesForIds(pendingfailedSources)
                val msg = String.format(parent.getResources().getString(R.string.deletion_was_not_completed), sourceNames)
                parent.runOnUiThread(OperationFailedRunnable(msg, this))
            }
        }
    }

    /**
     * Displays delete confirmation to user when a deletion button is pressed, but
     * only show if the media source of that item selected is capable of deletion
     */
    fun deletePhotos() {

        // The parent's layout is hidden before any check, so it is gone whether a message or the
        // confirmation dialog follows.
        parent.setLayoutVisibilityToGone()
        val unsupportedTypes = ArrayList<MediaSourceProduct>()
        // Items are only counted and unsupported products collected here; nothing is deleted until
        // the dialog's Delete button runs onDelete, which reads the selection again.
        val itemsToDelete = DataManager.getListImagePrinter()
        var countOfDeletableItems = 0
        for (index in itemsToDelete) {
            val mediaSourceId = index.mediaSourceId
            val mediaSource = RemoteDataSource.getInstance().getMediaSourceById(mediaSourceId)
            // When RemoteDataSource has no such source, a product is looked up by the item's media
            // source id instead.
            val product: MediaSourceProduct? = if (mediaSource == null)
                MediaSourceProduct.getById(index.mediaSourceId)
            else
                mediaSource.product
            // Items with no product are neither counted nor listed as unsupported, so they appear
            // in neither message.
            if (product == null) {
                Timber.w("Unknown media source ID: %d", index.mediaSourceId)
                continue
            }
            // Example: items on sources A, A, B where only A's product can delete give a count of
            // 2 and unsupported [B's product]; each product is listed once however many items use
            // it.
            if (product.isDeletionCapable) {
                countOfDeletableItems++
            } else if (!unsupportedTypes.contains(product)) {
                unsupportedTypes.add(product)
            }
        }

        // An empty selection and a selection with no deletable item both end here with a message,
        // cleared checks and a closed parent dialog, and no confirmation is shown.
        if (itemsToDelete.size == 0 || countOfDeletableItems == 0) {
            val msg: String
            if (itemsToDelete.size == 0) {
                msg = parent.getResources().getString(R.string.you_havent_selected_any_files)
            } else {
                val baseMsg = parent.getResources().getString(R.string.we_cant_delete_any_files_on)
                msg = String.format(baseMsg, getListOfNamesFor(unsupportedTypes))
            }
            parent.showMessageSaveToDevice(msg)
            parent.setupUncheck()
            parent.cancelDialog()
        } else {
            // Here the count is at least 1; any unsupported products are named in the confirmation
            // text.
            deleteConfirmationDialog(unsupportedTypes, countOfDeletableItems)
        }

    }

    /**
     * Returns a comma-delimited list of media source names (stored in the products) for
     * the corresponding array of media source IDs.
     */
    private fun getListOfNamesForIds(mediaSourceIds: List<Long>): String {
        // concatenate source names
        val stb = StringBuilder()
        // Each id is looked up again; a missing source or product adds the localized unknown
        // string instead of being skipped, so the list keeps one name per id.
        for (i in mediaSourceIds.indices) {
            val mediaSource = RemoteDataSource.getInstance().getMediaSourceById(mediaSourceIds[i])
            val product = mediaSource?.product
            if (mediaSource == null || product == null) {
                Timber.w("onDelete():  Media source/product is null for mediaSourceId=%d", mediaSourceIds[i])
                stb.append(parent.getResources().getString(R.string.unknown))
            } else {
                // For the streamer product the source's own friendlyName is shown; every other
                // source shows its product name.
                if (product.id == MediaSourceProduct.MSP_ID_KWILT_STREAMER) {
                    stb.append(mediaSource.friendlyName)
                } else {
                    stb.append(product.name)
                }
            }
            // The separator goes only between entries: ids [3, 9] give "NameA, NameB", a single id
            // gives just its name, and an empty list gives an empty string.
            if (i != mediaSourceIds.size - 1) {
                stb.append(", ")
            }
        }
        return stb.toString()
    }

    /**
     * Returns a comma-delimited list of media source names for the corresponding array of media source products
     */
    private fun getListOfNamesFor(unsupportedTypes: List<MediaSourceProduct>): String {
        // concatenate unsupported types
        val stb = StringBuilder()
        for (i in unsupportedTypes.indices) {
            stb.append(unsupportedTypes[i].name)
            // Same joining rule as above, using product names directly.
            if (i != unsupportedTypes.size - 1) {
                stb.append(", ")
            }
        }
        return stb.toString()
    }

    /**
     * Displays a simple non-fragment dialog with disabled back button, asking if the user is sure
     * about deleting the item. Dialog is setup to show instantly
     */
    private fun deleteConfirmationDialog(unsupportedTypes: List<MediaSourceProduct>, countOfDeletableItems: Int) {
        val dialog = Dialog(parent.context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Not cancelable, so the back button and outside taps cannot close it; only the two
        // buttons dismiss it.
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.delete_custom_dialog)

        val dontAllow = dialog.findViewById(R.id.dont_allow_tv) as AppCompatTextView
        val delete = dialog.findViewById(R.id.Delete_tv) as AppCompatTextView
        // header_text is resolved through another module's R class, unlike the other views in this
        // layout.
        val headerText = dialog.findViewById(com.ixtevio.companion.R.id.header_text) as AppCompatTextView
        val headerTextView = dialog.findViewById(R.id.header_text_view) as AppCompatTextView

        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        // set up the text strings
        headerText.text = parent.getResources().getString(R.string.deletion_confirm)
        // Example: 4 deletable items and no unsupported products give the plain count message;
        // with unsupported products the second format also receives their comma-joined names.
        if (unsupportedTypes.isEmpty()) {
            headerTextView.text = String.format(parent.getResources().getString(R.string.d_files_will_be_deleted), countOfDeletableItems)
        } else {
            headerTextView.text = String.format(parent.getResources().getString(R.string.d_files_will_be_deleted_but_cant_delete_on), countOfDeletableItems, getListOfNamesFor(unsupportedTypes))
        }

        // Fresh LayoutParams with WRAP_CONTENT sizes replace the window's attributes, so the
        // dialog is sized to its content.
        val lp = WindowManager.LayoutParams()
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog.window?.attributes = lp

        // Delete starts the deletion before dismissing and resetting the parent; remote deletions
        // go on asynchronously after the dialog is gone.
        delete.setOnClickListener {
            onDelete()
            dialog.dismiss()
            parent.setupUncheck()
            parent.cancelDialog()
        }

        // Cancelling does the same cleanup as Delete but starts nothing.
        dontAllow.setOnClickListener {
            dialog.dismiss()
            parent.setupUncheck()
            parent.cancelDialog()
        }

        dialog.show()
    }

    /**
     * Groups the selected items by media source and deletes them: remote items are sent to
     * their media source for deletion when the source supports it.
     *
     *
     * If the item is local on the device, the MediaStore method is used to delete it
     */
    fun onDelete() {
        val remoteItems = ArrayList<IndexItem>()
        val localItems = ArrayList<IndexItem>()
        // Items are split by isLocal; local items skip every capability check and all go to
        // deleteLocalItems.
        for (index in DataManager.getListImagePrinter()) {
            if (index.isLocal) {
                localItems.add(index)
            } else {
                remoteItems.add(index)
            }
        }

        // LinkedHashMap keeps sources in first-seen order, so remote requests start in selection
        // order. Example: items on sources 5, 7, 5 give {5: [first, third], 7: [second]}.
        val deleteCandidates = LinkedHashMap<Long, ArrayList<IndexItem>>()
        for (item in remoteItems) {
            val mediaSourceId = item.mediaSourceId
            var list: ArrayList<IndexItem>? = deleteCandidates[mediaSourceId]
            if (list == null) {
                list = ArrayList()
                deleteCandidates[mediaSourceId] = list
            }
            list.add(item)
        }

        // Groups whose source or product is unknown, or whose product cannot delete, are dropped
        // here and produce neither an operation nor a failure report.
        val deletableLists = LinkedHashMap<Long, ArrayList<IndexItem>>()
        for (entry in deleteCandidates.entries) {
            val mediaSource = RemoteDataSource.getInstance().getMediaSourceById(entry.key)
            val mediaSourceProduct = mediaSource?.product
            val isDeleteable: Boolean
            if (mediaSource == null || mediaSourceProduct == null) {
                Timber.w("onDelete():  Media source/product is null for key=%d", entry.key)
                isDeleteable = false
            } else {
                isDeleteable = mediaSourceProduct.isDeletionCapable
            }

            if (isDeleteable) {
                deletableLists[entry.key] = entry.value
            }
        }

        // Example: groups for sources 5 and 7 plus any local items give 2 + 1 = 3 operations, and
        // each one must report back once.
        val operationCount = deletableLists.size + if (localItems.size > 0) 1 else 0

        try {
            // The count is set before any operation launches because deleteRemoteItems can report
            // failure synchronously, which would otherwise decrement a count of zero.
            onOperationStart(operationCount)
        } catch (e: IllegalStateException) {
            Timber.w(e, "onDelete():  Illegal state exception caught, deletion already in progress?")
            parent.showMessageSaveToDevice(parent.getResources().getString(R.string.delete_already_in_progress))
            return
        }

        // Remote deletions only subscribe here and report later on the main thread, while
        // deleteLocalItems below finishes and reports before onDelete returns.
        for (entry in deletableLists.entries) {
            deleteRemoteItems(entry.key, entry.value)
        }

        if (localItems.size > 0) {
            deleteLocalItems(localItems)
        }
    }

    /**
     * Processes local items and updates the UI upon completion
     *
     */
    private fun deleteLocalItems(localItems: List<IndexItem>) {
        // Each item either reaches continue after full success or falls through to failureCount++;
        // exceptions are logged and counted the same way.
        var failureCount = 0
        for (item in localItems) {
            try {
                var path = item.sourceUrl //"file:/storage/emulated/0/DCIM/Screenshots/Screenshot_2016-04-13-05-54-59.png"
                // Every occurrence of "file:/" is removed from the source URL before the File is
                // built.
                path = path.replace("file:/", "")

                val fileToDelete = File(path)
                // The file is removed from disk first; its MediaStore row, keyed by the item's id
                // in the external Files collection, is deleted only if that succeeded.
                val didDelete = fileToDelete.delete()
                if (didDelete) {
                    val uri = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), item.id)
                    val rows = parent.context.contentResolver.delete(uri, null, null)
                    // Success needs both the file and at least one MediaStore row deleted; then a
                    // media scan of the path is requested, local data is reloaded and the item
                    // leaves the parent's list.
                    if (rows > 0) {
                        notifyDeleteBroadCast(fileToDelete.toString())
                        LocalDataSource.getInstance().loadDataLocal()
                        parent.removeIndexItem(item)
                        continue
                    }
                    Timber.w("deleteLocalItems():  Failed to delete item: %s", item)
                } else {
                    Timber.w("deleteLocalItems():  Failed to delete item: %s", item)
                }
            } catch (e: Exception) {
                Timber.e(e, "onDelete():  Exception caught")
            }
            failureCount++
        }

        // The whole local batch counts as one operation: any failed item makes it report failure
        // once, with -1 as the source id.
        if (failureCount > 0) {
            onDeleteFailed(-1)
        } else {
            onDeleteComplete(-1)
        }
    }

    /**
     * Processes remote items and updates the UI upon completion
     */
    private fun deleteRemoteItems(idMediaSource: Long, remoteFileList: List<IndexItem>) {
        // The session is read from the source; without one, this source's operation fails at once,
        // before any request.
        val mediaSource = RemoteDataSource.getInstance().getMediaSourceById(idMediaSource)
        val session = mediaSource?.session
        if (mediaSource == null || session == null) {
            Timber.e("deleteSdCardItems():  Media source or session is null for %d, showing error dialog", idMediaSource)
            onDeleteFailed(idMediaSource)
            return
        }

        val request = ArrayList<ShoeboxFileData>(remoteFileList.size)
        val failedFiles = HashSet<IndexItem>()
        for (item in remoteFileList) {
            // parse thumbnail to get file id
            try {
                // The file id is the second-to-last segment of the thumbnail URL path:
                // "/files/42/thumb" splits to ["", "files", "42", "thumb"], giving "42";
                // dropLastWhile removes the empty segment a trailing slash would add.
                val path = URL(item.thumbnailUrl).path
                val parts = path.split("/".toRegex())
                        .dropLastWhile { it.isEmpty() }.toTypedArray()
                // A path with fewer than two segments fails the whole source at once and returns
                // without sending a request or checking the remaining items.
                if (parts.size < 2) {
                    Timber.e("deleteRemoteItems():  Failed to delete remote item due to path not having enough segments")
                    onDeleteFailed(idMediaSource)
                    return
                }
                val fileId = parts[parts.size - 2]

                val file = ShoeboxFileData()
                file.id = fileId
                request.add(file)
            } catch (e: Exception) {
                Timber.e(e, "deleteRemoteItems():  Error converting index")
                failedFiles.add(item)
            }

        }

        // The request runs on an io thread; DeleteRemoteItemsSwitchFunc turns the response into
        // one success flag, following an unfinished delete until its status is known, and the
        // result is handled on the main thread.
        SdCardCopyService().sdCardDelete(session, request)
                .switchMap(DeleteRemoteItemsSwitchFunc(session))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Action1<Boolean> {
                    override fun call(b: Boolean?) {
                        // A null flag throws here rather than counting as false.
                        if (b ?: throw NullPointerException()) {
                            val delIds = ArrayList<Long>()
                            // Only items that went into the request are removed from the parent's
                            // list and from Realm; items in failedFiles are kept.
                            for (item in remoteFileList) {
                                if (failedFiles.contains(item)) {
                                    continue
                                }
                                delIds.add(item.id)
                                parent.removeIndexItem(item)
                            }

                            // The transaction runs synchronously on this thread, and finally
                            // closes the Realm instance even if the transaction throws.
                            val realm = Realm.getDefaultInstance()
                            try {
                                realm.executeTransaction(DeleteItemsTransaction(delIds))
                            } finally {
                                realm.close()
                            }

                            // One report per source: it counts as complete only when no item
                            // failed conversion.
                            if (failedFiles.size == 0) {
                                onDeleteComplete(idMediaSource)
                            } else {
                                onDeleteFailed(idMediaSource)
                            }
                        } else {
                            Timber.w("deleteSdCardItems():  Media source reported failure: %s", mediaSource)
                            onDeleteFailed(idMediaSource)
                        }
                    }
                }, object : Action1<Throwable> {
                    // OnError
                    override fun call(t: Throwable) {
                        // Errors from the request or the status watch count as this source's
                        // failure, so the pending count still reaches zero.
                        Timber.e(t, "deleteSdCardItems():  Exception thrown by handler for: %s", mediaSource)
                        onDeleteFailed(idMediaSource)
                    }
                })
    }

    fun showDeleteDialog() {
        val offloadHolder = OffloadHolder.getInstance(parent.context)
        // The offload holder's dialog is disabled before this one is shown.
        offloadHolder.setEnableDialog(false)
        // Keep only closes the non-cancelable dialog; Delete first broadcasts a local cancel
        // intent with filterTransferPhoto set, then calls NewOffloadPhotosService.deleteItems.
        AlertDialog.Builder(parent.context)
                .setMessage(R.string.msg_delete_or_not)
                .setPositiveButton(R.string.keep, EmptyDialogClickListener)
                .setNegativeButton(R.string.delete, DialogInterface.OnClickListener { dialogInterface, i ->
                    val intent = Intent("OffloadPhotosService.Cancel")
                    intent.putExtra("filterTransferPhoto", true)
                    LocalBroadcastManager.getInstance(parent.context).sendBroadcast(intent)

                    NewOffloadPhotosService.deleteItems(parent.context)
                }).setCancelable(false).show()
    }

    private fun notifyDeleteBroadCast(path: String) {
        // Asks the media scanner to rescan the deleted path, with no MIME types and a no-op
        // completion callback.
        MediaScannerConnection.scanFile(parent.context, arrayOf<String>(path), null, EmptyScanCompletedListener)
    }

    /**
     * Callback interface that must be implemented by the parent of this class.
     */
    interface DeletionParent {
        /**
         * Used to build dialogs and to reach the content resolver, the media scanner and local
         * broadcasts.
         */
        val context: Context
        fun getResources(): Resources

        fun cancelDialog()
        fun loading(isLoading: Boolean)
        /**
         * onOperationComplete posts its final UI updates through this.
         */
        fun runOnUiThread(r: Runnable)
        fun setLayoutVisibilityToGone()
        fun setupUncheck()
        fun showMessageSaveToDevice(msg: String)
        /**
         * Called once for each item actually deleted, whether local or remote.
         */
        fun removeIndexItem(item: IndexItem)
    }

    /**
     * Guards pendingStatusCount and pendingfailedSources; every start, report and completion holds
     * it.
     */
    private val pendingStatusLock = Any()
    /**
     * Operations started but not yet reported; a new deletion can start only when this is zero.
     */
    private var pendingStatusCount = 0
    /**
     * Source ids of failed operations in the current deletion, cleared at each start.
     */
    private val pendingfailedSources = ArrayList<Long>()
}
