package com.ixtevio.ui.main.sub_group

import android.app.Dialog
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
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.SharedElementCallback
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.ixtevio.kwiltkit.domain.GetIndexItemsForFilterType
import com.ixtevio.kwiltkit.domain.PhotoStreamItem
import com.ixtevio.kwiltkit.domain.QueryParameters
import com.ixtevio.kwiltkit.index.IndexItem
import com.ixtevio.kwiltkit.lifecycle.LifecycleListener
import com.ixtevio.kwiltkit.mediasources.MediaSource
import com.ixtevio.kwiltkit.views.ItemSelectionListener
import com.ixtevio.kwiltkit.views.KeyViewAdapter
import com.ixtevio.kwiltkit.views.OpenOperation
import com.ixtevio.kwiltkit.views.ShareCallBack
import com.ixtevio.kwiltkit.views.recyclerview_fastscroll.views.FastScrollRecyclerView
import com.ixtevio.sample.R
import com.ixtevio.services.ProgressRequestBody
import com.ixtevio.ui.main.base.BaseSettingsDrawerActivity
import com.ixtevio.ui.main_menu.transferpreferences.model.TransferPreferences
import com.ixtevio.ui.select_source.SourceAdapter
import com.ixtevio.ui.top_sheet.TopSheetBehavior
import kwilt.goodiebag.carouselpicker.CarouselPicker
import rx.Subscription

class SubGroupNewActivity : BaseSettingsDrawerActivity(), LifecycleListener, ItemSelectionListener, ShareCallBack, KeyViewAdapter.BindAnimationListener, ProgressRequestBody.UploadCallbacks, DeletionProcessor.DeletionParent {

    private var currentLatitude: Double = 0.toDouble()
    private var currentLongitude: Double = 0.toDouble()

    private var dialog: AlertDialog? = null
    private lateinit var dialogRenameFolder: Dialog
    private var dialogSaveToDevice: AlertDialog? = null
    private var dowloadSubscription: Subscription? = null
    /**
     * Assigned in onCreate by initErrorDialog; any use before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var errorDialog: AlertDialog

    private var getIndexItemsForFilterType: GetIndexItemsForFilterType? = null
    private var gridLayoutManager: GridLayoutManager? = null

    private var hasLocal: Boolean = false

    private lateinit var imageAdapter: CarouselPicker.CarouselViewAdapter
    internal var indexItemSelectedOption: IndexItem? = null
    private var initialX: Float = 0.toFloat()
    private var isEnableSortBy: Boolean = false
    /**
     * Volatile so a value written on one thread is seen by reads on another without locking.
     */
    @Volatile
    private var isRunning: Boolean = false

    private var isShoebox: Boolean = false
    private var isUpdateImage: Boolean = false
    private var itemSubscription: Subscription? = null
    private var keyViewAdapter: KeyViewAdapter? = null

    private var linearLayoutManager: LinearLayoutManager? = null

    private var loadAllMediaShare: Boolean = false
    private var loaded: Boolean = false
    private var loadedMediaShare: Int = 0
    private var mTmpReenterState: Bundle? = null
    internal var mediaSourceShoeBox: MediaSource? = null
    private var msConn: MediaScannerConnection? = null

    private var offloadedFiles: Int = 0
    private var openOperation: OpenOperation? = null

    private var progress: Float = 0.toFloat()
    private var queryParameters: QueryParameters? = null
    private var selectedIndexFab: Int = 0
    private var selectedName: String? = null
    private var selectedPackageName: String? = null
    private var selectedPhotos: List<IndexItem>? = null
    private var shoeBoxes: List<MediaSource>? = null
    /**
     * Volatile for the same cross-thread visibility as isRunning.
     */
    @Volatile
    var showDialog: Boolean = false
    private var showListView: Boolean = false
    internal var subscription: Subscription? = null
    private var tempTransitionView: ImageView? = null
    private lateinit var topSheetBehavior: TopSheetBehavior<View>
    private var totalFiles: Int = 0
    private var totalItemSave: Int = 0
    private var totalMediaShare: Int = 0
    private var transferPhotoMode: Int = 0

