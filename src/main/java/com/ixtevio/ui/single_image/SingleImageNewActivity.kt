/*
 * A full-screen, swipeable viewer for a list of IndexItems that the launcher hands over through
 * the companion's static list rather than through the Intent. onCreate wires the pager adapter, a
 * pull-to-dismiss layout, a top sheet for list display settings (sort order, column count and
 * enabled photo sources, saved to Preferences on Done) and a share menu. Each share menu action
 * works on visibleIndexItem, the item on screen: share at a chosen size, delete, print, save,
 * transfer to a storage device, create a shared link, or copy to SD card. Offload progress arrives
 * by local broadcast, and the completion dialog is shown at once or held in showDialog until
 * onResume. Leaving returns RESULT_OK with the first and the last viewed pager positions.
 */
package com.ixtevio.ui.single_image

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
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
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityOptionsCompat
import androidx.core.app.SharedElementCallback
import androidx.core.content.FileProvider
import androidx.databinding.DataBindingUtil
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.github.tcking.giraffecompressor.GiraffeCompressor
import com.google.gson.Gson
import com.ixtevio.CustomPrinter.MySDKCustomiser
import com.ixtevio.kwiltkit.Helper.BannerConfigs
import com.ixtevio.kwiltkit.Helper.DataManager
import com.ixtevio.kwiltkit.Helper.Helper
import com.ixtevio.kwiltkit.config.Preferences
import com.ixtevio.kwiltkit.connectivity.ConnectivityChecker
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSource
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSync
import com.ixtevio.kwiltkit.domain.CreateSharedLink
import com.ixtevio.kwiltkit.domain.GetPhotoStreamViewItems
import com.ixtevio.kwiltkit.domain.PhotoStreamItem
import com.ixtevio.kwiltkit.domain.ShoeboxFileData
import com.ixtevio.kwiltkit.domain.TransferAnalytics
import com.ixtevio.kwiltkit.domain.TransferAnalyticsService
import com.ixtevio.kwiltkit.index.IndexItem
import com.ixtevio.kwiltkit.mediasources.MediaSource
import com.ixtevio.kwiltkit.session.SessionManager
import com.ixtevio.kwiltkit.views.HackyViewPager
import com.ixtevio.kwiltkit.views.ShareOperation
import com.ixtevio.kwiltkit.views.styles.ColorSchemeManager
import com.ixtevio.sample.R
import com.ixtevio.sample.R.id
import com.ixtevio.sample.databinding.ActivitySingleImageNewBinding
import com.ixtevio.services.NewOffloadPhotosService
import com.ixtevio.services.OffloadHolder
import com.ixtevio.services.TransferedHolder
import com.ixtevio.ui.base.BaseShareDataListAdapter
import com.ixtevio.ui.main_menu.Activity.PhotoStreamActivity
import com.ixtevio.ui.main_menu.Activity.Shoeboxes.SelectDestinationActivity
import com.ixtevio.ui.main_menu.sdcard.CopyHolder
import com.ixtevio.ui.main_menu.sdcard.SdCardCopyActivity
import com.ixtevio.ui.main_menu.transferpreferences.model.TransferPreferences
import com.ixtevio.ui.play_to_kwilt.DeviceListFragment
import com.ixtevio.ui.play_to_kwilt.DeviceListViewModel
import com.ixtevio.ui.select_source.SourceAdapter
import com.ixtevio.ui.top_sheet.TopSheetBehavior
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

import kotlinx.android.synthetic.main.activity_single_image_new.*

import ly.kite.KiteSDK
import ly.kite.util.Asset

import ooo.oxo.library.widget.PullBackLayout

import org.koin.android.viewmodel.ext.android.viewModel

import rx.Emitter
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers

import timber.log.Timber

/**
 * Serves as its own listener for the pull-back layout, the pager adapter's tap and map callbacks,
 * and the share menu, so those components call straight back into the methods below.
 */
class SingleImageNewActivity : AppCompatActivity(), PullBackLayout.Callback, ImagesPagerAdapter.OnImageTapListner, ShareMenu.OnMenuItemClickListener, ImagesPagerAdapter.OnMapClickListener {

    /**
     * The string constants are Intent extra keys, shared by startActivity and the code that reads
     * the Intent in onCreate.
     */
    companion object {
        const val HIDE_TAGS_SECTION_KEY = "hide_tags"
        const val CALLED_FROM_SD_CARD_KEY = "sd_card_call"
        const val UPDATE_IMAGE_PRINTER = "UPDATE_IMAGE"

        /**
         * Static hand-off list between startActivity and handleSetIntent. Every launch clears and
         * refills it, so it always holds the items of the most recent launch.
         */
        var mObjectList = ArrayList<IndexItem>()

        /**
         * Launches the viewer for a result. layoutPosition is stored under the "selectedImageUrl"
         * key but is an index into objectList: with five items and layoutPosition 2, the pager
         * opens on the third item.
         */
        fun startActivity(context: Activity, mTitle: String, hint: String, isUpdateImage: Boolean, layoutPosition: Int, objectList: List<IndexItem>, requestCode: Int, selectTab: Int, optionsCompat: ActivityOptionsCompat?, hideTagsSection : Boolean, calledFromSdCard: Boolean, isShoebox : Boolean) {
            val intent = Intent(context, SingleImageNewActivity::class.java)
            intent.putExtra("groupingType", selectTab)
            intent.putExtra("TITLE", mTitle)
            intent.putExtra("hint_title", hint)
            intent.putExtra(UPDATE_IMAGE_PRINTER, isUpdateImage)
            intent.putExtra("selectedImageUrl", layoutPosition)
            intent.putExtra(HIDE_TAGS_SECTION_KEY, hideTagsSection)
            intent.putExtra(CALLED_FROM_SD_CARD_KEY, calledFromSdCard)
            intent.putExtra("IS_SHOEBOX", isShoebox)
            // The list is replaced, not appended to, so items from an earlier launch never leak
            // into this one.
            mObjectList.clear()
            mObjectList.addAll(objectList)
            // With an options bundle the launch runs a shared-element transition, which mCallback
            // remaps on the way back.
            if (optionsCompat != null) {
                context.startActivityForResult(intent, requestCode, optionsCompat.toBundle())
            } else {
                context.startActivityForResult(intent, requestCode)
            }
        }
    }

    //1 list togggle
    //Number of Column view
    //sorting name a-z, z-a date latest,oldest
    //Cancel & Done
    private var selectedPosition = 0
    /**
     * When true and DataManager.isUpdateImage is set, any activity result makes this screen finish
     * with RESULT_OK.
     */
    private var isUpdateImage = false
    /**
     * Subscription for the source list in the settings sheet. It is replaced on each reload and
     * unsubscribed in onDestroy.
     */
    private var listMediaSourceSubscription: rx.Subscription? = null
    private var selectTab = 0
    /**
     * Main-thread handler that runs the delayed fallback in supportFinishAfterTransition.
     */
    private val handler = Handler()
    /**
     * Set just before leaving so that mCallback remaps the shared element only on the return
     * transition, not on entry.
     */
    private var mIsReturning: Boolean = false

    /////////// sortby_view

    private var showListView: Boolean = false
    /**
     * Working copies of the sheet settings. They are loaded from Preferences when the sheet
     * expands and written back only by saveSettingView.
     */
    private var numberColumn = 1
    /**
     * One of "az", "za", "nd" or "od", matching spinner positions 0 to 3 in selectSortBy and
     * initViewSetting.
     */
    private var sortBy = "az"
    /**
     * Gates selectSortBy, so spinner events while the sheet is not expanded leave sortBy alone.
     */
    private var isEnableSortBy: Boolean = false
    /**
     * Set in initTopSheet; onBackPressed reads its state, so initTopSheet has to run in onCreate
     * before any back press.
     */
    private lateinit var topSheetBehavior: TopSheetBehavior<View>
    /**
     * Sources tapped in the sheet, keyed by media source id. A second tap on the same source
     * removes it again; on Done each remaining entry has its enabled state flipped.
     */
    private var listPhotoStreamItemSelected = HashMap<Long, PhotoStreamItem>()
    private val adapterSources = SourceAdapter(this, true)
    /**
     * Error handler for getListMediaSource; a failure is only logged and the source grid keeps
     * what it had.
     */
    private val logListMediaSourceError = Action1<Throwable> { error ->
        Timber.e(error, "Error on getting list MediaSource")
    }
    private lateinit var binding: ActivitySingleImageNewBinding
    /**
     * Koin-provided model that runs device discovery, the loading flag and the slideshow icon
     * callbacks.
     */
    private val viewModel: DeviceListViewModel by viewModel()

