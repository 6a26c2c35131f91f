package com.ixtevio.ui.main.sub_group

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.drawerlayout.widget.DrawerLayout
import com.ixtevio.kwiltkit.Helper.DataManager
import com.ixtevio.kwiltkit.Helper.Helper
import com.ixtevio.kwiltkit.Helper.ThumbnailManager
import com.ixtevio.kwiltkit.config.Preferences
import com.ixtevio.kwiltkit.datasources.local.LocalDataSource
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSource
import com.ixtevio.kwiltkit.domain.GetIndexItemsForFilterType
import com.ixtevio.kwiltkit.domain.QueryParameters
import com.ixtevio.kwiltkit.index.IndexItem
import com.ixtevio.kwiltkit.lifecycle.LifecycleEventManager
import com.ixtevio.kwiltkit.lifecycle.LifecycleListener
import com.ixtevio.kwiltkit.session.SessionManager
import com.ixtevio.kwiltkit.views.ItemSelectionListener
import com.ixtevio.kwiltkit.views.KeyViewAdapter
import com.ixtevio.kwiltkit.views.ShareCallBack
import com.ixtevio.kwiltkit.views.recyclerview_fastscroll.views.FastScrollRecyclerView
import com.ixtevio.kwiltkit.views.styles.ColorSchemeManager
import com.ixtevio.sample.R
import com.ixtevio.services.ProgressRequestBody
import com.ixtevio.ui.main.base.BaseSettingsDrawerActivity
import java.io.Serializable
import kwilt.goodiebag.carouselpicker.CarouselPicker
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Func1
import rx.internal.operators.OnSubscribeConcatMap
import rx.schedulers.Schedulers

/**
 * Screen for a sub group of index items. Work started in onResume is undone in onPause, so the two
 * must stay paired.
 */
