package com.ixtevio.ui.main

import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.ThumbnailUtils
import android.os.Bundle
import android.provider.MediaStore
import android.view.Menu
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.exifinterface.media.ExifInterface
import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.ixtevio.kwiltkit.Helper.DataManager
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSource
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSync
import com.ixtevio.kwiltkit.domain.GetPhotoStreamViewItems
import com.ixtevio.kwiltkit.domain.TransferAnalytics
import com.ixtevio.kwiltkit.domain.TransferAnalyticsService
import com.ixtevio.kwiltkit.index.IndexItem
import com.ixtevio.kwiltkit.lifecycle.LifecycleListener
import com.ixtevio.kwiltkit.mediasources.MediaSource
import com.ixtevio.kwiltkit.session.SessionManager
import com.ixtevio.kwiltkit.views.ItemSelectionListener
import com.ixtevio.kwiltkit.views.KwiltWidgetView
import com.ixtevio.kwiltkit.views.LoadingDataListener
import com.ixtevio.kwiltkit.views.OpenOperation
import com.ixtevio.kwiltkit.views.PhotoStreamFragment
import com.ixtevio.kwiltkit.views.ShareCallBack
import com.ixtevio.sample.R
import com.ixtevio.services.NewOffloadPhotosService
import com.ixtevio.services.OffloadHolder
import com.ixtevio.services.TransferedHolder
import com.ixtevio.ui.main.base.BaseSettingsDrawerActivity
import com.ixtevio.ui.main.sub_group.DeletionProcessor
import com.ixtevio.ui.main_menu.transferpreferences.TransferSettingsInteractor
import com.ixtevio.ui.main_menu.transferpreferences.model.TransferPreferences
import com.ixtevio.ui.transfer.TransferPhotoActivity
import com.ixtevio.utils.isServiceRunning
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.io.File
import java.lang.ref.WeakReference
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

