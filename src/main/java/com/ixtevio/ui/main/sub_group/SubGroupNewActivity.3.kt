package com.ixtevio.ui.main.sub_group

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ixtevio.kwiltkit.Helper.DataManager
import com.ixtevio.kwiltkit.domain.CreateSharedLink
import com.ixtevio.kwiltkit.index.IndexItem
import com.ixtevio.kwiltkit.lifecycle.LifecycleListener
import com.ixtevio.kwiltkit.views.ItemSelectionListener
import com.ixtevio.kwiltkit.views.KeyViewAdapter
import com.ixtevio.kwiltkit.views.KwiltTextView
import com.ixtevio.kwiltkit.views.ShareCallBack
import com.ixtevio.kwiltkit.views.ShareOperation
import com.ixtevio.sample.R
import com.ixtevio.services.NewOffloadPhotosService
import com.ixtevio.services.OffloadHolder
import com.ixtevio.services.ProgressRequestBody
import com.ixtevio.services.TransferedHolder
import com.ixtevio.ui.main.base.BaseSettingsDrawerActivity
import android.content.DialogInterface
import android.view.MotionEvent
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers
import timber.log.Timber

class SubGroupNewActivity : BaseSettingsDrawerActivity(), LifecycleListener, ItemSelectionListener, ShareCallBack, KeyViewAdapter.BindAnimationListener, ProgressRequestBody.UploadCallbacks, DeletionProcessor.DeletionParent {
    private var transferPhotoMode = 0
    private var offloadedFiles:Int = 0
    private var totalFiles:Int = 0
    private var progress = 0f
    @Volatile private var isRunning:Boolean = false
    @Volatile private var showDialog = false
    private val deletionProcessor:DeletionProcessor = DeletionProcessor(this)
    private var mountPointBaseName: String = ""

    private fun handleClickView(){
        findViewById<ImageView>(R.id.share_dialoge_img).setOnClickListener {
            showSharingDialog()
        }
        findViewById<AppCompatTextView>(R.id.edit_btn).setOnClickListener {
            editView()
        }
        findViewById<AppCompatTextView>(R.id.delete_btn).setOnClickListener {
            deletionProcessor.deletePhotos()
        }
        findViewById<AppCompatTextView>(R.id.share_btn).setOnClickListener {
            share()
        }
        findViewById<AppCompatTextView>(R.id.transfer_btn).setOnClickListener {
            transferPhotos()
        }
        findViewById<AppCompatTextView>(R.id.print_btn).setOnClickListener {
            printerImage()
        }
        findViewById<LinearLayout>(R.id.small_btn_wrapper).setOnClickListener {
            smallDialog()
        }
        findViewById<LinearLayout>(R.id.medium_btn_wrapper).setOnClickListener {
            mediumDialog()
        }
        findViewById<LinearLayout>(R.id.actual_btn_wrapper).setOnClickListener {
            actualDialog()
        }
        findViewById<AppCompatButton>(R.id.button_cancel).setOnClickListener {
            cancelDialog()
        }
        findViewById<AppCompatButton>(R.id.button_cancel_size).setOnClickListener {
            cancelDialog()
        }
        // Closes the dialog and also stops the progress view.
        findViewById<AppCompatButton>(R.id.button_cancel_progress).setOnClickListener {
            cancelDialog()
            cancelProgressView()
        }

        findViewById<AppCompatImageView>(R.id.btn_add_curved).setOnClickListener {
            showDialogRenameFolder(isRename = false)
        }
        findViewById<KwiltTextView>(R.id.tv_cancel_curved).setOnClickListener {
            setupUncheck()
        }
        findViewById<AppCompatImageView>(R.id.btn_check_curved).setOnClickListener {
            setupUncheck()
        }
        findViewById<AppCompatImageView>(R.id.btn_back_curved).setOnClickListener {
            onBackPressed()
        }
        findViewById<ImageButton>(R.id.setting).setOnClickListener {
            drawerClick()
        }
        findViewById<ImageButton>(R.id.camera).setOnClickListener {
            changeTab(7)
        }
        findViewById<AppCompatTextView>(R.id.save_device_btn).setOnClickListener {
            saveToDevice()
        }
        findViewById<AppCompatTextView>(R.id.shared_link).setOnClickListener {
            createSharedLink()
        }

        findViewById<KwiltTextView>(R.id.tv_select_all_curved).setOnClickListener {
            selectAllItem()
        }
        findViewById<AppCompatButton>(R.id.add_photo_stream_btn).setOnClickListener {
            openPhotoStreamFilterActivity()
        }
        findViewById<AppCompatImageView>(R.id.btn_view_curved).setOnTouchListener { _, event ->
            when (event.actionMasked) {
                // Returning true on ACTION_DOWN is what lets this listener receive the ACTION_UP
                // that follows.
                MotionEvent.ACTION_DOWN -> {
                    true
                }
                MotionEvent.ACTION_UP -> {
                    // expand the top sheet
                    topSheetBehavior.state = 3
                    false
                }
                else ->  false
            }
        }
        // Consuming every touch keeps taps on this area from reaching the views behind it.
        findViewById<RelativeLayout>(R.id.bottom_rl).setOnTouchListener { _, _ -> true }
    }

