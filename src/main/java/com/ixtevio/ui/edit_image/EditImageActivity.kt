/*
 * Shows a list of index items in a swipeable pager, with a zoom transition on entry and exit, a
 * tap to hide or show the toolbar and system bars, an info toggle and a printer selection mode.
 * The static startActivity puts the list in DataHolderIndex and the start page in the intent, and
 * onCreate takes the list once and gives it to EditImageAdapter. Page changes update curPosition
 * and the adapter's information, and a deletion waits until the pager is idle. On leaving, the
 * selected and current positions and the filter tab go back as the result. Shared flags in
 * DataManager control toolbar visibility, info visibility and printer checking.
 */
package com.ixtevio.ui.edit_image

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.PersistableBundle
import android.transition.Fade
import android.transition.TransitionSet
import android.view.MenuItem
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityOptionsCompat
import androidx.core.app.SharedElementCallback
import androidx.viewpager.widget.ViewPager

import com.ixtevio.kwiltkit.Helper.DataManager
import com.ixtevio.kwiltkit.Helper.Helper
import com.ixtevio.kwiltkit.datasources.local.LocalDataSource
import com.ixtevio.kwiltkit.domain.GetIndexItemsForFilterType
import com.ixtevio.kwiltkit.domain.QueryParameters
import com.ixtevio.kwiltkit.domain.events.RxBus
import com.ixtevio.kwiltkit.index.IndexItem
import com.ixtevio.kwiltkit.util.CustomChangeBounds
import com.ixtevio.kwiltkit.util.CustomFade
import com.ixtevio.kwiltkit.views.HackyViewPager
import com.ixtevio.kwiltkit.views.ShareOperation
import com.ixtevio.kwiltkit.views.styles.ColorSchemeEvent
import com.ixtevio.kwiltkit.views.styles.ColorSchemeEventType
import com.ixtevio.kwiltkit.views.styles.ColorSchemeListener
import com.ixtevio.kwiltkit.views.styles.ColorSchemeManager
import com.ixtevio.sample.R
import com.ixtevio.ui.printer_list.ListPrinterActivity

import io.realm.Realm
import io.realm.Sort

import java.io.File

import me.relex.photodraweeview.OnPhotoTapListener

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers

import timber.log.Timber

/**
 * Receives colour scheme changes, photo taps and the fragment callbacks for editor selection, long
 * click, check and deletion, so the page fragments report back through this activity.
 */
class EditImageActivity : AppCompatActivity(), ColorSchemeListener, OnPhotoTapListener, EditImageFragment.OnHeadlineSelectedListener, EditImageFragment.OnDeletedListener {
    /**
     * Created on the constructing thread's looper and used only to delay the show and hide
     * runnables; each scheduling first removes the opposite runnable, so a second tap cancels the
     * step still pending.
     */
    private val mHideHandler = Handler()

    /**
     * Second step of hiding: puts the pager into sticky immersive fullscreen, so the status and
     * navigation bars disappear and only return briefly when swiped in; it runs after
     * UI_ANIMATION_DELAY, so the toolbar slide-out plays first.
     */
    private val mHidePart2Runnable = object : Runnable {
        override fun run() {
            findViewById<HackyViewPager>(R.id.vpImages).systemUiVisibility =
                View.SYSTEM_UI_FLAG_LOW_PROFILE or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }
    }

    /**
     * Second step of showing: slides the toolbar back in from the top, and only when an action bar
     * has been set.
     */
    private val mShowPart2Runnable = object : Runnable {
        override fun run() {
            val actionBar = supportActionBar
            if (actionBar != null) {
                val toolbar = findViewById<Toolbar>(R.id.toolbar)
                val slide = AnimationUtils.loadAnimation(applicationContext, R.anim.slide_in_top)
                toolbar.startAnimation(slide)
                if (DataManager.isCheckPrinter()) {

                }
            }
        }
    }

