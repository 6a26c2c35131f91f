package com.ixtevio.ui.main

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import com.ixtevio.kwiltkit.Helper.BannerConfigs
import com.ixtevio.kwiltkit.Helper.DataManager
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSync
import com.ixtevio.kwiltkit.domain.CreateSharedLink
import com.ixtevio.kwiltkit.index.IndexItem
import com.ixtevio.kwiltkit.lifecycle.LifecycleListener
import com.ixtevio.kwiltkit.views.ItemSelectionListener
import com.ixtevio.kwiltkit.views.KwiltTextView
import com.ixtevio.kwiltkit.views.KwiltWidgetView
import com.ixtevio.kwiltkit.views.LoadingDataListener
import com.ixtevio.kwiltkit.views.OpenOperation
import com.ixtevio.kwiltkit.views.PhotoStreamFragment
import com.ixtevio.kwiltkit.views.ShareCallBack
import com.ixtevio.kwiltkit.views.ShareOperation
import com.ixtevio.sample.R
import com.ixtevio.ui.main.base.BaseSettingsDrawerActivity
import com.ixtevio.ui.main.sub_group.DeletionProcessor
import com.ixtevio.ui.main_menu.Activity.Shoeboxes.SelectDestinationActivity
import java.net.MalformedURLException
import java.net.URL
import ly.kite.util.Asset
import rx.Emitter
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers
import timber.log.Timber

