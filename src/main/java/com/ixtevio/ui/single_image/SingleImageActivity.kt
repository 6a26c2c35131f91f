/*
 * Shows a swipeable full-screen pager of media items and runs a share menu's actions on the item
 * in view: delete, print, transfer, save, shared link, SD card copy, sharing at a chosen size, and
 * playback on a listed device. The companion's startActivity fills mObjectList before launching,
 * and onCreate reads it with the intent extras for the starting page. visibleIndexItem follows the
 * page in view, and most actions read it. Sharing at a size goes through sizeSelectionDialoge,
 * which produces content Uris by compressing, scanning or downloading and hands each to
 * loadedMediaCallback; that sends them to the app picked in defaultShareDialog. A local receiver
 * relays offload results into dialogs, held back through showDialog while the screen is paused.
 */
package com.ixtevio.ui.single_image

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityOptionsCompat
import androidx.core.app.SharedElementCallback
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.databinding.DataBindingUtil
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.github.tcking.giraffecompressor.GiraffeCompressor
import com.ixtevio.CustomPrinter.MySDKCustomiser
import com.ixtevio.kwiltkit.Helper.BannerConfigs
import com.ixtevio.kwiltkit.Helper.DataManager
import com.ixtevio.kwiltkit.Helper.Helper
import com.ixtevio.kwiltkit.domain.CreateSharedLink
import com.ixtevio.kwiltkit.domain.ShoeboxFileData
import com.ixtevio.kwiltkit.index.IndexItem
import com.ixtevio.kwiltkit.views.ShareOperation
import com.ixtevio.kwiltkit.views.styles.ColorSchemeManager
import com.ixtevio.sample.R
import com.ixtevio.sample.databinding.ActivitySingleImageBinding
import com.ixtevio.services.NewOffloadPhotosService
import com.ixtevio.services.OffloadHolder
import com.ixtevio.services.TransferedHolder
import com.ixtevio.ui.base.BaseShareDataListAdapter
import com.ixtevio.ui.main_menu.sdcard.CopyHolder
import com.ixtevio.ui.main_menu.sdcard.SdCardCopyActivity
import com.ixtevio.ui.play_to_kwilt.DeviceListFragment
import com.ixtevio.ui.play_to_kwilt.DeviceListViewModel
import com.ixtevio.ui.single_image.ShareMenu.MenuItem as ShareMenuItem
import com.ixtevio.ui.transfer.TransferPhotoActivity
import com.ixtevio.utils.fadeAnimation
import com.ixtevio.utils.isServiceRunning
import com.ixtevio.utils.showMessageDialog
import id.zelory.compressor.Compressor
import java.io.File
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.util.Date
import kotlinx.android.synthetic.main.activity_single_image.*
import ly.kite.KiteSDK
import ly.kite.util.Asset
import ooo.oxo.library.widget.PullBackLayout
import org.koin.android.viewmodel.ext.android.viewModel
import rx.Emitter
import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

/**
 * Implements the pull-back, tap, menu and map callbacks so the layout, the pager adapter and the
 * share menu report straight back into this activity.
 */
