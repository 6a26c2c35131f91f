/*
 * Shows the index items of one grouping in a RecyclerView through KeyViewAdapter, lets the user
 * select items, and starts a transfer of the selection to a shoebox storage device through
 * NewOffloadPhotosService. The grouping arrives as the "groupingType" QueryParameters extra.
 * onCreate builds the adapter and layout managers and runs the index query on an IO thread, with
 * results delivered on the main thread. Opening a group starts a nested copy of this activity, and
 * all copies share the companion's parentCallsList, which each one adds to on create and removes
 * from on finish or back. A top sheet edits sort order, list or grid view, and column count; the
 * edits are written to Preferences only on Done and then applied by updateLayoutManager. Selection
 * mode has no separate flag: the visibility of tv_cancel_curved is read as that flag throughout.
 */
package com.ixtevio.ui.main.sub_group

import android.app.Activity
import android.app.ActivityManager
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.app.SharedElementCallback
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixtevio.kwiltkit.Helper.DataManager
import com.ixtevio.kwiltkit.Helper.Helper
import com.ixtevio.kwiltkit.Helper.ThumbnailManager
import com.ixtevio.kwiltkit.config.Preferences
import com.ixtevio.kwiltkit.connectivity.ConnectivityChecker
import com.ixtevio.kwiltkit.datasources.local.LocalDataSource
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSource
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSync
import com.ixtevio.kwiltkit.domain.GetIndexItemsForFilterType
import com.ixtevio.kwiltkit.domain.GetLocationIndexItems
import com.ixtevio.kwiltkit.domain.GetPhotoStreamViewItems
import com.ixtevio.kwiltkit.domain.PhotoStreamItem
import com.ixtevio.kwiltkit.domain.QueryParameters
import com.ixtevio.kwiltkit.domain.TransferAnalytics
import com.ixtevio.kwiltkit.domain.TransferAnalyticsService
import com.ixtevio.kwiltkit.geocode.GeocodeLocation
import com.ixtevio.kwiltkit.geocode.LocationCache
import com.ixtevio.kwiltkit.grouping.FilterType
import com.ixtevio.kwiltkit.index.IndexItem
import com.ixtevio.kwiltkit.lifecycle.LifecycleEvent
import com.ixtevio.kwiltkit.lifecycle.LifecycleEventManager
import com.ixtevio.kwiltkit.lifecycle.LifecycleListener
import com.ixtevio.kwiltkit.mediasources.MediaSource
import com.ixtevio.kwiltkit.session.SessionManager
import com.ixtevio.kwiltkit.views.ItemSelectionListener
import com.ixtevio.kwiltkit.views.KeyViewAdapter
import com.ixtevio.kwiltkit.views.ShareCallBack
import com.ixtevio.kwiltkit.views.ShareOperation
import com.ixtevio.kwiltkit.views.styles.ColorSchemeManager
import com.ixtevio.sample.R
import com.ixtevio.services.NewOffloadPhotosService
import com.ixtevio.ui.base.BaseShareDataListAdapter
import com.ixtevio.ui.main.MainActivity
import com.ixtevio.ui.main.base.BaseSettingsDrawerActivity
import com.ixtevio.ui.main_menu.Activity.PhotoStreamActivity
import com.ixtevio.ui.main_menu.Activity.PhotoStreamFilterActivity
import com.ixtevio.ui.main_menu.Activity.Shoeboxes.SelectDestinationActivity
import com.ixtevio.ui.main_menu.transferpreferences.TransferSettingsInteractor
import com.ixtevio.ui.main_menu.transferpreferences.model.TransferPreferences
import com.ixtevio.ui.select_source.SourceAdapter
import com.ixtevio.ui.single_image.SingleImageTransferActivity
import com.ixtevio.ui.top_sheet.TopSheetBehavior
import com.ixtevio.ui.transfer.TransferPhotoActivity
import com.ixtevio.utils.convertDpToPixel
import com.ixtevio.utils.isServiceRunning
import com.ixtevio.utils.showMessageDialog

import io.reactivex.disposables.Disposable

import java.util.ArrayList
import java.util.Collections
import java.util.HashMap

import kotlinx.android.synthetic.main.activity_sub_group_transfer.*

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Func1
import rx.schedulers.Schedulers

/**
 * KeyViewAdapter reports taps, checks and binds back through the listener interfaces implemented
 * here. updateAdapter attaches these listeners in onResume and onPause detaches them, so the
 * callbacks reach this activity only while it is resumed.
 */
class SubGroupTransferActivity : BaseSettingsDrawerActivity(), LifecycleListener, ItemSelectionListener, ShareCallBack, KeyViewAdapter.BindAnimationListener {
    /**
     * Assigned in initTopSheet, the last step of onCreate. The touch listener and onBackPressed
     * read it, and both can only run after onCreate has finished.
     */
    private lateinit var topSheetBehavior: TopSheetBehavior<View>

    /**
     * Nullable in type, but initKeyViewAdapter creates it in onCreate before any of the !!
     * dereferences below can run.
     */
    internal var adapterKeyView: KeyViewAdapter? = null
    /**
     * Read from the ALL_CONTENT_TRANSFER extra. When true, the first preferences load selects
     * every item and starts the default transfer with no user tap.
     */
    private var copyAllContent = false

    /**
     * Posted on the main handler 500 ms after selectAllItem. In check mode it shows the adapter's
     * selected count in the title, and otherwise it puts back the normal title from
     * setTitleToolbar.
     */
    internal var mRunnable = Runnable {
        if (adapterKeyView!!.isShowCheck) {
            handleTitleSelected(adapterKeyView!!.getNumberSelected() > 0)
        } else {
            setTitleToolbar()
        }
    }
    /**
     * The grouping this screen shows, read from the "groupingType" extra. setTitleToolbar and
     * attachIndexItemsSubscription dereference it with !!, so the activity must be started with
     * that extra.
     */
    private var queryParameters: QueryParameters? = null
    private var getIndexItemsForFilterType: GetIndexItemsForFilterType? = null
    /**
     * Each subscription is kept so that it can be cancelled before being replaced and once more in
     * onDestroy.
     */
    private var itemSubscription: Subscription? = null
    private var listMediaSourceSubscription: Subscription? = null
    private var resumeSubscription: Subscription? = null

    /**
     * Within this class it is only cancelled, in onDestroy.
     */
    var subscription: Subscription? = null

    /**
     * Reset to false at the start of every index query.
     */
    private var loaded: Boolean = false
    /**
     * Extras copied in onActivityReenter. mCallback reads them once and then sets this back to
     * null.
     */
    private var mTmpReenterState: Bundle? = null
    /**
     * True only while the top sheet is expanded. selectSortBy ignores spinner events that arrive
     * while it is false, such as the initial selection when the spinner is first laid out, so
     * sortBy keeps its stored value.
     */
    private var isEnableSortBy = false
    /**
     * Pending settings edited in the top sheet. They reach Preferences only through
     * saveSettingView, and initViewSetting reloads them from Preferences each time the sheet
     * opens.
     */
    private var showListView = false
    private var numberColumn = 1
    /**
     * One of the codes "az", "za", "nd" or "od", matching spinner positions 0 to 3.
     */
    private var sortBy = "az"
    /**
     * Photo stream sources whose enabled state the user wants flipped, keyed by media source id. A
     * second click on the same source removes it again, so that source stays as it was.
     */
    private var listPhotoStreamItemSelected = HashMap<Long, PhotoStreamItem>()
    private val adapterSources = SourceAdapter(this, true)

    /**
     * Running count of checked items. onCheck adjusts it, and selectAllItem sets it to the item
     * count or to zero.
     */
    private var numberSelected = 0
    /**
     * Fallback upload directory that transfer() uses when the stored preferences give no
     * destination or directory.
     */
    private var uploadDir: String? = null
    /**
     * Share targets for image sends, with at most one entry per package, filled by
     * getListOfSharingSource.
     */
    private val activities = ArrayList<ResolveInfo>()
    /**
     * Placeholder view reused by mCallback as the shared element on return transitions.
     */
    private var tempTransitionView: ImageView? = null
    /**
     * Read from the UPDATE_IMAGE_PRINTER extra and passed on to every child screen opened from
     * here.
     */
    private var isUpdateImage = false


