package com.ixtevio.ui.main.sub_group

import android.app.ActivityManager
import android.app.Dialog
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.provider.MediaStore
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityOptionsCompat
import com.ixtevio.CustomPrinter.MySDKCustomiser
import com.ixtevio.kwiltkit.Helper.BannerConfigs
import com.ixtevio.kwiltkit.Helper.DataManager
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSource
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSync
import com.ixtevio.kwiltkit.domain.GetMosaicIndexItems
import com.ixtevio.kwiltkit.domain.QueryParameters
import com.ixtevio.kwiltkit.index.IndexItem
import com.ixtevio.kwiltkit.lifecycle.LifecycleEventManager
import com.ixtevio.kwiltkit.lifecycle.LifecycleListener
import com.ixtevio.kwiltkit.mediasources.MediaSource
import com.ixtevio.kwiltkit.views.ItemSelectionListener
import com.ixtevio.kwiltkit.views.KeyViewAdapter
import com.ixtevio.kwiltkit.views.KwiltTextView
import com.ixtevio.kwiltkit.views.ShareCallBack
import com.ixtevio.kwiltkit.views.ShareOperation
import com.ixtevio.sample.R
import com.ixtevio.services.NewOffloadPhotosService
import com.ixtevio.ui.edit_image.EditImageActivity
import com.ixtevio.ui.main.base.BaseSettingsDrawerActivity
import com.ixtevio.ui.transfer.TransferPhotoActivity
import java.io.File
import java.net.MalformedURLException
import java.net.URI
import java.net.URL
import java.util.Date
import ly.kite.util.Asset
import rx.Emitter
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers
import timber.log.Timber

/**
 * Screen for a selected group of media items. It offers edit, delete, share, print and transfer
 * for the items held in DataManager's image-printer list.
 */
