package com.ixtevio.ui.main.sub_group

import android.content.DialogInterface
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider

import com.github.tcking.giraffecompressor.GiraffeCompressor
import com.ixtevio.kwiltkit.Helper.DataManager
import com.ixtevio.kwiltkit.index.IndexItem
import com.ixtevio.kwiltkit.lifecycle.LifecycleListener
import com.ixtevio.kwiltkit.views.ItemSelectionListener
import com.ixtevio.kwiltkit.views.KeyViewAdapter
import com.ixtevio.kwiltkit.views.ShareCallBack
import com.ixtevio.kwiltkit.views.ShareOperation
import com.ixtevio.sample.R
import com.ixtevio.services.ProgressRequestBody
import com.ixtevio.ui.main.base.BaseSettingsDrawerActivity

import id.zelory.compressor.Compressor

import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.Date

import rx.Emitter
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers

import timber.log.Timber

class SubGroupNewActivity : BaseSettingsDrawerActivity(), LifecycleListener, ItemSelectionListener, ShareCallBack, KeyViewAdapter.BindAnimationListener, ProgressRequestBody.UploadCallbacks, DeletionProcessor.DeletionParent {

    private var totalMediaShare: Int = 0
    private var loadedMediaShare: Int = 0
    private var loadAllMediaShare: Boolean = false
    private var totalItemSave: Int = 0

    private var selectedPhotoVideo = ArrayList<IndexItem>()

    private var uris = ArrayList<Uri>()
    private var dialogSaveToDevice: AlertDialog? = null

    private val fileSharingErrorList = ArrayList<kotlin.String>()
    private var dowloadSubscription: Subscription? = null


    /**
     * Starts one share batch at the chosen size. With 1 and 2, images are shrunk and videos
     * resized; any other value sends the files at full size.
     */
    private fun sizeSelectionDialog(sizeDig: Int) {

        val progressDialogLayout = findViewById<RelativeLayout>(R.id.progress_dialog_layout) as RelativeLayout
        progressDialogLayout.visibility = View.VISIBLE

        val textViewCount = findViewById<TextView>(R.id.file_count) as TextView
        textViewCount.text = getString(R.string.fraction_one, DataManager.getListImagePrinter().size)

        // This runs before the counters are reset, so a document download still running from the
        // last batch is unsubscribed and cannot feed this batch's callbacks.
        cancelDialog()

        totalMediaShare = 0
        loadedMediaShare = 0
        loadAllMediaShare = false
        // ShareOperation keeps its totals in shared fields, so each batch must zero them before it
        // starts its first transfer.
        ShareOperation.total = 0
        ShareOperation.totalFileSize = 0
        ShareOperation.fileDownloadingPercent = 0

        uris.clear()
        var haveDocuments = false
        for (item in DataManager.getListImagePrinter()) {

            var thumbnailUrl = ShareOperation.url(item.thumbnailUrl)

            if (thumbnailUrl != null) {

                // A blank thumbnail URL stops the whole batch here. Later items are never queued,
                // and loadAllMediaShare stays false.
                if (thumbnailUrl.equals("", ignoreCase = true))
                    return
            }

            // Items whose mediaSourceId is not -1 are fetched through ShareOperation on an io
            // thread. Items with -1 are read straight from local paths in the else branch.
            if (item.mediaSourceId != -1L) {
                totalMediaShare++
                if (item.mimeType == null) {
                    item.mimeType = ""
                }

                if (selectedPhotoVideo.contains(item)) {

                    if (item.isVideo) {


                        if (item.isVideo) {
                            if (item.sourceUrl != null) {
                                thumbnailUrl = ShareOperation.url(item.sourceUrl)
                            }

                            // Videos always go as source files, whatever the size chosen.
                            shareSelectedImage(item.title, thumbnailUrl, item.isVideo, item.mimeType, sizeDig)
                        }

                    } else {
                        if (sizeDig == 1) {

                            if (item.thumbnailUrl != null) {
                                thumbnailUrl = ShareOperation.url(item.thumbnailUrl)
                            }
                            shareSelectedImage(item.title, thumbnailUrl, item.isVideo, item.mimeType, sizeDig)

                        } else {
                            if (item.sourceUrl != null) {
                                thumbnailUrl = ShareOperation.url(item.sourceUrl)
                            }

                            shareSelectedImage(item.title, thumbnailUrl, item.isVideo, item.mimeType, sizeDig)

                        }
                    }
                } else {
                    // Items not in selectedPhotoVideo are sent as documents.
                    shareSelectedDocument(item.title, thumbnailUrl)
                }

                // Once any item goes down the asynchronous path, loading is not ended at the
                // bottom of this method.
                haveDocuments = true
            } else {
                totalMediaShare++

                if (selectedPhotoVideo.contains(item)) {

                    if (item.isVideo) {

                        when (sizeDig) {
                            1 -> selectionCriteria(0.9f, item)
                            2 -> selectionCriteria(1f, item)
                            else -> {
                                // Stripping the prefix turns "file:/storage/a.mp4" into
                                // "/storage/a.mp4".
                                val filePath = item.sourceUrl.replace("file:/", "")
                                val file = File(filePath)
                                // The scan yields a content uri for the original file. It reaches
                                // loadedMediaCallback on the scanner's callback.
                                MediaScannerConnection.scanFile(this, arrayOf<String>(file.toString()), null
                                ) { path, uri -> loadedMediaCallback(uri) }
                            }
                        }

                    } else {
                        when (sizeDig) {
                            1 -> compressor(400, 400, 30, thumbnailUrl)
                            2 -> compressor(1000, 1000, 60, thumbnailUrl)
                            else -> {
                                val fileNewPath = thumbnailUrl.replace("file:/", "")
                                // The authority, packageName + ".share", must match a FileProvider
                                // declared in the manifest, or getUriForFile throws.
                                loadedMediaCallback(FileProvider.getUriForFile(this, packageName + ".share", File(fileNewPath)))
                            }
                        }
                    }
                } else {
                    val fileNewPath = thumbnailUrl.replace("file:/", "")
                    loadedMediaCallback(FileProvider.getUriForFile(this, packageName + ".share", File(fileNewPath)))
                }
            }
        }

        loadAllMediaShare = true

        // Only a batch made of local files can end loading here. Even then, it needs at least one
        // uri collected synchronously.
        if (!haveDocuments && uris.size > 0) {
            loading(false)
        }
    }

