/*
 * Runs the main browsing screen. A carousel of filter tabs drives keyView, the media grid widget,
 * and a top sheet edits view preferences and enabled sources. A selection mode collects items in
 * DataManager's printer list so they can be shared, printed, saved, transferred or turned into a
 * shared link. Offload progress arrives as local broadcasts from NewOffloadPhotosService and is
 * mirrored in the toolbar. onResume starts the subscriptions for new local media, error counts and
 * user-event messages, and onPause drops them again. Many handlers read shared state instead of
 * arguments: selectedIndexFab (6 is the document tab), isSearchFragment, and the texts of
 * txt_title and cancel_tv all act as mode flags.
 */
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
import com.ixtevio.kwiltkit.grouping.FilterType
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
import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.DialogInterface
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.ColorDrawable
import android.media.ThumbnailUtils
import android.os.Build
import android.os.Environment
import android.os.Parcelable
import android.provider.MediaStore
import android.text.TextUtils
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.exifinterface.media.ExifInterface
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.github.tcking.giraffecompressor.GiraffeCompressor
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.ixtevio.CustomPrinter.MySDKCustomiser
import com.ixtevio.kwiltkit.Helper.BannerConfigs
import com.ixtevio.kwiltkit.Helper.Helper
import com.ixtevio.kwiltkit.config.Preferences
import com.ixtevio.kwiltkit.connectivity.ConnectivityChecker
import com.ixtevio.kwiltkit.datasources.local.LocalDataSource
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSource
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSync
import com.ixtevio.kwiltkit.domain.CreateSharedLink
import com.ixtevio.kwiltkit.domain.GetLocationIndexItems
import com.ixtevio.kwiltkit.domain.GetMosaicIndexItems
import com.ixtevio.kwiltkit.domain.GetPhotoStreamViewItems
import com.ixtevio.kwiltkit.domain.GetSearchIndexItems
import com.ixtevio.kwiltkit.domain.QueryParameters
import com.ixtevio.kwiltkit.domain.TransferAnalytics
import com.ixtevio.kwiltkit.domain.TransferAnalyticsService
import com.ixtevio.kwiltkit.geocode.GeocodeLocation
import com.ixtevio.kwiltkit.index.IndexItem
import com.ixtevio.kwiltkit.lifecycle.LifecycleEvent
import com.ixtevio.kwiltkit.lifecycle.LifecycleEventManager
import com.ixtevio.kwiltkit.mediasources.MediaSourceState
import com.ixtevio.kwiltkit.session.SessionManager
import com.ixtevio.kwiltkit.views.BadgeView
import com.ixtevio.kwiltkit.views.KwiltTextView
import com.ixtevio.kwiltkit.views.Placeholder
import com.ixtevio.kwiltkit.views.ShareOperation
import com.ixtevio.kwiltkit.views.styles.ColorSchemeEvent
import com.ixtevio.kwiltkit.views.styles.ColorSchemeManager
import com.ixtevio.services.NewOffloadPhotosService
import com.ixtevio.services.OffloadHolder
import com.ixtevio.services.TransferedHolder
import com.ixtevio.ui.copy_to_kwilt.CopyToKwiltDeviceActivity
import com.ixtevio.ui.edit_image.EditImageActivity
import com.ixtevio.ui.kwilt_menu.KwiltMenuFragment
import com.ixtevio.ui.main.sub_group.SubGroupNewActivity
import com.ixtevio.ui.main_menu.Activity.PhotoStreamActivity
import com.ixtevio.ui.main_menu.Activity.PhotoStreamFilterActivity
import com.ixtevio.ui.main_menu.Activity.Shoeboxes.SelectDestinationActivity
import com.ixtevio.ui.main_menu.Activity.StoreUserPreferences
import com.ixtevio.ui.main_menu.Activity.TutorialActivity
import com.ixtevio.ui.play_to_kwilt.DeviceListFragment
import com.ixtevio.ui.printer_list.ListPrinterActivity
import com.ixtevio.ui.select_source.SelectSourceActivity
import com.ixtevio.ui.setup_new_device.SetupNewDeviceActivity
import com.ixtevio.ui.single_image.SingleImageNewActivity
import com.ixtevio.ui.transfer.TransferPhotoActivity
import com.ixtevio.utils.convertDpToPixel
import com.ixtevio.utils.isServiceRunning
import com.ixtevio.utils.showMessageDialog
import id.zelory.compressor.Compressor
import io.github.memfis19.annca.Annca
import io.github.memfis19.annca.internal.configuration.AnncaConfiguration
import io.nlopez.smartlocation.SmartLocation
import io.reactivex.functions.Consumer
import io.realm.Realm
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.Serializable
import java.lang.ref.WeakReference
import java.net.MalformedURLException
import java.net.URL
import java.util.Date
import kotlinx.android.synthetic.main.activity_main.*
import kwilt.goodiebag.carouselpicker.CarouselPicker.CarouselViewAdapter
import kwilt.goodiebag.carouselpicker.CarouselPicker.DrawableItem
import ly.kite.KiteSDK
import ly.kite.util.Asset
import rx.Emitter
import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers
import timber.log.Timber

/**
 * Implements the listener interfaces so that keyView, the photo stream fragments,
 * DeletionProcessor and OpenOperation can call back into this activity. Most overrides update the
 * toolbar or start another screen, and several have empty bodies.
 */
