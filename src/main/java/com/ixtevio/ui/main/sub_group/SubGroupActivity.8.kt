package com.ixtevio.ui.main.sub_group

import android.content.pm.ResolveInfo
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.tcking.giraffecompressor.GiraffeCompressor
import com.ixtevio.kwiltkit.Helper.DataManager
import com.ixtevio.kwiltkit.domain.QueryParameters
import com.ixtevio.kwiltkit.lifecycle.LifecycleListener
import com.ixtevio.kwiltkit.views.ItemSelectionListener
import com.ixtevio.kwiltkit.views.KeyViewAdapter
import com.ixtevio.kwiltkit.views.KwiltTextView
import com.ixtevio.kwiltkit.views.ShareCallBack
import com.ixtevio.kwiltkit.views.ShareOperation
import com.ixtevio.sample.R
import com.ixtevio.ui.base.BaseShareDataListAdapter
import com.ixtevio.ui.main.base.BaseSettingsDrawerActivity
import id.zelory.compressor.Compressor
import java.io.File
import java.io.IOException
import java.util.Date
import ly.kite.KiteSDK
import rx.Emitter
import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class SubGroupActivity : BaseSettingsDrawerActivity(), LifecycleListener, ItemSelectionListener, ShareCallBack, KeyViewAdapter.BindAnimationListener {

    private var queryParameters: QueryParameters? = null

    private val mPrinterLive = false
    /**
     * Ends selection mode by restoring the title and the fab and hiding the printer and share
     * controls. The adapter's check state is updated before DataManager's image list is cleared.
     */
    internal fun removeSelection() {
        findViewById<KwiltTextView>(R.id.cancel_tv)!!.text = getString(R.string.select)
        if (adapter != null)
            adapter!!.setShowCheck(DataManager.setCheckPrinter())
        // menuItemNavigation can be null, for example before the menu exists, so it is checked
        // before being hidden.
        val itemCancelPrinter = menuItemNavigation
        if (itemCancelPrinter != null)
            itemCancelPrinter.isVisible = false

        findViewById<RelativeLayout>(R.id.ll_printer).visibility = View.GONE
        findViewById<AppCompatImageView>(R.id.btn_uncheck).visibility = View.GONE
        findViewById<KwiltTextView>(R.id.select_All_tv).visibility = View.GONE
        findViewById<ImageView>(R.id.share_dialoge_img).visibility = View.GONE
        findViewById<ImageView>(R.id.camera).visibility = View.GONE
        findViewById<Button>(R.id.fab).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.dialog_layout).visibility = View.GONE

        findViewById<KwiltTextView>(R.id.txt_title).visibility = View.VISIBLE
        findViewById<KwiltTextView>(R.id.header_text).visibility = View.GONE
        findViewById<KwiltTextView>(R.id.txt_title).text = queryParameters?.title
        DataManager.clearListImage()

    }

    /**
     * Both branches read the same key. Because mPrinterLive is always false, the TEST environment
     * is the one used.
     */
    private fun configureSDK(): KiteSDK {
        val publicKey: String
        val product: KiteSDK.IEnvironment
        if (mPrinterLive) {
            publicKey = resources.getString(R.string.id_printer)
            product = KiteSDK.DefaultEnvironment.LIVE
        } else {
            publicKey = resources.getString(R.string.id_printer)
            product = KiteSDK.DefaultEnvironment.TEST
        }
        return KiteSDK.getInstance(this, publicKey, product)
    }


    var adapter: KeyViewAdapter? = null

    private val activities = ArrayList<ResolveInfo>()
    private var selectedName: String? = null
    private var selectedPackageName: String? = null


    /**
     * Shows the collected share targets in a three-column grid. Picking one stores its package and
     * activity name, closes this dialog and the custom one, and opens the size chooser.
     */
    private fun defaultShareDialog() {
        val mBuilder = AlertDialog.Builder(this)
        val view = View.inflate(this, R.layout.default_share_list_item, null)
        mBuilder.setView(view)
        val showAlertDialog = mBuilder.create()
        showAlertDialog.show()
        val baseShareDataRecycView = view.findViewById<RecyclerView>(R.id.activity_main_recycler)
        baseShareDataRecycView.setHasFixedSize(true)
        val layoutManager = GridLayoutManager(applicationContext, 3)
        baseShareDataRecycView.layoutManager = layoutManager
        // The adapter gets a snapshot of activities, so later changes to the list do not reach an
        // open dialog.
        baseShareDataRecycView.adapter = BaseShareDataListAdapter(applicationContext, activities.toTypedArray(),
                object : BaseShareDataListAdapter.OnItemClickListener {
                    override fun onItemClick(pos: ResolveInfo?) {
                        selectedPackageName = pos!!.activityInfo.packageName
                        selectedName = pos.activityInfo.name
                        showAlertDialog.dismiss()
                        cancelDialog()
                        val sizeDialog = findViewById<RelativeLayout>(R.id.size_dialog_layout)
                        sizeDialog.visibility = View.VISIBLE
                    }
                })
    }

    private fun smallDialog() {
        // The percent text is reset before sizeSelectionDialog starts the new run.
        findViewById<TextView>(R.id.file_conversion_percent).text = getString(R.string.zero_recent)
        sizeSelectionDialog(1)
    }

    private fun mediumDialog() {
        findViewById<TextView>(R.id.file_conversion_percent).text = getString(R.string.zero_recent)
        sizeSelectionDialog(2)
    }

    private fun actualDialog() {
        findViewById<TextView>(R.id.file_conversion_percent).text = getString(R.string.zero_recent)
        sizeSelectionDialog(0)
    }


    // selectionCriteria: 0 = actual size, 1 = small, 2 = medium
    private fun sizeSelectionDialog(selectionCriteria: Int) {
        findViewById<RelativeLayout>(R.id.progress_dialog_layout).visibility = View.VISIBLE
        findViewById<TextView>(R.id.file_count).text = getString(R.string.fraction_one, DataManager.getListImagePrinter().size)
        cancelDialog()
        // Counters and ShareOperation totals are reset before any item is dispatched, so the
        // progress for this run starts from zero.
        totalMediaShare = 0
        loadedMediaShare = 0
        loadAllMediaShare = false
        ShareOperation.total = 0L
        ShareOperation.totalFileSize = 0
        ShareOperation.fileDownloadingPercent = 0
        uris.clear()

        // With an empty selection, nothing is shared. The progress layout and the reset counters
        // stay as set above.
        if (DataManager.getListImagePrinter().size > 0) {
            var flag = false
            for (share in DataManager.getListImagePrinter()) {
                var url = ShareOperation.url(share.thumbnailUrl)
                if (url != null) {
                    // Any item whose thumbnail URL resolves to an empty string ends the whole
                    // method here. Items earlier in the list have already been dispatched, and
                    // loadAllMediaShare stays false.
                    if (url.equals("", ignoreCase = true))
                        return
                }
                // Items with a mediaSourceId other than -1 go through shareSelectedImage. Items
                // with -1 are handled here as local "file:/" paths.
                if (share.mediaSourceId != -1L) {

                    totalMediaShare++
                    if (share.mimeType == null) share.mimeType = ""
                    if (share.isVideo) {
                        if (share.sourceUrl != null) url = ShareOperation.url(share.sourceUrl)
                        shareSelectedImage(url, share.isVideo, share.mimeType, selectionCriteria)
                    } else {
                        if (selectionCriteria == 1) {
                            if (share.thumbnailUrl != null) url = ShareOperation.url(share.thumbnailUrl)
                            shareSelectedImage(url, share.isVideo, share.mimeType, selectionCriteria)
                        } else {
                            if (share.sourceUrl != null) url = ShareOperation.url(share.sourceUrl)
                            shareSelectedImage(url, share.isVideo, share.mimeType, selectionCriteria)
                        }
                    }
                    // Records that at least one item went through shareSelectedImage. Line 273
                    // relies on this to decide whether to end loading itself.
                    flag = true
                } else {
                    if (share.isVideo) {
                        totalMediaShare++
                        if (selectionCriteria == 1) {
                            val file = File(share.sourceUrl.replace("file:/", ""))
                            // Small video: re-encoded into kwiltTempFolder under the same file
                            // name, with resizeFactor 0.9.
                            GiraffeCompressor.create()
                                    .input(share.sourceUrl.replace("file:/", ""))
                                    .output(Environment.getExternalStorageDirectory().path + "/kwiltTempFolder/" + file.name)
                                    .bitRate(2073600)
                                    .resizeFactor(0.9f)
                                    .ready()
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(object : Subscriber<GiraffeCompressor.Result>() {
                                        override fun onCompleted() {
                                        }

                                        override fun onError(e: Throwable) {
                                            e.printStackTrace()
                                        }

                                        override fun onNext(result: GiraffeCompressor.Result) {
                                            // This path must match the output path given to the
                                            // compressor above. Scanning it yields the content Uri
                                            // handed to loadedMediaCallback.
                                            val compressedFile = File(Environment.getExternalStorageDirectory().path + "/kwiltTempFolder/" + file.name)
                                            MediaScannerConnection.scanFile(this@SubGroupActivity, arrayOf(compressedFile.toString()), null) { _, uri ->
                                                loadedMediaCallback(uri)
                                            }
                                        }
                                    })
                        }
                        else if(selectionCriteria ==2)
                        {
                            val file = File(share.sourceUrl.replace("file:/", ""))
                            // Medium video: same bit rate as small but resizeFactor 1, so the
                            // dimensions are kept.
                            GiraffeCompressor.create()
                                    .input(share.sourceUrl.replace("file:/", ""))
                                    .output(Environment.getExternalStorageDirectory().path + "/kwiltTempFolder/" + file.name)
                                    .bitRate(2073600)
                                    .resizeFactor(1f)
                                    .ready()
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(object : Subscriber<GiraffeCompressor.Result>() {
                                        override fun onCompleted() {
                                        }

                                        override fun onError(e: Throwable) {
                                            e.printStackTrace()
                                        }

                                        override fun onNext(result: GiraffeCompressor.Result) {
                                            val compressedFile = File(Environment.getExternalStorageDirectory().path + "/kwiltTempFolder/" + file.name)
                                            MediaScannerConnection.scanFile(this@SubGroupActivity, arrayOf(compressedFile.toString()), null) { _, uri ->
                                                loadedMediaCallback(uri)
                                            }
                                        }
                                    })
                        }
                        else
                        {
                            val file = File(share.sourceUrl.replace("file:/", ""))
                            // Actual size video: no copy is made. The original file is scanned to
                            // obtain its content Uri.
                            MediaScannerConnection.scanFile(this, arrayOf(file.toString()), null,
                                    object : MediaScannerConnection.OnScanCompletedListener {
                                        override fun onScanCompleted(path: String, uri: Uri) {
                                            loadedMediaCallback(uri)

                                        }

                                    })
                        }
                    } else {

                            if (selectionCriteria == 1) {
                                val file = File(url.replace("file:/", ""))
                                // Small image: at most 400x400 at quality 30, written to
                                // kwiltTempFolder. On IOException no callback is made for this
                                // item.
                                try {
                                    val fileT = Compressor(this)
                                            .setMaxWidth(400)
                                            .setMaxHeight(400)
                                            .setQuality(30)
                                            .setDestinationDirectoryPath(Environment.getExternalStorageDirectory().path + "/kwiltTempFolder")
                                            .compressToFile(file)
                                    loadedMediaCallback(getImageContentUri(this, fileT))
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }

                            }else if (selectionCriteria == 2) {
                                val file = File(url.replace("file:/", ""))
                                // Medium image: at most 1000x1000 at quality 60. On IOException no
                                // callback is made for this item.
                                try {
                                    val fileT = Compressor(this)
                                            .setMaxWidth(1000)
                                            .setMaxHeight(1000)
                                            .setQuality(60)
                                            .setDestinationDirectoryPath(Environment.getExternalStorageDirectory().path + "/kwiltTempFolder")
                                            .compressToFile(file)
                                    loadedMediaCallback(getImageContentUri(this, fileT))
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }

                            } else {

                                // The authority "$packageName.share" must match a FileProvider
                                // declared for the app. Otherwise getUriForFile throws
                                // IllegalArgumentException.
                                loadedMediaCallback(FileProvider.getUriForFile(this, "$packageName.share", File(url.replace("file:/", ""))))
                            }

                    }
                }
            }

            // Set only after every item has been dispatched. Callbacks from compression or
            // scanning can arrive before or after this point.
            this.loadAllMediaShare = true
            // When nothing went through shareSelectedImage and some Uris are already collected,
            // loading is ended here.
            if (!flag && uris.isNotEmpty())
                loading(false)
        }
    }

    /**
     * Deletes only the direct children of kwiltTempFolder. The folder itself is kept, and a
     * non-empty subfolder is not removed because File.delete fails on it.
     */
    private fun removeFile() {
        val fdelete = File(Environment.getExternalStorageDirectory().path + "/kwiltTempFolder")
        if (fdelete.isDirectory) {
            val children = fdelete.list()
            if (children != null) {
                for (i in children.indices) {
                    File(fdelete, children[i]).delete()
                }
            }
        }
    }

    private var loadAllMediaShare: Boolean = false
    private var loadedMediaShare: Int = 0


    private var totalMediaShare: Int = 0
    private var uris = ArrayList<Uri>()


    private fun saveImage(url: String, isVideo: Boolean, mimeType: String) {

        // Emits only when savefileToCamera returns a non-null Uri and never calls onCompleted. A
        // null Uri therefore produces no callback at all.
        Observable.create<Uri>({ e: Emitter<Uri> ->
            try {
                var fileName: String
                // The millisecond timestamp keeps names distinct; a time of 12345 gives
                // "kwilt_shared_image12345.jpg".
                fileName = String.format("kwilt_shared_image%s.jpg", Date().time)
                val uri = ShareOperation.savefileToCamera(this, fileName, url, null, isVideo, mimeType, findViewById(R.id.file_conversion_percent))
                uri?.let {
                    e.onNext(it)
                }

            } catch (er: Exception) {
                // this block runs on the io scheduler, so the UI work goes to the main thread
                runOnUiThread {
                    loading(false)
                    AlertDialog.Builder(this).setMessage(R.string.problem_when_share).setPositiveButton(R.string.done, null).setCancelable(true).show()
                }
                // Failures inside the try are reported by the dialog above. The subscribe error
                // handler below only logs.
                er.printStackTrace()
            }
        }, Emitter.BackpressureMode.BUFFER)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ filename -> this.loadedMediaCallback(filename) }, { error: Throwable -> error.printStackTrace() })
    }


}
