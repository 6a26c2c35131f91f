/*
 * Shows a full-screen pager of media items handed over through the companion's shared list and
 * offers actions on the item on screen: transfer to a storage device, a print ordering journey,
 * sharing at three sizes, saving, deleting, shared links, SD card copy and playback on devices.
 * onCreate runs setup in a fixed order: layout binding, pager adapter, intent data, pager
 * listeners, share target list, buttons, top sheet. visibleIndexItem is updated on every page
 * change and is the item each action works on. Several actions also make it the only entry of
 * DataManager's printer list. A top sheet edits view settings that reach Preferences only when
 * Done is pressed, and on leaving the result intent reports the entry and current pages so the
 * caller's shared element transition returns to the right thumbnail.
 */
package com.ixtevio.ui.single_image

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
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
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityOptionsCompat
import androidx.core.app.SharedElementCallback
import androidx.core.content.FileProvider
import androidx.databinding.DataBindingUtil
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
import com.ixtevio.sample.databinding.ActivitySingleImageTransferBinding
import com.ixtevio.services.NewOffloadPhotosService
import com.ixtevio.ui.base.BaseShareDataListAdapter
import com.ixtevio.ui.main.sub_group.CurvedBottomToolbarView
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
import java.io.Serializable
import java.net.MalformedURLException
import java.net.URL
import java.util.Date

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
 * Acts as the listener for PullBackLayout drags, ImagesPagerAdapter taps and map clicks, and
 * ShareMenu choices, so each of these events lands in a method of this activity.
 */