    /**
     * Stays null until a preferences emission is stored. transferDefaultPhoto and transfer() read
     * it when starting a default transfer.
     */
    internal var transferPreferences: TransferPreferences? = null
    /**
     * Disposed in onPause. onResume subscribes again whenever it is null or already disposed.
     */
    private var prefsDisposable: Disposable? = null
    /**
     * Set in getTransferDefault during onCreate. onResume and onDestroy rely on it already being
     * set.
     */
    internal lateinit var interactor: TransferSettingsInteractor
    private var getDefaultShoeboxSubscription: Subscription? = null

    /**
     * Returns true while the list is being dragged or is still settling after a fling, and false
     * when the recycler view is null or idle.
     */
    override fun onHolderBound(): Boolean {
        return (photo_recycler_view != null
                && photo_recycler_view!!.scrollState == RecyclerView.SCROLL_STATE_DRAGGING
                || photo_recycler_view != null
                && photo_recycler_view!!.scrollState == RecyclerView.SCROLL_STATE_SETTLING)
    }

    /**
     * Built anew on every call to showDialogRenameFolder.
     */
    private lateinit var dialogRenameFolder: Dialog

    /**
     * The linear manager serves the list view and the grid manager serves the thumbnail view. Both
     * are built in initLayoutManagerFastScroll, before initFastScrollView attaches the grid.
     */
    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var layoutFastScrollManager: GridLayoutManager


    /**
     * Created while the activity is being constructed on the main thread, so posted runnables such
     * as mRunnable run on the main thread.
     */
    private val handler = Handler()

