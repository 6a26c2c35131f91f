package com.ixtevio.ui.main

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.SharedElementCallback
import com.bumptech.glide.request.RequestOptions
import com.ixtevio.data.remote.ScanNewDevice
import com.ixtevio.helpers.MediaScanner
import com.ixtevio.kwiltkit.Helper.DataManager
import com.ixtevio.kwiltkit.Helper.ThumbnailManager
import com.ixtevio.kwiltkit.domain.PhotoStreamItem
import com.ixtevio.kwiltkit.lifecycle.LifecycleListener
import com.ixtevio.kwiltkit.mediasources.MediaSource
import com.ixtevio.kwiltkit.views.ItemSelectionListener
import com.ixtevio.kwiltkit.views.KwiltView
import com.ixtevio.kwiltkit.views.KwiltWidgetView
import com.ixtevio.kwiltkit.views.LoadingDataListener
import com.ixtevio.kwiltkit.views.OpenOperation
import com.ixtevio.kwiltkit.views.PhotoStreamFragment
import com.ixtevio.kwiltkit.views.ShareCallBack
import com.ixtevio.sample.R
import com.ixtevio.ui.main.base.BaseSettingsDrawerActivity
import com.ixtevio.ui.main.sub_group.DeletionProcessor
import com.ixtevio.ui.main_menu.transferpreferences.TransferSettingsInteractor
import com.ixtevio.ui.main_menu.transferpreferences.model.TransferPreferences
import com.ixtevio.ui.select_source.SourceAdapter
import com.ixtevio.ui.top_sheet.TopSheetBehavior
import io.reactivex.disposables.Disposable
import java.util.ArrayList
import java.util.HashMap
import kwilt.goodiebag.carouselpicker.CarouselPicker
import org.koin.android.ext.android.inject
import rx.Subscription