    /**
     * Output goes to kwiltTempFolder on external storage. If an IOException is thrown, it is only
     * printed, and this item never reaches loadedMediaCallback.
     */
    private fun compressor(maxWidth: Int, maxHeight: Int, quality: Int, thumbnailUrl: kotlin.String) {
        val file2 = File(thumbnailUrl.replace("file:/", ""))


        try {

            val compressedImageFile = Compressor(this)
                    .setMaxWidth(maxWidth)
                    .setMaxHeight(maxHeight)
                    .setQuality(quality)
                    .setDestinationDirectoryPath(Environment.getExternalStorageDirectory().path + "/kwiltTempFolder")
                    .compressToFile(file2)

            loadedMediaCallback(getImageContentUri(this, compressedImageFile))

        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    /**
     * The resized video keeps the source file name inside kwiltTempFolder. A second file with the
     * same name in one batch writes to the same path.
     */
    private fun selectionCriteria(resize: Float, indexItem: IndexItem) {
        val file2 = File(indexItem.sourceUrl.replace("file:/", ""))
        GiraffeCompressor.create()
                .input(indexItem.sourceUrl.replace("file:/", ""))
                .output(Environment.getExternalStorageDirectory().path + "/kwiltTempFolder/" + file2.name)
                .bitRate(2073600)
                .resizeFactor(resize).ready().observeOn(AndroidSchedulers.mainThread()).subscribe(SelectionCriteriaSubscriber(this, file2))
    }

    private fun saveImage(imageUrl: kotlin.String, isVideo: Boolean, mimeType: kotlin.String) {
        val emit = Observable.create<Uri>({ emitter ->
            try {
                // This is incremented on the io thread but read on the main thread. The success
                // message and the loading stop fire only when the count equals the printer list
                // size.
                totalItemSave = totalItemSave + 1
                val fileName = String.format("kwilt_shared_image%s.jpg", Date().time)
                val uri = ShareOperation.savefileToCamera(this@SubGroupNewActivity, fileName, imageUrl, null, isVideo, mimeType, findViewById<TextView>(R.id.file_conversion_percent))
                // A null uri emits nothing, so that item adds no uri and triggers no callback.
                if (uri != null) {
                    emitter.onNext(uri)
                }
            } catch (ex: Exception) {
                emitter.onError(ex)
            }
        }, Emitter.BackpressureMode.BUFFER)
        emit.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ uri -> if (totalItemSave == DataManager.getListImagePrinter().size) handleAnswerSaveImage("Save successful"); loadedMediaCallback(uri) }) { throwable -> if (totalItemSave == DataManager.getListImagePrinter().size) loading(false) }
    }

