package com.ixtevio.ui.main

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import com.ixtevio.kwiltkit.Helper.DataManager
import com.ixtevio.kwiltkit.connectivity.ConnectivityChecker
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSource
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSync
import com.ixtevio.kwiltkit.index.IndexItem
import com.ixtevio.kwiltkit.lifecycle.LifecycleListener
import com.ixtevio.kwiltkit.mediasources.MediaSource
import com.ixtevio.kwiltkit.views.ItemSelectionListener
import com.ixtevio.kwiltkit.views.KwiltView
import com.ixtevio.kwiltkit.views.KwiltWidgetView
import com.ixtevio.kwiltkit.views.LoadingDataListener
import com.ixtevio.kwiltkit.views.OpenOperation
import com.ixtevio.kwiltkit.views.PhotoStreamFragment
import com.ixtevio.kwiltkit.views.ShareCallBack
import com.ixtevio.kwiltkit.views.ShareOperation
import com.ixtevio.sample.R
import com.ixtevio.services.NewOffloadPhotosService
import com.ixtevio.ui.main.base.BaseSettingsDrawerActivity
import com.ixtevio.ui.main.sub_group.DeletionProcessor
import com.ixtevio.ui.main_menu.transferpreferences.model.TransferPreferences
import com.ixtevio.ui.transfer.TransferPhotoActivity
import com.ixtevio.utils.isServiceRunning
import com.ixtevio.utils.showMessageDialog
import io.realm.Realm
import java.io.File
import java.io.FileInputStream
import java.util.Date
import rx.Emitter
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

