package com.ixtevio.ui.main

import android.content.Intent
import android.os.Build
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.ixtevio.helpers.MediaScanner
import com.ixtevio.kwiltkit.Helper.DataManager
import com.ixtevio.kwiltkit.config.Preferences
import com.ixtevio.kwiltkit.datasources.local.LocalDataSource
import com.ixtevio.kwiltkit.domain.GetPhotoStreamViewItems
import com.ixtevio.kwiltkit.domain.PhotoStreamItem
import com.ixtevio.kwiltkit.lifecycle.LifecycleListener
import com.ixtevio.kwiltkit.views.ItemSelectionListener
import com.ixtevio.kwiltkit.views.KwiltTextView
import com.ixtevio.kwiltkit.views.KwiltWidgetView
import com.ixtevio.kwiltkit.views.LoadingDataListener
import com.ixtevio.kwiltkit.views.OpenOperation
import com.ixtevio.kwiltkit.views.PhotoStreamFragment
import com.ixtevio.kwiltkit.views.ShareCallBack
import com.ixtevio.sample.R
import com.ixtevio.ui.main.base.BaseSettingsDrawerActivity
import com.ixtevio.ui.main.sub_group.DeletionProcessor
import com.ixtevio.ui.main_menu.Activity.PhotoStreamActivity
import com.ixtevio.ui.select_source.SourceAdapter
import java.util.ArrayList
import java.util.HashMap
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