class MainActivity : BaseSettingsDrawerActivity(), LifecycleListener, ItemSelectionListener,
    ShareCallBack, KwiltWidgetView.SourceSelectedListener, PhotoStreamFragment.AddPhotoSourceListener,
    PhotoStreamFragment.FilterTypeChecker, PhotoStreamFragment.SearchSourceListener, LoadingDataListener,
    DeletionProcessor.DeletionParent, OpenOperation.OpenOperationListener {

    companion object {
        private const val HAS_DIALOG: Boolean = true

        const val NO_OFFLOAD_MODE = 0
    }

    private var dialogBuilder: AlertDialog.Builder? = null

    /**
     * Written from dialog callbacks and read in synchronized checkAndTransfer. Volatile keeps the
     * latest value visible across threads.
     */
    @Volatile
    private var inTransfer: Boolean = false

    private lateinit var interactor: TransferSettingsInteractor

    @Volatile
    private var isRunning: Boolean = false

    private var isSearchFragment: Boolean = false

    private var offloadedFiles: Int = 0

    private var oldSourceUrl: String? = null

    private lateinit var options: RequestOptions

    private lateinit var prefsDisposable: Disposable

    private var progress: Float = 0f

    @Volatile
    private var showDialog: Boolean = false

    private var totalFiles: Int = 0

    private var transferPhotoMode: Int = NO_OFFLOAD_MODE

    private var transferPreferences: TransferPreferences? = null

    /**
     * Holds at most one ResolveInfo per package name, kept across calls.
     */
    private val activities: ArrayList<ResolveInfo> = ArrayList()

    private val deletionProcessor = DeletionProcessor(this, this)

    @Synchronized
    private fun checkAndTransfer(imageItems: List<IndexItem>?) {
        when {
            imageItems == null || imageItems.isEmpty() ->
                return
            inTransfer ->
                return
            TransferedHolder.isUserAskedAlready() ->
                return
            else -> {
                // The flag is raised before the remaining checks and lowered again on each early
                // return, so a rejected attempt never blocks the next one.
                inTransfer = true
                if (transferPreferences == null) {
                    inTransfer = false
                    return
                }
                val offloadHolder = OffloadHolder.getInstance(this)
                if (isServiceRunning(this, NewOffloadPhotosService::class.java) ||
                        offloadHolder.isDataPresent) {
                    inTransfer = false
                    return
                }

                // The positive button stores whether the service was started. When no matching
                // shoebox or upload dir exists, transfer returns false and a later call may ask
                // again. Answering no marks the user as asked, so later calls stop at the check
                // above.
                dialogBuilder = AlertDialog.Builder(this)
                        .setMessage(R.string.msg_transfer_or_not)
                        .setPositiveButton(R.string.yes, { _, _ -> inTransfer = transfer(imageItems, transferPreferences!!, true) })
                        .setNegativeButton(R.string.no, { _, _ ->
                            inTransfer = false
                            TransferedHolder.setUserAskedAlready(true)
                        })
                        .setCancelable(false)

                // The dialog is shown later if the activity is not in the foreground
                if (isRunning) {
                    dialogBuilder?.show()
                } else {
                    // Without the foreground, only the flag is recorded; dialogBuilder stays built
                    // and ready for later.
                    showDialog = HAS_DIALOG
                }
            }
        }
    }

    /**
     * Starts the offload service toward the first shoebox source whose account holder equals the
     * destination shoebox. Returns false and starts nothing when no such source exists or no
     * upload dir is set.
     */
    private fun transfer(imageItems: List<IndexItem>?, transferPreferences: TransferPreferences, isAutoOffload: Boolean): Boolean {
        val destinationShoeboxID = transferPreferences.destinationShoebox
        val customUploadDir = transferPreferences.uploadDir
        val nameShoeBox = transferPreferences.nameShoeBox
        val sourceIds = RemoteDataSync.getInstance().storageDevice
        var mediaSource: MediaSource? = null
        for (id in sourceIds) {
            val mediaSourceById = RemoteDataSource.getInstance().getMediaSourceById(id)
            if (mediaSourceById == null) {
                Timber.e("transfer():  Media source is null")
                continue
            }
            if (mediaSourceById.isShoebox && mediaSourceById.accountHolder == destinationShoeboxID) {
                mediaSource = mediaSourceById
                break
            }
        }
        if (mediaSource == null || customUploadDir == null)
            return false
        // Auto offload passes a fixed media type instead of deriving it from the preferences.
        val transferMediaType = if (isAutoOffload)
            7
        else
            TransferPhotoActivity.TransferMediaType.getTransferMediaTypeFor(transferPreferences)
        if (imageItems != null) {
            DataManager.addAllItemsList(imageItems)
        }
        // Analytics are sent only while a session account exists.
        if (SessionManager.getInstance().account != null) {
            TransferAnalyticsService.getInstance()
                    .sendTransferAnalytics(TransferAnalytics("init")
                            .apply {
                                 setOffloadType(200)
                                setAutotransfer(true)
                            },mediaSource.accountHolder)
        }
        val startOffload = Intent(this@MainActivity, NewOffloadPhotosService::class.java)
        startOffload.putExtra("customUploadDir", customUploadDir)
        startOffload.putExtra("isDelete", false)
        startOffload.putExtra("id", mediaSource.id)
        startOffload.putExtra("auto_transfer", isAutoOffload)
        startOffload.putExtra("name_shoebox", nameShoeBox)
        startOffload.putExtra("transferPhotoMode", 200)
        startOffload.putExtra("transferMediaType", transferMediaType)
        // The session goes in its own bundle as a Serializable and is merged into the intent
        // extras.
        val bundle = Bundle()
        bundle.putSerializable("session", mediaSource.session)
        startOffload.putExtras(bundle)
        startService(startOffload)
        return true
    }

    /**
     * Adds share targets for images, skipping any whose package name (compared ignoring case) is
     * already listed. The first entry per package wins.
     */
    private fun getListOfSharingSource() {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "image/*"
        val resolveInfoList = packageManager.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY)
        for (i in resolveInfoList.indices) {
            var isAdded = false
            for (j in activities.indices)
                if (activities[j].activityInfo.packageName.equals(resolveInfoList[i].activityInfo.packageName, ignoreCase = true))
                    isAdded = true
            if (isAdded)
                continue
            activities.add(resolveInfoList[i])
        }
    }

    private fun resizeAndLoadImage(source: String, iv: ImageView?, isPhoto: Boolean?, inDegree: Int) {
        val readyPath = source.replace("file:/", "")
        // HEIC files go through Glide. Other files are decoded, scaled and rotated here. The
        // extension check ignores case.
        if (readyPath.toLowerCase().endsWith(".heic")) {
            Glide.with(applicationContext)
                    .load(source.replace("file:/", ""))
                    .apply(options)
                    .listener(ResizeImageListener())
                    .into(iv!!)
        } else {
            // Decoding, scaling and rotating run off the UI thread
            object : Thread("resizer") {
                override fun run() {
                    var bitmap: Bitmap? = null
                    var resultBitmap: Bitmap
                    // The result is posted only if this reference still yields a view when
                    // decoding ends.
                    val weakReference = WeakReference<ImageView>(iv)
                    var degree: Int
                    try {
                        val exif = ExifInterface(source.replace("file:/", ""))
                        // EXIF orientation of 90, 180 or 270 wins. Any other value, a missing tag
                        // (default 0) or an unreadable file falls back to inDegree.
                        val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)
                        degree = when {
                            orientation == ExifInterface.ORIENTATION_ROTATE_180 -> 180
                            orientation == ExifInterface.ORIENTATION_ROTATE_90 -> 90
                            orientation == ExifInterface.ORIENTATION_ROTATE_270 -> 270
                            else -> inDegree
                        }
                    } catch (e: Exception) {
                        Timber.e(e, "resizeAndLoadImage():  Exception caught")
                        degree = inDegree
                    }
                    val file = File(source.replace("file:/", ""))
                    if (isPhoto!!) {
                        bitmap = scaleImage(file)
                    } else {
                        // Videos are shown through a MINI_KIND thumbnail, scaled like photos.
                        val videoThumbnail = ThumbnailUtils.createVideoThumbnail(source.replace("file:/", ""), MediaStore.Images.Thumbnails.MINI_KIND)
                        bitmap = scaleImage(videoThumbnail)
                    }

                    // Nothing is posted on a failed decode, so the view keeps its previous image.
                    if (bitmap == null)
                        return
                    if (degree != 0) {
                        val matrix = Matrix()
                        matrix.postRotate(degree.toFloat())
                        val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                        // The unrotated bitmap is recycled only after a rotated copy exists.
                        if (rotatedBitmap != null) {
                            bitmap.recycle()
                            bitmap = rotatedBitmap
                        }
                        resultBitmap = bitmap
                    } else {
                        resultBitmap = bitmap
                    }

                    val imageView: ImageView? = weakReference.get()
                    // post hands the bitmap to the UI thread, the only thread allowed to touch the
                    // view.
                    imageView?.post(ResizedImageRunnable(imageView, resultBitmap))
                    weakReference.clear()
                }
            }.start()
        }
    }

    private fun getDefaultShoebox() {
        val photoStreamViewItems = GetPhotoStreamViewItems()
        // The shoebox query runs on the io scheduler and delivers its result on the main thread.
        photoStreamViewItems.executeShoeboxes()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(DefaultShoeboxAction(this), DefaultShoeboxErrorAction)
    }

    private fun getTransferDefault() {
        TransferSettingsInteractor.init(this)
        interactor = TransferSettingsInteractor.getInstance()
        // This stream is RxJava 2, so it needs the io.reactivex main-thread scheduler rather than
        // the rx one used for the shoebox query.
        prefsDisposable = interactor.transferPreferences
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(Consumer { preferences ->
                    preferences?.let {
                        transferPreferences = it
                        // A missing destination shoebox triggers a lookup of the default one.
                        // Otherwise the preferences are just kept.
                        if (transferPreferences!!.destinationShoebox.isNullOrEmpty()) {
                            getDefaultShoebox()
                        } else {
                            return@Consumer
                        }
                    }
                }, TransferPreferencesErrorHandler)
    }

    private fun onSuccessOffloadPhotos(intent: Intent) {
        // Stays 101 while progress arrives and returns to NO_OFFLOAD_MODE on completion.
        transferPhotoMode = 101
        offloadedFiles = intent.getIntExtra("offloadedFiles", 0)
        totalFiles = intent.getIntExtra("totalFiles", 0)
        progress = (intent.getIntExtra("singleprogress", 0)).toFloat()
        val indexItem = intent.getParcelableExtra<IndexItem>("indexItem")
        val imagePath = if (indexItem != null) indexItem.sourceUrl else null
        val isPhoto = if (indexItem != null) indexItem.isPhoto() else null
        val orientation = if (indexItem != null) indexItem.orientation else null
        val mOrientation = if (orientation != null) orientation else 0
        val nameShoeBox = intent.getStringExtra("name_shoebox")
        // One-based number of the file now in transfer, capped at the total: 3 offloaded of 10
        // shows "4 of 10", 10 of 10 shows "10 of 10".
        val fileNumber = (if (totalFiles > offloadedFiles + 1) offloadedFiles + 1 else totalFiles).toString()

        findViewById<AppCompatTextView>(R.id.tv_title_shoebox).text = resources.getString(R.string.name_shoebox_transfer, nameShoeBox)
        findViewById<AppCompatTextView>(R.id.file_trensferred_tv).text = "$fileNumber of $totalFiles"
        findViewById<RoundCornerProgressBar>(R.id.overAllprogressBar).setProgress(progress.toInt())

        val isComplete = intent.getBooleanExtra("transfer_complete", false)
        val isDelete = intent.getBooleanExtra("isDelete", false)
        if (isDelete) {
            addNumberImagePrinter()
        }

        // Integer division by 100 for the label only, while the bar gets the raw value:
        // singleprogress 4550 shows "45%".
        findViewById<TextView>(R.id.progressBarText).text = (progress.toInt()/100).toString() + "%"
        // The preview is reloaded only when the path changes, so repeated broadcasts for the same
        // file don't decode it again.
        if (imagePath != null && imagePath.isNotEmpty() && imagePath != oldSourceUrl) {
            resizeAndLoadImage(imagePath, findViewById<ImageView>(R.id.uploadingImage),isPhoto,mOrientation)
            oldSourceUrl = imagePath
        }
        if (isComplete) {
            val progressBarToolbar = findViewById<RelativeLayout>(R.id.imageUploadingRelativeLL)
            progressBarToolbar.visibility = View.GONE
            transferPhotoMode = NO_OFFLOAD_MODE
            val dataInstance = OffloadHolder.getInstance(this)
            val transferredImages = dataInstance.itemsToDelete
            // Ids of transferred items are recorded in TransferedHolder.
            if (transferredImages != null && transferredImages.isNotEmpty()) {
                val transferredImagesIds = ArrayList<Long>(transferredImages.size)
                for (item in transferredImages) {
                    transferredImagesIds.add(item.id)
                }
                TransferedHolder.getInstance().addItems(transferredImagesIds)
            }
            val successTransfer = transferredImages?.size ?: 0
            val skippedItems = dataInstance.skipped
            // The result dialog appears only in the foreground with enableDialog set. Otherwise
            // the flag is raised instead.
            if (isRunning) {
                if (OffloadHolder.getInstance(this).enableDialog) {
                    val dialog = AlertDialog.Builder(this)
                    val dialogText = if (skippedItems > 0)
                        getString(R.string.transfer_photo_success_result_has_skipped, successTransfer, skippedItems)
                    else
                        getString(R.string.transfer_photo_result_successful)
                    dialog.setMessage(dialogText)
                            .setPositiveButton(R.string.ok, { _, _ ->
                                if (!OffloadHolder.getInstance(this).isShareItems)
                                    deletionProcessor.showDeleteDialog()
                                else {
                                    OffloadHolder.getInstance(this@MainActivity).setIsDelete(false)
                                    OffloadHolder.getInstance(this@MainActivity).clearItemsToDelete()
                                }
                            })
                            .setCancelable(false)
                            .show()
                } else {
                    showDialog = HAS_DIALOG
                }
            } else {
                showDialog = HAS_DIALOG
            }
        }

        // The progress strip is shown only while the service runs, the title equals "Kwilt"
        // ignoring case, and search is not open.
        if (isServiceRunning(this, NewOffloadPhotosService::class.java)){
            val textTitle = findViewById<TextView>(R.id.txt_title).text
            val isShowDisk = textTitle.toString().equals("Kwilt",true)
            findViewById<RelativeLayout>(R.id.imageUploadingRelativeLL).visibility = if(isShowDisk && !isSearchFragment) View.VISIBLE else View.GONE
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        return true
    }

    fun clearSearchFocus() {
        findViewById<EditText>(R.id.search).clearFocus()
    }
}