class MainActivity : BaseSettingsDrawerActivity()
        , LifecycleListener, ItemSelectionListener, ShareCallBack, KwiltWidgetView.SourceSelectedListener
        , PhotoStreamFragment.AddPhotoSourceListener, PhotoStreamFragment.FilterTypeChecker
        , PhotoStreamFragment.SearchSourceListener, LoadingDataListener, DeletionProcessor.DeletionParent
        , OpenOperation.OpenOperationListener {

    private var dowloadSubscription: Subscription? = null
    // Marked volatile so that its value is visible across threads.
    @Volatile
    private var inTransfer = false
    private var transferPreferences: TransferPreferences? = null
    private var query: String? = null

    private fun scaleImage(file: File): Bitmap? {
        try {
            // Part 1: Decode image bounds
            var b: Bitmap? = null
            var f = file

            val o = BitmapFactory.Options()
            var outWidth: Int
            var outHeight: Int
            // The first pass reads only the dimensions, because inJustDecodeBounds allocates no
            // pixels.
            FileInputStream(f).use {
                o.inJustDecodeBounds = true

                BitmapFactory.decodeStream(it, null, o)
            }

            outHeight = o.outHeight;
            outWidth = o.outWidth;
            // If either side is already exactly 400, the image is decoded at full size with no
            // scaling at all, even when the other side is large.
            if ((outHeight == 400) || (outWidth == 400)) {
                val o2 = BitmapFactory.Options()
                o2.inSampleSize = 1
                return BitmapFactory.decodeStream(FileInputStream(f), null, o2)
            }
            // Part 2: Scale image
            var RequiredHeight: Int
            var RequiredWidth: Int

            // Compute target size so that the shorter side becomes 400
            if (outWidth > outHeight) {
                // Keeps the aspect ratio with the shorter side at 400. For example, 1200x800
                // becomes 600x400 and 800x1200 becomes 400x600.
                RequiredWidth = outWidth * 400 / outHeight
                RequiredHeight = 400
            } else {
                RequiredHeight = outHeight * 400 / outWidth
                RequiredWidth = 400
            }

            // This branch only runs when both sides are at least 800, because `side / 400 != 1`
            // together with `side >= 400` rules out 400..799. Such images are subsampled while
            // decoding before the exact scale.
            if (outHeight >= 400 && outWidth >= 400 && (outHeight / 400 != 1) && (outWidth / 400 != 1)) {
                FileInputStream(f).use {
                    BitmapFactory.Options().apply {
                        // Integer ratio of source to target. For example, 1600x1200 gives a target
                        // of 533x400, and both 1600/533 and 1200/400 come to 3.
                        val scale = Math.max(outWidth / RequiredWidth, outHeight / RequiredHeight)
                        inSampleSize = scale

                        val b2 = BitmapFactory.decodeStream(it, null, this)!!
                        b = Bitmap.createScaledBitmap(b2, RequiredWidth, RequiredHeight, true)
                        // createScaledBitmap can hand back the same instance when the size already
                        // matches, so b2 is recycled only when it is a separate bitmap.
                        if (b != b2) {
                            b2.recycle()
                        }
                    }
                }
            } else {
                // A side below 800 means the whole image is decoded first and then scaled. This
                // path enlarges images whose shorter side is under 400.
                val o2 = BitmapFactory.Options()
                o2.inSampleSize = 1
                var b2 = BitmapFactory.decodeStream(FileInputStream(f), null, o2)
                b = Bitmap.createScaledBitmap(b2!!, RequiredWidth, RequiredHeight, true)
            }
            return b
        } catch (e: Exception) {
            Timber.e(e, "scaleImage():  Caught exception")
            return null
        }
    }

    private fun shareSelectedImage(name: String, sourceUrl: String, isVideo: Boolean, mimeType: String, selectionType: Int) {
        Observable.create<Uri>({ emitter: Emitter<Uri> ->
            val displayName = String.format("kwilt_shared_image%s.jpg", Date().time)
            val imageToShare = ShareOperation.saveImageFile(this, displayName, sourceUrl, null, isVideo, mimeType, selectionType,
                    findViewById<AppCompatTextView>(R.id.file_conversion_percent))
            imageToShare?.let { emitter.onNext(imageToShare) }
        }, Emitter.BackpressureMode.BUFFER)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            loadedMediaCallback(it)
                        },
                        {
                            fileSharingErrorList.add(name)
                            Timber.e(it, "shareSelectedImage():  Exception caught")
                        }
                )
    }

    private fun shareSelectedDocument(itemNm: String, uri: String) {
        dowloadSubscription = Observable.create<Uri>({ emitter: Emitter<Uri> ->
            val imageToShare = ShareOperation.saveDocumentFiles(this, itemNm, uri,
                    findViewById<AppCompatTextView>(R.id.file_conversion_percent))
            imageToShare?.let { emitter.onNext(imageToShare) }
        }, Emitter.BackpressureMode.BUFFER)
                .doOnError {
                    fileSharingErrorList.add(itemNm)
                }
                .onErrorReturn { null }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            loadedMediaCallback(it)
                        }
                )
    }

    private fun showSharingErrorDialog() {
        runOnUiThread {
            if (!errorDialog.isShowing) {
                if (fileSharingErrorList.isNotEmpty()) {
                    val sb = java.lang.StringBuilder()
                    sb.append(getString(R.string.problem_when_share_list_file)).append("\n")
                    fileSharingErrorList.forEach {
                        sb.append("- $it").append('\n')
                    }
                    errorDialog.setMessage(sb)
                }
                errorDialog.show()
            }
        }
    }

    private var uris: ArrayList<Uri> = arrayListOf()
    private var loadedMediaShare = 0
    private var totalMediaShare = 0
    private val fileSharingErrorList: ArrayList<String> = arrayListOf()
    internal fun loadedMediaCallback(uri: Uri?) {
        uri?.let { uris.add(uri) }

        runOnUiThread {
            findViewById<AppCompatTextView>(R.id.file_count).text =
                    getString(R.string.delimiter, uris.size, DataManager.getListImagePrinter().size)
        }

        // Every callback is counted, including a null uri, so a failed file still moves the count
        // towards totalMediaShare.
        loadedMediaShare++
        if (loadedMediaShare == totalMediaShare) {
            // The outcome runs only while the progress layout is visible, so it fires at most once
            // per batch.
            if (findViewById<RelativeLayout>(R.id.progress_dialog_layout).visibility == View.VISIBLE) {
                findViewById<RelativeLayout>(R.id.progress_dialog_layout).visibility = View.GONE
                // A single failed file shows the error dialog in place of sharing the files that
                // did succeed.
                if (fileSharingErrorList.isNotEmpty()) {
                    showSharingErrorDialog()
                } else {
                    shareFile()
                }
            }
        }
    }

    private fun shareFile() {
        if (uris.isNotEmpty()) {
            val intent: Intent
            // Several uris need ACTION_SEND_MULTIPLE with a list extra, while a single one is
            // passed as a plain EXTRA_STREAM.
            if (uris.size > 1) {
                intent = Intent(Intent.ACTION_SEND_MULTIPLE)
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            } else {
                intent = Intent(Intent.ACTION_SEND)
                intent.putExtra(Intent.EXTRA_STREAM, uris[0])
            }

            // Lets the receiving app read the content uris without holding storage permission
            // itself.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // A wildcard type, since one batch can mix images, videos and documents.
            intent.type = "*/*"
            startActivity(Intent.createChooser(intent, null))
        }
    }

    private val shoeboxes: ArrayList<MediaSource> = arrayListOf()

    private fun checkAbleToTransferPhotos() {
        // Cleared first so that repeated calls do not add the same shoebox twice.
        shoeboxes.clear()

        RemoteDataSync.getInstance().getStorageDevice().forEach {
            val mediaSourceTemp = RemoteDataSource.getInstance().getMediaSourceById(it)
            mediaSourceTemp?.let {
                if (it.isShoebox == true) {
                    shoeboxes.add(it)
                }
            }
        }

        val realm = Realm.getInstance(Realm.getDefaultConfiguration())
        val numFilesSynced = if (DataManager.getListImagePrinter().size > 0) {
            val items = DataManager.getListImagePrinter().filter { item ->
                realm.where(IndexItem::class.java).`in`("id", arrayOf(item.id)).findFirst()?.let {
                    val thumbUrl = ShareOperation.url(it.thumbnailUrl) ?: return@let false
                    if (thumbUrl.equals("") || !thumbUrl.startsWith("file:/")) {
                        return@let false
                    }

                    // Copy the stored urls onto the selected item
                    item.sourceUrl = it.sourceUrl
                    item.thumbnailUrl = it.thumbnailUrl
                    return@let true
                } ?: false
            }
            items.size
        } else 0

        // Safe to close here because `filter` has already run through every item.
        realm.close()
        // Transfer is offered only when a shoebox exists and every selected item is local. A mixed
        // selection shows neither button.
        val isAbleToTransferFile = if (shoeboxes.size > 0 && numFilesSynced > 0 &&
                (numFilesSynced == DataManager.getListImagePrinter().size)) {
            true
        } else {
            false
        }

        findViewById<LinearLayout>(R.id.transfer_btn_wrapper).visibility = if (isAbleToTransferFile) View.VISIBLE else View.GONE

        // Saving to the device is offered when a shoebox exists and none of the selected items is
        // local yet.
        val isSaveDevice = shoeboxes.size > 0 && numFilesSynced == 0
        findViewById<LinearLayout>(R.id.save_device_btn_wrapper).visibility = if (isSaveDevice) View.VISIBLE else View.GONE
    }

    override fun removeIndexItem(item: IndexItem) {
        KwiltView.itemToRemove.onNext(item)
    }

    private fun transferPhotos() {
        cancelDialog()
        // Only one offload service may run at a time, so a second request just shows a notice.
        if (isServiceRunning(this, NewOffloadPhotosService::class.java)) {
            AlertDialog.Builder(this)
                    .setMessage(R.string.already_transfer_progress)
                    .setPositiveButton(R.string.done, DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
                    .setCancelable(true)
                    .show()
        } else {
            findViewById<RelativeLayout>(R.id.dialog_layout_select_copy).visibility = View.VISIBLE
        }
    }

   private fun handleDialogCopy() {

        findViewById<AppCompatTextView>(R.id.btn_transfer_custom).setOnClickListener {
            findViewById<RelativeLayout>(R.id.dialog_layout_select_copy).visibility = View.GONE // hide dialog
            browseMyShoebox()
        }

        // btn_transfer_default
        findViewById<AppCompatTextView>(R.id.btn_transfer_default).setOnClickListener {
            findViewById<RelativeLayout>(R.id.dialog_layout_select_copy).visibility = View.GONE
            if (ConnectivityChecker.isConnectedMobile(this) && !transferPreferences!!.isUseCellularData) {
                val msgTransfer = getString(R.string.msg_transfer_choice_cellular)
                showMessageDialog(msgTransfer, this)
                return@setOnClickListener
            }
            // At least one of photos, videos or others must be enabled before a transfer starts.
            if (transferPreferences == null || (!transferPreferences!!.isOffloadPhotos && !transferPreferences!!.isOffloadVideos
                            && !transferPreferences!!.isOffloadOthers)) {
                val msgTransfer = getString(R.string.msg_transfer_choices_dialog)
                showMessageDialog(msgTransfer, this)
                return@setOnClickListener
            }
            // A false result is reported as having no destination to transfer to.
            inTransfer = transfer(null, transferPreferences!!, false)
            if (inTransfer) {
                val intent = Intent(this, TransferPhotoActivity::class.java)
                intent.putExtra("transferPhotoMode", 101)
                startActivity(intent)
            } else {
                val msgTransfer = getString(R.string.msg_transfer_choice_destination)
                showMessageDialog(msgTransfer, this)
            }
        }

        // btn_cancel_transfer
        findViewById<AppCompatButton>(R.id.btn_cancel_transfer).setOnClickListener {
            findViewById<RelativeLayout>(R.id.dialog_layout_select_copy).visibility = View.GONE // hide dialog
        }
    }

}