    private var transferPreferences: TransferPreferences? = null

    private var updateSubscription: Subscription? = null

    private val deletionProcessor = DeletionProcessor(this)

    private var currentPosition = 1
    private var numberColumn = 1

    private var sortBy: String = "az"

    private var listPhotoStreamItemSelected = HashMap<Long, PhotoStreamItem>()
    private val adapterSources = SourceAdapter(this, true)

    private var pathFolder: String = ""

    private var mountPointBaseName: String = ""

    private var newName: String = ""
    private var pathNewFolder: String = ""
    private var nameRootFolder: String = ""
    private var uploadDir: String = ""
    private var nameNewFolder: String = ""

    internal var mRunnable: Runnable = Runnable { handleTitleSelected() }

    private var selectedPhotoVideo = ArrayList<IndexItem>()
    private var uris: java.util.ArrayList<Uri> = java.util.ArrayList<Uri>()

    private val mPrinterLive = true

    private val mCallback = object : SharedElementCallback() {
        override fun onMapSharedElements(names: MutableList<String>?, sharedElements: MutableMap<String, View>?) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return

            // Positions handed back when returning from the detail screen.
            val selectedPosition: Int
            // Shadows the currentPosition field; only this local is read in the callback.
            var currentPosition: Int = 0
            // The reenter state is read once and then cleared, so a later mapping with no new
            // state falls back to the names the framework supplied.
            if (mTmpReenterState != null) {
                selectedPosition = mTmpReenterState!!.getInt(EXTRA_STARTING_ALBUM_POSITION)
                currentPosition = mTmpReenterState!!.getInt(EXTRA_CURRENT_ALBUM_POSITION)
                mTmpReenterState = null
            } else {
                selectedPosition = -1
            }
            // An empty adapter leaves the mapping untouched. A null adapter yields null here, not
            // 0, so it does not return.
            if (keyViewAdapter?.indexItems?.size == 0) return

            val transitionName: String
            val originalImageView: View?
            if (selectedPosition != -1) {
                // With a null adapter the size defaults to 0, so every position returns here.
                if (currentPosition >= keyViewAdapter?.indexItems?.size ?: 0) return
                transitionName = keyViewAdapter?.indexItems?.get(currentPosition)?.id?.toString() ?: ""
                names?.clear()
                names?.add(transitionName)
                val selectedViewHolder = findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view)
                    .findViewHolderForLayoutPosition(currentPosition) ?: return
                originalImageView = selectedViewHolder.itemView.findViewById<View>(R.id.thumbnail)
            } else {
                // names is asserted non-null here and throws if the framework passed null.
                if (names!!.size == 0)
                    return
                transitionName = names[0]
                originalImageView = sharedElements?.get(names[0]) ?: return
            }
            if (tempTransitionView == null) {
                tempTransitionView = ImageView(baseContext)
            } else {
                val parentView = tempTransitionView?.parent as FrameLayout
                parentView.removeView(tempTransitionView)
            }
            // Place a stand-in view over the original thumbnail and map it as the only shared element.
            val lp = RelativeLayout.LayoutParams(originalImageView!!.width, originalImageView.height - 2)
            lp.leftMargin = originalImageView.left
            lp.topMargin = originalImageView.top
            tempTransitionView?.layoutParams = lp

            val parent = originalImageView.parent as FrameLayout
            tempTransitionView?.let { parent.addView(it) }