    ////////////////////////
    private var dialogBuilder: AlertDialog.Builder? = null
    /**
     * The shared-link dialog. Its button handlers dismiss it through this field, so it has to be
     * assigned before show.
     */
    internal var dialog: AlertDialog? = null
    /**
     * Set by saveToDevice. While false, sizeSelectionDialoge clears the loading flag itself once a
     * uri has been collected.
     */
    private var hasRemotePhotos: Boolean = false
    /**
     * Counters reset at the start of each share; loadedMediaCallback raises the loaded count once
     * per uri received.
     */
    private var totalMediaShare: Int = 0
    private var loadedMediaShare: Int = 0
    /**
     * Content uris for the current share, cleared by sizeSelectionDialoge and sent as EXTRA_STREAM
     * by sharePhotosIntent.
     */
    private var uris = ArrayList<Uri?>()
    /**
     * Share targets shown in defaultShareDialog, with at most one ResolveInfo per package name.
     */
    private val activities = ArrayList<ResolveInfo>()
    private var loadAllMediaShare: Boolean = false
    /**
     * Component chosen in defaultShareDialog, used later when the size choice finishes and
     * sharePhotosIntent fires.
     */
    private var selectedPackageName = ""
    private var selectedName = ""
    /**
     * Progress figures copied from each offload broadcast in onSuccessOffloadPhotos.
     */
    private var progress: Float = 0.toFloat()
    private var offloadedFiles: Int = 0
    private var totalFiles: Int = 0
    /**
     * On the return transition, if the user swiped away from the opening page, the mapping is
     * pointed at the current page. Opened at 3 and now on 5, the name becomes item 5's id and the
     * view becomes pvImage inside the page tagged "item5".
     */
    private val mCallback = object : SharedElementCallback() {
        override fun onMapSharedElements(names: MutableList<String>, sharedElements: MutableMap<String, View>?) {
            if (mIsReturning && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val currentPosition = findViewById<HackyViewPager>(id.vpImages).currentItem
                if (selectedPosition != currentPosition) {
                    // Guards the adapter lookup so an empty or shrunken list keeps the default
                    // mapping.
                    if (currentPosition >= 0 && currentPosition < adapter.count) {
                        val newTransitionName = adapter.indexItems?.get(currentPosition)?.id.toString()
                        names.clear()
                        names.add(newTransitionName)
                        // Looks up the page by its "item" + position tag and then its pvImage
                        // child, which becomes the shared element.
                        val newSharedElement = findViewById<HackyViewPager>(id.vpImages).findViewWithTag<View>("item" + currentPosition).findViewById<View>(id.pvImage)
                        sharedElements!!.clear()
                        sharedElements[newTransitionName] = newSharedElement
                    }
                }
            }
        }
    }
    /**
     * Created in initAdapter, which has to run before handleSetIntent and initVPImage, because
     * both use it.
     */
    private lateinit var adapter: ImagesPagerAdapter
    /**
     * Id of a deleted item waiting to be removed from the adapter. 0 means none. It is set by
     * onDeletedImage and consumed when the pager settles.
     */
    private var deleteSourceId: Long = 0
    /**
     * Marks a transfer-complete dialog that is waiting for onResume. Volatile because a broadcast
     * and the lifecycle both touch it.
     */
    @Volatile
    var showDialog: Boolean = false
    /**
     * True between onResume and onPause. onSuccessOffloadPhotos uses it to show the dialog now or
     * defer it.
     */
    @Volatile
    private var isRunning: Boolean = false
    /**
     * Item on the current page. The page listener, createSharedLink, saveToDevice and
     * enableShareMenuItems refresh it, and most menu actions read it.
     */
    private var visibleIndexItem: IndexItem? = null
    /**
     * sdCardMode picks the share menu layout in enableShareMenuItems; isShoebox is also copied
     * into InfoContainer.
     */
    private var sdCardMode: Boolean = false
    private var isShoebox: Boolean = false