class SubGroupActivity : BaseSettingsDrawerActivity(), LifecycleListener, ItemSelectionListener, ShareCallBack,
        KeyViewAdapter.BindAnimationListener {


    private var shoeBoxes: MutableList<MediaSource>? = null
    private var selectedPhotos: MutableList<IndexItem>? = null

    private var isUpdateImage: Boolean = false

    private var selectedName: String? = null
    private var selectedPackageName: String? = null

    private var queryParameters: QueryParameters? = null

    /**
     * Shows each action button from the current selection. Delete appears when any selected item
     * is a local file:/ item. Transfer appears only when a shoebox source exists and every
     * selected item is local. Save-to-device appears when a shoebox exists and no selected item is
     * local, which includes an empty selection.
     */
    private fun checkAbleToTransferPhotos() {
        shoeBoxes = ArrayList()
        for (key in RemoteDataSync.getInstance().storageDevice) {
            val mediaSource = RemoteDataSource.getInstance().getMediaSourceById(key)
            if (mediaSource!!.isShoebox) {
                if (shoeBoxes != null) {
                    shoeBoxes!!.add(mediaSource)
                }
            }
        }
        selectedPhotos = ArrayList<IndexItem>()
        if (DataManager.getListImagePrinter().size > 0) {
            for (indexItem in DataManager.getListImagePrinter()) {
                val uri = ShareOperation.url(indexItem.thumbnailUrl)
                if (uri != null && !uri!!.equals("", ignoreCase = true) && uri!!.startsWith("file:/")) {
                    if (selectedPhotos != null) selectedPhotos!!.add(indexItem)
                }
            }
        }
        if (selectedPhotos != null && selectedPhotos!!.size > 0) {
            val deleteBtnWrapper = findViewById<LinearLayout>(R.id.delete_btn_wrapper)
            deleteBtnWrapper.visibility = View.VISIBLE
        } else {
            val deleteBtnWrapper = findViewById<LinearLayout>(R.id.delete_btn_wrapper)
            deleteBtnWrapper.visibility = View.GONE
        }
        // Equal sizes mean every selected item passed the file:/ check. For example, 3 local items
        // out of 4 selected hides transfer.
        if (shoeBoxes != null && shoeBoxes!!.size > 0 && selectedPhotos != null && selectedPhotos!!.size > 0 && selectedPhotos != null && selectedPhotos!!.size == DataManager.getListImagePrinter().size) {
            val transferBtnWrapper = findViewById<LinearLayout>(R.id.transfer_btn_wrapper)
            transferBtnWrapper.visibility = View.VISIBLE
        } else {
            val transferBtnWrapper = findViewById<LinearLayout>(R.id.transfer_btn_wrapper)
            transferBtnWrapper.visibility = View.GONE
        }
        if (shoeBoxes != null && shoeBoxes!!.size > 0 && selectedPhotos != null && selectedPhotos!!.size == 0) {
            val deleteBtnWrapper = findViewById<LinearLayout>(R.id.save_device_btn_wrapper)
            deleteBtnWrapper.visibility = View.VISIBLE
        } else {
            val deleteBtnWrapper = findViewById<LinearLayout>(R.id.save_device_btn_wrapper)
            deleteBtnWrapper.visibility = View.GONE
        }
    }

    fun editView() {
        try {
            // Only the first selected item is edited. On an empty selection get(0) throws, the
            // catch logs it, and nothing happens.
            val indexItem = DataManager.getListImagePrinter().get(0)
            val items = ArrayList<IndexItem>()
            items.add(indexItem)
            // While a share is in progress, the item is treated as a selection instead of opening
            // the editor.
            if (!LifecycleEventManager.getInstance().isSharing) {
                var queryParameters = indexItem.queryParameters
                if (queryParameters == null) {
                    queryParameters = GetMosaicIndexItems.buildRootQueryParameters()
                }

                val imageView = findViewById<View>(R.id.thumbnail)
                var options: ActivityOptionsCompat? = null
                // Scene transitions exist only from API 21. On older devices options stays null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    options = ActivityOptionsCompat.makeSceneTransitionAnimation(this@SubGroupActivity, imageView, imageView.transitionName)
                }

                val txtTitle = findViewById<KwiltTextView>(R.id.txt_title)
                EditImageActivity.startActivity(this@SubGroupActivity, txtTitle.text.toString(), isUpdateImage, 0, items, 1234,
                        queryParameters.getFilterType(), options)
                val dialogLayout = findViewById<RelativeLayout>(R.id.dialog_layout)
                dialogLayout.visibility = View.GONE
                removeSelection()
            } else {
                onImageSelected(indexItem)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    fun deletePhotos() {
        val dialogLayout = findViewById<RelativeLayout>(R.id.dialog_layout)
        dialogLayout.visibility = View.GONE
        deleteConfirmationDialoge()
    }

    private fun deleteConfirmationDialoge() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.delete_custom_dialog)
        val dialogCancelButton = dialog.findViewById<AppCompatTextView>(R.id.dont_allow_tv)
        val dialogAllowButton = dialog.findViewById<AppCompatTextView>(R.id.Delete_tv)
        val dialogDescriptionTV = dialog.findViewById<AppCompatTextView>(com.ixtevio.companion.R.id.header_text)
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        // With more than one item the message includes the count. Otherwise get(0) expects at
        // least one item and throws on an empty list.
        if (DataManager.getListImagePrinter().size > 1) {
            dialogDescriptionTV.text = getString(R.string.ask_delete_items, DataManager.getListImagePrinter().size)
        } else {
            val indexItem = DataManager.getListImagePrinter().get(0)
            if (!indexItem.isVideo) {
                dialogDescriptionTV.text = getString(R.string.ask_delete_photo)
            } else {
                dialogDescriptionTV.text = getString(R.string.ask_delete_video)
            }
        }


        val lp = WindowManager.LayoutParams()
        lp.width = LinearLayout.LayoutParams.WRAP_CONTENT
        lp.height = LinearLayout.LayoutParams.WRAP_CONTENT
        dialog.window!!.attributes = lp
        dialogAllowButton.setOnClickListener(DeleteConfirmClickListener(this, dialog))
        dialogCancelButton.setOnClickListener(CancelClickListener(dialog))
        dialog!!.show()
    }

    fun removeOneItem(indexItem: IndexItem) {
        try {
            // Spaces are encoded as %20 so URI() can parse paths that contain them. Other illegal
            // characters, or a URI that is not an absolute file: URI, throw here and are only
            // logged.
            val path = indexItem.sourceUrl.replace(" ", "%20")
            val file = File(URI(path))
            var shouldTryAnotherWay = true
            // After a direct delete, the media store row is also removed by id and the path is
            // rescanned. If the row is not removed, a toast is shown even though the file is
            // already gone.
            if (file.delete()) {
                shouldTryAnotherWay = false
                val deleteUri = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), indexItem.id)
                if (this.contentResolver.delete(deleteUri, null, null) > 0) {
                    notifyDeleteBroadCast(file.toString())
                } else {
                    val mediaError = if (indexItem.isVideo) {
                        R.string.error_delete_video
                    } else {
                        R.string.error_delete_image
                    }
                    Toast.makeText(this, mediaError, Toast.LENGTH_SHORT).show()
                }
            }

            // Fallback path: the media store row is deleted by matching its _data column against
            // the absolute path. If the file still exists, it tries once more.
            if (shouldTryAnotherWay) {
                // The file could not be deleted directly, so remove it through the media store instead
                Timber.d("seems file is on external storage, trying to delete....")
                val STORAGE_URI = MediaStore.Files.getContentUri("external")
                val where = "_data=?"
                val selectionArgs = arrayOf(file.getAbsolutePath())
                val cr1 = this.contentResolver
                cr1.delete(STORAGE_URI, where, selectionArgs)
                if (file.exists()) {
                    cr1.delete(STORAGE_URI, where, selectionArgs)
                }
            }
        } catch (e: Exception) {
            Timber.e(e)
        }

    }

    fun notifyDeleteBroadCast(path: String) {
        MediaScannerConnection.scanFile(this, arrayOf(path), null, ScanCompletedListener)
    }

    fun share() {
        defaultShareDialog()
    }

    /**
     * Called once per prepared share file. The counter shows uris.size + 1 against the selection
     * size, so after 2 of 5 URIs it passes 3 and 5. Sharing starts only when the URI count equals
     * the selection size. A failed or null save adds no URI, so that count is then never reached.
     */
    fun loadedMediaCallback(uri: Uri?) {
        if (uri != null) {
            uris!!.add(uri)
        }
        runOnUiThread(object : Runnable {
            override fun run() {
                val fileNumber = findViewById<TextView>(R.id.file_count)
                fileNumber.text = getString(R.string.delimiter, uris!!.size + 1, DataManager.getListImagePrinter().size)
            }
        })
        loadedMediaShare++
        if (uris!!.size == DataManager.getListImagePrinter().size) {
            runOnUiThread(object : Runnable {
                override fun run() {
                    loading(false)
                    sharePhotosIntent()
                }
            })
        }
    }

    /**
     * The intent targets selectedPackageName and selectedName directly, so both must already be
     * set. Assigning flags replaces any earlier flags and leaves only the read grant, which lets
     * the target open the content URIs. removeFile runs 2000 ms after the chooser is started.
     */
    private fun sharePhotosIntent() {
        val progressDialouge = findViewById<RelativeLayout>(R.id.progress_dialog_layout)
        progressDialouge.visibility = View.GONE
        var intent = Intent()
        intent.action = Intent.ACTION_SEND_MULTIPLE
        intent.setClassName(selectedPackageName!!, selectedName!!)
        intent.type = "*/*"
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        startActivity(Intent.createChooser(intent, getString(R.string.share_chooser_title)))
        removeSelection()
        Handler().postDelayed(object : Runnable {
            override fun run() {
                removeFile()
            }
        }, 2000)

    }

    private var uris: java.util.ArrayList<Uri>? = ArrayList<Uri>()
    private var loadedMediaShare = 0

    /**
     * Saves one item on the io scheduler and delivers its URI on the main thread. The file name
     * carries the current time in milliseconds, as in kwilt_shared_image<millis>.jpg, and always
     * ends in .jpg. The mimeType is passed on separately.
     */
    fun shareSelectedImage(imageUrl: String, isVideo: Boolean, mimeType: String) {
        Observable.create(object : Action1<Emitter<Uri>> {
            override fun call(emitter: Emitter<Uri>) {
                try {
                    var uri: android.net.Uri? = null
                    uri = ShareOperation.saveImageFile(this@SubGroupActivity, String.format("kwilt_shared_image%s.jpg", Date().time), imageUrl, null, isVideo, mimeType
                    )
                    if (uri != null) {
                        emitter.onNext(uri)
                    }
                } catch (e: Exception) {
                    // The catch runs on the io thread, so the dialog and the loading change are
                    // posted to the UI thread.
                    runOnUiThread {
                        loading(false)
                        AlertDialog.Builder(this@SubGroupActivity)
                        .setMessage(R.string.problem_when_share)
                        .setPositiveButton(R.string.done, null)
                        .setCancelable(true)
                        .show()
                    }
                    e.printStackTrace()
                }

            }
        }, Emitter.BackpressureMode.BUFFER)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Action1<Uri> {
                    override fun call(uri: Uri) {
                        loadedMediaCallback(uri)
                    }
                }, ShareErrorListener)
    }

    fun transferPhotos() {
        cancelDialog()
        // Only one transfer may run at a time, so a running offload service blocks a new one.
        if (isServiceRunning(NewOffloadPhotosService::class.java)) {
            AlertDialog.Builder(this)
                    .setMessage(R.string.already_transfer_progress)
                    .setPositiveButton(R.string.done, null)
                    .setCancelable(true)
                    .show()
            return
        }
        val transferIntent = Intent(this, TransferPhotoActivity::class.java)
        transferIntent.putExtra("transferPhotoMode", 200)
        startActivity(transferIntent)
    }

    private fun isServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Integer.MAX_VALUE removes the limit on how many running services are returned.
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName() == service.service.getClassName()) {
                return true
            }
        }
        return false
    }

    fun printerImage() {
        if (DataManager.getListImagePrinter().size > 0) {
            val assets = ArrayList<Asset>()

            for (indexItem in DataManager.getListImagePrinter()) {
                val uri = ShareOperation.url(indexItem.thumbnailUrl)

                // An empty URL stops the whole print job, not just that item. The dialog and the
                // selection are then left as they are.
                if (uri != null && uri!!.equals("", ignoreCase = true)) {
                    return
                }
                // Remote items become URL assets typed as JPEG. Malformed URLs are logged and left
                // out of the list.
                if (uri.startsWith("https://") || uri.startsWith("http://")) {
                    try {
                        assets.add(Asset(URL(uri), Asset.MIMEType.JPEG))
                    } catch (e: MalformedURLException) {
                        e.printStackTrace()
                    }

                } else {
                    assets.add(Asset(uri.replace("file:/", "")))
                }

            }
            BannerConfigs.clickOnBanner(applicationContext)
            fullJourney(assets)
        }
        // The dialog is hidden and the selection cleared even when the list is empty.
        val dialogLayout = findViewById<RelativeLayout>(R.id.dialog_layout)
        dialogLayout.visibility = View.GONE
        removeSelection()
    }

    /**
     * Assets are recorded in DataManager and shopping starts only when configureSDK returns a
     * non-null SDK.
     */
    private fun fullJourney(assetList: ArrayList<Asset>) {
        val kiteSDK = configureSDK()
        if (kiteSDK != null) {
            DataManager.addAllOldAsset(assetList)
            kiteSDK
                    .setCustomiser(MySDKCustomiser::class.java)
                    .startShopping(this, assetList)
        }
    }

}