class SingleImageTransferActivity : AppCompatActivity(), PullBackLayout.Callback,
        ImagesPagerAdapter.OnImageTapListner, ShareMenu.OnMenuItemClickListener, ImagesPagerAdapter.OnMapClickListener {

    /**
     * True only while the settings sheet is open and initViewSetting has run for that opening.
     * selectSortBy ignores spinner events while it is false, and further state 3 reports skip
     * reloading while it is true.
     */
    private var isEnableSortBy = false
    /**
     * Working copies of the sheet's column count; with showListView and sortBy, initViewSetting
     * loads them from Preferences and only saveSettingView writes them back, so closing the sheet
     * any other way drops the edits.
     */
    private var numberColumn = 1
    private lateinit var binding: ActivitySingleImageTransferBinding
    private lateinit var adapter: ImagesPagerAdapter
    /**
     * Page index the activity opened on, taken from the selectedImageUrl extra; it is returned as
     * selectedPosition and compared with the current page when the shared element is remapped.
     */
    private var selectedPosition: Int = 0
    /**
     * Set when leaving through supportFinishAfterTransition or onBackHome, so mCallback alters the
     * shared element mapping only for the return transition and leaves the enter transition alone.
     */
    private var mIsReturning: Boolean = false
    private var transferPreferences: TransferPreferences? = null
    private var listMediaSourceSubscription: rx.Subscription? = null
    /**
     * Main-thread handler used for the delayed fallback finish in supportFinishAfterTransition.
     */
    private val handler = Handler()
    /**
     * Copied from the UPDATE_IMAGE extra; together with DataManager.isUpdateImage it makes
     * onActivityResult close this screen with RESULT_OK after any child activity returns.
     */
    private var isUpdateImage: Boolean = false
    /**
     * Grouping type passed in by the caller; it is never changed here and goes back as filterIndex
     * in both result intents.
     */
    private var selectTab: Int = 0
    /**
     * Holds the shared link dialog so button listeners created before the dialog exists can
     * dismiss it; each showSharedLinkResultDialog call replaces it.
     */
    internal var dialog: AlertDialog? = null
    /**
     * Target of every action: set from the entry position in handleSetIntent and on each page
     * change, refreshed from the current page by createSharedLink and saveToDevice, and null when
     * no items were passed in.
     */
    private var visibleIndexItem: IndexItem? = null
    /**
     * Id of an item deleted while the pager animates away from it; 0 means nothing is pending, and
     * the scroll-state listener removes the item from the adapter once the pager is idle.
     */
    private var deleteSourceId: Long = 0
    /**
     * Package and class name of the share target picked in defaultShareDialog; sharePhotosIntent
     * addresses its intent to exactly this component.
     */
    private var selectedPackageName: String = ""
    private var selectedName: String = ""
    /**
     * Counters for one size-selection share; sizeSelectionDialoge resets all three at its start
     * and loadedMediaCallback counts each uri that arrives.
     */
    private var totalMediaShare: Int = 0
    private var loadedMediaShare: Int = 0
    private var loadAllMediaShare: Boolean = false
    private val activities = ArrayList<ResolveInfo>()
    /**
     * Set when saveToDevice starts a remote save and not cleared in this class; while true, the
     * end of sizeSelectionDialoge leaves the loading state for loadedMediaCallback to clear.
     */
    private var hasRemotePhotos: Boolean = false
    /**
     * Content uris gathered for the current share; cleared at the start of every size selection
     * and sent as EXTRA_STREAM.
     */
    private var uris = ArrayList<Uri>()
    private var sdCardMode: Boolean = false
    /**
     * Device list view model obtained from Koin; it is bound into the layout, drives the loading
     * indicator through showLoading and runs device discovery and the slideshow icon callbacks.
     */
    private val viewModel: DeviceListViewModel by viewModel()
    private lateinit var topSheetBehavior: TopSheetBehavior<View>
    private var showListView = false
    private var sortBy = "az"
    /**
     * Source grid in the settings sheet, refilled by getListMediaSource each time the sheet opens.
     */
    private val adapterSources = SourceAdapter(this, true)
    /**
     * Sources tapped since the sheet opened, keyed by media source id; a second tap removes the
     * entry, so only sources tapped an odd number of times get toggled by saveSettingView.
     */
    private var listPhotoStreamItemSelected: HashMap<Long, PhotoStreamItem> = HashMap()

    /**
     * Fixes the return shared-element transition after the user swiped to another page, so the
     * caller's animation targets the image now on screen instead of the one first tapped.
     */
    private val mCallback = object : SharedElementCallback() {

        override fun onMapSharedElements(names: MutableList<String>, sharedElements: MutableMap<String, View>?) {
            if (mIsReturning) {
                if (Build.VERSION.SDK_INT >= 21) {
                    val viewPager = findViewById<HackyViewPager>(R.id.vpImages)
                    val currentPosition = viewPager.currentItem
                    // No remapping happens while the user is still on the entry page or when the
                    // index lies outside the adapter; the default mapping is kept then.
                    if (selectedPosition != currentPosition) {
                        if (currentPosition >= 0 && currentPosition < adapter.count) {
                            val indexItems = adapter.indexItems
                            // The transition name is the item's id as a string, matched against
                            // the caller's view with the same name; entering at page 2 and leaving
                            // from page 5 replaces the mapping with item 5's id.
                            val sharedElementName = indexItems?.get(currentPosition)?.id.toString()
                            names.clear()
                            names.add(sharedElementName)
                            // The page view is found by its tag "item" plus the position, e.g.
                            // "item5", and its pvImage child becomes the animated view; this
                            // depends on the adapter tagging its pages that way.
                            val newSharedElement = findViewById<HackyViewPager>(R.id.vpImages).findViewWithTag<View>("item" + currentPosition).findViewById<View>(R.id.pvImage)
                            sharedElements!!.clear()
                            sharedElements[sharedElementName] = newSharedElement
                        }
                    }
                }
            }
        }
    }

    /**
     * Order matters here: the layout is bound first, the pager adapter exists before
     * handleSetIntent fills it, and the share target list is built before any share dialog reads
     * it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        fadeAnimation(this)
        super.onCreate(savedInstanceState)
        bindingView()

        // Holds the enter transition back; mCallback, registered next, only rewrites the element
        // mapping on return.
        supportPostponeEnterTransition()
        setEnterSharedElementCallback(mCallback)
        // Dragging the image pulls the screen back; the pull callbacks below hide the toolbar
        // during the drag and leave the screen when the pull completes.
        findViewById<PullBackLayout>(R.id.puller).setCallback(this)

        initAdapter()
        setParamsInfo()
        handleSetIntent()
        initVPImage()
        getListOfSharingSource()
        initView()
        handleViewToolbar()
        handleDialogCopyTransfer()
        handleShowSlide()
        initTopSheet()
    }

    /**
     *   Init some view
     */
    private fun initView() {
        // The pager's offscreenPageLimit is raised to 2 only two seconds after start, posted
        // through the copy panel view; until then the pager keeps its default of one page on each
        // side.
        findViewById<RelativeLayout>(R.id.dialog_layout_select_copy).postDelayed({
            val viewPager = findViewById<HackyViewPager>(R.id.vpImages)
            viewPager.offscreenPageLimit = 2
        }, 2000)
        // The slideshow button adds the device list fragment, both info buttons toggle the info
        // panel, the share button opens the copy/transfer panel and the cancel button hides the
        // progress panel.
        findViewById<ImageButton>(R.id.hdmi_play).setOnClickListener{onPlayHDMIClick()}
        findViewById<ImageButton>(R.id.info_btn).setOnClickListener{toggleInfo()}
        findViewById<ImageButton>(R.id.info_btn_hide).setOnClickListener{toggleInfo()}
        findViewById<ImageView>(R.id.btnShare).setOnClickListener{onShareClick(true)}
        findViewById<AppCompatButton>(R.id.button_cancel_progress).setOnClickListener{cancelProgressView()}
    }

    private fun initVPImage() {
        val theme = ColorSchemeManager.getCurrentScheme(this)
        // The pager background follows the current colour scheme.
        findViewById<HackyViewPager>(R.id.vpImages).setBackgroundColor(theme.backgroundColor)
        findViewById<HackyViewPager>(R.id.vpImages).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Each page change updates the adapter, makes the new page's item the action target
            // and calls checkPlayHDMI, which replaces DataManager's printer list with that item
            // and starts device discovery.
            override fun onPageSelected(position: Int) {
                adapter.update(position)
                visibleIndexItem = adapter.getItem(position)
                checkPlayHDMI()
            }

            override fun onPageScrollStateChanged(state: Int) {
                // State 0 is idle. A deletion recorded by onDeletedImage is applied only now,
                // after the pager has finished scrolling off the deleted page, and the marker is
                // reset to 0.
                if (state == 0) {
                    if (deleteSourceId != 0L) {
                        adapter.removeIndexItem(deleteSourceId)
                        deleteSourceId = 0
                    }
                }
            }
        })
    }

    private fun handleSetIntent() {
        // Only the SD card flag is read before the empty check; everything else depends on items
        // having been put into mObjectList by the companion startActivity.
        sdCardMode = intent.getBooleanExtra(CALLED_FROM_SD_CARD_KEY, false)
        if (!mObjectList.isEmpty()) {
            selectedPosition = intent.getIntExtra("selectedImageUrl", 0)
            isUpdateImage = intent.getBooleanExtra(UPDATE_IMAGE_PRINTER, false)
            // The adapter gets the list and entry index, then the pager jumps there without
            // animation; a selectedImageUrl of 3 opens on the fourth item and makes it
            // visibleIndexItem.
            adapter.setIndexItems(mObjectList, selectedPosition)
            findViewById<HackyViewPager>(R.id.vpImages).setCurrentItem(selectedPosition, false)
            selectTab = intent.getIntExtra("groupingType", 0)
            visibleIndexItem = adapter.getItem(selectedPosition)
        }
    }

    private fun setParamsInfo() {
        // Resets the static InfoContainer fields: opened container index to 0 and the transfer
        // flag to true.
        InfoContainer.openedContainer = 0
        InfoContainer.transfer = true
    }

    private fun initAdapter() {
        // The tags section is hidden when the HIDE_TAGS_SECTION_KEY extra is true; the adapter's
        // tap and map listeners both point back to this activity.
        adapter = ImagesPagerAdapter(this, intent.getBooleanExtra(HIDE_TAGS_SECTION_KEY, false))
        adapter.setTapListner(this)
        adapter.setMapListener(this)
        findViewById<HackyViewPager>(R.id.vpImages).adapter = adapter
    }

    private fun bindingView() {
        // Data binding inflates the layout, and binding the view model as deviceList lets its
        // fields, such as showLoading, drive views in the layout.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_single_image_transfer)
        binding.deviceList = viewModel
    }

    private fun initTopSheet() {
        // The handler below reacts to state codes 1, 3 and 4; the curved toolbar button sets state
        // 3, while the Done button and the bottom settings view set state 4.
        topSheetBehavior = TopSheetBehavior.from(findViewById(R.id.top_sheet))
        topSheetBehavior.setTopSheetCallback(object : TopSheetBehavior.TopSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                when (newState) {
                    // State 1 hides the bottom settings view, which state 3 shows again.
                    1 -> findViewById<FrameLayout>(R.id.layout_bottom_setting_view).visibility = View.INVISIBLE
                    3 -> {
                        // State 3 loads the settings only on its first report per opening, so
                        // repeated reports don't reset edits; the flag is set before
                        // initViewSetting so the spinner selection made there is accepted.
                        if (!isEnableSortBy) {
                            isEnableSortBy = true
                            initViewSetting()
                        }
                        findViewById<FrameLayout>(R.id.layout_bottom_setting_view).visibility = View.VISIBLE
                    }
                    4 -> {
                        // State 4 ends the editing session and re-enables the info and slideshow
                        // buttons greyed out by initViewSetting.
                        isEnableSortBy = false
                        disableButtonsToolbar(false)
                    }
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        })
        initSpinnerSortBy()
        initListResource()
        handleGroupCheckbox()
        handleClickButtons()
    }

    private fun disableButtonsToolbar(isDisable: Boolean) {
        // Swaps both the enabled state and the icon of the info and slideshow buttons, greying
        // them out while the sheet is open.
        findViewById<ImageButton>(R.id.info_btn).isEnabled = !isDisable
        findViewById<ImageButton>(R.id.hdmi_play).isEnabled = !isDisable
        findViewById<ImageButton>(R.id.info_btn).setImageResource(if (isDisable) R.drawable.ic_info_disable else R.drawable.ic_info)
        findViewById<ImageButton>(R.id.hdmi_play).setImageResource(if (isDisable) R.drawable.ic_play_video_disable else R.drawable.func_slideshow_off)
    }

    private fun initSpinnerSortBy() {
        // Label order defines the positions: 0 az, 1 za, 2 newest day, 3 oldest day; selectSortBy
        // and initViewSetting map between positions and codes in this same order.
        val listSource = ArrayList<String>()
        listSource.add(resources.getString(R.string.sort_by_az))
        listSource.add(resources.getString(R.string.sort_by_za))
        listSource.add(resources.getString(R.string.sort_by_newest_day))
        listSource.add(resources.getString(R.string.sort_by_oldest_day))
        val adapterSource = ArrayAdapter(this,
                android.R.layout.simple_spinner_item, listSource)
        adapterSource.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.sp_sort_by).adapter = adapterSource
        findViewById<Spinner>(R.id.sp_sort_by).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                selectSortBy(position)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
    }

    private fun initListResource() {
        // Sources are laid out two per row.
        val mLayoutManager = GridLayoutManager(this, 2)
        adapterSources.setOnItemClickedListener(object : SourceAdapter.OnItemClicked {
            override fun onItemClicked(item: PhotoStreamItem, position: Int) {
                // A tap toggles the source in the pending map; tapping source 7 twice leaves it
                // out, so saving changes nothing for it.
                if (listPhotoStreamItemSelected[item.mediaSource.id] != null) {
                    listPhotoStreamItemSelected.remove(item.mediaSource.id)
                } else {
                    listPhotoStreamItemSelected[item.mediaSource.id] = item
                }
            }
        })
        findViewById<RecyclerView>(R.id.rv_sources).adapter = adapterSources
        findViewById<RecyclerView>(R.id.rv_sources).layoutManager = mLayoutManager
    }

    private fun handleGroupCheckbox() {
        findViewById<LinearLayout>(R.id.layout_rb_list_view).setOnClickListener{checkListView(true)}
        findViewById<LinearLayout>(R.id.layout_rb_thumbnails_view).setOnClickListener{checkListView(false)}

        findViewById<LinearLayout>(R.id.layout_rb_column_1).setOnClickListener{checkNumberColumns(1)}
        findViewById<LinearLayout>(R.id.layout_rb_column_2).setOnClickListener{checkNumberColumns(2)}
        findViewById<LinearLayout>(R.id.layout_rb_column_3).setOnClickListener{checkNumberColumns(3)}
        findViewById<LinearLayout>(R.id.layout_rb_column_4).setOnClickListener{checkNumberColumns(4)}
        findViewById<LinearLayout>(R.id.layout_rb_column_5).setOnClickListener{checkNumberColumns(5)}
    }

    private fun handleClickButtons() {
        // Done writes the settings and closes the sheet with state 4; the click handler below
        // closes it the same way without saving.
        findViewById<Button>(R.id.btn_done_setting_view).setOnClickListener{
            saveSettingView()
            topSheetBehavior.state = 4
        }

        findViewById<FrameLayout>(R.id.layout_bottom_setting_view).setOnClickListener{topSheetBehavior.state = 4}

        findViewById<TextView>(R.id.btn_add_new_source).setOnClickListener{
            // Adding a source opens PhotoStreamActivity; the sheet's state is left as it is.
            val intent = Intent(this, PhotoStreamActivity::class.java)
            startActivity(intent)
        }
    }

    private fun saveSettingView() {
        // Sort code, column count and list flag are stored as last picked in the sheet.
        Preferences.getInstance().sortBy = sortBy
        Preferences.getInstance().setColumnsNumber(numberColumn)
        Preferences.getInstance().showListView = showListView
        // Each toggled source is flipped relative to its current checked state: a checked local
        // source is disabled through enableLocalPhotoStream, an unchecked remote one enabled
        // through enableRemotePhotoStream.
        for (id in listPhotoStreamItemSelected.keys) {
            val item = listPhotoStreamItemSelected[id]
            if (item != null) {
                if (item.isLocalSource) {
                    item.enableLocalPhotoStream(this, !item.isChecked(this))
                } else {
                    item.enableRemotePhotoStream(!item.isChecked(this))
                }
            }
        }
        // Cleared so a later save doesn't flip the same sources again.
        listPhotoStreamItemSelected.clear()
    }

    private fun selectSortBy(position: Int) {
        // Spinner events are ignored unless the sheet is open, and positions outside 0..3 leave
        // sortBy unchanged; position 2 gives nd (newest day) and 3 gives od (oldest day).
        if (isEnableSortBy) {
            when (position) {
                0 -> sortBy = "az"
                1 -> sortBy = "za"
                2 -> sortBy = "nd"
                3 -> sortBy = "od"
            }
        }
    }

    private fun showListColumn(isShow: Boolean) {
        // Column count controls only matter in thumbnail view, so list view hides the title and
        // the row of options.
        findViewById<TextView>(R.id.txt_title_number_column).visibility = if (isShow) View.GONE else View.VISIBLE
        findViewById<LinearLayout>(R.id.layout_number_of_column).visibility = if (isShow) View.GONE else View.VISIBLE
    }

    private fun initViewSetting() {
        // Toolbar buttons are greyed out first, then the working copies are reloaded from
        // Preferences, discarding edits from a sheet closed without Done.
        disableButtonsToolbar(true)
        showListView = Preferences.getInstance().showListView
        numberColumn = Preferences.getInstance().columnNumber
        sortBy = Preferences.getInstance().sortBy
        listPhotoStreamItemSelected.clear()
        showListColumn(showListView)
        checkListView(Preferences.getInstance().showListView)
        checkNumberColumns(Preferences.getInstance().columnNumber)
        // Maps the stored sort code back to a spinner position, the inverse of selectSortBy; an
        // unknown code leaves the spinner where it is.
        when (Preferences.getInstance().sortBy) {
            "az" -> findViewById<Spinner>(R.id.sp_sort_by).setSelection(0)
            "za" -> findViewById<Spinner>(R.id.sp_sort_by).setSelection(1)
            "od" -> findViewById<Spinner>(R.id.sp_sort_by).setSelection(3)
            "nd" -> findViewById<Spinner>(R.id.sp_sort_by).setSelection(2)
        }
        // Reloads the source grid each time the sheet opens.
        getListMediaSource()
    }

    private fun getListMediaSource() {
        // Loads photo stream items on the io scheduler, filters them with PhotoStreamListFilter
        // and delivers them on the main thread, clearing the grid's selection before setting the
        // new list; errors go to MediaSourceLoadErrorLogger and onDestroy unsubscribes.
        listMediaSourceSubscription = GetPhotoStreamViewItems().execute(true, 0).map(PhotoStreamListFilter).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ listPhotoSource ->
                    adapterSources.selectedItems.clear()
                    adapterSources.setItems(listPhotoSource)
                }, MediaSourceLoadErrorLogger)
    }

    private fun checkListView(isChecked: Boolean) {
        // Stores the choice and redraws both radio rows: the chosen one gets the checked icon and
        // white text, the other the unchecked icon and grey text.
        showListView = isChecked
        showListColumn(showListView)
        findViewById<ImageView>(R.id.iv_check_list_view).setImageResource(if (isChecked) R.drawable.ic_checkbox_on else R.drawable.ic_check_off)
        findViewById<ImageView>(R.id.iv_check_thumbnails_view).setImageResource(if (isChecked) R.drawable.ic_check_off else R.drawable.ic_checkbox_on)
        findViewById<TextView>(R.id.txt_check_list_view).setTextColor(resources.getColor(if (isChecked) R.color.color_white else R.color.color_text_gray))
        findViewById<TextView>(R.id.txt_check_thumbnail_view).setTextColor(resources.getColor(if (isChecked) R.color.color_text_gray else R.color.color_white))
    }

    private fun checkNumberColumns(numberColumns: Int) {
        // Stores the count and checks exactly one of the five rows; a value outside 1..5 is stored
        // but leaves every row as it was.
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

    private fun checkNumberColumn1(isChecked: Boolean) {
        // Each of the five row helpers follows one pattern: checked icon and white text when
        // selected, unchecked icon and grey text otherwise.
        findViewById<ImageView>(R.id.iv_check_column_1).setImageResource(if (isChecked) R.drawable.ic_checkbox_on else R.drawable.ic_check_off)
        findViewById<TextView>(R.id.txt_check_column_1).setTextColor(resources.getColor(if (isChecked) R.color.color_white else R.color.color_text_gray))
    }

    private fun checkNumberColumn2(isChecked: Boolean) {
        findViewById<ImageView>(R.id.iv_check_column_2).setImageResource(if (isChecked) R.drawable.ic_checkbox_on else R.drawable.ic_check_off)
        findViewById<TextView>(R.id.txt_check_column_2).setTextColor(resources.getColor(if (isChecked) R.color.color_white else R.color.color_text_gray))
    }

    private fun checkNumberColumn3(isChecked: Boolean) {
        findViewById<ImageView>(R.id.iv_check_column_3).setImageResource(if (isChecked) R.drawable.ic_checkbox_on else R.drawable.ic_check_off)
        findViewById<TextView>(R.id.txt_check_column_3).setTextColor(resources.getColor(if (isChecked) R.color.color_white else R.color.color_text_gray))
    }

    private fun checkNumberColumn4(isChecked: Boolean) {
        findViewById<ImageView>(R.id.iv_check_column_4).setImageResource(if (isChecked) R.drawable.ic_checkbox_on else R.drawable.ic_check_off)
        findViewById<TextView>(R.id.txt_check_column_4).setTextColor(resources.getColor(if (isChecked) R.color.color_white else R.color.color_text_gray))
    }

    private fun checkNumberColumn5(isChecked: Boolean) {
        findViewById<ImageView>(R.id.iv_check_column_5).setImageResource(if (isChecked) R.drawable.ic_checkbox_on else R.drawable.ic_check_off)
        findViewById<TextView>(R.id.txt_check_column_5).setTextColor(resources.getColor(if (isChecked) R.color.color_white else R.color.color_text_gray))
    }

    private fun handleShowSlide() {
        // The view model calls these when a slideshow starts or stops, switching the slideshow
        // button icon.
        viewModel.playSlide = { findViewById<ImageButton>(R.id.hdmi_play).setImageResource(R.drawable.func_slideshow_on) }
        viewModel.stopSlide = { findViewById<ImageButton>(R.id.hdmi_play).setImageResource(R.drawable.func_slideshow_off) }
    }

    private fun handleDialogCopyTransfer() {
        // The panel's cancel button hides the panel through onShareClick(false); the two options
        // transfer either to the saved default destination or to one picked on another screen.
        findViewById<AppCompatButton>(R.id.btn_cancel_transfer).setOnClickListener{onShareClick(false)}
        findViewById<AppCompatTextView>(R.id.btn_transfer_default).setOnClickListener{transferDefaultPhoto()}

        findViewById<AppCompatTextView>(R.id.btn_transfer_custom).setOnClickListener{transferCustom()}
    }

    private fun transferDefaultPhoto() {
        // Hides the panel first, which also puts the visible item in DataManager's printer list,
        // then refuses to start while NewOffloadPhotosService is already running.
        onShareClick(false)
        if (isServiceRunning(this, NewOffloadPhotosService::class.java)) {
            AlertDialog.Builder(this)
                    .setMessage(R.string.already_transfer_progress)
                    .setPositiveButton(R.string.done, null)
                    .setCancelable(true)
                    .show()
            return
        }

        // Preferences are stored as JSON under key TP in the transfer preferences file; Gson
        // returns null for a missing string, so a new TransferPreferences with its defaults is
        // used then.
        val shared = this.getSharedPreferences("transfer", Context.MODE_PRIVATE)
        val jsonTP = shared.getString("TP", null)

        transferPreferences = Gson().fromJson(jsonTP, TransferPreferences::class.java)

        if (transferPreferences == null) {
            transferPreferences = TransferPreferences()
        }
        // Checks run in order: mobile connection without cellular use allowed, neither photos nor
        // videos enabled, then no matching destination; each failure shows its own message and
        // starts nothing.
        if (ConnectivityChecker.isConnectedMobile(this)) {
            if (!transferPreferences!!.isUseCellularData) {
                showMessageDialog(getString(R.string.msg_transfer_choice_cellular), this@SingleImageTransferActivity)
                return
            }
        }
        if (!transferPreferences!!.isOffloadPhotos && !transferPreferences!!.isOffloadVideos) {
            showMessageDialog(getString(R.string.msg_transfer_choices_dialog), this@SingleImageTransferActivity)
            return
        }

        // On success the offload service has already been started and TransferPhotoActivity opens
        // in TRANSFERRING mode.
        if (transfer()) {
            val intent = Intent(this, TransferPhotoActivity::class.java)
            intent.putExtra("transferPhotoMode", TransferPhotoActivity.TransferPhotoMode.TRANSFERRING)
            startActivity(intent)
        } else {
            showMessageDialog(getString(R.string.msg_transfer_choice_destination), this@SingleImageTransferActivity)
        }
    }

    private fun transferCustom() {
        // Same guard as the default transfer: the panel is hidden and nothing continues while the
        // offload service runs.
        onShareClick(false)
        if (isServiceRunning(this, NewOffloadPhotosService::class.java)) {
            AlertDialog.Builder(this)
                    .setMessage(R.string.already_transfer_progress)
                    .setPositiveButton(R.string.done, null)
                    .setCancelable(true)
                    .show()
            return
        }
        browseMyShoebox()
    }

    private fun browseMyShoebox() {
        // With at least one storage device known the destination picker opens; otherwise a product
        // information page is opened in a browser. Both slide in from the right.
        if (RemoteDataSync.getInstance().storageDeviceCount > 0) {
            this.startActivity(Intent(this, SelectDestinationActivity::class.java))
        } else {
            this.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://www.product-info.example/product/storage-device/")))
        }

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    private fun transfer(): Boolean {
        var localSource: MediaSource? = null
        // Destination account holder and upload folder come from the saved preferences; both are
        // required below.
        val accountHolder = transferPreferences!!.destinationShoebox
        val receiverDir = transferPreferences!!.uploadDir

        val storageDevice = RemoteDataSync.getInstance().storageDevice
        val mediaSource = storageDevice
        // Walks the storage device ids and takes the first media source that is a shoebox owned by
        // the destination account holder.
        for (id in mediaSource) {
            val tempMediaSource = RemoteDataSource.getInstance()!!.getMediaSourceById(id)
            if (tempMediaSource!!.isShoebox && tempMediaSource.accountHolder == accountHolder) {
                localSource = tempMediaSource
                break
            }
        }
        // Without a matching source or an upload folder nothing starts, and the false result makes
        // the caller show the destination message.
        if (localSource != null && receiverDir != null) {
            val transferMediaType = TransferPhotoActivity.TransferMediaType.getTransferMediaTypeFor(transferPreferences)

            // Analytics are sent only with a logged-in session, tagged init with autotransfer set,
            // under the chosen source's account holder.
            if (SessionManager.getInstance().account != null) {
                val ta = TransferAnalytics("init")
                ta.offloadType = transferMediaType
                ta.autotransfer = true
                TransferAnalyticsService.getInstance().sendTransferAnalytics(ta, localSource.accountHolder)
            }

            // The service receives the upload folder, the source id, isDelete false, the media
            // type derived from the preferences and the source's session as a Serializable extra.
            val intent = Intent(this, NewOffloadPhotosService::class.java)
            intent.putExtra("customUploadDir", receiverDir)
            intent.putExtra("isDelete", false)
            intent.putExtra("id", localSource.id)
            intent.putExtra("transferPhotoMode", 200)
            intent.putExtra("transferMediaType", transferMediaType)

            val mBundle = Bundle()
            mBundle.putSerializable("session", localSource.session as Serializable)
            intent.putExtras(mBundle)

            this.startService(intent)
            return true
        }
        return false
    }

    private fun handleViewToolbar() {
        // Returning true on ACTION_DOWN claims the gesture so the matching ACTION_UP reaches this
        // listener; the UP opens the settings sheet with state 3 and other actions return false.
        findViewById<AppCompatImageView>(R.id.btn_view_curved).setOnTouchListener { view, motionEvent ->
            when (motionEvent.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    return@setOnTouchListener true
                }
                MotionEvent.ACTION_UP -> topSheetBehavior.state = 3
            }
            return@setOnTouchListener false
        }
        findViewById<AppCompatImageView>(R.id.btn_back).setOnClickListener{onBackPressed()}
        // Title and hint come from the extras set by the companion startActivity.
        findViewById<TextView>(R.id.txt_title).text = intent.getStringExtra("TITLE")
        findViewById<TextView>(R.id.tv_toolbar_hint).text = intent.getStringExtra(HINT_TITLE)
    }

    override fun supportFinishAfterTransition() {
        // Marks the return so mCallback remaps the element, then reports entry page, current page
        // and filterIndex; if the activity is still not finishing a second later, onBackHome
        // finishes it and replaces the result with one that also sets positionimage.
        mIsReturning = true
        val data = Intent()
        data.putExtra("selectedPosition", selectedPosition)
        data.putExtra("currentPosition", findViewById<HackyViewPager>(R.id.vpImages).currentItem)
        data.putExtra("filterIndex", selectTab)
        setResult(Activity.RESULT_OK, data)
        handler.postDelayed({
            if (!isFinishing) {
                onBackHome()
            }
        }, 1000)
        super.supportFinishAfterTransition()
    }

    override fun onPause() {
        super.onPause()
        val data = intent
        // Writes the current page into this activity's own intent under the key handleSetIntent
        // reads at start.
        data.putExtra("selectedImageUrl", findViewById<HackyViewPager>(R.id.vpImages).currentItem)
    }

    override fun onDestroy() {
        // Stops the source list load if it is still running.
        listMediaSourceSubscription?.unsubscribe()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // onPlayHDMIClick adds the device list fragment with this tag; back closes that fragment
        // first instead of leaving the screen.
        val deviceFragment = supportFragmentManager.findFragmentByTag("DeviceListFragment")
        if (deviceFragment != null) {
            supportFragmentManager.beginTransaction().remove(deviceFragment).commit()
        } else {
            handleBackPress()
        }
    }

    private fun toggleInfo() {
        // Visibilities are computed from the state before the toggle: opening info shows the info
        // toolbar and hides the share button and bottom toolbar, closing does the reverse.
        findViewById<FrameLayout>(R.id.toolbar_info).visibility = if (adapter.isInfoVisible) View.GONE else View.VISIBLE
        findViewById<ImageView>(R.id.btnShare).visibility = if (adapter.isInfoVisible) View.VISIBLE else View.GONE
        findViewById<CurvedBottomToolbarView>(R.id.toolbar_layout).visibility = if (adapter.isInfoVisible) View.VISIBLE else View.GONE
        if (adapter.isInfoVisible) {
            adapter.hideInfo()
        } else {
            adapter.showInfo()
        }
    }

    private fun handleBackPress() {
        // With info closed, back stops device discovery and leaves with the result intent; with
        // info open it only closes the info panel and restores the toolbar and share button.
        if (!adapter.isInfoVisible) {
            viewModel.stopDevices()
            onBackHome()
            DataManager.setmVisible(true)
        } else {
            adapter.hideInfo()
            findViewById<CurvedBottomToolbarView>(R.id.toolbar_layout).visibility = View.VISIBLE
            findViewById<ImageButton>(R.id.info_btn_hide).visibility = View.GONE
            findViewById<ImageView>(R.id.btnShare).visibility = View.VISIBLE

        }
    }

    private fun onBackHome() {
        // Clears the shared DataManager image list before leaving, then sets the result with both
        // positions, positionimage true and filterIndex.
        DataManager.clearListImage()
        DataManager.setCheckPrinter()
        mIsReturning = true
        val data = Intent()
        data.putExtra("selectedPosition", selectedPosition)
        data.putExtra("currentPosition", findViewById<HackyViewPager>(R.id.vpImages).currentItem)
        data.putExtra("positionimage", true)
        data.putExtra("filterIndex", selectTab)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    override fun onPull(v: Float) {

    }

    override fun onPullStart() {
        // The bottom toolbar is hidden while a pull is in progress, returns when the pull is
        // cancelled, and a completed pull takes the same exit as the transition finish.
        findViewById<CurvedBottomToolbarView>(R.id.toolbar_layout).visibility = View.GONE
    }

    override fun onPullCancel() {
        findViewById<CurvedBottomToolbarView>(R.id.toolbar_layout).visibility = View.VISIBLE
    }

    override fun onPullComplete() {
        supportFinishAfterTransition()
    }

    override fun onImageClick(item: IndexItem, visibility: Boolean) {
        // Taps show or hide the toolbar, info button, gradient and share button together, but only
        // while the info panel is closed.
        if (!adapter.isInfoVisible) {
            if (visibility) {
                findViewById<CurvedBottomToolbarView>(R.id.toolbar_layout).visibility = View.VISIBLE
                findViewById<ImageButton>(R.id.info_btn).visibility = View.VISIBLE
                findViewById<View>(R.id.bottomGradient).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.btnShare).visibility = View.VISIBLE
            } else {
                findViewById<CurvedBottomToolbarView>(R.id.toolbar_layout).visibility = View.GONE
                findViewById<ImageButton>(R.id.info_btn).visibility = View.GONE
                findViewById<View>(R.id.bottomGradient).visibility = View.GONE
                findViewById<ImageView>(R.id.btnShare).visibility = View.GONE
            }
        }
    }

    override fun onVideoClick(item: IndexItem) {
        try {
            val uri: Uri
            // Items from remote sources play from the URL ShareOperation builds; source id -1 or
            // 29 is treated as a local file, shared through the packageName.share FileProvider
            // authority after the file:/ prefix is removed.
            if (item.mediaSourceId != -1L && item.mediaSourceId != 29L) {
                uri = Uri.parse(ShareOperation.url(item.sourceUrl))
            } else {
                uri = FileProvider.getUriForFile(this, applicationContext.packageName + ".share", File(item.sourceUrl.replace("file:/", "")))

            }
            val newIntent = Intent(Intent.ACTION_VIEW, uri)
            newIntent.setDataAndType(uri, "video/*")
            newIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            // Read permission is set on the intent and also granted to every package that can
            // handle it, since the chooser may hand the uri to any of them; any exception is
            // printed and nothing else happens.
            newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val resInfoList = this.packageManager.queryIntentActivities(newIntent, PackageManager.MATCH_DEFAULT_ONLY)
            for (resolveInfo in resInfoList) {
                val packageName = resolveInfo.activityInfo.packageName
                grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(newIntent, resources.getText(R.string.play_video)))
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun onShareClick(isShow: Boolean) {
        if (visibleIndexItem == null) {
            Toast.makeText(this, getString(R.string.error_transfer_photo_no_item), Toast.LENGTH_SHORT).show()
            return
        }

        // true shows the copy/transfer panel and hides the share button, false reverses it; either
        // way the visible item becomes the sole entry of DataManager's printer list. With no
        // visible item only a toast appears.
        findViewById<ImageView>(R.id.btnShare).visibility = if (isShow) View.GONE else View.VISIBLE
        findViewById<RelativeLayout>(R.id.dialog_layout_select_copy).visibility = if (isShow) View.VISIBLE else View.GONE

        DataManager.clearListImage()
        DataManager.addImagePrinter(visibleIndexItem)
    }

    private fun onPlayHDMIClick() {
        // Adds the device list over the root layout under the tag onBackPressed looks for.
        supportFragmentManager.beginTransaction().add(R.id.root_layout, DeviceListFragment(), "DeviceListFragment").commit()
    }

    private fun checkPlayHDMI() {
        // Runs on every page change, making the new item the only printer list entry and asking
        // the view model to start device discovery.
        if (visibleIndexItem == null) {
            Toast.makeText(this, getString(R.string.error_transfer_photo_no_item), Toast.LENGTH_SHORT).show()
            return
        }
        DataManager.clearListImage()
        DataManager.addImagePrinter(visibleIndexItem)
        viewModel.startDevices()
    }

    override fun onMenuItem(item: ShareMenu.MenuItem) {
        // The share button reappears whichever item was picked; size items reset the percent label
        // and pass 0 for actual size, 1 for small and 2 for medium to sizeSelectionDialoge.
        findViewById<ImageView>(R.id.btnShare).visibility = View.VISIBLE
        when (item) {
            ShareMenu.MenuItem.TRANSFER -> transferPhotos()
            ShareMenu.MenuItem.ORDER -> onPrinter()
            ShareMenu.MenuItem.SHARE -> defaultShareDialog()
            ShareMenu.MenuItem.DELETE -> onDelete()
            ShareMenu.MenuItem.SAVE -> saveToDevice()
            ShareMenu.MenuItem.SIZE_ACTUAL -> {
                findViewById<TextView>(R.id.file_conversion_percent).text = "0%"
                sizeSelectionDialoge(0)
            }
            ShareMenu.MenuItem.SIZE_SMALL -> {
                findViewById<TextView>(R.id.file_conversion_percent).text = "0%"
                sizeSelectionDialoge(1)
            }
            ShareMenu.MenuItem.SIZE_MEDIUM -> {
                findViewById<TextView>(R.id.file_conversion_percent).text = "0%"
                sizeSelectionDialoge(2)
            }
            ShareMenu.MenuItem.SHARED_LINK -> createSharedLink()
            ShareMenu.MenuItem.SD_CARD_COPY -> copySdCard()
            else -> {}
        }
    }

    private fun copySdCard() {
        // Hands the file to copy to SdCardCopyActivity through its static DataHolder as a
        // one-element list; in onActivityResult only the update check and request code 325 lead to
        // any action.
        val fileList = ArrayList<ShoeboxFileData>(1)
        fileList.add(CopyHolder.fileForCopy)
        SdCardCopyActivity.DataHolder.setData(fileList)
        startActivityForResult(Intent(this, SdCardCopyActivity::class.java), 0xDEAD)
    }

    private fun createSharedLink() {
        // Takes the item from the current page rather than relying on the last page-change event.
        val currentIndex = findViewById<HackyViewPager>(R.id.vpImages).currentItem
        visibleIndexItem = adapter.getItem(currentIndex)

        if (visibleIndexItem == null) {
            return
        }
        loading(true)
        val indexItemList = ArrayList<IndexItem>(1)
        visibleIndexItem?.let { indexItemList.add(it) }
        // The link is created on the io scheduler and handled on the main thread; loading ends on
        // success, on a failed response or on error, but only a successful response opens the
        // result dialog.
        CreateSharedLink().create(indexItemList)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    loading(false)
                    if (response.isSuccess) {
                        Timber.d("CreateSharedLink %s", response.url.toString())
                        showSharedLinkResultDialog(response.url)
                    }
                }, { loading(false) })
    }

    private fun showSharedLinkResultDialog(link: String) {
        val builder = AlertDialog.Builder(this)
        val dialogView = View.inflate(this, R.layout.shared_dialog_layout, null)
        // The notification line is hidden and the link is shown in the text field.
        dialogView.findViewById<View>(R.id.tv_notification).visibility = View.GONE
        dialogView.findViewById<TextView>(R.id.et_link).text = link
        dialogView.findViewById<View>(R.id.btn_copy_link).setOnClickListener {
            val clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clipData = ClipData.newPlainText("shared link", link)
            // Copy places the link on the clipboard as plain text labelled shared link, then
            // closes the dialog.
            if (clipData != null) {
                clipboardManager.primaryClip = clipData
            }
            dialog!!.dismiss()
        }
        dialogView.findViewById<View>(R.id.btn_share_link).setOnClickListener {
            dialog!!.dismiss()
            // Share closes the dialog and offers the link as text/html through a chooser.
            val share = Intent(android.content.Intent.ACTION_SEND)
            share.type = "text/html"

            share.putExtra(Intent.EXTRA_TEXT, link)
            startActivity(Intent.createChooser(share, "Share using"))
        }
        dialogView.findViewById<View>(R.id.btn_cancel).setOnClickListener { dialog!!.dismiss() }
        // Not cancelable, so the three buttons are the only way to close it; the transparent
        // window background lets the inflated layout supply its own look.
        builder.setView(dialogView).setCancelable(false)
        dialog = builder.create()
        val window = dialog!!.window
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog!!.show()
    }

    private fun onDelete() {
        if (visibleIndexItem != null) {
            // Asks for confirmation with a video or image message chosen from the item;
            // DeleteConfirmListener receives the item and this activity.
            Helper.showMessageDialog(this,
                    getString(R.string.app_name),
                    getString(if (visibleIndexItem!!.isVideo) R.string.delete_video_comfirm else R.string.delete_image_comfirm),
                    "Yes",
                    "No",
                    DeleteConfirmListener(visibleIndexItem!!, this),
                    null)
        }
    }

    /**
     *   Error when delete video, photo
     */
    internal fun onUnableToDelete() {
        // Shows a single OK button whose tap goes to UnableToDeleteClickListener.
        Helper.showMessageDialog(this, null, "Unable to delete item", "Ok",
                null, UnableToDeleteClickListener, null)
    }


    /**
     *   Asks the media scanner to refresh the entry of a deleted file
     */
    internal fun notifyDeleteBroadCast(uriPath: String) {
        // The scan result goes to NotifyDeleteScanListener.
        MediaScannerConnection.scanFile(this, arrayOf<String>(uriPath), null, NotifyDeleteScanListener)
    }

    /**
     *   Video, Image item is deleted from an adapter
     */
    internal fun onDeletedImage(indexItem: IndexItem?, position: Int) {
        // Deleting on the last page leaves the screen: with 5 items, position 4 satisfies 4 >= 4
        // and calls onBackHome. Otherwise the pager animates to the next page, e.g. 2 to 3, and
        // the item is removed once idle.
        if (position >= adapter.count - 1) {
            onBackHome()
        } else {
            deleteSourceId = indexItem!!.id
            Timber.d("onDeletedImage1 %d - %d - %d", deleteSourceId, findViewById<HackyViewPager>(R.id.vpImages).currentItem, position)
            findViewById<HackyViewPager>(R.id.vpImages).setCurrentItem(position + 1, true)
        }
    }

    private fun onPrinter() {
        // Ordering uses the thumbnail URL: http or https addresses become JPEG URL assets,
        // anything else a local path asset with file:/ removed; an unparsable URL or rejected path
        // adds no asset.
        val imagePath = ShareOperation.url(visibleIndexItem!!.thumbnailUrl)
        if (!imagePath.isNullOrEmpty()) {
            val assets = ArrayList<Asset>()
            if (imagePath.startsWith("https://") || imagePath.startsWith("http://")) {
                try {
                    assets.add(Asset(URL(imagePath), Asset.MIMEType.JPEG))
                } catch (e: MalformedURLException) {
                    e.printStackTrace()
                }

            } else {
                try {
                    assets.add(Asset(imagePath.replace("file:/", "")))
                } catch (e: IllegalArgumentException) {

                }
            }
            BannerConfigs.clickOnBanner(this@SingleImageTransferActivity)
            fullJourney(assets)
        }
    }

    private fun fullJourney(assets: ArrayList<Asset>) {
        // Starts only when the SDK instance exists; DataManager is told about the single item and
        // its assets first, then shopping starts with MySDKCustomiser.
        val sdk = configureSDK()
        if (sdk != null) {
            DataManager.addImageSingerPrinter(visibleIndexItem)
            DataManager.setCheckPrinter()

            DataManager.addAllOldAsset(assets)
            DataManager.setCheckSingerPrinter(true)
            sdk.setCustomiser(MySDKCustomiser::class.java)
                    .startShopping(this, assets)
        }
    }

    private fun configureSDK(): KiteSDK? {
        // The SDK is set up with the id_printer string resource and the LIVE default environment.
        val idPrinter = resources.getString(R.string.id_printer)
        return KiteSDK
                .getInstance(
                        this,
                        idPrinter,
                        KiteSDK.DefaultEnvironment.LIVE)
    }

    private fun transferPhotos() {
        // Same guards as the transfer panel: an item must be visible and no offload service may be
        // running; the printer list then holds just this item for TransferPhotoActivity in
        // SELECTED_PHOTO mode.
        if (visibleIndexItem == null) {
            Toast.makeText(this, getString(R.string.error_transfer_photo_no_item), Toast.LENGTH_SHORT).show()
            return
        }
        if (isServiceRunning(this, NewOffloadPhotosService::class.java)) {
            AlertDialog.Builder(this)
                    .setMessage(R.string.already_transfer_progress)
                    .setPositiveButton(R.string.done, null)
                    .setCancelable(true)
                    .show()
            return
        }
        val transferPhotoIntent = Intent(this, TransferPhotoActivity::class.java)
        DataManager.getListImagePrinter().clear()
        DataManager.addImagePrinter(visibleIndexItem)
        transferPhotoIntent.putExtra("transferPhotoMode", TransferPhotoActivity.TransferPhotoMode.SELECTED_PHOTO)
        startActivity(transferPhotoIntent)
    }

    private fun defaultShareDialog() {
        val builder = AlertDialog.Builder(this)
        // Share targets come from the activities list built at startup and are shown three per
        // row.
        val view = View.inflate(this, R.layout.default_share_list_item, null)
        builder.setView(view)
        val alertDialog = builder.create()

        alertDialog.show()

        val recyclerView = view.findViewById<RecyclerView>(R.id.activity_main_recycler)
        recyclerView.setHasFixedSize(true)
        val layoutManager = GridLayoutManager(applicationContext, 3)
        recyclerView.layoutManager = layoutManager
        val listener = object : BaseShareDataListAdapter.OnItemClickListener {
            override fun onItemClick(info: ResolveInfo) {
                // Picking a target only remembers its package and class and opens the copy panel;
                // the send itself happens later in sharePhotosIntent once a size has been
                // prepared.
                selectedPackageName = info.activityInfo.packageName
                selectedName = info.activityInfo.name
                alertDialog.dismiss()
                findViewById<RelativeLayout>(R.id.dialog_layout_select_copy).visibility = View.VISIBLE
            }
        }
        recyclerView.adapter = BaseShareDataListAdapter(applicationContext, activities.toTypedArray(), listener)
    }

    private fun getListOfSharingSource() {
        val defaultShareIntent = Intent(Intent.ACTION_SEND)
        defaultShareIntent.type = "image/*"

        // Keeps the first activity per package, comparing package names case-insensitively; two
        // share activities from one package give one grid entry, the one the package manager
        // listed first.
        val resInfos = packageManager.queryIntentActivities(defaultShareIntent, PackageManager.MATCH_DEFAULT_ONLY)
        for (i in resInfos.indices) {
            var isAddedToList = false
            var j = 0
            while (j < activities.size) {
                if (activities[j].activityInfo.packageName.equals(resInfos[i].activityInfo.packageName, ignoreCase = true)) {
                    isAddedToList = true
                }
                j++
            }
            if (!isAddedToList) {
                activities.add(resInfos[i])
            }
        }
    }

    private fun sizeSelectionDialoge(selectionCriteria: Int) {
        // Shows the progress panel with count 1/1 and resets this screen's counters, the static
        // ShareOperation progress fields and the uri list.
        findViewById<LinearLayout>(R.id.progress_dialog_layout).visibility = View.VISIBLE
        findViewById<TextView>(R.id.file_count).text = "1/1"
        totalMediaShare = 0
        loadedMediaShare = 0
        loadAllMediaShare = false
        ShareOperation.total = 0L
        ShareOperation.totalFileSize = 0
        ShareOperation.fileDownloadingPercent = 0
        uris.clear()
        // Deletes the previous share's files from kwiltTempFolder before new ones are written
        // there.
        removeFile()
        val item = visibleIndexItem
        val imagePath = ShareOperation.url(item!!.thumbnailUrl)
        if (!imagePath.isNullOrEmpty()) {
            val mediaSourceId = item.mediaSourceId
            // Source id -1 marks local files, handled in the else branch; any other id is remote
            // and is downloaded through shareSelectedImage.
            if (mediaSourceId != -1L) {
                totalMediaShare++

                if (item.mimeType == null) {
                    item.mimeType = ""
                }
                if (!item.isVideo) {
                    var url = imagePath
                    // Remote images: small uses the thumbnail URL, actual and medium the source
                    // URL, each falling back to the URL built from the thumbnail; remote videos
                    // always use the source URL, and the size code is passed along.
                    if (selectionCriteria == 1) {
                        if (item.thumbnailUrl != null) {
                            url = ShareOperation.url(item.thumbnailUrl)
                        }
                        shareSelectedImage(url, item.isVideo, item.mimeType, selectionCriteria)
                    } else {
                        if (item.sourceUrl != null) {
                            url = ShareOperation.url(item.sourceUrl)
                        }
                        shareSelectedImage(url, item.isVideo, item.mimeType, selectionCriteria)
                    }
                } else {
                    var resized = imagePath
                    if (item.sourceUrl != null) {
                        resized = ShareOperation.url(item.sourceUrl)
                    }
                    shareSelectedImage(resized, item.isVideo, item.mimeType, selectionCriteria)
                }
            } else {
                if (item.isVideo) {
                    totalMediaShare++
                    when (selectionCriteria) {
                        // Local videos: small compresses at resize factor 0.9 and medium at 1.0,
                        // same bit rate, into kwiltTempFolder under the source file name, with
                        // results on the main thread; actual size scans the original so the
                        // scanner returns a content uri.
                        1 -> {
                            val source = File(item.sourceUrl.replace("file:/", ""))
                            val compressor = GiraffeCompressor.create()
                                    .input(item.sourceUrl.replace("file:/", ""))
                            compressor
                                    .output(Environment.getExternalStorageDirectory().path + "/kwiltTempFolder/" + source.name)
                                    .bitRate(2073600)
                                    .resizeFactor(0.9f)
                                    .ready()
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(SizeSelectionCompressSubscriber(this, source, this, selectionCriteria))
                        }
                        2 -> {
                            val file = File(item.sourceUrl.replace("file:/", ""))
                            val compressor = GiraffeCompressor.create().input(item.sourceUrl.replace("file:/", ""))
                            compressor
                                    .output(Environment.getExternalStorageDirectory().path + "/kwiltTempFolder/" + file.name)
                                    .bitRate(2073600)
                                    .resizeFactor(1f)
                                    .ready()
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(SizeSelectionSubscriber(this, file, this, selectionCriteria))
                        }
                        else -> {

                            var stringUrl = item.sourceUrl
                            stringUrl = stringUrl.replace("file:/", "")
                            val videoFile = File(stringUrl)
                            // The scan callback hands the uri to loadedMediaCallback, which
                            // switches to the UI thread itself.
                            MediaScannerConnection.scanFile(this@SingleImageTransferActivity, arrayOf(videoFile.toString()), null,
                                    MediaScannerConnection.OnScanCompletedListener { path, uri -> loadedMediaCallback(uri) })
                        }
                    }
                } else {
                    // Local images: small fits 400x400 at quality 30 and medium fits 1000x1000 at
                    // quality 60, both written to kwiltTempFolder. Actual size is shared from its
                    // own location through the FileProvider. A failed compression hides the
                    // progress panel and shows an error.
                    when (selectionCriteria) {
                        1 -> {
                            val imagePath = imagePath.replace("file:/", "")
                            val file = File(imagePath)
                            try {
                                val compressedImageFile = Compressor(this).setMaxWidth(400).setMaxHeight(400).setQuality(30).setDestinationDirectoryPath(Environment.getExternalStorageDirectory().path + "/kwiltTempFolder").compressToFile(file)
                                // The compressed file is looked up or inserted in MediaStore to
                                // obtain a content uri; a null uri is ignored by
                                // loadedMediaCallback.
                                loadedMediaCallback(getImageContentUri(this, compressedImageFile))
                            } catch (e: IOException) {
                                cancelProgressView()
                                showShareError()
                                e.printStackTrace()
                            }

                        }
                        2 -> {
                            val imagePath = imagePath.replace("file:/", "")
                            val file = File(imagePath)
                            try {
                                val compressedImageFile = Compressor(this).setMaxWidth(1000).setMaxHeight(1000).setQuality(60).setDestinationDirectoryPath(Environment.getExternalStorageDirectory().path + "/kwiltTempFolder").compressToFile(file)
                                loadedMediaCallback(getImageContentUri(this, compressedImageFile))
                            } catch (e: IOException) {
                                cancelProgressView()
                                showShareError()
                                e.printStackTrace()
                            }

                        }
                        else -> {
                            // share the original file through the FileProvider
                            val imageUri = FileProvider.getUriForFile(this, packageName + ".share", File(imagePath.replace("file:/", "")))
                            loadedMediaCallback(imageUri)
                        }
                    }
                }
            }
            // Marks that all parts were requested; with no remote save pending and a uri already
            // collected, as after the synchronous local image branches, loading is cleared here.
            loadAllMediaShare = true
            if (!hasRemotePhotos && uris.size > 0) {
                loading(false)
            }
        }
    }

    /**
     * This function is used for share selected image to select Social Media
     *
     * @param imageUrl      is the path of image which user wants to share
     * @param isVideo       boolean value that image is video or not
     * @param mimeType      specification of MIME format
     * @param selectionCriteria How to affect the quality of the compressed image.
     */
    private fun shareSelectedImage(imageUrl: String, isVideo: Boolean, mimeType: String, selectionCriteria: Int) {
        // Runs saveImageFile on the io scheduler with a file name carrying the current time in
        // milliseconds and the percent label for progress; a null uri emits nothing, and an
        // exception clears loading and shows the share error on the UI thread.
        Observable.create<Uri>(
                object : Action1<Emitter<Uri>> {
                    override fun call(emitter: Emitter<Uri>) {
                        try {
                            val uri = ShareOperation.saveImageFile(this@SingleImageTransferActivity, String.format("kwilt_shared_image%s.jpg", Date().time),
                                    imageUrl, null, isVideo, mimeType, selectionCriteria, findViewById<TextView>(R.id.file_conversion_percent))
                            if (uri != null) {
                                emitter.onNext(uri)
                            }
                        } catch (e: Exception) {
                            runOnUiThread {
                                loading(false)
                                showShareError()
                            }
                            e.printStackTrace()
                        }
                    }
                }, Emitter.BackpressureMode.BUFFER).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ objects -> loadedMediaCallback(objects) }, ShareErrorHandler)
    }

    /**
     * Collects a prepared content uri and opens the share intent
     *
     * @param uri desired uri
     */
    internal fun loadedMediaCallback(uri: Uri?) {
        // A null uri is ignored. Each non-null uri is added, counted and shared at once;
        // runOnUiThread is used because callers include the media scanner callback and compression
        // results.
        if (uri != null) {
            uris.add(uri)
            runOnUiThread { findViewById<TextView>(R.id.file_count).text = "1/1" }
            loadedMediaShare++
            runOnUiThread {
                loading(false)
                sharePhotosIntent() }
        }
    }

    internal fun loading(isLoading: Boolean) {
        // The flag is bound into the layout through the view model, so any caller toggles the
        // loading indicator.
        viewModel.showLoading.set(isLoading)
    }

    private fun showShareError() {
        AlertDialog.Builder(this)
                .setMessage(R.string.problem_when_share)
                .setPositiveButton(R.string.done, null)
                .setCancelable(true)
                .show()
    }

    /**
     * The intent is sent to the activity picked in defaultShareDialog. Compressed copies in
     * kwiltTempFolder are deleted when the next share starts; originals shared from elsewhere are
     * not touched.
     */
    private fun sharePhotosIntent() {

        findViewById<LinearLayout>(R.id.progress_dialog_layout).visibility = View.GONE
        val share = Intent()
        share.action = Intent.ACTION_SEND_MULTIPLE
        share.setClassName(selectedPackageName, selectedName)
        share.type = "*/*"
        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        share.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        startActivity(Intent.createChooser(share, getString(R.string.share_chooser_title)))
        // Temporary copies are kept until the next share starts.
    }

    private fun removeFile() {
        // Deletes only the direct children of kwiltTempFolder; a missing folder is skipped and
        // nested folders are not descended into.
        val path = Environment.getExternalStorageDirectory().path + "/kwiltTempFolder"
        val dir = File(path)
        if (dir.isDirectory) {
            val children = dir.list()
            if (children != null) {
                for (i in children.indices) {
                    File(dir, children[i]).delete()
                }
            }
        }
    }

    private fun getImageContentUri(context: Context, imageFile: File): Uri? {
        val filePath = imageFile.absolutePath
        // Looks for an existing MediaStore image row whose DATA column equals the file's absolute
        // path.
        val cursor = context.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media._ID), MediaStore.Images.Media.DATA + "=? ", arrayOf(filePath), null)

        // Found: the images collection uri plus the row id, so id 42 ends in /images/media/42. Not
        // found but the file exists: a new row is inserted and its uri returned. Otherwise null.
        // The cursor is closed on every path.
        return if (cursor != null && cursor.moveToFirst()) {
            val id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID))
            cursor.close()
            Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.toString(id))
        } else if (imageFile.exists()) {
            cursor?.close()
            val values = ContentValues()
            values.put(MediaStore.Images.Media.DATA, filePath)
            context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        } else {
            cursor?.close()
            null
        }
    }


    /**
     * This method saves onserved image to the storage
     */
    private fun saveToDevice() {
        // Takes the item from the current page rather than relying on the last page-change event.
        val currentIndex = findViewById<HackyViewPager>(R.id.vpImages).currentItem
        visibleIndexItem = adapter.getItem(currentIndex)
        if (visibleIndexItem != null) {
            val imagePath = ShareOperation.url(visibleIndexItem!!.sourceUrl)
            if (TextUtils.isEmpty(imagePath)) {
                saveError()
                return
            }
            val mediaSourceId = visibleIndexItem!!.mediaSourceId
            // Only remote items are saved, so local items do nothing here; hasRemotePhotos and
            // totalMediaShare are raised for the save.
            if (mediaSourceId != -1L) {
                hasRemotePhotos = true
                totalMediaShare++
                saveImage(imagePath, visibleIndexItem!!.isVideo, visibleIndexItem!!.mimeType)
            }
        }
    }

    /**
     * Downloads with savefileToCamera on the io scheduler under a time-stamped name, updating the
     * percent label; loading ends when a uri arrives or an error is signalled, and a thrown
     * exception shows the save error dialog.
     */
    private fun saveImage(imageUrl: String, isVideo: Boolean, mimeType: String) {
        loading(true)
        Observable.create<Uri>(object : Action1<Emitter<Uri>> {
            override fun call(emitter: Emitter<Uri>) {
                try {
                    val uri = ShareOperation.savefileToCamera(this@SingleImageTransferActivity, String.format("kwilt_shared_image%s.jpg", Date().time), imageUrl, null, isVideo,
                            mimeType, findViewById<TextView>(R.id.file_conversion_percent))
                    if (uri != null) {
                        emitter.onNext(uri)
                    }
                } catch (e: Exception) {
                    loading(false)
                    runOnUiThread { saveError() }
                    e.printStackTrace()
                }

            }
        }, Emitter.BackpressureMode.BUFFER).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
            loading(false)
        }, { loading(false) })
    }

    /**
     * Activate alert for show error when saving image to the device
     */
    private fun saveError() {
        AlertDialog.Builder(this)
                .setMessage(R.string.problem_when_save)
                .setPositiveButton(R.string.done, null)
                .setCancelable(true)
                .show()
    }

    private fun cancelProgressView() {
        findViewById<LinearLayout>(R.id.progress_dialog_layout).visibility = View.GONE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // When opened for an image update and DataManager reports the update, any returning child
        // closes this screen with RESULT_OK; otherwise only request code 325 is handled, by
        // deleting the ShareOperation file tree.
        if (isUpdateImage && DataManager.isUpdateImage) {
            setResult(Activity.RESULT_OK)
            finish()
        } else {
            if (requestCode == 325) {
                val file = ShareOperation.getFile(this)
                deleteRecursive(file)
            }
        }
    }

    private fun deleteRecursive(fileOrDirectory: File) {
        // Children are deleted before their directory, since File.delete fails on a non-empty
        // directory, and each deleted path, file or folder, is then passed to the media scanner.
        if (fileOrDirectory.isDirectory)
            for (child in fileOrDirectory.listFiles())
                deleteRecursive(child)

        fileOrDirectory.delete()
        notifyDeleteBroadCast(fileOrDirectory.toString())
    }

    private fun openGoogleMapsApp(lat: Double, lng: Double) {
        // Builds a maps query such as q=loc:48.85,2.35 from the coordinates and addresses the
        // Google Maps activity directly.
        val gmmIntentUri = Uri.parse("http://maps.google.com/maps?q=loc:" + lat + "," + lng)
        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
        mapIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")
        startActivity(mapIntent)
    }

    override fun onMapClick(lat: Double, lng: Double) {
        openGoogleMapsApp(lat, lng)
    }

    companion object {
        const val UPDATE_IMAGE_PRINTER = "UPDATE_IMAGE"
        const val CALLED_FROM_SD_CARD_KEY = "sd_card_call"
        const val HIDE_TAGS_SECTION_KEY = "hide_tags"
        const val HINT_TITLE = "hint_title"
        /**
         * Items for the next screen are handed over in this shared list rather than in the intent;
         * each companion startActivity call replaces its contents, and handleSetIntent reads it in
         * onCreate.
         */
        var mObjectList = ArrayList<IndexItem>()
        /**
         * Packs title, hint, update flag, entry index, grouping, tags flag and SD card flag into
         * extras and starts for result; when options are given their bundle is passed so the
         * shared element can animate in.
         */
        fun startActivity(context: Activity, mTitle: String, mHintTitle: String, isUpdateImage: Boolean, layoutPosition: Int, objectList: List<IndexItem>,
                          requestCode: Int, selectTab: Int, optionsCompat: ActivityOptionsCompat?, hideTagsSection: Boolean, calledFromSdCard: Boolean) {
            val intent = Intent(context, SingleImageTransferActivity::class.java)
            intent.putExtra("groupingType", selectTab)
            intent.putExtra("TITLE", mTitle)
            intent.putExtra(HINT_TITLE, mHintTitle)
            intent.putExtra(UPDATE_IMAGE_PRINTER, isUpdateImage)
            intent.putExtra("selectedImageUrl", layoutPosition)
            intent.putExtra(HIDE_TAGS_SECTION_KEY, hideTagsSection)
            intent.putExtra(CALLED_FROM_SD_CARD_KEY, calledFromSdCard)
            // The list is filled before the start call, since the new activity reads it during
            // onCreate.
            mObjectList.clear()
            mObjectList.addAll(objectList)
            if (optionsCompat != null) {
                context.startActivityForResult(intent, requestCode, optionsCompat.toBundle())
            } else {
                context.startActivityForResult(intent, requestCode)
            }
        }


    }
}