class MainActivity : BaseSettingsDrawerActivity(), LifecycleListener,
        ItemSelectionListener, ShareCallBack,
        KwiltWidgetView.SourceSelectedListener, PhotoStreamFragment.AddPhotoSourceListener,
        PhotoStreamFragment.FilterTypeChecker, PhotoStreamFragment.SearchSourceListener,
        LoadingDataListener, DeletionProcessor.DeletionParent, OpenOperation.OpenOperationListener {

    /**
     * Assigned in getTransferDefault from the shared TransferSettingsInteractor instance. onResume
     * calls it, so getTransferDefault must have run in onCreate first, or reading this lateinit
     * field throws.
     */
    lateinit var interactor: TransferSettingsInteractor
    /**
     * Created in onCreate. Inside checkForNewMedia's switchMap it turns each local update into the
     * list of new items passed to checkAndTransfer.
     */
    private lateinit var mediaScanner: MediaScanner
    /**
     * Built by checkAndTransfer. It is shown at once when the activity is running; otherwise
     * showDialog is raised and onResume shows it later.
     */
    private var dialogBuilder: AlertDialog.Builder? = null
    /**
     * Non-null while the resume-offload prompt is open, so askForOffloadResume never stacks a
     * second prompt. Both of the prompt's buttons set it back to null.
     */
    private var currentDialog: AlertDialog? = null
    /**
     * Path of the last preview drawn in the upload indicator. Progress broadcasts for the same
     * file then skip reloading the image.
     */
    private var oldSourceUrl: String? = null
    /**
     * Extras saved by onActivityReenter. mCallback reads them once for the return transition and
     * then clears them.
     */
    private var mTmpReenterState: Bundle? = null
    /**
     * Set while a tap is opening the detail or edit screen, so a second tap in that window does
     * nothing. onResume resets it.
     */
    var isClick = false
    /**
     * Holds the shared-link result dialog so that its copy, share and cancel buttons can dismiss
     * it.
     */
    private var dialog: AlertDialog? = null
    private var mTabSelected = 1 // set the default selected tab
    private var selectedName: String? = null
    /**
     * True when the activity was started with the UPDATE_IMAGE extra. In that case leaving
     * selection mode or getting a printer result finishes the activity instead of returning to
     * browsing.
     */
    private var isUpdateImage = false
    /**
     * Sources toggled in the top sheet, keyed by media source id. saveSettingView flips the
     * enabled state of each entry and then empties the map.
     */
    private var listPhotoStreamItemSelected = HashMap<Long, PhotoStreamItem>()

    /**
     * totalFiles and offloadedFiles hold the counts from the latest progress broadcast, so
     * clickUploadContainer can hand them to the transfer screen.
     */
    private var totalFiles = 0
    private var offloadedFiles = 0
    /**
     * Tab index from the last onSourceSelected call. selectAllItem sends it in its broadcast.
     */
    private var currentIndex = 0

    @Volatile private var isRunning = false
    /**
     * Raised when a dialog had to wait for the activity to come back. onResume lowers it and shows
     * dialogBuilder.
     */
    @Volatile var showDialog = false
    /**
     * While true, the new-media stream drops its updates and checkAndTransfer returns early, so
     * only one auto-transfer prompt or start can be under way.
     */
    @Volatile private var inTransfer = false


    /**
     * Filled by the one-shot fix in getCurrentLocation. Until a fix arrives both coordinates stay
     * 0.0, and saveExifData writes whatever is here into captured photos.
     */
    private var currentLatitude: Double = 0.toDouble()
    private var currentLongitude: Double = 0.toDouble()

    /**
     * Index of the selected carousel page. The edge rotation keeps it between 1 and size-2, so the
     * tab handlers can always write to currentPosition-1 and currentPosition+1.
     */
    private var currentPosition: Int = 1
    private var selectedPackageName: String? = null
    /**
     * True while the search view is open. Many visibility branches and the tab index 7 depend on
     * it.
     */
    private var isSearchFragment = false

    /**
     * Items of the current share run that have finished, whether they succeeded or failed.
     * loadedMediaCallback compares it with totalMediaShare to tell when the run is complete.
     */
    private var loadedMediaShare: Int = 0


    private var loadAllMediaShare = false
    private var initialX: Float = 0.toFloat()

    /**
     * Always false, so configureSDK always picks the TEST environment.
     */
    private val mPrinterLive = false

    /**
     * Last search text submitted with the IME done action. onSourceSelected sends it again when
     * the search tab (7) is selected again.
     */
    private var query = ""

    /**
     * Rebuilds the title and the options icon from the size of the printer list. selectAllItem
     * posts it 500 ms after its broadcast.
     */
    private var mRunnable: Runnable
    private var isSwipeRight = false
    /**
     * Content uris gathered during a share run. shareFile sends all of them in a single chooser
     * intent.
     */
    private var uris = ArrayList<Uri>()

    /**
     * Latest value from the interactor, and null until the first one arrives. checkAndTransfer
     * gives up and the default-transfer button shows a choices message while it is null.
     */
    private var transferPreferences: TransferPreferences? = null
    private var prefsDisposable: Disposable? = null

    /**
     * At most one open operation exists at a time. onImageSelected refuses a new one while this is
     * non-null, and cancelOpenOperation destroys it and clears it.
     */
    private var openOperation: OpenOperation? = null
    /**
     * Either NO_OFFLOAD_MODE or TRANSFERRING. It is set by the progress and cancel broadcasts.
     */
    private var transferPhotoMode = NO_OFFLOAD_MODE

    /**
     * Adapter for the two-column source grid in the top sheet. setMediaSources refills it whenever
     * the tab or the loaded sources change.
     */
    private val adapterSources = SourceAdapter(this, true)
    private var numberColumn = 1
    /**
     * One of "az", "za", "nd" or "od", the codes for spinner positions 0 to 3. saveSettingView
     * persists it.
     */
    private var sortBy = "az"
    /**
     * Current carousel tab, from 0 to 6. fabButtonClick never stores 7, so closing the search view
     * can return to this tab.
     */
    private var selectedIndexFab = 1

    /**
     * The runnable only looks up views when it runs. That happens after onCreate has set the
     * layout, so creating it here during construction is fine.
     */
    init {
        mRunnable = object : Runnable {
            override fun run() {
                // Example: with 3 items the title uses the plural string with "3" and the options
                // icon turns on. With 1 item it uses the singular string. With 0 items it shows
                // the select-items prompt and the off icon.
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

    /**
     * Name of the currently selected source. The title goes back to it when selection mode ends.
     */
    private var sourceName = ""

    /**
     * Maps shared elements for the return transition from a detail screen. The positions come from
     * mTmpReenterState, which is cleared after one use, so later exits pass -1, -1 to keyView.
     */
    private val mCallback: SharedElementCallback = object : SharedElementCallback() {
        override fun onMapSharedElements(names: MutableList<String>?, sharedElements: MutableMap<String, out View>?) {
            // Shared element transitions exist from API 21 onward, so older devices skip the
            // mapping.
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                if (mTmpReenterState != null) {
                    val startingPosition = mTmpReenterState?.getInt("selectedPosition") ?: 0
                    val currentPosition = mTmpReenterState?.getInt("currentPosition") ?: 0
                    findViewById<KwiltWidgetView>(R.id.keyView).mapSharedElements(startingPosition, currentPosition, names, sharedElements as MutableMap<String, View>?)
                    mTmpReenterState = null
                } else {
                    findViewById<KwiltWidgetView>(R.id.keyView).mapSharedElements(-1, -1, names, sharedElements as MutableMap<String, View>?)
                }
            }
        }
    }

    /**
     * Registered for "OffloadPhotosService.Result" in registerIntentFilter. Only broadcasts that
     * carry extras reach onSuccessOffloadPhotos.
     */
    private val offloadPhotoReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.extras != null) {
                onSuccessOffloadPhotos(intent)
            }
        }
    }
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * runnables posted here, such as mRunnable, run on that thread.
     */
    private val handler: Handler = Handler()


    /**
     * Registered for "OffloadPhotosService.Cancel". It acts only when
     * EXTRA_FILTER_CLOSE_TRANSFER_WAITING is true: it leaves transfer mode and hides both the
     * progress bar and the upload indicator.
     */
    private val cancelOffloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getBooleanExtra(EXTRA_FILTER_CLOSE_TRANSFER_WAITING, false)) {
                transferPhotoMode = NO_OFFLOAD_MODE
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

    /**
     * Created in onCreate so that showMessageSaveToDevice can read it with !! before replacing it
     * with the result dialog.
     */
    private var dialogSaveToDevice: AlertDialog? = null
    /**
     * Assigned in initTopSheet. The curved button's touch handler and onBackPressed both read it.
     */
    private lateinit var topSheetBehavior: TopSheetBehavior<View>
    private var showListView = false
    /**
     * Share targets with one entry per package name, filled by getListOfSharingSource.
     */
    private val activities = ArrayList<ResolveInfo>()

    private lateinit var dialogRenameFolder: Dialog

    private lateinit var errorDialog: AlertDialog

    private var detectShoeboxSubscription: Subscription? = null
    private var errorCountSubscription: Subscription? = null

    /**
     * Carousel entries. Each entry's type, from 0 to 6, selects the tab handler in onPageSelected.
     * The edge rotation reorders the list, so a list index is not a type.
     */
    private var imageItems = ArrayList<CarouselPicker.DrawableItem>()
    private lateinit var imageAdapter: CarouselPicker.CarouselViewAdapter
    /**
     * Sources from GetPhotoStreamViewItems plus a trailing "Manage" entry. setMediaSources filters
     * it for the current tab.
     */
    var mediaSources = ArrayList<PhotoStreamItem>()

    /**
     * The document download currently running for a share. cancelDialog unsubscribes it.
     */
    private var dowloadSubscription: Subscription? = null
    private var updateSubscription: Subscription? = null

    /**
     * Items that saveToDevice has processed, including skipped ones. When it equals the size of
     * the printer list the save is reported, and handleAnswerSaveImage resets it.
     */
    private var totalItemSave = 0
    /**
     * Percentage of the file being transferred, from 0 to 100.
     */
    private var progress = 0.toFloat()
    /**
     * True only while the top sheet is expanded. selectSortBy ignores spinner callbacks at other
     * times, including the one fired when the adapter is first set.
     */
    private var isEnableSortBy = false

    private var alertDialog: AlertDialog? = null

    private var newMediaSubscription: Subscription? = null
    private var isSourceChange = false
    private var onUserEventSubscription: Subscription? = null
    private var loadingSubscription: Subscription? = null
    private var colorSchemeSubscription: Subscription? = null

    private var msConn: MediaScannerConnection? = null

    /**
     * Number of items expected in the current share run. loadedMediaCallback finishes the run when
     * loadedMediaShare reaches it.
     */
    private var totalMediaShare = 0

    //Scan New Device
    private val scanNewDevice: ScanNewDevice by inject()

    /**
     * Glide options used only for HEIC previews in resizeAndLoadImage.
     */
    private lateinit var options: RequestOptions

    /**
     * Set by createSharedLink when a local item was left out of the link, so that the result
     * dialog shows its notice.
     */
    private var hasLocal = false

    /**
     * Titles of the items that failed during a share run. showSharingErrorDialog lists them.
     */
    private val fileSharingErrorList: ArrayList<String> = ArrayList()

    /**
     * Rebuilt from the storage devices each time checkAbleToTransferPhotos runs.
     */
    private val shoeboxes = ArrayList<MediaSource>()

    private val deletionProcessor = DeletionProcessor(this)

    /**
     * Given to keyView in onCreate and again when the storage permission is granted. It only sets
     * isSwipeRight, which onResume clears.
     */
    private val onSwipeOutListener = object : KwiltView.OnSwipeOutListener {
        override fun onSwipeOutAtStart() {
            if (!isSwipeRight) {
                isSwipeRight = true
            }
        }
    }

    /**
     * The ThumbnailManager flag stays set only while the activity is started. onStop clears it and
     * also turns the check-printer state off.
     */
    override fun onStart() {
        super.onStart()
        ThumbnailManager.allowedByMainActivity.set(true)
    }

    override fun onStop() {
        ThumbnailManager.allowedByMainActivity.set(false)
        DataManager.setCheckPrinter(false)

        super.onStop()
    }

    /**
     * setContentView runs before anything else, because every later step looks views up.
     * getTransferDefault must run here because onResume calls the interactor. initMenuFilter must
     * come after handleClickView only in the sense that both rely on the inflated layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_main)
        Timber.d("onCreate")

        super.onCreate(savedInstanceState)
        handleClickView()
        LifecycleEventManager.getInstance()
        initDialogOption()
        checkPermission()
        // Previews are center-cropped to 500x500 at IMMEDIATE priority, with hardware bitmaps
        // disallowed.
        options = RequestOptions()
                .disallowHardwareConfig()
                .centerCrop()
                .override(500, 500)
                .priority(Priority.IMMEDIATE)
                .placeholder(Placeholder(applicationContext))
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)

        // If the scanner cannot take the callback, the error is logged and a long toast is shown,
        // and onCreate carries on.
        try {
            scanNewDevice.showFindShoeboxDialog = { showFindShoeboxDialog() }
        } catch (e: Exception) {
            Timber.e(e, "onCreate():  Error initializing new device scanner")
            Toast.makeText(this, com.ixtevio.sample.R.string.kwilt_unexpected_exception_error_monitoring_new_devices, Toast.LENGTH_LONG).show()
        }


        setExitSharedElementCallback(mCallback)
        keyView.initialize(this, onSwipeOutListener)
        // The tutorial flag is cleared before TutorialActivity starts, so the tutorial appears
        // only once even when the extra is sent again.
        if (intent.hasExtra("displayTutorial")) {
            if (Preferences.getInstance().isTutorial("kwilt.tutorial")) {
                Preferences.getInstance().setTutorial("kwilt.tutorial", false)
                startActivity(Intent(this, TutorialActivity::class.java))
            }
        }

        registerIntentFilter()
        updateImagePrinter()
        handleShowLoading()
        checkColorThem()
        // Keeps the screen on for as long as this window is shown, for example while a transfer
        // reports progress.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        getListOfSharingSource()
        handleSearch()
        this.mediaScanner = MediaScanner(this)
        setColorStatusBar()
        getTransferDefault()
        handleDialogCopy()
        // An empty placeholder dialog, so that showMessageSaveToDevice can check isShowing before
        // its first real dialog exists.
        dialogSaveToDevice =  AlertDialog.Builder(this).create()
        setColorStatusBar()
        initMenuFilter()
        initTopSheet()
        initErrorDialog()
    }

    private fun initErrorDialog(){
        // The positive button calls shareFile, which shares whatever uris were collected even
        // though some items failed. The negative button just closes the dialog.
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
        // Search runs only on the IME done action; see setRxSearchItemIndex. The clear button
        // empties the field and the selection.
        val searchEditText=findViewById<EditText>(R.id.search)
        setRxSearchItemIndex(searchEditText)
        findViewById<View>(R.id.btn_clear_search).setOnClickListener { v -> clearSearch() }

    }

    private fun checkColorThem() {
        // debounce(100 ms) turns a burst of scheme updates into a single recolor of keyView once
        // 100 ms pass without a new value. onBackpressureLatest keeps only the newest value. The
        // subscription ends in onDestroy.
        colorSchemeSubscription = ColorSchemeManager.updateColorSubject
                ?.onBackpressureLatest()
                ?.debounce(100, java.util.concurrent.TimeUnit.MILLISECONDS)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe({ b -> findViewById<KwiltWidgetView>(R.id.keyView).updateColorScheme() })
    }

    private fun initMenuFilter() {
        // Taps are handled here by hand. ACTION_DOWN returns true so that ACTION_UP is delivered
        // to this listener.
        imageCarousel.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        mInitialX = event.x
                        return true
                    }
                    MotionEvent.ACTION_UP -> {
                        // A tap without horizontal movement near either edge steps the carousel
                        if (event.x.toInt() == mInitialX.toInt()) {
                            // 280 and 50 are x positions in pixels inside the carousel. For
                            // example, a tap at x=300 moves to the next page, a tap at x=20 moves
                            // to the previous page, and a tap at x=150 does nothing.
                            if (mInitialX > 280) {
                                imageCarousel.currentItem=imageCarousel.currentItem +1
                            }
                            if (mInitialX < 50) {
                                imageCarousel.currentItem=imageCarousel.currentItem -1
                            }
                        }
                        // ACTION_UP returns false so that the event can still reach the carousel's
                        // own handling.
                        return false
                    }
                }
                return false
            }
        })
        // The adapter must exist before any page events. fabButtonClick posts its work 500 ms
        // later, so keyView receives the starting tab after layout.
        initAdapterMenuFilter()
        fabButtonClick(selectedIndexFab)
        imageCarousel.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Pages 0 and 6 are the two ends of the list. Rotating the list there keeps the
            // selection away from the ends, so paging feels endless.
            override fun onPageSelected(position: Int) {
                currentPosition = position
                when (position){
                    0 -> handleSelectedFilterFist()
                    6 -> handleSelectedFilterLast()
                }

                // This reads the type after any rotation. After handleSelectedFilterFist,
                // currentPosition is 1 and the type found there is the entry that was next to the
                // old edge.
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
                // The handlers replace three entries in place, so the adapter has to be told to
                // redraw them.
                imageAdapter.notifyDataSetChanged()
            }

            override fun onPageScrollStateChanged(state: Int) {

            }

        })

    }

    private var mInitialX: Float = 0.toFloat()

    /**
     * Marks this entry as selected and redraws both neighbours as unselected. The tab order wraps
     * around, so type 6 sits before type 0. Only the two neighbours are reset, because one step
     * can only leave a neighbour selected.
     */
    private fun handleMenuViewSelectedTimeline() {
        imageItems[currentPosition] = DrawableItem(R.drawable.filter_timeline_selected, 0)
        imageItems[currentPosition - 1] = DrawableItem(R.drawable.filter_document_unselected, 6)
        imageItems[currentPosition + 1] = DrawableItem(R.drawable.filter_kwilt_unselected, 1)
        fabButtonClick(0)
    }

    /**
     * Like the timeline handler, with neighbours of types 0 and 2.
     */
    private fun handleMenuViewSeletedKwilt() {
        imageItems[currentPosition] = DrawableItem(R.drawable.filter_kwilt_selected, 1)
        imageItems[currentPosition - 1] = DrawableItem(R.drawable.filter_timeline_unselected, 0)
        imageItems[currentPosition + 1] = DrawableItem(R.drawable.filter_location_unselected, 2)
        fabButtonClick(1)
    }

    /**
     * Like the timeline handler, with neighbours of types 1 and 3.
     */
    private fun handleMenuViewSelectedLocation() {
        imageItems[currentPosition] = DrawableItem(R.drawable.filter_location_selected, 2)
        imageItems[currentPosition - 1] = DrawableItem(R.drawable.filter_kwilt_unselected, 1)
        imageItems[currentPosition + 1] = DrawableItem(R.drawable.filter_source_unselected, 3)
        fabButtonClick(2)
    }

    /**
     * Like the timeline handler, with neighbours of types 2 and 4.
     */
    private fun handleMenuViewSelectedSource() {
        imageItems[currentPosition] = DrawableItem(R.drawable.filter_source_selected, 3)
        imageItems[currentPosition - 1] = DrawableItem(R.drawable.filter_location_unselected, 2)
        imageItems[currentPosition + 1] = DrawableItem(R.drawable.filter_image_unselected, 4)
        fabButtonClick(3)
    }

    /**
     * Like the timeline handler, with neighbours of types 3 and 5.
     */
    private fun handleMenuViewSelectedImage() {
        imageItems[currentPosition] = DrawableItem(R.drawable.filter_image_selected, 4)
        imageItems[currentPosition - 1] = DrawableItem(R.drawable.filter_source_unselected, 3)
        imageItems[currentPosition + 1] = DrawableItem(R.drawable.filter_video_unselected, 5)
        fabButtonClick(4)
    }

    /**
     * Like the timeline handler, with neighbours of types 4 and 6.
     */
    private fun handleMenuViewSelectedVideo() {
        imageItems[currentPosition] = DrawableItem(R.drawable.filter_video_selected, 5)
        imageItems[currentPosition - 1] = DrawableItem(R.drawable.filter_image_unselected, 4)
        imageItems[currentPosition + 1] = DrawableItem(R.drawable.filter_document_unselected, 6)
        fabButtonClick(5)

    }

    /**
     * Wraps around: the entry after type 6 is type 0.
     */
    private fun handleMenuViewSelectedDocument() {
        imageItems.set(currentPosition, (DrawableItem(R.drawable.filter_document_selected, 6))) //6
        imageItems.set(currentPosition - 1, (DrawableItem(R.drawable.filter_video_unselected, 5)))//5
        imageItems.set(currentPosition + 1, (DrawableItem(R.drawable.filter_timeline_unselected, 0)))
        fabButtonClick(6)
    }

    /**
     * Moves the last entry to the front and selects index 1. Example: starting from
     * [0,1,2,3,4,5,6] and landing on page 0 gives [6,0,1,2,3,4,5], with page 1 now holding type 0.
     */
    private fun handleSelectedFilterFist() {
        val previousItem = imageItems[imageItems.size - 1];
        imageItems.removeAt(imageItems.size - 1)
        imageItems.add(0, previousItem)
        imageCarousel.currentItem = 1
        currentPosition = 1
    }

    /**
     * Moves the first entry to the end and selects index size-2. Example: starting from
     * [0,1,2,3,4,5,6] and landing on page 6 gives [1,2,3,4,5,6,0], with page 5 holding type 6.
     */
    private fun handleSelectedFilterLast() {
        val previousItem = imageItems[0];
        imageItems.removeAt(0)
        imageItems.add(imageItems.size, previousItem)
        imageCarousel.currentItem = imageItems.size-2
        currentPosition = imageItems.size-2
    }

    /**
     * Adds the seven tabs in type order with type 1 marked selected, which matches
     * selectedIndexFab's starting value of 1 and the carousel's starting item.
     */
    private fun initAdapterMenuFilter() {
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

    /**
     * With the UPDATE_IMAGE extra, the activity opens in selection mode when the check-printer
     * state is already on, and it records isUpdateImage so that leaving selection finishes the
     * activity.
     */
    private fun updateImagePrinter() {
        if (intent.hasExtra("UPDATE_IMAGE")) {
            if (DataManager.isCheckPrinter()) {
                menuItemNavigation?.isVisible =false
                select_All_tv.visibility = View.VISIBLE
                share_dialoge_img.visibility = View.VISIBLE
                addNumberImagePrinter()
            }
            isUpdateImage = true
            DataManager.isUpdateImage = false
        }
    }

    /**
     * Both receivers go through LocalBroadcastManager, so only broadcasts from inside this app
     * reach them. onDestroy unregisters both.
     */
    private fun registerIntentFilter() {
        val filter = IntentFilter("OffloadPhotosService.Result")
        LocalBroadcastManager.getInstance(this).registerReceiver(offloadPhotoReceiver, filter)

        val filterCancel = IntentFilter("OffloadPhotosService.Cancel")
        LocalBroadcastManager.getInstance(this).registerReceiver(cancelOffloadReceiver, filterCancel)
    }

    override fun onLoading(loading: Boolean) {
        loading(loading)
    }

    // ****  Permission getter **** //

    /**
     * Request storage & location permissions
     */
    private fun checkPermission() {
        // 0xFF is 255, so the results arrive in onRequestPermissionsResult's requestCode 255
        // branch. That branch enables or disables the local source according to the first result.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION), 0xFF)
            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        // The write permission is asked for in a separate request, because saving and moving files
        // into public storage need it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 0xFF)
            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    //Click
    private fun handleClickView() {
        //ToolBar Click
        findViewById<AppCompatTextView>(R.id.edit_btn).setOnClickListener { editView() }
        // Opens the copy screen directly. It does not depend on any selection.
        findViewById<AppCompatImageView>(R.id.btn_shoebox_explorer).setOnClickListener {
            startActivity(Intent(this, CopyToKwiltDeviceActivity::class.java))
        }
        findViewById<ImageView>(R.id.share_dialoge_img).setOnClickListener { showSharingDialoge() }
        //SizeDialoge Click
        findViewById<AppCompatButton>(R.id.button_cancel).setOnClickListener { cancelDialog() }
        findViewById<AppCompatButton>(R.id.button_cancel_size).setOnClickListener { cancelDialog() }
        //Progress Click
        findViewById<AppCompatButton>(R.id.button_cancel_progress).setOnClickListener {
            // Cancelling progress also destroys any running open operation, so no late callback
            // can show the progress dialog again.
            cancelDialog()
            cancelProgressView()
            cancelOpenOperation()
        }
        //ShareDialoge Click
        findViewById<AppCompatTextView>(R.id.share_btn).setOnClickListener { share() }
        //EditView Click
        findViewById<RelativeLayout>(R.id.imageUploadingRelativeLL).setOnClickListener { clickUploadContainer() }
        findViewById<AppCompatImageView>(R.id.btn_uncheck).setOnClickListener { setupUncheck() }
        findViewById<KwiltTextView>(R.id.cancel_tv).setOnClickListener { setupUncheck() }
        findViewById<AppCompatImageView>(R.id.btn_check).setOnClickListener { comePrinterList() }
        findViewById<AppCompatTextView>(R.id.delete_btn).setOnClickListener { deletionProcessor.deletePhotos() }
        findViewById<AppCompatTextView>(R.id.transfer_btn).setOnClickListener { transferPhotos() }
        findViewById<AppCompatTextView>(R.id.print_btn).setOnClickListener { printerImage() }
        findViewById<KwiltTextView>(R.id.select_All_tv).setOnClickListener { selectAllItem() }
        //Print Click
        findViewById<LinearLayout>(R.id.small_btn_wrapper).setOnClickListener { smallDialog() }
        findViewById<LinearLayout>(R.id.medium_btn_wrapper).setOnClickListener { mediumDialog() }
        findViewById<LinearLayout>(R.id.actual_btn_wrapper).setOnClickListener { actualDialog() }
        //Shared Click
        findViewById<AppCompatTextView>(R.id.shared_link).setOnClickListener { createSharedLink() }
        findViewById<AppCompatTextView>(R.id.save_device_btn).setOnClickListener { saveToDevice() }
        //Main Click
        findViewById<ImageButton>(R.id.setting).setOnClickListener { drawerClick() }
        findViewById<ImageButton>(R.id.camera).setOnClickListener { openSearch(true) }
        findViewById<TextView>(R.id.txt_title).setOnClickListener { onTitleClick() }
        findViewById<AppCompatTextView>(R.id.play_on_kwilt_btn).setOnClickListener { playOnKwiltClick() }
        // ACTION_DOWN has to be consumed, or ACTION_UP never comes. State 3 is the expanded state,
        // the same value the top-sheet callback checks.
        findViewById<AppCompatImageView>(R.id.btn_view_curved).setOnTouchListener { view, event ->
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
        findViewById<ImageView>(R.id.close_search).setOnClickListener { openSearch(false) }
    }

    //Search open/close
    private fun openSearch(isOpen: Boolean) {
        // fabButtonClick(7) does not overwrite selectedIndexFab, so closing the search hands the
        // previous tab back to keyView.
        isSearchFragment = isOpen

        fabButtonClick(if (isOpen) 7 else selectedIndexFab)
        findViewById<FrameLayout>(R.id.layout_menu_filter).visibility = if (isOpen) View.GONE else View.VISIBLE
        findViewById<AppCompatImageView>(R.id.btn_shoebox_explorer).visibility = if (isOpen) View.GONE else View.VISIBLE

        findViewById<ImageView>(R.id.close_search).visibility = if (isOpen) View.VISIBLE else View.GONE
        findViewById<ImageView>(R.id.share_dialoge_img).visibility = if (isOpen) View.VISIBLE else View.GONE
        findViewById<LinearLayout>(R.id.layout_toolbar_title_hint).visibility = if (isOpen) View.VISIBLE else View.GONE

        if (!isOpen)
            clearSearch()
    }

    override fun onSearchSourceChange() {
        // While searching, the options icon is shown only when the results contain items.
        if(isSearchFragment){
            findViewById<ImageView>(R.id.share_dialoge_img).visibility = if(findViewById<KwiltWidgetView>(R.id.keyView).items.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    //setup TopSheet
    private fun initTopSheet() {
        val layoutTopSheet = findViewById<LinearLayout>(R.id.top_sheet)
        // Everything the sheet needs is wired up once here. Preference values are loaded only when
        // it expands; see initViewSetting.
        topSheetBehavior = TopSheetBehavior.from(layoutTopSheet)

        topSheetBehavior.setTopSheetCallback(object : TopSheetBehavior.TopSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // 1: dragging, 3: expanded, 4: collapsed
                when (newState) {
                    1 -> findViewById<FrameLayout>(R.id.layout_bottom_setting_view).visibility = View.INVISIBLE
                    // The preferences are loaded on the first expanded event after each collapse.
                    // Collapsing resets the flag, so unsaved toggles from the previous opening are
                    // discarded the next time the sheet expands.
                    3 -> {
                        if (!isEnableSortBy) {
                            isEnableSortBy = true
                            initViewSetting()
                        }
                        findViewById<FrameLayout>(R.id.layout_bottom_setting_view).visibility = View.VISIBLE
                    }
                    4 -> {
                        isEnableSortBy = false
                        // A collapse re-enables the toolbar that initViewSetting disabled.
                        disableButtonsToolbar(false)
                    }
                }
            }

            override fun onSlide(topSheet: View, slideOffset: Float) {
            }
        })

        initSpinnerSortby()
        initListResource()
        handleGroupCheckbox()
        handleClickButtons()
    }

    //Spinner Setup
    private fun initSpinnerSortby() {
        val stringArrayList = ArrayList<String>()
        stringArrayList.add(resources.getString(R.string.sort_by_az))
        stringArrayList.add(resources.getString(R.string.sort_by_za))
        stringArrayList.add(resources.getString(R.string.sort_by_newest_day))
        stringArrayList.add(resources.getString(R.string.sort_by_oldest_day))
        // The order of the entries must match selectSortBy and handleViewSortBy: position 0 is
        // "az", 1 is "za", 2 is "nd" and 3 is "od".
        val arrayAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, stringArrayList)
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.sp_sort_by).adapter = arrayAdapter
        findViewById<Spinner>(R.id.sp_sort_by).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?,  position: Int, l: Long) {
                selectSortBy(position)
            }
            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        }
    }

    //Init RecyclerView Resource
    private fun initListResource() {
        // Two columns of source tiles.
        val gridLayoutManager = GridLayoutManager(this, 2)
        adapterSources.setOnItemClickedListener(object : SourceAdapter.OnItemClicked {
            override fun onItemClicked(item: PhotoStreamItem, position: Int) {
                // Marks the sources as changed on every click, even when the second click on a
                // tile undoes the first, so saveSettingView will reset the grid data.
                isSourceChange = true
                // Toggle the selection of the clicked source
                if (listPhotoStreamItemSelected[item.mediaSource.id] != null) {
                    listPhotoStreamItemSelected.remove(item.mediaSource.id)
                } else {
                    listPhotoStreamItemSelected[item.mediaSource.id] = item
                }
            }
        })
        findViewById<RecyclerView>(R.id.rv_sources).adapter = adapterSources
        findViewById<RecyclerView>(R.id.rv_sources).layoutManager = gridLayoutManager
    }

    //Group Checkbox
    private fun handleGroupCheckbox() {
        findViewById<LinearLayout>(R.id.layout_rb_list_view).setOnClickListener { checkListView(true) }
        findViewById<LinearLayout>(R.id.layout_rb_thumbnails_view).setOnClickListener { checkListView(false) }
        findViewById<LinearLayout>(R.id.layout_rb_column_1).setOnClickListener { checkNumberColumns(1) }
        findViewById<LinearLayout>(R.id.layout_rb_column_2).setOnClickListener { checkNumberColumns(2) }
        findViewById<LinearLayout>(R.id.layout_rb_column_3).setOnClickListener { checkNumberColumns(3) }
        findViewById<LinearLayout>(R.id.layout_rb_column_4).setOnClickListener { checkNumberColumns(4) }
        findViewById<LinearLayout>(R.id.layout_rb_column_5).setOnClickListener { checkNumberColumns(5) }
    }

    private fun handleClickButtons() {
        // Done saves the settings and then collapses the sheet (state 4). Tapping the dimmed area
        // collapses the sheet without saving.
        findViewById<Button>(R.id.btn_done_setting_view).setOnClickListener {
            saveSettingView()
            this@MainActivity.topSheetBehavior.state = 4 // collapsed
        }
        findViewById<FrameLayout>(R.id.layout_bottom_setting_view).setOnClickListener {
            this@MainActivity.topSheetBehavior.state = 4 // collapsed
        }
        findViewById<TextView>(R.id.btn_add_new_source).setOnClickListener {
            val intent = Intent(this, PhotoStreamActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * The column count only applies to the thumbnail view, so its controls are hidden when the
     * list view is chosen.
     */
    private fun showListColumn(isShow: Boolean) {
        findViewById<TextView>(R.id.txt_title_number_column).visibility = if (isShow) View.GONE else View.VISIBLE
        findViewById<LinearLayout>(R.id.layout_number_of_column).visibility = if (isShow) View.GONE else View.VISIBLE
    }

    /**
     * Runs only while the sheet is open. Positions outside 0 to 3 leave sortBy unchanged.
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
     * Flips the two check icons and text colors as a pair, so exactly one of list view and
     * thumbnail view appears checked.
     */
    private fun checkListView(isChecked: Boolean) {
        this.showListView = isChecked
        this.showListColumn(this.showListView)
        findViewById<ImageView>(R.id.iv_check_list_view).setImageResource(if (isChecked) R.drawable.ic_checkbox_on else R.drawable.ic_check_off)
        findViewById<ImageView>(R.id.iv_check_thumbnails_view).setImageResource(if (isChecked) R.drawable.ic_check_off else R.drawable.ic_checkbox_on)
        findViewById<TextView>(R.id.txt_check_list_view).setTextColor(resources
                .getColor(if (isChecked) R.color.color_white else R.color.color_text_gray))
        findViewById<TextView>(R.id.txt_check_thumbnail_view).setTextColor(resources
                .getColor(if (isChecked) R.color.color_text_gray else R.color.color_white))
    }

    /**
     * Stores the value first. For values outside 1 to 5 the field changes but none of the
     * checkboxes are redrawn.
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
        findViewById<ImageView>(R.id.iv_check_column_1).setImageResource(if (isChecked) R.drawable.ic_checkbox_on else R.drawable.ic_check_off)
        findViewById<TextView>(R.id.txt_check_column_1).setTextColor(resources
                .getColor(if (isChecked) R.color.color_white else R.color.color_text_gray))
    }

    private fun checkNumberColumn2(isChecked: Boolean) {
        findViewById<ImageView>(R.id.iv_check_column_2).setImageResource(if (isChecked) R.drawable.ic_checkbox_on else R.drawable.ic_check_off)
        findViewById<TextView>(R.id.txt_check_column_2).setTextColor(resources
                .getColor(if (isChecked) R.color.color_white else R.color.color_text_gray))
    }

    private fun checkNumberColumn3(isChecked: Boolean) {
        findViewById<ImageView>(R.id.iv_check_column_3).setImageResource(if (isChecked) R.drawable.ic_checkbox_on else R.drawable.ic_check_off)
        findViewById<TextView>(R.id.txt_check_column_3).setTextColor(resources
                .getColor(if (isChecked) R.color.color_white else R.color.color_text_gray))
    }

    private fun checkNumberColumn4(isChecked: Boolean) {
        findViewById<ImageView>(R.id.iv_check_column_4).setImageResource(if (isChecked) R.drawable.ic_checkbox_on else R.drawable.ic_check_off)
        findViewById<TextView>(R.id.txt_check_column_4).setTextColor(resources
                .getColor(if (isChecked) R.color.color_white else R.color.color_text_gray))
    }

    private fun checkNumberColumn5(isChecked: Boolean) {
        findViewById<ImageView>(R.id.iv_check_column_5).setImageResource(if (isChecked) R.drawable.ic_checkbox_on else R.drawable.ic_check_off)
        findViewById<TextView>(R.id.txt_check_column_5).setTextColor(resources
                .getColor(if (isChecked) R.color.color_white else R.color.color_text_gray))
    }

    /**
     * Init view setting
     */
    private fun initViewSetting() {
        val cancelTextview = findViewById<KwiltTextView>(R.id.cancel_tv)
        // Compares with the literal "Cancel". If selection mode is on, setupUncheck ends it before
        // the sheet's settings take over.
        if (cancelTextview.text.toString().equals("Cancel", ignoreCase = true)) {
            setupUncheck()
        }
        // The toolbar stays disabled until the sheet collapses again.
        disableButtonsToolbar(true)
        showListView = Preferences.getInstance().getShowListView()
        numberColumn = Preferences.getInstance().getColumnNumber()
        sortBy = Preferences.getInstance().getSortBy()

        // Edits left over from an earlier opening are dropped, so saveSettingView sees only
        // toggles made this time.
        listPhotoStreamItemSelected.clear()
        showListColumn(showListView)
        checkListView(Preferences.getInstance().getShowListView())
        checkNumberColumns(Preferences.getInstance().getColumnNumber())
        handleViewSortBy()
        // Sources are reloaded on every opening, so sources added elsewhere show up in the grid.
        getListMediaSource()
    }

    private fun handleViewSortBy() {
        when (Preferences.getInstance().getSortBy()) {
            "az" -> findViewById<Spinner>(R.id.sp_sort_by).setSelection(0)

            "za" -> findViewById<Spinner>(R.id.sp_sort_by).setSelection(1)

            "nd" -> findViewById<Spinner>(R.id.sp_sort_by).setSelection(2)

            "od" -> findViewById<Spinner>(R.id.sp_sort_by).setSelection(3)

            else -> {
            }
        }
    }

    private fun getListMediaSource() {
        GetPhotoStreamViewItems().execute(true, 0)
                .map { arrayList ->
                    val itemManage = PhotoStreamItem("Manage", null, 0, null, null)
                    arrayList?.add(itemManage)
                    arrayList
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ mediaSources ->
                    this.mediaSources = ArrayList(mediaSources.filterIsInstance<PhotoStreamItem>())
                    setMediaSources()
                }, { throwable -> Timber.e(throwable, "perhaps-cannot-select-all-source-when-loading-mode-list") })
    }

    /**
     * On the document tab (6) local sources are left out. Example: three sources, one of them
     * local, give two tiles on tab 6 and three tiles on any other tab.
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
        // The adapter's own selection is cleared before the new items are set, so no tile keeps a
        // stale highlight.
        this.adapterSources.selectedItems.clear()
        this.adapterSources.setItems(data)
    }

    /**
     * Disable or enable button toolbar
     */
    private fun disableButtonsToolbar(isDisable: Boolean) {
        // Disabled buttons also get their disabled icons, so the state can be seen and not only
        // felt.
        findViewById<AppCompatImageView>(R.id.btn_shoebox_explorer).isEnabled = !isDisable
        findViewById<KwiltTextView>(R.id.cancel_tv).isEnabled = !isDisable
        findViewById<AppCompatImageView>(R.id.btn_shoebox_explorer).setImageResource(if (isDisable) R.drawable.func_transfer_disable else R.drawable.ic_transfer)
        this.findViewById<KwiltTextView>(R.id.cancel_tv).setCompoundDrawablesWithIntrinsicBounds(if (isDisable) R.drawable.ic_check_disable else R.drawable.ic_selected_new, 0, 0, 0)
        if (isSearchFragment) {
            findViewById<LinearLayout>(R.id.layout_toolbar_title_hint).visibility = if (isDisable) View.GONE else View.VISIBLE
        }
    }

    /**
     * Save setting view
     */
    private fun saveSettingView() {
        // The three view preferences are stored before the grid is refreshed, because keyView's
        // updateLayout reads them back.
        Preferences.getInstance().setSortBy(sortBy)
        Preferences.getInstance().setColumnsNumber(numberColumn)
        Preferences.getInstance().setShowListView(showListView)
        for (photoStreamId in listPhotoStreamItemSelected.keys) {
            val photoStreamItem = listPhotoStreamItemSelected[photoStreamId]
            if (photoStreamItem != null) {
                // Each toggled source is set to the inverse of its current checked state: local
                // sources go through enableLocalPhotoStream and remote ones through
                // enableRemotePhotoStream.
                if (photoStreamItem.isLocalSource) {
                    photoStreamItem.enableLocalPhotoStream(this, !photoStreamItem.isChecked(this))
                } else {
                    photoStreamItem.enableRemotePhotoStream(!photoStreamItem.isChecked(this))
                }
            }
        }
        if (isSourceChange) {
            isSourceChange = false
            // After a source change the grid data is reset with resetData(6) and paging starts
            // from the first page again.
            findViewById<KwiltWidgetView>(R.id.keyView).resetData(6)
            DataManager.resetNextPage()
        }
        listPhotoStreamItemSelected.clear()
        findViewById<KwiltWidgetView>(R.id.keyView).updateLayout()
        findViewById<KwiltWidgetView>(R.id.keyView).updateData(selectedIndexFab)
        // While the search view is open it stays on tab 7; otherwise the stored tab is used again.
        fabButtonClick(if (isSearchFragment) 7 else selectedIndexFab)
        findViewById<EditText>(R.id.search).setOnClickListener { findViewById<EditText>(R.id.search).isFocusable = true }
    }

    private fun setColorStatusBar() {
        // Colors the status bar only on Lollipop and newer, where statusBarColor exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // Lollipop+ Devices
            val window = window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this@MainActivity, R.color.color_bg_toolbar)
        }
    }

    private fun checkForNewMedia() {
        // A live subscription is reused, so resuming twice never doubles the scans.
        if (null != newMediaSubscription && !newMediaSubscription!!.isUnsubscribed) return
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
        // If the local source is disabled, loading is requested and no scan is triggered.
        // Otherwise pushing null starts a scan of the current state.
        if (!LocalDataSource.getInstance().getLocalEnabled(this)) {
            // Need to request the data
            LocalDataSource.getInstance().loadDataLocal()
            return
        } else
            LocalDataSource.getInstance().onUpdateItems.onNext(null)
    }

    @Synchronized
    private fun checkAndTransfer(imageItems: List<IndexItem>?) {
        when {
            imageItems == null || imageItems.isEmpty() ->
                return
            inTransfer ->
                return
            TransferedHolder.isUserAskedAlready() ->
                return
            else -> {
                // The flag is raised before the remaining checks and lowered again on each early
                // return, so a concurrent update cannot slip in between.
                inTransfer = true
                if (transferPreferences == null) {
                    inTransfer = false
                    return
                }
                val offloadHolder = OffloadHolder.getInstance(this)
                // A running offload service, or saved offload data waiting to be resumed, takes
                // priority over a new prompt.
                if (isServiceRunning(this, NewOffloadPhotosService::class.java) ||
                        offloadHolder.isDataPresent) {
                    inTransfer = false
                    return
                }

                dialogBuilder = AlertDialog.Builder(this)
                        .setMessage(R.string.msg_transfer_or_not)
                        .setPositiveButton(R.string.yes, { _, _ -> inTransfer = transfer(imageItems, transferPreferences!!, true) })
                        .setNegativeButton(R.string.no, { _, _ ->
                            inTransfer = false
                            TransferedHolder.setUserAskedAlready(true)
                        })
                        .setCancelable(false)

                // The dialog is shown later if the activity is not in the foreground
                if (isRunning) {
                    dialogBuilder?.show()
                } else {
                    showDialog = HAS_DIALOG
                }
            }
        }
    }

    /**
     * Returns true once the offload service is started. It returns false when no storage device is
     * a shoebox with the configured destination account, or when no upload directory is set.
     */
    private fun transfer(imageItems: List<IndexItem>?, transferPreferences: TransferPreferences, isAutoOffload: Boolean): Boolean {
        val destinationShoeboxID = transferPreferences.destinationShoebox
        val customUploadDir = transferPreferences.uploadDir
        val nameShoeBox = transferPreferences.nameShoeBox
        val sourceIds = RemoteDataSync.getInstance().storageDevice
        var mediaSource: MediaSource? = null
        // Unknown ids are logged and skipped. The first shoebox whose accountHolder equals
        // destinationShoebox wins.
        for (id in sourceIds) {
            val mediaSourceById = RemoteDataSource.getInstance().getMediaSourceById(id)
            if (mediaSourceById == null) {
                Timber.e("transfer():  Media source is null")
                continue
            }
            if (mediaSourceById.isShoebox && mediaSourceById.accountHolder == destinationShoeboxID) {
                mediaSource = mediaSourceById
                break
            }
        }
        if (mediaSource == null || customUploadDir == null)
            return false
        // Auto offload always uses media type 7; a manual transfer takes its media type from the
        // preferences.
        val transferMediaType = if (isAutoOffload)
            7
        else
            TransferPhotoActivity.TransferMediaType.getTransferMediaTypeFor(transferPreferences)
        // Given items are added to DataManager's list before the service starts. A manual transfer
        // passes null and uses the list that is already selected.
        if (imageItems != null) {
            DataManager.addAllItemsList(imageItems)
        }
        // Analytics are sent only when a session account exists.
        if (SessionManager.getInstance().account != null) {
            TransferAnalyticsService.getInstance()
                    .sendTransferAnalytics(TransferAnalytics("init")
                            .apply {
                                 setOffloadType(200)
                                setAutotransfer(true)
                            },mediaSource.accountHolder)
        }
        val startOffload = Intent(this@MainActivity, NewOffloadPhotosService::class.java)
        startOffload.putExtra("customUploadDir", customUploadDir)
        startOffload.putExtra("isDelete", false)
        startOffload.putExtra("id", mediaSource.id)
        startOffload.putExtra("auto_transfer", isAutoOffload)
        startOffload.putExtra("name_shoebox", nameShoeBox)
        startOffload.putExtra("transferPhotoMode", 200)
        startOffload.putExtra("transferMediaType", transferMediaType)
        // The session travels in its own Bundle as a Serializable.
        val bundle = Bundle()
        bundle.putSerializable("session", mediaSource.session)
        startOffload.putExtras(bundle)
        startService(startOffload)
        return true
    }

    private fun getListOfSharingSource() {
        // Lists the activities that accept ACTION_SEND of images. An entry is skipped when its
        // package name, compared without case, is already present, so each package appears once.
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "image/*"
        val resolveInfoList = packageManager.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY)
        for (i in resolveInfoList.indices) {
            var isAdded = false
            for (j in activities.indices)
                if (activities[j].activityInfo.packageName.equals(resolveInfoList[i].activityInfo.packageName, ignoreCase = true))
                    isAdded = true
            if (isAdded)
                continue
            activities.add(resolveInfoList[i])
        }
    }

    /**
     * HEIC files are loaded with Glide. Any other file is decoded, scaled and rotated on a
     * background thread, and the result is posted to the ImageView.
     */
    private fun resizeAndLoadImage(source: String, iv: ImageView?, isPhoto: Boolean?, inDegree: Int) {
        val readyPath = source.replace("file:/", "")
        if (readyPath.toLowerCase().endsWith(".heic")) {
            Glide.with(applicationContext)
                    .load(source.replace("file:/", ""))
                    .apply(options)
                    .listener(ResizeImageRequestListener())
                    .into(iv!!)
        } else {
            // Decoding, scaling and rotating run off the UI thread
            object : Thread("resizer") {
                override fun run() {
                    var bitmap: Bitmap? = null
                    var resultBitmap: Bitmap
                    val weakReference = WeakReference<ImageView>(iv)
                    var degree: Int
                    try {
                        val exif = ExifInterface(source.replace("file:/", ""))
                        val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)
                        // Only the 90, 180 and 270 tags set the angle. Any other tag, or an EXIF
                        // read failure, falls back to inDegree, which comes from the item's stored
                        // orientation.
                        degree = when {
                            orientation == ExifInterface.ORIENTATION_ROTATE_180 -> 180
                            orientation == ExifInterface.ORIENTATION_ROTATE_90 -> 90
                            orientation == ExifInterface.ORIENTATION_ROTATE_270 -> 270
                            else -> inDegree
                        }
                    } catch (e: Exception) {
                        Timber.e(e, "resizeAndLoadImage():  Exception caught")
                        degree = inDegree
                    }
                    val file = File(source.replace("file:/", ""))
                    if (isPhoto!!) {
                        bitmap = scaleImage(file)
                    } else {
                        // For videos a MINI_KIND frame is taken and scaled in the same way as a
                        // photo.
                        val videoThumbnail = ThumbnailUtils.createVideoThumbnail(source.replace("file:/", ""), MediaStore.Images.Thumbnails.MINI_KIND)
                        bitmap = scaleImage(videoThumbnail)
                    }

                    // When decoding fails nothing is posted, so the indicator keeps its previous
                    // image.
                    if (bitmap == null)
                        return
                    // The original is recycled only after createBitmap has produced a rotated
                    // copy.
                    if (degree != 0) {
                        val matrix = Matrix()
                        matrix.postRotate(degree.toFloat())
                        val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                        if (rotatedBitmap != null) {
                            bitmap.recycle()
                            bitmap = rotatedBitmap
                        }
                        resultBitmap = bitmap
                    } else {
                        resultBitmap = bitmap
                    }

                    // The view is posted only if it is still reachable through the weak reference.
                    val imageView: ImageView? = weakReference.get()
                    imageView?.post(SetBitmapRunnable(imageView, resultBitmap))
                    weakReference.clear()
                }
            }.start()
        }
    }

    private fun getDefaultShoebox() {
        val photoStreamViewItems = GetPhotoStreamViewItems()
        // DefaultShoeboxSubscriber receives the result on the main thread, and errors go to
        // DefaultShoeboxErrorLogger.
        photoStreamViewItems.executeShoeboxes()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(DefaultShoeboxSubscriber(this), DefaultShoeboxErrorLogger)
    }

    private fun getTransferDefault() {
        TransferSettingsInteractor.init(this)
        interactor = TransferSettingsInteractor.getInstance()
        // Each emitted preference replaces transferPreferences. A default shoebox is looked up
        // only when the destination is null or empty.
        prefsDisposable = interactor.transferPreferences
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(Consumer { preferences ->
                    preferences?.let {
                        transferPreferences = it
                        if (transferPreferences!!.destinationShoebox.isNullOrEmpty()) {
                            getDefaultShoebox()
                        } else {
                            return@Consumer
                        }
                    }
                }, TransferDefaultErrorLogger)
    }

    /**
     * Called for each progress broadcast. It updates the transfer card and, on completion, records
     * the transferred ids and either shows the result dialog or marks it as pending.
     */
    private fun onSuccessOffloadPhotos(intent: Intent) {
        // Stays TRANSFERRING while progress arrives and returns to NO_OFFLOAD_MODE on completion.
        transferPhotoMode = TransferPhotoActivity.TransferPhotoMode.TRANSFERRING
        offloadedFiles = intent.getIntExtra("offloadedFiles", 0)
        totalFiles = intent.getIntExtra("totalFiles", 0)
        progress = (intent.getIntExtra("singleprogress", 0)).toFloat()
        val indexItem = intent.getParcelableExtra<IndexItem>("indexItem")
        val imagePath = if (indexItem != null) indexItem.sourceUrl else null
        val isPhoto = if (indexItem != null) indexItem.isPhoto() else null
        val orientation = if (indexItem != null) indexItem.orientation else null
        val mOrientation = if (orientation != null) orientation else 0
        val nameShoeBox = intent.getStringExtra("name_shoebox")
        // Shows the file in progress, one-based and capped at the total. Example: offloadedFiles 3
        // of 10 shows "4 of 10", and 10 of 10 shows "10 of 10".
        val fileNumber = (if (totalFiles > offloadedFiles + 1) offloadedFiles + 1 else totalFiles).toString()

        findViewById<AppCompatTextView>(R.id.tv_title_shoebox).text = resources.getString(R.string.name_shoebox_transfer, nameShoeBox)
        findViewById<AppCompatTextView>(R.id.file_trensferred_tv).text = "$fileNumber of $totalFiles"
        findViewById<RoundCornerProgressBar>(R.id.overAllprogressBar).setProgress(progress)

        val isComplete = intent.getBooleanExtra("transfer_complete", false)
        val isDelete = intent.getBooleanExtra("isDelete", false)
        // Broadcasts marked isDelete refresh the selection count, since items may have left the
        // printer list.
        if (isDelete) {
            addNumberImagePrinter()
        }

        // singleprogress is the current file's percentage (0..100), shown as it is: 45 shows "45%".
        findViewById<TextView>(R.id.progressBarText).text = progress.toInt().toString() + "%"
        // The preview is reloaded only when a new file path arrives, so progress ticks for the
        // same file keep the decoded image.
        if (imagePath != null && imagePath.isNotEmpty() && imagePath != oldSourceUrl) {
            resizeAndLoadImage(imagePath, findViewById<ImageView>(R.id.uploadingImage),isPhoto,mOrientation)
            oldSourceUrl = imagePath
        }
        if (isComplete) {
            val progressBarToolbar = findViewById<RelativeLayout>(R.id.imageUploadingRelativeLL)
            progressBarToolbar.visibility = View.GONE
            transferPhotoMode = NO_OFFLOAD_MODE
            val dataInstance = OffloadHolder.getInstance(this)
            val transferredImages = dataInstance.itemsToDelete
            // The ids of the transferred items go to TransferedHolder. Without transferred items
            // nothing is recorded and the success count is 0.
            if (transferredImages != null && transferredImages.isNotEmpty()) {
                val transferredImagesIds = ArrayList<Long>(transferredImages.size)
                for (item in transferredImages) {
                    transferredImagesIds.add(item.id)
                }
                TransferedHolder.getInstance().addItems(transferredImagesIds)
            }
            val successTransfer = transferredImages?.size ?: 0
            val skippedItems = dataInstance.skipped
            // The result dialog is shown only when the activity is running and OffloadHolder
            // allows it; otherwise only the showDialog flag is set.
            if (isRunning) {
                if (OffloadHolder.getInstance(this).enableDialog) {
                    val dialog = AlertDialog.Builder(this)
                    // Example: 5 transferred and 2 skipped uses the string with both counts; 0
                    // skipped uses the plain success message.
                    val dialogText = if (skippedItems > 0)
                        getString(R.string.transfer_photo_success_result_has_skipped, successTransfer, skippedItems)
                    else
                        getString(R.string.transfer_photo_result_successful)
                    dialog.setMessage(dialogText)
                            .setPositiveButton(R.string.ok, { _, _ ->
                                if (!OffloadHolder.getInstance(this).isShareItems)
                                    deletionProcessor.showDeleteDialog()
                                else {
                                    OffloadHolder.getInstance(this@MainActivity).setIsDelete(false)
                                    OffloadHolder.getInstance(this@MainActivity).clearItemsToDelete()
                                }
                            })
                            .setCancelable(false)
                            .show()
                } else {
                    showDialog = HAS_DIALOG
                }
            } else {
                showDialog = HAS_DIALOG
            }
        }

        // While the service runs, the indicator is visible only when the title equals the literal
        // "Kwilt" and the search view is closed.
        if (isServiceRunning(this, NewOffloadPhotosService::class.java)){
            val textTitle = findViewById<TextView>(R.id.txt_title).text
            val isShowDisk = textTitle.toString().equals("Kwilt",true)
            findViewById<RelativeLayout>(R.id.imageUploadingRelativeLL).visibility = if(isShowDisk && !isSearchFragment) View.VISIBLE else View.GONE
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        return true
    }

    fun clearSearchFocus() {
        findViewById<EditText>(R.id.search).clearFocus()
    }

    private fun handleShowLoading() {
        // Only loading signals that arrive while tab 7 is selected drive the overlay. Errors are
        // ignored.
        loadingSubscription = DataManager.photoStreamLoadingSubject
                .filter {mTabSelected == 7 }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    loading(it)
                }, {

                })
    }

    override fun loading(isLoading: Boolean) {
        // The throbber's background must be an AnimationDrawable, or this cast throws.
        val animation = findViewById<ImageView>(R.id.throbber_img).background as AnimationDrawable
        findViewById<RelativeLayout>(R.id.loading_overlay).visibility = if (isLoading) View.VISIBLE else View.GONE
        if (isLoading) {
            animation.start()
        } else  {
            animation.stop()
        }
    }

    override fun onResume() {
        super.onResume()
        // isRunning goes up before the deferred dialogs further down are checked.
        isRunning = true
        isClick = false
        isSwipeRight = false
        scanNewDevice.subscribe()

        // Temporary compressed copies from an earlier share are deleted on every resume.
        removeFile()
        interactor.getTransferPreferences()
        findViewById<KwiltWidgetView>(R.id.keyView).onResume()
        findViewById<KwiltWidgetView>(R.id.keyView).updateColorScheme()
        findViewById<KwiltWidgetView>(R.id.keyView).updateLayout()
        // Coming back in check-printer mode restores the selection count and keeps the navigation
        // item hidden.
        if (DataManager.isCheckPrinter()) {
            addNumberImagePrinter()
            menuItemNavigation?.isVisible = false
        }
        findViewById<KwiltTextView>(R.id.select_All_tv).visibility = if (DataManager.isCheckPrinter()) View.VISIBLE else View.GONE
        if (!isSearchFragment)
            findViewById<ImageView>(R.id.share_dialoge_img).visibility = if (DataManager.isCheckPrinter()) View.VISIBLE else View.GONE
        changeColorAppTheme()
        // Hides the upload indicator if the service stopped while the activity was in the
        // background.
        if (!isServiceRunning(this, NewOffloadPhotosService::class.java)) {
            findViewById<RelativeLayout>(R.id.imageUploadingRelativeLL).visibility = View.GONE
        }

        getCurrentLocation()
        removeSelectedFiles()

        // Saved offload data leads to the resume prompt. Otherwise new local media are checked;
        // answering no in the prompt also starts that check.
        val h = OffloadHolder.getInstance(this)
        if (h.isDataPresent) {
            askForOffloadResume(h)
        } else {
            checkForNewMedia()
        }

        updateMediaSourceErrorCount()
        // Null messages are skipped. showUserEventMessage pushes null back after showing a
        // message, so the same message does not come back on the next resume. Errors are ignored.
        onUserEventSubscription = RemoteDataSync.onUserEventMessage
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action1 { userEvent ->
                    if (userEvent != null) {
                        showUserEventMessage(userEvent)
                    }
                }, Action1<Throwable> {

                })
        // Shows a dialog that had to wait because the activity was not running when it was built.
        if (showDialog) {
            showDialog = false
            dialogBuilder?.show()
        }

        // The toolbar blocker stays only while items are selected.
        if (DataManager.getListImagePrinter().size == 0) {
            findViewById<FrameLayout>(R.id.layout_disable_toolbar).visibility = View.GONE
        }
    }

    private fun changeColorAppTheme() {
        Helper.changeColorRecentAppsTitle(ColorSchemeManager.getCurrentScheme(this), this, BitmapFactory.decodeResource(this.resources,
                R.mipmap.kwilt_launcher_icon))

    }

    private fun askForOffloadResume(h: OffloadHolder) {
        // Prompts only when the service is not running and no prompt is already open.
        if (!isServiceRunning(this, NewOffloadPhotosService::class.java) && currentDialog == null) {
            currentDialog = AlertDialog.Builder(this)
                    .setMessage(R.string.msg_resume_offload)
                    .setPositiveButton(R.string.yes) { _, _ ->
                        restoreUpload(h)
                        currentDialog = null
                    }
                    .setNegativeButton(R.string.no) { _, _ ->
                        h.clearItemsToDelete()
                        h.complete()

                        checkForNewMedia()
                        currentDialog = null
                    }
                    .show()

        }
    }

    /**
     * Rebuilds the service intent from the saved OffloadHolder fields, restarts the offload with
     * them and opens the transfer screen in TRANSFERRING mode.
     */
    private fun restoreUpload(h: OffloadHolder) {
        val restoreU = Intent(this, NewOffloadPhotosService::class.java)

        restoreU.putExtra("customUploadDir", h.custom_upload_dir)
        restoreU.putExtra("isDelete", h.isIsDelete)
        restoreU.putExtra("id", h.shoeboxId)
        restoreU.putExtra("name_shoebox", h.shoeboxName)
        restoreU.putExtra("transferPhotoMode", h.transferPhotoMode)
        restoreU.putExtra("transferMediaType", h.transferMediaType)
        restoreU.putExtra("path_folder", h.pathFolder)
        restoreU.putExtra("root_folder", h.rootFolder)
        val samples = Bundle()
        samples.putSerializable("session", h.session as Serializable?)
        restoreU.putExtras(samples)
        startService(restoreU)

        val transferPhotoActivity = Intent(this, TransferPhotoActivity::class.java)
        transferPhotoActivity.putExtra("transferPhotoMode", TransferPhotoActivity.TransferPhotoMode.TRANSFERRING)
        startActivity(transferPhotoActivity)
    }

    // Sums the children of all error items in the photo stream and shows the total as a badge
    private fun updateMediaSourceErrorCount() {
        // An earlier count that is still running is cancelled, so an older result cannot overwrite
        // a newer one.
        if (errorCountSubscription != null && !errorCountSubscription!!.isUnsubscribed()) errorCountSubscription!!.unsubscribe()

        errorCountSubscription = GetPhotoStreamViewItems().executeOnce()
                .flatMapIterable { r -> listOf(r) }
                .filter { it is ErrorItemViewItem }
                .map { (it as ErrorItemViewItem).children.size }
                .reduce { acc, count -> acc + count }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (it > 0) {
                        findViewById<AppCompatTextView>(R.id.item_error_count_text).text = it.toString()
                    }
                    findViewById<RelativeLayout>(R.id.rlError).visibility = if (it <= 0) View.GONE else View.VISIBLE
                }, {

                })
    }

    private fun removeSelectedFiles() {
        // An empty sourceName leaves the title untouched here.
        if (!sourceName.equals("", true))
            findViewById<TextView>(R.id.txt_title).text = sourceName
        val cancel_tv = findViewById<KwiltTextView>(R.id.cancel_tv)
        cancel_tv.text = ""
        // The selection icon comes back only while the sheet's dimmed area is hidden.
        if (findViewById<FrameLayout>(R.id.layout_bottom_setting_view).visibility == View.INVISIBLE) {
            cancel_tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_selected_new, 0, 0, 0)
        }
        if (!isSearchFragment) findViewById<FrameLayout>(R.id.layout_menu_filter).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.share_view_rl).setBackgroundColor(Color.TRANSPARENT)
        // In check-printer mode the mode is toggled through DataManager.setCheckPrinter(), and the
        // count is redrawn when the title equals the literal "Kwilt".
        if (DataManager.isCheckPrinter()) {
            DataManager.setCheckPrinter()
            menuItemNavigation?.isVisible = false
            findViewById<KwiltWidgetView>(R.id.keyView).hideBottomView()
            if (findViewById<TextView>(R.id.txt_title).text.toString().equals("Kwilt", true)) {
                handleUIChecked()
            }
        } else {
            findViewById<KwiltWidgetView>(R.id.keyView).visibleBottomView()
            findViewById<TextView>(R.id.txt_title).text = sourceName
        }
        handleUIRemoveFiles()
    }

    private fun handleUIRemoveFiles() {
        findViewById<KwiltWidgetView>(R.id.keyView).onResumeData()
        findViewById<KwiltTextView>(R.id.select_All_tv).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.btn_shoebox_explorer_rl).visibility = View.VISIBLE
        if (!isSearchFragment) findViewById<ImageView>(R.id.share_dialoge_img).visibility = View.GONE
        findViewById<ImageButton>(R.id.setting).visibility = View.VISIBLE
        findViewById<ImageButton>(R.id.camera).visibility = View.VISIBLE
        findViewById<ImageButton>(R.id.fab).visibility = View.VISIBLE
    }

    private fun getCurrentLocation() {
        // Asks for a single fix. The fields keep their old values until the callback runs.
        SmartLocation.with(this).location().oneFix().start {
            currentLatitude = it.latitude
            currentLongitude = it.longitude
        }
    }

    /**
     * Clears the selection and restores the browse toolbar. Printing passes true, which keeps the
     * title's visibility and skips handleUIRemoveFiles. In UPDATE_IMAGE mode the activity finishes
     * instead.
     */
    private fun removeSelection(isOrderPhotosRequest: Boolean) {
        findViewById<KwiltTextView>(R.id.cancel_tv).text = ""
        findViewById<KwiltWidgetView>(R.id.keyView).visibleBottomView()
        DataManager.clearListImage()
        // Tab 7 has no title, so the source name is written only on other tabs.
        val isShoeBoxFragment = (selectedIndexFab == 7)
        if (!isShoeBoxFragment) findViewById<TextView>(R.id.txt_title).text = sourceName

        if (!isOrderPhotosRequest) findViewById<TextView>(R.id.txt_title).visibility = if (isShoeBoxFragment) View.GONE else View.VISIBLE
        if (isUpdateImage) {
            DataManager.setCheckChoosePrinter(false)
            finish()
        } else {
            DataManager.setCheckPrinter()
            if (!isOrderPhotosRequest)
                handleUIRemoveFiles()
        }
    }

    override fun onDestroy() {
        // The open operation is destroyed first so that none of its callbacks reach a destroyed
        // activity.
        openOperation?.destroy()
        openOperation = null

        if (updateSubscription != null && !updateSubscription!!.isUnsubscribed)
            updateSubscription?.unsubscribe()

        if (prefsDisposable != null && !prefsDisposable!!.isDisposed) {
            prefsDisposable?.dispose()
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(offloadPhotoReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cancelOffloadReceiver)
        loadingSubscription?.unsubscribe()
        colorSchemeSubscription?.unsubscribe()
        LifecycleEventManager.getInstance().isSharing = false
        // Pushes an empty search key so that other screens do not start with the stale query.
        DataManager.searchKeySubject.onNext("")
        // Lets the next launch ask about auto-transfer again.
        TransferedHolder.setUserAskedAlready(false)
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        isRunning = false
        scanNewDevice.unsubscribe()
        // onPause drops the new-media, user-event and shoebox subscriptions; onResume builds them
        // again.
        LifecycleEventManager.getInstance().removeListener(this)
        findViewById<KwiltWidgetView>(R.id.keyView).onPause()
        if (newMediaSubscription != null && !newMediaSubscription!!.isUnsubscribed) {
            newMediaSubscription?.unsubscribe()
            newMediaSubscription = null
        }

        if (onUserEventSubscription != null && !onUserEventSubscription!!.isUnsubscribed) {
            onUserEventSubscription?.unsubscribe()
            onUserEventSubscription = null
        }

        if (detectShoeboxSubscription != null && !detectShoeboxSubscription!!.isUnsubscribed) {
            detectShoeboxSubscription?.unsubscribe()
        }
    }

    override fun onActivityReenter(resultCode: Int, data: Intent) {
        super.onActivityReenter(resultCode, data)
        // Stores the returned extras for mCallback and tells keyView which item the detail screen
        // ended on.
        val bundle = Bundle(data.extras)
        mTmpReenterState = bundle
        val selectedImagePosition = if (bundle != null) {
            bundle.getInt("selectedPosition")
        } else {
            0
        }
        val currentPosition = if (bundle != null) {
            bundle.getInt("currentPosition")
        } else {
            0
        }
        findViewById<KwiltWidgetView>(R.id.keyView).onActivityReenter(selectedImagePosition, currentPosition)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        //Android Storage Permission
        if (requestCode == 255) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //Enable the local source
                findViewById<KwiltWidgetView>(R.id.keyView).initialize(this@MainActivity, onSwipeOutListener)
                LocalDataSource.getInstance().setLocalEnabled(true, this@MainActivity)

            } else {
                //Failure on acquiring permissions. Disable the local source
                LocalDataSource.getInstance().setLocalEnabled(false, this@MainActivity)
            }
        }
        //Permissions needed by the in-app camera
        if (requestCode == PERMISSION_ALL) {
            // The camera starts only when at least the first two permissions in the result were
            // granted. A SecurityException while launching it is only logged.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                val builder = AnncaConfiguration.Builder(this, CAPTURE_MEDIA)
                try {
                    //Launch the in-app camera
                    Annca(builder.build()).launchCamera()
                } catch (ex: SecurityException) {
                    Timber.e(ex, "onRequestPermissionsResult():  Exception caught")
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // The drawer opens from the end edge, the same edge drawerClick and onBackPressed use.
        if (R.id.action_drawer == id) {
            val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
            drawerLayout?.openDrawer(GravityCompat.END)

            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun lifecycleEventCompleted(event: LifecycleEvent) {
        // Login, Logout and CompleteLoadSoure refresh the navigation menu and reload sources.
        // runOnUiThread is used because the event can arrive on another thread.
        if (event === LifecycleEvent.Login || event === LifecycleEvent.Logout || event === LifecycleEvent.CompleteLoadSoure) {
            runOnUiThread {
                updateNavigationMenu()
                findViewById<KwiltWidgetView>(R.id.keyView).onResumeLoadSource()
            }
        }

        if (event === LifecycleEvent.Logout) {
            runOnUiThread {
                findViewById<KwiltWidgetView>(R.id.keyView).onLoggedOut()
                //Hide the shoebox explorer button once logged out
                findViewById<RelativeLayout>(R.id.btn_shoebox_explorer_rl).visibility = View.GONE
            }
        }
    }

    /**
     * Called when the user selects an image
     */
    override fun onImageSelected(
        indexItems: List<IndexItem>,
        indexItem: IndexItem,
        layoutPosition: Int,
        view: View
    ) {
        // Items that are not media go to OpenOperation, which downloads and opens them. Media
        // items open the detail screen unless sharing mode forwards them to the single-argument
        // onImageSelected.
        try {
            if (indexItem.isOther) {
                if (openOperation == null) {
                    openOperation = OpenOperation(indexItem, this, this)
                    openOperation?.open()
                } else {
                    Timber.w("onImageSelected():  Open operation already running!")
                }
            } else {
                //Hide the kwilt menu
                hideKwiltMenu()

                // A second tap is ignored until onResume clears isClick.
                if (isClick) return
                isClick = true
                if (!LifecycleEventManager.getInstance().isSharing) {
                    val imageView =
                        view.findViewById<View>(R.id.thumbnail)
                    var activityOptions: ActivityOptionsCompat? = null
                    // The thumbnail's transition name links the grid cell to the detail screen on
                    // Lollipop and newer.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        activityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(
                            this, imageView, imageView.transitionName
                        )
                    }
                    val txt_title = findViewById<TextView>(R.id.txt_title)
                    SingleImageNewActivity.startActivity(
                        this,
                        txt_title.text.toString(),
                        "",
                        isUpdateImage,
                        layoutPosition,
                        indexItems,
                        REQUEST_CODE_FILTER,
                        selectedIndexFab,
                        activityOptions, false, false, false
                    )
                } else {
                    // In sharing mode the flag is cleared at once, since no screen is opened.
                    isClick = false
                    onImageSelected(indexItem)
                }
            }
        } catch (ex: Exception) {
            Timber.e(ex, "onImageSelected():  Caught exception")
        }
    }

    /**
     * Called when we encounter an error during opening a file or folder.
     */
    override fun onOpenOperationError(ex: Throwable) {

        // The toast and the view changes run on the UI thread whatever thread reported the error.
        runOnUiThread {
            Toast.makeText(
                this@MainActivity,
                R.string.unable_to_open_file,
                Toast.LENGTH_SHORT
            ).show()

            //Hide the progress dialog
            val progressDialog = findViewById<RelativeLayout>(R.id.progress_dialog_layout)
            progressDialog.visibility = View.GONE

            //Cleanup the open operation
            cancelOpenOperation()
        }
    }

    /**
     * Called when the download operation is starting.
     */
    override fun onOpenOperationDownloadStarting() {

        // Resets the progress dialog to 1 file at 0% before any progress arrives.
        runOnUiThread {
            //Show the progress dialog
            val progressDialog = findViewById<RelativeLayout>(R.id.progress_dialog_layout)
            progressDialog.visibility = View.VISIBLE

            val progressLabel = findViewById<AppCompatTextView>(R.id.files_processed_label)
            progressLabel.text = getString(R.string.downloading)

            val txtCount = findViewById<AppCompatTextView>(R.id.file_count)
            txtCount.text = "1"

            val txtProgress = findViewById<AppCompatTextView>(R.id.file_conversion_percent)
            txtProgress.text = "0%"
        }
    }

    /**
     * Called as the download operation makes progress.
     *
     * @param percentage The progress in percent
     */
    override fun onOpenOperationProgressPercentage(percentage: Double) {

        runOnUiThread {
            val txtProgress = findViewById<AppCompatTextView>(R.id.file_conversion_percent)
            // Rounds to whole percent. Example: 42.6 shows "43%".
            txtProgress.text = String.format("%.0f%%", percentage)
        }
    }

    /**
     * Called when the operation has been completed successfully.
     */
    override fun onOpenOperationComplete() {

        // Hides the progress dialog and restores the files-processed label for the next share run.
        runOnUiThread {
            //Hide the progress dialog
            val progressDialog = findViewById<RelativeLayout>(R.id.progress_dialog_layout)
            progressDialog.visibility = View.GONE

            val progressLabel = findViewById<AppCompatTextView>(R.id.files_processed_label)
            progressLabel.text = getString(R.string.files_processed)

            //Cleanup the open operation
            cancelOpenOperation()
        }
    }

    /**
     * Cancels an open operation and cleans up the open operation.
     */
    private fun cancelOpenOperation() {

        openOperation?.destroy()
        openOperation = null
    }

    /**
     * Edits only the first selected item. With an empty list the index throws, and the exception
     * is logged by the catch below.
     */
    private fun editView() {
        Timber.d("editView")
        try {
            if (isClick) return
            isClick = true
            val indexItem = DataManager.getListImagePrinter()[0]
            val indexItemsEdit: MutableList<IndexItem> = ArrayList()
            indexItemsEdit.add(indexItem)


            if (!LifecycleEventManager.getInstance().isSharing) {
                // Items without query parameters use the root parameters, so the editor still gets
                // a filter type.
                val queryParameters = indexItem.getQueryParameters()
                    ?: GetMosaicIndexItems.buildRootQueryParameters()

                val imageView =
                    findViewById<View>(R.id.thumbnail)
                var activityOptions: ActivityOptionsCompat? = null
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    activityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        this, imageView, imageView.transitionName
                    )
                }
                val txt_title = findViewById<TextView>(R.id.txt_title)
                EditImageActivity.startActivity(
                    this,
                    txt_title.text.toString(),
                    isUpdateImage,
                    0,
                    indexItemsEdit,
                    REQUEST_CODE_FILTER,
                    queryParameters.getFilterType(),
                    activityOptions
                )
                isClick = false
            } else {
                isClick = false
                onImageSelected(indexItem)
            }
            // After launching, the action dialog is hidden and the selection is cleared with
            // removeSelection(false).
            val dialogLayout = findViewById<RelativeLayout>(R.id.dialog_layout)
            dialogLayout.visibility = View.GONE
            removeSelection(false)
        } catch (ex: Exception) {
            Timber.e(ex, "editView():  Caught exception")
        }
    }

    /**
     * Redraws the selection count and then sets the title and the options icon from it. Example: 2
     * items give the selected-items string with 2 and the on icon.
     */
    private fun handleUIChecked() {
        addNumberImagePrinter()
        val isChecked = DataManager.getListImagePrinter().size > 0

        val txtTitle = findViewById<TextView>(R.id.txt_title)
        val text = if (isChecked) getString(
            R.string.lbl_selected_items, DataManager.getListImagePrinter().size
        )
        else getString(R.string.lbl_select_items)
        val imgoption = findViewById<ImageView>(R.id.share_dialoge_img)

        txtTitle.text = text
        imgoption.setBackgroundResource(
            if (isChecked) R.drawable.func_options_on
            else R.drawable.func_options_off
        )
    }

    /**
     * Refreshes the toolbar after a long press according to the check-printer state: select-all
     * and options appear, and the copy button is hidden while the state is on.
     */
    override fun onLongImageSelectedImage(indexItem: IndexItem) {

        val rlView = findViewById<RelativeLayout>(R.id.share_view_rl)
        rlView.setBackgroundColor(Color.TRANSPARENT)

        val isCheckItem = DataManager.isCheckPrinter()
        if (isCheckItem) {
            val menuItem = menuItemNavigation
            menuItem?.isVisible = false
            findViewById<KwiltWidgetView>(R.id.keyView).hideBottomView()
            val txtTitle = findViewById<TextView>(R.id.txt_title)
            if (txtTitle.text.toString().equals("Kwilt", ignoreCase = true)) {
                handleUIChecked()
            }
        } else {
            findViewById<KwiltWidgetView>(R.id.keyView).visibleBottomView()
            val txtTitle = findViewById<TextView>(R.id.txt_title)
            txtTitle.text = sourceName
        }
        findViewById<KwiltWidgetView>(R.id.keyView).onResumeData()

        findViewById<KwiltTextView>(R.id.select_All_tv).visibility =
            if (isCheckItem) View.VISIBLE else View.GONE
        findViewById<ImageView>(R.id.share_dialoge_img).visibility =
            if (isCheckItem) View.VISIBLE else View.GONE
        findViewById<RelativeLayout>(R.id.btn_shoebox_explorer_rl).visibility =
            if (isCheckItem) View.GONE else View.VISIBLE
    }

    /**
     * Removes the kwilt menu if it is showing,
     * e.g. when an image is tapped while the kwilt menu is open
     */
    private fun hideKwiltMenu() {
        val fragment = supportFragmentManager
            .findFragmentByTag(KwiltMenuFragment::class.java.simpleName)
        if (fragment != null) {
            supportFragmentManager.beginTransaction().remove(fragment).commit()
        }
    }

    /**
     * Opens the action dialog only when something is selected. It dims the screen, blocks the
     * toolbar and works out whether transfer or save-to-device applies.
     */
    private fun showSharingDialoge() {
        if (DataManager.getListImagePrinter().size > 0) {
            // "#73000000" is black at partial alpha, so the grid shows through the dim layer.
            share_view_rl.setBackgroundColor(Color.parseColor("#73000000"))
            layout_disable_toolbar.visibility = View.VISIBLE
            checkAbleToTransferPhotos()
            dialog_layout.visibility = View.VISIBLE
            order_print_btn_wrapper.visibility = View.VISIBLE
            edit_btn_wrapper.visibility = View.GONE
            // With one selection, printing is hidden for a video, and the shared link is shown only
            // when the item has a media source.
            if (DataManager.getListImagePrinter().size == 1) {
                // With one item, printing is hidden for a video and the link option depends on
                // that item alone.
                var imageItem: IndexItem = DataManager.getListImagePrinter()[0] as IndexItem
                if (imageItem.isVideo) {
                    order_print_btn_wrapper.visibility = View.GONE
                }

                shared_link_wrapper.visibility = if (imageItem.mediaSourceId == -1L) {
                    View.GONE
                } else {
                    View.VISIBLE
                }


            } else {

                // With several items, printing is hidden if any of them is a video, and the link
                // option is shown if any of them has a media source.
                showPrint()
                shared_link_wrapper.visibility = View.GONE
                showShareLink()
            }
            // The document tab offers neither printing nor play.
            if (selectedIndexFab == 6) {
                order_print_btn_wrapper.visibility = View.GONE
                play_on_kwilt_btn.visibility = View.GONE
            }

        }

    }

    private fun showPrint() {
        for (imageItem: IndexItem in DataManager.getListImagePrinter()) {
            if (imageItem.isVideo) {
                order_print_btn_wrapper.visibility = View.GONE
                return
            }
        }
    }

    private fun showShareLink() {
        for (imageItem: IndexItem in DataManager.getListImagePrinter()) {
            if (imageItem.mediaSourceId != -1L) {
                shared_link_wrapper.visibility = View.VISIBLE
                return
            }
        }
    }

    /**
     * Besides hiding both dialogs, it stops a document download that is still running for a share.
     */
    override fun cancelDialog() {
        dowloadSubscription?.run { if (!this.isUnsubscribed) this.unsubscribe() }
        share_view_rl.setBackgroundColor(Color.TRANSPARENT)
        layout_disable_toolbar.visibility = View.GONE
        dialog_layout.visibility = View.GONE
        size_dialog_layout.visibility = View.GONE
    }

    fun cancelProgressView() {
        share_view_rl.setBackgroundColor(Color.TRANSPARENT)
        progress_dialog_layout.visibility = View.GONE
    }

    fun share() {
        defaultShareDialog()
    }

    /**
     * On the document tab it shares the files at once. On every other tab it opens the size dialog
     * first, where the small, medium and actual-size buttons start sizeSelectionDialog.
     */
    private fun defaultShareDialog() {
        if (selectedIndexFab == 6) {
            if (DataManager.getListImagePrinter().size > 0) {

                cancelDialog()
                progress_dialog_layout.visibility = View.VISIBLE
                files_processed_label.text = getString(R.string.files_processed)
                file_count.text = getString(R.string.fraction_one, DataManager.getListImagePrinter().size)

                resetSharing()
                // The total is set after resetSharing has zeroed it, so every selected item has to
                // report to loadedMediaCallback before the chooser opens.
                totalMediaShare = DataManager.getListImagePrinter().size

                loop@ for (item in DataManager.getListImagePrinter()) {
                    val url = ShareOperation.url(item.sourceUrl)
                    // An empty share URL ends the whole method. Items after it are not shared, and
                    // the progress dialog stays open.
                    if (TextUtils.isEmpty(url)) {
                        return
                    }
                    // Remote documents are downloaded asynchronously and report back later. Local
                    // files are wrapped at once through the FileProvider authority packageName +
                    // ".share".
                    if (item.mediaSourceId != -1L) {
                        shareSelectedDocument(item.title, url)
                        continue@loop
                    }
                    // Local files are shared through the app's FileProvider
                    loadedMediaCallback(FileProvider.getUriForFile(this, "$packageName.share", File(url.replace("file:/", ""))))
                }


            }
        } else {
            size_dialog_layout.visibility = View.VISIBLE
        }

    }

    /**
     * Zeroes the counters, the collected uris, the error list and ShareOperation's static progress
     * fields before a new run.
     */
    private fun resetSharing() {
        file_conversion_percent.text = getString(R.string.zero_recent)
        totalMediaShare = 0
        loadedMediaShare = 0
        loadAllMediaShare = false
        ShareOperation.total = 0
        ShareOperation.totalFileSize = 0
        ShareOperation.fileDownloadingPercent = 0
        uris.clear()
        fileSharingErrorList.clear()
    }

    private fun clickUploadContainer() {
        // Hands over the latest counts so the transfer screen opens showing the current progress.
        val intent = Intent(this, TransferPhotoActivity::class.java)
        intent.putExtra("transferPhotoMode", TransferPhotoActivity.TransferPhotoMode.TRANSFERRING)
        intent.putExtra("offloadedFiles", offloadedFiles)
        intent.putExtra("totalFiles", totalFiles)
        intent.putExtra("progress", progress.toInt())
        startActivity(intent)
    }

    override val context: Context get() = this

    /**
     * Toggles selection mode. An empty cancel_tv text means it is off, so this call turns it on
     * and shows the cancel string; any other text turns it off. It does nothing while keyView has
     * no items.
     */
    override fun setupUncheck() {
        if (!keyView.items.isEmpty()) {
            val cancel: String = cancel_tv.text.toString()
            val isTitleChange: Boolean = cancel.equals("", ignoreCase = true)
            cancel_tv?.run {
                text = if (isTitleChange) getString(R.string.cancel) else ""
                setCompoundDrawablesWithIntrinsicBounds(if (isTitleChange) 0 else R.drawable.ic_selected_new, 0, 0, 0)

            }
            hideKwiltMenu()
            // The selection list is cleared and the check-printer state toggled on both paths,
            // before the UI is adjusted.
            DataManager.clearListImage()
            DataManager.setCheckPrinter()
            keyView.onResumeData()
            share_dialoge_img.setBackgroundResource(R.drawable.func_options_off)
            if (isTitleChange) {
                // In UPDATE_IMAGE mode this ends the activity instead of entering selection mode.
                if (isUpdateImage) {
                    DataManager.setCheckChoosePrinter(false)
                    finish()
                    return
                }
                if (!isSearchFragment) {
                    share_dialoge_img.visibility = View.GONE
                }
                select_All_tv.visibility = View.GONE
                btn_shoebox_explorer_rl.visibility = View.VISIBLE
                keyView.visibleBottomView()
                dialog_layout.visibility = View.GONE
                share_view_rl.setBackgroundColor(Color.TRANSPARENT)
                handleUICheckup(true)
                txt_title.text = getString(R.string.lbl_select_items)
            } else {
                // When leaving, the toolbar follows whatever check-printer state the toggle above
                // left behind.
                if (DataManager.isCheckPrinter()) {
                    menuItemNavigation?.isVisible = false
                    keyView.hideBottomView()
                    share_dialoge_img.visibility = View.VISIBLE
                    if (txt_title.text.toString().equals("Kwilt", ignoreCase = true)) {
                        handleUIChecked()
                    }
                } else {
                    keyView.visibleBottomView()
                    txt_title.text = sourceName
                    if (txt_title.text.toString().equals("Kwilt", ignoreCase = true)) {
                        cancel_tv.visibility = View.VISIBLE
                    }
                    if (!isSearchFragment) {
                        share_dialoge_img.visibility = View.GONE
                    }
                }
                select_All_tv.visibility = if (DataManager.isCheckPrinter()) View.VISIBLE else View.GONE
                btn_shoebox_explorer_rl.visibility = if (DataManager.isCheckPrinter()) View.GONE else View.VISIBLE
                select_All_tv.text = getString(R.string.lbl_select_all)
                handleUICheckup(false)
                // Tab 7 shows no title.
                txt_title.visibility = if (selectedIndexFab == 7) View.GONE else View.VISIBLE
            }


        }
    }

    /**
     * Switches the toolbar between selection (true) and browsing (false). While searching, the
     * close-search button swaps with the selection controls instead of the filter menu.
     */
    private fun handleUICheckup(isCheckup: Boolean) {
        if (!isSearchFragment) {
            share_dialoge_img.visibility = if (isCheckup) View.VISIBLE else View.GONE
            layout_menu_filter.visibility = if (isCheckup) View.GONE else View.VISIBLE
        } else {
            close_search.visibility = if (isCheckup) View.GONE else View.VISIBLE
        }
        setting.visibility = if (isCheckup) View.GONE else View.VISIBLE
        select_All_tv.visibility = if (isCheckup) View.VISIBLE else View.GONE
        btn_shoebox_explorer_rl.visibility = if (isCheckup) View.GONE else View.VISIBLE
        camera.visibility = if (isCheckup) View.GONE else View.VISIBLE

    }

    private fun comePrinterList() {
        // The printer list opens only when something is selected, with request code
        // REQUEST_CODE_PRINTER, so onActivityResult can refresh the grid afterwards.
        if (DataManager.getListImagePrinter().size > 0) {
            val intent = Intent(this@MainActivity, ListPrinterActivity::class.java)
            intent.putExtra("UPDATE_IMAGE", isUpdateImage)
            startActivityForResult(intent, REQUEST_CODE_PRINTER)
        }

    }

    private fun initDialogOption() {
        findViewById<AppCompatButton>(R.id.button_cancel_dialog_option)
            .setOnClickListener { handleDialogOption(false) }

        // The rename dialog opens and the option sheet closes in the same click.
        findViewById<AppCompatTextView>(R.id.btn_rename).setOnClickListener {
            showDialogRenameFolder()
            handleDialogOption(false)
        }
    }

    /**
     * The option sheet and the bottom buttons are shown as opposites, and the toolbar blocker
     * follows the sheet.
     */
    private fun handleDialogOption(isShow: Boolean) {
        findViewById<RelativeLayout>(R.id.dialog_layout_select_option).visibility =
            if (isShow) View.VISIBLE else View.GONE
        findViewById<RelativeLayout>(R.id.layout_buttons_bottom).visibility =
            if (isShow) View.GONE else View.VISIBLE
        findViewById<FrameLayout>(R.id.layout_disable_toolbar).visibility =
            if (isShow) View.VISIBLE else View.GONE
    }

    /**
     * Builds a new dialog on every call, 300 dp wide, untitled and not cancelable, reusing the
     * add-folder layout with the rename texts.
     */
    private fun showDialogRenameFolder() {
        dialogRenameFolder = Dialog(this)
        dialogRenameFolder.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogRenameFolder.setCancelable(false)
        dialogRenameFolder.setContentView(R.layout.dialog_add_folder)
        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(dialogRenameFolder.window?.attributes)
        layoutParams.width = convertDpToPixel(300f, this).toInt()
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        layoutParams.gravity = Gravity.CENTER
        dialogRenameFolder.window?.attributes = layoutParams
        val btnCancel: Button = dialogRenameFolder.findViewById(com.ixtevio.companion.R.id.btn_cancel)
        val btnRenameFolder: Button = dialogRenameFolder.findViewById(R.id.btn_create)
        val txtTitleDialog: TextView = dialogRenameFolder.findViewById(R.id.txt_title_dialog)
        val edNameFolder: EditText = dialogRenameFolder.findViewById(R.id.ed_name_folder)
        txtTitleDialog.text = resources.getString(R.string.title_rename_folder)
        btnRenameFolder.text = resources.getString(R.string.rename)
        btnCancel.setOnClickListener { dialogRenameFolder.dismiss() }
        btnRenameFolder.setOnClickListener { }
        dialogRenameFolder.show()
    }

    override fun onGroupSelected(indexItem: IndexItem, view: View) {
        // Ignored while select-all is visible, that is during selection mode.
        if (findViewById<KwiltTextView>(R.id.select_All_tv).visibility != View.VISIBLE) {
            hideKwiltMenu()

            val mediaSourceById =
                RemoteDataSource.getInstance().getMediaSourceById(indexItem.mediaSourceId)
            // An offline source shows a message instead of opening the group.
            if (mediaSourceById?.state == MediaSourceState.Offline) {
                AlertDialog.Builder(this).setMessage(getString(R.string.shoebox_is_offline))
                    .setPositiveButton(getString(R.string.OK), null).setCancelable(true).show()
            } else {
                val intent = Intent(this, SubGroupNewActivity::class.java)
                intent.putExtra("UPDATE_IMAGE", isUpdateImage)
                intent.putExtra("ROOT_TTILE", findViewById<TextView>(R.id.txt_title).text.toString())
                intent.putExtra("HINT_TITLE", indexItem.queryParameters.title)
                // The carousel list and position go along, so the sub-group screen can return them
                // under LIST_MENU.
                intent.putExtra("LIST_MENU", imageItems as Serializable?)
                intent.putExtra("CURRENT_POSITION", currentPosition)
                intent.putExtra("groupingType", indexItem.queryParameters as Parcelable?)
                // The shoebox travels as an extra only when the current source is titled "Media
                // Sources".
                if (mediaSourceById != null && sourceName == "Media Sources") {
                    intent.putExtra(
                        "MEDIA_SOURCE_SHOEBOX", mediaSourceById as Serializable
                    )
                }
                // Request code 100 in sharing mode lets onActivityResult pass a SHARE_IMAGE result
                // straight back to this activity's caller.
                if (LifecycleEventManager.getInstance().isSharing) {
                    startActivityForResult(intent, 100)

                } else {
                    startActivityForResult(intent, REQUEST_CODE_FILTER)
                }

            }
        }

    }

    /**
     * Both branches read the same printer id, and mPrinterLive is false, so the TEST environment
     * is used.
     */
    private fun configureSDK(): KiteSDK? {
        val printerId: String
        val environment: KiteSDK.IEnvironment
        if (mPrinterLive) {
            printerId = resources.getString(R.string.id_printer)
            environment = KiteSDK.DefaultEnvironment.LIVE
        } else {
            printerId = resources.getString(R.string.id_printer)
            environment = KiteSDK.DefaultEnvironment.TEST
        }
        return KiteSDK.getInstance(this, printerId, environment)
    }

    /**
     * The assets are kept in DataManager before shopping starts. onActivityResult compares their
     * count with the selection later.
     */
    private fun fullJourney(assetList: ArrayList<Asset>) {
        val sdk = configureSDK()
        if (sdk != null) {
            DataManager.addAllOldAsset(assetList)

            sdk.setCustomiser(MySDKCustomiser::class.java)

            sdk.startShopping(this, assetList)
        }
    }

    /**
     * Each banner type opens its own screen. TIMELINE and LOCATION open the sub-group screen in
     * the same way as onGroupSelected, with root parameters built for the banner.
     */
    override fun onBannerSelected(filterType: Int, geocodeLocation: GeocodeLocation) {
        when (filterType) {
            FilterType.TIMELINE -> {
                val intent = Intent(this, SubGroupNewActivity::class.java)
                intent.putExtra("UPDATE_IMAGE", isUpdateImage)
                intent.putExtra("ROOT_TTILE", findViewById<TextView>(R.id.txt_title).text.toString())
                intent.putExtra("HINT_TITLE", QueryParameters.buildRootParametersForFilterType(FilterType.BANNER_TIMELINE).title)
                intent.putExtra("LIST_MENU", imageItems as Serializable?)
                intent.putExtra("CURRENT_POSITION", currentPosition)
                intent.putExtra("groupingType", QueryParameters.buildRootParametersForFilterType(FilterType.BANNER_TIMELINE) as Parcelable?)
                if (LifecycleEventManager.getInstance().isSharing) {
                    startActivityForResult(intent, 100)
                } else {
                    startActivityForResult(intent, REQUEST_CODE_FILTER)
                }
            }
            FilterType.MOSAIC -> {

                // Adding a source needs a login, so a logged-out user only gets a message.
                if (SessionManager.getInstance().isLoggedOut) {
                    Helper.showMessageDialog(this, resources.getString(R.string.app_name), resources.getString(R.string.login_before_add_photo_source),
                        getString(R.string.ok), null, null, null)
                } else {
                    updateAddSource()
                    val intent = Intent(this, PhotoStreamFilterActivity::class.java)
                    intent.putExtra("ADD_SOURCE", true)
                    startActivityForResult(intent, REQUEST_CODE_ADD_SOURCE)
                }
            }
            FilterType.LOCATION -> {
                val intent = Intent(this, SubGroupNewActivity::class.java)
                intent.putExtra("UPDATE_IMAGE", isUpdateImage)
                intent.putExtra("ROOT_TTILE", findViewById<TextView>(R.id.txt_title).text.toString())
                intent.putExtra("HINT_TITLE", GetLocationIndexItems.buildBannerQueryParameters(geocodeLocation).title)
                intent.putExtra("LIST_MENU", imageItems as Serializable?)
                intent.putExtra("CURRENT_POSITION", currentPosition)
                intent.putExtra(
                    "groupingType",
                    GetLocationIndexItems.buildBannerQueryParameters(geocodeLocation) as Parcelable?
                )
                if (LifecycleEventManager.getInstance().isSharing) {
                    startActivityForResult(intent, 100)

                } else {
                    startActivityForResult(intent, REQUEST_CODE_FILTER)
                }            }
            // The print banner starts shopping with an empty asset list.
            FilterType.BANNER_MOSAIC_PRINTER ->{
                    BannerConfigs.clickOnBanner(applicationContext)
                    fullJourney(arrayListOf<Asset>())
                }

        }
    }

    private fun updateAddSource() {
        // The result of the store call is ignored: all three callbacks are empty.
        StoreUserPreferences().executeAddSource(this, false)
            .subscribe({ }, { }, { })
    }

    override fun onCheck(indexItem: IndexItem) {
        addNumberImagePrinter()
    }

    /**
     * Index 7 opens search and keeps selectedIndexFab; any other index becomes the current tab.
     * Example: index 3 sets selectedIndexFab to 3 and hides the cancel button, since only 7, 1, 4,
     * 5 and 6 show it.
     */
    override fun onSourceSelected(name: String, index: Int) {
        sourceName = name
        findViewById<KwiltTextView>(R.id.select_All_tv).text = getString(R.string.lbl_select_all)
        when (index) {
            7 -> isSearchFragment = true
            else -> selectedIndexFab = index
        }
        findViewById<TextView>(R.id.txt_title).text = name
        currentIndex = index
        // The upload indicator is shown only when the title equals the literal "Kwilt" outside
        // search and the offload service is running. Otherwise the indicator and the selection
        // controls are hidden.
        if(findViewById<TextView>(R.id.txt_title).text.toString().equals("Kwilt",true) && !isSearchFragment){
                if (isServiceRunning(
                        this,
                        NewOffloadPhotosService::class.java
                    )
                ) {
                    findViewById<RelativeLayout>(R.id.imageUploadingRelativeLL).visibility =
                        View.VISIBLE
                }

        }else{
            findViewById<RelativeLayout>(R.id.imageUploadingRelativeLL).visibility =
                View.GONE
            findViewById<KwiltTextView>(R.id.select_All_tv).visibility =
                View.GONE
            findViewById<ImageView>(R.id.share_dialoge_img).visibility =
                View.GONE

        }

        findViewById<KwiltTextView>(R.id.cancel_tv).visibility =
            if (index == 7 || index == 1 || index == 4 || index == 5|| index == 6) View.VISIBLE else View.GONE
        if (index != 7) {
            Helper.hideKeyBorad(this@MainActivity, findViewById<KwiltWidgetView>(R.id.keyView))
        }
        // Selecting search again with a saved query sends it again. The cache is cleared first
        // when the query differs from the current key, ignoring case.
        if (mTabSelected == index && index == 7 && query.isNotEmpty()) {
            if (DataManager.searchKeySubject.value != null && !DataManager.searchKeySubject.value.equals(query, true)) {
                GetSearchIndexItems.getInstance().clearCache()
            }
            DataManager.searchKeySubject.onNext(query)
        }
        // mTabSelected changes only after the check above, which needs the previous tab.
        mTabSelected = index
        findViewById<KwiltWidgetView>(R.id.keyView).updateData(index)
    }

    private fun setRxSearchItemIndex(editText: EditText) {
            // Only IME_ACTION_DONE starts a search; every other action returns false so the
            // default handling runs.
            editText.setOnEditorActionListener { v, actionId, event ->
                return@setOnEditorActionListener when (actionId) {
                    EditorInfo.IME_ACTION_DONE -> {
                        setContactSearch(editText.text.toString())
                        true
                    }
                    else -> {

                        false
                    }
                }
            }
    }

    /**
     * The drawables show the clear icon only when there is text. The cache is dropped when the
     * query differs from the current key, ignoring case; for example "Beach" after "beach" keeps
     * the cache.
     */
    private fun setContactSearch(query: String) {
        this.query = query
        if (query.isEmpty()) {
            findViewById<EditText>(R.id.search).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_gray_24dp, 0, 0, 0)
        } else {
            findViewById<EditText>(R.id.search).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_white_24dp, 0, R.drawable.ic_cancel_white_24dp, 0)
        }

        if (DataManager.searchKeySubject.value != null && !query.equals(DataManager.searchKeySubject.value, ignoreCase = true))
            GetSearchIndexItems.getInstance().clearCache()

        DataManager.isDoSearchManual = true
        DataManager.searchKeySubject.onNext(query)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // In UPDATE_IMAGE mode any result ends the activity. RESULT_OK is set only when more items
        // are selected than the assets stored by fullJourney.
        if (isUpdateImage && DataManager.isUpdateImage) {
            DataManager.setCheckChoosePrinter(false)
            if (DataManager.getListImagePrinter().size > DataManager.getListAsset().size) {
                setResult(Activity.RESULT_OK)
            }
            finish()
            return
        }

        // A successful transfer result is passed on to this activity's caller with
        // deletePhotoTransfer set.
        if ((requestCode == TRANSFER_PHOTO_REQUEST_CODE) && (resultCode == Activity.RESULT_OK)) {
            val intent = Intent()
            intent.putExtra("deletePhotoTransfer", true)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
        if (100 == requestCode) {
            // A cancelled sub-group screen still sends back its filter index, so keyView shows the
            // tab the user ended on.
            if ((resultCode == RESULT_CANCELED) && (data != null)) {
                findViewById<KwiltWidgetView>(R.id.keyView).setCurrentFilter(data.getIntExtra("filterIndex", 0))
            }
            if ((resultCode == RESULT_OK) && (data != null) && data.getBooleanExtra("SHARE_IMAGE", false)) {
                setResult(Activity.RESULT_OK, data)
                finish()
            }
        } else if ((REQUEST_CODE_ADD_SOURCE == requestCode)) {
            // After adding a source the drawer opens again.
            val drawer: DrawerLayout? = findViewById(R.id.drawer_layout)
            drawer?.openDrawer(GravityCompat.END)
        } else if (REQUEST_CODE_FILTER == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                var filterNumber: Int = 0
                if (data != null) {
                    var hasPosition = data.getBooleanExtra("positionimage", false)
                    if (hasPosition) {
                        val selectPosition = data.getIntExtra("selectedPosition", 0)
                        val currentPosition = data.getIntExtra("currentPosition", 0)
                        findViewById<KwiltWidgetView>(R.id.keyView).onActivityReenter(selectPosition, currentPosition)
                    }
                    filterNumber = data.getIntExtra("filterIndex", 0)
                }

                // A returned filter 7 reopens search. Any other index rebuilds the carousel from
                // the returned LIST_MENU and selects that page.
                if (filterNumber == 7)
                    openSearch(true)
                else if (data != null && data.getParcelableArrayListExtra<CarouselPicker.DrawableItem?>("LIST_MENU") != null) {
                    imageItems = data.getParcelableArrayListExtra<CarouselPicker.DrawableItem>("LIST_MENU") as ArrayList<CarouselPicker.DrawableItem>
                    imageAdapter = CarouselPicker.CarouselViewAdapter(this, imageItems, 0)
                    findViewById<CarouselPicker>(R.id.imageCarousel).adapter = imageAdapter
                    findViewById<CarouselPicker>(R.id.imageCarousel).currentItem = filterNumber
                    imageAdapter.notifyDataSetChanged()
                }

                if (filterNumber >= 0)
                    findViewById<KwiltWidgetView>(R.id.keyView).setCurrentFilter(filterNumber)

                findViewById<KwiltWidgetView>(R.id.keyView).onResumeData()

                if (DataManager.isCheckPrinter()) {
                    addNumberImagePrinter()
                }
                val menuHomeItem = menuItemNavigation
                menuHomeItem?.isVisible = false
            }
        } else if (REQUEST_CODE_PRINTER == requestCode) {
            // A printer result always redraws the grid. It reloads the data only when
            // deletePhotoTransfer is set.
            findViewById<KwiltWidgetView>(R.id.keyView).notifyDataSetChanged()
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.getBooleanExtra("deletePhotoTransfer", false)) {
                    findViewById<KwiltWidgetView>(R.id.keyView).onResumeData()
                }
                addNumberImagePrinter()
            }
        }

        if (resultCode == RESULT_OK && requestCode == CAPTURE_MEDIA) {
            // The camera returns a file path under the extra
            // "io.memfis19.annca.camera_video_file_path", and moveFile copies that file into
            // DCIM/Camera.
            val filePath = data?.getStringExtra("io.memfis19.annca.camera_video_file_path") ?: ""
            moveFile(filePath)
        }
    }

    /**
     * Writes the last known position into the photo's EXIF data as degrees, minutes and
     * thousandths of seconds, then scans the file. Example: latitude 37.5 gives deg 37, min 30,
     * sec 0.0, written as "37/1,30/1,0.0/1000" with reference N.
     */
    private fun saveExifData(filePath: String) {

        val latitude = currentLatitude
        val longitude = currentLongitude
        try {
            val exif = ExifInterface(filePath)

            // Set GPS latitude; its sign is carried by the reference tag
            val absLatitude = Math.abs(latitude)
            var deg = Math.floor(absLatitude).toInt()
            var min = Math.floor((absLatitude - deg) * 60).toInt()
            var sec = (absLatitude - (deg + min / 60.0)) * 3600000

            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "$deg/1,$min/1,$sec/1000")

            // Set GPS longitude; its sign is carried by the reference tag
            val absLongitude = Math.abs(longitude)
            deg = Math.floor(absLongitude).toInt()
            min = Math.floor((absLongitude - deg) * 60).toInt()
            sec = (absLongitude - (deg + min / 60.0)) * 3600000
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "$deg/1,$min/1,$sec/1000")

            // Set GPS latitude reference (N/S)
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, if (latitude > 0) "N" else "S")

            // Set GPS longitude reference (E/W)
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, if (longitude > 0) "E" else "W")
            exif.saveAttributes()

            scanPhoto(filePath)
        } catch (e: IOException) {
            Timber.e(e)
        }

    }

    /**
     * Every call replaces msConn. The scan starts once the connection is up and disconnects when
     * the scan completes.
     */
    private fun scanPhoto(imageFileName: String) {
        msConn = MediaScannerConnection(this, object : MediaScannerConnection.MediaScannerConnectionClient {
            override fun onMediaScannerConnected() {
                msConn?.scanFile(imageFileName, null)
                Timber.d("connection established")
            }

            override fun onScanCompleted(path: String, uri: Uri) {
                msConn?.disconnect()
            }
        })
        msConn?.connect()
    }

    /**
     * Writes the selection count into the title, the badge and the options icon, and resets the
     * select-all label. Example: 1 item uses the singular string with "1", 3 use the plural with
     * "3", and 0 shows the select-items prompt.
     */
    private fun addNumberImagePrinter() {
        val isSelect = DataManager.getListImagePrinter().size > 0
        if (isSelect) {
            findViewById<TextView>(R.id.txt_title).text = if (DataManager.getListImagePrinter().size == 1)
                getString(R.string.selected_item_transfer, "1")
            else
                getString(R.string.selected_items_transfer, DataManager.getListImagePrinter().size.toString())
        } else {
            findViewById<TextView>(R.id.txt_title).visibility = View.VISIBLE
            findViewById<TextView>(R.id.txt_title).text = getString(R.string.lbl_select_items)
        }
        findViewById<RelativeLayout>(R.id.ll_number_image).visibility = if (isSelect) View.VISIBLE else View.GONE
        findViewById<ImageView>(R.id.share_dialoge_img).setBackgroundResource(if (isSelect) R.drawable.func_options_on else R.drawable.func_options_off)
        findViewById<BadgeView>(R.id.txt_number_image).text = DataManager.getListImagePrinter().size.toString()
        findViewById<KwiltTextView>(R.id.select_All_tv).text = getString(R.string.lbl_select_all)
    }

    @SuppressLint("BackPress")
    public override fun onBackPressed() {
        // Back closes the innermost open layer first, in this order: the device list fragment, the
        // drawer, selection mode, the option sheet, the top sheet and the loading overlay. Only
        // when none is open does the activity handle back.
        val fm = supportFragmentManager
        val mPrinterFragment = fm.findFragmentByTag("DeviceListFragment")
        if (mPrinterFragment != null) {
            fm.beginTransaction().remove(mPrinterFragment).commit()
        } else if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.END)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
        } else if (findViewById<KwiltTextView>(R.id.cancel_tv).text.toString().equals("Cancel", ignoreCase = true)) {
            setupUncheck()
        } else if (findViewById<RelativeLayout>(R.id.dialog_layout_select_option).visibility == View.VISIBLE) {
            handleDialogOption(false)
        } else if (topSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
            topSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        } else {
            if (findViewById<RelativeLayout>(R.id.loading_overlay).visibility == View.VISIBLE) {
                findViewById<RelativeLayout>(R.id.loading_overlay).visibility = View.GONE
            } else {
                super.onBackPressed()
            }
        }
    }

    /**
     * Clearing the search also empties the selection and turns the check-printer state off, so no
     * selection outlives its results.
     */
    fun clearSearch() {
        findViewById<ImageView>(R.id.share_dialoge_img).visibility = View.GONE
        DataManager.setCheckPrinter(false)
        DataManager.clearListImage()
        findViewById<EditText>(R.id.search).setText("")
    }

    private fun playOnKwiltClick() {
        // The device list is added under the tag "DeviceListFragment", which onBackPressed looks
        // up to remove it.
        cancelDialog()
        supportFragmentManager.beginTransaction()
                .add(com.ixtevio.companion.R.id.root_layout, DeviceListFragment(), "DeviceListFragment").commit()
    }

    override fun colorSchemeEvent(event: ColorSchemeEvent) {
        super.colorSchemeEvent(event)
        findViewById<KwiltWidgetView>(R.id.keyView).updateColorScheme()
    }

    override fun onAddPhotoSourceClicked() {
        // Without read permission it asks for it with code 255, and onRequestPermissionsResult
        // handles the answer; otherwise it opens the filter screen.
        if (ContextCompat.checkSelfPermission(this@MainActivity,
                        Manifest.permission.READ_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Android M Permission check
            ActivityCompat.requestPermissions(this@MainActivity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                    255)

            ActivityCompat.shouldShowRequestPermissionRationale(this@MainActivity,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
        } else {
            startActivity(Intent(this@MainActivity, PhotoStreamFilterActivity::class.java))
        }
    }

    /**
     * Scales so that the shorter side becomes 400 pixels. Example: 800x600 becomes 533x400 and
     * 300x500 becomes 400x666. The input is recycled when a new bitmap comes back, and any
     * exception returns null.
     */
    private fun scaleImage(bitmap: Bitmap?): Bitmap? {
        try {
            if (bitmap == null) return null

            val length = 400
            val bitmapWidth = bitmap.width
            val bitmapHeight = bitmap.height
            var scaleWidth = bitmapWidth
            var scaleHeight = bitmapHeight

            //if width or height is 400, the original bitmap is kept
            //otherwise the shorter side is scaled to 400, keeping the aspect ratio
            if (bitmapWidth != length && bitmapHeight != length) {
                if (bitmapWidth > bitmapHeight) {
                    scaleWidth = length * bitmapWidth / bitmapHeight
                    scaleHeight = length
                } else {
                    scaleHeight = length * bitmapHeight / bitmapWidth
                    scaleWidth = length
                }

                val scaleBitmap = Bitmap.createScaledBitmap(bitmap, scaleWidth, scaleHeight, true)
                // The input is recycled only when createScaledBitmap returned a different object.
                if (bitmap != scaleBitmap) {
                    bitmap.recycle()
                }
                return scaleBitmap
            }

        } catch (ex: Exception) {
            return null
        }

        return bitmap
    }

    /**
     * Decodes a file so that its shorter side becomes 400. Only the bounds are read first. Large
     * images use inSampleSize to save memory before the exact scale, and a file with one side
     * exactly 400 is decoded as it is.
     */
    private fun scaleImage(file: File): Bitmap? {
        try {
            // Part 1: Decode image bounds
            var b: Bitmap? = null
            var f = file

            val o = BitmapFactory.Options()
            var outWidth: Int
            var outHeight: Int
            FileInputStream(f).use {
                o.inJustDecodeBounds = true

                BitmapFactory.decodeStream(it, null, o)
            }

            outHeight = o.outHeight;
            outWidth = o.outWidth;
            if ((outHeight == 400) || (outWidth == 400)) {
                val o2 = BitmapFactory.Options()
                o2.inSampleSize = 1
                return FileInputStream(f).use { BitmapFactory.decodeStream(it, null, o2) }
            }
            // Part 2: Scale image
            var RequiredHeight: Int
            var RequiredWidth: Int

            // Compute target size so that the shorter side becomes 400
            if (outWidth > outHeight) {
                // Example: 4000x3000 gives a target of 533x400, and 3000x4000 gives 400x533.
                RequiredWidth = outWidth * 400 / outHeight
                RequiredHeight = 400
            } else {
                RequiredHeight = outHeight * 400 / outWidth
                RequiredWidth = 400
            }

            // Subsampling applies only when both sides are at least 800, since a side from 400 to
            // 799 divided by 400 is 1. Example: for 4000x3000 the scale is max(4000/533, 3000/400)
            // = 7.
            if (outHeight >= 400 && outWidth >= 400 && (outHeight / 400 != 1) && (outWidth / 400 != 1)) {
                FileInputStream(f).use {
                    BitmapFactory.Options().apply {
                        val scale = Math.max(outWidth / RequiredWidth, outHeight / RequiredHeight)
                        inSampleSize = scale

                        val b2 = BitmapFactory.decodeStream(it, null, this)!!
                        b = Bitmap.createScaledBitmap(b2, RequiredWidth, RequiredHeight, true)
                        if (b != b2) {
                            b2.recycle()
                        }
                    }
                }
            } else {
                // Smaller images, such as 600x500, are decoded in full and then scaled, here to
                // 480x400.
                val o2 = BitmapFactory.Options()
                o2.inSampleSize = 1
                var b2 = FileInputStream(f).use { BitmapFactory.decodeStream(it, null, o2) }
                b = Bitmap.createScaledBitmap(b2!!, RequiredWidth, RequiredHeight, true)
            }
            return b
        } catch (e: Exception) {
            Timber.e(e, "scaleImage():  Caught exception")
            return null
        }
    }

    /**
     * Saves one remote item on an io thread in the size chosen by selectionType and then reports
     * its uri to loadedMediaCallback. A failure records the title and reports null, so the item
     * still counts toward the total.
     */
    private fun shareSelectedImage(name: String, sourceUrl: String, isVideo: Boolean, mimeType: String, selectionType: Int) {
        Observable.create<Uri>({ emitter: Emitter<Uri> ->
            val displayName = String.format("kwilt_shared_image%s.jpg", Date().time)
            val imageToShare = ShareOperation.saveImageFile(this, displayName, sourceUrl, null, isVideo, mimeType, selectionType,
                    findViewById<AppCompatTextView>(R.id.file_conversion_percent))
            imageToShare?.let { emitter.onNext(imageToShare) }
        }, Emitter.BackpressureMode.BUFFER)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            loadedMediaCallback(it)
                        },
                        {
                            fileSharingErrorList.add(name)
                            Timber.e(it, "shareSelectedImage():  Exception caught")
                            loadedMediaCallback(null)
                        }
                )
    }

    /**
     * Downloads one remote document for sharing. doOnError records the name and onErrorReturn
     * turns the failure into null, so loadedMediaCallback counts the item either way. The
     * subscription is kept so that cancelDialog can stop it.
     */
    private fun shareSelectedDocument(itemNm: String, uri: String) {
        dowloadSubscription = Observable.create<Uri>({ emitter: Emitter<Uri> ->
            val imageToShare = ShareOperation.saveDocumentFiles(this, itemNm, uri,
                    findViewById<AppCompatTextView>(R.id.file_conversion_percent))
            imageToShare?.let { emitter.onNext(imageToShare) }
        }, Emitter.BackpressureMode.BUFFER)
                .doOnError {
                    fileSharingErrorList.add(itemNm)
                }
                .onErrorReturn { null }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            loadedMediaCallback(it)
                        }
                )
    }

    private fun showSharingErrorDialog() {
        runOnUiThread {
            // The dialog is not shown again while it is open. The message lists each failed title
            // on its own line after the heading string.
            if (!errorDialog.isShowing) {
                if (fileSharingErrorList.isNotEmpty()) {
                    val sb = java.lang.StringBuilder()
                    sb.append(getString(R.string.problem_when_share_list_file)).append("\n")
                    fileSharingErrorList.forEach {
                        sb.append("- $it").append('\n')
                    }
                    errorDialog.setMessage(sb)
                }
                errorDialog.show()
            }
        }
    }

    /**
     * Counts one finished item, with a uri or with null for a failure. When the last item arrives
     * and the progress dialog is still open, it shows the error dialog or opens the chooser.
     * Example: 3 items with 1 failure give uris 2 and an error list of 1, so the error dialog
     * appears.
     */
    internal fun loadedMediaCallback(uri: Uri?) {
        runOnUiThread {
            uri?.let { uris.add(uri) }

            findViewById<AppCompatTextView>(R.id.file_count).text =
                    getString(R.string.delimiter, uris.size, DataManager.getListImagePrinter().size)

            // Null results increase the counter too, so a failed item cannot stall the run.
            loadedMediaShare++
            if (loadedMediaShare == totalMediaShare) {
                // The check on visibility lets a run that was cancelled in the meantime end
                // without opening a chooser.
                if (findViewById<RelativeLayout>(R.id.progress_dialog_layout).visibility == View.VISIBLE) {
                    findViewById<RelativeLayout>(R.id.progress_dialog_layout).visibility = View.GONE
                    if (fileSharingErrorList.isNotEmpty()) {
                        showSharingErrorDialog()
                    } else {
                        shareFile()
                    }
                }
            }
        }
    }

    private fun shareFile() {
        if (uris.isNotEmpty()) {
            val intent: Intent
            // Several uris use ACTION_SEND_MULTIPLE with a list; one uri uses ACTION_SEND. Read
            // permission is granted to the chooser's target.
            if (uris.size > 1) {
                intent = Intent(Intent.ACTION_SEND_MULTIPLE)
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            } else {
                intent = Intent(Intent.ACTION_SEND)
                intent.putExtra(Intent.EXTRA_STREAM, uris[0])
            }

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.type = "*/*"
            startActivity(Intent.createChooser(intent, null))
        }
    }

    /**
     * Decides which actions the dialog offers. Transfer needs a shoebox and every selected item to
     * have a local "file:/" thumbnail in Realm. Save to device needs a shoebox and none of them to
     * have one. Example: 3 selected with 2 local shows neither.
     */
    private fun checkAbleToTransferPhotos() {
        shoeboxes.clear()

        RemoteDataSync.getInstance().getStorageDevice().forEach {
            val mediaSourceTemp = RemoteDataSource.getInstance().getMediaSourceById(it)
            mediaSourceTemp?.let {
                if (it.isShoebox == true) {
                    shoeboxes.add(it)
                }
            }
        }

        val realm = Realm.getInstance(Realm.getDefaultConfiguration())
        val numFilesSynced = if (DataManager.getListImagePrinter().size > 0) {
            val items = DataManager.getListImagePrinter().filter { item ->
                realm.where(IndexItem::class.java).`in`("id", arrayOf(item.id)).findFirst()?.let {
                    val thumbUrl = ShareOperation.url(it.thumbnailUrl) ?: return@let false
                    if (thumbUrl.equals("") || !thumbUrl.startsWith("file:/")) {
                        return@let false
                    }

                    // Copy the stored urls onto the selected item
                    item.sourceUrl = it.sourceUrl
                    item.thumbnailUrl = it.thumbnailUrl
                    return@let true
                } ?: false
            }
            items.size
        } else 0

        // The Realm instance opened above is closed once the count is known.
        realm.close()
        val isAbleToTransferFile = if (shoeboxes.size > 0 && numFilesSynced > 0 &&
                (numFilesSynced == DataManager.getListImagePrinter().size)) {
            true
        } else {
            false
        }

        findViewById<LinearLayout>(R.id.transfer_btn_wrapper).visibility = if (isAbleToTransferFile) View.VISIBLE else View.GONE

        val isSaveDevice = shoeboxes.size > 0 && numFilesSynced == 0
        findViewById<LinearLayout>(R.id.save_device_btn_wrapper).visibility = if (isSaveDevice) View.VISIBLE else View.GONE
    }

    override fun removeIndexItem(item: IndexItem) {
        // Pushes the item to KwiltView's shared removal stream so the grid can drop it.
        KwiltView.itemToRemove.onNext(item)
    }

    private fun transferPhotos() {
        cancelDialog()
        // A second transfer is refused while the service is running; otherwise the copy choice
        // dialog opens.
        if (isServiceRunning(this, NewOffloadPhotosService::class.java)) {
            AlertDialog.Builder(this)
                    .setMessage(R.string.already_transfer_progress)
                    .setPositiveButton(R.string.done, DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
                    .setCancelable(true)
                    .show()
        } else {
            findViewById<RelativeLayout>(R.id.dialog_layout_select_copy).visibility = View.VISIBLE
        }
    }

   private fun handleDialogCopy() {

        findViewById<AppCompatTextView>(R.id.btn_transfer_custom).setOnClickListener {
            findViewById<RelativeLayout>(R.id.dialog_layout_select_copy).visibility = View.GONE // hide dialog
            browseMyShoebox()
        }

        // btn_transfer_default
        findViewById<AppCompatTextView>(R.id.btn_transfer_default).setOnClickListener {
            findViewById<RelativeLayout>(R.id.dialog_layout_select_copy).visibility = View.GONE
            // On mobile data, a transfer is refused unless the preferences allow cellular data.
            if (ConnectivityChecker.isConnectedMobile(this) && transferPreferences?.isUseCellularData == false) {
                val msgTransfer = getString(R.string.msg_transfer_choice_cellular)
                showMessageDialog(msgTransfer, this)
                return@setOnClickListener
            }
            // A transfer needs preferences with at least one of photos, videos or other files
            // enabled.
            if (transferPreferences == null || (!transferPreferences!!.isOffloadPhotos && !transferPreferences!!.isOffloadVideos
                            && !transferPreferences!!.isOffloadOthers)) {
                val msgTransfer = getString(R.string.msg_transfer_choices_dialog)
                showMessageDialog(msgTransfer, this)
                return@setOnClickListener
            }
            // Passes null so that the service uses the current selection. A false result means no
            // matching shoebox or no upload directory, which is reported as a missing destination.
            inTransfer = transfer(null, transferPreferences!!, false)
            if (inTransfer) {
                val intent = Intent(this, TransferPhotoActivity::class.java)
                intent.putExtra("transferPhotoMode", TransferPhotoActivity.TransferPhotoMode.TRANSFERRING)
                startActivity(intent)
            } else {
                val msgTransfer = getString(R.string.msg_transfer_choice_destination)
                showMessageDialog(msgTransfer, this)
            }
        }

        // btn_cancel_transfer
        findViewById<AppCompatButton>(R.id.btn_cancel_transfer).setOnClickListener {
            findViewById<RelativeLayout>(R.id.dialog_layout_select_copy).visibility = View.GONE // hide dialog
        }
    }

    /**
     * Opens the destination picker when a storage device is known, otherwise the product page
     */
    private fun browseMyShoebox() {
        val sourceCount = RemoteDataSync.getInstance().storageDeviceCount
        if (sourceCount > 0) {
            startActivity(Intent(this, SelectDestinationActivity::class.java))
        } else {
            val i = Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://www.store.example/product/storage-box/"))
            startActivity(i)
        }
        // The slide animation applies to either screen that was just started.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    //Get one or multiple images for Printer
    private fun printerImage() {
        if (DataManager.getListImagePrinter().isNotEmpty()) {
            val listAsset = ArrayList<Asset>()
            for (indexItem in DataManager.getListImagePrinter()) {

                val url = ShareOperation.url(indexItem.thumbnailUrl)
                // An empty url ends the method before shopping starts and before the dialog is
                // hidden.
                if (TextUtils.isEmpty(url)) {
                    return
                }
                if (!url.startsWith("https://") && !url.startsWith("http://") ) {
                    //The case the file is not a remote one
                    listAsset.add(Asset(url.replace("file:/", "")))
                } else {
                    //The case the file is remote
                    val urlNew: URL
                    try {
                        urlNew = URL(url)
                        listAsset.add(Asset(urlNew, Asset.MIMEType.JPEG))
                    } catch (e: MalformedURLException) {
                        Timber.w(e, "printerImage():  MalformedURLException Exception caught")
                    }
                }
            }

            BannerConfigs.clickOnBanner(applicationContext)
            fullJourney(listAsset)

        }

        // Final action on the printer action
        findViewById<RelativeLayout>(R.id.dialog_layout).visibility = View.GONE
        // Passing true keeps the title visible after the selection is cleared.
        removeSelection(true)
    }

    private fun selectAllItem() {
        // Select-all works only while the title equals the literal "Kwilt" or "Search", or
        // contains "Items".
        if (findViewById<TextView>(R.id.txt_title).text.toString().equals("Kwilt", true) || findViewById<TextView>(R.id.txt_title).text.toString().equals("Search", true) || findViewById<TextView>(R.id.txt_title).text.toString().contains("Items")) {
            // The broadcast carries the current label and tab, so each receiver knows whether to
            // select or deselect everything.
            val intent1 = Intent("com.hmkcode.android.USER_ACTION")
            intent1.putExtra("selection_Text", findViewById<KwiltTextView>(R.id.select_All_tv).text.toString())
            intent1.putExtra("index", currentIndex)
            sendBroadcast(intent1)


            val selectedText = findViewById<KwiltTextView>(R.id.select_All_tv).text.toString().trim { it <= ' ' }
            if (selectedText.equals(getString(R.string.lbl_select_all), ignoreCase = true)) {
                findViewById<KwiltTextView>(R.id.select_All_tv).text = getString(R.string.lbl_deselect_all)
                findViewById<ImageView>(R.id.share_dialoge_img).setBackgroundResource(R.drawable.func_options_on)
            } else {
                findViewById<KwiltTextView>(R.id.select_All_tv).text = getString(R.string.lbl_select_all)
                findViewById<ImageView>(R.id.share_dialoge_img).setBackgroundResource(R.drawable.func_options_off)
            }

            // The title is refreshed 500 ms later, once the receivers have had time to change the
            // printer list.
            handler.postDelayed(mRunnable, 500)
        }
    }

    override fun isCurrent(filterType: Int): Boolean {
        // keyView asks through this whether a filter type is the current tab.
        return mTabSelected == filterType
    }

    /**
     * The three size buttons map to sizeSelectionDialog's criteria: small is 1, medium is 2 and
     * actual size is 0. Each resets the percent label first.
     */
    private fun smallDialog() {
        findViewById<AppCompatTextView>(R.id.file_conversion_percent).text = getString(R.string.zero_recent)
        sizeSelectionDialog(1)
    }

    private fun mediumDialog() {
        findViewById<AppCompatTextView>(R.id.file_conversion_percent).text = getString(R.string.zero_recent)
        sizeSelectionDialog(2)

    }

    private fun actualDialog() {
        findViewById<AppCompatTextView>(R.id.file_conversion_percent).text = getString(R.string.zero_recent)
        sizeSelectionDialog(0)
    }

    /**
     * Only remote items go into the link. Local items set hasLocal, so the result dialog can warn
     * that they were left out. Failures are logged and hide the loading overlay without a dialog.
     */
    private fun createSharedLink() {
        if (DataManager.getListImagePrinter().isEmpty()) {
            return
        }
        cancelDialog()
        loading(true)
        hasLocal = false
        val listIndexItem = ArrayList<IndexItem>(1)
        for (item in DataManager.getListImagePrinter()) {
            if (item.mediaSourceId != -1L) {
                listIndexItem.add(item)
            } else {
                hasLocal = true
            }
        }
        CreateSharedLink().create(listIndexItem).
                subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe({ t ->
                    loading(false)
                    if (t.isSuccess) {
                        Timber.d("CreateSharedLink url: %s", t.url)
                        showSharedLinkResultDialog(t.url, hasLocal)
                    }
                }, { t ->
                    loading(false)
                    Timber.d(t, "createSharedLink():  Exception caught")
                })
    }

    /**
     * The dialog cannot be cancelled by touching outside it. Only its own buttons close it, each
     * through the dialog field.
     */
    private fun showSharedLinkResultDialog(link: String, hasLocal: Boolean) {

        val builder = AlertDialog.Builder(this)
        val layout: View = this.layoutInflater.inflate(R.layout.shared_dialog_layout, null, false)

        layout.findViewById<View>(R.id.tv_notification).visibility = if (hasLocal) View.VISIBLE else View.GONE
        layout.findViewById<TextView>(R.id.et_link).text = link
        layout.findViewById<View>(R.id.btn_copy_link).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // The copied text is the link itself, labelled "shared link".
                val clip = ClipData.newPlainText("shared link", link)
                clip?.let {
                    clipboard.setPrimaryClip(it)
                }
                dialog?.dismiss()
            }
        })
        layout.findViewById<View>(R.id.btn_share_link).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                dialog?.dismiss()
                val sendIntent = Intent()
                sendIntent.action = Intent.ACTION_SEND
                sendIntent.type = "text/html"
                sendIntent.putExtra(Intent.EXTRA_TEXT, link)
                startActivity(Intent.createChooser(sendIntent, "Share using"))
            }

        })
        layout.findViewById<View>(com.ixtevio.companion.R.id.btn_cancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                dialog?.dismiss()
            }
        })
        builder.setView(layout)
                .setCancelable(false)
        dialog = builder.create()
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.show()
    }

    /**
     * Saves each selected remote item, as a document on tab 6 and as an image otherwise. Items
     * without a url, and local items, only increase totalItemSave so the completion count can
     * still be reached.
     */
    private fun saveToDevice() {
        if (DataManager.getListImagePrinter().size > 0) {
            loading(true)
            Observable.from(DataManager.getListImagePrinter())
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ indexItem ->
                        val url = ShareOperation.url(indexItem.sourceUrl)
                        // Local items (mediaSourceId -1) and items with no url are skipped. They
                        // are still counted in totalItemSave, which the completion checks compare
                        // against listImagePrinter.size.
                        if (!TextUtils.isEmpty(url) && indexItem.mediaSourceId != -1L) {
                            totalMediaShare++
                            if (selectedIndexFab == 6)
                                saveDocument(indexItem.getTitle(), url, indexItem.mimeType)
                            else {
                                saveImage(url, indexItem.isVideo, indexItem.mimeType)
                            }
                        } else {
                            totalItemSave++
                            if (totalItemSave == DataManager.getListImagePrinter().size) {
                                handleAnswerSaveImage("Save successful")
                            }
                        }
                    }, { t ->
                        Timber.e(t, "saveToDevice():  MalformedURLException Exception caught")
                        handleAnswerSaveImage("Save unsuccessful")
                    })
            // Runs right after subscribing; the items themselves are processed on a new thread.
            loadAllMediaShare = true
            cancelDialog()
        }
    }

    /**
     * Shows the outcome and resets the counter for the next save.
     */
    private fun handleAnswerSaveImage(message: String) {
        showMessageSaveToDevice(message)
        loading(false)
        totalItemSave = 0
    }

    /**
     * totalItemSave is increased on the io thread before the save. When it reaches the size of the
     * selection, success is reported, and the uri is also passed to loadedMediaCallback.
     */
    private fun saveImage(url: String, isVideo: Boolean, mimeType: String) {
        Observable.create<Any>(Action1<Emitter<Any>> { emitter ->

            try {
                totalItemSave++
                val photoFileName = String.format("kwilt_shared_image%s.jpg", System.currentTimeMillis())

                val uri = ShareOperation.savefileToCamera(this@MainActivity, photoFileName, url, null, isVideo, mimeType, findViewById<AppCompatTextView>(R.id.file_conversion_percent))
                if (uri != null) {
                    emitter.onNext(uri)
                }
                return@Action1
            } catch (e: Exception) {
                emitter.onError(e)
            }
        }, Emitter.BackpressureMode.BUFFER)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ uri ->
                    if (totalItemSave == DataManager.getListImagePrinter().size) {
                        handleAnswerSaveImage("Save successful")
                    }
                    loadedMediaCallback(uri as Uri)
                }, { t ->
                    Timber.e(t, "saveImage():  Exception caught")
                    // On failure only the overlay is hidden, and only if this was the last item
                    // counted.
                    if (totalItemSave == DataManager.getListImagePrinter().size) {
                        loading(false)
                    }
                })
    }

    /**
     * Saves one document with the same counting as saveImage. Every success hides the overlay, but
     * the success message appears only for the last item.
     */
    private fun saveDocument(filename: String, url: String, mimeType: String) {
        Observable.create<Any>(Action1<Emitter<Any>> { emitter ->

            try {
                totalItemSave++

                val uri = ShareOperation.saveDocumentFiles(this@MainActivity, filename, url, null)
                if (uri != null) {
                    emitter.onNext(uri)
                }
                return@Action1
            } catch (e: Exception) {
                emitter.onError(e)
            }
        }, Emitter.BackpressureMode.BUFFER)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ uri ->
                    loading(false)
                    if (totalItemSave == DataManager.getListImagePrinter().size) {
                        handleAnswerSaveImage("Save successful")
                    }
                }, { t ->
                    Timber.e(t, "saveDocument():  Exception caught")
                    if (totalItemSave == DataManager.getListImagePrinter().size) {
                        loading(false)
                    }
                })
    }

    /**
     * Replaces any open result dialog, so only one is ever visible.
     */
    override fun showMessageSaveToDevice(message: String) {
        loading(false)
        if (dialogSaveToDevice!!.isShowing) {
            dialogSaveToDevice!!.dismiss()
        }
        val dialog = AlertDialog.Builder(this)
        dialog.setMessage(message)
                .setPositiveButton(resources.getString(R.string.ok), {
                    dialog: DialogInterface, id: Int ->

                    if (dialog != null) {
                        dialog.dismiss()
                    }
                })
                .setCancelable(true)
        dialogSaveToDevice = dialog.create()
        dialogSaveToDevice!!.show()
    }

    /**
     * Called by DeletionProcessor to close the action dialog and remove the toolbar blocker.
     */
    override fun setLayoutVisibilityToGone() {
        findViewById<RelativeLayout>(R.id.dialog_layout).visibility = View.GONE
        findViewById<FrameLayout>(R.id.layout_disable_toolbar).visibility = View.GONE
    }

    /**
     * Prepares the files for sharing in the chosen size: 1 for small, 2 for medium, 0 for actual.
     * Remote items are saved asynchronously, local videos are compressed or scanned, and local
     * photos are compressed or wrapped directly. Each path ends in loadedMediaCallback.
     */
    private fun sizeSelectionDialog(selectioncriteria: Int) {
        findViewById<RelativeLayout>(R.id.progress_dialog_layout).visibility = View.VISIBLE
        findViewById<AppCompatTextView>(R.id.files_processed_label).text = getString(R.string.files_processed)
        findViewById<AppCompatTextView>(R.id.file_count).text = getString(R.string.fraction_one, DataManager.getListImagePrinter().size)

        // Counters and collected uris are zeroed before the loop, so totals from an earlier run
        // never mix with this one. Every item counts from the start, since local photos report
        // back at once.
        cancelDialog()
        resetSharing()
        totalMediaShare = DataManager.getListImagePrinter().size
        loadedMediaShare = 0
        loadAllMediaShare = false
        ShareOperation.total = 0L
        ShareOperation.totalFileSize = 0
        ShareOperation.fileDownloadingPercent = 0
        uris.clear()

        if (DataManager.getListImagePrinter().size > 0) {
            var foundVideo = false;
            for (i in DataManager.getListImagePrinter().indices) {
                var item = DataManager.getListImagePrinter()[i]
                var shareUri = ShareOperation.url(item!!.thumbnailUrl)

                // An empty share url ends the whole method. The items after it are not processed.
                if (TextUtils.isEmpty(shareUri)) {
                    return
                }


                if (item!!.mediaSourceId != -1L) {
                    if (item.mimeType == null) {
                        item.mimeType = ""
                    }
                    if (item.isVideo == false) {
                        // Small remote photos are shared from the thumbnail url; other sizes, and
                        // videos, use the source url.
                        if (selectioncriteria == 1) {
                            if (item.thumbnailUrl != null) {
                                shareUri = ShareOperation.url(item.thumbnailUrl)
                            }
                            shareSelectedImage(item.title, shareUri, item.isVideo, item.mimeType, selectioncriteria)
                        } else {
                            if (item.sourceUrl != null) {
                                shareUri = ShareOperation.url(item.sourceUrl)
                            }
                            shareSelectedImage(item.title, shareUri, item.isVideo, item.mimeType, selectioncriteria)
                        }
                    } else {
                        if (item.sourceUrl != null) {
                            shareUri = ShareOperation.url(item.sourceUrl)
                        }
                        shareSelectedImage(item.title, shareUri, item.isVideo, item.mimeType, selectioncriteria)
                    }
                    // Raised for every remote item, video or not, so the overlay is not hidden
                    // while remote saves are still running.
                    foundVideo = true;
                } else if (item!!.isVideo) {
                    // Local videos are re-encoded into the temp folder for small (resize 0.9) and
                    // medium (resize 1.0) and then scanned to get a content uri. Actual size scans
                    // the original file.
                    when (selectioncriteria) {
                        1 -> {
                            val outputLow = File(item.sourceUrl.replace("file:/", ""))

                            GiraffeCompressor.create()
                                    .input(item.sourceUrl.replace("file:/", ""))
                                    .output(Environment.getExternalStorageDirectory().path + "/kwiltTempFolder/" + outputLow.name)
                                    .bitRate(1920 * 1080)
                                    .resizeFactor(0.9f)
                                    .ready()
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(object : Subscriber<GiraffeCompressor.Result>() {
                                        override fun onCompleted() {
                                        }

                                        // A failed compression is logged and recorded, and the item
                                        // is still counted through loadedMediaCallback.
                                        override fun onError(e: Throwable) {
                                            Timber.e(e, "sizeSelectionDialog():  Exception caught")
                                            fileSharingErrorList.add(item.title)
                                            loadedMediaCallback(null)
                                        }

                                        override fun onNext(result: GiraffeCompressor.Result) {
                                            // Register the compressed copy with the media store before sharing it
                                            MediaScannerConnection.scanFile(
                                                    this@MainActivity,
                                                    arrayOf(Environment.getExternalStorageDirectory().path + "/kwiltTempFolder/" + outputLow.name),
                                                    null,
                                                    { _, uri -> loadedMediaCallback(uri) }
                                            )
                                        }
                                    })


                        }
                        2 -> {
                            val outputLow = File(item.sourceUrl.replace("file:/", ""))
                            GiraffeCompressor.create()
                                    .input(item.sourceUrl.replace("file:/", ""))
                                    .output(Environment.getExternalStorageDirectory().path + "/kwiltTempFolder/" + outputLow.name)
                                    .bitRate(1920 * 1080)
                                    .resizeFactor(1f)
                                    .ready()
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(object : Subscriber<GiraffeCompressor.Result>() {
                                        override fun onCompleted() {
                                        }

                                        override fun onError(e: Throwable) {
                                            Timber.e(e, "sizeSelectionDialog():  Exception caught")
                                            fileSharingErrorList.add(item.title)
                                            loadedMediaCallback(null)
                                        }

                                        override fun onNext(result: GiraffeCompressor.Result) {
                                            // Register the compressed copy with the media store before sharing it
                                            MediaScannerConnection.scanFile(
                                                    this@MainActivity,
                                                    arrayOf(Environment.getExternalStorageDirectory().path + "/kwiltTempFolder/" + outputLow.name),
                                                    null,
                                                    { _, uri -> loadedMediaCallback(uri) }
                                            )
                                        }
                                    })
                        }
                        else -> {
                            val originVideo = File(item.sourceUrl.replace("file:/", ""))
                            MediaScannerConnection.scanFile(
                                    this,
                                    arrayOf(originVideo.toString()),
                                    null,
                                    { _, uri -> loadedMediaCallback(uri) }
                            )
                        }
                    }
                } else if (selectioncriteria == 1) {
                    val outputLow = File(shareUri!!.replace("file:/", ""))
                    val thumb_bitmap: File
                    try {
                        thumb_bitmap = Compressor(this).setMaxWidth(400).setMaxHeight(400).setQuality(30)
                                .setDestinationDirectoryPath(Environment.getExternalStorageDirectory().path + "/kwiltTempFolder").compressToFile(outputLow)
                        loadedMediaCallback(getImageContentUri(this, thumb_bitmap))
                    } catch (e: IOException) {
                        Timber.e(e, "sizeSelectionDialog():  Exception caught")
                        fileSharingErrorList.add(item.title)
                        loadedMediaCallback(null)
                    }
                } else if (selectioncriteria == 2) {
                    val outputLow = File(shareUri!!.replace("file:/", ""))
                    val photo_bitmap: File
                    try {
                        photo_bitmap = Compressor(this).setMaxWidth(1000).setMaxHeight(1000).setQuality(60)
                                .setDestinationDirectoryPath(Environment.getExternalStorageDirectory().path + "/kwiltTempFolder").compressToFile(outputLow)
                        loadedMediaCallback(getImageContentUri(this, photo_bitmap))
                    } catch (e: IOException) {
                        Timber.e(e, "sizeSelectionDialog():  Exception caught")
                        fileSharingErrorList.add(item.title)
                        loadedMediaCallback(null)
                    }

                } else {
                    // Actual-size local photos are shared as they are, through the app's
                    // FileProvider.
                    shareUri = ShareOperation.url(item.sourceUrl)
                    loadedMediaCallback(FileProvider.getUriForFile(this, this.getPackageName() + ".share", File(shareUri!!.replace("file:/", ""))))
                }
            }

            loadAllMediaShare = true
            // When no remote item is pending and something has already been collected, the loading
            // overlay is hidden here.
            if (!foundVideo && uris.size > 0) {
                loading(false)
            }
        }
    }

    /**
     * Deletes the files in the temp folder, which hold the compressed share copies. Subfolders are
     * not descended into, and a missing folder is ignored.
     */
    private fun removeFile() {
        val dir = File(Environment.getExternalStorageDirectory().path + "/kwiltTempFolder")
        if (dir.isDirectory) {
            val children = dir.list()
            if (children != null) {
                for (i in children!!.indices) {
                    File(dir, children!![i]).delete()
                }
            }
        }
    }

     /**
      * Applies a tab 500 ms later. Tab 7 updates keyView and the source grid but keeps
      * selectedIndexFab, so the earlier tab can be restored.
      */
     fun fabButtonClick(position: Int) {
         Handler().postDelayed({
             if (position != 7) {
                 selectedIndexFab = position
             }
             setMediaSources()
             findViewById<KwiltWidgetView>(R.id.keyView)!!.changeTabSelection(position)
         },500)
     }

    private fun drawerClick() {
        // The menu fragment is removed before the drawer toggles.
        hideKwiltMenu()
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(Gravity.END)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
        } else findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(Gravity.END)
    }

    override fun shareImage(item: IndexItem) {

    }

    override fun shareMessengerImage(item: IndexItem) {

    }

    /**
     * Copies a captured file into DCIM/Camera, deletes the original and registers the copy. Videos
     * ending in ".mp4" are only scanned; other files get EXIF location data first, and
     * saveExifData scans them too.
     */
    private fun moveFile(inputPath: String?) {

        var `in`: InputStream? = null
        var out: OutputStream? = null

        try {

            //create output directory if it doesn't exist
            val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + File.separator + "Camera")


            if (!dir.exists()) {
                dir.mkdirs()
            }

            val inFile = File(inputPath)
            if (!inFile.exists()) {
                inFile.mkdirs()
            }


            val outFile = File(dir, inFile.name)


            `in` = FileInputStream(inFile)
            `in` = BufferedInputStream(`in`)
            out = FileOutputStream(outFile)


            val buffer = ByteArray(1024)
            var read: Int = 0
            // Copies in 1 KB chunks while the stream reports available bytes.
            while (`in`.available() > 0) {

                read = `in`.read(buffer);
                out.write(buffer, 0, read);

            }

            `in`.close()
            out.flush()
            out.close()

            File(inputPath).delete()

            if (outFile.toString().contains(".mp4")) {
                scanPhoto(outFile.toString())
            } else {
                saveExifData(outFile.toString())
            }

        } catch (e: FileNotFoundException) {
            Timber.e(e, "moveFile():  Exception caught")
        } catch (e: IOException) {
            Timber.e(e, "moveFile():  Exception caught")
        } finally {
            // Both streams are closed again in finally, in case an exception stopped the copy
            // before the explicit closes.
            try { `in`?.close() } catch (e: IOException) { Timber.e(e, "moveFile():  Exception caught") }
            try { out?.close() } catch (e: IOException) { Timber.e(e, "moveFile():  Exception caught") }
        }

    }

    private fun showUserEventMessage(message: String) {
        AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .setCancelable(true)
                .show()
        // Pushes null after showing the message, so the next resume does not show the same message
        // again.
        RemoteDataSync.onUserEventMessage.onNext(null)
    }

    private fun showFindShoeboxDialog() {
        // Shown by the device scanner's callback. Yes opens device setup in add-existing mode, and
        // the dialog cannot be cancelled by touching outside it.
        AlertDialog.Builder(this)
                .setMessage(R.string.detected_new_device)
                .setPositiveButton(R.string.yes) { dialog, id ->
                    addExistingShoebox()
                }
                .setNegativeButton(R.string.no, null)
                .setCancelable(false)
                .show()
    }

    private fun addExistingShoebox() {
        val intent = Intent(this, SetupNewDeviceActivity::class.java)
        intent.putExtra("addExisting", "add")
        startActivity(intent)
    }

    override fun onSelectOption(item: IndexItem?) {


    }

    override fun onDeleteImage(indexItem: IndexItem) {

    }

    override fun onFinishDelete() {

    }

    override fun percentageCount(percentage: Int?) {

    }

    private fun onTitleClick() {
        hideKwiltMenu()
        // Filters above 3 do not open the source picker.
        val isAllMediaSource = findViewById<KwiltWidgetView>(R.id.keyView).getCurrentFilter() > 3
        if (isAllMediaSource) return
        startActivity(Intent(this, SelectSourceActivity::class.java))
    }

    /**
     * Returns the MediaStore uri of an image file. It looks up the row by path and inserts a new
     * row when the file exists but is not indexed yet. A missing file gives null.
     */
    private fun getImageContentUri(context: Context, imageFile: File): Uri? {
        val filePath = imageFile.absolutePath
        val cursor = context.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media._ID),
                MediaStore.Images.Media.DATA + "=? ",
                arrayOf<String>(filePath), null)

        // The cursor is closed on both branches.
        return if (cursor != null && cursor!!.moveToFirst()) {
            val id = cursor!!.getInt(cursor!!.getColumnIndex(MediaStore.MediaColumns._ID))
            cursor!!.close()
            Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id)
        } else {
            cursor?.close()
            if (imageFile.exists()) {
                val values = ContentValues()
                values.put(MediaStore.Images.Media.DATA, filePath)
                context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            } else {
                null
            }
        }
    }

    override fun shareCallBack(success: Boolean?) {
    }

    /**
     * Request codes, extra keys and flags shared with the screens this activity starts.
     */
    companion object {

        /**
         * Request code of the in-app camera; onActivityResult uses it to pick up the captured
         * file.
         */
        private val CAPTURE_MEDIA = 131

        /**
         * Turns on vector drawables from resources the first time the class is loaded, before any
         * layout is inflated.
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
        /**
         * Equal to the literal 100 used for sub-group screens opened in sharing mode.
         */
        const val REQUEST_CODE_GET_CONTENT = 100

        const val UPDATE_IMAGE_PRINTER = "UPDATE_IMAGE"

        const val REQUEST_CODE_SHARE_IMAGE = "SHARE_IMAGE"

        const val IS_SHOEBOX = "IS_SHOEBOX"
        const val UPDATE_POSITION_IMAGE = "positionimage"

        /**
         * Equals the 400-pixel target used as a literal in the scaleImage functions.
         */
        const val REQUIRED_SIZE = 400
        const val FILTER_TYPE = "groupingType"
        const val EXTRA_FILTER_INDEX = "filterIndex"
        const val EXTRA_DELETE_PHOTOS_TRANSFER = "deletePhotoTransfer"

        const val EXTRA_FILTER_CLOSE_TRANSFER_WAITING = "filterTransferPhoto"
        const val TRANSFER_PHOTO_REQUEST_CODE = 8888

        const val TITLE = "TITLE"
        const val ADD_SOURCE_BAR = "ADD_SOURCE"

        /**
         * The value assigned to showDialog when a dialog has to wait for onResume.
         */
        private const val HAS_DIALOG: Boolean = true

        /**
         * Means no offload is in progress. The cancel broadcast and a completed transfer set
         * transferPhotoMode back to it.
         */
        const val NO_OFFLOAD_MODE = 0
    }

}
