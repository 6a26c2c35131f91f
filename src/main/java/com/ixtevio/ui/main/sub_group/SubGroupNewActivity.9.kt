package com.ixtevio.ui.main.sub_group

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.view.View
import androidx.core.view.GravityCompat
import com.ixtevio.kwiltkit.Helper.DataManager
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSource
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSync
import com.ixtevio.kwiltkit.domain.QueryParameters
import com.ixtevio.kwiltkit.index.IndexItem
import com.ixtevio.kwiltkit.lifecycle.LifecycleListener
import com.ixtevio.kwiltkit.mediasources.MediaSource
import com.ixtevio.kwiltkit.views.ItemSelectionListener
import com.ixtevio.kwiltkit.views.KeyViewAdapter
import com.ixtevio.kwiltkit.views.ShareCallBack
import com.ixtevio.kwiltkit.views.ShareOperation
import com.ixtevio.sample.R
import com.ixtevio.services.ProgressRequestBody
import com.ixtevio.ui.main.base.BaseSettingsDrawerActivity
import com.ixtevio.ui.top_sheet.TopSheetBehavior
import kotlinx.android.synthetic.main.activity_sub_group_new.*

class SubGroupNewActivity : BaseSettingsDrawerActivity(), LifecycleListener,
        ItemSelectionListener, KeyViewAdapter.BindAnimationListener, ShareCallBack,
        DeletionProcessor.DeletionParent, ProgressRequestBody.UploadCallbacks {

    private val handler = Handler()
    private lateinit var topSheetBehavior: TopSheetBehavior<View>
    private var keyViewAdapter: KeyViewAdapter? = null
    private var queryParameters: QueryParameters? = null
    private var shoeBoxes: MutableList<MediaSource>? = null
    private var selectedPhotos: MutableList<IndexItem>? = null
    private var selectedPhotoVideo = ArrayList<IndexItem>()
    private var isUpdateImage = false

    companion object {
        private val parentCallsList = ArrayList<QueryParameters>()
    }

    // Toggles selection mode. Hidden cancel text means selection mode is off and is being entered;
    // otherwise it is being left.
    override fun setupUncheck() {
        if (tv_cancel_curved.visibility == View.GONE) {
            handleViewShowCheck(true)
            tv_cancel_curved.text = getString(R.string.cancel)
            // When isUpdateImage is set, entering selection mode returns RESULT_OK to the caller
            // and finishes instead of showing checkboxes.
            if (isUpdateImage) {
                DataManager.isUpdateImage = true
                setResult(Activity.RESULT_OK, Intent())
                finish()
                return
            }

            // The adapter must already be set here, because the !! throws otherwise.
            keyViewAdapter!!.setShowCheck(DataManager.setCheckPrinter())
            getMenuItemNavigation()?.setVisible(false)
            tv_select_all_curved.visibility = View.GONE
            dialog_layout.visibility = View.GONE
            txt_title_curved.visibility = View.VISIBLE
            txt_title_curved.text = getString(R.string.lbl_select_items)
            share_dialoge_img.visibility = View.VISIBLE
            layout_menu_filter.visibility = View.GONE
            tv_select_all_curved.visibility = View.VISIBLE
            // Starts each selection session with an empty selection list.
            DataManager.clearListImage()

        } else {
            handleViewShowCheck(false)
            keyViewAdapter?.setShowCheck(DataManager.setCheckPrinter())
            getMenuItemNavigation()?.setVisible(false)

            // Still in printer-check mode after toggling, so the selection count and options icon
            // are kept. Otherwise the selection is dropped and the root title is restored.
            if (DataManager.isCheckPrinter()) {
                addNumberImagePrinter()
                txt_title_curved.visibility = View.GONE
                tv_cancel_curved.visibility = View.VISIBLE
                bottom_rl.visibility = View.VISIBLE
                if (DataManager.getListImagePrinter().size > 0) {
                    txt_title_curved.text = getString(R.string.lbl_selected_items, DataManager.getListImagePrinter().size)
                    share_dialoge_img.setBackgroundResource(R.drawable.func_options_on)
                } else {
                    txt_title_curved.text = getString(R.string.lbl_select_items)
                    share_dialoge_img.setBackgroundResource(R.drawable.func_options_off)
                }
            } else {
                txt_title_curved.visibility = View.VISIBLE
                DataManager.clearListImage()
                txt_title_curved.text = intent.getStringExtra("ROOT_TTILE")

                share_dialoge_img.setBackgroundResource(R.drawable.func_options_off)
            }
            tv_cancel_curved.text = getString(R.string.select)
            tv_select_all_curved.text = getString(R.string.lbl_select_all)
            share_dialoge_img.visibility = View.GONE
            layout_menu_filter.visibility = View.VISIBLE
            tv_select_all_curved.visibility = View.GONE
        }
    }

    override fun onBackPressed() {
        // The order sets back-press priority: drawer, selection mode, option dialog, expanded top
        // sheet, loading overlay. Only when none is open does the activity close.
        when {
            //Back for  Drawer
            drawer_layout.isDrawerOpen(GravityCompat.END) -> drawer_layout.closeDrawers()

            //Back from CheckView
            tv_cancel_curved.visibility == View.VISIBLE -> {
                setupUncheck()
            }

            //Back Pop up Dialog
            dialog_layout_select_option.visibility == View.VISIBLE -> {
                handleDialogOption(false)
            }

            //Back from TopSheet
            topSheetBehavior.state == TopSheetBehavior.STATE_EXPANDED -> topSheetBehavior.state = TopSheetBehavior.STATE_COLLAPSED

            //Back from Loading
            loading_overlay.visibility == View.VISIBLE -> loading_overlay.visibility = View.GONE

            else -> {
                // parentCallsList is shared by every instance, so this entry is removed before
                // leaving. Otherwise it would stay in the list after the activity is gone.
                parentCallsList.remove(queryParameters)
                super.onBackPressed()
            }
        }
    }

    private var mRunnable: Runnable = Runnable { handleTitleSelected() }

    private fun selectAllItem() {
        // Returns early only when the adapter and its items exist and the list is empty. A null
        // adapter falls through, and the ?. calls below do nothing.
        if (keyViewAdapter != null && keyViewAdapter!!.indexItems != null && keyViewAdapter!!.indexItems.isEmpty()) {
            return
        }
        val text = tv_select_all_curved.text.toString().trim { it <= ' ' }
        // The action depends on the label currently shown, so the label and the selection state
        // must change together.
        if (text.equals("Select All", ignoreCase = true)) {
            tv_select_all_curved.setText(R.string.lbl_deselect_all)
            share_dialoge_img.setBackgroundResource(R.drawable.func_options_on)
            keyViewAdapter?.selectAllItem((queryParameters?.filterType
                    ?: 0), false)
        } else {
            tv_select_all_curved.setText(R.string.lbl_select_all)
            share_dialoge_img.setBackgroundResource(R.drawable.func_options_off)
            keyViewAdapter?.DeselectAllItem((queryParameters?.filterType ?: 0))
        }
        // Refreshes the title 1000 ms after the selection changes.
        handler.postDelayed(mRunnable, 1000)
    }

    fun showSharingDialog() {
        // Does nothing when no item is selected.
        if (DataManager.getListImagePrinter().size > 0) {
            dialog_layout.setBackgroundColor(Color.parseColor("#73000000"))
            layout_disable_toolbar.visibility = View.VISIBLE
            checkAbleToTransferPhotos()
            dialog_layout.visibility = View.VISIBLE
            order_print_btn_wrapper.visibility = View.VISIBLE
            selectedPhotos = ArrayList()
            edit_btn_wrapper.visibility = View.GONE
            selectedPhotoVideo = getPhotoVideoList()
            // With one item, the shared link is offered unless its mediaSourceId is -1.
            if (DataManager.getListImagePrinter().size == 1) {
                val indexItem = DataManager.getListImagePrinter()[0]
                if (!indexItem.isVideo) {
                    edit_btn_wrapper.visibility = View.GONE
                }
                shared_link_wrapper
                        .visibility = if (indexItem.mediaSourceId == -1L) View.GONE else View.VISIBLE
            } else {
                // With several items, printing is hidden if any item is a video. The shared link
                // is shown if at least one item has a mediaSourceId other than -1.
                showPrint()
                shared_link_wrapper
                        .visibility = View.GONE
                showShareLink()
            }
            if (selectedPhotoVideo.isEmpty()) {
                print_btn.visibility = View.GONE
            }
        }
    }

    private fun showPrint() {
        for (item in DataManager.getListImagePrinter()) {
            if (item.isVideo) {
                order_print_btn_wrapper.visibility = View.GONE
                break
            }
        }
    }

    private fun showShareLink() {
        for (item in DataManager.getListImagePrinter()) {
            if (item.mediaSourceId != -1L) {
                shared_link_wrapper.visibility = View.VISIBLE
                break
            }
        }
    }

    private fun checkAbleToTransferPhotos() {
        // Collects the shoeboxes among the storage devices
        shoeBoxes = ArrayList()
        val storageDeviceIds = RemoteDataSync.getInstance().storageDevice
        for (i in storageDeviceIds) {
            // Every id from storageDevice must resolve to a media source, because the !! throws
            // otherwise.
            val storageDevice = RemoteDataSource.getInstance().getMediaSourceById(i)!!
            if (storageDevice.isShoebox) {
                shoeBoxes?.add(storageDevice)
            }
        }
        selectedPhotos = ArrayList()
        if (DataManager.getListImagePrinter().size > 0) {
            for (indexItem in DataManager.getListImagePrinter()) {
                val thumbnailUrl: String? = ShareOperation.url(indexItem.thumbnailUrl)
                if (thumbnailUrl != null && !thumbnailUrl.equals("", ignoreCase = true)) {
                    // Only items whose thumbnail URL starts with "file:/" count as local photos.
                    if ((thumbnailUrl.startsWith("file:/"))) selectedPhotos?.add(indexItem)
                }
            }


        }

        //only show if there are photos
        transfer_btn_wrapper.visibility = if (shoeBoxes != null && shoeBoxes!!.isNotEmpty() && selectedPhotos != null && selectedPhotos!!.isNotEmpty() && selectedPhotos!!.size == DataManager.getListImagePrinter().size) View.VISIBLE else View.GONE
        // Transfer needs a shoebox and every selected item to be local. Save-to-device needs a
        // shoebox and no local items. Example: with 2 of 3 items local, neither option is shown.
        save_device_btn_wrapper.visibility = if (shoeBoxes != null && shoeBoxes!!.isNotEmpty() && selectedPhotos != null && selectedPhotos!!.isEmpty()) View.VISIBLE else View.GONE
    }
}