class MainActivity : BaseSettingsDrawerActivity(), LifecycleListener,
        ItemSelectionListener, ShareCallBack,
        KwiltWidgetView.SourceSelectedListener, PhotoStreamFragment.AddPhotoSourceListener,
        PhotoStreamFragment.FilterTypeChecker, PhotoStreamFragment.SearchSourceListener,
        LoadingDataListener, DeletionProcessor.DeletionParent, OpenOperation.OpenOperationListener {

    private lateinit var interactor: TransferSettingsInteractor
    private lateinit var mediaScanner: MediaScanner
    private lateinit var dialogBuilder: AlertDialog.Builder
    private var currentDialog: AlertDialog? = null
    private var oldSourceUrl: String? = null
    private var mTmpReenterState: Bundle? = null
    var isClick = false
    private var dialog: AlertDialog? = null
    /**
     * Tab index 1 is the selection until another tab is picked.
     */
    private var mTabSelected = 1 // set the default selected tab
    private var selectedName: String? = null
    private var isUpdateImage = false
    private var listPhotoStreamItemSelected = HashMap<Long, PhotoStreamItem>()

    private var totalFiles = 0
    private var offloadedFiles = 0
    private var currentIndex = 0

    @Volatile private var isRunning = false
    @Volatile var showDialog = false
    @Volatile private var inTransfer = false


    private var currentLatitude: Double = 0.toDouble()
    private var currentLongitude: Double = 0.toDouble()

    private var currentPosition: Int = 1
    private var selectedPackageName: String? = null
    private var isSearchFragment = false

    private var loadedMediaShare: Int = 0


    private var loadAllMediaShare = false
    private var initialX: Float = 0.toFloat()

    private val mPrinterLive = true

    private var query = ""

    private var mRunnable: Runnable
    private var isSwipeRight = false
    private var uris = ArrayList<Uri>()

    private var transferPreferences: TransferPreferences? = null
    private var prefsDisposable: Disposable? = null

    private var openOperation: OpenOperation? = null
    private var transferPhotoMode = 0

    private val adapterSources = SourceAdapter(this, true)
    private var numberColumn = 1
    private var sortBy = "az"
    private var selectedIndexFab = 1

    /**
     * Runs during construction, so only the Runnable object is built here. Its body calls
     * findViewById and must only run once the content view holding txt_title and share_dialoge_img
     * is set. mRunnable has no initializer, so this block is what gives it a value.
     */
    init {
        mRunnable = object : Runnable {
            override fun run() {
                // One selected item uses the singular string with a fixed "1". Two or more use the
                // plural string with the count, so 3 items gives selected_items_transfer with "3".
                // An empty list resets the title to the select prompt and switches the options
                // icon off.
                if (DataManager.getListImagePrinter().size > 0) {
                    if (DataManager.getListImagePrinter().size == 1) {
                        findViewById<TextView>(R.id.txt_title).text = getString(R.string.selected_item_transfer, "1")

                    } else {
                        findViewById<TextView>(R.id.txt_title).text = getString(R.string.selected_items_transfer, DataManager.getListImagePrinter().size.toString())
                    }
                    findViewById<ImageView>(R.id.share_dialoge_img).setBackgroundResource(R.drawable.func_options_on)
                } else {
                    findViewById<TextView>(R.id.txt_title).text = getString(R.string.lbl_select_items)
                    findViewById<ImageView>(R.id.share_dialoge_img).setBackgroundResource(R.drawable.func_options_off)
                }
            }
        }
    }

    private var sourceName = ""

    /**
     * Shared element remapping only happens on API 21 and later. Below that the mapping is left as
     * the framework built it.
     */
    private val mCallback: SharedElementCallback = object : SharedElementCallback() {
        override fun onMapSharedElements(names: MutableList<String>?, sharedElements: MutableMap<String, out View>?) {
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                // The reenter state serves exactly one mapping and is then cleared, so any later
                // transition maps with -1, -1. Missing keys read as 0, because Bundle.getInt
                // defaults to 0.
                if (mTmpReenterState != null) {
                    val startingPosition = mTmpReenterState?.getInt("selectedPosition") ?: 0
                    val currentPosition = mTmpReenterState?.getInt("currentPosition") ?: 0
                    // sharedElements is declared with an out View projection, and the cast lets
                    // the widget view put entries into the map.
                    findViewById<KwiltWidgetView>(R.id.keyView).mapSharedElements(startingPosition, currentPosition, names, sharedElements as MutableMap<String, View>?)
                    mTmpReenterState = null
                } else {
                    findViewById<KwiltWidgetView>(R.id.keyView).mapSharedElements(-1, -1, names, sharedElements as MutableMap<String, View>?)
                }
            }
        }
    }

    private val offloadPhotoReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only broadcasts that carry extras are passed on to onSuccessOffloadPhotos.
            if (intent.extras != null) {
                onSuccessOffloadPhotos(intent)
            }
        }
    }
    /**
     * Handler() binds to the looper of the thread that builds the activity, which is the main
     * thread.
     */
    private val handler: Handler = Handler()


    private val cancelOffloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Acts only when the close flag is explicitly true; a missing extra reads as false and
            // the broadcast is ignored. It resets transferPhotoMode to 0, hides the progress and
            // uploading views, and dismisses any open alert dialog.
            if (intent.getBooleanExtra(EXTRA_FILTER_CLOSE_TRANSFER_WAITING, false)) {
                transferPhotoMode = 0
                // Both views must be RelativeLayouts in the inflated layout, or these casts throw
                // ClassCastException.
                val layoutProgressBar = findViewById<View>(R.id.progressBarWrapper) as RelativeLayout
                layoutProgressBar.visibility = View.INVISIBLE
                val imageView = findViewById<View>(R.id.imageUploadingRelativeLL) as RelativeLayout
                imageView.visibility = View.GONE
                if (alertDialog != null) {
                    alertDialog?.dismiss()
                }
            }
        }
    }

    private var dialogSaveToDevice: AlertDialog? = null
    private lateinit var topSheetBehavior: TopSheetBehavior<View>
    private var showListView = false
    private val activities = ArrayList<ResolveInfo>()

    private lateinit var dialogRenameFolder: Dialog

    private lateinit var errorDialog: AlertDialog

    private var detectShoeboxSubscription: Subscription? = null
    private var errorCountSubscription: Subscription? = null

    private var imageItems = ArrayList<CarouselPicker.DrawableItem>()
    private lateinit var imageAdapter: CarouselPicker.CarouselViewAdapter
    var mediaSources = ArrayList<PhotoStreamItem>()

    private var dowloadSubscription: Subscription? = null
    private var updateSubscription: Subscription? = null

    private var totalItemSave = 0
    private var progress = 0.toFloat()
    private var isEnableSortBy = false

    private var alertDialog: AlertDialog? = null

    private var newMediaSubscription: Subscription? = null
    private var isSourceChange = false
    private var onUserEventSubscription: Subscription? = null

    private var msConn: MediaScannerConnection? = null

    private var totalMediaShare = 0

    //Scan New Device
    private val scanNewDevice: ScanNewDevice by inject()

    private var options: RequestOptions? = null

    private var hasLocal = false

    private val fileSharingErrorList: ArrayList<String> = ArrayList()

    private val shoeboxes = ArrayList<MediaSource>()

    private val deletionProcessor = DeletionProcessor(this)

    private val onSwipeOutListener = object : KwiltView.OnSwipeOutListener {
        override fun onSwipeOutAtStart() {
            // Only the first swipe out at the start sets the flag; later swipes leave it as it is.
            if (!isSwipeRight) {
                isSwipeRight = true
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Thumbnail work is allowed by this activity only between onStart and onStop. onStop also
        // clears the printer check flag in DataManager.
        ThumbnailManager.allowedByMainActivity.set(true)
    }

    override fun onStop() {
        ThumbnailManager.allowedByMainActivity.set(false)
        DataManager.setCheckPrinter(false)

        super.onStop()
    }

    companion object {

        private val CAPTURE_MEDIA = 131

        /**
         * Runs once when the class is loaded, before any instance inflates a layout, so vector
         * drawables referenced from resources resolve through AppCompat.
         */
        init {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }

        const val REQUEST_CODE_ADD_SOURCE = 101
        const val REQUEST_CODE_PRINTER = 102


        const val REQUEST_CODE_FILTER = 1234
        const val DEVICE_LIST_FRAGMENT = "DeviceListFragment"
        const val MEDIA_SOURCE_SHOEBOX = "MEDIA_SOURCE_SHOEBOX"
        const val PERMISSION_ALL = 225
        const val REQUEST_CODE_GET_CONTENT = 100

        const val UPDATE_IMAGE_PRINTER = "UPDATE_IMAGE"

        const val REQUEST_CODE_SHARE_IMAGE = "SHARE_IMAGE"

        const val IS_SHOEBOX = "IS_SHOEBOX"
        const val UPDATE_POSITION_IMAGE = "positionimage"

        const val REQUIRED_SIZE = 400
        const val FILTER_TYPE = "groupingType"
        const val EXTRA_FILTER_INDEX = "filterIndex"
        const val EXTRA_DELETE_PHOTOS_TRANSFER = "deletePhotoTransfer"

        const val EXTRA_FILTER_CLOSE_TRANSFER_WAITING = "filterTransferPhoto"
        const val TRANSFER_PHOTO_REQUEST_CODE = 8888

        const val TITLE = "TITLE"
        const val ADD_SOURCE_BAR = "ADD_SOURCE"
    }

}