    // Puts a placeholder view over the thumbnail of the item shown last, so the return transition lands on it
    private val mCallback = object : SharedElementCallback() {
        // When reenter extras exist, the item at the current position is looked up: the transition
        // names are replaced by that item's id and its on-screen thumbnail becomes the source.
        // Otherwise the view already mapped under the first name is used. For example, if the
        // detail screen opened at position 3 and returned at 7, the names become the id of item 7
        // and the thumbnail in the holder at 7 is used.
        override fun onMapSharedElements(names: MutableList<String>?, sharedElements: MutableMap<String, View>?) {
            // Shared element transitions exist only from API 21, so older devices leave the
            // mapping untouched.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val selectedViewPosition: Int
                val currentPosition: Int
                if (mTmpReenterState != null) {
                    selectedViewPosition = mTmpReenterState!!.getInt(EXTRA_STARTING_ALBUM_POSITION)
                    currentPosition = mTmpReenterState!!.getInt(EXTRA_CURRENT_ALBUM_POSITION)
                    // Cleared so that later exit transitions, which are not returns from a detail
                    // screen, take the else branch.
                    mTmpReenterState = null
                } else {
                    selectedViewPosition = -1
                    currentPosition = -1
                }
                // With an empty list the mapping stays as the framework built it. A null adapter
                // gives a null size, not zero, so execution continues.
                if (adapterKeyView?.indexItems?.size == 0) {
                    return
                }
                val name: String
                val selectedSharedView: View?

                if (selectedViewPosition != -1) {
                    val size = if (adapterKeyView == null || adapterKeyView!!.indexItems == null) 0 else adapterKeyView!!.indexItems.size
                    // If the list has shrunk below the returned position there is nothing to map,
                    // so the call returns early.
                    if (currentPosition >= size) {
                        return
                    }
                    val selectedItem = if (adapterKeyView == null)
                        null
                    else
                        adapterKeyView!!.indexItems[currentPosition]
                    name = selectedItem?.id?.toString() ?: ""
                    if (names != null) {
                        names.clear()
                    }
                    names?.add(name)

                    // A position that is not laid out has no holder, and the method stops here.
                    val selectedViewHolder = photo_recycler_view.findViewHolderForLayoutPosition(currentPosition)
                            ?: return

                    selectedSharedView = selectedViewHolder.itemView.findViewById(R.id.thumbnail)
                } else {
                    if (names == null) {
                        throw NullPointerException()
                    }
                    if (names.size == 0) {
                        return
                    }
                    name = names[0]
                    selectedSharedView = sharedElements?.get(names[0]) ?: return
                }

                // The placeholder is detached from any earlier parent before being added again,
                // because a view cannot have two parents. The cast assumes that parent is a
                // FrameLayout.
                if (tempTransitionView == null) {
                    tempTransitionView = ImageView(baseContext)
                } else {
                    (tempTransitionView!!.parent as FrameLayout).removeView(tempTransitionView)
                }

                val width = selectedSharedView!!.width
                val height = selectedSharedView.height - 2
                // The placeholder copies the shared view's width, height and left/top offsets
                // within its parent, so it covers the same spot.
                val params = RelativeLayout.LayoutParams(width, height)
                params.leftMargin = selectedSharedView.left
                params.topMargin = selectedSharedView.top
                tempTransitionView!!.layoutParams = params
                (selectedSharedView.parent as FrameLayout).addView(tempTransitionView)
                // Only the placeholder stays mapped under the name, so the framework animates it
                // in place of the real thumbnail.
                sharedElements?.clear()

                if (tempTransitionView != null && sharedElements != null) {
                    sharedElements[name] = tempTransitionView!!
                }
            }

        }
    }

    /**
     * The order of the steps matters. The layout and the exit callback are set before
     * super.onCreate runs. Query parameters are read before setTitleToolbar and initKeyViewAdapter
     * dereference them, and the grid manager is built before initFastScrollView attaches it.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.setContentView(R.layout.activity_sub_group_transfer)
        setExitSharedElementCallback(mCallback)
        super.onCreate(savedInstanceState)


        isUpdateImage = intent.getBooleanExtra(UPDATE_IMAGE_PRINTER, false)
        getIndexItemsForFilterType = GetIndexItemsForFilterType()
        copyAllContent = intent.getBooleanExtra(ALL_CONTENT_TRANSFER, false)

        // Sets the lateinit interactor, which onResume uses right after onCreate.
        getTransferDefault()
        // Clears the shared image and group selections so no selection carries over from another
        // screen.
        DataManager.clearListImage()
        DataManager.clearGroupSelected()
        handleClickViews()
        getQueryParameters()
        setTitleToolbar()
        initKeyViewAdapter()
        initLayoutManagerFastScroll()
        initFastScrollView()
        attachIndexItemsSubscription()
        getListOfSharingSource()
        initDialogOption()

        // Set up last, and it wires the buttons that expand and collapse the sheet.
        initTopSheet()

    }

    /**
     * Expanding the sheet loads the stored settings into its controls and disables the check
     * button. Collapsing only enables that button again and saves nothing. Dragging hides the dim
     * layer under the sheet, and initViewSetting shows it again.
     */
    private fun initTopSheet() {
        topSheetBehavior = TopSheetBehavior.from<View>(top_sheet)
        topSheetBehavior.setTopSheetCallback(object : TopSheetBehavior.TopSheetCallback() {
            override fun onStateChanged(view: View, newState: Int) {
                when (newState) {
                    TopSheetBehavior.STATE_EXPANDED -> {
                        isEnableSortBy = true
                        initViewSetting()
                    }
                    TopSheetBehavior.STATE_COLLAPSED -> {
                        isEnableSortBy = false
                        disableButtonsToolbar(false)
                    }
                    TopSheetBehavior.STATE_DRAGGING -> layout_bottom_setting_view.visibility = View.INVISIBLE
                }
            }

            override fun onSlide(view: View, slideOffset: Float) {}
        })


        initSpinnerSortBy()
        initListResource()
        handleGroupCheckbox()
        handleClickButtons()
    }

    /**
     * Sources appear in a two-column grid. Each click toggles that source's id in
     * listPhotoStreamItemSelected, and nothing changes until Done is pressed.
     */
    private fun initListResource() {
        val layoutManager = GridLayoutManager(this, 2)
        adapterSources.setOnItemClickedListener(object : SourceAdapter.OnItemClicked {
            override fun onItemClicked(item: PhotoStreamItem, position: Int) {
                if (listPhotoStreamItemSelected[item.mediaSource.id] != null) {
                    listPhotoStreamItemSelected.remove(item.mediaSource.id)
                } else {
                    listPhotoStreamItemSelected[item.mediaSource.id] = item
                }
            }
        })
        rv_sources.adapter = adapterSources
        rv_sources.layoutManager = layoutManager
    }

    /**
     * Done saves and then collapses. A tap on the dim layer collapses without saving, and the next
     * expand reloads from Preferences, so those edits are lost.
     */
    private fun handleClickButtons() {
        btn_done_setting_view.setOnClickListener {
            saveSettingView()
            topSheetBehavior.state = TopSheetBehavior.STATE_COLLAPSED
        }
        layout_bottom_setting_view.setOnClickListener { topSheetBehavior.state = TopSheetBehavior.STATE_COLLAPSED }
        btn_add_new_source.setOnClickListener { _ ->
            val intent = Intent(this, PhotoStreamActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Each row acts as one option of a radio group: checkListView or checkNumberColumns marks the
     * chosen row and clears the others.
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

    /**
     * The item order must match the position codes used by selectSortBy and handleViewSortBy: 0
     * az, 1 za, 2 nd, 3 od.
     */
    private fun initSpinnerSortBy() {
        val items = ArrayList<String>()
        items.add(resources.getString(R.string.sort_by_az))
        items.add(resources.getString(R.string.sort_by_za))
        items.add(resources.getString(R.string.sort_by_newest_day))
        items.add(resources.getString(R.string.sort_by_oldest_day))
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, items)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        sp_sort_by.adapter = adapter
        sp_sort_by.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                selectSortBy(pos)
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {
            }
        }
    }

    /**
     * Writes the three pending settings, then flips each toggled source to the opposite of its
     * current checked state, local and remote alike. The pending map is then emptied and
     * updateLayoutManager applies the new preferences to the list.
     */
    private fun saveSettingView() {
        Preferences.getInstance().setSortBy(sortBy)
        Preferences.getInstance().setColumnsNumber(numberColumn)
        Preferences.getInstance().setShowListView(showListView)
        for (id in listPhotoStreamItemSelected.keys) {
            val item = listPhotoStreamItemSelected[id]
            if (item != null) {
                if (item.isLocalSource) {
                    // Local sources are switched through the context, while remote ones need only
                    // the new flag.
                    item.enableLocalPhotoStream(this, !item.isChecked(this))
                } else {
                    item.enableRemotePhotoStream(!item.isChecked(this))
                }
            }
        }
        listPhotoStreamItemSelected.clear()
        updateLayoutManager()
    }

    /**
     * Stores the count and marks only its row. A value outside 1 to 5 still updates numberColumn
     * but leaves every row as it was.
     */
    private fun checkNumberColumns(number: Int) {
        numberColumn = number
        when (number) {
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
     * Each of these helpers swaps the checkbox icon and turns the label white when checked or gray
     * when not.
     */
    private fun checkNumberColumn1(value: Boolean) {
        iv_check_column_1.setImageResource(if (value) R.drawable.ic_checkbox_on else R.drawable.ic_check_off)
        txt_check_column_1.setTextColor(resources.getColor(if (value) R.color.color_white else R.color.color_text_gray))
    }

    private fun checkNumberColumn2(value: Boolean) {
        iv_check_column_2.setImageResource(if (value) R.drawable.ic_checkbox_on else R.drawable.ic_check_off)
        txt_check_column_2.setTextColor(resources.getColor(if (value) R.color.color_white else R.color.color_text_gray))
    }

    private fun checkNumberColumn3(value: Boolean) {
        iv_check_column_3.setImageResource(if (value) R.drawable.ic_checkbox_on else R.drawable.ic_check_off)
        txt_check_column_3.setTextColor(resources.getColor(if (value) R.color.color_white else R.color.color_text_gray))
    }

    private fun checkNumberColumn4(value: Boolean) {
        iv_check_column_4.setImageResource(if (value) R.drawable.ic_checkbox_on else R.drawable.ic_check_off)
        txt_check_column_4.setTextColor(resources.getColor(if (value) R.color.color_white else R.color.color_text_gray))
    }

    private fun checkNumberColumn5(value: Boolean) {
        iv_check_column_5.setImageResource(if (value) R.drawable.ic_checkbox_on else R.drawable.ic_check_off)
        txt_check_column_5.setTextColor(resources.getColor(if (value) R.color.color_white else R.color.color_text_gray))
    }

    /**
     * Also hides the column-count controls in list view, because the count only affects the grid.
     */
    private fun checkListView(value: Boolean) {
        showListView = value
        showListColumn(showListView)
        iv_check_list_view.setImageResource(if (value) R.drawable.ic_checkbox_on else R.drawable.ic_check_off)
        iv_check_thumbnails_view.setImageResource(if (value) R.drawable.ic_check_off else R.drawable.ic_checkbox_on)
        txt_check_list_view.setTextColor(resources.getColor(if (value) R.color.color_white else R.color.color_text_gray))
        txt_check_thumbnail_view.setTextColor(resources.getColor(if (value) R.color.color_text_gray else R.color.color_white))
    }

    private fun showListColumn(showListColumn: Boolean) {
        txt_title_number_column.visibility = if (showListColumn) View.GONE else View.VISIBLE
        layout_number_of_column.visibility = if (showListColumn) View.GONE else View.VISIBLE
    }

    /**
     * Maps the spinner position to a sort code. Positions outside 0 to 3, and any event while the
     * sheet is closed, leave sortBy unchanged.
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
     * Copies the stored settings into the pending fields, leaves selection mode if it is on,
     * disables the check button and syncs every control. It then reloads the source list.
     */
    private fun initViewSetting() {
        showListView = Preferences.getInstance().showListView
        numberColumn = Preferences.getInstance().columnNumber
        sortBy = Preferences.getInstance().sortBy
        // tv_cancel_curved being visible means selection mode is on. That mode is ended so it does
        // not run alongside the settings sheet.
        if (tv_cancel_curved.visibility == View.VISIBLE) {
            handleViewShowCheck(false)
        }
        disableButtonsToolbar(true)
        layout_bottom_setting_view.visibility = View.VISIBLE
        showListColumn(showListView)
        checkListView(Preferences.getInstance().showListView)
        checkNumberColumns(Preferences.getInstance().columnNumber)
        handleViewSortBy()
        getListMediaSource()
    }

    /**
     * Any earlier load still running is cancelled first so that only the newest list reaches the
     * adapter. The query runs on the IO scheduler and the adapter is updated on the main thread.
     */
    private fun getListMediaSource() {
        if (listMediaSourceSubscription != null && !listMediaSourceSubscription!!.isUnsubscribed) {
            listMediaSourceSubscription!!.unsubscribe()
        }
        listMediaSourceSubscription = GetPhotoStreamViewItems().execute(true, 0)
                .map(ListMediaSourceFilter)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ items ->
                    adapterSources.selectedItems.clear()
                    adapterSources.setItems(items)
                }, ListMediaSourceErrorAction)
    }

    /**
     * Moves the spinner to the stored code. An unknown code leaves the spinner where it is.
     */
    private fun handleViewSortBy() {
        when (Preferences.getInstance().sortBy) {
            "az" -> sp_sort_by.setSelection(0)
            "za" -> sp_sort_by.setSelection(1)
            "nd" -> sp_sort_by.setSelection(2)
            "od" -> sp_sort_by.setSelection(3)
        }
    }

    /**
     * While the settings sheet is open, the check button is disabled and shows its disabled icon.
     */
    private fun disableButtonsToolbar(disable: Boolean) {
        btn_check_curved.isEnabled = !disable
        btn_check_curved.setImageResource(if (disable) R.drawable.ic_check_disable else R.drawable.ic_selected_new)
    }

    /**
     * Sets up the interactor singleton with this activity and receives its preference emissions on
     * the main thread. TransferPreferencesAction handles each emission.
     */
    private fun getTransferDefault() {
        TransferSettingsInteractor.init(this)
        interactor = TransferSettingsInteractor.getInstance()
        prefsDisposable = interactor
                .transferPreferences
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(TransferPreferencesAction<Any>(this))
    }

    /**
     * Acts only for an all-content transfer. With no stored preferences it shows a toast.
     * Otherwise it selects every item and then starts the default transfer.
     */
    fun onTransferPreferencesLoaded() {
        if (copyAllContent) {
            if (transferPreferences == null) {
                Toast.makeText(this, getString(R.string.transfer_prefences_not_set), Toast.LENGTH_LONG).show()
            } else {
                // false means "not all selected yet", so selectAllItem selects everything.
                selectAllItem(false)
                transferDefaultPhoto()
            }
        }
    }

    private fun handleClickViews() {
        share_dialoge_img.setOnClickListener { _ -> showSharingDialog() }
        btn_transfer_custom.setOnClickListener { _ -> transferCustomPhotos() }
        btn_transfer_default.setOnClickListener { _ -> transferDefaultPhoto() }
        btn_cancel_transfer.setOnClickListener { _ -> cancelDialog() }
        tv_cancel_curved.setOnClickListener { _ -> handleViewShowCheck(false) }
        btn_check_curved.setOnClickListener { _ -> handleViewShowCheck(true) }
        // Passes the adapter's current all-selected flag, so the button toggles: when everything
        // is selected it deselects all, and otherwise it selects all.
        tv_select_all_curved.setOnClickListener { v -> selectAllItem(adapterKeyView!!.isSelectAll) }
        btn_back_curved.setOnClickListener { _ -> onBackPressed() }
        dialog_layout_select_copy.setOnClickListener { dialog_layout_select_copy.visibility = View.GONE }
        add_photo_stream_btn.setOnClickListener { addPhotoStream() }
        // ACTION_DOWN is consumed so that the matching ACTION_UP is delivered, and ACTION_UP
        // expands the settings sheet.
        btn_view_curved.setOnTouchListener { _, motionEvent ->
            when (motionEvent.actionMasked) {
                MotionEvent.ACTION_DOWN -> return@setOnTouchListener true
                MotionEvent.ACTION_UP -> topSheetBehavior.state = TopSheetBehavior.STATE_EXPANDED
            }
            return@setOnTouchListener false
        }
    }

    /**
     * Without read access to external storage this only asks for the permission. Once it is
     * granted, a later tap opens PhotoStreamFilterActivity.
     */
    private fun addPhotoStream() {
        val context: Context = this
        if (ContextCompat.checkSelfPermission(context,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            val activity: Activity = this
            ActivityCompat.requestPermissions(activity,
                    arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE),
                    255)
            ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE)
        } else {
            val intent = Intent(context, PhotoStreamFilterActivity::class.java)
            startActivity(intent)
        }

    }

    /**
     * The parameters are also pushed onto the shared parentCallsList, so onResume of any screen in
     * the chain re-runs the query of every screen above it.
     */
    private fun getQueryParameters() {
        queryParameters = intent.getParcelableExtra<QueryParameters>("groupingType")
        if (queryParameters != null) {
            parentCallsList.add(queryParameters!!)
        }
    }

    /**
     * Index 2 of the parameters carries a "true"/"false" string that sets the adapter's top-level
     * mode. It is read here, before attachIndexItemsSubscription overwrites it with "true", so a
     * "false" value still gives setTopLevel(false).
     */
    private fun initKeyViewAdapter() {
        adapterKeyView = KeyViewAdapter(this)
        adapterKeyView?.apply {
            setIsTransfer(true)
            val topLevel = queryParameters?.parameters?.get(2)
            setTopLevel("true" == topLevel)
            setShowListView(Preferences.getInstance().showListView)
            setSortBy(Preferences.getInstance().sortBy)
        }
    }

    /**
     * Nested scrolling is turned off, and the grid manager built just before is attached.
     */
    private fun initFastScrollView() {
        photo_recycler_view.layoutManager = layoutFastScrollManager
        photo_recycler_view.setNestedScrollingEnabled(false)
        photo_recycler_view.adapter = adapterKeyView
    }

    /**
     * Builds the grid with the stored column count. Collection items and missing items take a full
     * row, while other items take one cell. For example, with 3 columns a collection header fills
     * its row and the photos after it fill three per row. The count is captured here, so
     * updateLayoutManager installs a fresh lookup when it changes.
     */
    private fun initLayoutManagerFastScroll() {
        linearLayoutManager = LinearLayoutManager(this)
        val numberOfColumn = Preferences.getInstance().columnNumber
        layoutFastScrollManager = GridLayoutManager(this, numberOfColumn)
        layoutFastScrollManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val item = adapterKeyView!!.indexItems[position] ?: return numberOfColumn
                return if (item.isCollection) {
                    numberOfColumn
                } else {
                    1
                }
            }
        }
    }

    /**
     * A nested screen receives "ROOT_TTILE" from onGroupSelected. It shows that parent title as
     * the main title and its own title as a hint, while a top screen shows only its own title.
     */
    private fun setTitleToolbar() {
        if (intent.getStringExtra("ROOT_TTILE") != null) {
            txt_title_curved.text = intent.getStringExtra("ROOT_TTILE")
            layout_toolbar_title_hint_curved.visibility = View.VISIBLE
            tv_toolbar_hint_curved.text = queryParameters!!.title
            space.visibility = View.VISIBLE
        } else {
            txt_title_curved.text = queryParameters!!.title
        }
    }

    /**
     * Lists every activity that accepts an image send and keeps the first one per package,
     * comparing names case-insensitively. For example, two send activities from the same package
     * yield a single entry.
     */
    private fun getListOfSharingSource() {
        val i = Intent(Intent.ACTION_SEND)
        i.type = "image/*"
        val sources = packageManager.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY)
        val listSize = sources.size

        var isDuplicateActivity: Boolean
        for (j in 0 until listSize) {
            isDuplicateActivity = false
            for (k in activities.indices) {
                if (activities[k].activityInfo.packageName.equals(sources[j].activityInfo.packageName, ignoreCase = true)) {
                    isDuplicateActivity = true
                }
            }
            if (!isDuplicateActivity) {
                activities.add(sources[j])
            }
        }
    }

    /**
     * Copies the returned positions and scrolls to the current one if it differs from the starting
     * one. The enter transition is held until the next pre-draw, so mCallback can find the holder
     * at that position once layout has run.
     */
    override fun onActivityReenter(requestCode: Int, data: Intent) {
        super.onActivityReenter(requestCode, data)
        mTmpReenterState = Bundle(data.extras)
        val startingPosition = mTmpReenterState!!.getInt(EXTRA_STARTING_ALBUM_POSITION)
        val currentPosition = mTmpReenterState!!.getInt(EXTRA_CURRENT_ALBUM_POSITION)
        if (startingPosition != currentPosition) {
            photo_recycler_view.scrollToPosition(currentPosition)
        }
        supportPostponeEnterTransition()
        photo_recycler_view.viewTreeObserver
                .addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        // The listener removes itself first, so it runs only for one frame.
                        photo_recycler_view.viewTreeObserver.removeOnPreDrawListener(this)
                        photo_recycler_view.requestLayout()
                        supportStartPostponedEnterTransition()
                        return true
                    }
                })
    }

    /**
     * Resubscribes to transfer preferences if needed. It then re-runs the query of every screen in
     * the shared chain, one after another, and re-attaches this screen's own query after each
     * result. It also re-attaches the adapter callbacks, refreshes counts and theme, and applies
     * the stored layout settings.
     */
    override fun onResume() {
        super.onResume()
        if (prefsDisposable == null || prefsDisposable!!.isDisposed) {
            // Only the stored preferences are refreshed here; the all-content auto start in
            // onTransferPreferencesLoaded stays tied to the first load from onCreate.
            prefsDisposable = interactor
                    .transferPreferences
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe { prefs ->
                        transferPreferences = prefs
                        // With no destination shoebox stored, a default one is looked up.
                        if (prefs.destinationShoebox.isNullOrEmpty()) getDefaultShoebox()
                    }
        }
        interactor.getTransferPreferences()
        if (resumeSubscription != null && !resumeSubscription!!.isUnsubscribed) {
            resumeSubscription!!.unsubscribe()
        }
        // concatMap runs the queries strictly in order. The parent results themselves are
        // discarded, and each emission only triggers attachIndexItemsSubscription again, so a
        // chain of three screens re-attaches at least three times.
        resumeSubscription = Observable.from(parentCallsList)
                .concatMap(Func1<QueryParameters, Observable<List<IndexItem>>> { parameters ->
                    getIndexItemsForFilterType!!.executeAsync(parameters, null)
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ indexItems -> attachIndexItemsSubscription() }, ResumeErrorAction)

        // Balanced by the decrement in onPause.
        ThumbnailManager.allowedBySubGroupActivity.incrementAndGet()
        handleUIListItem()
        updateAdapter()
        if (DataManager.isCheckPrinter()) {
            addNumberImagePrinter()
        }

        updateColorTheme()
        updateLayoutManager()
    }

    /**
     * Attaches the callbacks that onPause removes and brings the adapter's check mode in line with
     * selection mode.
     */
    private fun updateAdapter() {
        if (adapterKeyView != null) {
            adapterKeyView!!.update()
            adapterKeyView!!.listner = this
            adapterKeyView!!.bindListener = this
            adapterKeyView!!.setShowCheck(tv_cancel_curved.visibility == View.VISIBLE)
        }
    }

    /**
     * The screen counts as empty when local photos are disabled and no remote media source is
     * active. It then hides the list and shows a message and button, whose text depends on whether
     * the session is logged out.
     */
    private fun handleUIListItem() {
        var isEmptyData = !LocalDataSource.getInstance().getLocalEnabled(this)
        if (isEmptyData) {
            isEmptyData = RemoteDataSource.getInstance().activeMediaSources.size == 0
        }
        if (isEmptyData) {
            add_photo_stream_txt.text = getString(if (SessionManager.getInstance().isLoggedOut)
                R.string.local_photos_access_msg
            else
                R.string.no_photos_msg)
            add_photo_stream_btn.text = getString(if (SessionManager.getInstance().isLoggedOut)
                R.string.btn_enable_local_photos
            else
                R.string.btn_add_photo_streams)
        }

        add_photo_stream_btn.visibility = if (isEmptyData) View.VISIBLE else View.GONE
        add_photo_stream_txt.visibility = if (isEmptyData) View.VISIBLE else View.GONE
        photo_recycler_view.visibility = if (isEmptyData) View.GONE else View.VISIBLE
    }

    /**
     * From API 21 the status bar takes the toolbar colour. The recent-apps entry is recoloured for
     * the current scheme.
     */
    private fun updateColorTheme() {
        val colorScheme = ColorSchemeManager.getCurrentScheme(this)
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            val window = window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.color_bg_toolbar)
        }

        Helper.changeColorRecentAppsTitle(colorScheme, this, BitmapFactory.decodeResource(resources, R.mipmap.kwilt_launcher_icon))
    }

    /**
     * Looks up shoeboxes on the IO scheduler. DefaultShoeboxListAction receives the result on the
     * main thread.
     */
    internal fun getDefaultShoebox() {
        getDefaultShoeboxSubscription = GetPhotoStreamViewItems().executeShoeboxes()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(DefaultShoeboxListAction<Any>(this), ExecuteShoeboxesErrorAction)

    }

    /**
     * The list takes the toolbar colour when list view is on and the adapter is not showing all
     * folders. Otherwise it takes the scheme's background colour.
     */
    private fun updateColorScheme() {
        val colorScheme = ColorSchemeManager.getCurrentScheme(this)
        val isShowAllFolder = Preferences.getInstance().showListView && !adapterKeyView!!.isShowAllFolder
        photo_recycler_view.setBackgroundColor(if (isShowAllFolder) resources.getColor(R.color.color_bg_toolbar) else colorScheme.backgroundColor)
        photo_recycler_view.setPopupBgColor(Color.DKGRAY)
    }

    /**
     * Detaches everything onResume attaches, so a paused screen receives no adapter callbacks or
     * lifecycle events.
     */
    override fun onPause() {
        super.onPause()
        // The preferences subscription is created in onCreate and created again in onResume after
        // this dispose.
        if (prefsDisposable != null && !prefsDisposable!!.isDisposed) {
            prefsDisposable!!.dispose()
        }
        ThumbnailManager.allowedBySubGroupActivity.decrementAndGet()
        if (adapterKeyView != null) {
            adapterKeyView!!.listner = null
            adapterKeyView!!.bindListener = null
        }
        LifecycleEventManager.getInstance().removeListener(this)
    }

    /**
     * Cancels any query still running, forces the top-level flag at index 2 to "true", and queries
     * again. The same parameters object is held in parentCallsList, so that entry changes too.
     * onBackpressureLatest keeps only the newest result when the main thread falls behind.
     */
    internal fun attachIndexItemsSubscription() {
        loaded = false

        if (itemSubscription != null && !itemSubscription!!.isUnsubscribed) {
            itemSubscription!!.unsubscribe()
            itemSubscription = null
        }
        if (getIndexItemsForFilterType != null) {
            queryParameters!!.parameters[2] = true.toString()
            itemSubscription = getIndexItemsForFilterType!!.executeAsync(queryParameters, null)
                    .subscribeOn(Schedulers.io())
                    .onBackpressureLatest()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(AttachIndexItemsConsumer(this), AttachIndexItemsErrorAction)
        }
    }

    /**
     * Every subscription is cancelled and the interactor is shut down before the framework tears
     * the activity down.
     */
    override fun onDestroy() {
        if (itemSubscription != null && !itemSubscription!!.isUnsubscribed) {
            itemSubscription!!.unsubscribe()
            itemSubscription = null
        }
        if (subscription != null && !subscription!!.isUnsubscribed) {
            subscription!!.unsubscribe()
            subscription = null
        }
        if (listMediaSourceSubscription != null && !listMediaSourceSubscription!!.isUnsubscribed) {
            listMediaSourceSubscription!!.unsubscribe()
            listMediaSourceSubscription = null
        }
        if (resumeSubscription != null && !resumeSubscription!!.isUnsubscribed) {
            resumeSubscription!!.unsubscribe()
            resumeSubscription = null
        }
        if (getDefaultShoeboxSubscription != null && !getDefaultShoeboxSubscription!!.isUnsubscribed) {
            getDefaultShoeboxSubscription!!.unsubscribe()
            getDefaultShoeboxSubscription = null
        }
        interactor.onDestroy()
        super.onDestroy()
    }

    /**
     * The UI work is routed through runOnUiThread, so it runs on the main thread whichever thread
     * reports the event. On logout the app returns to MainActivity and clears the activities above
     * it.
     */
    override fun lifecycleEventCompleted(event: LifecycleEvent) {
        if (event == LifecycleEvent.Login || event == LifecycleEvent.Logout) {
            runOnUiThread { this@SubGroupTransferActivity.updateNavigationMenu() }
        }
        if (event == LifecycleEvent.Logout) {
            runOnUiThread {
                val intent = Intent(this@SubGroupTransferActivity, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
            }
        }
    }

    /**
     * When not sharing, the tapped row is scrolled into view and the detail screen opens shortly
     * afterwards. Banner items are swapped for root timeline or location parameters, and on API
     * 21+ the thumbnail becomes the shared element. While sharing, the call goes to the
     * single-argument onImageSelected.
     */
    override fun onImageSelected(indexItems: List<IndexItem>, indexItem: IndexItem, layoutPosition: Int, view: View) {
        val eventManager = LifecycleEventManager.getInstance()
        if (!eventManager.isSharing()) {
            photo_recycler_view.scrollToPosition(layoutPosition)
            Handler().postDelayed({
                var parameters = indexItem.queryParameters
                if (parameters.filterType == FilterType.BANNER_TIMELINE) {
                    parameters = QueryParameters.buildRootParametersForFilterType(parameters.filterType)
                } else if (parameters.filterType == FilterType.BANNER_LOCATION) {
                    val location = LocationCache.getInstance()
                            .geocodeCoordinates(indexItem.getLatitude(), indexItem.getLongitude())
                    parameters = GetLocationIndexItems.buildBannerQueryParameters(location!!)
                }
                val thumbnail = view.findViewById<ImageView>(R.id.thumbnail)
                var options: ActivityOptionsCompat? = null
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    options = ActivityOptionsCompat
                            .makeSceneTransitionAnimation(this,
                                    thumbnail,
                                    thumbnail.transitionName)
                }
                SingleImageTransferActivity.startActivity(this@SubGroupTransferActivity,
                        txt_title_curved.text.toString(),
                        tv_toolbar_hint_curved.text.toString(),
                        isUpdateImage,
                        layoutPosition,
                        indexItems,
                        REQUEST_CODE_SELECT_IMAGE,
                        parameters.filterType,
                        options,
                        false, false)
            }, 25)
        } else {
            onImageSelected(indexItem)
        }
    }

    override fun onBannerSelected(filterType: Int, geocodeLocation: GeocodeLocation) {}

    /**
     * Opens a nested copy of this screen for the group, outside selection mode only. It passes the
     * group's parameters, the current title as the parent title and the printer flag, and picks
     * the request code by whether sharing is active.
     */
    override fun onGroupSelected(indexItem: IndexItem, view: View) {
        if (tv_cancel_curved.visibility == View.GONE) {
            val intent = Intent(this, SubGroupTransferActivity::class.java)
            intent.putExtra("groupingType", indexItem.queryParameters)
            intent.putExtra("ROOT_TTILE", txt_title_curved.text.toString())
            intent.putExtra(UPDATE_IMAGE_PRINTER, isUpdateImage)
            if (LifecycleEventManager.getInstance().isSharing()) {
                startActivityForResult(intent, 100)
            } else {
                startActivityForResult(intent, REQUEST_CODE_FILTER)
            }
        }
    }

    override fun shareCallBack(success: Boolean?) {

    }

    override fun shareImage(item: IndexItem) {

    }

    override fun shareMessengerImage(item: IndexItem) {

    }

    /**
     * Keeps numberSelected in step with each check. For example, checking all 5 items of a 5-item
     * list brings it to 5, and addNumberImagePrinter then offers "deselect all".
     */
    override fun onCheck(indexItem: IndexItem) {
        if (indexItem.isCheck) {
            numberSelected++
        } else {
            numberSelected--
        }
        addNumberImagePrinter()
    }

    /**
     * Syncs check mode with the adapter and then branches on the printer check. When it is set,
     * selection mode is shown, and the transfer icon turns on if any printer images exist. When it
     * is not set, the image list is emptied and the icon turned off. The select-all button, title
     * and transfer icon visibilities follow the same check.
     */
    override fun onLongImageSelectedImage(indexItem: IndexItem) {
        if (adapterKeyView != null) {
            adapterKeyView!!.setShowCheck(tv_cancel_curved.visibility == View.VISIBLE)
        }
        if (DataManager.isCheckPrinter()) {
            addNumberImagePrinter()
            tv_cancel_curved.visibility = View.VISIBLE
            if (DataManager.getListImagePrinter().size <= 0) {
                txt_title_curved.text = getString(R.string.lbl_select_items)
            }
            share_dialoge_img!!.setBackgroundResource(if (DataManager.getListImagePrinter().size > 0) R.drawable.ic_transfer_on else R.drawable.ic_transfer_off)
        } else {
            DataManager.clearListImage()
            share_dialoge_img!!.setBackgroundResource(R.drawable.ic_transfer_off)
        }
        tv_select_all_curved.visibility = if (DataManager.isCheckPrinter()) View.VISIBLE else View.GONE
        val isShowTxtTitle = if (DataManager.isCheckPrinter()) View.GONE else View.VISIBLE
        txt_title_curved.visibility = isShowTxtTitle
        share_dialoge_img.visibility = if (DataManager.isCheckPrinter()) View.VISIBLE else View.GONE
    }

    override fun onSelectOption(item: IndexItem?) {

    }

    override fun onDeleteImage(indexItem: IndexItem) {

    }

    override fun onFinishDelete() {

    }

    override fun percentageCount(percentage: Int?) {

    }

    /**
     * The transfer icon and title follow whether anything is selected. "Select all" becomes
     * "deselect all" when numberSelected equals the item count, which is also true for an empty
     * list with nothing selected.
     */
    private fun addNumberImagePrinter() {
        val isHasItem = adapterKeyView?.getNumberSelected()!! > 0L
        share_dialoge_img!!.setBackgroundResource(if (isHasItem) R.drawable.ic_transfer_on else R.drawable.ic_transfer_off)
        handleTitleSelected(isHasItem)
        val selectAll = numberSelected == adapterKeyView?.indexItems!!.size
        tv_select_all_curved.text = getString(if (selectAll) R.string.lbl_deselect_all else R.string.lbl_select_all)
        adapterKeyView?.isSelectAll = selectAll
    }

    /**
     * Uses the plural string above one item, passing the count as text. For example, 3 selected
     * gives selected_items_transfer with "3".
     */
    private fun handleTitleSelected(isShow: Boolean) {
        if (isShow) {
            val isMultiple = adapterKeyView!!.getNumberSelected() > 1
            txt_title_curved.text = getString(if (isMultiple) R.string.selected_items_transfer else R.string.selected_item_transfer,
                    adapterKeyView?.getNumberSelected().toString())
        } else {
            txt_title_curved.text = getString(R.string.lbl_select_items)
        }
    }

    /**
     * The option panel closes on Cancel, and also after Rename opens the rename dialog.
     */
    private fun initDialogOption() {
        button_cancel_dialog_option.setOnClickListener { handleDialogOption(false) }
        btn_rename.setOnClickListener {
            showDialogRenameFolder()
            handleDialogOption(false)
        }
    }

    private fun handleDialogOption(isShow: Boolean) {
        dialog_layout_select_option.visibility = if (isShow) View.VISIBLE else View.GONE
    }

    /**
     * Builds a new non-cancelable dialog 300 dp wide in the screen centre. It reuses the
     * add-folder layout with rename texts, and RenameFolderClickListener handles the confirm
     * button.
     */
    private fun showDialogRenameFolder() {
        val context: Context = this
        dialogRenameFolder = Dialog(context)
        dialogRenameFolder.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogRenameFolder.setCancelable(false)
        dialogRenameFolder.setContentView(R.layout.dialog_add_folder)
        val lp = WindowManager.LayoutParams()
        val window = dialogRenameFolder.window
        lp.copyFrom(window?.attributes)
        val width = convertDpToPixel(300f, context).toInt()
        lp.width = width
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.gravity = Gravity.CENTER
        dialogRenameFolder.window?.attributes = lp

        val btnCancel = dialogRenameFolder.findViewById<Button>(R.id.btn_cancel)
        val btnOk = dialogRenameFolder.findViewById<Button>(R.id.btn_create)
        val txtTitleDialog = dialogRenameFolder.findViewById<TextView>(R.id.txt_title_dialog)
        val edtNameFolder = dialogRenameFolder.findViewById<EditText>(R.id.ed_name_folder)

        txtTitleDialog.text = resources.getString(R.string.title_rename_folder)
        btnOk.text = resources.getString(R.string.rename)
        btnCancel.setOnClickListener { dialogRenameFolder.dismiss() }
        btnOk.setOnClickListener(RenameFolderClickListener)
        dialogRenameFolder.show()

    }

    /**
     * Removes this screen's parameters from the shared chain. Removing an entry that is already
     * gone has no effect.
     */
    override fun finish() {
        if (queryParameters != null) {
            parentCallsList.remove(queryParameters)
        }
        super.finish()
    }

    /**
     * Switches selection mode by the visibility of tv_cancel_curved. Leaving the mode deselects
     * every item and restores the normal title.
     */
    private fun handleViewShowCheck(isShow: Boolean) {
        tv_select_all_curved.visibility = if (isShow) View.VISIBLE else View.GONE
        tv_cancel_curved.visibility = if (isShow) View.VISIBLE else View.GONE
        btn_check_curved.visibility = if (isShow) View.GONE else View.VISIBLE
        btn_back_curved.visibility = if (isShow) View.GONE else View.VISIBLE
        if (adapterKeyView != null) {
            adapterKeyView!!.setShowCheck(isShow)
        }
        if (!isShow) {
            removeSelection()
            setTitleToolbar()
        } else {
            txt_title_curved.text = resources.getString(R.string.lbl_select_items)
        }
    }

    /**
     * Back closes things in this order: the drawer, selection mode, the option panel, the expanded
     * settings sheet, and the loading overlay. Only then does it leave the screen, removing this
     * screen's entry from the shared chain.
     */
    override fun onBackPressed() {
        if (drawer_layout!!.isDrawerOpen(GravityCompat.END)) {
            drawer_layout!!.closeDrawers()
        } else if (tv_cancel_curved.visibility == View.VISIBLE) {
            handleViewShowCheck(false)
        } else if (dialog_layout_select_option.visibility == View.VISIBLE) {
            handleDialogOption(false)
        } else {
            if (topSheetBehavior.state == TopSheetBehavior.STATE_EXPANDED) {
                topSheetBehavior.state = TopSheetBehavior.STATE_COLLAPSED
            } else {
                if (loading_overlay.visibility == View.VISIBLE) {
                    loading_overlay.visibility = View.GONE
                } else {
                    if (queryParameters != null) {
                        parentCallsList.remove(queryParameters)
                    }
                    super.onBackPressed()
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }
            }
        }
    }

    /**
     * The argument means "everything is already selected": false selects all and true deselects
     * all. Filter type 0 is used when there are no parameters. For example, with 8 items
     * selectAllItem(false) selects all, sets numberSelected to 8 and turns the transfer icon on.
     * The title refresh is posted even when the list is empty.
     */
    private fun selectAllItem(isSelectAll: Boolean) {
        if (adapterKeyView != null) {
            if (!adapterKeyView!!.getIndexItems()!!.isEmpty()) {
                if (!isSelectAll) {
                    adapterKeyView?.selectAllItem(queryParameters?.filterType ?: 0, true)
                } else {
                    adapterKeyView?.DeselectAllItem(queryParameters?.filterType ?: 0)
                }
                tv_select_all_curved.text = getString(if (!isSelectAll) R.string.lbl_deselect_all else R.string.lbl_select_all)
                numberSelected = if (!isSelectAll) adapterKeyView?.indexItems!!.size else 0
                share_dialoge_img!!.setBackgroundResource(if (isSelectAll) R.drawable.ic_transfer_off else R.drawable.ic_transfer_on)
            }
            handler.postDelayed(mRunnable, 500)
        }
    }

    /**
     * Opens the copy panel only when printer images are selected, after deciding which transfer
     * buttons it should offer.
     */
    fun showSharingDialog() {
        dialog_layout_select_copy.setBackgroundColor(resources.getColor(R.color.dialog_bg))
        if (DataManager.getListImagePrinter().size > 0) {
            checkAbleToTransferPhotos()
            dialog_layout_select_copy.visibility = View.VISIBLE
        }
    }

    /**
     * Filled by checkAbleToTransferPhotos and defaultShareDialog. shoeboxAccountHolder is also the
     * fallback account used by transfer().
     */
    private var selectedPhotos: MutableList<IndexItem>? = null
    private var selectedPackageName: String? = null
    private var selectedName: String? = null
    private var shoeboxAccountHolder: String? = null
    private var shoeBoxes: MutableList<MediaSource>? = null

    /**
     * Gathers shoebox storage devices and the selected items whose thumbnail resolves to a
     * "file:/" path. Transfer buttons appear only when at least one shoebox exists and every
     * selected item is such a local file. For example, 4 selected items with 3 local ones hide
     * both buttons.
     */
    private fun checkAbleToTransferPhotos() {
        shoeBoxes = ArrayList<MediaSource>()
        for (id: Long in RemoteDataSync.getInstance().storageDevice) {
            val mediaSource: MediaSource = RemoteDataSource.getInstance().getMediaSourceById(id)!!
            if (mediaSource.isShoebox) {
                shoeBoxes?.add(mediaSource)
            }
        }

        selectedPhotos = ArrayList<IndexItem>()
        if (DataManager.getListImagePrinter().size > 0) {
            for (selectedItem: IndexItem in DataManager.getListImagePrinter()) {
                val path = ShareOperation.url(selectedItem.getThumbnailUrl())
                if (path != null && !path.equals("", ignoreCase = true)) {
                    if (path.startsWith("file:/")) {
                        (selectedPhotos)?.add(selectedItem)
                    }
                }
            }
        }

        var found = false
        if (shoeBoxes != null &&
                !shoeBoxes!!.isEmpty() &&
                selectedPhotos != null &&
                !selectedPhotos!!.isEmpty() &&
                selectedPhotos!!.size == DataManager.getListImagePrinter().size) {
            found = true
        }
        transfer_btn_wrapper_custom.visibility = if (found) View.VISIBLE else View.GONE
        transfer_btn_wrapper_default.visibility = if (found) View.VISIBLE else View.GONE
    }

    fun share() {
        defaultShareDialog()
    }

    /**
     * Closes the copy panel first. A running offload service blocks a second transfer.
     */
    private fun transferCustomPhotos() {
        cancelDialog()
        if (isServiceRunning(NewOffloadPhotosService::class.java)) {
            AlertDialog.Builder(this)
                    .setMessage(R.string.already_transfer_progress)
                    .setPositiveButton(R.string.done, null)
                    .setCancelable(true)
                    .show()
        } else {
            browseMyShoebox()
        }
    }

    /**
     * With storage devices registered, the user picks a destination. With none, a product page
     * opens in the browser. The slide animation plays in both cases.
     */
    private fun browseMyShoebox() {
        if (RemoteDataSync.getInstance().storageDeviceCount > 0) {
            val intent = Intent(this, SelectDestinationActivity::class.java)
            startActivity(intent)
        } else {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://www.device-shop.example/product/storage-device/")))
        }
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    /**
     * Matches running services by class name. The two-argument call in transferDefaultPhoto goes
     * to the imported utility, not to this method.
     */
    private fun isServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * Deselects every item, because true means "all selected, so clear them".
     */
    private fun removeSelection() {
        selectAllItem(true)
    }

    /**
     * Shows the share targets in a three-column grid. A pick records the package and activity
     * name, then closes both the dialog and the copy panel.
     */
    private fun defaultShareDialog() {
        val builder = AlertDialog.Builder(this)
        val dialogView = View.inflate(this, R.layout.default_share_list_item, null)
        builder.setView(dialogView)
        val alertDialog = builder.create()
        alertDialog.show()
        val recyclerView = dialogView.findViewById<RecyclerView>(R.id.activity_main_recycler)
        recyclerView.setHasFixedSize(true)
        val layoutManager = GridLayoutManager(applicationContext, 3)
        recyclerView.layoutManager = layoutManager
        val adapter = BaseShareDataListAdapter(applicationContext, activities.toTypedArray(),
                object : BaseShareDataListAdapter.OnItemClickListener {
                    override fun onItemClick(info: ResolveInfo) {
                        selectedPackageName = info.activityInfo.packageName
                        selectedName = info.activityInfo.name
                        alertDialog.dismiss()
                        cancelDialog()
                    }
                })
        recyclerView.adapter = adapter

    }

    private fun cancelDialog() {
        dialog_layout_select_copy.visibility = View.GONE
    }

    /**
     * Applies the stored settings to the list: the linear manager for list view, or the grid with
     * a new span lookup capturing the stored column count. Selection mode is also ended. The
     * adapter is set again only when the list-view flag or sort order changed, so the recycler
     * rebinds every row with the new layout. For example, going from 3 to 4 columns only changes
     * spanCount and the lookup.
     */
    private fun updateLayoutManager() {
        updateColorScheme()

        var isChange = false
        if (Preferences.getInstance().showListView) {
            photo_recycler_view.layoutManager = linearLayoutManager
        } else {
            photo_recycler_view.layoutManager = layoutFastScrollManager
            val numberOfColumn = Preferences.getInstance().columnNumber
            layoutFastScrollManager.spanCount = numberOfColumn
            layoutFastScrollManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return adapterKeyView!!.indexItems[position]?.let { item ->
                        if (item.isCollection) {
                            numberOfColumn
                        } else {
                            1
                        }
                    } ?: numberOfColumn

                }
            }
        }
        // Runs on every call, including from onResume, so returning to the screen clears any
        // selection.
        handleViewShowCheck(false)
        if (adapterKeyView == null || adapterKeyView!!.getShowListView() != Preferences.getInstance().showListView) {
            if (adapterKeyView != null) adapterKeyView!!.setShowListView(Preferences.getInstance().showListView)
            isChange = true
        }

        if (adapterKeyView?.getSortBy() != Preferences.getInstance().sortBy) {
            adapterKeyView?.setSortBy(Preferences.getInstance().sortBy)
            // The branch follows the value just set on the adapter. "za" is A to Z
            // reversed, "nd" is date order reversed, and "od" is plain date order.
            when (adapterKeyView?.sortBy) {
                "az" -> sortByAz(adapterKeyView!!.indexItems)
                "za" -> {
                    sortByAz(adapterKeyView!!.indexItems)
                    Collections.reverse(adapterKeyView!!.indexItems)
                }
                "nd" -> {
                    sortByDate(adapterKeyView!!.indexItems)
                    Collections.reverse(adapterKeyView!!.indexItems)
                }
                "od" -> sortByDate(adapterKeyView!!.indexItems)
            }
            isChange = true
        }
        // Setting the adapter again drops recycled views laid out for the old mode.
        if (isChange) {
            photo_recycler_view.adapter = adapterKeyView
        }
        adapterKeyView?.notifyDataSetChanged()
        photo_recycler_view.invalidate()
    }

    /**
     * Sorts the adapter's list in place, so the adapter sees the new order directly.
     */
    private fun sortByAz(indexItems: List<IndexItem>) {
        Collections.sort(indexItems, AzTitleComparator)
    }

    private fun sortByDate(indexItems: List<IndexItem>) {
        Collections.sort(indexItems, SortByDateComparator)
    }

    /**
     * The checks run in order, and the first failing one stops the transfer: an offload already
     * running; mobile data in use when cellular transfers are off; neither photos nor videos
     * chosen; and finally a destination for transfer(). For example, on mobile data with
     * isUseCellularData false only the cellular message appears, even with a destination set.
     * All-content transfers clear the activities above TransferPhotoActivity.
     */
    private fun transferDefaultPhoto() {
        cancelDialog()
        val context: Context = this
        if (isServiceRunning(context, NewOffloadPhotosService::class.java)) {
            AlertDialog.Builder(context)
                    .setMessage(R.string.already_transfer_progress)
                    .setPositiveButton(R.string.done, null)
                    .setCancelable(true)
                    .show()
            return
        }

        if (ConnectivityChecker.isConnectedMobile(context)
                && !transferPreferences!!.isUseCellularData) {
            val msg = getString(R.string.msg_transfer_choice_cellular)
            showMessageDialog(msg, context)
        } else if (!transferPreferences!!.isOffloadPhotos
                && !transferPreferences!!.isOffloadVideos) {
            val msg = getString(R.string.msg_transfer_choices_dialog)
            showMessageDialog(msg, context)
        } else if (transfer()) {
            val intent = Intent(context, TransferPhotoActivity::class.java)
            intent.putExtra("transferPhotoMode", TransferPhotoActivity.TransferPhotoMode.TRANSFERRING)
            if (copyAllContent) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            startActivity(intent)
        } else {
            val msg = getString(R.string.msg_transfer_choice_destination)
            showMessageDialog(msg, context)
        }

    }

    /**
     * Initiate the default transfer based on previously saved TransferPreferences.
     *
     * @return true if transfer initiated.
     */
    private fun transfer(): Boolean {
        // Stored preferences take priority. If either the account holder or the directory is
        // missing, both are taken from the fields instead.
        var accountHolder: String? = null
        var uploadDir: String? = null
        var nameShoebox: String? = null

        if (transferPreferences != null) {
            accountHolder = transferPreferences!!.getDestinationShoebox()
            uploadDir = transferPreferences!!.getUploadDir()
            nameShoebox = transferPreferences!!.getNameShoeBox()
        }

        if (accountHolder == null
                || uploadDir == null) {
            accountHolder = shoeboxAccountHolder
            uploadDir = this.uploadDir
        }

        var destination: MediaSource? = null

        // The first shoebox device whose account holder matches becomes the destination.
        for (id: Long in RemoteDataSync.getInstance().storageDevice!!) {
            val dev : MediaSource?= RemoteDataSource.getInstance().getMediaSourceById(id)
            if (dev!!.isShoebox &&
                    dev!!.accountHolder == accountHolder) {
                destination = dev
                break
            }
        }

        return if (destination != null && uploadDir != null) {
            val transferMediaType = TransferPhotoActivity.TransferMediaType.getTransferMediaTypeFor(transferPreferences)
            // Analytics are sent only when a signed-in account exists.
            if (SessionManager.getInstance().account != null) {
                val analytics = TransferAnalytics("init")
                analytics.setOffloadType(transferMediaType)
                analytics.setAutotransfer(true)
                TransferAnalyticsService.getInstance().sendTransferAnalytics(analytics, destination!!.accountHolder)
            }
            // The service receives the directory, the destination id and name, the media type and
            // the destination session in its extras.
            val intent = Intent(this, NewOffloadPhotosService::class.java)
            intent.putExtra("customUploadDir", uploadDir)
            intent.putExtra("isDelete", false)
            intent.putExtra("id", destination!!.id)
            intent.putExtra("name_shoebox", nameShoebox)
            intent.putExtra("transferPhotoMode", 200)
            intent.putExtra("transferMediaType", transferMediaType)
            val bundle = Bundle()
            bundle.putSerializable("session", destination!!.session)
            intent.putExtras(bundle)
            startService(intent)
            true
        } else {
            false
        }
    }

    companion object {
        const val FOLDER_CAMERA = "Camera"
        const val FOLDER_DOWNLOAD = "Download"
        const val REQUEST_CODE_FILTER = 1234
        /**
         * Shared by every copy of this screen in the process. Each copy adds its parameters on
         * create and removes them on finish or back, and onResume replays the whole list in order.
         */
        private val parentCallsList = ArrayList<QueryParameters>()
        const val REQUEST_CODE_SELECT_IMAGE = 104
        /**
         * Keys of the positions returned in onActivityReenter's extras.
         */
        const val EXTRA_STARTING_ALBUM_POSITION = "selectedPosition"
        const val EXTRA_CURRENT_ALBUM_POSITION = "currentPosition"
        const val UPDATE_IMAGE_PRINTER = "UPDATE_IMAGE"
        const val REQUIRED_SIZE = 400
        const val ALL_CONTENT_TRANSFER = "allContent"
    }
}