    /**
     * Receives offload progress and completion broadcasts. It is registered in registerInterFilter
     * and unregistered in onDestroy; broadcasts without extras are ignored.
     */
    private val offloadPhotoReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.extras != null) {
                onSuccessOffloadPhotos(intent)
            }
        }
    }

    /**
     * Order matters here. Binding comes first so the synthetic views exist, and handleSetIntent
     * loads the items and start position before initVPImage sets the pager's current item.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, ahead of any content being set.
        fadeAnimation(this)
        super.onCreate(savedInstanceState)
        bindingView()
        // Holds the enter transition until the transition framework is told to start it.
        supportPostponeEnterTransition()
        setEnterSharedElementCallback(mCallback)
        // Makes the pull-back layout report drags to onPullStart, onPullCancel and onPullComplete.
        puller.setCallback(this)
        initAdapter()
        setParamsInfoContainer()
        registerInterFilter()
        handleSetIntent()
        initVPImage()
        // getListOfSharingSource runs here and again in initVPImage; its per-package check stops
        // the second run from adding duplicates.
        getListOfSharingSource()
        handleClick()
        handleViewToolbar()
        handleDialogCopy()
        initTopSheet()
        handleShowSlide()
    }

    /**
     * Hands the view model two callbacks that swap the slideshow icon between on and off as
     * playback starts and stops.
     */
    private fun handleShowSlide() {
        viewModel.playSlide = ({
            hdmi_play.setImageResource(R.drawable.func_slideshow_on)
        })

        viewModel.stopSlide = ({
            hdmi_play.setImageResource(R.drawable.func_slideshow_off)
        })
    }

    /**
     * Inflates the layout through data binding and binds the device list model, which the layout
     * reads for its loading state.
     */
    private fun bindingView() {
        binding = DataBindingUtil.setContentView(this, R.layout.activity_single_image_new)
        binding.deviceList = viewModel
    }

    private fun initAdapter() {
        // The hide-tags flag from the launch Intent goes straight to the adapter; it defaults to
        // false when absent.
        adapter = ImagesPagerAdapter(this, intent.getBooleanExtra(HIDE_TAGS_SECTION_KEY, false))
        adapter.setTapListner(this)
        adapter.setMapListener(this)
    }

    /**
     * Resets InfoContainer's static state for this screen (opened container 0, transfer on) and
     * copies in the shoebox flag, so earlier screens' values don't carry over.
     */
    private fun setParamsInfoContainer() {
        InfoContainer.openedContainer = 0
        InfoContainer.transfer = true
        sdCardMode = intent.getBooleanExtra(CALLED_FROM_SD_CARD_KEY, false)
        isShoebox = intent.getBooleanExtra("IS_SHOEBOX", false)
        InfoContainer.isShoebox = isShoebox
    }

    private fun registerInterFilter() {
        // Matches the action broadcast as "OffloadPhotosService.Result" through
        // LocalBroadcastManager, so only in-process senders reach the receiver.
        val intentFilter = IntentFilter("OffloadPhotosService.Result")
        LocalBroadcastManager.getInstance(this).registerReceiver(offloadPhotoReceiver, intentFilter)
    }

    private fun initVPImage() {
        vpImages.adapter = adapter
        val scheme = ColorSchemeManager.getCurrentScheme(this)
        findViewById<HackyViewPager>(id.vpImages).setBackgroundColor(scheme.backgroundColor)
        // Jumps to the start position without animation; selectedPosition was set by
        // handleSetIntent.
        findViewById<HackyViewPager>(id.vpImages).setCurrentItem(selectedPosition, false)
        findViewById<HackyViewPager>(id.vpImages).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(i: Int, v: Float, i2: Int) {

            }

            // Each page change refreshes the adapter and visibleIndexItem, then re-runs
            // checkPlayHDMI so the device list targets the new item.
            override fun onPageSelected(position: Int) {
                adapter.update(position)
                visibleIndexItem = adapter.getItem(position)
                Timber.d("onPageSelected():  position=$position, CollectionID=%d id=%d", visibleIndexItem?.collectionId, visibleIndexItem?.id)
                checkPlayHDMI()
            }

            // A pending delete is applied only once scrolling is idle. After deleting item 42 on
            // page 1, the pager animates to page 2 and item 42 is removed when it settles, so the
            // page isn't pulled out mid-scroll.
            override fun onPageScrollStateChanged(i: Int) {
                if (i == ViewPager.SCROLL_STATE_IDLE && deleteSourceId != 0L) {
                    adapter.removeIndexItem(deleteSourceId)
                    deleteSourceId = 0
                }
            }
        })

        shareMenu.setMenuClickListener(this)
        // Seeds visibleIndexItem before any page event fires, so the menu and checkPlayHDMI have
        // an item from the start.
        visibleIndexItem = adapter.getItem(vpImages.currentItem)
        Timber.d("onCreate():  position=%d, CollectionID=%d id=%d", findViewById<HackyViewPager>(id.vpImages).currentItem, visibleIndexItem?.collectionId, visibleIndexItem?.id)

        checkPlayHDMI()

        shareMenu.setMenuClickListener(this)
        getListOfSharingSource()

        // The offscreen limit is raised to 2 only after 2000 ms; until then the pager keeps its
        // default limit.
        shareMenu.postDelayed({ vpImages.offscreenPageLimit = 2 }, 2000)
        shareMenu.setMenuClickListener(this)
    }

    /**
     * Runs only when the static list has items. The position comes from the Intent and is
     * range-checked: with 5 items and position 7 a warning is logged and visibleIndexItem stays
     * unset.
     */
    private fun handleSetIntent() {
        if (!mObjectList.isEmpty()) {
            selectedPosition = intent.getIntExtra("selectedImageUrl", 0)
            isUpdateImage = intent.getBooleanExtra(UPDATE_IMAGE_PRINTER, false)
            adapter.setIndexItems(mObjectList, selectedPosition)
            selectTab = intent.getIntExtra("groupingType", 0)

            if (selectedPosition < 0 || selectedPosition >= adapter.count) {
                Timber.w("handleSetIntent():  selectedPosition is out of bounds.  selectedPosition=%d, count=%d", selectedPosition, adapter.count)
            } else {
                visibleIndexItem = adapter.getItem(selectedPosition)
            }
        }
    }

    /**
     * The toolbar and the info panel each have their own play and info buttons, wired to the same
     * handlers.
     */
    private fun handleClick() {
        hdmi_play.setOnClickListener { onPlayHDMIClick() }
        info_btn.setOnClickListener { toggleInfo() }
        btnShare.setOnClickListener { onShareClick() }
        button_cancel_progress.setOnClickListener { cancelProgressView() }
        info_btn_hide.setOnClickListener { toggleInfo() }
        info_hdmi_play.setOnClickListener { onPlayHDMIClick() }
    }

    /**
     * Greys out and disables the info and play buttons while the settings sheet is open; passing
     * false restores them.
     */
    private fun disableButtonsToolbar(isDisable: Boolean) {
        info_btn.isEnabled = !isDisable
        hdmi_play.isEnabled = !isDisable
        info_btn.setImageResource(if (isDisable) R.drawable.ic_info_disable else R.drawable.ic_info)
        hdmi_play.setImageResource(if (isDisable) R.drawable.ic_play_video_disable else R.drawable.func_slideshow_off)
    }

    /**
     * Dragging hides the bottom overlay. The first EXPANDED event loads settings, with
     * isEnableSortBy guarding against reloading on repeats. Collapsing without Done discards
     * edits, because the next expansion reloads from Preferences.
     */
    private fun initTopSheet() {
        topSheetBehavior = TopSheetBehavior.from(top_sheet)
        topSheetBehavior.setTopSheetCallback(object : TopSheetBehavior.TopSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                when (newState) {
                    TopSheetBehavior.STATE_DRAGGING -> layout_bottom_setting_view.visibility = View.INVISIBLE
                    TopSheetBehavior.STATE_EXPANDED -> {
                        if (!isEnableSortBy) {
                            isEnableSortBy = true
                            initViewSetting()
                        }
                        layout_bottom_setting_view.visibility = View.VISIBLE
                    }
                    TopSheetBehavior.STATE_COLLAPSED -> {
                        isEnableSortBy = false
                        disableButtonsToolbar(false)
                    }
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {

            }
        })
        // The sheet's controls are built once here; only their checked states change later.
        initSpinnerSortby()
        initListResource()
        handleGroupCheckbox()
        handleClickButtons()
    }

    //sort by
    private fun initSpinnerSortby() {
        // The entry order must match the codes in selectSortBy and initViewSetting: A to Z, Z to
        // A, newest, oldest.
        val cities = ArrayList<String>()
        cities.add(resources.getString(R.string.sort_by_az))
        cities.add(resources.getString(R.string.sort_by_za))
        cities.add(resources.getString(R.string.sort_by_newest_day))
        cities.add(resources.getString(R.string.sort_by_oldest_day))
        // Creating adapter for spinner
        val dataAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, cities)
        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        // attaching data adapter to spinner
        sp_sort_by.adapter = dataAdapter
        sp_sort_by.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Forwards the spinner position; selectSortBy ignores it unless the sheet is expanded.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                selectSortBy(position)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
    }

    private fun initListResource() {
        // Sources appear in a two-column grid.
        val manager = GridLayoutManager(this, 2)
        // Tapping a source toggles its id in listPhotoStreamItemSelected, so an even number of
        // taps leaves that source unchanged on Done.
        adapterSources.setOnItemClickedListener(object : SourceAdapter.OnItemClicked { override fun onItemClicked(item: PhotoStreamItem, position: Int) {
            val id = item.mediaSource.id
            if (listPhotoStreamItemSelected[id] != null) {
                listPhotoStreamItemSelected.remove(id)
            } else {
                listPhotoStreamItemSelected[id] = item
            }
        } })
        rv_sources.adapter = adapterSources
        rv_sources.layoutManager = manager
    }

    /**
     * Each row sets one display option; only the column count runs 1 to 5.
     */
    private fun handleGroupCheckbox() {
        layout_rb_list_view.setOnClickListener { checkListView(true) }
        layout_rb_thumbnails_view.setOnClickListener { checkListView(false) }
        layout_rb_column_1.setOnClickListener { checkNumberColumns(1) }
        layout_rb_column_2.setOnClickListener { checkNumberColumns(2) }
        layout_rb_column_3.setOnClickListener { checkNumberColumns(3) }
        layout_rb_column_4.setOnClickListener { checkNumberColumns(4) }
        layout_rb_column_5.setOnClickListener { checkNumberColumns(5) }
    }

    private fun handleClickButtons() {
        // Done saves first and then collapses, so the collapse callback runs with the new values
        // already stored.
        btn_done_setting_view.setOnClickListener {
            saveSettingView()
            topSheetBehavior.state = TopSheetBehavior.STATE_COLLAPSED
        }
        // Tapping the overlay below the sheet collapses it without saving.
        layout_bottom_setting_view.setOnClickListener { topSheetBehavior.state = TopSheetBehavior.STATE_COLLAPSED }
        btn_add_new_source.setOnClickListener {
            val intent = Intent(this, PhotoStreamActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Writes the working values to Preferences, then flips each tapped source against its current
     * checked state. Local sources are toggled with a Context and remote ones without.
     */
    private fun saveSettingView() {
        Preferences.getInstance().sortBy = sortBy
        Preferences.getInstance().setColumnsNumber(numberColumn)
        Preferences.getInstance().showListView = showListView
        for (key in listPhotoStreamItemSelected.keys) {
            val photoStreamItem = listPhotoStreamItemSelected[key]
            if (photoStreamItem != null) {
                if (photoStreamItem.isLocalSource) {
                    photoStreamItem.enableLocalPhotoStream(this, !photoStreamItem.isChecked(this))
                } else {
                    photoStreamItem.enableRemotePhotoStream(!photoStreamItem.isChecked(this))
                }
            }
        }
        // Cleared so the same toggles aren't applied twice on a later Done.
        listPhotoStreamItemSelected.clear()
    }

    /**
     * Maps spinner positions 0 to 3 to sort codes; any other position leaves sortBy unchanged.
     */
    private fun selectSortBy(position: Int) {
        if (isEnableSortBy) {
            when (position) {
                0 -> sortBy = "az"
                1 -> sortBy = "za"
                2 -> sortBy = "nd"
                3 -> sortBy = "od"
            }
        }
    }

    /**
     * The column count row shows only in thumbnail mode: passing true hides both the column title
     * and the column options.
     */
    private fun showListColumn(isShow: Boolean) {
        txt_title_number_column.visibility = if (isShow) View.GONE else View.VISIBLE
        layout_number_of_column.visibility = if (!isShow) View.VISIBLE else View.GONE
    }

    /**
     * Disables the toolbar, reloads the working values from Preferences, drops pending toggles and
     * repaints every control. An unknown stored sort code leaves the spinner where it was.
     */
    private fun initViewSetting() {
        disableButtonsToolbar(true)
        showListView = Preferences.getInstance().showListView
        numberColumn = Preferences.getInstance().columnNumber
        sortBy = Preferences.getInstance().sortBy
        listPhotoStreamItemSelected.clear()
        //init view
        showListColumn(showListView)
        checkListView(Preferences.getInstance().showListView)
        checkNumberColumns(Preferences.getInstance().columnNumber)

        when (Preferences.getInstance().sortBy) {
            "az" -> sp_sort_by.setSelection(0)
            "za" -> sp_sort_by.setSelection(1)
            "nd" -> sp_sort_by.setSelection(2)
            "od" -> sp_sort_by.setSelection(3)
        }

        // Reloads the source grid each time the sheet is opened.
        getListMediaSource()

    }

    /**
     * Fetches the photo stream items through GetPhotoStreamViewItems().execute(true, 0), filters
     * them with MediaSourceListFilter and loads them on a background thread. The adapter's
     * selection is cleared before the new list is set on the main thread.
     */
    private fun getListMediaSource() {
        listMediaSourceSubscription = GetPhotoStreamViewItems().execute(true, 0).map(MediaSourceListFilter).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(Action1 { list ->
            adapterSources.selectedItems.clear()
            adapterSources.setItems(list)
        }, logListMediaSourceError)
    }

    /**
     * Paints the list and thumbnail options as a mutually exclusive pair and shows or hides the
     * column options to match.
     */
    private fun checkListView(isChecked: Boolean) {
        showListView = isChecked
        showListColumn(showListView)
        iv_check_list_view.setImageResource(if (isChecked) R.drawable.ic_checkbox_on else R.drawable.ic_check_off)
        iv_check_thumbnails_view.setImageResource(if (isChecked) R.drawable.ic_check_off else R.drawable.ic_checkbox_on)
        txt_check_list_view.setTextColor(resources.getColor(if (isChecked) R.color.color_white else R.color.color_text_gray))
        txt_check_thumbnail_view.setTextColor(resources.getColor(if (isChecked) R.color.color_text_gray else R.color.color_white))
    }

    /**
     * Stores the count and marks exactly one of the five boxes for values 1 to 5; any other value
     * is stored but leaves every box unchanged.
     */
    private fun checkNumberColumns(numberColumns: Int) {
        numberColumn = numberColumns
        when (numberColumns) {
            1 -> {
                checkNumberColumn1(true)
                checkNumberColumn2(false)
                checkNumberColumn3(false)
                checkNumberColumn4(false)
                checkNumberColumn5(false)
            }
            2 -> {
                checkNumberColumn1(false)
                checkNumberColumn2(true)
                checkNumberColumn3(false)
                checkNumberColumn4(false)
                checkNumberColumn5(false)
            }
            3 -> {
                checkNumberColumn1(false)
                checkNumberColumn2(false)
                checkNumberColumn3(true)
                checkNumberColumn4(false)
                checkNumberColumn5(false)
            }
            4 -> {
                checkNumberColumn1(false)
                checkNumberColumn2(false)
                checkNumberColumn3(false)
                checkNumberColumn4(true)
                checkNumberColumn5(false)
            }
            5 -> {
                checkNumberColumn1(false)
                checkNumberColumn2(false)
                checkNumberColumn3(false)
                checkNumberColumn4(false)
                checkNumberColumn5(true)
            }
        }
    }

    /**
     * The five checkNumberColumn methods differ only in the views they paint: a checked box with
     * white text, or an unchecked box with gray text.
     */
    private fun checkNumberColumn1(isChecked: Boolean) {
        iv_check_column_1.setImageResource(if (isChecked) R.drawable.ic_checkbox_on else R.drawable.ic_check_off)
        txt_check_column_1.setTextColor(resources.getColor(if (isChecked) R.color.color_white else R.color.color_text_gray))
    }

    private fun checkNumberColumn2(isChecked: Boolean) {
        iv_check_column_2.setImageResource(if (isChecked) R.drawable.ic_checkbox_on else R.drawable.ic_check_off)
        txt_check_column_2.setTextColor(resources.getColor(if (isChecked) R.color.color_white else R.color.color_text_gray))
    }

    private fun checkNumberColumn3(isChecked: Boolean) {
        iv_check_column_3.setImageResource(if (isChecked) R.drawable.ic_checkbox_on else R.drawable.ic_check_off)
        txt_check_column_3.setTextColor(resources.getColor(if (isChecked) R.color.color_white else R.color.color_text_gray))
    }

    private fun checkNumberColumn4(isChecked: Boolean) {
        iv_check_column_4.setImageResource(if (isChecked) R.drawable.ic_checkbox_on else R.drawable.ic_check_off)
        txt_check_column_4.setTextColor(resources.getColor(if (isChecked) R.color.color_white else R.color.color_text_gray))
    }

    private fun checkNumberColumn5(isChecked: Boolean) {
        iv_check_column_5.setImageResource(if (isChecked) R.drawable.ic_checkbox_on else R.drawable.ic_check_off)
        txt_check_column_5.setTextColor(resources.getColor(if (isChecked) R.color.color_white else R.color.color_text_gray))
    }

    /**
     * Undoes the receiver registration from onCreate and stops any source list load that is still
     * running.
     */
    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(offloadPhotoReceiver)
        listMediaSourceSubscription?.unsubscribe()
    }

    /**
     * Buttons in the copy panel: the custom button picks a destination, the default button uses
     * saved transfer preferences, and cancel hides the panel.
     */
    private fun handleDialogCopy() {
        btn_transfer_custom.setOnClickListener {
            browseMyShoebox()
        }
        btn_transfer_default.setOnClickListener { transferDefaultPhoto() }
        btn_cancel_transfer.setOnClickListener { handleShowDialogCopy(false) }
    }

    /**
     * The share button is hidden while the copy panel is showing and shown again when it closes.
     */
    private fun handleShowDialogCopy(isShow: Boolean) {
        dialog_layout_select_copy.visibility = if (isShow) View.VISIBLE else View.GONE
        btnShare.visibility = if (isShow) View.GONE else View.VISIBLE
    }

    //transfer default
    private var transferPreferences: TransferPreferences? = null
    /**
     * Checks run in order, each stopping with a message: a transfer already running, mobile data
     * without cellular permission in the preferences, neither photos nor videos selected, then no
     * matching destination. Preferences are read as JSON under "TP" in the "transfer" preferences
     * file, with defaults when none are stored.
     */
    private fun transferDefaultPhoto() {
        if (isServiceRunning(this, NewOffloadPhotosService::class.java)) {
            AlertDialog.Builder(this).setMessage(R.string.already_transfer_progress).setPositiveButton(R.string.done, null).setCancelable(true).show()
            return
        }

        val sp = getSharedPreferences("transfer", Context.MODE_PRIVATE)
        val gson = Gson()
        val json = sp.getString("TP", null)
        // Gson returns null for a null JSON string, and the null check below then falls back to
        // defaults.
        transferPreferences = gson.fromJson(json, TransferPreferences::class.java)
        if (transferPreferences == null) {
            transferPreferences = TransferPreferences()
        }
        if (ConnectivityChecker.isConnectedMobile(this) && !(transferPreferences?.isUseCellularData!!)) {
            val msgUseCellular = getString(R.string.msg_transfer_choice_cellular)
            showMessageDialog(msgUseCellular, this)
            return
        }
        val isSelectMedia = transferPreferences?.isOffloadPhotos!! || transferPreferences?.isOffloadVideos!!
        if (!isSelectMedia) {
            val msgChoice = getString(R.string.msg_transfer_choices_dialog)
            showMessageDialog(msgChoice, this)
            return
        }
        if (transfer()) {
            val intent = Intent(this, TransferPhotoActivity::class.java)
            intent.putExtra("transferPhotoMode", TransferPhotoActivity.TransferPhotoMode.TRANSFERRING)
            startActivity(intent)
        } else {
            val msgChoiceDestination = getString(R.string.msg_transfer_choice_destination)
            showMessageDialog(msgChoiceDestination, this)
            return
        }
    }

    //transfer default
    private fun transfer(): Boolean {
        // Picks the first storage device source that is a shoebox whose accountHolder matches the
        // saved destination. Both it and an upload directory are required. On success it sends an
        // "init" analytics event when logged in, starts NewOffloadPhotosService and returns true.
        val destinationShoebox = transferPreferences!!.destinationShoebox
        val uploadDir = transferPreferences!!.uploadDir
        var source: MediaSource? = null
        run {
            for (id in RemoteDataSync.getInstance().storageDevice) {
                val boxSource: MediaSource? = RemoteDataSource.getInstance().getMediaSourceById(id)
                if (boxSource!!.isShoebox && boxSource.accountHolder == destinationShoebox) {
                    source = boxSource
                    break
                }
            }
        }

        if (source != null && uploadDir != null) {
            // The media type is derived from the saved preferences, and the analytics event and
            // the service extras both use it.
            val video = TransferPhotoActivity.TransferMediaType.getTransferMediaTypeFor(transferPreferences)
            if ((SessionManager.getInstance().account != null)) {
                val transferAnalytics = TransferAnalytics("init")
                transferAnalytics.offloadType = video
                transferAnalytics.autotransfer = true
                TransferAnalyticsService.getInstance().sendTransferAnalytics(transferAnalytics, source?.accountHolder)
            }
            val intent = Intent(this, NewOffloadPhotosService::class.java)
            intent.putExtra("customUploadDir", uploadDir)
            intent.putExtra("isDelete", false)
            intent.putExtra("id", source!!.id)
            intent.putExtra("transferPhotoMode", 200)
            intent.putExtra("transferMediaType", video)
            // The source's session travels as a Serializable extra in a separate Bundle.
            val bundle = Bundle()
            bundle.putSerializable("session", source?.session)
            intent.putExtras(bundle)
            startService(intent)
            return true
        }
        return false
    }


    //transfer custom
    private fun browseMyShoebox() {
        // With at least one storage device the user picks a destination; otherwise the store page
        // opens in a browser. The slide animation applies in both cases.
        if (RemoteDataSync.getInstance().storageDeviceCount > 0) {
            val intent = Intent(this, SelectDestinationActivity::class.java)
            startActivity(intent)
        } else {
            val marketplace = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.product-store.example/product/storage-device/"))
            startActivity(marketplace)
        }
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    /**
     * Sets the same result as onBackHome, minus the "positionimage" flag, then posts a 1000 ms
     * fallback that calls onBackHome if the activity has not started finishing by then.
     */
    override fun supportFinishAfterTransition() {
        mIsReturning = true
        val data = Intent()
        data.putExtra("selectedPosition", selectedPosition)
        data.putExtra("currentPosition", findViewById<HackyViewPager>(id.vpImages).currentItem)
        data.putExtra("filterIndex", -1)
        setResult(Activity.RESULT_OK, data)
        handler.postDelayed({
            if (!isFinishing) {
                onBackHome()
            }
        }, 1000)
        super.supportFinishAfterTransition()
    }

    /**
     * Rebuilds the share menu for the current item and shows a deferred completion dialog only if
     * OffloadHolder still allows dialogs.
     */
    override fun onResume() {
        super.onResume()
        isRunning = true
        enableShareMenuItems()
        if (showDialog && OffloadHolder.getInstance(this).enableDialog) {
            showDialog = false
            dialogBuilder?.show()
        }
    }

    /**
     * Writes the current page back into this activity's own Intent under the key handleSetIntent
     * reads as the start position.
     */
    override fun onPause() {
        super.onPause()
        isRunning = false
        intent.putExtra("selectedImageUrl", findViewById<HackyViewPager>(id.vpImages).currentItem)
    }

    /**
     * Back closes one layer at a time: first the device list fragment, then the info panel, then
     * an expanded settings sheet. Only after that does it leave the screen.
     */
    override fun onBackPressed() {
        val fragmentByTag = supportFragmentManager.findFragmentByTag("DeviceListFragment")
        if (fragmentByTag != null) {
            supportFragmentManager.beginTransaction().remove(fragmentByTag).commit()
        }else{
            if (this.adapter.isInfoVisible) {
                toggleInfo()
            } else {
                if (topSheetBehavior.state == TopSheetBehavior.STATE_EXPANDED) {
                    topSheetBehavior.state = TopSheetBehavior.STATE_COLLAPSED
                } else {
                    handleBackPress()
                }
            }
        }
    }

    /**
     * isInfoVisible is read before it is flipped, so each visibility is set for the state being
     * entered. When info is showing, the share button and toolbar come back, the info toolbar
     * hides, and then the panel is hidden.
     */
    private fun toggleInfo() {

        btnShare.visibility = if (adapter.isInfoVisible) View.VISIBLE else View.GONE
        toolbar_layout.visibility = if (adapter.isInfoVisible) View.VISIBLE else View.GONE
        toolbar_info.visibility = if (adapter.isInfoVisible) View.GONE else View.VISIBLE
        if (adapter.isInfoVisible) {
            adapter.hideInfo()
        } else {
            adapter.showInfo()
        }
    }

    private fun handleViewToolbar() {
        // Returning true on ACTION_DOWN keeps the gesture coming so that ACTION_UP arrives; the
        // release expands the sheet.
        btn_view_curved.setOnTouchListener({  v, event ->
            val action = event.actionMasked
            when (action) {
                MotionEvent.ACTION_DOWN -> {
                    true
                }
                MotionEvent.ACTION_UP -> {
                    topSheetBehavior.state = TopSheetBehavior.STATE_EXPANDED
                    false
                }
                else -> false
            }

        })
        btn_back.setOnClickListener {
            onBackPressed()
        }
        // The title comes from the TITLE extra; an empty hint hides both the hint row and its
        // spacer.
        txt_title.text = intent.getStringExtra("TITLE")
        val hintTitle = intent.getStringExtra("hint_title")
        if (hintTitle.isEmpty()){
            layout_toolbar_title_hint.visibility = View.GONE
            space.visibility = View.GONE
        }else{
            tv_toolbar_hint.text = intent.getStringExtra("hint_title")
        }

    }

    /**
     * Every broadcast updates the progress fields. On completion, the ids of OffloadHolder's items
     * are handed to TransferedHolder and a result message is built. With 10 items and 2 skipped,
     * the skipped-count message reads 10 and 2.
     */
    private fun onSuccessOffloadPhotos(intent: Intent) {
        transferPhotoMode = TransferPhotoActivity.TransferPhotoMode.TRANSFERRING
        offloadedFiles = intent.getIntExtra("offloadedFiles", 0)
        totalFiles = intent.getIntExtra("totalFiles", 0)
        progress = intent.getIntExtra("singleprogress", 0).toFloat()
        val complete = intent.getBooleanExtra("transfer_complete", false)
        if (complete) {
            transferPhotoMode = 0
            val offloadHolder = OffloadHolder.getInstance(this)
            val items = offloadHolder.itemsToDelete
            if (items != null && !items.isEmpty()) {
                val ids = ArrayList<Long>(items.size)
                for (indexIte in items) {
                    ids.add(indexIte.id)
                }
                TransferedHolder.getInstance().addItems(ids)
            }
            // Counts the OffloadHolder items as uploaded, or 0 when there are none.
            val uploaded = if ((items != null)) items.size else 0
            val skipped = offloadHolder.skipped
            val message: String
            if (skipped > 0) {
                message = getString(R.string.transfer_photo_success_result_has_skipped, uploaded, skipped)
            } else {
                message = getString(R.string.transfer_photo_result_successful)
            }
            dialogBuilder = AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok) { dialog, id -> showDeleteDialog() }.setCancelable(false)
            // The dialog shows now only while resumed and allowed; otherwise showDialog defers it,
            // and onResume checks the OffloadHolder flag again.
            if (isRunning) {
                if (OffloadHolder.getInstance(this).enableDialog) {
                    dialogBuilder!!.show()
                    return
                }
            }
            showDialog = true
        }
    }

    /**
     * Switches off further completion dialogs first. Keep goes to DeleteDialogClickListener.
     * Delete broadcasts "OffloadPhotosService.Cancel" with filterTransferPhoto set and asks
     * NewOffloadPhotosService to delete the items.
     */
    private fun showDeleteDialog() {
        OffloadHolder.getInstance(this).enableDialog = false
        AlertDialog.Builder(this).setMessage(R.string.msg_delete_or_not).setPositiveButton(R.string.keep, DeleteDialogClickListener).setNegativeButton(R.string.delete) { _, _ ->
            val intent = Intent("OffloadPhotosService.Cancel")
            intent.putExtra("filterTransferPhoto", true)
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
            NewOffloadPhotosService.deleteItems(this)
        }.setCancelable(false).show()
    }

    /**
     * Leaving stops device discovery before returning and marks DataManager visible again. If the
     * info panel is up, it is closed instead.
     */
    private fun handleBackPress() {
        if (!adapter.isInfoVisible) {
            viewModel.stopDevices()
            onBackHome()
            DataManager.setmVisible(true)
        } else {
            adapter.hideInfo()
            btnShare.visibility = View.VISIBLE
        }
    }

    /**
     * Clears the printer state in DataManager, then returns both positions with "positionimage"
     * set and finishes right away.
     */
    private fun onBackHome() {
        DataManager.clearListImage()
        DataManager.setCheckPrinter(false)
        mIsReturning = true
        val data = Intent()
        data.putExtra("selectedPosition", selectedPosition)
        data.putExtra("currentPosition", findViewById<HackyViewPager>(id.vpImages).currentItem)
        data.putExtra("positionimage", true)
        data.putExtra("filterIndex", -1)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    /**
     * While the user drags to dismiss, the toolbar is hidden; a cancelled drag restores it and a
     * completed one leaves the screen.
     */
    override fun onPullStart() {
        toolbar_layout.visibility = View.GONE
    }

    override fun onPull(v: Float) {

    }

    override fun onPullCancel() {
        toolbar_layout.visibility = View.VISIBLE
    }

    override fun onPullComplete() {
        onBackHome()
    }

    /**
     * A tap on the image shows or hides the toolbar, the info button, the bottom gradient and the
     * share button together.
     */
    override fun onImageClick(item: IndexItem, show: Boolean) {
        toolbar_layout.visibility = if (show) View.VISIBLE else View.GONE
        info_btn.visibility = if (show) View.VISIBLE else View.GONE
        bottomGradient.visibility = if (show) View.VISIBLE else View.GONE
        btnShare.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * For the two media source ids checked first, the file path, with "file:/" removed, is wrapped
     * by the app's ".share" FileProvider; other items get a uri from ShareOperation.url. Any
     * exception is logged and reported with a toast.
     */
    override fun onVideoClick(item: IndexItem) {
        var uri: Uri? = null
        try {
            if (item.mediaSourceId == -1L || item.mediaSourceId == 29L) {
                uri = FileProvider.getUriForFile(this, this.applicationContext.packageName + ".share", File(item.sourceUrl.replace("file:/", "")))
            } else {
                uri = Uri.parse(ShareOperation.url(item.sourceUrl))
            }
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.setDataAndType(uri, "video/*")
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Read permission is granted to every package that can open the video, because the
            // chooser does not say which one will be picked.
            val resInfoList = this.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            for (resolveInfo in resInfoList) {
                val packageName = resolveInfo.activityInfo.packageName
                grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(intent, resources.getText(R.string.play_video)))
        } catch (e: Exception) {
            Timber.e(e, "onVideoClick():  Exception on video click:  item=%s, uri=%s", item, uri)
            Toast.makeText(this, R.string.kwilt_unexpected_exception_error, Toast.LENGTH_LONG).show()
        }

    }

    /**
     * Rebuilds the menu entries for the visible item before showing the menu.
     */
    private fun onShareClick() {
        btnShare.visibility = View.GONE
        enableShareMenuItems()
        shareMenu.show()
    }

    private fun onPlayHDMIClick() {
        // The fragment is added under the tag "DeviceListFragment", which onBackPressed looks up
        // to close it.
        supportFragmentManager.beginTransaction().add(com.ixtevio.companion.R.id.root_layout, DeviceListFragment(), "DeviceListFragment").commit()
    }

    /**
     * With no item it shows a toast and returns. Otherwise DataManager's printer list becomes just
     * this item and device discovery starts.
     */
    private fun checkPlayHDMI() {
        val indexIte = visibleIndexItem
        if (indexIte == null) {
            Toast.makeText(this@SingleImageNewActivity, getString(R.string.error_transfer_photo_no_item), Toast.LENGTH_SHORT).show()
            return
        }
        DataManager.clearListImage()
        DataManager.addImagePrinter(indexIte)
        viewModel.startDevices()
    }

    /**
     * Every choice brings the share button back. Size entries reset the percent label and map to
     * criteria codes: actual is 0, small is 1, medium is 2.
     */
    override fun onMenuItem(item: ShareMenu.MenuItem) {
        btnShare.visibility = View.VISIBLE
        when (item) {
            ShareMenu.MenuItem.SHARE -> defaultShareDialog()
            ShareMenu.MenuItem.DELETE -> onDelete()
            ShareMenu.MenuItem.ORDER -> onPrinter()
            ShareMenu.MenuItem.SAVE -> saveToDevice()
            ShareMenu.MenuItem.TRANSFER -> transferPhotos()
            ShareMenu.MenuItem.SHARED_LINK -> createSharedLink()
            ShareMenu.MenuItem.SIZE_ACTUAL -> {
                file_conversion_percent.text = "0%"
                sizeSelectionDialoge(0)
            }
            ShareMenu.MenuItem.SIZE_MEDIUM -> {
                file_conversion_percent.text = "0%"
                sizeSelectionDialoge(2)
            }
            ShareMenu.MenuItem.SIZE_SMALL -> {
                file_conversion_percent.text = "0%"
                sizeSelectionDialoge(1)
            }
            ShareMenu.MenuItem.SD_CARD_COPY -> {
                copySdCard()
            }
            else -> {}
        }
    }

    private var sdCopyRequestCode = 0xDEAD
    /**
     * Wraps the single CopyHolder file in a list, passes it through SdCardCopyActivity's static
     * DataHolder and starts that screen for a result.
     */
    private fun copySdCard() {
        val listFilesForCopy = arrayListOf<ShoeboxFileData>(CopyHolder.fileForCopy)
        SdCardCopyActivity.DataHolder.setData(listFilesForCopy)
        startActivityForResult(Intent(this, SdCardCopyActivity::class.java), sdCopyRequestCode)
    }

    private fun createSharedLink() {
        // Re-reads the item from the pager rather than trusting visibleIndexItem, then sends a
        // one-item list. An unsuccessful result or an error only clears the loading flag.
        visibleIndexItem = adapter.getItem(findViewById<HackyViewPager>(id.vpImages).currentItem)
        if (visibleIndexItem == null) return
        loading(true)
        val list = ArrayList<IndexItem>(1)
        visibleIndexItem?.let {
            list.add(it)
        }
        CreateSharedLink().create(list)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action1 { result ->
                    loading(false)
                    if (result.isSuccess) {
                        Timber.d("CreateSharedLink %s", result.url.toString())
                        showSharedLinkResultDialog(result.url)
                    }
                }, Action1 { error ->
                    loading(false)
                })
    }

    /**
     * Builds the link dialog from a custom layout on a transparent window. Copy puts the link on
     * the clipboard as plain text, share sends it as text/html through a chooser, and cancel just
     * dismisses.
     */
    private fun showSharedLinkResultDialog(link: String) {
        val builder = AlertDialog.Builder(this@SingleImageNewActivity)
        val view = View.inflate(this@SingleImageNewActivity, R.layout.shared_dialog_layout, null)
        view.findViewById<View>(R.id.tv_notification).visibility = View.GONE

        (view.findViewById<View>(R.id.et_link) as TextView).text = link
        view.findViewById<View>(R.id.btn_copy_link).setOnClickListener {
            val cb = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("shared link", link)
            clip?.let {
                cb.primaryClip = clip
            }
            dialog!!.dismiss()
        }

        view.findViewById<View>(R.id.btn_share_link).setOnClickListener {
            dialog!!.dismiss()
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.type = "text/html"
            sendIntent.putExtra(Intent.EXTRA_TEXT, link)
            startActivity(Intent.createChooser(sendIntent, "Share using"))
        }

        view.findViewById<View>(com.ixtevio.companion.R.id.btn_cancel).setOnClickListener { dialog!!.dismiss() }

        builder.setView(view).setCancelable(false)

        dialog = builder.create()
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog!!.show()
    }

    /**
     * Deleting goes ahead only for local items or items whose source class is "mediaConnect". An
     * unknown non-local source returns silently, and any other source gets a cannot-delete
     * message. The confirmation dialog is handled by DeleteConfirmClickListener.
     */
    private fun onDelete() {
        Timber.d("onDelete():  Called")
        val item: IndexItem = visibleIndexItem ?: return

        if (RemoteDataSource.getInstance().getMediaSourceById(item.mediaSourceId) == null && !item.isLocal) {
            return
        }

        val remoteSource: MediaSource? = RemoteDataSource.getInstance().getMediaSourceById(item.mediaSourceId)
        if (!(remoteSource?.className == "mediaConnect" || item.isLocal)) {
            val message = this.resources.getString(R.string.message_cannot_delete)
            showMessageDialog(message, this)
            return
        }

        Helper.showMessageDialog(
                this,
                getString(R.string.app_name),
                if (item.isVideo) getString(R.string.delete_video_comfirm) else getString(R.string.delete_image_comfirm),
                "Yes",
                "No",
                DeleteConfirmClickListener(item, this),
                null
        )
    }

    /**
     * Shows the given reason, or the generic unable-to-delete text when the reason is null.
     */
    internal fun onUnableToDelete(reason: String?) {
        val error = reason ?: this.getString(R.string.unable_to_delete)
        Toast.makeText(
                this,
                error,
                Toast.LENGTH_LONG

        ).show()
    }

    /**
     * Asks the media scanner to rescan the path so that MediaStore reflects the deleted file.
     */
    internal fun notifyDeleteBroadCast(uriPath: String) {
        MediaScannerConnection.scanFile(
                this,
                arrayOf(uriPath),
                null,
                DeleteScanCompletedListener

        )
    }

    /**
     * Deleting the last page leaves the screen. With 4 items, position 3 returns home, while
     * position 1 scrolls to page 2 and removes the item once scrolling is idle.
     */
    internal fun onDeletedImage(indexItem: IndexItem?, position: Int) {
        if (position >= adapter.count - 1) {
            onBackHome()
        } else {
            deleteSourceId = indexItem!!.id
            Timber.d("onDeletedImage1 %d - %d - %d", deleteSourceId, findViewById<HackyViewPager>(id.vpImages).currentItem, position)
            findViewById<HackyViewPager>(id.vpImages).setCurrentItem(position + 1, true)
        }
    }

    /**
     * Builds print assets from the thumbnail url: http and https urls become JPEG URL assets,
     * anything else becomes a path with "file:/" removed. A malformed URL or rejected path is
     * logged or ignored, and fullJourney is still called.
     */
    private fun onPrinter() {
        val indexItem = visibleIndexItem
        val imageUrl = ShareOperation.url(indexItem!!.thumbnailUrl)
        if (imageUrl == null || imageUrl.isEmpty()) {
            return
        }
        val assets = ArrayList<Asset>()
        // If it's a remote file, send the url:
        if (imageUrl.startsWith("https://") || imageUrl.startsWith("http://")) {
            try {
                assets.add(Asset(URL(imageUrl), Asset.MIMEType.JPEG))
            } catch (e: MalformedURLException) {
                Timber.e(e, "onPrinter():  Exception")
            }

        } else {
            try {
                assets.add(Asset(imageUrl.replace("file:/", "")))
            } catch (e: IllegalArgumentException) {
            }

        }
        // Records the banner click before the print flow starts.
        BannerConfigs.clickOnBanner(this)
        fullJourney(assets)

    }

    /**
     * Stops if no SDK instance is returned. Otherwise it records the item and assets in
     * DataManager, sets single-print mode and opens the print shop with MySDKCustomiser.
     */
    private fun fullJourney(assetList: ArrayList<Asset>) {
        val sdk = configureSDK() ?: return
        DataManager.addImageSingerPrinter(visibleIndexItem)
        DataManager.setCheckPrinter()
        DataManager.addAllOldAsset(assetList)
        DataManager.setCheckSingerPrinter(true)
        sdk.setCustomiser(MySDKCustomiser::class.java).startShopping(this, assetList)

    }

    private fun configureSDK(): KiteSDK? {
        // The SDK id comes from a string resource and the environment is always LIVE.
        val id = resources.getString(R.string.id_printer)
        val environment = KiteSDK.DefaultEnvironment.LIVE
        return KiteSDK.getInstance(this, id, environment)
    }

    /**
     * While the offload service is running, a message is shown instead of the copy panel.
     */
    private fun transferPhotos() {
        if (isServiceRunning(this, NewOffloadPhotosService::class.java)) {
            AlertDialog.Builder(this).setMessage(R.string.already_transfer_progress).setPositiveButton(R.string.done,null).setCancelable(true)
                    .show()
            return
        }
        handleShowDialogCopy(true)
    }

    /**
     * Shows share targets in a three-column grid. Picking one stores its component and reopens the
     * share menu in size mode; the size entry then runs sizeSelectionDialoge through onMenuItem.
     */
    private fun defaultShareDialog() {
        val builder = AlertDialog.Builder(this)
        val view = View.inflate(this, R.layout.default_share_list_item, null)
        builder.setView(view)
        val alert = builder.create()
        alert.show()

        val activity_main_recycler = view.findViewById<RecyclerView>(R.id.activity_main_recycler)
        activity_main_recycler.setHasFixedSize(true)
        val layoutManager = GridLayoutManager(applicationContext, 3)
        activity_main_recycler.layoutManager = layoutManager

        val adapter = BaseShareDataListAdapter(
                applicationContext, activities.toTypedArray()
        ) { info ->
            val packageName = info.activityInfo.packageName
            selectedPackageName = packageName
            selectedName = info.activityInfo.name
            alert.dismiss()
            shareMenu.setSizeMode()
            shareMenu.show()
        }

        activity_main_recycler.adapter = adapter

    }

    /**
     * Sets the menu mode and the default print button, falling back to the pager's item when
     * visibleIndexItem is null. If there is still no item, the defaults stay.
     */
    private fun enableShareMenuItems() {
        if (sdCardMode) {
            shareMenu.setSdCardMode()
        } else {
            shareMenu.setNormalMode()
        }


        shareMenu.showPrintButton()
        shareMenu.hideEditButton()

        val item = visibleIndexItem ?: run {
            visibleIndexItem = adapter.getItem(findViewById<HackyViewPager>(id.vpImages).currentItem)
            visibleIndexItem ?: return
        }

        // Videos can't be printed, so the print entry is removed for them.
        if (item.isVideo) {
            shareMenu.hidePrintButton()
        }

        // Items with mediaSourceId -1 can be deleted and transferred but not saved, and they
        // become DataManager's printer item. All other items can be saved but not transferred.
        if (item.mediaSourceId != -1L) {
            shareMenu.hideTransferButton()
            shareMenu.showSaveDeviceButton()
        } else {
            shareMenu.hideSaveDeviceButton()
            shareMenu.showDeleteButton()
            shareMenu.showTransferButton()

            DataManager.clearListImage()
            DataManager.addImagePrinter(item)
        }

        // Shared links are offered only for items whose mediaSourceId is not -1.
        if (item.mediaSourceId == -1L) {
            shareMenu.hideSharedLinkButton()
        } else {
            shareMenu.showSharedLinkButton()
        }

        shareMenu.hidePlaySlideshowButton()
    }

    /**
     * Queries image share targets and keeps the first activity per package, compared
     * case-insensitively. A package with two matching activities appears once.
     */
    private fun getListOfSharingSource() {
        val mIntent = Intent(Intent.ACTION_SEND)
        mIntent.type = "image/*"
        val resInfo = packageManager.queryIntentActivities(mIntent, PackageManager.MATCH_DEFAULT_ONLY)
        for (i in resInfo.indices) {
            var found = false
            for (j in activities.indices) {
                if (activities[j].activityInfo.packageName.equals(resInfo[i].activityInfo.packageName, ignoreCase = true)) {
                    found = true
                }
            }

            if (!found)
                activities.add(resInfo[i])
        }
    }

    /**
     * Resets the counters, the static ShareOperation totals, the uris and the temp folder. Remote
     * items are fetched in the background (small uses the thumbnail, other sizes the source);
     * local videos are scanned or compressed, and local images are wrapped or compressed.
     */
    private fun sizeSelectionDialoge(selectionCriteria: Int) {
        progress_dialog_layout.visibility = View.VISIBLE
        file_count.text = "1/1"
        totalMediaShare = 0
        loadedMediaShare = 0
        loadAllMediaShare = false
        ShareOperation.total = 0L
        ShareOperation.totalFileSize = 0
        ShareOperation.fileDownloadingPercent = 0
        uris.clear()
        removeFile()
        val item = visibleIndexItem
        val imageUrl = ShareOperation.url(item!!.thumbnailUrl)
        if (imageUrl == null || imageUrl.isEmpty()) {
            return
        }
        if (visibleIndexItem!!.mediaSourceId != -1L) {

            totalMediaShare++
            if (visibleIndexItem?.mimeType == null) {
                // A null mimeType is set to the empty string so that the non-null calls below can
                // pass it on.
                visibleIndexItem?.mimeType = ""
            }
            if ((!visibleIndexItem!!.isVideo)) {
                if (selectionCriteria == 1) {
                    val imageUrl1 = if (visibleIndexItem!!.thumbnailUrl != null)
                        ShareOperation.url(visibleIndexItem!!.thumbnailUrl)
                    else
                        imageUrl
                    shareSelectedImage(imageUrl1!!, visibleIndexItem!!.isVideo!!, visibleIndexItem!!.mimeType!!, selectionCriteria)
                } else {
                    val imageUrl2 = if (visibleIndexItem!!.sourceUrl != null)
                        ShareOperation.url(visibleIndexItem!!.sourceUrl)
                    else
                        imageUrl
                    shareSelectedImage(imageUrl2!!, visibleIndexItem!!.isVideo!!, visibleIndexItem!!.mimeType!!, selectionCriteria)
                }
            } else {
                val imageUrl1 = if (visibleIndexItem!!.sourceUrl != null)
                    ShareOperation.url(visibleIndexItem!!.sourceUrl)
                else
                    imageUrl
                shareSelectedImage(imageUrl1!!, visibleIndexItem!!.isVideo!!, visibleIndexItem!!.mimeType!!, selectionCriteria)
            }
        } else if (visibleIndexItem!!.isVideo) {
            totalMediaShare++
            when (selectionCriteria) {
                // For the actual size, the original video is scanned so that the scanner's
                // callback supplies a content uri.
                0 -> MediaScannerConnection.scanFile(this, arrayOf(File(visibleIndexItem!!.sourceUrl.replace("file:/", "")).toString()), null
                ) { path, uri -> loadedMediaCallback(uri) }

                // Video sizes use resize factors: small is 0.9 and medium is 1.0.
                1 -> selectionCriteri(0.9f)

                2 -> selectionCriteri(1f)
            }
        } else {
            when (selectionCriteria) {
                0 -> {
                    val mediaFile = File(imageUrl!!.replace("file:/", ""))
                    try {
                        // Actual-size local images are shared as they are, through the app's
                        // ".share" FileProvider, with no copy.
                        val uri = FileProvider.getUriForFile(this, this.packageName + ".share", mediaFile)
                        loadedMediaCallback(uri)
                    } catch (e: Exception) {
                        Timber.e(e, "sizeSelectionDialoge():  Error thrown while getting URI/loading callback, selectionCriteria=%d, authority=$packageName.share, File=%s", selectionCriteria, mediaFile)
                        Toast.makeText(this, R.string.kwilt_unexpected_exception_error, Toast.LENGTH_LONG).show()
                    }

                }
                // Medium caps local images at 1000 by 1000 at quality 60; small caps them at 400
                // by 400 at quality 30.
                2 -> selectionCriteria(imageUrl!!, 1000, 1000, 60)
                1 -> selectionCriteria(imageUrl!!, 400, 400, 30)
            }
        }
        // Synchronous branches may already have fired the share; this check only clears the
        // loading flag when no remote save is involved.
        loadAllMediaShare = true
        //if there are no remote photos
        if (!hasRemotePhotos && uris.size > 0) {
            loading(false)
        }
    }

    /**
     * Compresses the image into the temp folder and registers the result through
     * getImageContentUri, so the share gets a MediaStore uri. An IOException hides the progress
     * panel and shows a toast.
     */
    private fun selectionCriteria(url: String, width: Int, height: Int, quality: Int) {
        val actualImage = File(url.replace("file:/", ""))

        try {
            val compressedImageFile = Compressor(this)
                    .setMaxWidth(width)
                    .setMaxHeight(height)
                    .setQuality(quality)
                    .setDestinationDirectoryPath(Environment.getExternalStorageDirectory().path + "/kwiltTempFolder")
                    .compressToFile(actualImage)
            val uri = getImageContentUri(this, compressedImageFile)
            loadedMediaCallback(uri)
        } catch (error: IOException) {
            Timber.e(error, "selectionCriteria():  Caught exception")
            progress_dialog_layout.visibility = View.GONE
            Toast.makeText(this, R.string.kwilt_unexpected_exception_error, Toast.LENGTH_LONG).show()
        }

    }

    /**
     * Re-encodes the local video into the temp folder under the same file name, at the given
     * resize factor; CompressionSubscriber handles the result on the main thread.
     */
    private fun selectionCriteri(resize: Float) {
        val file = File(visibleIndexItem!!.sourceUrl.replace("file:/", ""))
        val path = visibleIndexItem!!.sourceUrl.replace("file:/", "")
        val outputPath = Environment.getExternalStorageDirectory().path + "/kwiltTempFolder/" + file.name

        GiraffeCompressor.create()
                .input(path)
                .output(outputPath)
                .bitRate(2073600)
                .resizeFactor(resize)
                .ready()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(CompressionSubscriber(this, file, path, outputPath))
    }

    /**
     * Saves the media on an IO thread under a name built from the current time in milliseconds. A
     * null uri emits nothing; an exception is logged and shown as an alert on the UI thread. Each
     * emitted uri goes to loadedMediaCallback on the main thread.
     */
    private fun shareSelectedImage(imageUrl: String, isVideo: Boolean, mimeType: String, sizeMode: Int) {
        Observable.create<Uri>({ emitter ->
            try {
                val uri = ShareOperation.saveImageFile(this, String.format("kwilt_shared_image%s.jpg", Date().time), imageUrl, null, isVideo, mimeType, sizeMode, file_conversion_percent)
                if (uri != null) {
                    emitter.onNext(uri)
                }
            } catch (e: Exception) {
                runOnUiThread {
                    loading(false)
                    AlertDialog.Builder(this).setMessage(R.string.problem_when_share).setPositiveButton(R.string.done, null).setCancelable(true).show()
                }
                Timber.e(e, "shareSelectedImage():  imageUrl=%s, isVideo=%s, mimeType=%s, selectionCriteria=%d", imageUrl, isVideo, mimeType, sizeMode)
            }
        }, Emitter.BackpressureMode.BUFFER)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action1 { uri -> loadedMediaCallback(uri) }, ShareErrorLogger)
    }

    /**
     * Null uris are ignored. runOnUiThread lets any thread call this, including the media scanner
     * callback in sizeSelectionDialoge. Each uri received fires a share at once.
     */
    internal fun loadedMediaCallback(uri: Uri?) {
        if (uri != null) {
            uris.add(uri)
            runOnUiThread { file_count.text = "1/1" }

            loadedMediaShare++

            runOnUiThread {
                loading(false)
                sharePhotosIntent()
            }
        }
    }

    /**
     * Sets the view model's loading flag, which the bound layout reads.
     */
    internal fun loading(isLoading: Boolean) {
        viewModel.showLoading.set(isLoading)
    }

    /**
     * Targets the component chosen in defaultShareDialog. Setting flags replaces any earlier ones
     * and leaves only the read grant. The temp folder is emptied when the next share starts.
     */
    private fun sharePhotosIntent() {
        progress_dialog_layout.visibility = View.GONE
        val intent = Intent()
        intent.action = Intent.ACTION_SEND_MULTIPLE
        intent.setClassName(selectedPackageName, selectedName)
        intent.type = "*/*"
        // EXTRA_STREAM carries every uri collected since sizeSelectionDialoge last cleared the
        // list.
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        startActivity(Intent.createChooser(intent, getString(R.string.share_chooser_title)))
    }

    /**
     * Deletes only the direct children of the temp folder; a missing folder is skipped.
     */
    private fun removeFile() {
        val dir = File(Environment.getExternalStorageDirectory().path + "/kwiltTempFolder")
        if (dir.isDirectory) {
            val children = dir.list()
            if (children != null) {
                for (i in children.indices) {
                    File(dir, children[i]).delete()
                }
            }
        }
    }

    /**
     * Looks up the file's MediaStore row by its path. If found, it returns that row's uri, such as
     * id 42 appended to the images uri. If not, it inserts a row for an existing file and returns
     * the new uri, or null when the file is gone.
     */
    private fun getImageContentUri(context: Context, imageFile: File): Uri? {
        val filePath = imageFile.absolutePath
        val cursor = context.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media._ID), MediaStore.Images.Media.DATA + "=? ", arrayOf(filePath), null)
        return if (cursor != null && cursor.moveToFirst()) {
            val id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID))
            cursor.close()
            Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id)
        } else {
            cursor?.close()
            if (imageFile.exists()) {
                val values = ContentValues()
                values.put(MediaStore.Images.Media.DATA, filePath)
                context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            } else {
                null
            }
        }
    }

    /**
     * Saves only items whose mediaSourceId is not -1; for -1 items nothing happens. An empty
     * resolved url shows the save error instead.
     */
    private fun saveToDevice() {
        visibleIndexItem = adapter.getItem(findViewById<HackyViewPager>(id.vpImages).currentItem)
        val indexIte = visibleIndexItem ?: return
        val url = ShareOperation.url(indexIte.sourceUrl)
        if (TextUtils.isEmpty(url)) {
            saveError()
            return
        }
        if (indexIte.mediaSourceId != -1L) {
            hasRemotePhotos = true
            totalMediaShare++
            saveImage(url, indexIte.isVideo, indexIte.mimeType)
            return
        }
    }

    /**
     * Saves in the background and shows the success dialog when a uri is emitted; any thrown error
     * goes to saveError. The loading flag is cleared in both paths.
     */
    private fun saveImage(imageUrl: String, isVideo: Boolean, mimeType: String) {
        loading(true)
        Observable.create<Uri>({ emitter ->
            try {
                val uri = ShareOperation.savefileToCamera(this, String.format("kwilt_shared_image%s.jpg", Date().time), imageUrl, null, isVideo, mimeType, file_conversion_percent)
                if (uri != null) {
                    emitter.onNext(uri)
                }
            } catch (e: Throwable) {
                emitter.onError(e)
            }
        }, Emitter.BackpressureMode.BUFFER)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action1 {
                    loading(false)
                    val successMessage = resources.getString(R.string.transfer_photo_result_successful)
                    showMessageDialog(successMessage, this)
                }, Action1 {
                    loading(false)
                    saveError()
                })
    }

    /**
     * The done button goes to SaveErrorClickListener; the dialog can also be cancelled.
     */
    private fun saveError() {
        AlertDialog.Builder(this)
                .setMessage(resources.getString(R.string.problem_when_save))
                .setPositiveButton(resources.getString(R.string.done), SaveErrorClickListener)
                .setCancelable(true)
                .create().show()
    }


    /**
     * Only hides the progress panel.
     */
    private fun cancelProgressView() {
        progress_dialog_layout.visibility = View.GONE
    }
    /**
     * Set to TRANSFERRING by each offload broadcast and back to 0 on completion.
     */
    private var transferPhotoMode: Int = 0

    /**
     * In update-image mode, any result finishes this screen once DataManager reports an update.
     * Otherwise request code 325 deletes ShareOperation's media file or folder.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (isUpdateImage && DataManager.isUpdateImage) {
            setResult(Activity.RESULT_OK)
            finish()
            return
        }
        if (requestCode == 325) {
            val mediaPath = ShareOperation.getFile(this)
            deleteRecursive(mediaPath)
        }
    }

    /**
     * Children are deleted before their parent so that each folder is empty when its own delete
     * runs. Every path is rescanned after its delete.
     */
    private fun deleteRecursive(fileOrDirectory: File) {
        if (fileOrDirectory.isDirectory) {
            for (child in fileOrDirectory.listFiles()) {
                deleteRecursive(child)
            }
        }
        fileOrDirectory.delete()
        notifyDeleteBroadCast(fileOrDirectory.toString())
    }

    /**
     * Builds a map query for the coordinates, so lat 1.5 and lng 2.0 give "q=loc:1.5,2.0", and
     * targets the Maps activity by class name.
     */
    private fun openGoogleMapsApp(lat: Double, lng: Double) {
        val url = "http://maps.google.com/maps?q=loc:$lat,$lng"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")
        startActivity(intent)
    }

    /**
     * Called by the pager adapter when the map on the info panel is tapped.
     */
    override fun onMapClick(lat: Double, lng: Double) {
        openGoogleMapsApp(lat, lng)
    }


}
