package com.ixtevio.ui.main

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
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
import com.ixtevio.ui.copy_to_kwilt.CopyToKwiltDeviceActivity
import com.ixtevio.ui.main.base.BaseSettingsDrawerActivity
import com.ixtevio.ui.main.sub_group.DeletionProcessor
import com.ixtevio.ui.select_source.SourceAdapter
import com.ixtevio.ui.top_sheet.TopSheetBehavior

class MainActivity : BaseSettingsDrawerActivity(), LifecycleListener, ItemSelectionListener, ShareCallBack,
    KwiltWidgetView.SourceSelectedListener,  PhotoStreamFragment.AddPhotoSourceListener,
    PhotoStreamFragment.FilterTypeChecker,PhotoStreamFragment.SearchSourceListener,
    LoadingDataListener, DeletionProcessor.DeletionParent, OpenOperation.OpenOperationListener
    {

    // ****  Permission getter **** //

    /**
     * Request storage & location permissions
     */
    private fun checkPermission() {
        // A request is made if either storage read or fine location is missing. Coarse location is
        // requested with them even though it is never checked on its own.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION), 0xFF)
            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        // Both requests use request code 0xFF (255), so a result cannot be told apart by its code
        // alone.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 0xFF)
            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    // ****  Views **** //

    private lateinit var topSheetBehavior: TopSheetBehavior<View>
    private var isEnableSortBy = false
    private val deletionProcessor = DeletionProcessor(this, this)
    private var isSearchFragment = false
    private var isSourceChange = false
    private val adapterSources = SourceAdapter()
    private var selectedIndexFab = 0

    //Click
    private fun handleClickView() {
        //ToolBar Click
        findViewById<AppCompatTextView>(R.id_2.edit_btn).setOnClickListener { editView() }
        findViewById<AppCompatImageView>(R.id_2.btn_shoebox_explorer).setOnClickListener {
            startActivity(Intent(this, CopyToKwiltDeviceActivity::class.java))
        }
        findViewById<ImageView>(R.id_2.share_dialoge_img).setOnClickListener { showSharingDialoge() }
        //SizeDialoge Click
        findViewById<AppCompatButton>(R.id_2.button_cancel).setOnClickListener { cancelDialog() }
        findViewById<AppCompatButton>(R.id_2.button_cancel_size).setOnClickListener { cancelDialog() }
        //Progress Click
        findViewById<AppCompatButton>(R.id_2.button_cancel_progress).setOnClickListener {
            cancelDialog()
            cancelProgressView()
            cancelOpenOperation()
        }
        //ShareDialoge Click
        findViewById<AppCompatTextView>(R.id_2.share_btn).setOnClickListener { share() }
        //EditView Click
        findViewById<RelativeLayout>(R.id_2.imageUploadingRelativeLL).setOnClickListener { clickUploadContainer() }
        findViewById<AppCompatImageView>(R.id_2.btn_uncheck).setOnClickListener { setupUncheck() }
        findViewById<KwiltTextView>(R.id_2.cancel_tv).setOnClickListener { setupUncheck() }
        findViewById<AppCompatImageView>(R.id_2.btn_check).setOnClickListener { comePrinterList() }
        findViewById<AppCompatTextView>(R.id_2.delete_btn).setOnClickListener { deletionProcessor.deletePhotos() }
        findViewById<AppCompatTextView>(R.id_2.transfer_btn).setOnClickListener { transferPhotos() }
        findViewById<AppCompatTextView>(R.id_2.print_btn).setOnClickListener { printerImage() }
        findViewById<KwiltTextView>(R.id_2.select_All_tv).setOnClickListener { selectAllItem() }
        //Print Click
        findViewById<LinearLayout>(R.id_2.small_btn_wrapper).setOnClickListener { smallDialog() }
        findViewById<LinearLayout>(R.id_2.medium_btn_wrapper).setOnClickListener { mediumDialog() }
        findViewById<LinearLayout>(R.id_2.actual_btn_wrapper).setOnClickListener { actualDialog() }
        //Shared Click
        findViewById<AppCompatTextView>(R.id_2.shared_link).setOnClickListener { createSharedLink() }
        findViewById<AppCompatTextView>(R.id_2.save_device_btn).setOnClickListener { saveToDevice() }
        //Main Click
        findViewById<ImageButton>(R.id_2.setting).setOnClickListener { drawerClick() }
        findViewById<ImageButton>(R.id_2.camera).setOnClickListener { openSearch(true) }
        findViewById<TextView>(R.id_2.txt_title).setOnClickListener { onTitleClick() }
        findViewById<AppCompatTextView>(R.id_2.play_on_kwilt_btn).setOnClickListener { playOnKwiltClick() }
        // ACTION_DOWN must return true, or this view never receives the matching ACTION_UP.
        // ACTION_UP then expands the sheet (state 3) and falls through to return false.
        findViewById<AppCompatImageView>(R.id_2.btn_view_curved).setOnTouchListener { view, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    return@setOnTouchListener true //Consumed
                }
                MotionEvent.ACTION_UP -> {
                    // Expand the top sheet
                    topSheetBehavior.setState(3)
                }
            }
            return@setOnTouchListener false //Not Consumed
        }
        findViewById<ImageView>(R.id_2.close_search).setOnClickListener { openSearch(false) }
    }

    //Search open/close
    private fun openSearch(isOpen: Boolean) {
        isSearchFragment = isOpen

        // Opening search passes the fixed index 7. Closing restores selectedIndexFab, so that
        // field must still hold the index from before search opened.
        fabButtonClick(if (isOpen) 7 else selectedIndexFab)
        findViewById<FrameLayout>(R.id_2.layout_menu_filter).visibility = if (isOpen) View.GONE else View.VISIBLE
        findViewById<AppCompatImageView>(R.id_2.btn_shoebox_explorer).visibility = if (isOpen) View.GONE else View.VISIBLE

        findViewById<ImageView>(R.id_2.close_search).visibility = if (isOpen) View.VISIBLE else View.GONE
        findViewById<ImageView>(R.id_2.share_dialoge_img).visibility = if (isOpen) View.VISIBLE else View.GONE
        findViewById<LinearLayout>(R.id_2.layout_toolbar_title_hint).visibility = if (isOpen) View.VISIBLE else View.GONE

        // The search is cleared only when closing, after the toolbar views have been switched
        // back.
        if (!isOpen)
            clearSearch()
    }

    override fun onSearchSourceChange() {
        if(isSearchFragment){
            // While search is open, the share icon is shown only when keyView holds at least one
            // item. An empty result hides it.
            findViewById<ImageView>(R.id_2.share_dialoge_img).visibility = if(findViewById<KwiltWidgetView>(R.id_2.keyView).items.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    //setup TopSheet
    private fun initTopSheet() {
        val layoutTopSheet = findViewById<LinearLayout>(R.id_2.top_sheet)
        // topSheetBehavior is lateinit and only assigned here. initTopSheet must run before the
        // curved button can deliver ACTION_UP, or reading the property throws
        // UninitializedPropertyAccessException.
        topSheetBehavior = TopSheetBehavior.from(layoutTopSheet)

        topSheetBehavior.setTopSheetCallback(object : TopSheetBehavior.TopSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // 1: dragging, 3: expanded, 4: collapsed
                when (newState) {
                    // INVISIBLE rather than GONE keeps the setting view's layout space while the
                    // sheet is dragged. State 3 makes it visible again.
                    1 -> findViewById<FrameLayout>(R.id_2.layout_bottom_setting_view).visibility = View.INVISIBLE
                    // isEnableSortBy makes initViewSetting run once per expansion. Collapsing
                    // (state 4) clears the flag, so the next expand after a collapse runs it
                    // again. Repeated state-3 callbacks without a collapse do not.
                    3 -> {
                        if (!isEnableSortBy) {
                            isEnableSortBy = true
                            initViewSetting()
                        }
                        findViewById<FrameLayout>(R.id_2.layout_bottom_setting_view).visibility = View.VISIBLE
                    }
                    4 -> {
                        isEnableSortBy = false
                        disableButtonsToolbar(false)
                    }
                }
            }

            override fun onSlide(topSheet: View, slideOffset: Float) {
            }
        })

        // These set-up steps run after the sheet callback is registered, each once per
        // initTopSheet call.
        initSpinnerSortby()
        initListResource()
        handleGroupCheckbox()
        handleClickButtons()
    }

    //Spinner Setup
    private fun initSpinnerSortby() {
        // The order of these four strings defines the positions 0 to 3 that selectSortBy receives.
        // Reordering them changes which sort each position means.
        val stringArrayList = ArrayList<String>()
        stringArrayList.add(resources.getString(R.string.sort_by_az))
        stringArrayList.add(resources.getString(R.string.sort_by_za))
        stringArrayList.add(resources.getString(R.string.sort_by_newest_day))
        stringArrayList.add(resources.getString(R.string.sort_by_oldest_day))
        val arrayAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, stringArrayList)
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id_2.sp_sort_by).adapter = arrayAdapter
        findViewById<Spinner>(R.id_2.sp_sort_by).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?,  position: Int, l: Long) {
                selectSortBy(position)
            }
            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        }
    }

    //Init RecyclerView Resource
    private var listPhotoStreamItemSelected = HashMap<Long, PhotoStreamItem>()
    private fun initListResource() {
        // The sources list is laid out as a two-column grid.
        val gridLayoutManager = GridLayoutManager(this, 2)
        adapterSources.setOnItemClickedListener(object : SourceAdapter.OnItemClicked {
            override fun onItemClicked(item: PhotoStreamItem, position: Int) {
                isSourceChange = true
                // Toggle the selection of the clicked source
                if (listPhotoStreamItemSelected[item.mediaSource.id] != null) {
                    listPhotoStreamItemSelected.remove(item.mediaSource.id)
                } else {
                    listPhotoStreamItemSelected[item.mediaSource.id] = item
                }
            }
        })
        findViewById<RecyclerView>(R.id_2.rv_sources).adapter = adapterSources
        findViewById<RecyclerView>(R.id_2.rv_sources).layoutManager = gridLayoutManager
    }

    //Group Checkbox
    private fun handleGroupCheckbox() {
        // true selects the list view and false the thumbnails view.
        findViewById<LinearLayout>(R.id_2.layout_rb_list_view).setOnClickListener { checkListView(true) }
        findViewById<LinearLayout>(R.id_2.layout_rb_thumbnails_view).setOnClickListener { checkListView(false) }
        // Column choices are passed as the literal counts 1 to 5.
        findViewById<LinearLayout>(R.id_2.layout_rb_column_1).setOnClickListener { checkNumberColumns(1) }
        findViewById<LinearLayout>(R.id_2.layout_rb_column_2).setOnClickListener { checkNumberColumns(2) }
        findViewById<LinearLayout>(R.id_2.layout_rb_column_3).setOnClickListener { checkNumberColumns(3) }
        findViewById<LinearLayout>(R.id_2.layout_rb_column_4).setOnClickListener { checkNumberColumns(4) }
        findViewById<LinearLayout>(R.id_2.layout_rb_column_5).setOnClickListener { checkNumberColumns(5) }
    }
}