class MainActivity : BaseSettingsDrawerActivity(),
        LifecycleListener, KwiltWidgetView.SourceSelectedListener, PhotoStreamFragment.AddPhotoSourceListener,
        PhotoStreamFragment.SearchSourceListener, ItemSelectionListener,
        PhotoStreamFragment.FilterTypeChecker, LoadingDataListener, ShareCallBack, DeletionProcessor.DeletionParent, OpenOperation.OpenOperationListener {

    private var totalMediaShare: Int = 0
    private var mTabSelected: Int = PhotoStreamFragment.FILTER_TYPE_NONE
    private var mRunnable: Runnable? = null
    private var loadAllMediaShare: Boolean = false
    private var hasLocal = false
    private var currentIndex: Int = 0
    private var selectedIndexFab: Int = 0

    private var totalItemSave: Int = 0

    private var dialogSaveToDevice: AlertDialog? = null
    private var dialog: AlertDialog? = null

    /**
     * Opens the destination picker when a storage device is known, otherwise the product page
     */
    private fun browseMyShoebox() {
        val sourceCount = RemoteDataSync.getInstance().storageDeviceCount
        // Any known storage device opens the picker. With zero devices the product page opens in a
        // browser instead.
        if (sourceCount > 0) {
            startActivity(Intent(this, SelectDestinationActivity::class.java))
        } else {
            val i = Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://www.store.example/product/storage-box/"))
            startActivity(i)
        }
        // The slide transition applies to whichever activity was started.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }


    //Get one or multiple images for Printer
    private fun printerImage() {
        if (DataManager.listImagePrinter.isNotEmpty()) {
            val listAsset = ArrayList<Asset>()
            for (indexItem in DataManager.listImagePrinter) {

                val url = ShareOperation.url(indexItem.thumbnailUrl)
                // An empty url for any item ends the whole method here. Nothing is printed, and
                // dialog_layout and the selection are left as they are.
                if (TextUtils.isEmpty(url)) {
                    return
                }
                if (!url.startsWith("https://") && !url.startsWith("http://") ) {
                    //The case the file is not a remote one
                    listAsset.add(Asset(url.replace("file:/", "")))
                } else {
                    //The case the file is remote
                    val urlNew: URL
                    try {
                        urlNew = URL(url)
                        listAsset.add(Asset(urlNew, Asset.MIMEType.JPEG))
                    } catch (e: MalformedURLException) {
                        Timber.w(e, "printerImage():  MalformedURLException Exception caught")
                    }
                }
            }

            // The banner click is recorded only when there were items to print.
            BannerConfigs.clickOnBanner(applicationContext)
            fullJourney(listAsset)

        }

        // Final action on the printer action
        findViewById<RelativeLayout>(R.id.dialog_layout).visibility = View.GONE
        removeSelection(true)
    }

    private fun selectAllItem() {
        // Acts only when the title equals "Kwilt" or "Search" (ignoring case) or contains "Items"
        // (case-sensitive).
        if (findViewById<TextView>(R.id.txt_title).text.toString().equals("Kwilt", true) || findViewById<TextView>(R.id.txt_title).text.toString().equals("Search", true) || findViewById<TextView>(R.id.txt_title).text.toString().contains("Items")) {
            val intent1 = Intent("com.hmkcode.android.USER_ACTION")
            // The broadcast carries the label before it is toggled below.
            intent1.putExtra("selection_Text", findViewById<KwiltTextView>(R.id.select_All_tv).text.toString())
            intent1.putExtra("index", currentIndex)
            sendBroadcast(intent1)


            // Trimming drops whitespace and control characters, so the toggle survives padding in
            // the label.
            val selectedText = findViewById<KwiltTextView>(R.id.select_All_tv).text.toString().trim { it <= ' ' }
            if (selectedText.equals(getString(R.string.lbl_select_all), ignoreCase = true)) {
                findViewById<KwiltTextView>(R.id.select_All_tv).text = getString(R.string.lbl_deselect_all)
                findViewById<ImageView>(R.id.share_dialoge_img).setBackgroundResource(R.drawable.func_options_on)
            } else {
                findViewById<KwiltTextView>(R.id.select_All_tv).text = getString(R.string.lbl_select_all)
                findViewById<ImageView>(R.id.share_dialoge_img).setBackgroundResource(R.drawable.func_options_off)
            }

            // mRunnable runs 500 ms after the toggle.
            handler.postDelayed(mRunnable, 500)
        }
    }

    /**
     * Created during activity construction, so it posts to the main thread's looper.
     */
    private val handler = Handler()

    override fun isCurrent(filterType: Int): Boolean {
        return mTabSelected == filterType
    }

    private fun smallDialog() {
        // The progress text is reset to the zero string before each size choice. Sizes are 1
        // small, 2 medium, 0 actual.
        findViewById<AppCompatTextView>(R.id.file_conversion_percent).text = getString(R.string.zero_recent)
        sizeSelectionDialog(1)
    }

    private fun mediumDialog() {
        findViewById<AppCompatTextView>(R.id.file_conversion_percent).text = getString(R.string.zero_recent)
        sizeSelectionDialog(2)

    }

    private fun actualDialog() {
        findViewById<AppCompatTextView>(R.id.file_conversion_percent).text = getString(R.string.zero_recent)
        sizeSelectionDialog(0)
    }

    private fun createSharedLink() {
        if (DataManager.listImagePrinter.isEmpty()) {
            return
        }
        cancelDialog()
        loading(true)
        hasLocal = false
        // Items with mediaSourceId -1 are local and left out of the link. hasLocal records that
        // any were dropped. If all items are local, an empty list is sent.
        val listIndexItem = ArrayList<IndexItem>(1)
        for (item in DataManager.listImagePrinter) {
            if (item.mediaSourceId != -1L) {
                listIndexItem.add(item)
            } else {
                hasLocal = true
            }
        }
        CreateSharedLink().create(listIndexItem).
                subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe({ t ->
                    loading(false)
                    // An unsuccessful result only clears loading, and no dialog is shown.
                    if (t.isSuccess) {
                        Timber.d("CreateSharedLink url: %s", t.url)
                        // hasLocal is passed as it stands now, and the next call resets the field.
                        showSharedLinkResultDialog(t.url, hasLocal)
                    }
                }, { t ->
                    loading(false)
                    Timber.d(t, "createSharedLink():  Exception caught")
                })
    }

    private fun showSharedLinkResultDialog(link: String, hasLocal: Boolean) {

        val builder = AlertDialog.Builder(this)
        val layout: View = this.layoutInflater.inflate(R.layout.shared_dialog_layout, null, false)

        layout.findViewById<View>(R.id.tv_notification).visibility = if (hasLocal) View.VISIBLE else View.GONE
        layout.findViewById<TextView>(R.id.et_link).text = link
        layout.findViewById<View>(R.id.btn_copy_link).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("shared link", link)
                clip?.let {
                    clipboard.setPrimaryClip(it)
                }
                dialog?.dismiss()
            }
        })
        layout.findViewById<View>(R.id.btn_share_link).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                dialog?.dismiss()
                val sendIntent = Intent()
                sendIntent.action = Intent.ACTION_SEND
                sendIntent.type = "text/html"
                sendIntent.putExtra(Intent.EXTRA_TEXT, link)
                startActivity(Intent.createChooser(sendIntent, "Share using"))
            }

        })
        layout.findViewById<View>(com.ixtevio.companion.R.id.btn_cancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                dialog?.dismiss()
            }
        })
        builder.setView(layout)
                .setCancelable(false)
        // Stored in the field because the button listeners dismiss whatever dialog the field holds
        // at click time.
        dialog = builder.create()
        // The transparent window lets the inflated layout's own background show.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.show()
    }

    private fun saveToDevice() {
        if (DataManager.listImagePrinter.size > 0) {
            loading(true)
            Observable.from(DataManager.listImagePrinter)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ indexItem ->
                        val url = ShareOperation.url(indexItem.sourceUrl)
                        // Local items (mediaSourceId -1) and items with no url are skipped. They
                        // still count in listImagePrinter.size, which the completion checks
                        // compare against.
                        if (!TextUtils.isEmpty(url) && indexItem.mediaSourceId != -1L) {
                            totalMediaShare++
                            if (selectedIndexFab == 6)
                                saveDocument(indexItem.getTitle(), url, indexItem.mimeType)
                            else {
                                saveImage(url, indexItem.isVideo, indexItem.mimeType)
                            }
                        }
                    }, { t ->
                        Timber.e(t, "saveToDevice():  MalformedURLException Exception caught")
                        handleAnswerSaveImage("Save unsuccessful")
                    })
            // The saves run asynchronously, so this flag and the dialog cancel happen before any
            // item has finished.
            loadAllMediaShare = true
            cancelDialog()
        }
    }

    private fun handleAnswerSaveImage(message: String) {
        showMessageSaveToDevice(message)
        loading(false)
        // Resetting the counter lets the next batch count from zero.
        totalItemSave = 0
    }

    private fun saveImage(url: String, isVideo: Boolean, mimeType: String) {
        Observable.create<Any>(Action1<Emitter<Any>> { emitter ->

            try {
                // The count rises before the save is tried, so a failed item still counts toward
                // reaching listImagePrinter.size.
                totalItemSave++
                val photoFileName = String.format("kwilt_shared_image%s.jpg", System.currentTimeMillis())

                val uri = ShareOperation.savefileToCamera(this@MainActivity, photoFileName, url, null, isVideo, mimeType, findViewById<AppCompatTextView>(R.id.file_conversion_percent))
                // A null uri emits nothing and never completes, so neither subscriber callback
                // runs for that item.
                if (uri != null) {
                    emitter.onNext(uri)
                }
                return@Action1
            } catch (e: Exception) {
                emitter.onError(e)
            }
        }, Emitter.BackpressureMode.BUFFER)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ uri ->
                    if (totalItemSave == DataManager.listImagePrinter.size) {
                        handleAnswerSaveImage("Save successful")
                    }
                    loadedMediaCallback(uri as Uri)
                }, { t ->
                    Timber.e(t, "saveImage():  Exception caught")
                    if (totalItemSave == DataManager.listImagePrinter.size) {
                        loading(false)
                    }
                })
    }

    private fun saveDocument(filename: String, url: String, mimeType: String) {
        Observable.create<Any>(Action1<Emitter<Any>> { emitter ->

            try {
                totalItemSave++

                val photoFileName = String.format("kwilt_shared_image%s.jpg", System.currentTimeMillis())

                val uri = ShareOperation.saveDocumentFiles(this@MainActivity, photoFileName, url, null)
                if (uri != null) {
                    emitter.onNext(uri)
                }
                return@Action1
            } catch (e: Exception) {
                emitter.onError(e)
            }
        }, Emitter.BackpressureMode.BUFFER)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ uri ->
                    loading(false)
                    if (totalItemSave == DataManager.listImagePrinter.size) {
                        handleAnswerSaveImage("Save successful")
                    }
                }, { t ->
                    Timber.e(t, "saveDocument():  Exception caught")
                    if (totalItemSave == DataManager.listImagePrinter.size) {
                        loading(false)
                    }
                })
    }

    override fun showMessageSaveToDevice(message: String) {
        loading(false)
        if (dialogSaveToDevice!!.isShowing) {
            dialogSaveToDevice!!.dismiss()
        }
        val dialog = AlertDialog.Builder(this)
        dialog.setMessage(message)
                .setPositiveButton(resources.getString(R.string.ok), {
                    dialog: DialogInterface, id: Int ->

                    if (dialog != null) {
                        dialog.dismiss()
                    }
                })
                .setCancelable(true)
        // The new dialog is kept so the next message can dismiss it first.
        dialogSaveToDevice = dialog.create()
        dialogSaveToDevice!!.show()
    }

    override fun setLayoutVisibilityToGone() {
        findViewById<RelativeLayout>(R.id.dialog_layout).visibility = View.GONE
        findViewById<FrameLayout>(R.id.layout_disable_toolbar).visibility = View.GONE
    }

}
