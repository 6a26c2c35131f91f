package com.ixtevio.ui.main.sub_group

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.FileProvider
import com.ixtevio.CustomPrinter.MySDKCustomiser
import com.ixtevio.kwiltkit.Helper.BannerConfigs
import com.ixtevio.kwiltkit.Helper.DataManager
import com.ixtevio.kwiltkit.domain.GetMosaicIndexItems
import com.ixtevio.kwiltkit.domain.QueryParameters
import com.ixtevio.kwiltkit.index.IndexItem
import com.ixtevio.kwiltkit.lifecycle.LifecycleEventManager
import com.ixtevio.kwiltkit.lifecycle.LifecycleListener
import com.ixtevio.kwiltkit.views.ItemSelectionListener
import com.ixtevio.kwiltkit.views.KeyViewAdapter
import com.ixtevio.kwiltkit.views.KwiltTextView
import com.ixtevio.kwiltkit.views.ShareCallBack
import com.ixtevio.kwiltkit.views.ShareOperation
import com.ixtevio.sample.R
import com.ixtevio.services.NewOffloadPhotosService
import com.ixtevio.services.ProgressRequestBody
import com.ixtevio.ui.edit_image.EditImageActivity
import com.ixtevio.ui.main.base.BaseSettingsDrawerActivity
import java.io.File
import java.net.MalformedURLException
import java.net.URL
import java.util.Date
import ly.kite.KiteSDK
import ly.kite.util.Asset
import rx.Emitter
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class SubGroupNewActivity : BaseSettingsDrawerActivity(), LifecycleListener,
        ItemSelectionListener, ShareCallBack, KeyViewAdapter.BindAnimationListener, ProgressRequestBody.UploadCallbacks, DeletionProcessor.DeletionParent{

    private val mPrinterLive = false
    private var isUpdateImage: Boolean = false
    private var keyViewAdapter: KeyViewAdapter? = null
    private var queryParameters: QueryParameters? = null

    /**
     * Counters for the files being prepared for sharing
     */

    private var totalMediaShare: Int = 0
    private var loadedMediaShare: Int = 0
    private var loadAllMediaShare: Boolean = false
    private var uris: ArrayList<Uri> = ArrayList()
    private var selectedPhotoVideo: ArrayList<IndexItem> = ArrayList()
    private val fileSharingErrorList: ArrayList<String> = ArrayList()


    private fun editView() {
        try {

            // Only the first selected item is edited; with no selection this throws and the catch
            // below swallows it.
            val indexItem = DataManager.getListImagePrinter()[0]
            val indexItems = ArrayList<IndexItem>()
            indexItems.add(indexItem)
            // While sharing is active, a tap toggles selection instead of opening the editor.
            if (!LifecycleEventManager.getInstance().isSharing) {
                var queryParameters = indexItem.queryParameters
                if (queryParameters == null) {
                    queryParameters = GetMosaicIndexItems.buildRootQueryParameters()
                }
                val thumbnail = findViewById<View>(R.id_2.thumbnail)
                var options: ActivityOptionsCompat? = null
                // Shared-element transitions need API 21; older versions start the editor without
                // animation.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    options = ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                            thumbnail, thumbnail.transitionName)
                }
                EditImageActivity.startActivity(this, findViewById<TextView>(R.id_2.txt_title_curved).text.toString(), isUpdateImage, 0, indexItems, 1234, queryParameters!!.filterType, options)
                val dialogLayout = findViewById<RelativeLayout>(R.id_2.dialog_layout)
                dialogLayout.visibility = View.GONE
                // Clears the selection in DataManager; indexItems is a separate list, so the
                // editor still gets its item.
                removeSelection()
            } else {
                onImageSelected(indexItem)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun removeIndexItem(item: IndexItem) {
        // Removes by equality from the adapter's list, then redraws the whole list.
        keyViewAdapter?.indexItems?.remove(item)
        keyViewAdapter?.notifyDataSetChanged()
    }


    fun share() {
        checkWriteExternalStorage()
    }

    /**
     * Called each time a selected file has been prepared for sharing.
     * Once all files are done, they are shared or the error dialog is shown.
     * @param uri prepared file
     */
    internal fun loadedMediaCallback(uri: Uri?) {
        if (uri != null) {
            uris.add(uri)
        }
        runOnUiThread {
            val textView = findViewById<TextView>(R.id_2.file_count)
            // Shows the successful files against all selected items, e.g. 2 of 3 when one file
            // came back null.
            textView.text = getString(R.string.delimiter, uris.size, DataManager.getListImagePrinter().size)
        }

        // Every call counts toward totalMediaShare, including a null uri, so a file that fails to
        // prepare still lets the round finish; only uris holds the files that actually get sent.
        loadedMediaShare++
        if (loadedMediaShare == totalMediaShare) {
            val progressDialogLayout = findViewById<RelativeLayout>(R.id_2.progress_dialog_layout)
            // Files are shared only while the progress dialog is still shown; if it was hidden
            // before the last file arrived, no chooser opens.
            if (progressDialogLayout.visibility == View.VISIBLE) {
                progressDialogLayout.visibility = View.GONE
                if (fileSharingErrorList.isNotEmpty()) {
                    showSharingErrorDialog()
                } else {
                    shareFile()
                }
            }
        }
    }

    /**
     * Shares all prepared files through the system chooser
     */
    private fun shareFile() {
        if (uris.isNotEmpty()) {
            val sendIntent: Intent
            if (uris.size > 1) {
                sendIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
                sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            } else {
                sendIntent = Intent(Intent.ACTION_SEND)
                sendIntent.putExtra(Intent.EXTRA_STREAM, uris[0])
            }

            // Without this grant the receiving app cannot open the content uris.
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Uses a wildcard type because one send can mix images, videos and documents.
            sendIntent.type = "*/*"
            startActivity(Intent.createChooser(sendIntent, null))
        }
    }

    /**
     * Saves the image or video at the given url to a local file and adds it to the files to share
     */
    fun shareSelectedImage(imageUrl: String, isVideo: Boolean, mimeType: String) {
        Observable.create({ emitter: Emitter<Uri> ->
            val filename: String
            try {
                // The millisecond timestamp keeps names distinct between saves, e.g. time 1500
                // gives "kwilt_shared_image1500.jpg".
                filename = String.format("kwilt_shared_image%s.jpg", Date().time)
                val imageUri = ShareOperation.saveImageFile(this,
                        filename, imageUrl, null, isVideo, mimeType)
                // A null result emits nothing, so loadedMediaCallback is not called and the
                // counter does not advance for this file.
                if (imageUri != null) {
                    emitter.onNext(imageUri!!)
                }
            } catch (e: Exception) {
                loading(false)
                AlertDialog.Builder(this).setMessage(R.string.problem_when_share)
                        .setPositiveButton(R.string.done, null).setCancelable(true).show()
                e.printStackTrace()
            }
        }, Emitter.BackpressureMode.BUFFER)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ o ->
                    loadedMediaCallback(o as Uri)
                }) { throwable -> throwable.printStackTrace() }
    }


    /**
     * Starts copying the selected photos unless a transfer is already running
     */
    fun transferPhotos() {
        // The pending dialog closes whether or not a transfer starts.
        cancelDialog()
        if (isServiceRunning(NewOffloadPhotosService::class.java)) {
            AlertDialog.Builder(this as Context)
                    .setMessage(R.string.already_transfer_progress)
                    .setPositiveButton(R.string.done, null)
                    .setCancelable(true).show()
        } else {
            handleShowDialogCopy(true)
        }
    }

    private fun isServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Since API 26 getRunningServices returns only this app's own services, which is enough to
        // detect NewOffloadPhotosService; Integer.MAX_VALUE puts no limit on the count.
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }


    private fun printerImage() {
        val assets = ArrayList<Asset>()
        if (DataManager.getListImagePrinter().size > 0) {
            for (indexItem in DataManager.getListImagePrinter()) {
                val url = ShareOperation.url(indexItem.getThumbnailUrl())
                // An empty url leaves the method at once, so no print journey starts and the
                // dialog and selection stay as they are.
                if (url != null && url!!.equals("", ignoreCase = true)) return
                if (!(url.startsWith("https://") || url.startsWith("http://"))) {
                    // Anything that is not http or https is taken as a local path with the
                    // "file:/" prefix removed.
                    assets.add(Asset(url.replace("file:/", "")))
                } else {
                    try {
                        assets.add(Asset(URL(url), Asset.MIMEType.JPEG))
                    } catch (e: MalformedURLException) {
                        e.printStackTrace()
                    }

                }
            }
            BannerConfigs.clickOnBanner(applicationContext)
            fullJourney(assets)
        }
        val dialogLayout = findViewById<RelativeLayout>(R.id_2.dialog_layout)
        dialogLayout.visibility = View.GONE
        val layout_disable_toolbar = findViewById<FrameLayout>(R.id_2.layout_disable_toolbar)
        layout_disable_toolbar.visibility = View.GONE
        removeSelection()
    }

    /**
     * Starts the print shopping journey for the selected images
     * @param assets Selected images list
     */
    private fun fullJourney(assets: ArrayList<Asset>) {
        val kiteSdk = configureSDK()
        if (kiteSdk != null) {
            // Assets are recorded in DataManager before shopping starts; a null SDK skips both.
            DataManager.addAllOldAsset(assets)
            kiteSdk!!.setCustomiser(MySDKCustomiser::class.java).startShopping(this, assets)
        }
    }

    /**
     * Printer SDK setup code for identify Live and Test mode
     * @return KiteSDK instance
     */
    private fun configureSDK(): KiteSDK? {
        var merchantKey: String
        val environment: KiteSDK.IEnvironment
        // mPrinterLive is a constant false, so the TEST environment is used; both branches read
        // the same key.
        if (mPrinterLive) {
            merchantKey = resources.getString(R.string.id_printer)
            environment = KiteSDK.DefaultEnvironment.LIVE
        } else {
            merchantKey = resources.getString(R.string.id_printer)
            environment = KiteSDK.DefaultEnvironment.TEST
        }
        return KiteSDK.getInstance(this, merchantKey, environment)
    }

    /**
     * Removes all selection and restores the normal title bar
     */
    private fun removeSelection() {
        val tv_cancel_curved = findViewById<KwiltTextView>(R.id_2.tv_cancel_curved)
        tv_cancel_curved.text = (getString(R.string.select))
        if (keyViewAdapter != null) {
            keyViewAdapter!!.setShowCheck(DataManager.setCheckPrinter())
        }
        val item = getMenuItemNavigation()
        item?.setVisible(false)
        val tv_select_all_curved = findViewById<KwiltTextView>(R.id_2.tv_select_all_curved)
        tv_select_all_curved.visibility = View.GONE
        val share_dialoge_img = findViewById<ImageView>(R.id_2.share_dialoge_img)
        share_dialoge_img.visibility = View.GONE
        val camera = findViewById<ImageButton>(R.id_2.camera)
        camera.visibility = View.GONE
        val fab = findViewById<ImageButton>(R.id_2.fab)
        fab.visibility = View.VISIBLE
        val dialogLayout = findViewById<RelativeLayout>(R.id_2.dialog_layout)
        dialogLayout.visibility = View.GONE
        val txt_title_curved = findViewById<TextView>(R.id_2.txt_title_curved)
        txt_title_curved.visibility = View.VISIBLE
        val txtTitle = findViewById<TextView>(R.id_2.txt_title_curved)
        txtTitle.setText(queryParameters?.title)
        // Runs last; anything that reads the selection must do so before this call.
        DataManager.clearListImage()
    }

    /**
     * @return the selected photos and videos
     */
    private fun getPhotoVideoList(): ArrayList<IndexItem> {
        val tempList = ArrayList<IndexItem>()
        for (indexItem in DataManager.getListImagePrinter()) {
            // Keeps only photos and videos; other selected items are left out.
            if (indexItem.isPhoto || indexItem.isVideo) {
                tempList.add(indexItem)
            }
        }
        return tempList
    }

    /**
     * Shows the size dialog for selected photos and videos, otherwise shares the selected files directly
     */
    private fun defaultShareDialog() {
        // Counters and prepared uris must be cleared before a new round, or loadedMediaCallback
        // would compare against totals from the previous share.
        resetSharing()
        cancelDialog()

        if (DataManager.getListImagePrinter().size > 0) {
            if (selectedPhotoVideo.isNotEmpty()) {
                val sizeDialogLayout = findViewById<RelativeLayout>(R.id_2.size_dialog_layout)
                sizeDialogLayout.visibility = View.VISIBLE
            } else {
                val progressDialogLayout = findViewById<RelativeLayout>(R.id_2.progress_dialog_layout)
                progressDialogLayout.visibility = View.VISIBLE
                val txtFileCount = findViewById<TextView>(R.id_2.file_count)
                txtFileCount.text = getString(R.string.fraction_one, DataManager.getListImagePrinter().size)
                for (indexItem in DataManager.getListImagePrinter()) {
                    var imagePath = ShareOperation.url(indexItem.getSourceUrl())

                    if (TextUtils.isEmpty(imagePath)) {
                        return
                    }
                    // Counts only items that reach this point; an item whose source url is empty
                    // ends the loop, and the items after it are neither counted nor shared.
                    totalMediaShare++
                    if (indexItem.getMediaSourceId() != -1L) {
                        shareSelectedDocument(indexItem.title, imagePath)
                    } else {
                        // The authority must match a FileProvider declared for this package, and
                        // the path must lie under its configured roots, otherwise getUriForFile
                        // throws IllegalArgumentException.
                        val contentUri: Uri = FileProvider.getUriForFile(this as Context, packageName + ".share",
                                File(imagePath.replace("file:/", "")))
                        loadedMediaCallback(contentUri)
                    }
                }
            }
        }
    }

    /**
     * Reset all global variable of Dialog Share
     */
    private fun resetSharing() {
        val textViewPercent = findViewById<TextView>(R.id_2.file_conversion_percent)
        textViewPercent.text = getString(R.string.zero_recent)
        totalMediaShare = 0
        loadedMediaShare = 0
        loadAllMediaShare = false
        ShareOperation.total = 0
        ShareOperation.totalFileSize = 0
        ShareOperation.fileDownloadingPercent = 0
        uris.clear()
        fileSharingErrorList.clear()
    }

    private fun smallDialog() {
        val textViewPercent = findViewById<TextView>(R.id_2.file_conversion_percent)
        textViewPercent.text = getString(R.string.zero_recent)
        sizeSelectionDialog(1)
    }

    private fun mediumDialog() {
        val textViewPercent = findViewById<TextView>(R.id_2.file_conversion_percent)
        textViewPercent.text = getString(R.string.zero_recent)
        sizeSelectionDialog(2)
    }

    private fun actualDialog() {
        val textViewPercent = findViewById<TextView>(R.id_2.file_conversion_percent)
        textViewPercent.text = getString(R.string.zero_recent)
        sizeSelectionDialog(0)
    }


}
