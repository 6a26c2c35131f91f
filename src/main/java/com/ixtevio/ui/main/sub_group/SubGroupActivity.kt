package com.ixtevio.ui.main.sub_group

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.app.SharedElementCallback
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixtevio.kwiltkit.Helper.DataManager
import com.ixtevio.kwiltkit.domain.GetIndexItemsForFilterType
import com.ixtevio.kwiltkit.domain.QueryParameters
import com.ixtevio.kwiltkit.index.IndexItem
import com.ixtevio.kwiltkit.lifecycle.LifecycleListener
import com.ixtevio.kwiltkit.mediasources.MediaSource
import com.ixtevio.kwiltkit.views.ItemSelectionListener
import com.ixtevio.kwiltkit.views.KeyViewAdapter
import com.ixtevio.kwiltkit.views.KwiltTextView
import com.ixtevio.kwiltkit.views.ShareCallBack
import com.ixtevio.kwiltkit.views.recyclerview_fastscroll.views.FastScrollRecyclerView
import com.ixtevio.sample.R
import com.ixtevio.ui.main.base.BaseSettingsDrawerActivity
import rx.Subscription

@Suppress("DEPRECATION")
class SubGroupActivity : BaseSettingsDrawerActivity(), LifecycleListener, ItemSelectionListener, ShareCallBack, KeyViewAdapter.BindAnimationListener {

    private var selectedName: String? = null


    private var hasLocal: Boolean = false
    private var totalMediaShare: Int = 0
    private var loadedMediaShare: Int = 0
    private var loadAllMediaShare = false
    private var getIndexItemsForFilterType: GetIndexItemsForFilterType? = null
    private var progress = 0f
    private var offloadedFiles = 0
    private var totalFiles = 0

    private var adapter: KeyViewAdapter? = null
    private var layoutManager: GridLayoutManager? = null

    private var mTmpReenterState: Bundle? = null

    private var isUpdateImage = false

    private var dialog: AlertDialog? = null
    private var dialogBuilder: AlertDialog.Builder? = null

    /**
     * Volatile so writes from one thread are seen by others without locking.
     */
    @Volatile
    var showDialog = false

    private var transferPhotoMode = 0

    private var itemSubscription: Subscription? = null

    private var loaded = false;

    private var queryParameters: QueryParameters? = null





    @Volatile
    private var isRunning: Boolean = false

    internal var mRunnable: Runnable = object : Runnable {
        override fun run() {

            // Header and title always show the same text: the selected count, or the select prompt
            // when the list is empty.
            if (DataManager.getListImagePrinter().size > 0) {
                findViewById<KwiltTextView>(R.id.header_text).text = getString(R.string.lbl_selected_items, DataManager.getListImagePrinter().size)
                findViewById<KwiltTextView>(R.id.txt_title).text = getString(R.string.lbl_selected_items, DataManager.getListImagePrinter().size)

            } else {

                findViewById<KwiltTextView>(R.id.txt_title).text = getString(R.string.lbl_select_items)
                findViewById<KwiltTextView>(R.id.header_text).text = getString(R.string.lbl_select_items)
            }

        }
    }



    override fun minus(tag: String) {

    }

    override fun success(albumName: String?, size: String?) {
        (product_info.adapter as LetMobileProductAdapter).updateSuccess(albumName, size)
    }

    override fun failure(albumName: String?) {
        (product_info.adapter as LetMobileProductAdapter).updateFailure(albumName)
    }

    override fun increase(tag: String) {

    }