class SingleImageActivity : AppCompatActivity(), PullBackLayout.Callback, ImagesPagerAdapter.OnImageTapListner,
        ShareMenu.OnMenuItemClickListener, ImagesPagerAdapter.OnMapClickListener  {

    /**
     * Created in onCreate by data binding, where the view model is set as the layout's deviceList
     * variable.
     */
    private lateinit var binding: ActivitySingleImageBinding
    /**
     * Built in onCreate; lateinit, so any use before onCreate throws.
     */
    private lateinit var adapter: ImagesPagerAdapter
    /**
     * True between onResume and onPause. onSuccessOffloadPhotos reads it to decide whether a
     * result dialog can be shown now or must wait for onResume.
     */
    @Volatile
    private var isRunning: Boolean = false
    /**
     * Latest single-item progress copied from an offload result broadcast.
     */
    private var progress: Float = 0.toFloat()
    /**
     * Counts from the most recent offload broadcast; a missing extra gives 0.
     */
    private var offloadedFiles: Int = 0
    private var totalFiles: Int = 0
    /**
     * Set just before finishing. mCallback remaps the shared element only when this is true, so
     * the enter transition keeps its original mapping.
     */
    private var mIsReturning: Boolean = false
    /**
     * Page the screen opened at. It is compared with the current page to decide the return
     * mapping, and it is sent back in the result.
     */
    private var selectedPosition: Int = 0
    /**
     * Id of an item deleted while the pager animates off it; 0 means nothing is pending. The page
     * listener removes it from the adapter once scrolling settles.
     */
    private var deleteSourceId: Long = 0
    /**
     * The shared-link dialog. Its buttons dismiss it through this field, which is assigned before
     * the dialog is shown.
     */
    internal var dialog: AlertDialog? = null
    /**
     * From the UPDATE_IMAGE_PRINTER extra. Together with DataManager.isUpdateImage, it makes any
     * returning activity close this screen with RESULT_OK.
     */
    private var isUpdateImage: Boolean = false
    @Volatile
    var showDialog: Boolean = false
    /**
     * Holds the offload completion dialog so it can be shown either at once or later, from
     * onResume.
     */
    private var dialogBuilder: AlertDialog.Builder? = null
    /**
     * Set to TRANSFERRING for each progress broadcast and back to 0 when the transfer completes.
     */
    private var transferPhotoMode: Int = 0
    /**
     * Grouping tab from the "groupingType" extra, handed back to the caller as "filterIndex".
     */
    private var selectTab: Int = 0
    /**
     * From CALLED_FROM_SD_CARD_KEY; it chooses between the SD card and normal share menu layouts
     * in enableShareMenuItems.
     */
    private var sdCardMode: Boolean = false
    /**
     * Created on the main thread with the activity. It runs the delayed fallback finish posted in
     * supportFinishAfterTransition.
     */
    private val handler = Handler()

    /**
     * One ResolveInfo per package that accepts ACTION_SEND of images. It is filled in onCreate and
     * shown as a grid by defaultShareDialog.
     */
    private val activities = ArrayList<ResolveInfo>()
    /**
     * Per-share counters, reset by sizeSelectionDialoge: items queued for sharing and Uris
     * delivered to loadedMediaCallback.
     */
    private var totalMediaShare: Int = 0
    private var loadedMediaShare: Int = 0
    /**
     * Set to true once sizeSelectionDialoge has dispatched the work for the current item.
     */
    private var loadAllMediaShare = false
    /**
     * Uris collected for the next send intent. sizeSelectionDialoge clears the list before each
     * share.
     */
    private var uris = ArrayList<Uri>()
    /**
     * Target component picked in defaultShareDialog. sharePhotosIntent aims its intent at it, so
     * the app must be chosen before a size; both names stay empty until then.
     */
    private var selectedPackageName = ""
    private var selectedName = ""
    /**
     * Set by saveToDevice for a remote item. While true, sizeSelectionDialoge leaves the loading
     * indicator to the asynchronous callbacks.
     */
    private var hasRemotePhotos: Boolean = false

    /**
     * Item on the page in view. Page selection updates it, and several actions re-read it from the
     * adapter when it is null.
     */
    private var visibleIndexItem: IndexItem? = null

    /**
     * Runs fadeAnimation before super.onCreate, then binds the layout, wires the pager, menu and
     * buttons, and registers the offload receiver.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        fadeAnimation(this)
        super.onCreate(savedInstanceState)

        binding = DataBindingUtil.setContentView(this, R.layout.activity_single_image)

        binding.deviceList = viewModel

        // Holds back the shared element enter transition until it is started as postponed;
        // mCallback is registered at the same point for the return trip.
        supportPostponeEnterTransition()
        setEnterSharedElementCallback(mCallback)
        puller.setCallback(this)
        adapter = ImagesPagerAdapter(this, intent.getBooleanExtra(HIDE_TAGS_SECTION_KEY, false))
        adapter.setTapListner(this)
        adapter.setMapListener(this)
        vpImages.adapter = adapter
        // Resets InfoContainer's static state for this viewing. isShoebox follows the first item's
        // isRaw flag and is false for an empty list.
        InfoContainer.openedContainer = 0
        InfoContainer.transfer = false
        InfoContainer.isShoebox = mObjectList.firstOrNull()?.isRaw == true
        sdCardMode = intent.getBooleanExtra(CALLED_FROM_SD_CARD_KEY, false)
        // Paired with the unregister call in onDestroy. Results from the offload service arrive
        // here as local broadcasts with this action.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(offloadPhotoReceiver, IntentFilter("OffloadPhotosService.Result"))

        val colorScheme = ColorSchemeManager.getCurrentScheme(this)
        vpImages.setBackgroundColor(colorScheme.backgroundColor)


        // With an empty shared list the pager stays empty, selectedPosition stays 0 and
        // visibleIndexItem stays null.
        if (mObjectList.isNotEmpty()) {
            // The "selectedImageUrl" extra carries an Int page position. onPause writes the
            // current page back under the same key.
            selectedPosition = intent.getIntExtra("selectedImageUrl", 0)
            isUpdateImage = intent.getBooleanExtra(UPDATE_IMAGE_PRINTER, false)
            adapter.setIndexItems(mObjectList, selectedPosition)
            vpImages.setCurrentItem(selectedPosition, false)

            selectTab = intent.getIntExtra("groupingType", 0)
            visibleIndexItem = adapter.getItem(selectedPosition)
        }

        vpImages.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            // Each selection updates the adapter, refreshes visibleIndexItem and restarts device
            // discovery through checkPlayHDMI.
            override fun onPageSelected(position: Int) {
                adapter.update(position)
                visibleIndexItem = adapter.getItem(position)
                checkPlayHDMI()
            }

            // Deleted items are removed only when the pager is idle. For example, deleting the
            // item at 3 animates to 4, and once scrolling stops the stored id is dropped from the
            // adapter.
            override fun onPageScrollStateChanged(state: Int) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    if (deleteSourceId != 0L) {
                        adapter.removeIndexItem(deleteSourceId)
                        deleteSourceId = 0
                    }
                }
            }
        })
        shareMenu.setMenuClickListener(this)

        // The sharing targets are collected once here. The offscreen limit is raised to two pages
        // on each side only after a two-second delay.
        getListOfSharingSource()
        shareMenu.postDelayed({
            vpImages.setOffscreenPageLimit(2)
        }, 2000);

        hdmi_play.setOnClickListener { onPlayHDMIClick() }

        info_btn.setOnClickListener({ view -> toggleInfo() })
        btnShare.setOnClickListener { onShareClick() }
        button_cancel_progress.setOnClickListener{ cancelProgressView()}

        Timber.d("ON CREATE")

        setColorStatusBar()
    }

    /**
     * On API 21 and later, the window draws its own status bar background in black. Older versions
     * keep the theme's bar.
     */
    private fun setColorStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = this.window
            // let the window draw the status bar background
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            // finally change the color
            window.statusBarColor = ContextCompat.getColor(this, R.color.color_black)
        }
    }

    /*
     * Hands the selected and current positions back to the caller, then
     * finishes with the shared element transition.
     */
    override fun supportFinishAfterTransition() {
        // Must be set before super is called, because mCallback checks it while the return
        // transition maps shared elements.
        mIsReturning = true
        val data = Intent()
        data.putExtra("selectedPosition", selectedPosition)
        data.putExtra("currentPosition", vpImages.currentItem)
        data.putExtra("filterIndex", selectTab)
        setResult(Activity.RESULT_OK, data)
        // Fallback: if the activity is still not finishing a second later, onBackHome ends it and
        // adds the "positionimage" extra.
        handler.postDelayed(Runnable {
            if (!this@SingleImageActivity.isFinishing) {
                onBackHome()
            }
        }, 1000)
        super.supportFinishAfterTransition()
    }

    /**
     * Refreshes the share menu buttons for the current item and shows a completion dialog that
     * arrived while paused.
     */
    override fun onResume() {
        super.onResume()
        isRunning = true
        enableShareMenuItems()
        if (showDialog) {
            showDialog = false
            dialogBuilder?.show()
        }
    }

    /**
     * Writes the current page into the launch intent, so a later read of "selectedImageUrl" from
     * it, as in onCreate, gives the last page viewed.
     */
    override fun onPause() {
        super.onPause()
        isRunning = false
        intent.putExtra("selectedImageUrl", vpImages.currentItem)
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(offloadPhotoReceiver)
        super.onDestroy()
    }

    /**
     * An open device list fragment is removed first. Back reaches handleBackPress only when no
     * such fragment is shown.
     */
    override fun onBackPressed() {
        val deviceLisFragment = supportFragmentManager.findFragmentByTag("DeviceListFragment")
        if(deviceLisFragment!=null){
            supportFragmentManager.beginTransaction().remove(deviceLisFragment).commit()
        }else{
            handleBackPress()

        }

    }

    /**
     * Switches the adapter's info overlay and hides the share button while the info is shown,
     * swapping the info icon to match.
     */
    private fun toggleInfo() {
        if (adapter.isInfoVisible) {
            adapter.hideInfo()
            btnShare.visibility = View.VISIBLE
            info_btn.setImageResource(R.drawable.func_info_off)
        } else {
            adapter.showInfo()
            btnShare.visibility = View.GONE
            info_btn.setImageResource(R.drawable.func_info)
        }
    }

    /**
     * Runs for each offload broadcast. Only a broadcast with transfer_complete set builds the
     * result dialog.
     */
    private fun onSuccessOffloadPhotos(intent: Intent) {
        transferPhotoMode = TransferPhotoActivity.TransferPhotoMode.TRANSFERRING
        offloadedFiles = intent.getIntExtra("offloadedFiles", 0)
        totalFiles = intent.getIntExtra("totalFiles", 0)
        progress = intent.getIntExtra("singleprogress", 0).toFloat()
        val isComplete = intent.getBooleanExtra("transfer_complete", false)
        if (isComplete) {
            transferPhotoMode = 0
            val photoHolder = OffloadHolder.getInstance(this)
            // Ids of the items OffloadHolder lists for deletion are recorded in TransferedHolder
            // before the counts are shown.
            val transferedItems = photoHolder.itemsToDelete
            if (transferedItems != null && !transferedItems.isEmpty()) {
                val transferedIds = ArrayList<Long>(transferedItems!!.size)
                for (item in transferedItems!!) {
                    transferedIds.add(item.id)
                }
                TransferedHolder.getInstance().addItems(transferedIds)
            }
            // A null list counts as 0. For example, 5 transferred and 2 skipped selects the "has
            // skipped" message with 5 and 2; 0 skipped selects the plain success text.
            val successItems = if (transferedItems == null) 0 else transferedItems!!.size
            val skipped = photoHolder.skipped
            val message = if (skipped > 0)
                getString(R.string.transfer_photo_success_result_has_skipped, successItems, skipped)
            else
                getString(R.string.transfer_photo_result_successful)

            dialogBuilder = AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok) { dialog, which -> showDeleteDialog() }
                    .setCancelable(false)

            // A dialog is shown only while the screen is resumed. Otherwise it waits in
            // dialogBuilder until onResume.
            if(isRunning){
                if(dialogBuilder!=null){
                    dialogBuilder!!.show()
                }

            }else{
                showDialog = true
            }
        }
    }

    /**
     * Keep only closes the dialog. Delete first broadcasts a cancel flagged filterTransferPhoto,
     * then asks the service to delete the items.
     */
    private fun showDeleteDialog() {
        AlertDialog.Builder(this)
                .setMessage(R.string.msg_delete_or_not)
                .setPositiveButton(R.string.keep) { dialog, _ -> dialog.dismiss() }
                .setNegativeButton(R.string.delete) { dialog, which ->
                    LocalBroadcastManager.getInstance(this@SingleImageActivity)
                            .sendBroadcast(Intent("OffloadPhotosService.Cancel")
                                    .putExtra("filterTransferPhoto", true))
                    NewOffloadPhotosService.deleteItems(this@SingleImageActivity)
                }
                .setCancelable(false)
                .show()
    }

    /**
     * With info shown, back only hides it. Otherwise device discovery stops and the exit is
     * chosen: on API 24 and later, landscape finishes directly and portrait uses the transition;
     * API 21 to 23 uses the transition; older versions finish directly.
     */
    private fun handleBackPress() {
        if (!adapter.isInfoVisible) {
            viewModel.stopDevices()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val resources = resources
                if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    onBackHome()
                } else {
                    supportFinishAfterTransition()
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                supportFinishAfterTransition()
            } else {
                onBackHome()
            }
            DataManager.setmVisible(true)
        } else {
            adapter.hideInfo()
            btnShare.visibility = View.VISIBLE
        }
    }

    /**
     * Same result as supportFinishAfterTransition plus "positionimage" set to true, but it
     * finishes without the shared element transition.
     */
    private fun onBackHome() {
        mIsReturning = true
        val data = Intent()
        data.putExtra("selectedPosition", selectedPosition)
        data.putExtra("currentPosition", vpImages.currentItem)
        data.putExtra("positionimage", true)
        data.putExtra("filterIndex", selectTab)
        setResult(Activity.RESULT_OK, data)
        finish()
    }


    /**
     * Only completion of the pull-back gesture acts; start, progress and cancel are ignored.
     */
    override fun onPullStart() {
    }

    override fun onPull(progress: Float) {

    }

    override fun onPullCancel() {
    }

    /**
     * A completed pull-back leaves the screen the same way as back in portrait on newer versions.
     */
    override fun onPullComplete() {
        supportFinishAfterTransition()
    }

    /**
     * This callback is used to map the shared elements from this Activity back
     * to the destination Activity. This is called during the transition
     * to finish the transition.
     */
    private val mCallback = object : SharedElementCallback() {
        // When the user swiped away from the opening page, the mapping is replaced with the
        // current item's id as the transition name and its pvImage view, found by the tag "item"
        // plus the position. For example, opened at 2 and now at 5: the name is item 5's id and
        // the view comes from "item5".
        override fun onMapSharedElements(names: MutableList<String>, sharedElements: MutableMap<String, View>?) {
            if (mIsReturning && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val currentItem = vpImages.currentItem
                if (selectedPosition != currentItem) {
                    if (currentItem >= 0 && currentItem < adapter.count) {
                        val newSharedElementId = adapter.indexItems?.get(currentItem)?.id.toString()
                        names.clear()
                        names.add(newSharedElementId)
                        val selectedView = vpImages.findViewWithTag<View>("item$currentItem").findViewById<View>(R.id.pvImage)
                        sharedElements!!.clear()
                        sharedElements[newSharedElementId] = selectedView
                    }
                }
            }
        }
    }

    /**
     * A tap passes the new chrome state. True restores the toolbar background, info button, bottom
     * gradient and share button; false hides them all.
     */
    override fun onImageClick(item: IndexItem, visibility: Boolean) {
        if (visibility) {
            toolbar.background = resources.getDrawable(R.drawable.top_bar)
            info_btn.visibility = View.VISIBLE
            bottomGradient.visibility = View.VISIBLE
            btnShare.visibility = View.VISIBLE
        } else {
            info_btn.visibility = View.GONE
            toolbar.background = null
            bottomGradient.visibility = View.GONE
            btnShare.visibility = View.GONE
        }
    }

    override fun onVideoClick(item: IndexItem) {
        try {
            var uri: Uri? = null
            if (item.mediaSourceId != -1L && item.mediaSourceId != 29L) {
                uri = Uri.parse(ShareOperation.url(item.sourceUrl))
            } else {
                uri = FileProvider.getUriForFile(this, this.applicationContext.packageName + ".share", File(item.sourceUrl.replace("file:/", "")))
            }

            val intent = Intent(android.content.Intent.ACTION_VIEW, uri)
            intent.setDataAndType(uri, "video/*")
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Read access is granted to every activity that resolves, because the chooser's
            // eventual target is not known in advance.
            val resInfoList = packageManager
                    .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)

            for (resolveInfo in resInfoList) {
                val packageName = resolveInfo.activityInfo.packageName
                grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            startActivity(Intent.createChooser(intent, resources.getText(R.string.play_video)))

        } catch (e: Exception) {
            e.printStackTrace()
        }


    }

    /**
     * Re-evaluates which menu buttons fit the current item before opening. The share button stays
     * hidden until onMenuItem restores it.
     */
    private fun onShareClick() {
        btnShare.visibility = View.GONE
        enableShareMenuItems()
        shareMenu.show()
    }

    /**
     * Makes the visible item the only entry in DataManager's image list, then adds the device list
     * over root_layout under the tag that onBackPressed looks for.
     */
    private fun onPlayHDMIClick() {
        val indexItem = visibleIndexItem
        if (indexItem == null) {
            Toast.makeText(this, getString(R.string.error_play_to_hdmi_no_item), Toast.LENGTH_SHORT).show()
        } else {
            DataManager.clearListImage()
            DataManager.addImagePrinter(indexItem)
            supportFragmentManager
                    .beginTransaction()
                    .add(R.id.root_layout, DeviceListFragment(), "DeviceListFragment")
                    .commit()
        }


    }

    /**
     * Uses the same list reset as onPlayHDMIClick but starts device discovery instead of showing
     * the fragment. It runs on every page selection, and with no item it shows the error toast.
     */
    private fun checkPlayHDMI() {
        val indexItem = visibleIndexItem
        if (indexItem == null) {
            Toast.makeText(this, getString(R.string.error_play_to_hdmi_no_item), Toast.LENGTH_SHORT).show()
        } else {
            DataManager.clearListImage()
            DataManager.addImagePrinter(indexItem)
            viewModel.startDevices()
        }


    }

    /**
     * Restores the share button first. Size items reset the percent text and map to action types:
     * SMALL is 1, MEDIUM is 2, ACTUAL is 0.
     */
    override fun onMenuItem(item: ShareMenuItem) {
        btnShare.visibility = View.VISIBLE

        when (item) {

            ShareMenuItem.DELETE -> onDelete()
            ShareMenuItem.ORDER -> onPrinter()
            ShareMenuItem.TRANSFER -> transferPhotos()
            ShareMenuItem.SHARE -> defaultShareDialog()
            ShareMenuItem.SIZE_SMALL -> {
                file_conversion_percent.text = "0%"
                sizeSelectionDialoge(1)
            }
            ShareMenuItem.SIZE_MEDIUM -> {
                file_conversion_percent.text = "0%"
                sizeSelectionDialoge(2)
            }
            ShareMenuItem.SIZE_ACTUAL -> {
                file_conversion_percent.text = "0%"
                sizeSelectionDialoge(0)
            }
            ShareMenuItem.SAVE -> saveToDevice()

            ShareMenuItem.SHARED_LINK -> {
                createSharedLink()
            }

            ShareMenuItem.SD_CARD_COPY -> copySdCard()

            else -> {
            }
        }
    }


    /**
     * The file to copy is passed through SdCardCopyActivity's static DataHolder rather than the
     * intent. The result comes back to onActivityResult.
     */
    private fun copySdCard() {
        val listCopies = ArrayList<ShoeboxFileData>(1)
        listCopies.add(CopyHolder.fileForCopy)
        SdCardCopyActivity.DataHolder.setData(listCopies)
        startActivityForResult(Intent(this, SdCardCopyActivity::class.java), 57005)
    }

    /**
     * Re-reads the current page, shows loading, and creates the link on the io scheduler. A
     * response without isSuccess, or an error, only clears the indicator.
     */
    private fun createSharedLink() {
        visibleIndexItem = adapter.getItem(vpImages!!.currentItem)
        if (visibleIndexItem == null) {
            return
        }

        loading(true)

        val list = ArrayList<IndexItem>(1)
        val task = CreateSharedLink()
        visibleIndexItem?.let { list.add(it) }
        task.create(list)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { createSharedLinkResponse ->
                            loading(false)
                            if (createSharedLinkResponse.isSuccess) {
                                Timber.d("CreateSharedLink %s", createSharedLinkResponse.url.toString())
                                showSharedLinkResultDialog(createSharedLinkResponse.url)
                            }
                        }
                ) { throwable -> loading(false) }

    }

    /**
     * Copy puts the link on the clipboard, Share sends it as text through a chooser, and Cancel
     * closes. Each button closes the dialog through the dialog field.
     */
    private fun showSharedLinkResultDialog(link: String) {
        val builder = AlertDialog.Builder(this)
        val view = View.inflate(this, R.layout.shared_dialog_layout, null)
        view.findViewById<View>(R.id.tv_notification).visibility = View.GONE
        (view.findViewById<View>(R.id.et_link) as TextView).text = link
        view.findViewById<View>(R.id.btn_copy_link).setOnClickListener {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("shared link", link)
            if (clip != null) {
                clipboard.setPrimaryClip(clip)
            }
            dialog!!.dismiss()
        }

        view.findViewById<View>(R.id.btn_share_link).setOnClickListener {
            dialog!!.dismiss()
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/html"
                putExtra(Intent.EXTRA_TEXT,link)
            }
            startActivity(Intent.createChooser(shareIntent, "Share using"))

        }

        view.findViewById<View>(R.id.btn_cancel).setOnClickListener { dialog!!.dismiss() }

        builder.setView(view).setCancelable(false)

        dialog = builder.create()
        // The window background is made transparent, so only the inflated layout is drawn.
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog!!.show()
    }

    /**
     * After confirmation, the file at sourceUrl, without "file:/", is deleted. On success the path
     * is rescanned and the pager moves on; on failure an error dialog is shown. The position is
     * read when Yes is pressed.
     */
    private fun onDelete() {
        val indexItem = visibleIndexItem
        if (indexItem != null) {
            val messageResId = if (indexItem.isVideo) R.string.delete_video_comfirm else R.string.delete_image_comfirm
            Helper.showMessageDialog(this@SingleImageActivity,
                    getString(R.string.app_name),
                    getString(messageResId),
                    "Yes",
                    "No",
                    DialogInterface.OnClickListener { _, _ ->
                        val position = vpImages.currentItem
                        val file = File(indexItem.sourceUrl.replace("file:/", ""))
                        if (file.delete()) {
                            notifyDeleteBroadCast(file.toString())
                            onDeletedImage(indexItem, position)
                        } else {
                            onUnableToDelete()
                        }
                    },
                    null)
        }
    }

    /**
     * Shown when File.delete returns false in onDelete.
     */
    fun onUnableToDelete() {
        Helper.showMessageDialog(this@SingleImageActivity,
                null,
                "Unable to delete item",
                "Ok",
                null,
                DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() },
                null)
    }

    /**
     * Rescans the path so the media store can update its entry for the file. The completion
     * callback does nothing.
     */
    fun notifyDeleteBroadCast(path: String) {
        MediaScannerConnection.scanFile(this@SingleImageActivity, arrayOf<String>(path), null,
                MediaScannerConnection.OnScanCompletedListener { _, _ -> })
    }

    /**
     * Deleting the item on the last page (position >= count - 1) leaves the screen. Otherwise the
     * id is stored and the pager animates to the next page. With 10 items, deleting at 9 exits;
     * deleting at 4 moves to 5 and removes the id once the pager is idle.
     */
    fun onDeletedImage(item: IndexItem?, position: Int) {

        if (position >= adapter.count - 1) {
            onBackHome()
        } else {
            deleteSourceId = item!!.id
            Timber.d("onDeletedImage1 %d - %d - %d", deleteSourceId, vpImages!!.currentItem, position)
            vpImages!!.setCurrentItem(position + 1, true)
        }
    }

    /**
     * Builds a print asset from the thumbnail URL: http and https become URL assets of type JPEG,
     * and anything else becomes a path without "file:/". Either failure leaves the asset list
     * empty, and fullJourney still runs. A null visibleIndexItem throws.
     */
    private fun onPrinter() {
        val item = visibleIndexItem
        val printerUrl = ShareOperation.url(item!!.thumbnailUrl)
        if (printerUrl == null || printerUrl.isEmpty()) {
            return
        }
        val assetArrayList = ArrayList<Asset>()

        if (printerUrl.startsWith("https://") || printerUrl.startsWith("http://")) {
            try {
                assetArrayList.add(Asset(URL(printerUrl), Asset.MIMEType.JPEG))
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            }

        } else {
            try {
                assetArrayList.add(Asset(printerUrl.replace("file:/", "")))
            } catch (e: IllegalArgumentException) {
            }

        }

        BannerConfigs.clickOnBanner(this)

        fullJourney(assetArrayList)

    }

    /**
     * Stops if configureSDK returns null. Otherwise it records the item and assets in DataManager
     * before starting the shopping flow with MySDKCustomiser.
     */
    private fun fullJourney(assetArrayList: ArrayList<Asset>) {
        val kiteSDK = configureSDK() ?: return

        DataManager.addImageSingerPrinter(visibleIndexItem)
        DataManager.setCheckPrinter()
        DataManager.addAllOldAsset(assetArrayList)

        DataManager.setCheckSingerPrinter(true)
        kiteSDK.setCustomiser(MySDKCustomiser::class.java)
                .startShopping(this, assetArrayList)

    }

    /**
     * Reads the API key from the id_printer resource and gets the SDK instance for the LIVE
     * environment.
     */
    private fun configureSDK(): KiteSDK? {
        val sKiteApiKey = resources.getString(R.string.id_printer)

        val environment = KiteSDK.DefaultEnvironment.LIVE // Change this value to switch between LIVE and TEST environments.

        val kiteSDK = KiteSDK.getInstance(this@SingleImageActivity, sKiteApiKey, environment)

        return kiteSDK

    }

    /**
     * Koin delegate, resolved on first access. That first access comes in onCreate, when the view
     * model is bound to the layout.
     */
    private val viewModel: DeviceListViewModel by viewModel()


    /**
     * Refused while the offload service runs. Otherwise the visible item becomes the only entry in
     * DataManager's list, and the transfer screen opens in SELECTED_PHOTO mode.
     */
    private fun transferPhotos() {
        if (isServiceRunning(this, NewOffloadPhotosService::class.java)) {
            AlertDialog.Builder(this)
                    .setMessage(R.string.already_transfer_progress)
                    .setPositiveButton(R.string.done, null)
                    .setCancelable(true)
                    .show()

        } else {
            val indexItem = visibleIndexItem
            if (indexItem == null) {
                Toast.makeText(this, getString(R.string.error_transfer_photo_no_item), Toast.LENGTH_SHORT).show()
            } else {
                val intent = Intent(this, TransferPhotoActivity::class.java)
                DataManager.getListImagePrinter().clear()
                DataManager.addImagePrinter(indexItem)
                intent.putExtra("transferPhotoMode", TransferPhotoActivity.TransferPhotoMode.SELECTED_PHOTO)
                startActivity(intent)

            }


        }


    }

    /**
     * Shows the collected share targets in a three-column grid. Picking one stores its component,
     * closes the dialog and reopens the menu in size mode, so the next menu choice runs
     * sizeSelectionDialoge.
     */
    private fun defaultShareDialog() {
        val builder = AlertDialog.Builder(this)
        val view = View.inflate(this, R.layout.default_share_list_item, null)

        builder.setView(view)

        val dialog = builder.create()
        dialog.show()

        val photoRecyclerView = view.findViewById<RecyclerView>(R.id.activity_main_recycler)
        photoRecyclerView.setHasFixedSize(true)
        val layoutManager = GridLayoutManager(getApplicationContext(), 3)
        photoRecyclerView.layoutManager = layoutManager
        val adapter = BaseShareDataListAdapter(getApplicationContext(), activities.toTypedArray(), BaseShareDataListAdapter.OnItemClickListener { item ->
            selectedPackageName = item.activityInfo.packageName
            selectedName = item.activityInfo.name
            dialog.dismiss()
            shareMenu.setSizeMode()
            shareMenu.show()
        })
        photoRecyclerView.adapter = adapter

    }

    /**
     * Resets the menu mode, then adjusts it per item. With no item, even from the adapter, it
     * returns after the base setup. Videos lose printing. Remote items, those not -1, get Save and
     * Shared Link but no Transfer. Local items get Delete and Transfer and become the only entry
     * in DataManager's image list.
     */
    private fun enableShareMenuItems() {
        if (sdCardMode) {
            shareMenu!!.setSdCardMode()
        } else {
            shareMenu!!.setNormalMode()
        }

        shareMenu!!.showPrintButton()
        shareMenu!!.hideEditButton()

        if (visibleIndexItem == null) {
            visibleIndexItem = adapter.getItem(vpImages!!.currentItem)
            if (visibleIndexItem == null) {
                return
            }
        }

        if (visibleIndexItem!!.isVideo) {
            shareMenu!!.hidePrintButton()
        }
        if (visibleIndexItem!!.mediaSourceId != -1L) {
            shareMenu!!.hideTransferButton()
            shareMenu!!.showSaveDeviceButton()
        } else {
            shareMenu!!.hideSaveDeviceButton()
            shareMenu!!.showDeleteButton()
            shareMenu!!.showTransferButton()
            DataManager.clearListImage()
            DataManager.addImagePrinter(visibleIndexItem!!)
        }

        //Show/Hide shared link button
        if (visibleIndexItem!!.mediaSourceId == -1L) {
            shareMenu!!.hideSharedLinkButton()
        } else {
            shareMenu!!.showSharedLinkButton()
        }


        shareMenu.hidePlaySlideshowButton()

    }

    /**
     * Keeps the first activity of each package, comparing package names without regard to case. A
     * package with two image share targets adds only the one listed first.
     */
    private fun getListOfSharingSource() {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "image/*"
        val resInfo = packageManager.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY)
        for (i in resInfo.indices) {
            var addActivity = true
            for (j in activities.indices) {
                if (activities[j].activityInfo.packageName.equals(resInfo[i].activityInfo.packageName, ignoreCase = true)) {
                    addActivity = false
                }
            }
            if (addActivity) {
                activities.add(resInfo[i])

            }
        }
    }

    // Prepares the visible item in the chosen size (0 actual, 1 small, 2 medium) and shares it
    private fun sizeSelectionDialoge(actionType: Int) {
        // Shows the progress overlay at "1/1" and resets the counters, ShareOperation's static
        // progress and the Uri list. removeFile empties the temp folder before new copies are
        // written into it.
        progress_dialog_layout.visibility = View.VISIBLE
        file_count.text = "1/1"
        totalMediaShare = 0
        loadedMediaShare = 0
        loadAllMediaShare = false
        ShareOperation.total = 0
        ShareOperation.totalFileSize = 0
        ShareOperation.fileDownloadingPercent = 0
        uris!!.clear()
        removeFile()
        val indexItem = visibleIndexItem!!

        // Nothing is shared when the thumbnail URL resolves to null or empty.
        var shareImageUrl = ShareOperation.url(indexItem.thumbnailUrl)
        if (shareImageUrl != null && !shareImageUrl.isEmpty()) {
            // Remote items are downloaded through shareSelectedImage. Videos use sourceUrl, small
            // images the thumbnail, and other sizes sourceUrl. A null mime type becomes an empty
            // string, because shareSelectedImage takes a non-null String.
            if (indexItem.mediaSourceId != -1L) {
                totalMediaShare++
                if (indexItem.mimeType == null) {
                    indexItem.setMimeType("")
                }

                if (indexItem.isVideo) {
                    if (indexItem.sourceUrl != null) {
                        shareImageUrl = ShareOperation.url(indexItem.sourceUrl)
                    }
                    shareSelectedImage(shareImageUrl, indexItem.isVideo, indexItem.mimeType, actionType)
                } else {
                    if (actionType == 1) {
                        if (indexItem.thumbnailUrl != null) {
                            shareImageUrl = ShareOperation.url(indexItem.thumbnailUrl)
                        }
                        shareSelectedImage(shareImageUrl, indexItem.isVideo, indexItem.mimeType, actionType)
                    } else {
                        if (indexItem.sourceUrl != null) {
                            shareImageUrl = ShareOperation.url(indexItem.sourceUrl)
                        }
                        shareSelectedImage(shareImageUrl, indexItem.isVideo, indexItem.mimeType, actionType)
                    }
                }

            } else {
                // Local videos at small and medium size are compressed into the temp folder under
                // their original file name at a bit rate of 1920 * 1080 = 2,073,600. Small uses a
                // resize factor of 0.9 and medium 1.0. The output is then scanned to obtain the
                // Uri.
                if (indexItem.isVideo) {
                    totalMediaShare++
                    if (actionType == 1) {
                        val initialVideoFile = File(indexItem.sourceUrl.replace("file:/", ""))

                        GiraffeCompressor.create()
                                .input(indexItem.sourceUrl.replace("file:/", ""))
                                .output("${Environment.getExternalStorageDirectory().path}/kwiltTempFolder/${initialVideoFile.getName()}")
                                .bitRate(1920 * 1080)
                                .resizeFactor(0.9f)
                                .ready()
                                .observeOn(AndroidSchedulers.mainThread()) //result in ui thread
                                .subscribe(object : Subscriber<GiraffeCompressor.Result>() {
                                    override fun onCompleted() {}

                                    override fun onError(e: Throwable) {
                                        loading(false)
                                        e.printStackTrace()
                                    }

                                    override fun onNext(result: GiraffeCompressor.Result) {
                                        MediaScannerConnection.scanFile(this@SingleImageActivity, arrayOf(File(result.output).toString()), null) { _, uri ->
                                            loadedMediaCallback(uri)
                                        }
                                    }
                                })

                    } else if (actionType == 2) {
                        val initialVideoFile = File(indexItem.sourceUrl.replace("file:/", ""))

                        GiraffeCompressor.create()
                                .input(indexItem.sourceUrl.replace("file:/", ""))
                                .output("${Environment.getExternalStorageDirectory().path}/kwiltTempFolder/${initialVideoFile.getName()}")
                                .bitRate(1920 * 1080)
                                .resizeFactor(1.0f)
                                .ready()
                                .observeOn(AndroidSchedulers.mainThread()) //result in ui thread
                                .subscribe(object : Subscriber<GiraffeCompressor.Result>() {
                                    override fun onCompleted() {}

                                    override fun onError(e: Throwable) {
                                        loading(false)
                                        e.printStackTrace()
                                    }

                                    override fun onNext(result: GiraffeCompressor.Result) {
                                        MediaScannerConnection.scanFile(this@SingleImageActivity, arrayOf(File(result.output).toString()), null) { _, uri ->
                                            loadedMediaCallback(uri)
                                        }
                                    }
                                })
                    } else {
                        // Actual size shares the original video file, scanned to obtain a content
                        // Uri.
                        val initialVideoFile = File(indexItem.sourceUrl.replace("file:/", ""))
                        MediaScannerConnection.scanFile(this, arrayOf(initialVideoFile.toString()), null) { _, uri ->
                            loadedMediaCallback(uri)
                        }
                    }

                } else {
                    if (actionType == 1) {
                        val file = File(shareImageUrl.replace("file:/", ""))
                        try {
                            // Small images are limited to 400x400 at quality 30 and medium ones to
                            // 1000x1000 at quality 60. Both are written into kwiltTempFolder,
                            // which removeFile empties before the next share.
                            val compressedImageFile = Compressor(this)
                                    .setMaxWidth(400)
                                    .setMaxHeight(400)
                                    .setQuality(30)
                                    .setDestinationDirectoryPath("${Environment.getExternalStorageDirectory().path}/kwiltTempFolder")
                                    .compressToFile(file)
                            loadedMediaCallback(getImageContentUri(this, compressedImageFile))
                        } catch (e: IOException) {
                            e.printStackTrace()
                            cancelProgressView()
                            Toast.makeText(this, R.string.problem_when_share, Toast.LENGTH_SHORT).show()
                        }

                    } else if (actionType == 2) {
                        val file = File(shareImageUrl.replace("file:/", ""))

                        try {
                            val compressedImageFile = Compressor(this)
                                    .setMaxWidth(1000)
                                    .setMaxHeight(1000)
                                    .setQuality(60)
                                    .setDestinationDirectoryPath("${Environment.getExternalStorageDirectory().path}/kwiltTempFolder")
                                    .compressToFile(file)
                            loadedMediaCallback(getImageContentUri(this, compressedImageFile))
                        } catch (e: IOException) {
                            e.printStackTrace()
                            cancelProgressView()
                            Toast.makeText(this, R.string.problem_when_share, Toast.LENGTH_SHORT).show()
                        }

                    } else {
                        // Actual-size local images are shared directly through a FileProvider Uri,
                        // without copying.
                        val uri = FileProvider.getUriForFile(this, packageName + ".share", File(shareImageUrl.replace("file:/", "")))
                        loadedMediaCallback(uri)
                    }

                }

            }
            // Image paths above deliver their Uri synchronously, so loading can be cleared here.
            // Compressed videos and downloads clear it later, in loadedMediaCallback.
            loadAllMediaShare = true
            if (!hasRemotePhotos && uris!!.size > 0) {
                loading(false)
            }
        }


    }

    /**
     * On the io scheduler, ShareOperation.saveImageFile writes the download under
     * "kwilt_shared_image", the current epoch milliseconds and ".jpg", reporting into the percent
     * view. A null Uri emits nothing. An exception shows the problem dialog on the UI thread.
     */
    private fun shareSelectedImage(shareImageUrl: String, isVideo: Boolean, mimeType: String, actionType: Int) {
        Observable.create({ emitter: Emitter<Any> ->
            try {
                val fileName = String.format("kwilt_shared_image%s.jpg", Date().time)
                val uri = ShareOperation.saveImageFile(this, fileName, shareImageUrl, null, isVideo, mimeType, actionType, file_conversion_percent)
                if (uri != null) {
                    emitter.onNext(uri)
                }
            } catch (e: Exception) {
                runOnUiThread {
                    loading(false)
                    AlertDialog.Builder(this)
                            .setMessage(R.string.problem_when_share)
                            .setPositiveButton(R.string.done, null)
                            .setCancelable(true)
                            .show()
                }
                e.printStackTrace()
            }
        }, Emitter.BackpressureMode.BUFFER)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    loadedMediaCallback(result as Uri)
                }, { throwable -> throwable.printStackTrace() })

    }

    /**
     * A null Uri is ignored. It can be called from io or media scanner threads, so UI work goes
     * through runOnUiThread. Each call hides loading and sends, which for a single item yields one
     * intent with one Uri.
     */
    fun loadedMediaCallback(uri: Uri?) {
        if (uri != null) {
            uris!!.add(uri)
            runOnUiThread({
                file_count.text = "1/1"
            })

            loadedMediaShare++

            runOnUiThread({
                loading(false)
                sharePhotosIntent()
            })

        }
    }

    /**
     * Sets the view model's showLoading flag.
     */
    fun loading(isLoading: Boolean) {

        viewModel!!.showLoading.set(isLoading)
    }

    private fun sharePhotosIntent() {
        progress_dialog_layout.visibility = View.GONE

        val intent = Intent()
        intent.action = Intent.ACTION_SEND_MULTIPLE
        intent.setClassName(selectedPackageName, selectedName)
        intent.type = "*/*"
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)

        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        startActivity(Intent.createChooser(intent, getString(R.string.share_chooser_title)))

        // Temporary copies are kept until the next share starts.
    }

    /**
     * Deletes only the direct children of the temp folder. A folder that is missing, or is not a
     * directory, is left alone.
     */
    private fun removeFile() {
        val directory = File("${Environment.getExternalStorageDirectory().path}/kwiltTempFolder")
        if (directory.isDirectory) {
            val children = directory.list()
            if (children != null) {
                for (child in children)
                    File(directory, child).delete()
            }
        }
    }



    /**
     * Looks up the MediaStore image whose DATA column equals the absolute path; id 42, for
     * example, gives the external content Uri with "/42" appended. Otherwise an existing file is
     * inserted as a new row, whose Uri is returned, and a missing file returns null, which
     * loadedMediaCallback ignores.
     */
    private fun getImageContentUri(context: Context, imageFile: File): Uri? {
        val filePath = imageFile.absolutePath
        val cursor = context.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media._ID), MediaStore.Images.Media.DATA + "=? ",
                arrayOf(filePath), null)
        if (cursor != null && cursor.moveToFirst()) {
            val id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID))
            cursor.close()
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.toString(id))
        } else {
            cursor?.close()
            if (imageFile.exists()) {
                val values = ContentValues()
                values.put(MediaStore.Images.Media.DATA, filePath)
                return context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            } else {
                return null
            }
        }
    }

    /**
     * Refused while the offload service runs. It re-reads the current page, shows an error for an
     * empty URL, and saves only remote items; for local items nothing happens.
     */
    private fun saveToDevice() {
        if (isServiceRunning(this, NewOffloadPhotosService::class.java)) {
            AlertDialog.Builder(this)
                    .setMessage(R.string.already_transfer_progress)
                    .setPositiveButton(R.string.done, null)
                    .setCancelable(true)
                    .show()
            return

        }

        visibleIndexItem = adapter.getItem(vpImages!!.currentItem)


        if (visibleIndexItem != null) {

            var shareImageUrl = visibleIndexItem!!.sourceUrl
            shareImageUrl = ShareOperation.url(shareImageUrl)
            if (TextUtils.isEmpty(shareImageUrl)) {
                saveError()
                return
            }
            if (visibleIndexItem!!.mediaSourceId != -1L) {
                hasRemotePhotos = true
                totalMediaShare++
                saveImage(shareImageUrl, visibleIndexItem!!.isVideo, visibleIndexItem!!.mimeType)
            }
        }
    }

    /**
     * ShareOperation.savefileToCamera runs on the io scheduler. A Uri leads to a success dialog,
     * an exception to saveError, and a null Uri emits nothing.
     */
    private fun saveImage(shareImageUrl: String, isVideo: Boolean, mimeType: String) {
        loading(true)
        Observable.create({ emitter: Emitter<Uri> ->
            try {
                val fileName = String.format("kwilt_shared_image%s.jpg", Date().time)
                val savedUri = ShareOperation.savefileToCamera(this, fileName, shareImageUrl, null, isVideo, mimeType, file_conversion_percent)
                if (savedUri != null) {
                    emitter.onNext(savedUri)
                }
            } catch (e: Exception) {
                loading(false)
                runOnUiThread { saveError() }
            }
        }, Emitter.BackpressureMode.BUFFER)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ savedUri ->
                    loading(false)
                    val message = resources.getString(R.string.transfer_photo_result_successful)
                    showMessageDialog(message, this)
                }
                ) { throwable -> loading(false) }

    }

    /**
     * Cancelable error dialog used by saveToDevice and saveImage.
     */
    private fun saveError() {
        AlertDialog.Builder(this)
                .setMessage(resources.getString(R.string.problem_when_save))
                .setPositiveButton(resources.getString(R.string.done), DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
                .setCancelable(true)
                .create().show()
    }

    /**
     * Hides the overlay without stopping work already started, so a later Uri can still trigger
     * sharePhotosIntent.
     */
    private fun cancelProgressView() {
        progress_dialog_layout.visibility = View.GONE
    }

    /**
     * When opened for an image update and DataManager reports one, any returning activity closes
     * this screen with RESULT_OK before other handling. Request code 325 deletes ShareOperation's
     * file tree.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (isUpdateImage && DataManager.isUpdateImage) {
            setResult(Activity.RESULT_OK)
            finish()
            return
        }

        if (requestCode == 325) {
            val file = ShareOperation.getFile(this)
            deleteRecursive(file)
        }
    }

    /**
     * Children are deleted before their parent, because File.delete fails on a non-empty
     * directory. Each path is rescanned after deletion.
     */
    private fun deleteRecursive(fileOrDirectory: File) {
        if (fileOrDirectory.isDirectory) {
            for (child in fileOrDirectory.listFiles()) {
                deleteRecursive(child)
            }
        }
        fileOrDirectory.delete()
        val path = fileOrDirectory.toString()
        this@SingleImageActivity.notifyDeleteBroadCast(path)
    }

    /**
     * Builds a maps query for the coordinates and pins the intent to the maps app's activity by
     * class name.
     */
    private fun openGoogleMapsApp(latitude: Double, longitude: Double) {
        val uri = "http://maps.google.com/maps?q=loc:$latitude,$longitude"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")
        startActivity(intent)
    }

    override fun onMapClick(latitude: Double, longitude: Double) {
            openGoogleMapsApp(latitude, longitude);
    }

    /**
     * Handles "OffloadPhotosService.Result" broadcasts, ignoring any without extras.
     */
    private val offloadPhotoReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            intent.extras?.let {
                onSuccessOffloadPhotos(intent)
            }
        }
    }

    /**
     * mObjectList is static. startActivity fills it before launching, because the items do not
     * travel in the intent, and onCreate reads it back.
     */
    companion object {

        const val UPDATE_IMAGE_PRINTER = "UPDATE_IMAGE"
        const val HIDE_TAGS_SECTION_KEY = "hide_tags"
        const val CALLED_FROM_SD_CARD_KEY = "sd_card_call"
        var mObjectList: ArrayList<IndexItem> = arrayListOf()




        /**
         * Replaces the shared list's contents, then starts the screen for a result. A non-null
         * options object supplies the shared element transition bundle.
         */
        fun startActivity(context: Activity, mTitle: String, isUpdate: Boolean, layoutPosition: Int, mItemList: List<IndexItem>, requestCode: Int, selectTab: Int, options: ActivityOptionsCompat?, hideTags: Boolean, calledFromSdCard: Boolean) {
            val intent = Intent(context, SingleImageActivity::class.java)
            intent.putExtra("groupingType", selectTab)
            intent.putExtra("TITLE", mTitle)
            intent.putExtra(UPDATE_IMAGE_PRINTER, isUpdate)
            intent.putExtra("selectedImageUrl", layoutPosition)
            intent.putExtra(HIDE_TAGS_SECTION_KEY, hideTags)
            intent.putExtra(CALLED_FROM_SD_CARD_KEY, calledFromSdCard)
            mObjectList.clear()
            mObjectList.addAll(mItemList)

            if (options != null) {
                context.startActivityForResult(intent, requestCode, options.toBundle())
            } else {
                context.startActivityForResult(intent, requestCode)
            }

        }
    }


}
