package com.ixtevio.ui.main

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.text.TextUtils
import android.view.View
import androidx.core.content.FileProvider
import com.ixtevio.kwiltkit.Helper.DataManager
import com.ixtevio.kwiltkit.index.IndexItem
import com.ixtevio.kwiltkit.lifecycle.LifecycleListener
import com.ixtevio.kwiltkit.views.ItemSelectionListener
import com.ixtevio.kwiltkit.views.KwiltWidgetView
import com.ixtevio.kwiltkit.views.LoadingDataListener
import com.ixtevio.kwiltkit.views.OpenOperation
import com.ixtevio.kwiltkit.views.PhotoStreamFragment
import com.ixtevio.kwiltkit.views.ShareCallBack
import com.ixtevio.kwiltkit.views.ShareOperation
import com.ixtevio.sample.R
import com.ixtevio.ui.main.base.BaseSettingsDrawerActivity
import com.ixtevio.ui.main.sub_group.DeletionProcessor
import com.ixtevio.ui.printer_list.ListPrinterActivity
import com.ixtevio.ui.transfer.TransferPhotoActivity
import java.io.File
import java.util.ArrayList
import kotlinx.android.synthetic.main.activity_main.*
import rx.Subscription

class MainActivity : BaseSettingsDrawerActivity(),
        LifecycleListener,
        ItemSelectionListener,
        ShareCallBack,
        KwiltWidgetView.SourceSelectedListener,
        PhotoStreamFragment.AddPhotoSourceListener,
        PhotoStreamFragment.FilterTypeChecker,
        PhotoStreamFragment.SearchSourceListener,
        LoadingDataListener, DeletionProcessor.DeletionParent, OpenOperation.OpenOperationListener {

    private var isSearchFragment: Boolean = false

    private var loadedMediaShare: Int = 0
    private var loadAllMediaShare: Boolean = false
    private var totalMediaShare: Int = 0
    private var uris: ArrayList<Uri> = ArrayList()
    private var dowloadSubscription: Subscription? = null

    private var offloadedFiles: Int = 0
    private var totalFiles: Int = 0
    private var progress: Float = 0F
    private var selectedIndexFab: Int = 0

    private var sourceName: String = ""

    private var isUpdateImage: Boolean = false

    private val fileSharingErrorList = ArrayList<String>()

    private fun showSharingDialoge() {
        if (DataManager.getListImagePrinter().size > 0) {
            share_view_rl.setBackgroundColor(Color.parseColor("#73000000"))
            layout_disable_toolbar.visibility = View.VISIBLE
            checkAbleToTransferPhotos()
            dialog_layout.visibility = View.VISIBLE
            order_print_btn_wrapper.visibility = View.VISIBLE
            edit_btn_wrapper.visibility = View.GONE
            // With one selection, printing is offered only for a video, and the shared link only
            // when the item has a media source.
            if (DataManager.getListImagePrinter().size == 1) {
                var imageItem: IndexItem = DataManager.getListImagePrinter()[0] as IndexItem
                if (!imageItem.isVideo) {
                    order_print_btn_wrapper.visibility = View.GONE
                }

                shared_link_wrapper.visibility = if (imageItem.mediaSourceId == -1L) {
                    View.GONE
                } else {
                    View.VISIBLE
                }


            } else {

                // With several selections, print is hidden if any item is a video. The shared link
                // starts hidden and is shown if at least one item has a media source.
                showPrint()
                shared_link_wrapper.visibility = View.GONE
                showShareLink()
            }
            // Fab index 6 overrides the checks above and always hides print and play.
            if (selectedIndexFab == 6) {
                order_print_btn_wrapper.visibility = View.GONE
                play_on_kwilt_btn.visibility = View.GONE
            }

        }

    }

    private fun showPrint() {
        for (imageItem: IndexItem in DataManager.getListImagePrinter()) {
            if (imageItem.isVideo) {
                order_print_btn_wrapper.visibility = View.GONE
                return
            }
        }
    }


    private fun showShareLink() {
        for (imageItem: IndexItem in DataManager.getListImagePrinter()) {
            if (imageItem.mediaSourceId != -1L) {
                shared_link_wrapper.visibility = View.VISIBLE
                return
            }
        }
    }

    override fun cancelDialog() {
        // The pending download is unsubscribed before the dialog is hidden, so it cannot deliver
        // results into a closed dialog. An already-finished subscription is left alone.
        dowloadSubscription?.run { if (!this.isUnsubscribed) this.unsubscribe() }
        share_view_rl.setBackgroundColor(Color.TRANSPARENT)
        layout_disable_toolbar.visibility = View.GONE
        dialog_layout.visibility = View.GONE
        size_dialog_layout.visibility = View.GONE
    }

    fun cancelProgressView() {
        share_view_rl.setBackgroundColor(Color.TRANSPARENT)
        progress_dialog_layout.visibility = View.GONE
    }

    fun share() {
        defaultShareDialog()
    }

    private fun defaultShareDialog() {
        if (selectedIndexFab == 6) {
            if (DataManager.getListImagePrinter().size > 0) {

                cancelDialog()
                progress_dialog_layout.visibility = View.VISIBLE
                files_processed_label.text = getString(R.string.files_processed)
                file_count.text = getString(R.string.fraction_one, DataManager.getListImagePrinter().size)

                // Reset runs after the counters are set to show the batch size, so totalMediaShare
                // counts only items from this pass. The ShareOperation totals are shared state, so
                // they are zeroed here too.
                resetSharing()

                loop@ for (item in DataManager.getListImagePrinter()) {
                    val url = ShareOperation.url(item.sourceUrl)
                    // An empty share URL ends the whole method. Items after it are neither counted
                    // nor shared, and the progress dialog stays open.
                    if (TextUtils.isEmpty(url)) {
                        return
                    }
                    totalMediaShare += 1
                    // -1L marks an item with no media source. Any other id is shared as a document
                    // link and never goes through the FileProvider path below.
                    if (item.mediaSourceId != -1L) {
                        shareSelectedDocument(item.title, url)
                        continue@loop
                    }
                    // Local files are shared through the app's FileProvider
                    loadedMediaCallback(FileProvider.getUriForFile(this, "$packageName.share", File(url.replace("file:/", ""))))
                }


            }
        } else {
            // Any fab index other than 6 only shows the size chooser. Sharing does not start here.
            size_dialog_layout.visibility = View.VISIBLE
        }

    }

    private fun resetSharing() {
        file_conversion_percent.text = getString(R.string.zero_recent)
        totalMediaShare = 0
        loadedMediaShare = 0
        loadAllMediaShare = false
        ShareOperation.total = 0
        ShareOperation.totalFileSize = 0
        ShareOperation.fileDownloadingPercent = 0
        uris.clear()
        fileSharingErrorList.clear()
    }

    private fun clickUploadContainer() {
        val intent = Intent(this, TransferPhotoActivity::class.java)
        intent.putExtra("transferPhotoMode", 101)
        intent.putExtra("offloadedFiles", offloadedFiles)
        intent.putExtra("totalFiles", totalFiles)
        // The progress value is truncated, so 42.9 is sent as 42.
        intent.putExtra("progress", progress.toInt())
        startActivity(intent)
    }

    override fun getContext(): Context = this

    override fun setupUncheck() {
        // Nothing changes while the key view has no items.
        if (!keyView.items.isEmpty()) {
            val cancel: String = cancel_tv.text.toString()
            // An empty cancel label means selection mode is off. Each call toggles the mode: the
            // label becomes Cancel with no icon, or empty with the selected icon.
            val isTitleChange: Boolean = cancel.equals("", ignoreCase = true)
            cancel_tv?.run {
                text = if (isTitleChange) getString(R.string.cancel) else ""
                setCompoundDrawablesWithIntrinsicBounds(if (isTitleChange) 0 else R.drawable.ic_selected_new, 0, 0, 0)

            }
            hideKwiltMenu()
            // The selection is cleared on every toggle, in both directions.
            DataManager.clearListImage()
            DataManager.setCheckPrinter()
            keyView.onResumeData()
            share_dialoge_img.setBackgroundResource(R.drawable.func_options_off)
            if (isTitleChange) {
                // In update-image mode, this toggle closes the screen instead of changing the UI,
                // after clearing the choose-printer flag.
                if (isUpdateImage) {
                    DataManager.setCheckChoosePrinter(false)
                    finish()
                    return
                }
                if (!isSearchFragment) {
                    share_dialoge_img.visibility = View.GONE
                }
                select_All_tv.visibility = View.GONE
                btn_shoebox_explorer_rl.visibility = View.VISIBLE
                keyView.visibleBottomView()
                dialog_layout.visibility = View.GONE
                share_view_rl.setBackgroundColor(Color.TRANSPARENT)
                handleUICheckup(true)
                txt_title.text = getString(R.string.lbl_select_items)
            } else {
                if (DataManager.isCheckPrinter()) {
                    menuItemNavigation?.isVisible = false
                    keyView.hideBottomView()
                    share_dialoge_img.visibility = View.VISIBLE
                    if (txt_title.text.toString().equals("Kwilt", ignoreCase = true)) {
                        handleUIChecked()
                    }
                } else {
                    keyView.visibleBottomView()
                    txt_title.text = sourceName
                    if (txt_title.text.toString().equals("Kwilt", ignoreCase = true)) {
                        cancel_tv.visibility = View.VISIBLE
                    }
                    if (!isSearchFragment) {
                        share_dialoge_img.visibility = View.GONE
                    }
                }
                select_All_tv.visibility = if (DataManager.isCheckPrinter()) View.VISIBLE else View.GONE
                btn_shoebox_explorer_rl.visibility = if (DataManager.isCheckPrinter()) View.GONE else View.VISIBLE
                select_All_tv.text = getString(R.string.lbl_select_all)
                handleUICheckup(false)
                // Fab index 7 keeps the title hidden.
                txt_title.visibility = if (selectedIndexFab == 7) View.GONE else View.VISIBLE
            }


        }
    }

    private fun handleUICheckup(isCheckup: Boolean) {
        // The search fragment has close_search in place of the share and filter controls, so only
        // those differ between the two modes.
        if (!isSearchFragment) {
            share_dialoge_img.visibility = if (isCheckup) View.VISIBLE else View.GONE
            layout_menu_filter.visibility = if (isCheckup) View.GONE else View.VISIBLE
        } else {
            close_search.visibility = if (isCheckup) View.GONE else View.VISIBLE
        }
        setting.visibility = if (isCheckup) View.GONE else View.VISIBLE
        select_All_tv.visibility = if (isCheckup) View.VISIBLE else View.GONE
        btn_shoebox_explorer_rl.visibility = if (isCheckup) View.GONE else View.VISIBLE
        camera.visibility = if (isCheckup) View.GONE else View.VISIBLE

    }

    /**
     * Nothing opens with an empty selection. The result comes back under request code 102.
     */
    private fun comePrinterList() {
        if (DataManager.getListImagePrinter().size > 0) {
            val intent = Intent(this@MainActivity, ListPrinterActivity::class.java)
            intent.putExtra("UPDATE_IMAGE", isUpdateImage)
            startActivityForResult(intent, 102)
        }

    }

}