    private fun handleViewShowCheck(isShowCheck: Boolean) {
        findViewById<KwiltTextView>(R.id.tv_select_all_curved).visibility = if(isShowCheck) View.VISIBLE else View.GONE
        findViewById<KwiltTextView>(R.id.tv_cancel_curved).visibility = if(isShowCheck) View.VISIBLE else View.GONE
        findViewById<AppCompatImageView>(R.id.btn_check_curved).visibility = if(isShowCheck) View.GONE else View.VISIBLE
        findViewById<AppCompatImageView>(R.id.btn_back_curved).visibility = if(isShowCheck) View.GONE else View.VISIBLE
        // The add button is shown or hidden only when mountPointBaseName is non-empty; otherwise
        // its visibility is left as it is.
        if (mountPointBaseName.isNotEmpty())
            findViewById<AppCompatImageView>(R.id.btn_add_curved).visibility = if(isShowCheck) View.GONE else View.VISIBLE
        // Outside selection mode the title comes from the ROOT_TTILE extra, which may be null.
        findViewById<TextView>(R.id.txt_title_curved).text = if(isShowCheck) resources.getString(R.string.lbl_select_items) else intent.getStringExtra("ROOT_TTILE")
    }

    private fun onSuccessOffloadPhotos(intent: Intent) {
        // Mode 101 marks a transfer in progress; it goes back to 0 only when transfer_complete
        // arrives.
        transferPhotoMode = 101
        // Missing extras default to 0.
        offloadedFiles = intent.getIntExtra("offloadedFiles", 0)
        totalFiles = intent.getIntExtra("totalFiles", 0)
        progress = intent.getIntExtra("singleprogress", 0).toFloat()
        val isDone = intent.getBooleanExtra("transfer_complete", false)
        val isDelete = intent.getBooleanExtra("isDelete", false)
        // This runs on every broadcast that carries isDelete, including progress updates before
        // the transfer completes.
        if (isDelete) {
            addNumberImagePrinter()
        }
        if (!isDone) {
            return
        }
        transferPhotoMode = 0
        val offloadHolder = OffloadHolder.getInstance(this)
        val items = offloadHolder.itemsToDelete
        // Ids of the items to delete are handed to TransferedHolder only when the list is
        // non-empty.
        if (items != null && !items.isEmpty()) {
            val mediaSourceIds = ArrayList<Long>(items.size)
            for (item in items) {
                mediaSourceIds.add(item.id)
            }
            TransferedHolder.getInstance().addItems(mediaSourceIds)
        }
        // If the holder has no item list, the count is 0. For example, 5 deleted and 2 skipped
        // gives the skipped-result message with 5 and 2.
        val deletes = if ((items != null)) items!!.size else 0
        val skips = offloadHolder.skipped
        // The result dialog appears only while isRunning and the holder still allows it; otherwise
        // showDialog records that a result is waiting.
        if (isRunning && OffloadHolder.getInstance(this).enableDialog) {
            var msg = ""
            if (skips > 0) {
                msg = getString(R.string.transfer_photo_success_result_has_skipped, deletes, skips)
            } else {
                msg = getString(R.string.transfer_photo_result_successful)
            }
            AlertDialog.Builder(this)
                    .setMessage(msg)
                    .setPositiveButton(R.string.ok) { _: DialogInterface?, _: Int ->
                        showDeleteDialog()
                    }.setCancelable(false).show()
        } else {
            showDialog = true
        }
    }

