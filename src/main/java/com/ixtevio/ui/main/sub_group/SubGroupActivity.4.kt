package com.ixtevio.ui.main.sub_group

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Handler
import android.view.Menu
import android.view.View
import androidx.core.app.ActivityOptionsCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.tabs.TabLayout
import com.ixtevio.kwiltkit.Helper.DataManager
import com.ixtevio.kwiltkit.Helper.ThumbnailManager
import com.ixtevio.kwiltkit.domain.GetIndexItemsForFilterType
import com.ixtevio.kwiltkit.domain.GetLocationIndexItems
import com.ixtevio.kwiltkit.domain.QueryParameters
import com.ixtevio.kwiltkit.geocode.LocationCache
import com.ixtevio.kwiltkit.index.IndexItem
import com.ixtevio.kwiltkit.lifecycle.LifecycleEvent
import com.ixtevio.kwiltkit.lifecycle.LifecycleEventManager
import com.ixtevio.kwiltkit.lifecycle.LifecycleListener
import com.ixtevio.kwiltkit.util.NewAndroidAPI
import com.ixtevio.kwiltkit.views.ItemSelectionListener
import com.ixtevio.kwiltkit.views.KeyViewAdapter
import com.ixtevio.kwiltkit.views.KwiltTextView
import com.ixtevio.kwiltkit.views.ShareCallBack
import com.ixtevio.kwiltkit.views.recyclerview_fastscroll.views.FastScrollRecyclerView
import com.ixtevio.kwiltkit.views.styles.ColorSchemeManager
import com.ixtevio.sample.R
import com.ixtevio.ui.main.MainActivity
import com.ixtevio.ui.main.base.BaseSettingsDrawerActivity
import com.ixtevio.ui.single_image.SingleImageActivity
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class SubGroupActivity : BaseSettingsDrawerActivity(), LifecycleListener,
        ItemSelectionListener, ShareCallBack, KeyViewAdapter.BindAnimationListener {

    private var queryParameters: QueryParameters? = null
    internal var adapter: KeyViewAdapter? = null
    private var loaded: Boolean = false
    private var selectedIndexFab: Int = -1
    private var isUpdateImage: Boolean = false
    private var updateSubscription: Subscription? = null
    private val offloadPhotoReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Each broadcast restarts the item query from scratch.
            attachIndexItemsSubscription()
        }
    }
    /**
     * Volatile so a write on one thread is seen by reads on others.
     */
    @Volatile
    private var isRunning = false

    /**
     * Call once per layout: every call appends five more tabs. It needs queryParameters to be set
     * already, or the !! throws.
     */
    fun updateColorScheme() {
        val colorScheme = ColorSchemeManager.getCurrentScheme(this@SubGroupActivity)
        findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).setBackgroundColor(colorScheme.backgroundColor)
        findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).setPopupBgColor(Color.DKGRAY)
        // Tab order 0 to 4 (mosaic, timeline, places, source, search) must match the position
        // switches in the listener and in changeColorTab.
        findViewById<TabLayout>(R.id.tab_bar).addTab(findViewById<TabLayout>(R.id.tab_bar).newTab().setIcon(R.drawable.filter_mosaic))
        findViewById<TabLayout>(R.id.tab_bar).addTab(findViewById<TabLayout>(R.id.tab_bar).newTab().setIcon(R.drawable.filter_timeline_unselected))
        findViewById<TabLayout>(R.id.tab_bar).addTab(findViewById<TabLayout>(R.id.tab_bar).newTab().setIcon(R.drawable.filter_places))
        findViewById<TabLayout>(R.id.tab_bar).addTab(findViewById<TabLayout>(R.id.tab_bar).newTab().setIcon(R.drawable.filter_source_unselected))
        findViewById<TabLayout>(R.id.tab_bar).addTab(findViewById<TabLayout>(R.id.tab_bar).newTab().setIcon(R.drawable.filter_search))

        // filterType doubles as the tab index, except that 8 shows the places tab (2) and 9 shows
        // the mosaic tab (0).
        var imageIndex: Int = queryParameters!!.filterType
        if (8 == queryParameters!!.filterType) {
            imageIndex = 2
        } else if (9 == queryParameters!!.filterType) {
            imageIndex = 0
        }
        selectedIndexFab = imageIndex
        // The initial tab is selected before the listener below is attached, so this selection
        // does not call changeTab and finish the screen. The filterType must be 0 to 4, 8 or 9, or
        // getTabAt returns null and the !! throws.
        findViewById<TabLayout>(R.id.tab_bar).getTabAt(selectedIndexFab)!!.select()

        changeTabButtonBackground()

        findViewById<TabLayout>(R.id.tab_bar).setTabTextColors(colorScheme.textColor, colorScheme.mainColor)

        // Any later selection, or a reselection, returns the tab position to the caller and closes
        // this screen.
        findViewById<TabLayout>(R.id.tab_bar).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                val icon: Int = when (tab.position) {
                    0 -> {
                        R.drawable.filter_mosaic_on
                    }
                    1 -> {
                        R.drawable.filter_timeline_on
                    }
                    2 -> {
                        R.drawable.filter_places_on
                    }
                    3 -> {
                        R.drawable.filter_source_on
                    }
                    4 -> {
                        R.drawable.filter_search_on
                    }
                    else -> {
                        0
                    }
                }
                tab.icon = NewAndroidAPI.getDrawable(this@SubGroupActivity, icon)
                changeColorTab()
                changeTab(tab)
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                if (tab != null) {
                    val icon: Int = when (tab.position) {
                        0 -> {
                            R.drawable.filter_mosaic
                        }
                        1 -> {
                            R.drawable.filter_timeline_unselected
                        }
                        2 -> {
                            R.drawable.filter_places
                        }
                        3 -> {
                            R.drawable.filter_source_unselected
                        }
                        4 -> {
                            R.drawable.filter_search
                        }
                        else -> {
                            0
                        }
                    }
                    tab.icon = NewAndroidAPI.getDrawable(this@SubGroupActivity, icon)
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
                changeTab(tab)
            }
        })
        changeColorTab()
    }

    /**
     * The chosen tab goes back in the "filterIndex" extra. The result code is RESULT_CANCELED
     * while sharing and RESULT_OK otherwise.
     */
    fun changeTab(tab: TabLayout.Tab) {
        val intent = Intent()
        intent.putExtra("filterIndex", tab.position)
        val instance = LifecycleEventManager.getInstance()
        if (instance.isSharing()) {
            setResult(Activity.RESULT_CANCELED, intent)
        } else {
            setResult(Activity.RESULT_OK, intent)
        }
        finish()
    }

    fun changeColorTab() {
        val numberTabs = findViewById<TabLayout>(R.id.tab_bar).tabCount
        for (i in 0..numberTabs - 1) {
            val tabLayout = findViewById<TabLayout>(R.id.tab_bar).getTabAt(i)
            var newIcon: Drawable? = null
            when (i) {
                0 -> {
                    newIcon = NewAndroidAPI.getDrawable(this, if (tabLayout!!.isSelected) R.drawable.filter_mosaic_on else R.drawable.filter_mosaic)
                }
                1 -> {
                    newIcon = NewAndroidAPI.getDrawable(this, if (tabLayout!!.isSelected) R.drawable.filter_timeline_on else R.drawable.filter_timeline_unselected)
                }
                2 -> {
                    newIcon = NewAndroidAPI.getDrawable(this, if (tabLayout!!.isSelected) R.drawable.filter_places_on else R.drawable.filter_places)
                }
                3 -> {
                    newIcon = NewAndroidAPI.getDrawable(this, if (tabLayout!!.isSelected) R.drawable.filter_source_on else R.drawable.filter_source_unselected)
                }
                4 -> {
                    newIcon = NewAndroidAPI.getDrawable(this, if (tabLayout!!.isSelected) R.drawable.filter_search_on else R.drawable.filter_search)
                }
            }
            // Positions past 4 get no icon, so their current icon stays.
            if (newIcon != null) {
                tabLayout!!.setIcon(newIcon)
            }
        }
    }

    internal var subscription: Subscription? = null
    private var itemSubscription: Subscription? = null
    private var getIndexItemsForFilterType: GetIndexItemsForFilterType? = null

    override fun onPause() {

        // The update subscription is cancelled on every pause, so no update reaches a paused
        // screen.
        if (this.updateSubscription != null && !this.updateSubscription!!.isUnsubscribed) {
            this.updateSubscription!!.unsubscribe()
        }

        super.onPause()
        isRunning=false
        ThumbnailManager.allowedBySubGroupActivity.decrementAndGet()
        // Clearing the adapter callbacks stops taps and binds from reaching this activity while it
        // is paused.
        this.adapter?.listner = null
        this.adapter?.bindListener = null
        // No lifecycle events are delivered to this activity after a pause.
        LifecycleEventManager.getInstance().removeListener(this)
    }

    /**
     * Any earlier query is cancelled first, so only one subscription delivers items at a time.
     * loaded stays false until the first emission. It also stays false if
     * getIndexItemsForFilterType is null or the query fails.
     */
    internal fun attachIndexItemsSubscription() {
        loaded = false
        if (itemSubscription != null && !itemSubscription!!.isUnsubscribed) {
            itemSubscription?.unsubscribe()
            itemSubscription = null
        }

        getIndexItemsForFilterType?.let {
            // The query runs on the io scheduler and results are handled on the main thread.
            // onBackpressureLatest keeps only the newest pending emission when the UI falls
            // behind.
            this.itemSubscription = it.executeAsync(queryParameters, null)
                    .subscribeOn(Schedulers.io())
                    .onBackpressureLatest()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            { newIndexItems ->
                                updateViews(newIndexItems, findViewById<View>(R.id.progressBar).visibility == View.VISIBLE)
                                // loaded is set after every emission, not only the first.
                                loaded = true
                            },
                            { throwable ->
                                throwable.printStackTrace()
                            })
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_browse, menu)

        menuItemNavigation = menu.findItem(R.id.action_drawer)
        menuItemSearch = menu.findItem(R.id.action_search)
        menuItemSearch?.isVisible =false

        if (DataManager.isCheckPrinter()) {
            menuItemNavigation?.isVisible =false
        } else {
            menuItemNavigation?.isVisible =false
        }
        return true
    }

    override fun onDestroy() {
        if (itemSubscription != null && !itemSubscription!!.isUnsubscribed) {
            itemSubscription?.unsubscribe()
            itemSubscription = null
        }

        if (subscription != null && !subscription!!.isUnsubscribed) {
            subscription?.unsubscribe()
            subscription = null
        }

        // LocalBroadcastManager ignores a receiver that is not registered, so this is harmless
        // after the earlier unregister calls.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(offloadPhotoReceiver)
        super.onDestroy()
    }

    override fun lifecycleEventCompleted(event: LifecycleEvent) {
        if (event == LifecycleEvent.Login || event == LifecycleEvent.Logout) {

            // runOnUiThread runs at once when already on the main thread and posts otherwise.
            runOnUiThread(object : Runnable {
                override fun run() {
                    updateNavigationMenu()
                }
            })
        }

        if (event == LifecycleEvent.Logout) {
            runOnUiThread(object : Runnable {
                override fun run() {
                    val intent = Intent(this@SubGroupActivity, MainActivity::class.java)
                    // CLEAR_TOP drops the activities above MainActivity in the task, so logging
                    // out returns there.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    this@SubGroupActivity.startActivity(intent)
                }
            })
        }
    }

    override fun onImageSelected(indexItems: List<IndexItem>, indexItem: IndexItem, layoutPosition: Int, view: View) {

        val lifecycleEventManager = LifecycleEventManager.getInstance()
        if (!lifecycleEventManager.isSharing()) {
            findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).scrollToPosition(layoutPosition)
            // The image screen starts 25 ms after the scroll is requested.
            Handler().postDelayed({
                var targetQueryParameters = indexItem.queryParameters
                // filterType 9 opens the root parameters for that type. filterType 8 geocodes the
                // item's coordinates into banner parameters, and the !! throws if no placemark is
                // found.
                if (targetQueryParameters.filterType == 9) {
                    targetQueryParameters = QueryParameters.buildRootParametersForFilterType(targetQueryParameters.filterType)
                } else if (targetQueryParameters.filterType == 8) {
                    val placemark = LocationCache.getInstance().geocodeCoordinates(indexItem.latitude, indexItem.longitude)
                    targetQueryParameters = GetLocationIndexItems.buildBannerQueryParameters(placemark!!)
                }

                val v1 = view.findViewById<View>(R.id.thumbnail)
                var options: ActivityOptionsCompat? = null
                // Scene transitions need API 21. Below that, options stays null and no shared
                // element is animated.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, v1,
                            v1.getTransitionName())
                }

                SingleImageActivity.startActivity(this, findViewById<KwiltTextView>(R.id.txt_title).text.toString(), isUpdateImage, layoutPosition,
                        indexItems, 104, targetQueryParameters.filterType, options, false, false)

                // Once the image screen opens, offload broadcasts no longer reload this list.
                LocalBroadcastManager.getInstance(this).unregisterReceiver(offloadPhotoReceiver)

            }, 25)
        } else {
            onImageSelected(indexItem)
        }
    }

    override fun onGroupSelected(indexItem: IndexItem, view: View) {
        val cancel = findViewById<KwiltTextView>(R.id.cancel_tv)
        val text = cancel.getText().toString()
        // Drill-down happens only while the cancel label matches the select string, ignoring case.
        // Otherwise the tap does nothing here.
        if (text.equals(getString(R.string.select), ignoreCase = true)) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(offloadPhotoReceiver)

            val intent = Intent(this, SubGroupActivity::class.java)
            // The nested screen gets the group's query under "groupingType" and keeps the same
            // UPDATE_IMAGE mode.
            intent.putExtra("groupingType", indexItem.queryParameters)
            intent.putExtra("UPDATE_IMAGE", isUpdateImage)
            val lifecycleEventManager = LifecycleEventManager.getInstance()
            // Separate request codes record whether the child was opened during sharing.
            if (lifecycleEventManager.isSharing()) {
                startActivityForResult(intent, 100)
            } else {
                startActivityForResult(intent, 1234)
            }
        }
    }

    override fun onCheck(indexItem: IndexItem) {
        addNumberImagePrinter()
    }
}