    /**
     * Remaps the transition on return from the detail screen so it lands on the thumbnail of the
     * item the user ended on, not the one they opened.
     */
    private val mCallback = object : SharedElementCallback() {
        override fun onMapSharedElements(names: MutableList<String>?, sharedElements: MutableMap<String, View>?) {
            if (Build.VERSION.SDK_INT >= 21) {
                var selectedPosition = -1
                var currentPosition = -1
                if (mTmpReenterState != null) {
                    // Bundle.getInt returns 0 for a missing key, so a reenter bundle without these
                    // keys maps position 0 rather than the -1 fallback.
                    selectedPosition = mTmpReenterState!!.getInt(EXTRA_STARTING_ALBUM_POSITION)
                    currentPosition = mTmpReenterState!!.getInt(EXTRA_CURRENT_ALBUM_POSITION)
                    // The reenter state is used once; later callbacks take the names path below.
                    mTmpReenterState = null
                }
                // Only an empty list stops here; a null list falls through and the bounds check
                // below treats it as size 0.
                if (adapter?.indexItems != null && adapter?.indexItems!!.isEmpty()) {
                    return
                }
                val id: String
                val view: View?
                if (selectedPosition != -1) {
                    // Returning from the detail screen: map the thumbnail of the current item
                    if (currentPosition >= adapter?.indexItems?.size ?: 0) {
                        return
                    }
                    val item: IndexItem? = adapter?.indexItems?.get(currentPosition)
                    id = (item?.id ?: "").toString()
                    names?.clear()
                    names?.add(id)
                    // The holder is null when that position is not laid out, for example scrolled
                    // off screen, and then no mapping is done.
                    val keyView: RecyclerView.ViewHolder = findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).findViewHolderForLayoutPosition(currentPosition) ?: return
                    view = keyView.itemView.findViewById<View>(R.id.thumbnail)

                } else {
                    if (names!!.isEmpty()) {
                        return
                    }
                    id = names[0]
                    // No mapping is done when the framework supplied no view for the first name.
                    view = sharedElements?.get(id) ?: return
                }

                // A placeholder view stands in for the shared element during the transition
                if (tempTransitionView == null) {
                    // One placeholder is reused across transitions; an existing one is removed
                    // from its old parent first, because a view with a parent cannot be added
                    // again.
                    tempTransitionView = ImageView(baseContext)
                } else {
                    (tempTransitionView?.parent as FrameLayout).removeView(tempTransitionView)
                }
                val width = view!!.width
                val height = view.height
                val lp = RelativeLayout.LayoutParams(width, height - 2)
                lp.leftMargin = view.left
                lp.topMargin = view.top
                tempTransitionView?.layoutParams = lp
                (view.parent as FrameLayout).addView(tempTransitionView)
                // Only the placeholder is left mapped, under the id chosen above.
                sharedElements?.clear()
                if (tempTransitionView != null && sharedElements != null)
                    sharedElements.put(id, tempTransitionView as ImageView)
            }
        }
    }

    private var currentLatitude: Double = 0.0
    private var currentLongitude: Double = 0.0
    private var msConn: MediaScannerConnection? = null


    /**
     * Created during activity construction, so it posts to the main thread's looper.
     */
    private val handler: Handler = Handler()
    private var selectedIndexFab: Int = 0


    private val mPrinterLive: Boolean = true

    private var shoeBoxes: MutableList<MediaSource>? = null

    private var selectedPackageName: String? = null

    private val activities = ArrayList<ResolveInfo>()

    private var uris = ArrayList<Uri>()

    private var tempTransitionView: ImageView? = null

    private var subscription: Subscription? = null
    private var updateSubscription: Subscription? = null

    private var selectedPhotos: List<IndexItem>? = null

    private val offloadPhotoReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            // Broadcasts without extras are ignored.
            if (intent.extras != null) {
                onSuccessOffloadPhotos(intent)
            }
        }
    }

    private fun onSuccessOffloadPhotos(intent: Intent){

        // Only the first matching flag is handled, so a success flag wins over error or cancel
        // flags in the same intent.
        when {
            intent.getBooleanExtra(OffloadClickable.OFFLOAD_PHOTOS_SUCCESS_ACTION, false) //offload success
            -> {
                uncheckItems()
            }
            // Error and cancel reset the selection the same way success does.
            intent.getBooleanExtra(OffloadClickable.OFFLOAD_PHOTOS_ERROR_ACTION, false) || intent.getBooleanExtra(OffloadClickable.OFFLOAD_PHOTOS_CANCELLED_ACTION, false)//offload fail
            -> {
                uncheckItems()
            }
            intent.getBooleanExtra(OfflineUpdateService.SHOW_NOTIFICATION, false) -> {
                // The printer list is cleared before the icon is refreshed so the icon shows the
                // empty state.
                DataManager.getListImagePrinter()?.clear()

                onChangeIconPrinter()
            }
        }

    }


    companion object {

        const val EXTRA_STARTING_ALBUM_POSITION = "selectedPosition"
        const val EXTRA_CURRENT_ALBUM_POSITION = "currentPosition"
        const val SELECTED_IMAGE_POSITION = "selectedImageUrl"
        const val UPDATE_IMAGE_PRINTER = "UPDATE_IMAGE"
        const val CHECK_CHANGE_TAB = "CHANGE_TAB"
        const val REQUIRED_SIZE = 400
        private const val CAPTURE_MEDIA = 131
        const val REQUEST_CODE_PRINTER = 103
        const val REQUEST_CODE_FILTER = 1234
        const val REQUEST_CODE_SELECT_IMAGE = 104
        /**
         * Held in the companion, so this list is shared by every instance of the activity.
         */
        private val parentCallsList = ArrayList<QueryParameters>()

    }

}