class MainActivity : BaseSettingsDrawerActivity(), LifecycleListener, ItemSelectionListener,
        ShareCallBack, KwiltWidgetView.SourceSelectedListener, PhotoStreamFragment.AddPhotoSourceListener,
        PhotoStreamFragment.FilterTypeChecker, PhotoStreamFragment.SearchSourceListener, LoadingDataListener,
        DeletionProcessor.DeletionParent, OpenOperation.OpenOperationListener {

    private var isSourceChange: Boolean = false
    private var showListView: Boolean = false
    private var numberColumn: Int = 0
    private var sortBy: String? = null
    private lateinit var listPhotoStreamItemSelected: HashMap<Long, PhotoStreamItem>
    private var isEnableSortBy = false
    private var isSearchFragment = false
    private lateinit var mediaSources: ArrayList<PhotoStreamItem>
    private lateinit var adapterSources: SourceAdapter
    private var selectedIndexFab = 0

    /**
     * Read in the update filter on a background thread, so a write from another thread must be
     * visible there.
     */
    @Volatile
    private var inTransfer: Boolean = false

    private var mediaScanner: MediaScanner? = null

    private var newMediaSubscription: Subscription? = null

    private fun handleClickButtons() {
        findViewById<Button>(R.id_2.btn_done_setting_view).setOnClickListener {
            saveSettingView()
            this@MainActivity.topSheetBehavior.state = 4 // collapsed
        }
        findViewById<FrameLayout>(R.id_2.layout_bottom_setting_view).setOnClickListener {
            this@MainActivity.topSheetBehavior.state = 4 // collapsed
        }
        findViewById<TextView>(R.id_2.btn_add_new_source).setOnClickListener {
            val intent = Intent(this, PhotoStreamActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * The column-count controls are hidden while list view is shown and visible in thumbnail view.
     */
    private fun showListColumn(isShow: Boolean) {
        findViewById<TextView>(R.id_2.txt_title_number_column).visibility = if (isShow) View.GONE else View.VISIBLE
        findViewById<LinearLayout>(R.id_2.layout_number_of_column).visibility = if (isShow) View.GONE else View.VISIBLE
    }

    /**
     * Spinner positions 0 to 3 map to "az", "za", "nd" and "od". This must stay the reverse of
     * handleViewSortBy. Any other position, or a disabled sort, leaves sortBy unchanged.
     */
    private fun selectSortBy(position: Int) {
        if (this.isEnableSortBy) {
            when (position) {
                0 -> sortBy = "az"

                1 -> sortBy = "za"

                2 -> sortBy = "nd"

                3 -> sortBy = "od"

                else -> {
                }
            }
        }
    }

    /**
     * List view and thumbnail view are exclusive: exactly one of the two checkboxes is shown as
     * on.
     */
    private fun checkListView(isChecked: Boolean) {
        this.showListView = isChecked
        this.showListColumn(this.showListView)
        findViewById<ImageView>(R.id_2.iv_check_list_view).setImageResource(if (isChecked) R.drawable.ic_checkbox_on else R.drawable.ic_check_off)
        findViewById<ImageView>(R.id_2.iv_check_thumbnails_view).setImageResource(if (isChecked) R.drawable.ic_check_off else R.drawable.ic_checkbox_on)
        findViewById<TextView>(R.id_2.txt_check_list_view).setTextColor(resources
                .getColor(if (isChecked) R.color.color_white else R.color.color_text_gray))
        findViewById<TextView>(R.id_2.txt_check_thumbnail_view).setTextColor(resources
                .getColor(if (isChecked) R.color.color_text_gray else R.color.color_white))
    }

    /**
     * The value is stored even when it is outside 1 to 5. In that case no column checkbox is
     * updated.
     */
    private fun checkNumberColumns(numberColumns: Int) {
        this.numberColumn = numberColumns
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
        findViewById<ImageView>(R.id_2.iv_check_column_1).setImageResource(if (isChecked) R.drawable.ic_checkbox_on else R.drawable.ic_check_off)
        findViewById<TextView>(R.id_2.txt_check_column_1).setTextColor(resources
                .getColor(if (isChecked) R.color.color_white else R.color.color_text_gray))
    }

    private fun checkNumberColumn2(isChecked: Boolean) {
        findViewById<ImageView>(R.id_2.iv_check_column_2).setImageResource(if (isChecked) R.drawable.ic_checkbox_on else R.drawable.ic_check_off)
        findViewById<TextView>(R.id_2.txt_check_column_2).setTextColor(resources
                .getColor(if (isChecked) R.color.color_white else R.color.color_text_gray))
    }

    private fun checkNumberColumn3(isChecked: Boolean) {
        findViewById<ImageView>(R.id_2.iv_check_column_3).setImageResource(if (isChecked) R.drawable.ic_checkbox_on else R.drawable.ic_check_off)
        findViewById<TextView>(R.id_2.txt_check_column_3).setTextColor(resources
                .getColor(if (isChecked) R.color.color_white else R.color.color_text_gray))
    }

    private fun checkNumberColumn4(isChecked: Boolean) {
        findViewById<ImageView>(R.id_2.iv_check_column_4).setImageResource(if (isChecked) R.drawable.ic_checkbox_on else R.drawable.ic_check_off)
        findViewById<TextView>(R.id_2.txt_check_column_4).setTextColor(resources
                .getColor(if (isChecked) R.color.color_white else R.color.color_text_gray))
    }

    private fun checkNumberColumn5(isChecked: Boolean) {
        findViewById<ImageView>(R.id_2.iv_check_column_5).setImageResource(if (isChecked) R.drawable.ic_checkbox_on else R.drawable.ic_check_off)
        findViewById<TextView>(R.id_2.txt_check_column_5).setTextColor(resources
                .getColor(if (isChecked) R.color.color_white else R.color.color_text_gray))
    }

    /**
     * Init view setting
     */
    private fun initViewSetting() {
        val cancelTextview = findViewById<KwiltTextView>(R.id_2.cancel_tv)
        // setupUncheck runs only when the cancel label reads "Cancel", compared without regard to
        // case.
        if (cancelTextview.text.toString().equals("Cancel", ignoreCase = true)) {
            setupUncheck()
        }
        disableButtonsToolbar(true)
        showListView = Preferences.getInstance().getShowListView()
        numberColumn = Preferences.getInstance().getColumnNumber()
        sortBy = Preferences.getInstance().getSortBy()

        // Pending source toggles from an earlier visit are discarded, so opening the settings
        // never applies stale changes.
        listPhotoStreamItemSelected.clear()
        showListColumn(showListView)
        checkListView(Preferences.getInstance().getShowListView())
        checkNumberColumns(Preferences.getInstance().getColumnNumber())
        handleViewSortBy()
        getListMediaSource()
    }

    /**
     * If the stored value matches none of the four codes, the spinner keeps its current selection.
     */
    private fun handleViewSortBy() {
        when (Preferences.getInstance().getSortBy()) {
            "az" -> findViewById<Spinner>(R.id_2.sp_sort_by).setSelection(0)

            "za" -> findViewById<Spinner>(R.id_2.sp_sort_by).setSelection(1)

            "nd" -> findViewById<Spinner>(R.id_2.sp_sort_by).setSelection(2)

            "od" -> findViewById<Spinner>(R.id_2.sp_sort_by).setSelection(3)

            else -> {
            }
        }
    }

    /**
     * A "Manage" entry is always appended as the last item. If the loaded list is null, nothing is
     * appended and null is passed on.
     */
    private fun getListMediaSource() {
        GetPhotoStreamViewItems().execute(true, 0)
                .map { arrayList ->
                    val itemManage = PhotoStreamItem()
                    itemManage.displayName = "Manage"
                    arrayList?.add(itemManage)
                    arrayList
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ mediaSources ->
                    this.setMediaSources(mediaSources)
                    // This rebuilds the adapter from mediaSources, so it must run after the loaded
                    // list has been stored.
                    setMediaSources()
                }, { throwable -> Timber.e(throwable, "perhaps-cannot-select-all-source-when-loading-mode-list") })
    }

    /**
     * When selectedIndexFab is 6, local sources are left out of the list. Any other index shows
     * every source, including the trailing "Manage" entry.
     */
    private fun setMediaSources() {
        val data = ArrayList<PhotoStreamItem>()
        for (item in this.mediaSources) {
            if (selectedIndexFab == 6) {
                if (!item.isLocalSource)
                    data.add(item)
            } else {
                data.add(item)
            }
        }
        // Selections are cleared before the new items are set, so selections made on the old list
        // don't carry over to the new one.
        this.adapterSources.selectedItems.clear()
        this.adapterSources.setItems(data)
    }


    /**
     * Disable or enable button toolbar
     */
    private fun disableButtonsToolbar(isDisable: Boolean) {
        findViewById<AppCompatImageView>(R.id_2.btn_shoebox_explorer).isEnabled = !isDisable
        findViewById<KwiltTextView>(R.id_2.cancel_tv).isEnabled = !isDisable
        findViewById<AppCompatImageView>(R.id_2.btn_shoebox_explorer).setImageResource(if (isDisable) R.drawable.func_transfer_disable else R.drawable.ic_transfer)
        this.findViewById<KwiltTextView>(R.id_2.cancel_tv).setCompoundDrawablesWithIntrinsicBounds(if (isDisable) R.drawable.ic_check_disable else R.drawable.ic_selected_new, 0, 0, 0)
        // The title hint is shown or hidden only while the search fragment is active. Otherwise
        // its visibility is left alone.
        if (isSearchFragment) {
            findViewById<LinearLayout>(R.id_2.layout_toolbar_title_hint).visibility = if (isDisable) View.GONE else View.VISIBLE
        }
    }

    /**
     * Save setting view
     */
    private fun saveSettingView() {
        Preferences.getInstance().setSortBy(sortBy)
        Preferences.getInstance().setColumnsNumber(numberColumn)
        Preferences.getInstance().setShowListView(showListView)
        // Each entry flips its source relative to its current checked state. The map is keyed by
        // id, so a source is flipped at most once per save.
        for (photoStreamId in listPhotoStreamItemSelected.keys) {
            val photoStreamItem = listPhotoStreamItemSelected[photoStreamId]
            if (photoStreamItem != null) {
                if (photoStreamItem.isLocalSource) {
                    photoStreamItem.enableLocalPhotoStream(this, !photoStreamItem.isChecked(this))
                } else {
                    photoStreamItem.enableRemotePhotoStream(!photoStreamItem.isChecked(this))
                }
            }
        }
        // Widget data and paging are reset only when the sources changed, and before the
        // updateLayout and updateData calls below, so the reload starts from the first page.
        if (isSourceChange) {
            isSourceChange = false
            findViewById<KwiltWidgetView>(R.id_2.keyView).resetData(6)
            DataManager.resetNextPage()
        }
        // Cleared after applying, so a later save does not flip the same sources back.
        listPhotoStreamItemSelected.clear()
        findViewById<KwiltWidgetView>(R.id_2.keyView).updateLayout()
        findViewById<KwiltWidgetView>(R.id_2.keyView).updateData(selectedIndexFab)
        // In the search fragment, index 7 is used instead of the current selectedIndexFab.
        fabButtonClick(if (isSearchFragment) 7 else selectedIndexFab)
        findViewById<EditText>(R.id_2.search).setOnClickListener { findViewById<EditText>(R.id_2.search).isFocusable = true }
    }

    private fun setColorStatusBar() {
        // statusBarColor exists only from API 21. The window must draw its own system bar
        // backgrounds for the color to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // Lollipop+ Devices
            val window = window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this@MainActivity, R.color.color_bg_toolbar)
        }
    }

    /**
     * Only one subscription to update signals may be live. Returning while it is still subscribed
     * stops a second call from scanning every signal twice.
     */
    private fun checkForNewMedia() {
        if (null != newMediaSubscription && !newMediaSubscription!!.isUnsubscribed) return
        // Signals that arrive while a transfer or a deletion is running are dropped, not queued.
        // switchMap drops the scan of an earlier signal once a newer one arrives, so only the
        // latest scan reaches checkAndTransfer.
        newMediaSubscription = LocalDataSource.getInstance().onUpdateItems
                .doOnNext { aVoid -> Timber.d("doOnNext") }
                .filter { v -> !inTransfer }
                .filter { v -> !DeletionProcessor.isDeleting.get() }
                .switchMap { aVoid ->
                    if (null != mediaScanner)
                        mediaScanner!!.scanForNew(aVoid)
                    else
                        null
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ items ->
                    Timber.d("updating... itemsSize %d", items.size)
                    checkAndTransfer(items)
                }, { throwable -> Timber.e(throwable, "checkForNewMedia") })
        // The subscription above must exist before either branch runs, so that the null signal
        // pushed in the else branch is received and starts a scan.
        if (!LocalDataSource.getInstance().getLocalEnabled(this)) {
            // Need to request the data
            LocalDataSource.getInstance().loadDataLocal()
            return
        } else
            LocalDataSource.getInstance().onUpdateItems.onNext(null)
    }

}