    override fun showMessageSaveToDevice(msg: kotlin.String) {

        loading(false)

        // A dialog must already be set; if none is, the !! throws.
        if (dialogSaveToDevice!!.isShowing) {
            dialogSaveToDevice!!.dismiss()
        }
        val builder = AlertDialog.Builder(this)
        builder.setMessage(msg)
                .setPositiveButton(resources.getString(R.string.done), DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
                .setCancelable(true)
        dialogSaveToDevice = builder.create()
        dialogSaveToDevice!!.show()

    }

    private fun shareSelectedImage(fileName: kotlin.String, imageUrl: kotlin.String?, isVideo: Boolean, mimeType: kotlin.String, criteria: Int) {
        val emit = Observable.create<Uri>({ emitter ->
            val fileName = String.format("kwilt_shared_image%s.jpg", Date().time)
            val uri = ShareOperation.saveImageFile(this@SubGroupNewActivity, fileName, imageUrl, null, isVideo, mimeType, criteria, findViewById<TextView>(R.id.file_conversion_percent))
            if (uri != null) {
                emitter.onNext(uri)
            }
        }, Emitter.BackpressureMode.BUFFER)
        emit.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ uri -> loadedMediaCallback(uri) }) { throwable ->
            fileSharingErrorList.add(fileName)
            Timber.e(throwable, "shareSelectedImage():  Exception caught")
        }
    }

    override fun setLayoutVisibilityToGone() {
        val dialogLayout = findViewById<RelativeLayout>(R.id.dialog_layout) as RelativeLayout
        dialogLayout.visibility = View.GONE

        val layoutDisableToolbar = findViewById<FrameLayout>(R.id.layout_disable_toolbar) as FrameLayout
        layoutDisableToolbar.visibility = View.GONE
    }

    private fun shareSelectedDocument(fileName: kotlin.String, url: kotlin.String?) {
        // Each document call overwrites this field, so cancelDialog can unsubscribe only the
        // latest download.
        dowloadSubscription = Observable.create<Uri?>({ emitter ->
            val uri = ShareOperation.saveDocumentFiles(this@SubGroupNewActivity, fileName, url, findViewById<TextView>(R.id.file_conversion_percent))
            if (uri != null) {
                emitter.onNext(uri)
            }
        }, Emitter.BackpressureMode.BUFFER)
                .doOnError { fileSharingErrorList.add(fileName) }
                // the failed file is already recorded, so the stream goes on with no uri
                .onErrorReturn { null }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { uri -> loadedMediaCallback(uri) }
    }

    private fun showSharingErrorDialog() {
        // Errors are added from stream callbacks, so the dialog is always touched on the UI
        // thread.
        this@SubGroupNewActivity.runOnUiThread {
            if (!errorDialog.isShowing) {
                // With no recorded failures, errorDialog is still shown, using whatever message it
                // already had.
                if (!fileSharingErrorList.isEmpty()) {
                    val errorMessages = StringBuilder()
                    errorMessages.append(this@SubGroupNewActivity.getString(R.string.problem_when_share_list_file) + "\n")
                    for (fileName in fileSharingErrorList) {
                        errorMessages.append("- $fileName\n")
                    }
                    errorDialog.setMessage(errorMessages)
                }
                errorDialog.show()
            }
        }
    }

    /**
     * Hides the dialog layouts but leaves the progress layout, which cancelProgressView handles.
     */
    override fun cancelDialog() {
        if (dowloadSubscription != null && !dowloadSubscription!!.isUnsubscribed) {
            dowloadSubscription!!.unsubscribe()

        }

        val dialogLayout = findViewById<RelativeLayout>(R.id.dialog_layout) as RelativeLayout
        dialogLayout.visibility = View.GONE

        val layoutDisableToolbar = findViewById<FrameLayout>(R.id.layout_disable_toolbar) as FrameLayout
        layoutDisableToolbar.visibility = View.GONE

        val sizeDialogLayout = findViewById<RelativeLayout>(R.id.size_dialog_layout) as RelativeLayout
        sizeDialogLayout.visibility = View.GONE


    }


    private fun cancelProgressView() {
        val progressDialogLayout = findViewById<RelativeLayout>(R.id.progress_dialog_layout) as RelativeLayout
        progressDialogLayout.visibility = View.GONE

    }


}