class SubGroupNewActivity : BaseSettingsDrawerActivity(), LifecycleListener,
        ItemSelectionListener, ShareCallBack, KeyViewAdapter.BindAnimationListener,
        ProgressRequestBody.UploadCallbacks, DeletionProcessor.DeletionParent {

    private val activities = ArrayList<ResolveInfo>()
    private var mTmpReenterState: Bundle? = null
    private var getIndexItemsForFilterType: GetIndexItemsForFilterType? = null
    private var queryParameters: QueryParameters? = null
    private var itemSubscription: Subscription? = null
    private var updateSubscription: Subscription? = null
    private var isShoebox: Boolean = false
    private var loaded: Boolean = false
    private var imageItems: ArrayList<CarouselPicker.DrawableItem>? = null
    private var keyViewAdapter: KeyViewAdapter? = null

    @Volatile
    private var isRunning: Boolean = false

    /**
     * Builds a list with one share target per package. Package names are compared ignoring case,
     * the first entry for each package is kept, and a repeated call only appends packages not yet
     * listed.
     */
    private fun getListOfSharingSource() {
        val share = Intent(Intent.ACTION_SEND)
        share.type = "image/*"
        val resInfo = packageManager.queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY)
        for (info in resInfo) {
            var isExist = false
            for (res in activities)
                if (res.activityInfo.packageName.equals(info.activityInfo.packageName, ignoreCase = true))
                    isExist = true
            if (!isExist)
                activities.add(info)
        }
    }

    override fun onActivityReenter(requestCode: Int, data: Intent) {
        super.onActivityReenter(requestCode, data)

        val tmpReenterState = data.extras
        mTmpReenterState = Bundle(tmpReenterState)

        // Bundle.getInt returns 0 for a missing key, so absent positions compare equal and no
        // scroll happens.
        val startingPosition = mTmpReenterState!!.getInt("selectedPosition")
        val currentPosition = mTmpReenterState!!.getInt("currentPosition")

        // Scrolling first lets the returning shared element's row be laid out before the
        // transition resumes.
        if (startingPosition != currentPosition) {
            findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).scrollToPosition(currentPosition)
        }

        // Holds the return transition until the recycler has laid out at its new position.
        supportPostponeEnterTransition()

        findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).viewTreeObserver.addOnPreDrawListener(
                object : ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        // The listener removes itself on the first pre-draw, so the transition is
                        // started exactly once per reenter.
                        findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).viewTreeObserver.removeOnPreDrawListener(this)
                        findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).requestLayout()
                        supportStartPostponedEnterTransition()
                        return true
                    }
                })
    }

    override fun onResume() {
        super.onResume()

        isRunning = true

        // Collect the responses sequentially so order does not change
        // during multiple fetches
        Observable.unsafeCreate(OnSubscribeConcatMap(Observable.from(parentCallsList),
                Func1 { parameters: QueryParameters -> getIndexItemsForFilterType!!.executeAsync(parameters, null) },
                1, OnSubscribeConcatMap.IMMEDIATE))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ indexItems -> attachIndexItemsSubscription() }) { throwable -> }

        // This counter is shared. It is decremented in onPause, so every increment here needs that
        // matching decrement or it drifts.
        ThumbnailManager.allowedBySubGroupActivity.incrementAndGet()

        // True when neither local photos nor any remote media source is available
        val isFilter = !(LocalDataSource.getInstance().getLocalEnabled(this) || !RemoteDataSource.getInstance().activeMediaSources.isEmpty())

        if (isFilter) {
            findViewById<TextView>(R.id.add_photo_stream_txt).text = if (SessionManager.getInstance().isLoggedOut)
                getString(R.string.local_photos_access_msg)
            else
                getString(R.string.no_photos_msg)
            findViewById<AppCompatButton>(R.id.add_photo_stream_btn).text = if (SessionManager.getInstance().isLoggedOut)
                getString(R.string.btn_enable_local_photos)
            else
                getString(R.string.btn_add_photo_streams)
        }

        // Exactly one of the add-stream prompt and the photo list is visible at a time.
        findViewById<AppCompatButton>(R.id.add_photo_stream_btn).visibility = if (isFilter) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.add_photo_stream_txt).visibility = if (isFilter) View.VISIBLE else View.GONE
        findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).visibility = if (isFilter) View.GONE else View.VISIBLE

        applyThemeColor()
        updateAdapter()
        if (menuItemNavigation != null) {
            menuItemNavigation!!.isVisible = false
        }
        if (DataManager.isCheckPrinter()){
            addNumberImagePrinter()
        }
        getCurrentLocation()
        updateLayoutManager()
    }

    private fun applyThemeColor() {
        val scheme = ColorSchemeManager.getCurrentScheme(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = this.window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.setBackgroundDrawable(ColorDrawable(Color.BLACK))
        }

        findViewById<DrawerLayout>(R.id.drawer_layout).setBackgroundColor(scheme.mainColor)
        for (i in 0 until findViewById<DrawerLayout>(R.id.drawer_layout).childCount)
            findViewById<DrawerLayout>(R.id.drawer_layout).getChildAt(i).setBackgroundColor(scheme.mainColor)

        // Update the recent apps title and icon
        Helper.changeColorRecentAppsTitle(
                scheme,
                this,
                BitmapFactory.decodeResource(resources, R.mipmap.kwilt_launcher_icon))
    }

    private fun updateAdapter() {
        if (keyViewAdapter != null) {
            keyViewAdapter!!.update()
            keyViewAdapter!!.listner = this
            keyViewAdapter!!.bindListener = this
            keyViewAdapter!!.setShowCheck(DataManager.isCheckPrinter())
            keyViewAdapter!!.notifyDataSetChanged()
        }
    }

    private fun updateColorScheme() {
        val scheme = ColorSchemeManager.getCurrentScheme(this)
        // Requires keyViewAdapter to be set, otherwise this throws.
        val isListView = Preferences.getInstance().showListView && !keyViewAdapter!!.isShowAllFolder
        findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).setBackgroundColor(if (isListView) resources.getColor(R.color.color_bg_toolbar) else scheme.backgroundColor)
        findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).setPopupBgColor(Color.DKGRAY)
    }

    private fun changeTab(position: Int) {
        val intent = Intent()
        intent.putExtra("filterIndex", position)
        intent.putExtra("LIST_MENU", imageItems as Serializable?)
        val lifecycleEventManager = LifecycleEventManager.getInstance()
        // A share in progress reports RESULT_CANCELED, even though the extras are still attached.
        if (lifecycleEventManager.isSharing) {
            setResult(Activity.RESULT_CANCELED, intent)
        } else {
            setResult(Activity.RESULT_OK, intent)
        }
        finish()
    }

    override fun onPause() {
        // Only the update subscription is cancelled here. itemSubscription is replaced by the next
        // fetch instead.
        if (updateSubscription != null && !updateSubscription!!.isUnsubscribed) {
            updateSubscription!!.unsubscribe()
        }
        super.onPause()
        // Cleared after the base class has paused.
        isRunning = false
        ThumbnailManager.allowedBySubGroupActivity.decrementAndGet()
        // Detached so the adapter does not call back into a paused activity. updateAdapter
        // attaches them again on resume.
        if (keyViewAdapter != null) keyViewAdapter!!.listner = null
        if (keyViewAdapter != null) keyViewAdapter!!.bindListener = null

        LifecycleEventManager.getInstance().removeListener(this)
    }

    internal fun attachIndexItemsSubscription() {
        // Cleared on every refetch.
        loaded = false

        // Unsubscribe before, then attach new subscription
        if (itemSubscription != null && !itemSubscription!!.isUnsubscribed) {
            // Cancelling the old fetch stops a late result from overwriting the one about to be
            // requested.
            itemSubscription?.unsubscribe()
            itemSubscription = null
        }
        if (isShoebox) {
            getShoeboxFile()
        } else {
            getIndexItems()
        }
    }

    private fun getIndexItems() {
        getIndexItemsForFilterType?.let {
            // onBackpressureLatest drops older lists when the main thread falls behind, so only
            // the newest result is shown. On error the loading overlay is still hidden, but the
            // adapter keeps its old items.
            itemSubscription = it.executeAsync(queryParameters, null)
                    .subscribeOn(Schedulers.io())
                    .onBackpressureLatest()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ indexItems -> setDataList(indexItems) }) { throwable -> setLoading(false) }
        }
    }

    internal fun setDataList(indexItems: List<IndexItem>) {
        // Stops at the first item that is not a collection, so the check button is shown at most
        // once per list. It is skipped entirely in printer check mode.
        for (indexItem in indexItems){
            if (!indexItem.isCollection && !DataManager.isCheckPrinter()){
                // Set background color for list view
                if (Preferences.getInstance().showListView){findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).setBackgroundColor(
                        resources.getColor(R.color.color_bg_toolbar))}
                findViewById<AppCompatImageView>(R.id.btn_check_curved).visibility = View.VISIBLE
                break
            }
        }

        if (keyViewAdapter != null) {
            keyViewAdapter!!.setShowCheck(DataManager.isCheckPrinter())
            // An empty result clears the adapter instead of being sorted.
            if (indexItems.isEmpty()) {
                keyViewAdapter!!.clearItems()
            } else {
                keyViewAdapter!!.setIndexItems(handleSort(indexItems))
            }

            // Loading is only switched off when an adapter exists.
            setLoading(false)
        }

    }

    internal fun setLoading(isLoading: Boolean) {
        findViewById<RelativeLayout>(R.id.loading_overlay).visibility = if (isLoading) View.VISIBLE else View.GONE
        findViewById<RelativeLayout>(R.id.loading_data).visibility = if (isLoading) View.VISIBLE else View.GONE

        // Assumes the throbber background is an AnimationDrawable. Any other drawable makes this
        // cast throw.
        val frameAnimation = findViewById<ImageView>(R.id.throbber_img).background as AnimationDrawable
        if (isLoading) {
            // Start the animation
            frameAnimation.start()
        } else {
            // Stop the animation
            frameAnimation.stop()
        }
    }

    companion object {
        /**
         * Shared by every instance of this activity, not per screen. onResume walks it in order,
         * one request at a time.
         */
        private val parentCallsList = ArrayList<QueryParameters>()
    }
}