    /**
     * Replaced in selectEditorImage, so listeners and callbacks read it through this property
     * instead of keeping their own copy.
     */
    var singleImageAdapter: EditImageAdapter?    = null
    /**
     * Start page taken from the intent; on return it is compared with the adapter's current
     * position to decide whether the shared element must be remapped.
     */
    internal var selectedPosition = 0
    internal var subscription: Subscription? = null

    private var getIndexItemsForFilterType: GetIndexItemsForFilterType?  = null
    private var queryParameters:            QueryParameters?            = null
    /**
     * Set only just before finishing, so the shared element callback remaps the view on the return
     * transition but not on the enter transition.
     */
    private var mIsReturning = false

    /**
     * True when the screen was opened to update a printer image; in that mode unchecking or a
     * printer result ends this activity with RESULT_OK.
     */
    private var isUpdateImage = false
    /**
     * Grouping tab read from the intent and returned unchanged as filterIndex.
     */
    private var selectTab = 0

    private var paginationPending = false
    /**
     * False until the first batch of a load arrives; the first batch replaces the adapter items,
     * and later batches are appended.
     */
    private var loaded = false
    /**
     * Cleared after the first jump to selectedPosition, so later reloads do not move the pager.
     */
    internal var initialLoad = true

    /**
     * Matches the info button image; a back press resets it to off.
     */
    private var isInfoOn = false
    private var onImageInformationListener: OnImageInformationListener? = null
    fun setOnImageInformationListener(onImageInformationListener: OnImageInformationListener) {
        this.onImageInformationListener = onImageInformationListener
    }