    private fun showDeleteDialog(){
        // Turned off here, so any later completed transfer takes the showDialog branch instead of
        // showing the dialog again.
        OffloadHolder.getInstance(this).enableDialog =  false
        AlertDialog.Builder(this)
                .setMessage(R.string.msg_delete_or_not)
                .setPositiveButton(R.string.keep) { dialogInterface: DialogInterface, _: Int ->
                    dialogInterface.dismiss()
                }
                .setNegativeButton(R.string.delete) { _: DialogInterface?, _: Int ->
                    val intent = Intent("OffloadPhotosService.Cancel")
                    intent.putExtra("filterTransferPhoto", true)
                    LocalBroadcastManager.getInstance(this@SubGroupNewActivity).sendBroadcast(intent)
                    NewOffloadPhotosService.deleteItems(this@SubGroupNewActivity)
                }
                .setCancelable(false)
                .show()
    }

    private fun saveToDevice() {
        // Does nothing when no items are selected.
        if (DataManager.getListImagePrinter().size > 0) {
            loading(true)
            // Each item is checked on the main thread; an error in the stream shows a failure
            // message, stops loading and resets totalItemSave.
            Observable.from(DataManager.getListImagePrinter()).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe({
                val tempUrl = ShareOperation.url(it.sourceUrl)
                // Items with an empty URL or a mediaSourceId of -1 are skipped and not counted in
                // totalMediaShare.
                if (!TextUtils.isEmpty(tempUrl) && it.mediaSourceId != -1L) {
                    totalMediaShare++
                    saveImage(tempUrl, it.isVideo, it.mimeType)
                }
            },{
            handleAnswerSaveImage("Save unsuccessful")
            })
            // This runs as soon as the subscription is made, so the flag is set while items may
            // still be arriving on the main thread.
            loadAllMediaShare = true
            cancelDialog()
        }
    }

    private fun handleAnswerSaveImage(msg: String) {
        showMessageSaveToDevice(msg)
        loading(false)
        totalItemSave = 0
    }

    private var hasLocal = false
    fun createSharedLink() {
        // Does nothing when no items are selected, so loading is never started.
        if (DataManager.getListImagePrinter().isEmpty()) {
            return
        }

        loading(true)
        cancelDialog()
        // Reset on each call; items with a mediaSourceId of -1 count as local and are left out of
        // the link.
        hasLocal = false
        val items = ArrayList<IndexItem>(1)
        for (item in DataManager.getListImagePrinter()) {
            if (item.mediaSourceId != -1L) {
                items.add(item)
            } else {
                hasLocal = true
            }
        }
        CreateSharedLink().create(items)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    loading(false)
                    // An unsuccessful result only clears loading and shows nothing.
                    if (it.isSuccess) {
                        Timber.d("url: %s", it.url)
                        showSharedLinkResultDialog(it.url, hasLocal)
                    }
                }) {
                    loading(false)
                    Timber.e(it)
                }
    }

    private fun showSharedLinkResultDialog(link: String, hasLocal: Boolean) {
        val dialogBuilder = AlertDialog.Builder(this)
        val view = View.inflate(this, R.layout.shared_dialog_layout, null)
        // The notice is shown only when some selected items were left out of the link.
        view.findViewById<View>(R.id.tv_notification).setVisibility(if(hasLocal) View.VISIBLE else View.GONE)
        val textview = view.findViewById<TextView>(R.id.et_link)
        textview.setText(link)
        view.findViewById<View>(R.id.btn_copy_link).setOnClickListener {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("shared link", link)
            if (clip != null) {
                clipboard.setPrimaryClip(clip)
            }
            dialog?.dismiss()
        }
        view.findViewById<View>(R.id.btn_share_link).setOnClickListener {
            dialog?.dismiss()
            val sharingIntent = Intent(Intent.ACTION_SEND)
            sharingIntent.setType("text/html")
            sharingIntent.putExtra(Intent.EXTRA_TEXT, link)
            startActivity(Intent.createChooser(sharingIntent, "Share using"))
        }
        view.findViewById<View>(com.ixtevio.companion.R.id.btn_cancel).setOnClickListener {
            dialog?.dismiss() ?: throw NullPointerException()
        }
        dialogBuilder.setView(view).setCancelable(false)
        // Each call replaces the field, so the buttons dismiss the dialog created most recently.
        dialog = dialogBuilder.create()
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        dialog?.show()

    }

    private var totalMediaShare = 0
    private var totalItemSave = 0

    private var dialog: AlertDialog? = null
    private var loadAllMediaShare = false

}
