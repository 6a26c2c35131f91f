package com.ixtevio.ui.main

import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.ixtevio.helpers.MediaScanner
import com.ixtevio.kwiltkit.Helper.DataManager
import com.ixtevio.kwiltkit.config.Preferences
import com.ixtevio.kwiltkit.lifecycle.LifecycleEventManager
import com.ixtevio.kwiltkit.lifecycle.LifecycleListener
import com.ixtevio.kwiltkit.views.ItemSelectionListener
import com.ixtevio.kwiltkit.views.KwiltWidgetView
import com.ixtevio.kwiltkit.views.LoadingDataListener
import com.ixtevio.kwiltkit.views.OpenOperation
import com.ixtevio.kwiltkit.views.PhotoStreamFragment
import com.ixtevio.kwiltkit.views.Placeholder
import com.ixtevio.kwiltkit.views.ShareCallBack
import com.ixtevio.kwiltkit.views.styles.ColorSchemeManager
import com.ixtevio.sample.R
import com.ixtevio.ui.main.base.BaseSettingsDrawerActivity
import com.ixtevio.ui.main.sub_group.DeletionProcessor
import com.ixtevio.ui.main_menu.Activity.TutorialActivity
import kotlinx.android.synthetic.main.activity_main.*
import kwilt.goodiebag.carouselpicker.CarouselPicker.CarouselViewAdapter
import kwilt.goodiebag.carouselpicker.CarouselPicker.DrawableItem
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber

class MainActivity : BaseSettingsDrawerActivity(), LifecycleListener, ItemSelectionListener, ShareCallBack,
        KwiltWidgetView.SourceSelectedListener, PhotoStreamFragment.AddPhotoSourceListener, PhotoStreamFragment.FilterTypeChecker,
        PhotoStreamFragment.SearchSourceListener, LoadingDataListener, DeletionProcessor.DeletionParent, OpenOperation.OpenOperationListener {

    private var selectedIndexFab=0
    private lateinit var options: RequestOptions

    private lateinit var mediaScanner: com.ixtevio.helpers.MediaScanner
    private lateinit var dialogSaveToDevice:AlertDialog
    private var isUpdateImage =false

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_main)
        Timber.d("onCreate")

        super.onCreate(savedInstanceState)
        handleClickView()
        LifecycleEventManager.getInstance()
        initDialogOption()
        checkPermission()
        // Glide is told not to use hardware bitmaps, so decoded images stay readable in software.
        // Thumbnails are decoded at 500x500 and center-cropped.
        options = RequestOptions()
                .disallowHardwareConfig()
                .centerCrop()
                .override(500, 500)
                .priority(Priority.IMMEDIATE)
                .placeholder(Placeholder(applicationContext))
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)

        // If the new-device scanner fails, only a toast is shown and the rest of onCreate still
        // runs.
        try {
            getScanNewDevice().setShowFindShoeboxDialog { showFindShoeboxDialog() }
        } catch (e: Exception) {
            Timber.e(e, "onCreate():  Error initializing new device scanner")
            Toast.makeText(this, com.ixtevio.sample.R.string.kwilt_unexpected_exception_error_monitoring_new_devices, Toast.LENGTH_LONG).show()
        }


        setExitSharedElementCallback(mCallback)
        keyView.initialize(this, onSwipeOutListener)
        if (intent.hasExtra("displayTutorial")) {
            // The tutorial flag is cleared before launching, so the tutorial opens at most once
            // even if this intent comes back.
            if (Preferences.getInstance().isTutorial("kwilt.tutorial")) {
                Preferences.getInstance().setTutorial("kwilt.tutorial", false)
                startActivity(Intent(this, TutorialActivity::class.java))
            }
        }

        registerIntentFilter()
        updateImagePrinter()
        handleShowLoading()
        checkColorThem()
        // Keeps the display on while this activity is in the foreground.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        getListOfSharingSource()
        handleSearch()
        this.mediaScanner = MediaScanner(this)
        setColorStatusBar()
        getTransferDefault()
        handleDialogCopy()
        dialogSaveToDevice =  AlertDialog.Builder(this).create()
        setColorStatusBar()
        initMenuFilter()
        initTopSheet()
        initErrorDialog()
    }

    private lateinit var errorDialog: AlertDialog
    private fun initErrorDialog(){
        // When sharing fails, the positive button starts a fresh share of other files instead of
        // retrying.
        errorDialog= AlertDialog.Builder(this)
                .setMessage(R.string.problem_when_share)
                .setPositiveButton(R.string.share_other_files, DialogInterface.OnClickListener{ dialogInterface: DialogInterface, i: Int ->
                    shareFile()
                })
                .setNegativeButton(R.string.cancel, DialogInterface.OnClickListener { dialogInterface: DialogInterface, i: Int ->
                    dialogInterface.dismiss()
                })
                .setCancelable(true)
                .create()
    }

    private fun handleSearch() {
        val searchEditText=findViewById<EditText>(R.id.search)
        setRxSearchItemIndex(searchEditText)
        findViewById<View>(R.id.btn_clear_search).setOnClickListener { v -> clearSearch() }

    }

    private fun checkColorThem() {
        // If there is no subject, the safe-call chain subscribes to nothing. Otherwise bursts of
        // colour updates inside 100 ms collapse into one redraw, run on the main thread.
        ColorSchemeManager.getUpdateColorSubject()
                ?.onBackpressureLatest()
                ?.debounce(100, java.util.concurrent.TimeUnit.MILLISECONDS)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe({ b -> findViewById<KwiltWidgetView>(R.id.keyView).updateColorScheme() })
    }

    private lateinit var imageAdapter: CarouselViewAdapter
    private var imageItems: ArrayList<DrawableItem> = ArrayList()
    private var currentPosition: Int = 0

    private fun initMenuFilter() {
        imageCarousel.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        mInitialX = event.x
                        // Returning true on ACTION_DOWN is needed to receive the matching
                        // ACTION_UP. ACTION_UP returns false so the pager still sees the gesture.
                        return true
                    }
                    MotionEvent.ACTION_UP -> {
                        // A tap without horizontal movement near either edge steps the carousel
                        if (event.x.toInt() == mInitialX.toInt()) {
                            // Thresholds are raw pixels from the view's left edge: a tap past 280
                            // steps forward, a tap under 50 steps back, and taps in between do
                            // nothing.
                            if (mInitialX > 280) {
                                imageCarousel.currentItem=imageCarousel.currentItem +1
                            }
                            if (mInitialX < 50) {
                                imageCarousel.currentItem=imageCarousel.currentItem -1
                            }
                        }
                        return false
                    }
                }
                return false
            }
        })
        initAdapterMenuFilter()
        fabButtonClick(selectedIndexFab)
        imageCarousel.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                currentPosition = position
                // The carousel acts as a ring. Reaching either end page rotates the list one step
                // and moves to the page that now holds the same item. This leaves currentPosition
                // between 1 and size-2, so the neighbour writes below stay in range.
                when (position){
                    0 -> handleSelectedFilterFist()
                    6 -> handleSelectedFilterLast()
                }

                // Dispatch is on the item's filter type, not on the page index, because rotation
                // makes the two differ.
                when (imageItems[currentPosition].type) {
                    0 -> {
                        handleMenuViewSelectedTimeline()
                    }

                    1 -> {
                        handleMenuViewSeletedKwilt()
                    }

                    2 -> {
                        handleMenuViewSelectedLocation()
                    }

                    3 -> {
                        handleMenuViewSelectedSource()
                    }

                    4 -> {
                        handleMenuViewSelectedImage()
                    }

                    5 -> {
                        handleMenuViewSelectedVideo()
                    }

                    6 -> {
                        handleMenuViewSelectedDocument()
                    }
                }
                imageAdapter.notifyDataSetChanged()
            }

            override fun onPageScrollStateChanged(state: Int) {

            }

        })

    }

    private var mInitialX: Float = 0.toFloat()

    /**
     * Each handler marks its own type selected and resets only the two ring neighbours (type minus
     * one and plus one, wrapping between 0 and 6). An item two or more pages away keeps its
     * selected drawable.
     */
    private fun handleMenuViewSelectedTimeline() {
        imageItems[currentPosition] = DrawableItem(R.drawable.filter_timeline_selected, 0)
        imageItems[currentPosition - 1] = DrawableItem(R.drawable.filter_document_unselected, 6)
        imageItems[currentPosition + 1] = DrawableItem(R.drawable.filter_kwilt_unselected, 1)
        // Receives the filter type, which matches the page index only before any rotation.
        fabButtonClick(0)
    }

    private fun handleMenuViewSeletedKwilt() {
        imageItems[currentPosition] = DrawableItem(R.drawable.filter_kwilt_selected, 1)
        imageItems[currentPosition - 1] = DrawableItem(R.drawable.filter_timeline_unselected, 0)
        imageItems[currentPosition + 1] = DrawableItem(R.drawable.filter_location_unselected, 2)
        fabButtonClick(1)
    }

    private fun handleMenuViewSelectedLocation() {
        imageItems[currentPosition] = DrawableItem(R.drawable.filter_location_selected, 2)
        imageItems[currentPosition - 1] = DrawableItem(R.drawable.filter_kwilt_unselected, 1)
        imageItems[currentPosition + 1] = DrawableItem(R.drawable.filter_source_unselected, 3)
        fabButtonClick(2)
    }

    private fun handleMenuViewSelectedSource() {
        imageItems[currentPosition] = DrawableItem(R.drawable.filter_source_selected, 3)
        imageItems[currentPosition - 1] = DrawableItem(R.drawable.filter_location_unselected, 2)
        imageItems[currentPosition + 1] = DrawableItem(R.drawable.filter_image_unselected, 4)
        fabButtonClick(3)
    }

    private fun handleMenuViewSelectedImage() {
        imageItems[currentPosition] = DrawableItem(R.drawable.filter_image_selected, 4)
        imageItems[currentPosition - 1] = DrawableItem(R.drawable.filter_source_unselected, 3)
        imageItems[currentPosition + 1] = DrawableItem(R.drawable.filter_video_unselected, 5)
        fabButtonClick(4)
    }

    private fun handleMenuViewSelectedVideo() {
        imageItems[currentPosition] = DrawableItem(R.drawable.filter_video_selected, 5)
        imageItems[currentPosition - 1] = DrawableItem(R.drawable.filter_image_unselected, 4)
        imageItems[currentPosition + 1] = DrawableItem(R.drawable.filter_document_unselected, 6)
        fabButtonClick(5)

    }

    private fun handleMenuViewSelectedDocument() {
        imageItems.set(currentPosition, (DrawableItem(R.drawable.filter_document_selected, 6))) //6
        imageItems.set(currentPosition - 1, (DrawableItem(R.drawable.filter_video_unselected, 5)))//5
        imageItems.set(currentPosition + 1, (DrawableItem(R.drawable.filter_timeline_unselected, 0)))
        fabButtonClick(6)
    }

    /**
     * Moves the last item to the front. Example: with types [0..6] at page 0, the list becomes
     * [6,0,1,2,3,4,5] and the selected type 0 is now at page 1.
     */
    private fun handleSelectedFilterFist() {
        val previousItem = imageItems[imageItems.size - 1];
        imageItems.removeAt(imageItems.size - 1)
        imageItems.add(0, previousItem)
        imageCarousel.currentItem = 1
        currentPosition = 1
    }

    /**
     * Moves the first item to the end. Example: with [0..6] at page 6, the list becomes
     * [1,2,3,4,5,6,0]; page 5 holds type 6, with type 5 and type 0 on either side.
     */
    private fun handleSelectedFilterLast() {
        val previousItem = imageItems[0];
        imageItems.removeAt(0)
        imageItems.add(imageItems.size, previousItem)
        imageCarousel.currentItem = imageItems.size-2
        currentPosition = imageItems.size-2
    }

    private fun initAdapterMenuFilter() {
        // Appends to imageItems, so it relies on the list starting empty. The trailing numbers are
        // the filter types, 0 to 6, in ring order.
        imageItems.add(DrawableItem(R.drawable.filter_timeline_unselected, 0))  //0
        imageItems.add(DrawableItem(R.drawable.filter_kwilt_selected, 1))       //1
        imageItems.add(DrawableItem(R.drawable.filter_location_unselected, 2))  //2
        imageItems.add(DrawableItem(R.drawable.filter_source_unselected, 3))    //3
        imageItems.add(DrawableItem(R.drawable.filter_image_unselected, 4))     //4
        imageItems.add(DrawableItem(R.drawable.filter_video_unselected, 5))     //5
        imageItems.add(DrawableItem(R.drawable.filter_document_unselected, 6))  //6
        imageAdapter = CarouselViewAdapter(this, imageItems, 0)
        imageCarousel.adapter = imageAdapter
        imageCarousel.currentItem = selectedIndexFab
        imageAdapter.notifyDataSetChanged()
    }

    private fun updateImagePrinter() {
        // isUpdateImage is set whether or not a printer is checked. The DataManager flag is
        // cleared so the request is consumed once.
        if (intent.hasExtra("UPDATE_IMAGE")) {
            if (DataManager.isCheckPrinter()) {
                getMenuItemNavigation()?.isVisible =false
                select_All_tv.visibility = View.VISIBLE
                share_dialoge_img.visibility = View.VISIBLE
                addNumberImagePrinter()
            }
            isUpdateImage = true
            DataManager.isUpdateImage = false
        }
    }

    private fun registerIntentFilter() {
        // These receivers are registered through LocalBroadcastManager, so only broadcasts sent
        // inside this process with these exact action names reach them.
        val filter = IntentFilter("OffloadPhotosService.Result")
        LocalBroadcastManager.getInstance(this).registerReceiver(offloadPhotoReceiver, filter)

        val filterCancel = IntentFilter("OffloadPhotosService.Cancel")
        LocalBroadcastManager.getInstance(this).registerReceiver(cancelOffloadReceiver, filterCancel)
    }

    override fun onLoading(loading: Boolean) {
        loading(loading)
    }

}