    /**
     * The home item runs the back path only while DataManager reports the UI as visible, but the
     * method returns true for home either way, so the press is consumed even when nothing happens.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> if (DataManager.ismVisible()) {
                handleBackPress()
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }

        return true
    }

    // Handles a back press from the system or from the action bar home button
    private fun handleBackPress() {
        // Info is switched off before anything else, so after this call the button and isInfoOn
        // both read off.
        val button = findViewById<ImageButton>(R.id.info_btn)
        button.setImageResource(R.drawable.func_info_off)
        isInfoOn = false
        // The adapter can consume the back press for the current page first; the activity leaves
        // only when the adapter returns false.
        if (!singleImageAdapter!!.handleBackPress(findViewById<HackyViewPager>(R.id.vpImages).currentItem)) {
            // On API 24 and above in landscape, the plain finish is used; on API 21 and above
            // otherwise, the shared element return runs; below API 21, the plain finish is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && this.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                onBackHome()
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                supportFinishAfterTransition()
            } else {
                onBackHome()
            }
            // Whichever exit is taken, the shared visibility flag is left true.
            DataManager.setmVisible(true)
        }
    }
    /**
     * Finishes without the shared element return and sends back selectedPosition, the adapter's
     * current position, the tab, and positionimage set to true, which supportFinishAfterTransition
     * leaves out, so the receiver can tell the two exits apart.
     */
    fun onBackHome() {
        mIsReturning = true
        val resultIntent = Intent()
        resultIntent.putExtra("selectedPosition", selectedPosition)
        resultIntent.putExtra("currentPosition", singleImageAdapter!!.getCurrentPosition())
        resultIntent.putExtra("positionimage", true)
        resultIntent.putExtra("filterIndex", selectTab)
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }
    /**
     * Sends the same result extras as onBackHome except positionimage, then lets the framework run
     * the return transition.
     */
    override fun supportFinishAfterTransition() {
        mIsReturning = true
        val resultIntent = Intent()
        resultIntent.putExtra("selectedPosition", selectedPosition)
        resultIntent.putExtra("currentPosition", singleImageAdapter!!.getCurrentPosition())
        resultIntent.putExtra("filterIndex", selectTab)
        setResult(Activity.RESULT_OK, resultIntent)
        super.supportFinishAfterTransition()
    }
    /**
     * Sets the window transitions before the content is inflated, postpones the enter transition,
     * connects the pager and its listeners, applies the scheme colour and printer mode, and then
     * loads the handed-over list.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 1. Fade
            val explode = CustomFade()
            explode.mode = 1
            explode.duration = 500
            //2. Bounds
            val boundsTransition = CustomChangeBounds()
            boundsTransition.setMode(CustomChangeBounds.CUSTOM_CHANGEBOUNDS_ZOOMIN)
            boundsTransition.duration = 500
            //3. custom SceneChange
            val customTransition = TransitionSet()
            // The fade and the bounds change run together for the same 500 ms, so the image zooms
            // while it fades.
            customTransition.ordering = TransitionSet.ORDERING_TOGETHER
            customTransition.addTransition(explode).addTransition(boundsTransition)

            window.sharedElementEnterTransition = customTransition
            val explode1 = CustomFade()
            explode1.mode = 2
            explode1.duration = 500
            val boundsTransition1 = CustomChangeBounds()
            boundsTransition1.setMode(CustomChangeBounds.CUSTOM_CHANGEBOUNDS_ZOOMOUT)
            boundsTransition1.duration = 500
            val customTransition1 = TransitionSet()
            customTransition1.ordering = TransitionSet.ORDERING_TOGETHER
            customTransition1.addTransition(explode1).addTransition(boundsTransition1)

            // The return set mirrors the enter set, using zoom-out bounds and the other fade mode.
            window.sharedElementReturnTransition = customTransition1
            val fadeIn = Fade()
            // Mode 1 is Visibility.MODE_IN and mode 2 is MODE_OUT, so this fade plays on enter and
            // reenter and the next one plays on return.
            fadeIn.mode = 1
            fadeIn.duration = 500
            window.enterTransition = fadeIn
            window.reenterTransition = fadeIn
            val fadeOut = Fade()
            fadeOut.mode = 2
            fadeOut.duration = 500
            window.returnTransition = fadeOut
            window.setTransitionBackgroundFadeDuration(500)
        }
        setContentView(R.layout.activity_single_image)
        super.onCreate(savedInstanceState)

        // The shared element enter animation waits until supportStartPostponedEnterTransition is
        // called.
        supportPostponeEnterTransition()

        // Registers the callback that remaps the shared element to the page shown at the moment
        // the activity returns.
        setEnterSharedElementCallback(mCallback)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        getIndexItemsForFilterType = GetIndexItemsForFilterType()

        singleImageAdapter = EditImageAdapter(this, supportFragmentManager)
        findViewById<HackyViewPager>(R.id.vpImages).adapter = singleImageAdapter
        // The first listener tracks the selected page and applies a deferred delete once scrolling
        // settles.
        findViewById<HackyViewPager>(R.id.vpImages).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                curPosition = position
            }

            override fun onPageScrollStateChanged(state: Int) {
                // The item is removed only in the idle state, after the scroll started by
                // onDeletedImage has finished; a deleteSourceId of 0 means nothing is waiting.
                if (state != ViewPager.SCROLL_STATE_IDLE) return
                if (deleteSourceId != 0L) {
                    singleImageAdapter!!.removeIndexItem(deleteSourceId)
                    deleteSourceId = 0
                }
            }

        })
        // The second listener refreshes the information for each newly selected page.
        findViewById<HackyViewPager>(R.id.vpImages).addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                singleImageAdapter!!.updateInformation(position)
            }
        })
        //**Fixed theme
        val colorScheme = ColorSchemeManager.getCurrentScheme(this)
        findViewById<HackyViewPager>(R.id.vpImages).setBackgroundColor(colorScheme.backgroundColor)
        if (DataManager.isCheckPrinter()) {
            addNumberImagePrinter()
        } else {
            val rl = findViewById<RelativeLayout>(R.id.ll_printer)
            rl.visibility = View.GONE
            val btn = findViewById<AppCompatImageView>(R.id.btn_uncheck)
            btn.visibility = View.GONE
        }
        // The info button is hidden whenever the uncheck button is still visible, so the two never
        // show together.
        val button1 = findViewById<AppCompatImageView>(R.id.btn_uncheck)
        if (button1.visibility == View.VISIBLE) {
            val button = findViewById<ImageButton>(R.id.info_btn)
            button.visibility = View.GONE
        }
        // Without a handed-over list the adapter stays empty.
        if (DataHolderIndex.hasData()) {
            // getData empties the holder, so each hand-over is read once.
            val objectList = DataHolderIndex.getData()
            // Kept for a recreated instance (a rotation), which reads it again.
            DataHolderIndex.setData(objectList)
            // This extra holds a page index; onPause overwrites it with the current page, so a
            // recreated instance opens on that page.
            selectedPosition = intent.getIntExtra("selectedImageUrl", 0)
            isUpdateImage = intent.getBooleanExtra(UPDATE_IMAGE_PRINTER, false)
            // A null list is replaced by an empty one before it reaches the adapter.
            singleImageAdapter!!.setIndexItems(objectList ?: emptyList(), selectedPosition)
            findViewById<HackyViewPager>(R.id.vpImages).setCurrentItem(selectedPosition, false)
            selectTab = intent.getIntExtra("groupingType", 0)
        }

        findViewById<ImageButton>(R.id.info_btn).setOnClickListener { onInformationClicked() }

        findViewById<AppCompatImageView>(R.id.btn_uncheck).setOnClickListener { setupUncheck() }

        findViewById<ImageButton>(R.id.info_btn).setOnClickListener { onInformationClicked() }

        findViewById<AppCompatImageView>(R.id.btn_open_menu).setOnClickListener { openMenu() }

        findViewById<AppCompatImageView>(R.id.btn_check).setOnClickListener { comePrinterList() }

        findViewById<AppCompatImageView>(R.id.btn_open_menu).setOnClickListener { openMenu() }

        findViewById<AppCompatImageView>(R.id.btn_open_menu).setOnClickListener { openMenu() }

    }

    /**
     * Last page reported by onPageSelected; it is logged on deletion and picks the fragment for
     * the shared element on return.
     */
    var curPosition = 0