            sharedElements?.clear()
            if (tempTransitionView != null && sharedElements != null) {
                sharedElements[transitionName] = tempTransitionView!!
            }
        }
    }
    /**
     * Created during field initialisation with the constructing thread's looper, so posted work
     * runs on that thread.
     */
    private val handler = Handler()
    private val activities = ArrayList<ResolveInfo>()
    private var imageItems: java.util.ArrayList<CarouselPicker.DrawableItem> = java.util.ArrayList<CarouselPicker.DrawableItem>()

    private val WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST = 256

    private val offloadPhotoReceiver = object : BroadcastReceiver() {
        override fun onReceive(
            context: Context,
            intent: Intent
        ) {
            // Broadcasts without extras are ignored.
            if (intent.extras != null) {
                onSuccessOffloadPhotos(intent)
            }
        }
    }

    private val fileSharingErrorList = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The layout is set before the init steps below; handleDialogCopy calls findViewById on
        // it, and a missing view would fail at the click-listener call.
        setContentView(R.layout.activity_sub_group_new)
        // The exit callback is registered before any transition can start from this screen.
        setExitSharedElementCallback(mCallback)
        super.onCreate(savedInstanceState)
        handleClickView()
        registerIntentFilter()
        handleDataIntent()
        initListViewItems()
        setTitleToolbar()
        getListOfSharingSource()
        initDialogOption()
        handleDialogCopy()
        initView()

        initMenuFilter()
        initTopSheet()
        initErrorDialog()
    }

    private fun initErrorDialog() {
        errorDialog = AlertDialog.Builder(this)
            .setMessage(R.string.problem_when_share)
            .setPositiveButton(R.string.share_other_files) { dialog, which -> shareFile() }
            .setNegativeButton(R.string.cancel) { dialog, which -> }
            .setCancelable(true)
            .create()
    }

    private fun handleDialogCopy() {
        findViewById<AppCompatTextView>(R.id.btn_transfer_custom).setOnClickListener {
            browseMyShoebox()
        }

        findViewById<AppCompatTextView>(R.id.btn_transfer_default).setOnClickListener {
            transferDefaultPhoto()
        }

        findViewById<AppCompatButton>(R.id.btn_cancel_transfer).setOnClickListener {
            handleShowDialogCopy(false)
        }

    }

    companion object {

        const val MOUNT_POINT_BASE_NAME = "MOUNT_POINT_BASE_NAME"

        const val ID_INDEX_ITEM = "ID_INDEX_ITEM"

        const val PATH_FOLDER = "PATH_FOLDER"

        const val CHECK_CHANGE_TAB = "CHANGE_TAB"

        const val EXTRAS_CURRENT_POSITION = "CURRENT_POSITION"

        const val EXTRAS_LIST_MENU = "LIST_MENU"

        const val EXTRAS_HINT_TITLE = "HINT_TITLE"

        const val EXTRAS_ROOT_TITLE = "ROOT_TTILE"

        /**
         * Keys read from mTmpReenterState in mCallback to pick the returning thumbnail.
         */
        const val EXTRA_STARTING_ALBUM_POSITION = "selectedPosition"

        const val EXTRA_CURRENT_ALBUM_POSITION = "currentPosition"

        /**
         * Request codes here and REQUEST_CODE_SELECT_IMAGE, REQUEST_CODE_PRINTER and CAPTURE_MEDIA
         * are all different values.
         */
        const val REQUEST_CODE_FILTER = 1234

        const val REQUEST_CODE_SELECT_IMAGE = 104

        /**
         * Companion fields are shared by every instance of this activity and outlive any single
         * one.
         */
        private val parentCallsList = ArrayList<QueryParameters>()

        private var itemsDelete = ArrayList<IndexItem>()
        const val REQUEST_CODE_PRINTER = 103

        const val UPDATE_IMAGE_PRINTER = "UPDATE_IMAGE"

        private const val CAPTURE_MEDIA = 131

        const val REQUIRED_SIZE = 400

        /**
         * The regular expression for all the unauthorised characters.
         */
        const val REGEX_NAME_FOLDER = "(?=.*[?/:*{|}<>\"])"

        const val UPLOAD_DIR = "UPLOAD_DIR"
    }

}
