package com.ixtevio.ui.main.sub_group

import android.annotation.SuppressLint
import android.content.Intent
import android.location.Location
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.ixtevio.kwiltkit.config.Preferences
import com.ixtevio.kwiltkit.domain.PhotoStreamItem
import com.ixtevio.kwiltkit.lifecycle.LifecycleListener
import com.ixtevio.kwiltkit.views.ItemSelectionListener
import com.ixtevio.kwiltkit.views.KeyViewAdapter
import com.ixtevio.kwiltkit.views.ShareCallBack
import com.ixtevio.sample.R
import com.ixtevio.services.ProgressRequestBody
import com.ixtevio.ui.main.base.BaseSettingsDrawerActivity
import com.ixtevio.ui.main_menu.Activity.PhotoStreamActivity
import com.ixtevio.ui.select_source.SourceAdapter
import io.nlopez.smartlocation.OnLocationUpdatedListener
import io.nlopez.smartlocation.SmartLocation
import kwilt.goodiebag.carouselpicker.CarouselPicker

class SubGroupNewActivity : BaseSettingsDrawerActivity(),
    LifecycleListener,
    ItemSelectionListener,
    ShareCallBack,
    KeyViewAdapter.BindAnimationListener,
    ProgressRequestBody.UploadCallbacks, DeletionProcessor.DeletionParent {
    private  var imageItems: ArrayList<CarouselPicker.DrawableItem> =  arrayListOf()
    private val adapterSources = SourceAdapter(this, true)
    private lateinit var imageAdapter: CarouselPicker.CarouselViewAdapter
    /**
     * Set only through the column buttons, so it stays in 1..5.
     */
    private var numberColumn = 1
    private var showListView = false
    private var sortBy = "az"
    private var isEnableSortBy: Boolean = false
    /**
     * These stay 0.0 until the first fix arrives.
     */
    private var currentLatitude: Double = 0.toDouble()
    private var currentLongitude: Double = 0.toDouble()
    private var listPhotoStreamItemSelected: HashMap<Long, PhotoStreamItem> = HashMap()
    private var selectedIndexFab: Int = 0
    private var initialX: Float = 0.toFloat()
    /**
     * Starts at 1 so the selected item has a neighbour on each side.
     */
    private var currentPosition = 1
    private fun initListResource() {
        val layoutManager = GridLayoutManager(this, 2)
        adapterSources.setOnItemClickedListener(object : SourceAdapter.OnItemClicked {
            override fun onItemClicked(item: PhotoStreamItem, position: Int) {
                // The map acts as a toggle keyed by mediaSource.id. A second tap on the same
                // source cancels the pending change. Only sources in this map are touched on save.
                if (listPhotoStreamItemSelected[item.mediaSource.id] != null) {
                    listPhotoStreamItemSelected.remove(item.mediaSource.id)
                } else {
                    listPhotoStreamItemSelected[item.mediaSource.id] = item
                }
            }
        })
        findViewById<RecyclerView>(R.id.rv_sources).adapter = adapterSources
        findViewById<RecyclerView>(R.id.rv_sources).layoutManager = layoutManager
    }
    private fun handleGroupCheckbox() {
        findViewById<LinearLayout>(R.id.layout_rb_list_view).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                checkListView(true)
            }

        })
        findViewById<LinearLayout>(R.id.layout_rb_thumbnails_view).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                checkListView(false)
            }

        })
        findViewById<LinearLayout>(R.id.layout_rb_column_1).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                checkNumberColumns(1)
            }
        })
        findViewById<LinearLayout>(R.id.layout_rb_column_2).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                checkNumberColumns(2)
            }
        })
        findViewById<LinearLayout>(R.id.layout_rb_column_3).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                checkNumberColumns(3)
            }
        })
        findViewById<LinearLayout>(R.id.layout_rb_column_4).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                checkNumberColumns(4)
            }
        })
        findViewById<LinearLayout>(R.id.layout_rb_column_5).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                checkNumberColumns(5)
            }
        })
    }

    private fun handleClickButtons() {
        findViewById<Button>(R.id.btn_done_setting_view).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                saveSettingView()
                topSheetBehavior.state = 4
            }
        })
        findViewById<FrameLayout>(R.id.layout_bottom_setting_view).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                topSheetBehavior.state = 4
            }
        })
        findViewById<TextView>(R.id.btn_add_new_source).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@SubGroupNewActivity, PhotoStreamActivity::class.java)
                startActivity(intent)
            }
        })
    }

    private fun saveSettingView() {
        // Settings reach Preferences only through Done. Tapping the bottom area just changes the
        // sheet state, so pending values and selections carry over to the next Done.
        Preferences.getInstance().sortBy = sortBy;
        Preferences.getInstance().columnsNumber = numberColumn;
        Preferences.getInstance().showListView = showListView;
        // Each pending source is flipped from its current checked state rather than set to a fixed
        // value.
        for (k in listPhotoStreamItemSelected.keys) {
            val item = listPhotoStreamItemSelected[k]
            if (item != null) {
                if (item.isLocalSource()) item.enableLocalPhotoStream(
                    this,
                    !item.isChecked(this)
                )
                else item.enableRemotePhotoStream(!item.isChecked(this))
            }
        }
        // The map is cleared so a later Done does not flip the same sources back.
        listPhotoStreamItemSelected.clear()
        updateLayoutManager()
    }
    private fun selectSortBy(id: Int) {
        // Ids are ignored unless sorting is enabled. An id outside 0..3 leaves the current value
        // unchanged.
        if (isEnableSortBy) {
            when (id) {
                0 -> sortBy = "az"
                1 -> sortBy = "za"
                2 -> sortBy = "nd"
                3 -> sortBy = "od"
            }
        }
    }

    private fun initMenuFilter(){
        imageItems = intent.getParcelableArrayListExtra("LIST_MENU")
        findViewById<CarouselPicker>(R.id.imageCarousel).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        initialX = event.x
                        // Returning true on down keeps the rest of the gesture coming to this
                        // listener. Later events return false so the carousel still handles swipes
                        // itself.
                        return true
                    }
                    MotionEvent.ACTION_UP -> {
                        // A tap near the left or right edge moves the carousel by one item
                        if (event.x.toInt() == initialX.toInt()) {
                            if (initialX > 280) {
                                findViewById<CarouselPicker>(R.id.imageCarousel).currentItem =
                                    findViewById<CarouselPicker>(R.id.imageCarousel).currentItem + 1
                            }
                            if (initialX < 50) {
                                findViewById<CarouselPicker>(R.id.imageCarousel).currentItem =
                                    findViewById<CarouselPicker>(R.id.imageCarousel).currentItem - 1
                            }
                        }
                    }
                }
                return false
            }
        })
        imageAdapter =
            CarouselPicker.CarouselViewAdapter(this@SubGroupNewActivity, imageItems, 0)
        findViewById<CarouselPicker>(R.id.imageCarousel).adapter = imageAdapter
        // The start item is set before the page listener is added, so this first selection does
        // not run the rotation and highlight logic.
        findViewById<CarouselPicker>(R.id.imageCarousel).currentItem = selectedIndexFab
        imageAdapter.notifyDataSetChanged()
        findViewById<CarouselPicker>(R.id.imageCarousel).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                currentPosition = position

                // Rotate the items at either end so the carousel wraps around
                if(position == 0) {
                    this@SubGroupNewActivity.handleSelectedFilterFist()
                }else{
                    // Index 6 is the last slot only while the list holds seven items, one for each
                    // type 0..6.
                    if(position == 6){
                        this@SubGroupNewActivity.handleSelectedFilterLast()
                    }
                }
                // This reads the list after any rotation, so currentPosition points at the item
                // the user landed on.
                when((imageItems[currentPosition] as CarouselPicker.DrawableItem).type){
                    0  -> handleMenuViewSelectedTimeline()
                    1  -> handleMenuViewSeletedKwilt()
                    2  -> handleMenuViewSelectedLocation()
                    3  -> handleMenuViewSelectedSource()
                    4  -> handleMenuViewSelectedImage()
                    5  -> handleMenuViewSelectedVideo()
                    6  -> handleMenuViewSelectedDocument()
                }
                fabButtonClick(currentPosition)
                imageAdapter.notifyDataSetChanged()
            }

        })
    }

    /**
     * Each of these handlers writes at currentPosition - 1 and + 1, so currentPosition must lie
     * between 1 and size - 2. The end rotations keep it there. Neighbour types follow the cyclic
     * order 0..6, so type 6 sits next to type 0.
     */
    private fun handleMenuViewSelectedTimeline(){
        imageItems[currentPosition] = CarouselPicker.DrawableItem(R.drawable.filter_timeline_selected,0)
        imageItems[currentPosition-1] = CarouselPicker.DrawableItem(R.drawable.filter_document_unselected,6)
        imageItems[currentPosition+1] = CarouselPicker.DrawableItem(R.drawable.filter_kwilt_unselected,1)
    }

    private fun handleMenuViewSeletedKwilt(){
        imageItems[currentPosition] = CarouselPicker.DrawableItem(R.drawable.filter_kwilt_selected,1)
        imageItems[currentPosition-1] = CarouselPicker.DrawableItem(R.drawable.filter_timeline_unselected,0)
        imageItems[currentPosition+1] = CarouselPicker.DrawableItem(R.drawable.filter_location_unselected,2)
    }

    private fun handleMenuViewSelectedLocation(){
        imageItems[currentPosition] = CarouselPicker.DrawableItem(R.drawable.filter_location_selected,2)
        imageItems[currentPosition-1] = CarouselPicker.DrawableItem(R.drawable.filter_kwilt_unselected,1)
        imageItems[currentPosition+1] = CarouselPicker.DrawableItem(R.drawable.filter_source_unselected,3)
    }


    private fun handleMenuViewSelectedSource(){
        imageItems[currentPosition] = CarouselPicker.DrawableItem(R.drawable.filter_source_selected,3)
        imageItems[currentPosition-1] = CarouselPicker.DrawableItem(R.drawable.filter_location_unselected,2)
        imageItems[currentPosition+1] = CarouselPicker.DrawableItem(R.drawable.filter_image_unselected,4)
    }

    private fun handleMenuViewSelectedImage(){
        imageItems[currentPosition] = CarouselPicker.DrawableItem(R.drawable.filter_image_selected,4)
        imageItems[currentPosition-1] = CarouselPicker.DrawableItem(R.drawable.filter_source_unselected,3)
        imageItems[currentPosition+1] = CarouselPicker.DrawableItem(R.drawable.filter_video_unselected,5)
    }

    private fun handleMenuViewSelectedVideo(){
        imageItems[currentPosition] = CarouselPicker.DrawableItem(R.drawable.filter_video_selected,5)
        imageItems[currentPosition-1] = CarouselPicker.DrawableItem(R.drawable.filter_image_unselected,4)
        imageItems[currentPosition+1] = CarouselPicker.DrawableItem(R.drawable.filter_document_unselected,6)
    }

    private fun handleMenuViewSelectedDocument(){
        imageItems[currentPosition] = CarouselPicker.DrawableItem(R.drawable.filter_document_selected,6)
        imageItems[currentPosition-1] = CarouselPicker.DrawableItem(R.drawable.filter_video_unselected,5)
        imageItems[currentPosition+1] = CarouselPicker.DrawableItem(R.drawable.filter_timeline_unselected,0)
    }

    private fun handleSelectedFilterFist(){
        // The last item moves to the front and the view jumps to index 1, so the same item stays
        // shown while a new one appears on its left. For example, [A..G] at index 0 becomes
        // [G,A,..,F] with A at index 1; the size never changes.
        val element: CarouselPicker.DrawableItem = imageItems[imageItems.size - 1] as CarouselPicker.DrawableItem
        imageItems.removeAt(imageItems.size - 1)
        imageItems.add(0,element)
        findViewById<CarouselPicker>(R.id.imageCarousel).currentItem = 1
        currentPosition = 1
    }

    /**
     * The first item moves to the end. With seven items the item that was at index 6 is now at
     * index 5, which is size - 2, so the view stays on it and gains a right neighbour.
     */
    private fun handleSelectedFilterLast(){
        val element: CarouselPicker.DrawableItem = imageItems[0] as CarouselPicker.DrawableItem
        imageItems.removeAt(0)
        imageItems.add(imageItems.size,element)
        findViewById<CarouselPicker>(R.id.imageCarousel).currentItem = imageItems.size - 2
        currentPosition = imageItems.size - 2
    }

    @SuppressLint("MissingPermission")
    private fun getCurrentLocation() {
        // oneFix delivers a single update and then stops listening.
        SmartLocation.with(this).location().oneFix()
            .start(object : OnLocationUpdatedListener {
                override fun onLocationUpdated(location: Location) {
                    currentLatitude = location.latitude
                    currentLongitude = location.longitude
                }
            })
    }

}