    fun openMenu() {
    }

    /**
     * on Information Clicked
     */
    fun onInformationClicked() {
        // Flips isInfoOn and the button icon, but writes DataManager's info flag only while the UI
        // is visible, so a toggle with hidden chrome changes the icon and leaves the shared flag
        // as it was.
        onImageInformationListener?.onInformationIconClicked()
        if (!isInfoOn) {
            if (DataManager.ismVisible()) {
                DataManager.setInfoVisible(true)
            }
            val button = findViewById<ImageButton>(R.id.info_btn)
            button.setImageResource(R.drawable.func_info)
            isInfoOn = true
        } else {
            if (DataManager.ismVisible()) {
                DataManager.setInfoVisible(false)
            }
            val button = findViewById<ImageButton>(R.id.info_btn)
            button.setImageResource(R.drawable.func_info_off)
            isInfoOn = false
        }
        // The adapter reads the info state again for the page currently shown.
        singleImageAdapter!!.updateInformation(findViewById<HackyViewPager>(R.id.vpImages).currentItem)
    }

    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        super.onSaveInstanceState(outState, outPersistentState)
    }

    /**
     * After restore, the toolbar and system bars are set again from DataManager's visible flag.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        toolbarChangeRotate()
    }

    /**
     * In update mode this only marks the update in DataManager and finishes with RESULT_OK;
     * otherwise it calls setCheckPrinter and the adapter's setCheckImage, then hides the printer
     * bar and the uncheck button.
     */
    fun setupUncheck() {
        if (isUpdateImage) {
            DataManager.isUpdateImage = true
            setResult(Activity.RESULT_OK, Intent())
            finish()
        } else {
            DataManager.setCheckPrinter()
            singleImageAdapter!!.setCheckImage()
            val rl = findViewById<RelativeLayout>(R.id.ll_printer)
            rl.visibility = View.GONE
            val btn = findViewById<AppCompatImageView>(R.id.btn_uncheck)
            btn.visibility = View.GONE
        }
    }

    /**
     * Opens the printer list only when at least one image has been picked; the answer comes back
     * to onActivityResult under REQUEST_CODE_PRINTER.
     */
    fun comePrinterList() {
        if (DataManager.getListImagePrinter().size > 0) {
            val intent = Intent(this, ListPrinterActivity::class.java)
            intent.putExtra(UPDATE_IMAGE_PRINTER, isUpdateImage)
            startActivityForResult(intent, REQUEST_CODE_PRINTER)
        }
    }

    override fun onBackPressed() {
        handleBackPress()
    }

    override fun onResume() {
        // When a single-image print was started but no printer was chosen, the printer state is
        // reset and the picked images are cleared on return.
        if (DataManager.isCheckSingerPrinter() && !DataManager.isCheckChoosePrinter()) {
            DataManager.setCheckSingerPrinter(false)
            DataManager.setCheckPrinter()
            DataManager.clearListImage()
        }
        val scheme = ColorSchemeManager.getCurrentScheme(this)
        //Set recent apps
        Helper.changeColorRecentAppsTitle(scheme, this, BitmapFactory.decodeResource(resources, R.mipmap.kwilt_launcher_icon))

        super.onResume()
    }


    //****TOOLBAR
    private fun toggle() {
        // Chooses show or hide from DataManager's visible flag alone; this method does not change
        // the flag itself.
        if (DataManager.ismVisible()) {
            show()
        } else {
            hide()
        }
    }

    /**
     * Uses the same two-step show and hide as show and hide, chosen by the visible flag, and runs
     * after a restore.
     */
    private fun toolbarChangeRotate() {
        if (DataManager.ismVisible()) {
            findViewById<HackyViewPager>(R.id.vpImages).systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            // Schedule a runnable to display UI elements after a delay
            mHideHandler.removeCallbacks(mHidePart2Runnable)
            // UI_ANIMATION_DELAY is 300, so the toolbar slides in 300 ms later.
            mHideHandler.postDelayed(mShowPart2Runnable, UI_ANIMATION_DELAY.toLong())
        } else {
            val actionBar = supportActionBar
            if (actionBar != null) {
                val toolbar = findViewById<Toolbar>(R.id.toolbar)
                val slide = AnimationUtils.loadAnimation(applicationContext, R.anim.slide_out_top)
                toolbar.startAnimation(slide)
                if (DataManager.isCheckPrinter()) {

                }
            }
            // Schedule a runnable to remove the status and navigation bar after a delay
            mHideHandler.removeCallbacks(mShowPart2Runnable)
            mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY.toLong())
        }
    }

    /**
     * The toolbar slides out at once, the system bars go after UI_ANIMATION_DELAY through
     * mHidePart2Runnable, and any pending show step is cancelled first.
     */
    private fun hide() {
        // Hide UI first
        val actionBar = supportActionBar
        if (actionBar != null) {
            val toolbar = findViewById<Toolbar>(R.id.toolbar)
            val slide = AnimationUtils.loadAnimation(applicationContext, R.anim.slide_out_top)
            toolbar.startAnimation(slide)
            if (DataManager.isCheckPrinter()) {

            }
        }
        // Schedule a runnable to remove the status and navigation bar after a delay
        mHideHandler.removeCallbacks(mShowPart2Runnable)
        mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY.toLong())
    }

    /**
     * The stable layout flags stay in place while the bars come back, so content does not jump
     * when they reappear.
     */
    private fun show() {
        // Show the system bar
        findViewById<HackyViewPager>(R.id.vpImages).systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        // Schedule a runnable to display UI elements after a delay
        mHideHandler.removeCallbacks(mHidePart2Runnable)
        mHideHandler.postDelayed(mShowPart2Runnable, UI_ANIMATION_DELAY.toLong())
    }


    //INITIALIZING NEW THEME
    override fun colorSchemeEvent(event: ColorSchemeEvent) {
        // Only SchemeChanged repaints the pager background; every other event type is ignored.
        when (event.eventType) {
            ColorSchemeEventType.SchemeChanged -> {
                val newColorScheme = event.newScheme
                findViewById<HackyViewPager>(R.id.vpImages).setBackgroundColor(newColorScheme.backgroundColor)
            }
            else -> {}
        }
    }

    override fun onPhotoTap(view: View, x: Float, y: Float) {
        // Every photo tap on a page goes through toggle.
        toggle()
    }

    override fun onPause() {
        super.onPause()
        // Drops the RxBus reload subscription, so no reload runs while the screen is paused.
        if (subscription != null && !subscription!!.isUnsubscribed) {
            subscription!!.unsubscribe()
            subscription = null
        }
        // Writes the current page into the launching intent, so a recreated instance opens on it.
        intent.putExtra("selectedImageUrl", findViewById<HackyViewPager>(R.id.vpImages).currentItem)

    }

    /**
     * Loads items with GetIndexItemsForFilterType on the io scheduler, drops collections, fills or
     * extends the adapter on the main thread, then subscribes to RxBus so that every bus event
     * reloads from the current page.
     */
    private fun attachIndexItemsSubscription() {
        loaded = false
        // Attach loading subscription

        getIndexItemsForFilterType!!
                .executeAsync(queryParameters, null)
                .flatMap { indexItems ->
                    val removed = ArrayList<IndexItem>()
                    for (item in indexItems) {
                        if (!item.isCollection) {
                            removed.add(item)
                        }
                    }
                    // removed holds the non-collection items kept, so selectedPosition moves back
                    // by the number of collections dropped: with 10 items including 3 collections,
                    // 7 - 10 = -3, and position 8 becomes 5.
                    selectedPosition += removed.size - indexItems.size
                    Observable.just(removed)
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        Action1<ArrayList<IndexItem>> { indexItems ->
                            if (!loaded) {
                                singleImageAdapter?.setIndexItems(indexItems, selectedPosition)
                                loaded = true
                            } else {
                                singleImageAdapter?.addIndexItems(indexItems)
                            }

                            paginationPending = false

                            // Jumps to selectedPosition once, and only when it lies inside the
                            // loaded list; a null adapter counts as size 0, so no jump happens.
                            if (initialLoad && selectedPosition < singleImageAdapter?.indexItems?.size ?: 0) {
                                initialLoad = false
                                findViewById<HackyViewPager>(R.id.vpImages)?.setCurrentItem(selectedPosition, false)
                            }

                            // An earlier bus subscription is dropped first, so each load keeps at
                            // most one.
                            if (subscription != null && !subscription!!.isUnsubscribed) {
                                subscription?.unsubscribe()
                                subscription = null
                            }

                            // Any bus event, whatever its content, records the current page and
                            // starts the whole load again, which subscribes anew.
                            subscription = RxBus.getInstance().toObserverable()
                                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                                    .subscribe { o ->
                                        selectedPosition = findViewById<HackyViewPager>(R.id.vpImages)?.currentItem ?: 0
                                        attachIndexItemsSubscription() // refresh
                                    }
                        },
                        { error -> Timber.e(error) })
    }

    /**
     * Rebuilds the pager with a new adapter holding the old items plus the given one inserted at
     * currentPosition; the listeners added in onCreate stay on the pager and reach the new adapter
     * through singleImageAdapter. For example, A, B, C with position 1 become A, new, B, C, shown
     * at index 1.
     */
    override fun selectEditorImage(indexItem: IndexItem, currentPosition: Int) {

        val list = ArrayList<IndexItem>()
        list.addAll(singleImageAdapter!!.indexItems)

        singleImageAdapter = EditImageAdapter(this, supportFragmentManager)
        findViewById<HackyViewPager>(R.id.vpImages).adapter = singleImageAdapter
        findViewById<HackyViewPager>(R.id.vpImages).offscreenPageLimit = 1
        findViewById<HackyViewPager>(R.id.vpImages).addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {


        })
        //**Fixed theme
        val colorScheme = ColorSchemeManager.getCurrentScheme(this)
        findViewById<HackyViewPager>(R.id.vpImages).setBackgroundColor(colorScheme.backgroundColor)

        // currentPosition may range from 0 to the list size; above that, ArrayList.add throws
        // IndexOutOfBoundsException.
        list.add(currentPosition, indexItem)
        singleImageAdapter!!.setIndexItems(list, currentPosition)
        findViewById<HackyViewPager>(R.id.vpImages).setCurrentItem(currentPosition, false)

        // Starts a local reload when the inserted item is not yet stored in Realm.
        checkLoadImageLocal(indexItem)

    }

    /**
     * Deleting the last page (position at or past count - 1) leaves the screen; otherwise the id
     * is kept and the pager scrolls to the next page, with removal waiting for idle. With 5 pages,
     * deleting position 4 exits, and position 2 scrolls to 3. A null item on another page does
     * nothing.
     */
    override fun onDeletedImage(indexItem: IndexItem?, position: Int) {
        if (position >= singleImageAdapter!!.count - 1) {
            onBackHome()
        } else {
            indexItem?.let {
                deleteSourceId = indexItem.id
                Timber.d(deleteSourceId.toString() + " - " + curPosition + " - " + position)
                findViewById<HackyViewPager>(R.id.vpImages).setCurrentItem(position + 1, true)
            }
        }
    }

    /**
     * Opens the default Realm on the calling thread, checks whether any IndexItem has this id, and
     * closes it before returning; the sort order has no effect on the empty check.
     */
    private fun checkLoadImageLocal(indexItem: IndexItem) {
        val realm = Realm.getDefaultInstance()
        val list = realm.where(IndexItem::class.java).equalTo("id", indexItem.id).findAllSorted("sortingTime", Sort.DESCENDING)
        if (list.size == 0) {
            LocalDataSource.getInstance().loadDataLocal()
        }
        realm.close()
    }

    /**
     * Lets the adapter update its checked state, then shows the printer bar and uncheck button and
     * hides info when printer mode is on, or hides the bar and button when it is off.
     */
    override fun onLongClick(indexItem: IndexItem?) {
        singleImageAdapter!!.setCheckImage()
        if (DataManager.isCheckPrinter()) {
            addNumberImagePrinter()
            val rl = findViewById<RelativeLayout>(R.id.ll_printer)
            rl.visibility = View.VISIBLE
            val btn = findViewById<AppCompatImageView>(R.id.btn_uncheck)
            btn.visibility = View.VISIBLE
            val button = findViewById<ImageButton>(R.id.info_btn)
            button.visibility = View.GONE
        } else {
            val rl = findViewById<RelativeLayout>(R.id.ll_printer)
            rl.visibility = View.GONE
            val btn = findViewById<AppCompatImageView>(R.id.btn_uncheck)
            btn.visibility = View.GONE
        }
    }

    override fun checkImage() {
        addNumberImagePrinter()
    }

    private fun addNumberImagePrinter() {
    }

    /**
     * In update mode, once DataManager records the update, any result ends this screen with
     * RESULT_OK before the other handling.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (isUpdateImage && DataManager.isUpdateImage) {
            setResult(Activity.RESULT_OK)
            finish()
            return
        }
        // A successful printer result refreshes the adapter's checked state.
        if (REQUEST_CODE_PRINTER == requestCode && resultCode == Activity.RESULT_OK) {
            singleImageAdapter!!.setCheckImage()

            addNumberImagePrinter()
        }
        // Clean up the shared files once sharing has returned
        if (requestCode == 325) {
            val folder = ShareOperation.getFile(this)
            deleteRecursive(folder)
        }
    }

    /**
     * Depth-first: children are deleted before their folder, because File.delete does not remove a
     * non-empty directory. Each deleted path, file or folder, is then rescanned and reloads local
     * data, so a folder holding 3 files causes 4 reloads.
     */
    private fun deleteRecursive(fileOrDirectory: File) {
        if (fileOrDirectory.isDirectory)
            for (child in fileOrDirectory.listFiles())
                deleteRecursive(child)
        fileOrDirectory.delete()
        notifyDeleteBroadCast(fileOrDirectory.toString()
        )
    }

    /**
     * Asks the media scanner to scan the path again, with an empty completion callback, then
     * reloads local data.
     */
    private fun notifyDeleteBroadCast(path: String) {
        MediaScannerConnection.scanFile(this, arrayOf(path), null) { _, _ ->
        }
        LocalDataSource.getInstance().loadDataLocal()
    }

    /**
     * Id of an item waiting to be removed once the pager is idle; 0 means none.
     */
    var deleteSourceId: Long = 0

    /**
     * Only on return, and only when the page differs from the start page, the shared element name
     * is replaced by the current item's id and its view by that page's single_image_view, so the
     * zoom-out targets the page now showing.
     */
    private val mCallback = object : SharedElementCallback() {
        override fun onMapSharedElements(names: MutableList<String>?, sharedElements: MutableMap<String, View>?) {
            // Locate the ViewHolder for the clicked position.
            if (mIsReturning && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                val currentPosition = singleImageAdapter!!.getCurrentPosition()
                if (selectedPosition != currentPosition) {
                    val item = singleImageAdapter!!.indexItems[currentPosition]
                    val sharedElementName = item.id.toString()
                    names!!.clear()
                    names.add(sharedElementName)
                    val selectedViewHolder = singleImageAdapter?.getlistFragment()?.get(curPosition)
                    val selectedView = selectedViewHolder?.view
                    val photoview = selectedView!!.findViewById<View>(R.id.single_image_view)
                    sharedElements!!.clear()
                    sharedElements.put(sharedElementName, photoview as View)
                }
            }
        }
    }

    /**
     * Static one-slot hand-over of the list between startActivity and onCreate, outside the
     * intent; getData empties the slot, and hasData tests only for non-null, so an empty list
     * still counts as data.
     */
    enum class DataHolderIndex private constructor () {

        INSTANCE;

        companion object {
            private var mObjectList: List<IndexItem>? = null

            fun hasData(): Boolean {
                return mObjectList != null
            }

            fun getData(): List<IndexItem>? {
                val data = mObjectList
                mObjectList = null
                return data
            }

            fun setData(objectList: List<IndexItem>?) {
                mObjectList = objectList
            }
        }
    }

    companion object {
        /**
         * Delay in milliseconds before the system UI and toolbar are shown or hidden.
         */
        private var UI_ANIMATION_DELAY = 300

        /**
         * Puts the list in DataHolderIndex and the tab, title, update flag and start page in
         * extras, and starts with the transition options when given, or with a plain start
         * otherwise; the caller gets the result extras from onBackHome or
         * supportFinishAfterTransition.
         */
        fun startActivity(context: Activity, txt_title: String, isUpdateImage: Boolean, layoutPosition: Int, objectList: List<IndexItem>, requestCode: Int, selectTab: Int, optionsCompat: ActivityOptionsCompat?) {
            val intent = Intent(context, EditImageActivity::class.java)
            intent.putExtra("groupingType", selectTab)
            intent.putExtra("TITLE", txt_title)
            intent.putExtra(UPDATE_IMAGE_PRINTER, isUpdateImage)
            intent.putExtra("selectedImageUrl", layoutPosition)

            DataHolderIndex.setData(objectList)
            if (optionsCompat != null) {

                context.startActivityForResult(intent, requestCode, optionsCompat.toBundle())
            } else {
                context.startActivityForResult(intent, requestCode)
            }
        }

        /**
         * Request code for the printer list, checked in onActivityResult.
         */
        const val REQUEST_CODE_PRINTER = 105
        const val UPDATE_IMAGE_PRINTER = "UPDATE_IMAGE"
    }
}
