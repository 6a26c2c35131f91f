/*
 * Shows one level of a browsable hierarchy. The items come either from a filter query or from the
 * partitions and folders of a shoebox storage device, and they appear in a grid or list that can
 * be sorted. Each deeper level is a new instance of this activity, started for a result. A static
 * list of query parameters tracks the open levels, and tab changes or share results pass back up
 * because each level finishes with the same extras. A selection mode kept in DataManager lets the
 * user share (optionally resized), save, link, print, edit, delete or transfer the chosen items.
 * Sharing counts prepared files in loadedMediaCallback and opens the chooser once every file has
 * reported. A top sheet edits view preferences, a carousel of filter tabs finishes the screen with
 * the chosen tab index, and shoebox folders are created and renamed over the device's REST API.
 */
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
import com.ixtevio.kwiltkit.grouping.FilterType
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
import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.DialogInterface
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.os.Environment
import android.os.Parcelable
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Base64
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.view.animation.AnticipateInterpolator
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.exifinterface.media.ExifInterface
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.github.tcking.giraffecompressor.GiraffeCompressor
import com.google.gson.Gson
import com.ixtevio.CustomPrinter.MySDKCustomiser
import com.ixtevio.kwiltkit.Helper.BannerConfigs
import com.ixtevio.kwiltkit.Helper.DataManager
import com.ixtevio.kwiltkit.Helper.Helper
import com.ixtevio.kwiltkit.Helper.ThumbnailManager
import com.ixtevio.kwiltkit.config.Preferences
import com.ixtevio.kwiltkit.connectivity.ConnectivityChecker
import com.ixtevio.kwiltkit.datasources.local.LocalDataSource
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSource
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSync
import com.ixtevio.kwiltkit.domain.CreateSharedLink
import com.ixtevio.kwiltkit.domain.GetLocationIndexItems
import com.ixtevio.kwiltkit.domain.GetMosaicIndexItems
import com.ixtevio.kwiltkit.domain.GetPhotoStreamViewItems
import com.ixtevio.kwiltkit.domain.RenameFolderRequest
import com.ixtevio.kwiltkit.domain.RenameFolderResponse
import com.ixtevio.kwiltkit.domain.RetrofitHelper
import com.ixtevio.kwiltkit.domain.ShoeboxExplorerResponse
import com.ixtevio.kwiltkit.domain.ShoeboxExplorerService
import com.ixtevio.kwiltkit.domain.ShoeboxFileData
import com.ixtevio.kwiltkit.domain.ShoeboxGetResponse
import com.ixtevio.kwiltkit.domain.ShoeboxService
import com.ixtevio.kwiltkit.domain.TransferAnalytics
import com.ixtevio.kwiltkit.domain.TransferAnalyticsService
import com.ixtevio.kwiltkit.domain.TransferMediaService
import com.ixtevio.kwiltkit.geocode.GeocodeLocation
import com.ixtevio.kwiltkit.geocode.LocationCache
import com.ixtevio.kwiltkit.kwiltserver.KwiltServer
import com.ixtevio.kwiltkit.kwiltserver.providers.StorageProviderSession
import com.ixtevio.kwiltkit.lifecycle.LifecycleEvent
import com.ixtevio.kwiltkit.lifecycle.LifecycleEventManager
import com.ixtevio.kwiltkit.session.SessionManager
import com.ixtevio.kwiltkit.views.KwiltTextView
import com.ixtevio.kwiltkit.views.ShareOperation
import com.ixtevio.kwiltkit.views.styles.ColorSchemeManager
import com.ixtevio.services.NewOffloadPhotosService
import com.ixtevio.services.OffloadHolder
import com.ixtevio.services.TransferedHolder
import com.ixtevio.ui.edit_image.EditImageActivity
import com.ixtevio.ui.main.MainActivity
import com.ixtevio.ui.main_menu.Activity.PhotoStreamActivity
import com.ixtevio.ui.main_menu.Activity.PhotoStreamFilterActivity
import com.ixtevio.ui.main_menu.Activity.Shoeboxes.SelectDestinationActivity
import com.ixtevio.ui.single_image.SingleImageNewActivity
import com.ixtevio.ui.transfer.TransferPhotoActivity
import com.ixtevio.utils.convertDpToPixel
import com.ixtevio.utils.convertDrawableToColor
import com.ixtevio.utils.isServiceRunning
import com.ixtevio.utils.showMessageDialog
import id.zelory.compressor.Compressor
import io.nlopez.smartlocation.OnLocationUpdatedListener
import io.nlopez.smartlocation.SmartLocation
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.Serializable
import java.net.MalformedURLException
import java.net.URL
import java.util.ArrayList
import java.util.Collections
import java.util.Date
import java.util.regex.Pattern
import kotlinx.android.synthetic.main.activity_sub_group_new.*
import ly.kite.KiteSDK
import ly.kite.util.Asset
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import rx.Emitter
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action0
import rx.functions.Action1
import rx.functions.Func1
import rx.internal.operators.OnSubscribeConcatMap
import rx.schedulers.Schedulers
import timber.log.Timber

/**
 * The activity is its own listener for the adapter, share, upload-progress and deletion callbacks,
 * which is why several overrides near the end have empty bodies. The adapter's item and bind
 * listeners are attached in updateAdapter from onResume and set back to null in onPause, so
 * adapter events reach this screen only while it is resumed.
 */
class SubGroupNewActivity : BaseSettingsDrawerActivity(), LifecycleListener, ItemSelectionListener, ShareCallBack, KeyViewAdapter.BindAnimationListener, ProgressRequestBody.UploadCallbacks, DeletionProcessor.DeletionParent {

    /**
     * Filled by getCurrentLocation on each resume and written into the EXIF data of photos
     * returned by the camera. Both values stay 0 until the first location fix arrives.
     */
    private var currentLatitude: Double = 0.toDouble()
    private var currentLongitude: Double = 0.toDouble()

    /**
     * Holds the shared-link result dialog. Its buttons look this field up when they are clicked,
     * so it has to be assigned before the dialog is shown.
     */
    private var dialog: AlertDialog? = null
    /**
     * Recreated on every showDialogRenameFolder call. The rename and new-folder handlers dismiss
     * it, so neither handler may run before that dialog has been built once.
     */
    private lateinit var dialogRenameFolder: Dialog
    private var dialogSaveToDevice: AlertDialog? = null
    /**
     * Holds only the most recent document download. cancelDialog unsubscribes this one, and
     * earlier downloads started in the same loop keep running.
     */
    private var dowloadSubscription: Subscription? = null
    /**
     * Built once in onCreate and reused for every share that has failures. showSharingErrorDialog
     * replaces its message with the list of failed file names before showing it.
     */
    private lateinit var errorDialog: AlertDialog

    /**
     * Runs both the reloads of parent levels in onResume and this level's own query in
     * getIndexItems.
     */
    private var getIndexItemsForFilterType: GetIndexItemsForFilterType? = null
    private lateinit var gridLayoutManager: GridLayoutManager

    /**
     * Set by createSharedLink when at least one selected item is local, meaning its mediaSourceId
     * is -1. Such items are left out of the link and cause a notice in the result dialog.
     */
    private var hasLocal: Boolean = false

    private lateinit var imageAdapter: CarouselPicker.CarouselViewAdapter
    /**
     * The folder the user opened the option panel for, through onSelectOption. It supplies the
     * current title for renaming and is assumed non-null when the rename dialog is filled.
     */
    internal var indexItemSelectedOption: IndexItem? = null
    private var initialX: Float = 0.toFloat()
    /**
     * True only while the top sheet is open. It guards selectSortBy, so spinner callbacks that
     * fire during setup do not change the pending sort code.
     */
    private var isEnableSortBy: Boolean = false
    /**
     * True between onResume and onPause. The offload result receiver reads it, possibly from
     * another thread, to decide whether it may show the result dialog right away.
     */
    @Volatile
    private var isRunning: Boolean = false

    /**
     * Decides whether items are loaded from the shoebox explorer API or from the filter query. It
     * also changes the extras passed to nested levels.
     */
    private var isShoebox: Boolean = false
    /**
     * When set, selecting an item or entering selection mode finishes this screen with RESULT_OK
     * instead of browsing further. See setupUncheck and onActivityResult.
     */
    private var isUpdateImage: Boolean = false
    private var itemSubscription: Subscription? = null
    /**
     * Holds the sequential reload of all open levels started in onResume. It is unsubscribed
     * before every new reload and again in onDestroy.
     */
    private var resumeSubscription: Subscription? = null
    private var keyViewAdapter: KeyViewAdapter? = null

    private lateinit var linearLayoutManager: LinearLayoutManager

    /**
     * Set to false by resetSharing and set to true once a share or save loop has started every
     * item.
     */
    private var loadAllMediaShare: Boolean = false
    private var loaded: Boolean = false
    /**
     * Counts the files that have reported back to loadedMediaCallback, including failures that
     * report a null uri. Sharing completes when this count equals totalMediaShare.
     */
    private var loadedMediaShare: Int = 0
    /**
     * Copy of the extras returned by the detail screen. The shared-element callback uses it once
     * and then sets it to null, so a later exit transition falls back to the names the framework
     * supplies.
     */
    private var mTmpReenterState: Bundle? = null
    /**
     * The shoebox whose session is used for every explorer, thumbnail, rename and folder-creation
     * request. Those paths assume it is present whenever isShoebox is true.
     */
    internal var mediaSourceShoeBox: MediaSource? = null
    /**
     * Kept in a field so its own client callbacks can start the scan after the connection is made
     * and disconnect when the scan completes.
     */
    private var msConn: MediaScannerConnection? = null

    /**
     * Progress values copied from the offload broadcast. They are only written here.
     */
    private var offloadedFiles: Int = 0
    private var openOperation: OpenOperation? = null

    private var progress: Float = 0.toFloat()
    private var queryParameters: QueryParameters? = null
    /**
     * Index of the selected carousel tab. It is restored from the CURRENT_POSITION extra, passed
     * on to nested levels, and updated right before changeTab finishes the screen.
     */
    private var selectedIndexFab: Int = 0
    private var selectedName: String? = null
    private var selectedPackageName: String? = null
    /**
     * Filled by checkAbleToTransferPhotos with the selected items whose thumbnail url is a local
     * file url.
     */
    private var selectedPhotos: MutableList<IndexItem>? = null
    /**
     * Every storage device that reports itself as a shoebox. The transfer and save buttons only
     * appear when this list is not empty.
     */
    private var shoeBoxes: MutableList<MediaSource>? = null
    /**
     * Set when a transfer finishes while the screen is paused or while its result dialog is
     * disabled.
     */
    @Volatile
    var showDialog: Boolean = false
    private var showListView: Boolean = false
    /**
     * Unsubscribed in onDestroy together with the item subscriptions.
     */
    internal var subscription: Subscription? = null
    /**
     * One overlay view reused across return transitions. It is moved to the parent of the current
     * thumbnail each time, so only one copy is ever attached.
     */
    private var tempTransitionView: ImageView? = null
    /**
     * Controls the settings sheet. Its state callbacks load pending settings when the sheet opens
     * and re-enable the toolbar when it closes.
     */
    private lateinit var topSheetBehavior: TopSheetBehavior<View>
    private var totalFiles: Int = 0
    /**
     * Counts items that have finished the save-to-device flow, from the main thread and from
     * background emitters. Updates are synchronized on the activity, and the counter is reset to 0
     * when the result is shown.
     */
    private var totalItemSave: Int = 0
    /**
     * The number of files a share is waiting for. sizeSelectionDialog sets it to the whole
     * selection up front, while defaultShareDialog and saveToDevice add one per item as it starts.
     */
    private var totalMediaShare: Int = 0
    /**
     * Set while the offload broadcast reports progress and set back to 0 when the transfer
     * completes.
     */
    private var transferPhotoMode: Int = 0

    private var transferPreferences: TransferPreferences? = null

    private var updateSubscription: Subscription? = null

    /**
     * Receives this activity as its parent. The delete button and the delete option of the folder
     * panel both go through it.
     */
    private val deletionProcessor = DeletionProcessor(this)

    /**
     * Carousel page currently selected. The wrap-around rotation changes it so that its neighbours
     * at -1 and +1 always exist when the tab handlers write them.
     */
    private var currentPosition = 1
    private var numberColumn = 1

    /**
     * Pending sort code chosen in the top sheet, one of "az", "za", "nd" or "od". It is only
     * written to Preferences when the sheet's done button is pressed.
     */
    private var sortBy: String = "az"

    /**
     * Photo streams the user tapped in the top sheet, keyed by media source id. Tapping the same
     * source twice removes it again, so only an odd number of taps flips that source in
     * saveSettingView.
     */
    private var listPhotoStreamItemSelected = HashMap<Long, PhotoStreamItem>()
    /**
     * Grid of photo streams shown in the top sheet. It is refilled each time the sheet opens.
     */
    private val adapterSources = SourceAdapter(this, true)

    /**
     * Folder path below the mount point, always starting with "/" once set (for example
     * "/Photos/Trips"). It is empty at the partition root.
     */
    private var pathFolder: String = ""

    /**
     * Non-empty only inside a partition. It decides whether the add-folder button and the folder
     * option panel are available.
     */
    private var mountPointBaseName: String = ""

    private var newName: String = ""
    private var pathNewFolder: String = ""
    /**
     * Computed by handleNewFolder: the first path segment, or the new name itself at the root. It
     * is sent as the album name of the folder-creation upload.
     */
    private var nameRootFolder: String = ""
    /**
     * Upload directory of the current partition, taken from the intent or from the entries of the
     * partition list, and sent with folder-creation uploads.
     */
    private var uploadDir: String = ""
    /**
     * The entered name without one trailing space. It is compared against existing titles before a
     * folder is created.
     */
    private var nameNewFolder: String = ""

    /**
     * Posted by selectAllItem one second after a select or deselect, so the title count is
     * refreshed after the adapter has updated the selection.
     */
    internal var mRunnable: Runnable = Runnable { handleTitleSelected() }

    /**
     * Selected items that are photos or videos, captured when the share panel opens. It decides
     * whether the size panel is offered and which conversion each item gets.
     */
    private var selectedPhotoVideo = ArrayList<IndexItem>()
    /**
     * Content uris prepared for the current share, in the order their callbacks arrive. Cleared at
     * the start of every share.
     */
    private var uris: java.util.ArrayList<Uri> = java.util.ArrayList<Uri>()

    /**
     * Switches configureSDK between the live and test environments of the print SDK. With false
     * the test environment is used.
     */
    private val mPrinterLive = false

    /**
     * Remaps the exit shared element when this screen is re-entered, so the transition lands on
     * the thumbnail of the item that was last shown in the detail screen rather than the one first
     * opened.
     */
    private val mCallback = object : SharedElementCallback() {
        override fun onMapSharedElements(names: MutableList<String>?, sharedElements: MutableMap<String, View>?) {
            // Below Lollipop no shared-element transitions run, so there is nothing to remap.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return

            // Positions handed back when returning from the detail screen.
            val selectedPosition: Int
            // This local shadows the field of the same name. It is filled only from the re-enter
            // extras and stays 0 when there are none.
            var currentPosition: Int = 0
            if (mTmpReenterState != null) {
                selectedPosition = mTmpReenterState!!.getInt(EXTRA_STARTING_ALBUM_POSITION)
                currentPosition = mTmpReenterState!!.getInt(EXTRA_CURRENT_ALBUM_POSITION)
                // Consumed once, so a later exit that was not started from the detail screen takes
                // the else branch with the framework's own names.
                mTmpReenterState = null
            } else {
                selectedPosition = -1
            }
            // An empty adapter has no view to map, so the framework's mapping is kept.
            if (keyViewAdapter?.indexItems?.size == 0) return

            val transitionName: String
            val originalImageView: View?
            if (selectedPosition != -1) {
                // The returned position may be past the end if the list shrank while the detail
                // screen was open. In that case the default mapping is left alone.
                if (currentPosition >= keyViewAdapter?.indexItems?.size ?: 0) return
                // The transition name is the item id as a string, matching the names given to the
                // thumbnails.
                transitionName = keyViewAdapter?.indexItems?.get(currentPosition)?.id?.toString() ?: ""
                names?.clear()
                names?.add(transitionName)
                // The view holder exists only if that row is laid out. onActivityReenter scrolls
                // to it and postpones the transition until the next pre-draw for this reason.
                val selectedViewHolder = findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view)
                    .findViewHolderForLayoutPosition(currentPosition) ?: return
                originalImageView = selectedViewHolder.itemView.findViewById<View>(R.id.thumbnail)
            } else {
                // On a normal exit the framework supplies the names, and the first name's view is
                // used as the original.
                if (names!!.size == 0)
                    return
                transitionName = names[0]
                originalImageView = sharedElements?.get(names[0]) ?: return
            }
            if (tempTransitionView == null) {
                tempTransitionView = ImageView(baseContext)
            } else {
                // The overlay was attached to an earlier thumbnail's parent, which is assumed to
                // be a FrameLayout. It is detached before being placed again.
                val parentView = tempTransitionView?.parent as FrameLayout
                parentView.removeView(tempTransitionView)
            }
            // Place a stand-in view over the original thumbnail and map it as the only shared element.
            val lp = RelativeLayout.LayoutParams(originalImageView!!.width, originalImageView.height - 2)
            lp.leftMargin = originalImageView.left
            lp.topMargin = originalImageView.top
            tempTransitionView?.layoutParams = lp

            // The overlay is added to the thumbnail's own parent so the copied margins position it
            // over the thumbnail.
            val parent = originalImageView.parent as FrameLayout
            tempTransitionView?.let { parent.addView(it) }

            // Clearing first leaves the overlay as the only shared element under the chosen name.
            sharedElements?.clear()
            if (tempTransitionView != null && sharedElements != null) {
                sharedElements[transitionName] = tempTransitionView!!
            }
        }
    }
    /**
     * Main-thread handler used to delay the title refresh after select all.
     */
    private val handler = Handler()
    /**
     * Apps that accept a shared image, one entry per package. It is filled once in onCreate.
     */
    private val activities = ArrayList<ResolveInfo>()
    /**
     * Carousel tabs passed down from the parent screen through the LIST_MENU extra and rotated in
     * place as the user swipes.
     */
    private var imageItems: java.util.ArrayList<CarouselPicker.DrawableItem> = java.util.ArrayList<CarouselPicker.DrawableItem>()

    /**
     * Request code for the write-storage permission. onRequestPermissionsResult and
     * onActivityResult both compare against it before opening the share dialog.
     */
    private val WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST = 256

    /**
     * Receives progress and completion broadcasts from the offload service on the local broadcast
     * manager.
     */
    private val offloadPhotoReceiver = object : BroadcastReceiver() {
        override fun onReceive(
            context: Context,
            intent: Intent
        ) {
            // Broadcasts without extras carry no counts and are ignored.
            if (intent.extras != null) {
                onSuccessOffloadPhotos(intent)
            }
        }
    }

    /**
     * Names of files that failed to prepare during the current share. A non-empty list swaps the
     * chooser for the error dialog.
     */
    private val fileSharingErrorList = ArrayList<String>()

    /**
     * Intent data has to be read before the list and toolbar are built. handleDataIntent sets
     * isShoebox, queryParameters and mountPointBaseName, which initListViewItems and initView
     * depend on.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Views are looked up right after this call, so the layout is set before anything else.
        setContentView(R.layout.activity_sub_group_new)
        setExitSharedElementCallback(mCallback)
        super.onCreate(savedInstanceState)
        // Wires the buttons of the selection, share, size and progress panels.
        handleClickView()
        registerIntentFilter()
        // Must run before initListViewItems, which hands isShoebox and the top-level flag from
        // queryParameters to the adapter.
        handleDataIntent()
        // Creates the adapter and layout managers that updateLayoutManager and the sort code use
        // later.
        initListViewItems()
        // Makes the add button visible. initView runs afterwards and hides it again when there is
        // no mount point, so these two calls must keep this order.
        setTitleToolbar()
        getListOfSharingSource()
        initDialogOption()
        handleDialogCopy()
        // Also shows the loading overlay, which setDataList or an error callback hides later.
        initView()

        // Reads the LIST_MENU extra into the carousel, which has to be present before any tab
        // change passes it back.
        initMenuFilter()
        initTopSheet()
        initErrorDialog()
    }

    /**
     * The positive button opens the chooser with the files that did prepare. The message is
     * replaced per share by showSharingErrorDialog.
     */
    private fun initErrorDialog() {
        errorDialog = AlertDialog.Builder(this)
            .setMessage(R.string.problem_when_share)
            .setPositiveButton(R.string.share_other_files) { dialog, which -> shareFile() }
            .setNegativeButton(R.string.cancel) { dialog, which -> }
            .setCancelable(true)
            .create()
    }

    /**
     * Panel offered by transferPhotos. It either picks a custom destination or starts the stored
     * default transfer.
     */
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


    /**
     * Checks in order: a transfer is already running, mobile data is disallowed, nothing is chosen
     * to offload, no destination is set. Each failed check shows a message and stops. Only when
     * all pass is the progress screen opened.
     */
    private fun transferDefaultPhoto() {

        // A running offload service means another transfer is in progress, and only one is started
        // at a time.
        if (isServiceRunning(this, NewOffloadPhotosService::class.java)) {
            AlertDialog.Builder(this)
                    .setMessage(R.string.already_transfer_progress)
                    .setPositiveButton(R.string.done, null)
                    .setCancelable(true).show()
            return
        }

        // The preferences are stored as JSON under one key. When the key is missing Gson yields
        // null, and default preferences are used instead.
        val transferPrefValue = getSharedPreferences("transfer", Context.MODE_PRIVATE)
                .getString("TP", null)
        transferPreferences = Gson().fromJson(transferPrefValue, TransferPreferences::class.java)
        if (transferPreferences == null) transferPreferences = TransferPreferences()
        // A mobile connection is refused unless cellular data use is enabled in the preferences.
        if (ConnectivityChecker.isConnectedMobile(this) && !transferPreferences!!.isUseCellularData) {
            val message = getString(R.string.msg_transfer_choice_cellular)
            showMessageDialog(message, this)
            return
        }
        // At least one of photos or videos must be chosen for offloading.
        if (!transferPreferences!!.isOffloadPhotos && !transferPreferences!!.isOffloadVideos) {
            val message = getString(R.string.msg_transfer_choices_dialog)
            showMessageDialog(message, this)
            return
        }
        // transfer() returns false when no shoebox matches the stored destination or no upload
        // directory is set, and that is reported as a missing destination.
        if (transfer()) {
            val intent = Intent(this@SubGroupNewActivity, TransferPhotoActivity::class.java)
            intent.putExtra("transferPhotoMode", TransferPhotoActivity.TransferPhotoMode.TRANSFERRING)
            startActivity(intent)
        } else {
            val message = getString(R.string.msg_transfer_choice_destination)
            showMessageDialog(message, this)
        }
    }

    /**
     * Looks up the shoebox whose account holder matches the stored destination, sends an init
     * analytics event when an account is signed in, and starts the offload service with the
     * destination, mode, media type and session. Returns false without starting anything when
     * either the shoebox or the directory is missing.
     */
    private fun transfer(): Boolean {
        val accountHolder = transferPreferences!!.destinationShoebox
        val destinationDirectory = transferPreferences!!.uploadDir
        var mediaSource: MediaSource? = null
        // Each storage device id must resolve to a media source, because the lookup result is
        // dereferenced with !!. The first shoebox with a matching account holder wins.
        for (deviceId in RemoteDataSync.getInstance().storageDevice) {
            val md = RemoteDataSource.getInstance().getMediaSourceById(deviceId)
            if (md!!.isShoebox && md.accountHolder == accountHolder) {
                mediaSource = md
                break
            }
        }
        if (mediaSource != null && destinationDirectory != null) {
            val transferMediaType = TransferPhotoActivity.TransferMediaType.getTransferMediaTypeFor(transferPreferences)
            val sessionManager = SessionManager.getInstance()
            // Analytics are only sent for a signed-in account.
            if (sessionManager.account != null) {
                val tAnalytics = TransferAnalytics("init")
                tAnalytics.setOffloadType(transferMediaType)
                tAnalytics.setAutotransfer(true)
                TransferAnalyticsService.getInstance().sendTransferAnalytics(tAnalytics, mediaSource.accountHolder)
            }
            // Original files are kept: isDelete is false, and deletion is offered separately after
            // the transfer in showDeleteDialog.
            val transferRequestIntent = Intent(this, NewOffloadPhotosService::class.java)
            transferRequestIntent.putExtra("customUploadDir", destinationDirectory)
            transferRequestIntent.putExtra("isDelete", false)
            transferRequestIntent.putExtra("id", mediaSource.id)
            transferRequestIntent.putExtra("transferPhotoMode", 200)
            transferRequestIntent.putExtra("transferMediaType", transferMediaType)
            val b = Bundle()
            b.putSerializable("session", mediaSource.session)
            transferRequestIntent.putExtras(b)
            // Completion arrives later through the OffloadPhotosService.Result broadcast handled
            // in onSuccessOffloadPhotos.
            startService(transferRequestIntent)
            return true
        } else {
            return false
        }
    }

    /**
     * With at least one storage device the user picks a destination in-app. Otherwise a product
     * web page is opened in the browser.
     */
    private fun browseMyShoebox() {
        if (RemoteDataSync.getInstance().storageDeviceCount > 0) {
            startActivity(Intent(this, SelectDestinationActivity::class.java))
        } else {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://www.storage-device.example/product/storage-device/")))
        }
        // Both branches use the same slide animation.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    /**
     * Runs after setTitleToolbar and after handleDataIntent has set mountPointBaseName.
     */
    private fun initView() {
        dialogSaveToDevice = AlertDialog.Builder(this).create()
        val imageCheckCurver = findViewById<AppCompatImageView>(R.id.btn_check_curved)
        imageCheckCurver.visibility = View.GONE
        val imageAddCurver = findViewById<AppCompatImageView>(R.id.btn_add_curved)
        // The add-folder button only makes sense inside a partition, where a mount point name is
        // known.
        imageAddCurver.visibility = if (mountPointBaseName.isEmpty()) View.GONE else View.VISIBLE

        // The overlay stays up until the first load finishes in setDataList or fails.
        setLoading(true)
    }

    /**
     * Opens the stream filter screen only when read access to storage is already granted.
     * Otherwise it only asks for the permission.
     */
    private fun openPhotoStreamFilterActivity() {
        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 255)
            // The result of this call is not used.
            ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
        } else {
            // Permission is already granted at this point, so the filter screen can read local
            // media.
            startActivity(Intent(this, PhotoStreamFilterActivity::class.java))
        }

    }

    /**
     * Sharing needs write access because files are written to external storage before they are
     * shared. With the permission granted the share dialog opens at once; otherwise the grant
     * arrives in onRequestPermissionsResult.
     */
    private fun checkWriteExternalStorage() {
        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST)
        } else defaultShareDialog()
    }

    /**
     * function is used to bind data adapter to list view of images
     */
    private fun initListViewItems() {
        // The adapter gets the shoebox flag and the list, sort and column preferences before any
        // data arrives, so the first bind already uses the right layout.
        keyViewAdapter = KeyViewAdapter(this)
        keyViewAdapter?.let {
            it.setIsShoebox(isShoebox)
            it.setShowListView(Preferences.getInstance().showListView)
            it.setSortBy(Preferences.getInstance().sortBy)
        }
        linearLayoutManager = LinearLayoutManager(this)
        // Shared by this level's query and by the reload of parent levels in onResume.
        getIndexItemsForFilterType = GetIndexItemsForFilterType()
        // Initial column count. updateLayoutManager resets it from Preferences on every resume.
        val numberOfColumn = Preferences.getInstance().columnNumber
        gridLayoutManager = GridLayoutManager(this, numberOfColumn)
        // Collection headers take a whole row (numberOfColumn spans), other items one span
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Collections take the full row and single items take one span. With 3 columns a
                // folder header fills a row and three photos share the next. A null entry also
                // takes the full row.
                val indexItem = keyViewAdapter!!.indexItems[position]
                return run { if (indexItem != null) if (indexItem.isCollection) numberOfColumn else 1 else numberOfColumn }
            }
        }
        // Shoebox levels have no filter query. For other levels the third query parameter decides
        // the top-level flag.
        if (!isShoebox) {
            keyViewAdapter?.let {
                val qp = queryParameters
                val parameters = if (qp != null) qp.parameters else null
                // Only the exact string "true" marks the top level. A missing query or parameter
                // leaves the flag false.
                val topLevelValue = if (parameters != null) parameters[2] else null
                it.setTopLevel("true" == topLevelValue)
            }

        }
        // Starts with the grid manager. updateLayoutManager swaps in the linear manager when list
        // view is enabled.
        val keyView = findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view)
        
        keyView.layoutManager = gridLayoutManager
        // Nested scrolling is off, so the recycler scrolls on its own inside the layout.
        keyView.isNestedScrollingEnabled = false
        keyView.adapter = keyViewAdapter
    }

    /**
     * function is used to handle data received from intent
     */
    private fun handleDataIntent() {
        // A passed shoebox media source switches the screen to explorer mode, with its session
        // used for all requests.
        if (intent.getSerializableExtra("MEDIA_SOURCE_SHOEBOX") != null) {
            mediaSourceShoeBox = intent.getSerializableExtra("MEDIA_SOURCE_SHOEBOX") as MediaSource
            isShoebox = mediaSourceShoeBox!!.isShoebox
        }
        // Deeper shoebox levels also carry the mount point, folder path and upload directory. Here
        // isShoebox is taken from the explicit extra and overrides the earlier value.
        if (intent.getStringExtra("MOUNT_POINT_BASE_NAME") != null) {
            isShoebox = intent.getBooleanExtra("IS_SHOEBOX", false)
            mountPointBaseName = intent.getStringExtra("MOUNT_POINT_BASE_NAME")
            pathFolder = intent.getStringExtra("PATH_FOLDER")
            uploadDir = intent.getStringExtra("UPLOAD_DIR")
        }
        // A missing extra leaves queryParameters null, and the level is then not added to the list
        // of open levels.
        queryParameters = intent.getParcelableExtra<QueryParameters>("groupingType")
        // add to list for further use
        queryParameters?.let {
            parentCallsList.add(it)
        }
        // Carried through nested levels so that a final pick can finish the whole chain with
        // RESULT_OK.
        isUpdateImage = intent.getBooleanExtra("UPDATE_IMAGE", false)
        // Restores the carousel tab that was selected in the parent.
        selectedIndexFab = intent.getIntExtra("CURRENT_POSITION", 0)
    }

    /**
     * Registers the receiver for offload service results
     */
    private fun registerIntentFilter() {
        val filter = IntentFilter("OffloadPhotosService.Result")//IntentFilter action name
        // The receiver is unregistered again in onDestroy and before opening the image or a nested
        // level.
        LocalBroadcastManager.getInstance(this).registerReceiver(offloadPhotoReceiver, filter)

    }

    /**
     * Only sets click listeners. Each handler reads DataManager's selection when it runs, not when
     * it is wired.
     */
    private fun handleClickView(){
        findViewById<ImageView>(R.id.share_dialoge_img).setOnClickListener {
            showSharingDialog()
        }
        findViewById<AppCompatTextView>(R.id.edit_btn).setOnClickListener {
            editView()
        }
        findViewById<AppCompatTextView>(R.id.delete_btn).setOnClickListener {
            // Deletes the current selection through the deletion processor, which calls back into
            // this activity as its parent.
            deletionProcessor.deletePhotos()
        }
        findViewById<AppCompatTextView>(R.id.share_btn).setOnClickListener {
            share()
        }
        findViewById<AppCompatTextView>(R.id.transfer_btn).setOnClickListener {
            transferPhotos()
        }
        findViewById<AppCompatTextView>(R.id.print_btn).setOnClickListener {
            printerImage()
        }
        findViewById<LinearLayout>(R.id.small_btn_wrapper).setOnClickListener {
            smallDialog()
        }
        findViewById<LinearLayout>(R.id.medium_btn_wrapper).setOnClickListener {
            mediumDialog()
        }
        findViewById<LinearLayout>(R.id.actual_btn_wrapper).setOnClickListener {
            actualDialog()
        }
        findViewById<AppCompatButton>(R.id.button_cancel).setOnClickListener {
            cancelDialog()
        }
        findViewById<AppCompatButton>(R.id.button_cancel_size).setOnClickListener {
            cancelDialog()
        }
        findViewById<AppCompatButton>(R.id.button_cancel_progress).setOnClickListener {
            // Closing the progress panel also hides the share and size panels and stops the latest
            // document download.
            cancelDialog()
            cancelProgressView()
        }

        // The same dialog serves both create and rename. isRename = false makes it a folder
        // creation in the current path.
        findViewById<AppCompatImageView>(R.id.btn_add_curved).setOnClickListener {
            showDialogRenameFolder(isRename = false)
        }
        findViewById<KwiltTextView>(R.id.tv_cancel_curved).setOnClickListener {
            setupUncheck()
        }
        findViewById<AppCompatImageView>(R.id.btn_check_curved).setOnClickListener {
            setupUncheck()
        }
        findViewById<AppCompatImageView>(R.id.btn_back_curved).setOnClickListener {
            onBackPressed()
        }
        findViewById<ImageButton>(R.id.setting).setOnClickListener {
            drawerClick()
        }
        findViewById<ImageButton>(R.id.camera).setOnClickListener {
            changeTab(7)
        }
        findViewById<AppCompatTextView>(R.id.save_device_btn).setOnClickListener {
            saveToDevice()
        }
        findViewById<AppCompatTextView>(R.id.shared_link).setOnClickListener {
            createSharedLink()
        }

        findViewById<KwiltTextView>(R.id.tv_select_all_curved).setOnClickListener {
            selectAllItem()
        }
        findViewById<AppCompatButton>(R.id.add_photo_stream_btn).setOnClickListener {
            openPhotoStreamFilterActivity()
        }
        // ACTION_DOWN is consumed so that the matching ACTION_UP is delivered. Returning false on
        // ACTION_UP lets the view's normal handling continue.
        findViewById<AppCompatImageView>(R.id.btn_view_curved).setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    true
                }
                MotionEvent.ACTION_UP -> {
                    // expand the top sheet
                    topSheetBehavior.state = 3
                    false
                }
                else ->  false
            }
        }
        // The bottom bar consumes every touch, so taps on it never reach the grid underneath.
        findViewById<RelativeLayout>(R.id.bottom_rl).setOnTouchListener { _, _ -> true }
    }

    /**
     * Switches the toolbar between selection mode (select all, cancel, "select items" title) and
     * browse mode (check, back, add and the level's title).
     */
    private fun handleViewShowCheck(isShowCheck: Boolean) {
        findViewById<KwiltTextView>(R.id.tv_select_all_curved).visibility = if(isShowCheck) View.VISIBLE else View.GONE
        findViewById<KwiltTextView>(R.id.tv_cancel_curved).visibility = if(isShowCheck) View.VISIBLE else View.GONE
        findViewById<AppCompatImageView>(R.id.btn_check_curved).visibility = if(isShowCheck) View.GONE else View.VISIBLE
        findViewById<AppCompatImageView>(R.id.btn_back_curved).visibility = if(isShowCheck) View.GONE else View.VISIBLE
        if (mountPointBaseName.isNotEmpty())
            findViewById<AppCompatImageView>(R.id.btn_add_curved).visibility = if(isShowCheck) View.GONE else View.VISIBLE
        // The root title comes from the ROOT_TTILE extra, spelled as the parent writes it.
        findViewById<TextView>(R.id.txt_title_curved).text = if(isShowCheck) resources.getString(R.string.lbl_select_items) else intent.getStringExtra("ROOT_TTILE")
    }

    /**
     * Handles each broadcast from the offload service. Progress broadcasts only update the
     * counters. The completion broadcast records which items were transferred and then shows the
     * result now or marks it as pending.
     */
    private fun onSuccessOffloadPhotos(intent: Intent) {
        transferPhotoMode = TransferPhotoActivity.TransferPhotoMode.TRANSFERRING
        // Missing extras default to 0, so a broadcast without counts reads as no progress.
        offloadedFiles = intent.getIntExtra("offloadedFiles", 0)
        totalFiles = intent.getIntExtra("totalFiles", 0)
        progress = intent.getIntExtra("singleprogress", 0).toFloat()
        val isDone = intent.getBooleanExtra("transfer_complete", false)
        val isDelete = intent.getBooleanExtra("isDelete", false)
        // When the service reports deletions, the selection counters in the toolbar are refreshed.
        if (isDelete) {
            addNumberImagePrinter()
        }
        // Everything below runs only once, for the broadcast that marks the transfer as complete.
        if (!isDone) {
            return
        }
        // Mode 0 marks that no transfer is in progress on this screen.
        transferPhotoMode = 0
        val offloadHolder = OffloadHolder.getInstance(this)
        val items = offloadHolder.itemsToDelete
        // The ids of the items waiting for deletion are handed to TransferedHolder. An empty or
        // missing list adds nothing.
        if (items != null && !items.isEmpty()) {
            val mediaSourceIds = ArrayList<Long>(items.size)
            for (item in items) {
                mediaSourceIds.add(item.id)
            }
            TransferedHolder.getInstance().addItems(mediaSourceIds)
        }
        // Worked example: 5 items queued and 2 skipped give the "has skipped" message formatted
        // with 5 and 2. With no skips the plain success message is used.
        val deletes = if ((items != null)) items!!.size else 0
        val skips = offloadHolder.skipped
        // The dialog is shown only while this screen is resumed and the holder still allows it.
        // Otherwise showDialog is set.
        if (isRunning && OffloadHolder.getInstance(this).enableDialog) {
            var msg = ""
            if (skips > 0) {
                msg = getString(R.string.transfer_photo_success_result_has_skipped, deletes, skips)
            } else {
                msg = getString(R.string.transfer_photo_result_successful)
            }
            AlertDialog.Builder(this)
                    .setMessage(msg)
                    .setPositiveButton(R.string.ok) { _: DialogInterface?, _: Int ->
                        showDeleteDialog()
                    }.setCancelable(false).show()
        } else {
            // Recorded for later instead of showing a dialog on a paused screen.
            showDialog = true
        }
    }

    /**
     * Disables further result dialogs first, so one transfer gives at most one keep-or-delete
     * question. Keep only dismisses. Delete broadcasts a cancel marked for filtered transfers and
     * then deletes the queued items through the service.
     */
    private fun showDeleteDialog(){
        OffloadHolder.getInstance(this).enableDialog =  false
        AlertDialog.Builder(this)
                .setMessage(R.string.msg_delete_or_not)
                .setPositiveButton(R.string.keep) { dialogInterface: DialogInterface, _: Int ->
                    dialogInterface.dismiss()
                }
                .setNegativeButton(R.string.delete) { _: DialogInterface?, _: Int ->
                    val intent = Intent("OffloadPhotosService.Cancel")
                    // The flag travels with the cancel broadcast so the receiving side can tell
                    // this request apart.
                    intent.putExtra("filterTransferPhoto", true)
                    LocalBroadcastManager.getInstance(this@SubGroupNewActivity).sendBroadcast(intent)
                    // Deletes the items the offload holder queued during the transfer.
                    NewOffloadPhotosService.deleteItems(this@SubGroupNewActivity)
                }
                .setCancelable(false)
                .show()
    }

    /**
     * Saves every selected item to the device. Remote items with a usable url are downloaded
     * through saveImage. Every other item only counts toward totalItemSave. The success message
     * appears when that counter equals the selection size, whichever path reaches it last.
     */
    private fun saveToDevice() {
        if (DataManager.getListImagePrinter().size > 0) {
            loading(true)
            // Items are emitted on a new thread but handled on the main thread, so each saveImage
            // call is started from the main thread.
            Observable.from(DataManager.getListImagePrinter()).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe({
                val tempUrl = ShareOperation.url(it.sourceUrl)
                // Only remote items with a non-empty url are downloaded. Local items and items
                // without a url are counted as done right away.
                if (!TextUtils.isEmpty(tempUrl) && it.mediaSourceId != -1L) {
                    totalMediaShare++
                    saveImage(tempUrl, it.isVideo, it.mimeType)
                } else {
                    // The same counter is also raised inside saveImage's background emitter, so
                    // updates are synchronized on the activity. Example: with 3 items of which 1
                    // is local, the local one brings it to 1 and the two downloads bring it to 3.
                    synchronized(this@SubGroupNewActivity) { totalItemSave = totalItemSave + 1 }
                    if (totalItemSave == DataManager.getListImagePrinter().size) {
                        handleAnswerSaveImage("Save successful")
                    }
                }
            },{
            // An error from the item stream ends the save with the failure message.
            handleAnswerSaveImage("Save unsuccessful")
            })
            // Set once every item has been dispatched, not when the downloads finish.
            loadAllMediaShare = true
            cancelDialog()
        }
    }

    /**
     * Shows the result, hides the loading view and resets the counter so the next save starts from
     * 0.
     */
    private fun handleAnswerSaveImage(msg: String) {
        showMessageSaveToDevice(msg)
        loading(false)
        // Reset after each result so a later save counts from zero.
        totalItemSave = 0
    }

    /**
     * Creates one shared link for all selected remote items. An empty selection does nothing.
     * Local items are skipped and only noted in the result dialog. A failed or unsuccessful
     * response only hides the loading view.
     */
    fun createSharedLink() {
        if (DataManager.getListImagePrinter().isEmpty()) {
            return
        }

        loading(true)
        cancelDialog()
        // Reset per call, so the notice reflects only the current selection.
        hasLocal = false
        val items = ArrayList<IndexItem>(1)
        for (item in DataManager.getListImagePrinter()) {
            // A mediaSourceId of -1 marks a local item, which cannot be part of a remote link.
            if (item.mediaSourceId != -1L) {
                items.add(item)
            } else {
                hasLocal = true
            }
        }
        // The request runs on the io scheduler and the result is handled on the main thread, where
        // the dialog is shown.
        CreateSharedLink().create(items)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    loading(false)
                    // An unsuccessful response is ignored apart from hiding the loading view.
                    if (it.isSuccess) {
                        Timber.d("url: %s", it.url)
                        showSharedLinkResultDialog(it.url, hasLocal)
                    }
                }) {
                    loading(false)
                    Timber.e(it)
                }
    }

    /**
     * Builds a non-cancelable dialog with the link in a text field and three actions: copy it to
     * the clipboard, send it as text through the chooser, or close. The notice is visible only
     * when local items were left out of the link.
     */
    private fun showSharedLinkResultDialog(link: String, hasLocal: Boolean) {
        val dialogBuilder = AlertDialog.Builder(this)
        val view = View.inflate(this, R.layout.shared_dialog_layout, null)
        // Tells the user that local items were not included.
        view.findViewById<View>(R.id.tv_notification).setVisibility(if(hasLocal) View.VISIBLE else View.GONE)
        val textview = view.findViewById<TextView>(R.id.et_link)
        textview.setText(link)
        // Copying puts the link on the clipboard as plain text and closes the dialog.
        view.findViewById<View>(R.id.btn_copy_link).setOnClickListener {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("shared link", link)
            if (clip != null) {
                clipboard.setPrimaryClip(clip)
            }
            // The listeners read the dialog field at click time, so the create call below must
            // happen before any button is pressed.
            dialog?.dismiss()
        }
        // Shares the link as text through the system chooser after closing the dialog.
        view.findViewById<View>(R.id.btn_share_link).setOnClickListener {
            dialog?.dismiss()
            val sharingIntent = Intent(Intent.ACTION_SEND)
            sharingIntent.setType("text/html")
            sharingIntent.putExtra(Intent.EXTRA_TEXT, link)
            startActivity(Intent.createChooser(sharingIntent, "Share using"))
        }
        view.findViewById<View>(com.ixtevio.companion.R.id.btn_cancel).setOnClickListener {
            dialog?.dismiss() ?: throw NullPointerException()
        }
        // Cancelable is false, so only the three buttons close the dialog.
        dialogBuilder.setView(view).setCancelable(false)
        // Stored in the field that the button listeners look up.
        dialog = dialogBuilder.create()
        dialog?.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        dialog?.show()

    }

    /**
     * Collects apps that accept a shared image, keeping one activity per package. For example, two
     * share targets from the same package leave only the first in the list.
     */
    private fun getListOfSharingSource() {
        val share = Intent(Intent.ACTION_SEND)
        share.type = "image/*"
        val resInfo = packageManager.queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY)
        for (info in resInfo) {
            // Package names are compared ignoring case.
            var isExist = false
            for (res in activities)
                if (res.activityInfo.packageName.equals(info.activityInfo.packageName, ignoreCase = true))
                    isExist = true
            if (!isExist)
                activities.add(info)
        }
    }

    /**
     * Called when the detail screen returns through a shared-element transition. It saves the
     * returned positions for mCallback and scrolls so the target row exists. It then delays the
     * enter transition until the recycler has laid that row out.
     */
    override fun onActivityReenter(requestCode: Int, data: Intent) {
        super.onActivityReenter(requestCode, data)

        val tmpReenterState = data.extras
        // Copied into a new Bundle so later changes to the returned extras do not affect the state
        // mCallback reads.
        mTmpReenterState = Bundle(tmpReenterState)

        val startingPosition = mTmpReenterState!!.getInt("selectedPosition")
        val currentPosition = mTmpReenterState!!.getInt("currentPosition")

        // Scrolling is only needed when the user moved to another item in the detail screen.
        if (startingPosition != currentPosition) {
            findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).scrollToPosition(currentPosition)
        }

        // The transition waits until the next pre-draw. Without the wait, mCallback would look for
        // a view holder that is not laid out yet and fall back to the default mapping.
        supportPostponeEnterTransition()

        findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).viewTreeObserver.addOnPreDrawListener(
                object : ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        // The listener removes itself so the transition is started exactly once.
                        findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).viewTreeObserver.removeOnPreDrawListener(this)
                        findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).requestLayout()
                        supportStartPostponedEnterTransition()
                        return true
                    }
                })
    }

    /**
     * Re-runs the queries of every open level, then sets up the empty-state views, the theme, the
     * adapter listeners, the selection title, a location fix and the layout manager from the
     * current preferences.
     */
    override fun onResume() {
        super.onResume()

        // Read by the offload receiver to decide whether a result dialog may be shown now.
        isRunning = true

        // Collect the responses sequentially so order does not change
        // during multiple fetches
        resumeSubscription?.unsubscribe()
        // Each open level's query runs one after another (prefetch 1, errors reported
        // immediately). Each emission calls attachIndexItemsSubscription, which reloads this
        // level. The parent results themselves are not used. Errors are dropped.
        resumeSubscription = Observable.unsafeCreate(OnSubscribeConcatMap(Observable.from(parentCallsList),
                Func1 { parameters: QueryParameters -> getIndexItemsForFilterType!!.executeAsync(parameters, null) },
                1, OnSubscribeConcatMap.IMMEDIATE))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ indexItems -> attachIndexItemsSubscription() }) { throwable -> }

        // A counter shared with ThumbnailManager. It is raised here and lowered in onPause, so it
        // counts the resumed instances of this activity.
        ThumbnailManager.allowedBySubGroupActivity.incrementAndGet()

        // True when neither local photos nor any remote media source is available
        val isFilter = !(LocalDataSource.getInstance().getLocalEnabled(this) || !RemoteDataSource.getInstance().activeMediaSources.isEmpty())

        // With no source the grid is hidden and a prompt is shown instead. Its text depends on
        // whether the session is logged out.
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

        // The button and text are shown only in the empty case, and the grid only otherwise.
        findViewById<AppCompatButton>(R.id.add_photo_stream_btn).visibility = if (isFilter) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.add_photo_stream_txt).visibility = if (isFilter) View.VISIBLE else View.GONE
        findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).visibility = if (isFilter) View.GONE else View.VISIBLE

        // Recolors the drawer and its children each resume, so a scheme changed elsewhere is
        // picked up.
        applyThemeColor()
        // Re-attaches the listeners that onPause cleared. It must run before any adapter callback
        // is expected.
        updateAdapter()
        if (menuItemNavigation != null) {
            menuItemNavigation!!.isVisible = false
        }
        // Restores the selection count in the toolbar when returning while selection mode is still
        // on.
        if (DataManager.isCheckPrinter()){
            addNumberImagePrinter()
        }
        // Refreshes the coordinates later written into camera photos.
        getCurrentLocation()
        // Applies list or grid, column count and sort order from Preferences, which the top sheet
        // or another screen may have changed.
        updateLayoutManager()
    }

    /**
     * Colors the drawer and every direct child with the scheme's main color and updates the
     * recent-apps task title and icon. From Lollipop on, the window also draws its own black
     * system bar background.
     */
    private fun applyThemeColor() {
        val scheme = ColorSchemeManager.getCurrentScheme(this)
        // System bar drawing flags exist only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = this.window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.setBackgroundDrawable(ColorDrawable(Color.BLACK))
        }

        // The drawer is looked up again for every child because the code keeps no reference to it.
        findViewById<DrawerLayout>(R.id.drawer_layout).setBackgroundColor(scheme.mainColor)
        for (i in 0 until findViewById<DrawerLayout>(R.id.drawer_layout).childCount)
            findViewById<DrawerLayout>(R.id.drawer_layout).getChildAt(i).setBackgroundColor(scheme.mainColor)

        // Update the recent apps title and icon
        Helper.changeColorRecentAppsTitle(
                scheme,
                this,
                BitmapFactory.decodeResource(resources, R.mipmap.kwilt_launcher_icon))
    }

    /**
     * Refreshes the adapter's data and re-attaches this activity as its item and bind listener.
     * The check marks follow the current selection mode. Nothing happens before the adapter
     * exists.
     */
    private fun updateAdapter() {
        if (keyViewAdapter != null) {
            keyViewAdapter!!.update()
            // Cleared in onPause. Restored here so item events are handled only while resumed.
            keyViewAdapter!!.listner = this
            keyViewAdapter!!.bindListener = this
            // The check marks follow the selection mode kept in DataManager.
            keyViewAdapter!!.setShowCheck(DataManager.isCheckPrinter())
            keyViewAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * List view uses the toolbar color as background. Grid view, or a list showing all folders,
     * uses the scheme's background color.
     */
    private fun updateColorScheme() {
        val scheme = ColorSchemeManager.getCurrentScheme(this)
        // The adapter must exist here, because it is dereferenced with !!.
        val isListView = Preferences.getInstance().showListView && !keyViewAdapter!!.isShowAllFolder
        findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).setBackgroundColor(if (isListView) resources.getColor(R.color.color_bg_toolbar) else scheme.backgroundColor)
        findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).setPopupBgColor(Color.DKGRAY)
    }

    /**
     * Finishes this level with the chosen tab index and the current tab list. While sharing, the
     * result code is RESULT_CANCELED, otherwise RESULT_OK. Each parent level passes these extras
     * up in onActivityResult.
     */
    private fun changeTab(position: Int) {
        val intent = Intent()
        intent.putExtra("filterIndex", position)
        intent.putExtra("LIST_MENU", imageItems as Serializable?)
        val lifecycleEventManager = LifecycleEventManager.getInstance()
        // The sharing state picks the result code, which parents handle under different request
        // codes.
        if (lifecycleEventManager.isSharing) {
            setResult(Activity.RESULT_CANCELED, intent)
        } else {
            setResult(Activity.RESULT_OK, intent)
        }
        // finish also removes this level's query parameters from the list of open levels.
        finish()
    }

    /**
     * Cancels the update subscription, ends the resumed-only state, lowers the thumbnail counter
     * raised in onResume and detaches the adapter and lifecycle listeners. Adapter callbacks
     * therefore reach this screen only between onResume and onPause.
     */
    override fun onPause() {
        if (updateSubscription != null && !updateSubscription!!.isUnsubscribed) {
            updateSubscription!!.unsubscribe()
        }
        super.onPause()
        // Set after super.onPause, so a broadcast arriving during pause still sees the screen as
        // running.
        isRunning = false
        // Balances the increment in onResume.
        ThumbnailManager.allowedBySubGroupActivity.decrementAndGet()
        // Detached so that adapter events do not reach a paused screen.
        if (keyViewAdapter != null) keyViewAdapter!!.listner = null
        if (keyViewAdapter != null) keyViewAdapter!!.bindListener = null

        // Removes this activity as a lifecycle listener while paused.
        LifecycleEventManager.getInstance().removeListener(this)
    }

    /**
     * Replaces any running load with a fresh one from the right source: the shoebox explorer in
     * shoebox mode, the filter query otherwise. Rename, folder creation, a result with request
     * code 500 and each parent reload in onResume all go through here.
     */
    internal fun attachIndexItemsSubscription() {
        // Reset at the start of every load.
        loaded = false

        // Unsubscribe before, then attach new subscription
        if (itemSubscription != null && !itemSubscription!!.isUnsubscribed) {
            itemSubscription?.unsubscribe()
            itemSubscription = null
        }
        // The source is chosen once per load from the flag set in handleDataIntent.
        if (isShoebox) {
            getShoeboxFile()
        } else {
            getIndexItems()
        }
    }

    /**
     * Runs this level's query on io and delivers only the latest list when the main thread falls
     * behind. An error only hides the loading view and keeps the old items.
     */
    private fun getIndexItems() {
        getIndexItemsForFilterType?.let {
            // The subscription is stored so the next load or onDestroy can cancel it.
            itemSubscription = it.executeAsync(queryParameters, null)
                    .subscribeOn(Schedulers.io())
                    .onBackpressureLatest()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ indexItems -> setDataList(indexItems) }) { throwable -> setLoading(false) }
        }
    }

    /**
     * Shows the check button when there is at least one non-collection item and selection mode is
     * off. It then replaces the adapter's items, sorted by the adapter's sort code, and hides the
     * loading view. An empty list clears the adapter.
     */
    internal fun setDataList(indexItems: List<IndexItem>) {
        // Stops at the first plain item, since one is enough to allow selection.
        for (indexItem in indexItems){
            if (!indexItem.isCollection && !DataManager.isCheckPrinter()){
                // Set background color for list view
                if (Preferences.getInstance().showListView){findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).setBackgroundColor(
                        resources.getColor(R.color.color_bg_toolbar))}
                findViewById<AppCompatImageView>(R.id.btn_check_curved).visibility = View.VISIBLE
                break
            }
        }

        // Without an adapter the loading view is left as it is.
        if (keyViewAdapter != null) {
            keyViewAdapter!!.setShowCheck(DataManager.isCheckPrinter())
            // An empty result clears the adapter instead of passing an empty list to sort.
            if (indexItems.isEmpty()) {
                keyViewAdapter!!.clearItems()
            } else {
                keyViewAdapter!!.setIndexItems(handleSort(indexItems))
            }

            // Hides the overlay started by initView, the folder dialogs or another load.
            setLoading(false)
        }

    }

    /**
     * Shows or hides the overlay and the loading panel together and starts or stops the frame
     * animation. The throbber's background must be an AnimationDrawable, because the cast would
     * otherwise throw.
     */
    internal fun setLoading(isLoading: Boolean) {
        findViewById<RelativeLayout>(R.id.loading_overlay).visibility = if (isLoading) View.VISIBLE else View.GONE
        findViewById<RelativeLayout>(R.id.loading_data).visibility = if (isLoading) View.VISIBLE else View.GONE

        // Calling start again while the animation is running has no further effect.
        val frameAnimation = findViewById<ImageView>(R.id.throbber_img).background as AnimationDrawable
        if (isLoading) {
            // Start the animation
            frameAnimation.start()
        } else {
            // Stop the animation
            frameAnimation.stop()
        }
    }

    /**
     * Without an item id this level is the device root, and the partitions are listed and then
     * named through getFriendlyNames. With an id, the folder's children are listed and converted
     * directly. Errors hide the loading view.
     */
    private fun getShoeboxFile() {
        // Only nested shoebox levels receive ID_INDEX_ITEM from onGroupSelected.
        if (intent.getStringExtra("ID_INDEX_ITEM") == null) {

            val shoeboxExplorerService = ShoeboxExplorerService()
            shoeboxExplorerService.getShoeboxPartitions(mediaSourceShoeBox!!.session).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    object : Action1<ShoeboxExplorerResponse> {

                        override fun call(response: ShoeboxExplorerResponse) {

                            try {
                                val responseData = response.data
                                val dataIn = responseData.children
                                // A response without children is reported as a missing drive. The
                                // error dialog also stops the loading view.
                                if (dataIn != null && dataIn.size > 0) {
                                    keyViewAdapter?.setShowPartition(true)
                                    getFriendlyNames(dataIn)
                                } else {
                                    showDialogValidateError(resources.getString(R.string.error_drive_not_found))
                                }

                            } catch (e: Exception) {
                                // A malformed response falls through here and stops the loading
                                // view.
                                setLoading(false)
                                e.printStackTrace()
                            }
                        }
                    },
                    Action1<Throwable> { e -> setLoading(false) },
                    Action0 { }
                )
        } else {
            // The folder level lists the folder's children and switches the adapter out of
            // partition mode.
            val shoeboxExplorerService = ShoeboxExplorerService()

            val idExplorerService = intent.getStringExtra("ID_INDEX_ITEM")
            shoeboxExplorerService.getShoeboxFolderFiles(idExplorerService, mediaSourceShoeBox!!.session)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    object : Action1<ShoeboxExplorerResponse> {
                        override fun call(response: ShoeboxExplorerResponse) {
                            // Folder contents are shown as files and folders, not as partitions.
                            keyViewAdapter?.setShowPartition(false)
                            convertShoeboxFileDataToIndexItem(response.data.children)
                        }
                    },
                    Action1<Throwable> { e -> setLoading(false) },
                    Action0 { }
                )
        }

    }

    /**
     * Gives each drive or folder entry a readable name, a total size and a usage fraction from the
     * drive list of the same session. Media and document entries are dropped. An unsuccessful
     * response yields an empty list, which clears the adapter.
     */
    private fun getFriendlyNames(dataIn: ArrayList<ShoeboxFileData>) {
        val transferMediaService = TransferMediaService()
        // The partitions come from one request and the drive metadata from this second request.
        // Both use the same session.
        transferMediaService.getListDriveShoebox(mediaSourceShoeBox!!.session)
            .doOnNext(Action1<ShoeboxGetResponse> { })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                object : Action1<ShoeboxGetResponse> {
                    override fun call(response: ShoeboxGetResponse) {
                        val dataFile = ArrayList<ShoeboxFileData>()
                        // When the response is unsuccessful, dataFile stays empty.
                        if (response.isSuccess()) {
                            // Each entry is matched against every partition of every device.
                            for (shoeboxFileData in dataIn) {

                                //Only set name for drive
                                if (shoeboxFileData.type !== ShoeboxFileData.Type.IMAGE && shoeboxFileData.type !== ShoeboxFileData.Type.VIDEO
                                    && shoeboxFileData.type !== ShoeboxFileData.Type.DOCUMENT && shoeboxFileData.type !== ShoeboxFileData.Type.AUDIO
                                ) {
                                    // Only entries that are not image, video, document or audio
                                    // are kept, so this level shows drives only.
                                    dataFile.add(shoeboxFileData)

                                    // Reset for each entry. Once set, the name carries over to
                                    // later devices in the loop for the same entry.
                                    var name: String? = null
                                    var totalVolumes = ""

                                    val shoeboxDevices = response.data
                                    for (shoeboxDevice in shoeboxDevices) {
                                        for (shoeboxParition in shoeboxDevice.partitions) {
                                            val partition = shoeboxParition
                                            // A partition matches when its upload directory
                                            // contains the entry's name.
                                            if (partition.customUploadDir.contains(shoeboxFileData.name)) {
                                                totalVolumes = getRoundedVolume(partition.bytesTotal)
                                                // Usage is the used fraction: 1000 bytes total and
                                                // 250 free give 0.75. A total of 0 gives NaN in
                                                // float division.
                                                val usage =
                                                    (partition.bytesTotal - partition.bytesFree).toFloat() / partition.bytesTotal
                                                // The file system label comes first, then the
                                                // partition label when the first is empty.
                                                name = partition.fileSystemLabel
                                                if (name.isNullOrEmpty()) {
                                                    name = partition.paritionLabel
                                                }
                                                shoeboxFileData.usagePercent = usage
                                                shoeboxFileData.uploadDir = partition.customUploadDir
                                                shoeboxFileData.mountPointBaseName = partition.mountPointBaseName
                                            }
                                        }
                                        // After each device, an entry still without a name falls
                                        // back to the vendor and then the product.
                                        if (name.isNullOrEmpty()) {
                                            name = shoeboxDevice.vendor
                                        }
                                        if (name.isNullOrEmpty()) {
                                            name = shoeboxDevice.product
                                        }

                                    }
                                    // A name that is still null or empty is written as it is.
                                    shoeboxFileData.name = name
                                    shoeboxFileData.totalVolumes = totalVolumes
                                }

                            }
                        }
                        // Runs for both success and failure. After a failure the list is empty.
                        convertShoeboxFileDataToIndexItem(dataFile)
                    }
                },
                Action1<Throwable> { setLoading(false) }
            )
    }

    /**
     * Formats a byte count as the next power of two in GB, or in TB from 1024 GB up. For example
     * 500,000,000,000 bytes is about 465.7 GB, which rounds to 512 GB, and 2,000,000,000,000 bytes
     * rounds to 2048 GB, shown as "2 TB".
     */
    private fun getRoundedVolume(valueInBytes: Long): String {
        val byteValueTB = getRoundedGigabyte(valueInBytes)
        // Integer division: 4096 GB gives "4 TB".
        return if (byteValueTB >= 1024) {
            "${byteValueTB / 1024} TB"
        } else {
            "$byteValueTB GB"
        }
    }

    /**
     * Turns each explorer entry into an IndexItem with a derived id, thumbnail and source urls,
     * the partition metadata and a collection flag, then hands the list to setDataList for sorting
     * and display. Any exception stops the loading view and drops the whole list.
     */
    private fun convertShoeboxFileDataToIndexItem(responsesIn: ArrayList<ShoeboxFileData>) {
        try {
            val indexItems = ArrayList<IndexItem>()

            for (shoeboxFileData in responsesIn) {

                // These become the query parameters of each shoebox item. The third value is
                // "true", which initListViewItems reads as the top-level flag.
                val enableFeatures = arrayOf(
                    29L.toString(), "0",
                    true.toString()
                )

                val indexItem = IndexItem().apply {
                    // The numeric id is the hash of the string id, so equal string ids always map
                    // to the same IndexItem id.
                    id = shoeboxFileData.id.hashCode().toLong()
                    title = shoeboxFileData.name
                    idShoeboxFile = shoeboxFileData.id
                    mountPointBaseName = shoeboxFileData.mountPointBaseName
                    usagePercent = shoeboxFileData.usagePercent
                    totalVolumes = shoeboxFileData.totalVolumes
                    mimeType = shoeboxFileData.mimeType
                    recentTime = Date(shoeboxFileData.time)
                    mediaSourceId = mediaSourceShoeBox!!.id
                    val tvSubCollectionName = findViewById<TextView>(R.id.tv_toolbar_hint_curved)
                    // Each item records the current toolbar hint as its collection name.
                    collectionName = tvSubCollectionName.text.toString()
                    // The same parameter values are built for every item.
                    queryParameters = QueryParameters(
                        enableFeatures,
                        3,
                        0L
                    )
                    // Shoeboxes, partitions and folders are collections. They open a nested level
                    // and take a full row in the grid.
                    isCollection = shoeboxFileData.type === ShoeboxFileData.Type.SHOEBOX || shoeboxFileData.type === ShoeboxFileData.Type.PARTITION || shoeboxFileData.type === ShoeboxFileData.Type.FOLDER
                    this.thumbnailUrl = convertThumbnailUrl(shoeboxFileData)

                    // A first source url is derived from the thumbnail by swapping the webview
                    // endpoint for the src endpoint.
                    this.thumbnailUrl?.let { sourceUrl = it.replace("/webview", "/src") }

                    // The entry builds its own source url from the session when it has none. The
                    // value assigned below replaces the derived one.
                    if (shoeboxFileData.sourceUrl == null) {
                        shoeboxFileData.buildSourceURL(mediaSourceShoeBox!!.session)
                    }
                    this.sourceUrl = shoeboxFileData.sourceUrl
                    // An empty upload directory on the entry leaves the item's upload directory
                    // unset.
                    if (shoeboxFileData.uploadDir != null && shoeboxFileData.uploadDir.isNotEmpty()) {
                        uploadDir = shoeboxFileData.uploadDir
                    }
                }
                indexItems.add(indexItem)
            }

            // Sorting happens inside setDataList with the adapter's current sort code.
            setDataList(indexItems)
        } catch (e: Exception) {
            setLoading(false)
            e.printStackTrace()
        }
    }

    private fun convertThumbnailUrl(shoeboxFileData: ShoeboxFileData): String {
        val session = mediaSourceShoeBox!!.session
        val port = session.port
        val stringBuffer = StringBuilder()
        // A null port also takes the explicit branch, so the formatted url then contains the text
        // "null" as its port.
        if (session.scheme.equals("https", ignoreCase = true) && port != null && port == 443) {
            // The default HTTPS port is left out of the URL; any other port is written explicitly.
            stringBuffer.append(java.lang.String.format("%s://%s/", session.scheme, session.host))
        } else {
            stringBuffer.append(
                java.lang.String.format(
                    "%s://%s:%s/",
                    session.scheme,
                    session.host,
                    session.port
                )
            )
        }
        // The session's refresh token is passed as a query parameter.
        stringBuffer.append(
            "api/2.0/rest/files/" + shoeboxFileData.id + "/webview?token=" + session.refreshToken
        )
        return stringBuffer.toString()
    }

    /**
     * Inflates the browse menu. The drawer item is shown only outside selection mode and the
     * search item is always hidden. Both items are kept so other code can toggle them.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_browse, menu)
        menuItemNavigation = menu.findItem(R.id.action_drawer)
        if (menuItemNavigation != null) {
            // In selection mode the drawer item stays hidden.
            menuItemNavigation!!.isVisible = !DataManager.isCheckPrinter()
        }
        menuItemSearch = menu.findItem(R.id.action_search)
        if (menuItemSearch != null) {
            menuItemSearch!!.isVisible = false
        }

        return true
    }

    /**
     * Cancels the parent reload, the current load and the extra subscription, and then unregisters
     * the offload receiver. Each field is cleared only when it was still subscribed.
     */
    override fun onDestroy() {
        resumeSubscription?.unsubscribe()
        if (itemSubscription != null && !itemSubscription!!.isUnsubscribed) {
            itemSubscription!!.unsubscribe()
            itemSubscription = null
        }
        if (subscription != null && !subscription!!.isUnsubscribed) {
            subscription!!.unsubscribe()
            subscription = null
        }
        // Also called when the receiver was already unregistered before opening another screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(offloadPhotoReceiver)
        super.onDestroy()
    }

    /**
     * May be called from any thread, so all UI work is posted to the main thread.
     */
    override fun lifecycleEventCompleted(event: LifecycleEvent) {
        if (event == LifecycleEvent.Login || event == LifecycleEvent.Logout) {
            // Both login and logout change which navigation entries apply.
            runOnUiThread(Runnable { updateNavigationMenu() })
        }
        if (event == LifecycleEvent.Logout) {
            // After logout the task returns to the main activity and clears the screens above it.
            runOnUiThread(Runnable {
                // Return to the main activity after logout.
                val intent = Intent(this@SubGroupNewActivity, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
            })
        }

    }

    /**
     * User has selected an item to view in its full size.
     */
    override fun onImageSelected(
        indexItems: List<IndexItem>,
        indexItem: IndexItem,
        layoutPosition: Int,
        view: View
    ) {
        Timber.d("onImageSelected():  Image selected: %s", indexItem)
        // While sharing, the item is handed to the single-argument overload instead of opening the
        // viewer.
        if (!LifecycleEventManager.getInstance().isSharing) {
            val recyclerView = findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view)
            // Scrolls so the tapped row is laid out. The 25 ms delay below gives the scroll time
            // to settle before the transition is set up.
            recyclerView.scrollToPosition(layoutPosition)
            // Open the image after a short delay.
            Handler().postDelayed({
                var parameters = indexItem.queryParameters
                // Timeline banners open with the root parameters of their filter type. Location
                // banners use parameters built from the geocoded coordinates.
                if (parameters.filterType == FilterType.BANNER_TIMELINE) {
                    parameters = QueryParameters.buildRootParametersForFilterType(parameters.filterType)
                } else if (parameters.filterType == FilterType.BANNER_LOCATION) {
                    val locationCache = LocationCache.getInstance()
                    val location = locationCache.geocodeCoordinates(indexItem.latitude, indexItem.longitude)
                    // If geocoding yields no location, the item's own parameters are kept.
                    parameters = location?.let { GetLocationIndexItems.buildBannerQueryParameters(it) } ?: parameters
                }
                // The thumbnail's transition name ties it to the detail screen's shared element.
                // Without a name, the screen opens without a scene transition.
                val imageView = view.findViewById<View>(R.id.thumbnail)
                var activityOptionsCompat: ActivityOptionsCompat? = null
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // A view without a transition name cannot take part in the scene transition.
                    if (imageView.transitionName != null) {
                        activityOptionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(
                            this, imageView, imageView.transitionName!!
                        )
                    }
                }
                // The result comes back under REQUEST_CODE_SELECT_IMAGE. That can change the tab
                // or carry the position to scroll back to.
                SingleImageNewActivity.startActivity(
                    this,
                    findViewById<TextView>(R.id.txt_title_curved).text.toString(),
                    findViewById<TextView>(R.id.tv_toolbar_hint_curved).text.toString(),
                    isUpdateImage,
                    layoutPosition,
                    indexItems,
                    REQUEST_CODE_SELECT_IMAGE,
                    parameters.filterType,
                    activityOptionsCompat,
                    hideTagsSection = false,
                    calledFromSdCard = false,
                    isShoebox = isShoebox
                )

                // Progress broadcasts are no longer handled after the viewer opens.
                LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(offloadPhotoReceiver)

            }, 25)
        } else {
            // Sharing mode hands the item on instead of opening it.
            onImageSelected(indexItem)
        }
    }

    /**
     * Opens the tapped collection as a new level of this activity. Taps are ignored while
     * selection mode shows the cancel button.
     */
    override fun onGroupSelected(indexItem: IndexItem, view: View) {
        val tvCancelCurved = findViewById<KwiltTextView>(R.id.tv_cancel_curved)
        // A visible cancel button means selection mode is on, where taps select items instead of
        // opening them.
        if (tvCancelCurved.visibility == View.GONE) {
            // The receiver is unregistered before this screen goes into the background.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(offloadPhotoReceiver)
            val intent = Intent(this, SubGroupNewActivity::class.java)
            intent.putExtra("IS_SHOEBOX", isShoebox)
            intent.putExtra("groupingType", indexItem.queryParameters as Parcelable?)
            // Shoebox levels pass the session holder, the item id to list, the mount point, the
            // upload directory and the extended folder path.
            if (isShoebox) {
                if (mediaSourceShoeBox != null) {
                    intent.putExtra("MEDIA_SOURCE_SHOEBOX", mediaSourceShoeBox as Serializable?)
                }
                intent.putExtra("ID_INDEX_ITEM", indexItem.idShoeboxFile)
                // At the partition list the mount point is still empty, so the partition's own
                // mount point is passed on.
                intent.putExtra("MOUNT_POINT_BASE_NAME",
                        if (mountPointBaseName.isEmpty()) indexItem.mountPointBaseName else mountPointBaseName)
                // The item's upload directory wins when set, otherwise this level's is inherited.
                intent.putExtra("UPLOAD_DIR",
                        if (indexItem.uploadDir != null && indexItem.uploadDir.isNotEmpty()) indexItem.uploadDir else uploadDir)
                // Above the partition level the path stays empty. Inside a partition it grows by
                // the tapped title: at the root, "Trips" gives "/Trips", and from "/Photos" it
                // gives "/Photos/Trips".
                intent.putExtra("PATH_FOLDER",
                        if (mountPointBaseName.isEmpty()) "" else pathFolder + "/" + indexItem.title)
            }
            intent.putExtra("UPDATE_IMAGE", isUpdateImage)
            val txtTitle = findViewById<TextView>(R.id.txt_title_curved)
            intent.putExtra("ROOT_TTILE", txtTitle.text.toString())

            intent.putExtra("HINT_TITLE", indexItem.title)
            intent.putExtra("LIST_MENU", imageItems as Serializable?)
            intent.putExtra("CURRENT_POSITION", selectedIndexFab)
            // While sharing the child reports under code 100, otherwise under REQUEST_CODE_FILTER.
            // onActivityResult handles the two differently.
            startActivityForResult(intent,
                    if (LifecycleEventManager.getInstance().isSharing) 100 else REQUEST_CODE_FILTER)
        }
    }

    /**
     * Wires the folder option panel opened by onSelectOption: cancel, delete, rename and share.
     * Each action closes the panel except share, which is handled by its own listener.
     */
    private fun initDialogOption() {
        val btnCancel = findViewById<AppCompatButton>(R.id.button_cancel_dialog_option)
        btnCancel.setOnClickListener { handleDialogOption(false) }
        val btnDelete = findViewById<AppCompatTextView>(R.id.btn_delete)
        // The panel is closed before the deletion processor asks for confirmation.
        btnDelete.setOnClickListener {
            handleDialogOption(false)
            deletionProcessor.onDelete()
        }
        val btnRename = findViewById<AppCompatTextView>(R.id.btn_rename)
        // Opens the rename dialog filled with indexItemSelectedOption's title.
        btnRename.setOnClickListener {
            showDialogRenameFolder(true)
            handleDialogOption(false)
        }
        val btnCopy = findViewById<AppCompatTextView>(R.id.btn_share_folder)
        // The folder share action is handled by ShoeboxFolderClickListener, which receives this
        // activity.
        btnCopy.setOnClickListener(ShoeboxFolderClickListener(this))
    }

    /**
     * Builds a raw IndexItem for one explorer entry: a hashed id, thumbnail and source urls from
     * the session, a collection flag for shoebox, partition and folder types, the mime type and
     * the media source id. The collection id is always -1.
     */
    internal fun convertShoeboxFileDataToIndexItem(shoeboxFileData: ShoeboxFileData): IndexItem {
        val indexItem = IndexItem()
        indexItem.isRaw = true
        indexItem.rawId = shoeboxFileData.id
        // The same hashing as the list conversion, so both give equal ids for equal entries.
        indexItem.id = shoeboxFileData.id.hashCode().toLong()
        indexItem.thumbnailUrl = convertThumbnailUrl(shoeboxFileData)
        val isCollection = shoeboxFileData.type == ShoeboxFileData.Type.SHOEBOX ||
                shoeboxFileData.type == ShoeboxFileData.Type.PARTITION ||
                shoeboxFileData.type == ShoeboxFileData.Type.FOLDER
        indexItem.isCollection = isCollection
        // The src url derived here is replaced by the entry's own source url a few lines below.
        if (indexItem.thumbnailUrl != null) {
            indexItem.sourceUrl = indexItem.thumbnailUrl.replace("/webview", "/src")
        }
        // The entry builds its own source url from the session when it has none.
        if (shoeboxFileData.sourceUrl == null) {
            shoeboxFileData.buildSourceURL(mediaSourceShoeBox!!.session)
        }
        indexItem.sourceUrl = shoeboxFileData.sourceUrl
        if (indexItem.thumbnailUrl == null) {
            indexItem.thumbnailUrl = "file:///android_asset/video_icon.png"
        }
        indexItem.mimeType = shoeboxFileData.mimeType
        indexItem.mediaSourceId = mediaSourceShoeBox!!.id
        // The collection id is always -1 for these items.
        indexItem.collectionId = -1
        return indexItem
    }

    /**
     * Renames one folder on the shoebox through its REST API. Both paths arrive Base64-encoded,
     * and the session cookie is added when the cookie store has it. Success reloads the current
     * level; failure only hides the loading view.
     */
    private fun renameFolder(session: StorageProviderSession, pathHashCode: String, pathNewHashCode: String) {
        val url: String
        // The same url rule as convertThumbnailUrl: the port is left out only for https on 443.
        if (session.scheme.equals("https", ignoreCase = true) && session.port == 443) {
            url = String.format("%s://%s/", session.scheme, session.host)
        } else {
            url = String.format("%s://%s:%s/", session.scheme, session.host, session.port)
        }
        // A Retrofit client is built per call for the session's host, with Rx call adapters and
        // Gson conversion.
        val retrofit = Retrofit.Builder()
                .client(RetrofitHelper.getOkHttpClient())
                .baseUrl(url)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        val shoeboxService = retrofit.create<ShoeboxService>(ShoeboxService::class.java)

        // The request carries exactly one old/new path pair.
        val lsFileIds = ArrayList<RenameFolderRequest.FileRenameId>(1)
        lsFileIds.add(RenameFolderRequest().FileRenameId(pathHashCode, pathNewHashCode))

        /*
         * cookie
         */
        val lsCookie = ArrayList<RenameFolderRequest.Cookie>()
        // Only the first cookie with that name is sent. Without it the cookie list is empty.
        val cookieStore = KwiltServer.getActiveServer().cookieStore
        val cookies = cookieStore.cookies
        for (cookie in cookies) {
            if (cookie.name == "HIPPLAYCSID") {
                lsCookie.add(RenameFolderRequest().Cookie(cookie.name, cookie.value))
                break
            }
        }
        // End cookie

        val renameFolderRequest = RenameFolderRequest()
        // Both lists are set on the same request object before sending.
        renameFolderRequest.setCookies(lsCookie)
        renameFolderRequest.setFileIds(lsFileIds)
        // The refresh token authenticates the call, and the reload on success shows the new name.
        shoeboxService.renameFolder(session.refreshToken, renameFolderRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action1<RenameFolderResponse> { attachIndexItemsSubscription() }) { throwable -> setLoading(false) }

    }

    /**
     * Validates the new folder name, builds the old and new full paths and sends the rename. A
     * name already in the list, an empty or single-space name, or any of the characters ? / : * {
     * | } < > " or a backslash fails with an error dialog.
     */
    private fun handlerRenameFolder(nameFolder: String) {
        this.newName = nameFolder
        // The lookahead makes find() succeed as soon as any listed character appears anywhere in
        // the name.
        val regex = Pattern.compile("(?=.*[\\?/:*{|}<>\"])")
        var isExistedName = false
        // Titles are compared exactly, so case differences count as distinct names.
        for (indexItem in keyViewAdapter!!.indexItems) {
            if (indexItem.title == nameFolder) {
                isExistedName = true
                break
            }
        }
        // Duplicates are rejected before the character checks.
        if (isExistedName) {
            showDialogValidateError(getString(R.string.folder_name_exists))
        } else {
            if (nameFolder.isEmpty() || nameFolder == " " ||
                    regex.matcher(nameFolder).find() || nameFolder.contains("\\")) {
                showDialogValidateError(getString(R.string.message_create_folder_error))
            } else {
                // Only one trailing space is dropped: "Trips " becomes "Trips", while "Trips  "
                // keeps one space.
                if (nameFolder.lastIndexOf(" ") == nameFolder.length - 1) {
                    newName = nameFolder.substring(0, nameFolder.lastIndexOf(" "))
                }
                // Paths take the form mount:folder/name. With mount M, folder "/Photos" and the
                // selected title "Trips", the old path is "M:/Photos/Trips". At the partition root
                // it is "M:Trips".
                val path = StringBuilder()
                path.append(mountPointBaseName).append(':')
                if (pathFolder.isNotEmpty()) {
                    path.append(pathFolder).append('/')
                }
                var currentName = indexItemSelectedOption!!.getTitle()
                path.append(currentName)
                currentName = path.toString()
                // The new path has the same structure with the trimmed name, so only the last
                // segment changes.
                var newPath = ""
                if (pathFolder.isNotEmpty()) {
                    newPath = "$mountPointBaseName:$pathFolder/$newName"
                } else {
                    newPath = "$mountPointBaseName:" + newName
                }
                // The API takes both paths as UTF-8 bytes encoded with Base64.
                val data = currentName.toByteArray(charset("UTF-8"))
                val data1 = newPath.toByteArray(charset("UTF-8"))
                val base64path = Base64.encodeToString(data, Base64.DEFAULT)
                val base641path = Base64.encodeToString(data1, Base64.DEFAULT)

                // The session comes from the shoebox with the same account holder as the one being
                // browsed. Every stored device id must resolve to a media source.
                val idStorageDevices = RemoteDataSync.getInstance().storageDevice
                var mediaSource: MediaSource? = null
                for (idStorageDevice in idStorageDevices) {
                    val mediaSourceCustom = RemoteDataSource.getInstance().getMediaSourceById(idStorageDevice)
                    if (mediaSourceCustom!!.isShoebox && mediaSourceCustom.accountHolder == mediaSourceShoeBox!!.accountHolder) {
                        mediaSource = mediaSourceCustom
                        break
                    }
                }
                // Without a matching shoebox the rename is not sent and the folder error is shown.
                if (mediaSource != null) {
                    val session = mediaSource.session
                    renameFolder(session, base64path, base641path)
                } else {
                    showMessageDialog(getString(R.string.message_create_folder_error), this)
                }
                // The dialog was already dismissed by the create button, so this call has no
                // further effect.
                dialogRenameFolder.dismiss()
            }
        }
    }

    /**
     * Hides the loading view before the message, so the dialog is not left above a spinning
     * overlay.
     */
    private fun showDialogValidateError(textError: String) {
        setLoading(false)
        showMessageDialog(textError, this)
    }

    /**
     * Shows or hides the folder option panel. While it is shown the bottom buttons are hidden and
     * the toolbar is covered so it cannot be tapped.
     */
    internal fun handleDialogOption(isShow: Boolean) {
        findViewById<RelativeLayout>(R.id.dialog_layout_select_option).visibility = if (isShow) View.VISIBLE else View.GONE
        findViewById<RelativeLayout>(R.id.layout_buttons_bottom).visibility = if (isShow) View.GONE else View.VISIBLE
        findViewById<FrameLayout>(R.id.layout_disable_toolbar).visibility = if (isShow) View.VISIBLE else View.GONE
    }

    /**
     * Same overlay behaviour as handleDialogOption, for the transfer destination panel.
     */
    private fun handleShowDialogCopy(isShow: Boolean) {
        findViewById<RelativeLayout>(R.id.dialog_layout_select_copy).visibility = if (isShow) View.VISIBLE else View.GONE
        findViewById<RelativeLayout>(R.id.layout_buttons_bottom).visibility = if (isShow) View.GONE else View.VISIBLE
        findViewById<FrameLayout>(R.id.layout_disable_toolbar).visibility = if (isShow) View.VISIBLE else View.GONE
    }

    /**
     * Folder options exist only inside a partition of a shoebox. Elsewhere the long press does
     * nothing here.
     */
    override fun onSelectOption(item: IndexItem?) {
        if (isShoebox && mountPointBaseName.length > 0) {
            findViewById<RelativeLayout>(R.id.dialog_layout_select_option).setBackgroundColor(Color.parseColor("#73000000"))
            handleDialogOption(true)
            // Kept for the rename dialog and the deletion processor.
            indexItemSelectedOption = item
        }
    }

    /**
     * A new dialog is built on every call and stored in dialogRenameFolder. Rename mode fills in
     * the selected folder's title and puts the cursor after it. Creation starts empty.
     */
    private fun showDialogRenameFolder(isRename: Boolean) {
        // Replaces any earlier dialog in the field. The handlers dismiss whichever dialog the
        // field holds when they run.
        dialogRenameFolder = Dialog(this)
        dialogRenameFolder.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogRenameFolder.setCancelable(false)
        dialogRenameFolder.setContentView(R.layout.dialog_add_folder)
        val window = dialogRenameFolder.window
        val params = WindowManager.LayoutParams()
        window?.let {
            params.copyFrom(it.attributes)
            // Fixed width of 300 dp, converted to pixels for the current screen.
            params.width = convertDpToPixel(300f, this).toInt()
            params.height = WindowManager.LayoutParams.WRAP_CONTENT
            params.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER
            window.attributes = params
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        }

        val btnCancel = dialogRenameFolder.findViewById<Button>(com.ixtevio.companion.R.id.btn_cancel)
        val btnCreate = dialogRenameFolder.findViewById<Button>(R.id.btn_create)
        val txtTitle = dialogRenameFolder.findViewById<TextView>(R.id.txt_title_dialog)
        val edInputFolder = dialogRenameFolder.findViewById<EditText>(R.id.ed_name_folder)
        // Rename requires indexItemSelectedOption, set by onSelectOption.
        if (isRename) {
            val name = indexItemSelectedOption!!.title
            edInputFolder.setText(name)
            edInputFolder.setSelection(name.length)
        }
        txtTitle.text = resources.getString(if (isRename) R.string.title_rename_folder else R.string.title_create_folder)
        btnCreate.text =  resources.getString(if (isRename) R.string.rename else R.string.create)
        btnCancel.setOnClickListener { dialogRenameFolder.dismiss() }
        // Empty input is ignored and the dialog stays open. Spaces and forbidden characters are
        // checked later by the handlers.
        btnCreate.setOnClickListener {
            // The loading view is shown before the handler runs. Every handler path hides it
            // again, through an error or the reload.
            if (edInputFolder.text.toString().isNotEmpty()) {
                dialogRenameFolder.dismiss()
                setLoading(true)
                if (isRename) {
                    handlerRenameFolder(edInputFolder.text.toString())
                } else {
                    handleNewFolder(edInputFolder.text.toString())
                }
            }
        }
        dialogRenameFolder.show()
        edInputFolder.requestFocus()
    }

    /**
     * From Lollipop on, the status bar takes the toolbar color. The curved toolbar, spacer, add
     * button, root title and hint are shown with the titles from the intent extras.
     */
    private fun setTitleToolbar() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.color_bg_toolbar)
        }
        // The curved toolbar is always shown on this screen.
        val editorToolbarCurved = findViewById<CurvedBottomToolbarView>(R.id.toolbar_layout_curved)
        editorToolbarCurved.visibility = View.VISIBLE

        val space = findViewById<View>(R.id.space)
        space.visibility = View.VISIBLE
        // Shown here unconditionally. initView hides it again at levels without a mount point.
        val addButton = findViewById<AppCompatImageView>(R.id.btn_add_curved)
        addButton.visibility = View.VISIBLE

        val titleToolbar = findViewById<TextView>(R.id.txt_title_curved)
        // The root title stays the same across nested levels. The hint shows the current level's
        // title.
        titleToolbar.text = intent.getStringExtra("ROOT_TTILE")

        val layoutHint = findViewById<LinearLayout>(R.id.layout_toolbar_title_hint_curved)
        layoutHint.visibility = View.VISIBLE

        val txtHint = findViewById<TextView>(R.id.tv_toolbar_hint_curved)
        txtHint.text = intent.getStringExtra("HINT_TITLE")

    }

    /**
     * Refreshes the counter after each single check or uncheck.
     */
    override fun onCheck(indexItem: IndexItem) {
        addNumberImagePrinter()
    }

    /**
     * A long press turns selection mode on or off through DataManager. Turning it on shows the
     * select-all and cancel controls and a count title. Turning it off hides them and clears the
     * selection.
     */
    override fun onLongImageSelectedImage(indexItem: IndexItem) {
        // The adapter's check marks follow the value returned by setCheckPrinter.
        keyViewAdapter!!.setShowCheck(DataManager.setCheckPrinter())
        if (DataManager.isCheckPrinter()) {
            addNumberImagePrinter()
            menuItemNavigation?.isVisible = false
            val tvCancel = findViewById<KwiltTextView>(R.id.tv_cancel_curved)
            tvCancel.visibility = View.VISIBLE

            val tvSelectAll = findViewById<KwiltTextView>(R.id.tv_select_all_curved)
            tvSelectAll.visibility = View.VISIBLE
            val titleToolbar = findViewById<TextView>(R.id.txt_title_curved)
            titleToolbar.visibility = View.GONE
            val editorToolbarCurved = findViewById<ImageView>(R.id.share_dialoge_img)
            editorToolbarCurved.visibility = View.VISIBLE
            // With a selection the title shows the count and the options icon is active. With
            // none, the prompt and the inactive icon are shown.
            if (DataManager.getListImagePrinter().size > 0) {
                val editorToolbarCurved = findViewById<TextView>(R.id.txt_title_curved)
                editorToolbarCurved.text = getString(R.string.lbl_selected_items, DataManager.getListImagePrinter().size )
                findViewById<ImageView>(R.id.share_dialoge_img).setBackgroundResource(R.drawable.func_options_on)
            } else {
                val editorToolbarCurved = findViewById<TextView>(R.id.txt_title_curved)
                editorToolbarCurved.text = getString(R.string.lbl_select_items)
                findViewById<ImageView>(R.id.share_dialoge_img).setBackgroundResource(R.drawable.func_options_off)
            }
            findViewById<RelativeLayout>(R.id.bottom_rl).visibility = View.VISIBLE
        } else {
            // Leaving selection mode clears the stored selection and resets the title and icon.
            menuItemNavigation?.isVisible = false
            val tvSelectAll = findViewById<KwiltTextView>(R.id.tv_select_all_curved)
            tvSelectAll.visibility = View.GONE
            val titleToolbar = findViewById<TextView>(R.id.txt_title_curved)
            titleToolbar.visibility = View.VISIBLE
            // Clearing here keeps a later selection mode from starting with stale items.
            DataManager.clearListImage()
            val editorToolbarCurved = findViewById<TextView>(R.id.txt_title_curved)
            editorToolbarCurved.text = getString(R.string.lbl_select_items)
            val buttonTransfer = findViewById<ImageView>(R.id.share_dialoge_img)
            buttonTransfer.visibility = View.GONE
            findViewById<ImageView>(R.id.share_dialoge_img).setBackgroundResource(R.drawable.func_options_off)
        }

    }

    /**
     * Writes the selection count into the title, with separate strings for exactly one and for
     * several items. With nothing selected it shows the prompt and the inactive options icon.
     */
    private fun handleTitleSelected() {
        if (DataManager.getListImagePrinter().size > 0) {

            // One item uses the singular string. Any larger count uses the plural string with the
            // number.
            if (DataManager.getListImagePrinter().size == 1) {
                val titleToolbar = findViewById<TextView>(R.id.txt_title_curved)
                titleToolbar.text = getString(R.string.selected_item_transfer, 1.toString())
            } else {
                val titleToolbar = findViewById<TextView>(R.id.txt_title_curved)
                titleToolbar.text = getString(R.string.selected_items_transfer, DataManager.getListImagePrinter().size.toString())
            }
            findViewById<ImageView>(R.id.share_dialoge_img).setBackgroundResource(R.drawable.func_options_on)
        }else{
            val editorToolbarCurved = findViewById<TextView>(R.id.txt_title_curved)
            editorToolbarCurved.text = getString(R.string.lbl_select_items)
            findViewById<ImageView>(R.id.share_dialoge_img).setBackgroundResource(R.drawable.func_options_off)
        }
    }

    /**
     * Creates a folder in the current path. The trimmed name is checked against existing titles,
     * then the root folder name and the sub-path are derived and the upload is started. A
     * duplicate name shows an error and stops the loading view.
     */
    private fun handleNewFolder(nameFolder: String) {
        // Drop a single trailing space from the entered name
        nameNewFolder = if (nameFolder.lastIndexOf(" ") == nameFolder.length - 1) {
            val index = nameFolder.lastIndexOf(" ")
            nameFolder.substring(0, index)
        } else {
            nameFolder
        }
        // Titles must match exactly to count as a duplicate.
        var isSameFolderName = false
        for (item in keyViewAdapter!!.indexItems) {
            if (item.title == nameNewFolder) {
                isSameFolderName = true
                break
            }
        }
        // A duplicate name stops here, before any request is sent.
        if (isSameFolderName) {
            val message = resources.getString(R.string.folder_name_exists)
            showMessageDialog(message, this)
            setLoading(false)
        } else {
            setLoading(true)
            // At the partition root the new name is itself the root and the sub-path is "/".
            if (pathFolder.isEmpty()) {
                nameRootFolder = nameNewFolder
                pathNewFolder = "/"
            } else {
                // The leading "/" is dropped, and the first segment becomes the root. For
                // "/Photos/Trips" the root is "Photos".
                nameRootFolder = pathFolder.substring(1, pathFolder.length)
                if (nameRootFolder.contains("/")) {
                    nameRootFolder =
                        nameRootFolder.substring(0, nameRootFolder.indexOf("/"))
                }
                // The sub-path is what follows the root plus the new name. For "/Photos/Trips" and
                // "New" it gives "/Trips/New". For "/Photos" alone it gives "/New".
                pathNewFolder = "${pathFolder.substring((nameRootFolder.length + 1), pathFolder.length)}/${nameNewFolder}"
            }
            // The shoebox session is needed for the upload. Without it only the error is shown.
            if(mediaSourceShoeBox != null){
                newFolder(mediaSourceShoeBox!!.session)
            }else{
                showMessageDialog(getString(R.string.message_create_folder_error), this)
            }
            dialogRenameFolder.dismiss()
        }
    }

    /**
     * Creates the folder by uploading a one-byte placeholder named ".temp" into the derived
     * sub-path under the root album. On success it calls onProgressUpdate(100), which reloads the
     * list. Failure calls onError.
     */
    private fun newFolder(storageProviderSession: StorageProviderSession) {
        val url: String
        val port = storageProviderSession.port
        // The port is left out only for https on 443, as in convertThumbnailUrl.
        url = if (storageProviderSession.scheme.equals("https", ignoreCase = true) && port != null && port == 443) {
            String.format("%s://%s/", storageProviderSession.scheme, storageProviderSession.host)
        } else {
            String.format("%s://%s:%s/", storageProviderSession.scheme, storageProviderSession.host, storageProviderSession.port)
        }
        // The placeholder file is written into the cache directory and deleted when the process
        // exits.
        val file = createFileTemp()
        val fileBody = ProgressRequestBody(file, this)
        // The progress body reports upload progress to this activity's callbacks.
        val body = MultipartBody.Part.createFormData("file", ".temp", fileBody)
        // The path and album name are read now, so clearing pathNewFolder after the call does not
        // change this request.
        val pathParams = RequestBody.create(MediaType.parse("text/plain"), pathNewFolder)
        val albumName = RequestBody.create(MediaType.parse("text/plain"), nameRootFolder)

        // Uses a client built with a 15 * 1000 setting from RetrofitHelper, separate from the
        // rename client.
        val mediaListWebService = Retrofit.Builder()
                .baseUrl(url)
                .client(RetrofitHelper.getOkHttpClient(15 * 1000))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ShoeboxService::class.java)
        // The upload directory of this level decides where the shoebox stores the placeholder.
        mediaListWebService.uploadMedia(uploadDir, storageProviderSession.refreshToken,
                body, pathParams, albumName, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Success is treated like a finished upload, which reloads the list and hides
                    // the loading view.
                    onProgressUpdate(100)
                }, {
                    onError()
                })
        // Cleared right after the request is built, so each creation computes a fresh path.
        pathNewFolder = ""

    }

    // One-byte placeholder file sent as the upload payload when creating a folder
    private fun createFileTemp(): File {
        // The placeholder goes into the app's cache directory with a generated name.
        val file = File.createTempFile("temp-", null, cacheDir)
        file.deleteOnExit()
        var outStream: FileOutputStream? = null
        try {
            // Opened in append mode. The file is new, so it ends up holding exactly the one byte
            // written below.
            outStream = FileOutputStream(file, true)
            // Writes the single byte 1 as the upload payload.
            outStream.write(1)
        } catch (e: FileNotFoundException) {
            val message = getString(R.string.message_create_folder_error)
            showMessageDialog(message, this)
        } catch (e: IOException) {
            val message = getString(R.string.message_create_folder_error)
            showMessageDialog(message, this)
        } finally {
            if (outStream != null) {
                outStream.close()
            }
        }
        return file
    }

    /**
     * Refreshes the title count, keeps the bottom bar visible and flips the select-all label to
     * "deselect all" when every adapter row is selected.
     */
    private fun addNumberImagePrinter() {
        handleTitleSelected()
        val bottomRl = findViewById<RelativeLayout>(R.id.bottom_rl)
        bottomRl.visibility = View.VISIBLE
        val dataList = DataManager.getListImagePrinter()
        val sizeData = dataList.size
        // Compared with the adapter's item count. When every row is selected, the button offers
        // deselect instead.
        if (keyViewAdapter != null && sizeData == keyViewAdapter!!.itemCount) {
            val txt = findViewById<KwiltTextView>(R.id.tv_select_all_curved)
            txt.text = getString(R.string.lbl_deselect_all)
        } else {
            val txt = findViewById<KwiltTextView>(R.id.tv_select_all_curved)
            txt.text = getString(R.string.lbl_select_all)
        }
    }

    /**
     * Home finishes this level, and the drawer item opens the settings drawer on the end side.
     * Everything else goes to the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.action_drawer -> {
                val dl = findViewById<DrawerLayout>(R.id.drawer_layout)
                // The drawer sits at the end edge, as in drawerClick.
                dl.openDrawer(Gravity.END)
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Removes this level's query parameters from the list of open levels before finishing, so
     * parent reloads in onResume no longer include it.
     */
    override fun finish() {
        queryParameters?.let {
            parentCallsList.remove(it)
        }
        super.finish()
    }

    /**
     * Handles results from nested levels, the viewer, the printer flow and the camera. Several
     * branches finish this level with the same extras, so tab changes and share results travel up
     * through every open level.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // An image picked for an update finishes every level with RESULT_OK before any other
        // branch is considered.
        if (isUpdateImage && DataManager.isUpdateImage) {
            setResult(RESULT_OK)
            finish()
            return
        }
        // Code 100 comes from a nested level opened while sharing: a cancel carries the tab index
        // up, and a share result is passed on unchanged.
        if (100 == requestCode) {
            // The tab index is taken from the child's extras and passed up with RESULT_CANCELED.
            if (resultCode == Activity.RESULT_CANCELED && data != null) {
                val intent = Intent()
                intent.putExtra("filterIndex", data.getIntExtra("filterIndex", 0))
                setResult(Activity.RESULT_CANCELED, intent)
                finish()
            }
            // Only a result marked with SHARE_IMAGE is passed on unchanged.
            if (resultCode == Activity.RESULT_OK && data != null && data.getBooleanExtra("SHARE_IMAGE", false)) {
                setResult(Activity.RESULT_OK, data)
                finish()
            }
        } else if (500 == requestCode) {
            // Code 500 with RESULT_OK reloads this level.
            if (resultCode == Activity.RESULT_OK) {
                attachIndexItemsSubscription()
            }
        } else if (REQUEST_CODE_FILTER == requestCode && Activity.RESULT_OK == resultCode) {
            // A tab change from a nested level is passed up with the same tab list and index,
            // finishing this level too.
            val intent = Intent()
            // The child's LIST_MENU is re-wrapped as a Serializable and its filterIndex boxed, in
            // the same way changeTab writes them.
            intent.putExtra("LIST_MENU", data?.getParcelableArrayListExtra<Parcelable>("LIST_MENU") as Serializable?)
            intent.putExtra("filterIndex", data?.getIntExtra("filterIndex", 0) as Serializable?)
            setResult(Activity.RESULT_OK, intent)
            finish()
        } else if (REQUEST_CODE_PRINTER == requestCode) {
            // The adapter is redrawn after the printer flow whatever the result, and the count
            // only on RESULT_OK.
            keyViewAdapter!!.notifyDataSetChanged()
            if (resultCode == Activity.RESULT_OK) {
                addNumberImagePrinter()
            }
        } else if (REQUEST_CODE_SELECT_IMAGE == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // A RESULT_OK from the viewer must carry data, because a missing intent throws
                // here.
                val bundle = data ?: throw NullPointerException()
                // CHANGE_TAB asks for a tab change and finishes this level with the new index.
                if (bundle.getBooleanExtra("CHANGE_TAB", false)) {
                    val intent = Intent()
                    intent.putExtra("filterIndex", bundle.getIntExtra("filterIndex", 0))
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                } else if (bundle.getBooleanExtra("positionimage", false)) {
                    // When the viewer returns a position, the grid scrolls to the item last shown
                    // and delays the transition, as in onActivityReenter.
                    val selectedPosition = bundle.getIntExtra("selectedPosition", 0)
                    val currentPosition = bundle.getIntExtra("currentPosition", 0)
                    if (selectedPosition != currentPosition) {
                        val recyclerView = findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view)
                        recyclerView.scrollToPosition(currentPosition)
                    }

                    // The transition resumes after the next pre-draw, once the scrolled row is
                    // laid out.
                    supportPostponeEnterTransition()
                    val vto = findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).viewTreeObserver
                    vto.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                        override fun onPreDraw(): Boolean {
                            findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).viewTreeObserver.removeOnPreDrawListener(this)

                            findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).requestLayout()
                            // The exception is caught and printed here.
                            try {
                                supportStartPostponedEnterTransition()
                            } catch (e: NullPointerException) {
                                e.printStackTrace()
                            }

                            return true
                        }
                    })

                    updateLayoutManager()
                }
            }
        } else if (CAPTURE_MEDIA == requestCode && resultCode == Activity.RESULT_OK) {
            // The camera result must include the file path extra, because a missing intent throws
            // here.
            val bundle = data ?: throw NullPointerException()
            val urlPath = bundle.getStringExtra("io.memfis19.annca.camera_video_file_path")
            // Videos, recognised by ".mp4" in the path, are only scanned. Photos first get the
            // current GPS position written into their EXIF data, and saveExifData then scans them.
            if (urlPath.contains(".mp4")) {
                scanPhoto(urlPath)
            } else {
                saveExifData(urlPath)
            }
        }

        // Opens the share dialog when the write-storage request code returns RESULT_OK.
        if (resultCode == Activity.RESULT_OK && requestCode == WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST) {
            defaultShareDialog()
        }
    }

    /**
     * Opens the share dialog once write-storage access is granted. Other request codes and denials
     * are ignored.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The first grant result belongs to the single permission requested.
        if (requestCode == WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST && grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            defaultShareDialog()
        }
    }

    /**
     * Asks the media scanner to index one file. The connection scans the file as soon as it
     * connects and disconnects after the scan completes, so each call keeps the connection only as
     * long as one scan takes.
     */
    private fun scanPhoto(imageFileName: String) {
        // Any earlier connection in the field is replaced.
        msConn = MediaScannerConnection(this, object : MediaScannerConnection.MediaScannerConnectionClient {
            override fun onMediaScannerConnected() {
                // Scanning can only start once the connection callback has fired.
                msConn?.scanFile(imageFileName, null)
                Timber.d("connection established")
            }

            override fun onScanCompleted(path: String, uri: Uri) {
                // Disconnects after the single scan so the connection is not kept open.
                msConn?.disconnect()
                Timber.d("scan completed")
            }
        })
        msConn?.connect()
    }

    /**
     * Tells the adapter whether the grid is being dragged or is settling after a fling.
     */
    override fun onHolderBound(): Boolean {
        return findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view)?.scrollState == RecyclerView.SCROLL_STATE_DRAGGING ||
                findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view)?.scrollState == RecyclerView.SCROLL_STATE_SETTLING
    }

    /**
     * Exposes this activity as the Context for the interfaces it implements.
     */
    override val context: Context get() {
        return this
    }

    /**
     * Toggles selection mode from the check button or the cancel label. A hidden cancel label
     * means selection mode is off, and the screen switches into it. A visible label means it is
     * on, and the screen switches back.
     */
    override fun setupUncheck() {
        // The cancel label's visibility is the flag that tells the two modes apart.
        if (tv_cancel_curved.visibility == View.GONE) {
            handleViewShowCheck(true)
            tv_cancel_curved.text = getString(R.string.cancel)
            // In update-image mode, entering selection mode is treated as a finished pick and the
            // level closes with RESULT_OK.
            if (isUpdateImage) {
                DataManager.isUpdateImage = true
                setResult(Activity.RESULT_OK, Intent())
                finish()
                return
            }

            // The adapter's check marks follow the value returned by setCheckPrinter.
            keyViewAdapter!!.setShowCheck(DataManager.setCheckPrinter())
            menuItemNavigation?.setVisible(false)
            tv_select_all_curved.visibility = View.GONE
            dialog_layout.visibility = View.GONE
            txt_title_curved.visibility = View.VISIBLE
            txt_title_curved.text = getString(R.string.lbl_select_items)
            share_dialoge_img.visibility = View.VISIBLE
            layout_menu_filter.visibility = View.GONE
            tv_select_all_curved.visibility = View.VISIBLE
            // Each entry into selection mode starts with an empty selection.
            DataManager.clearListImage()

        } else {
            // Switches the toolbar back to browse mode before the selection state is updated.
            handleViewShowCheck(false)
            keyViewAdapter?.setShowCheck(DataManager.setCheckPrinter())
            menuItemNavigation?.setVisible(false)

            // If DataManager still reports selection mode, the count and the selection controls
            // are shown again. Otherwise the selection is cleared and the root title returns.
            if (DataManager.isCheckPrinter()) {
                addNumberImagePrinter()
                txt_title_curved.visibility = View.GONE
                tv_cancel_curved.visibility = View.VISIBLE
                bottom_rl.visibility = View.VISIBLE
                if (DataManager.getListImagePrinter().size > 0) {
                    txt_title_curved.text = getString(R.string.lbl_selected_items, DataManager.getListImagePrinter().size)
                    share_dialoge_img.setBackgroundResource(R.drawable.func_options_on)
                } else {
                    txt_title_curved.text = getString(R.string.lbl_select_items)
                    share_dialoge_img.setBackgroundResource(R.drawable.func_options_off)
                }
            } else {
                // Browse mode restores the root title from the intent and clears any leftover
                // selection.
                txt_title_curved.visibility = View.VISIBLE
                DataManager.clearListImage()
                txt_title_curved.text = intent.getStringExtra("ROOT_TTILE")

                share_dialoge_img.setBackgroundResource(R.drawable.func_options_off)
            }
            // Both branches end by showing the filter carousel and hiding the select-all control
            // and the options icon.
            tv_cancel_curved.text = getString(R.string.select)
            tv_select_all_curved.text = getString(R.string.lbl_select_all)
            share_dialoge_img.visibility = View.GONE
            layout_menu_filter.visibility = View.VISIBLE
            tv_select_all_curved.visibility = View.GONE
        }
    }

    /**
     * Each back press undoes one thing, in order: the open drawer, selection mode, the option
     * panel, the expanded top sheet, then the loading overlay. Only when none applies is the level
     * closed.
     */
    override fun onBackPressed() {
        when {
            //Back for  Drawer
            drawer_layout.isDrawerOpen(GravityCompat.END) -> drawer_layout.closeDrawers()

            //Back from CheckView
            tv_cancel_curved.visibility == View.VISIBLE -> {
                // Back leaves selection mode instead of closing the screen.
                setupUncheck()
            }

            //Back Pop up Dialog
            dialog_layout_select_option.visibility == View.VISIBLE -> {
                // Back closes the folder option panel instead of the screen.
                handleDialogOption(false)
            }

            //Back from TopSheet
            topSheetBehavior.state == TopSheetBehavior.STATE_EXPANDED -> topSheetBehavior.state = TopSheetBehavior.STATE_COLLAPSED

            //Back from Loading
            loading_overlay.visibility == View.VISIBLE -> loading_overlay.visibility = View.GONE

            else -> {
                // Removes this level from the list of open levels before the default back
                // handling, as finish() does.
                parentCallsList.remove(queryParameters)
                super.onBackPressed()
            }
        }
    }

    /**
     * Selects or deselects every item, depending on the label's current text. An empty adapter
     * does nothing. The title count is refreshed one second later through mRunnable.
     */
    private fun selectAllItem() {
        // Returns only when the adapter exists and has an empty list.
        if (keyViewAdapter != null && keyViewAdapter!!.indexItems != null && keyViewAdapter!!.indexItems.isEmpty()) {
            return
        }
        // Characters up to and including space are trimmed from both ends before comparing.
        val text = tv_select_all_curved.text.toString().trim { it <= ' ' }
        // Selecting happens only when the label reads "Select All", compared ignoring case. Any
        // other text counts as deselect.
        if (text.equals("Select All", ignoreCase = true)) {
            tv_select_all_curved.setText(R.string.lbl_deselect_all)
            share_dialoge_img.setBackgroundResource(R.drawable.func_options_on)
            // The filter type, or 0 when there is no query, is passed to the adapter's select-all
            // call.
            keyViewAdapter?.selectAllItem((queryParameters?.filterType
                    ?: 0), false)
        } else {
            tv_select_all_curved.setText(R.string.lbl_select_all)
            share_dialoge_img.setBackgroundResource(R.drawable.func_options_off)
            keyViewAdapter?.DeselectAllItem((queryParameters?.filterType ?: 0))
        }
        // Delayed so the adapter has applied the new selection before the title reads the count.
        handler.postDelayed(mRunnable, 1000)
    }

    /**
     * Opens the options panel for the current selection and shows only the actions that apply.
     * Transfer and save depend on local versus remote items, the shared link on remote items,
     * print on photos and videos, and ordering prints on the absence of videos. An empty selection
     * does nothing.
     */
    fun showSharingDialog() {
        // Only a non-empty selection opens the panel.
        if (DataManager.getListImagePrinter().size > 0) {
            dialog_layout.setBackgroundColor(Color.parseColor("#73000000"))
            layout_disable_toolbar.visibility = View.VISIBLE
            // Decides the transfer and save buttons before the panel appears.
            checkAbleToTransferPhotos()
            dialog_layout.visibility = View.VISIBLE
            order_print_btn_wrapper.visibility = View.VISIBLE
            selectedPhotos = ArrayList()
            edit_btn_wrapper.visibility = View.GONE
            // Captured here and reused by the share dialogs that follow.
            selectedPhotoVideo = getPhotoVideoList()
            // A single item offers a shared link only when it is remote. For several items the
            // link appears if any item is remote.
            if (DataManager.getListImagePrinter().size == 1) {
                val indexItem = DataManager.getListImagePrinter()[0]
                if (!indexItem.isVideo) {
                    edit_btn_wrapper.visibility = View.GONE
                }
                // The single item's mediaSourceId decides the link button: -1 hides it.
                shared_link_wrapper
                        .visibility = if (indexItem.mediaSourceId == -1L) View.GONE else View.VISIBLE
            } else {
                // Any video among several items hides the order-print button.
                showPrint()
                shared_link_wrapper
                        .visibility = View.GONE
                showShareLink()
            }
            // Printing needs at least one photo or video in the selection.
            if (selectedPhotoVideo.isEmpty()) {
                print_btn.visibility = View.GONE
            }
        }
    }

    /**
     * Hides order printing as soon as one selected item is a video.
     */
    private fun showPrint() {
        for (item in DataManager.getListImagePrinter()) {
            if (item.isVideo) {
                order_print_btn_wrapper.visibility = View.GONE
                break
            }
        }
    }

    /**
     * Shows the link button as soon as one selected item is remote.
     */
    private fun showShareLink() {
        for (item in DataManager.getListImagePrinter()) {
            if (item.mediaSourceId != -1L) {
                shared_link_wrapper.visibility = View.VISIBLE
                break
            }
        }
    }

    /**
     * Transfer appears only when a shoebox exists and every selected item is a local file. Save to
     * device appears only when a shoebox exists and no selected item is local. For example, with 3
     * selected of which 2 are local, neither button is shown.
     */
    private fun checkAbleToTransferPhotos() {
        // Collects the shoeboxes among the storage devices
        shoeBoxes = ArrayList()
        // Every stored device id must resolve to a media source, because the lookup is
        // dereferenced with !!.
        val storageDeviceIds = RemoteDataSync.getInstance().storageDevice
        for (i in storageDeviceIds) {
            val storageDevice = RemoteDataSource.getInstance().getMediaSourceById(i)!!
            if (storageDevice.isShoebox) {
                shoeBoxes?.add(storageDevice)
            }
        }
        // Rebuilt on every call so earlier selections do not linger.
        selectedPhotos = ArrayList()
        if (DataManager.getListImagePrinter().size > 0) {
            for (indexItem in DataManager.getListImagePrinter()) {
                val thumbnailUrl: String? = ShareOperation.url(indexItem.thumbnailUrl)
                if (thumbnailUrl != null && !thumbnailUrl.equals("", ignoreCase = true)) {
                    // Items count as local when their thumbnail url starts with "file:/".
                    if ((thumbnailUrl.startsWith("file:/"))) selectedPhotos?.add(indexItem)
                }
            }


        }

        //only show if there are photos
        transfer_btn_wrapper.visibility = if (shoeBoxes != null && shoeBoxes!!.isNotEmpty() && selectedPhotos != null && selectedPhotos!!.isNotEmpty() && selectedPhotos!!.size == DataManager.getListImagePrinter().size) View.VISIBLE else View.GONE
        // Save is offered for all-remote selections.
        save_device_btn_wrapper.visibility = if (shoeBoxes != null && shoeBoxes!!.isNotEmpty() && selectedPhotos != null && selectedPhotos!!.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Opens the editor for the first selected item. Without a query of its own, the item gets the
     * root mosaic parameters. The panel is closed and the selection cleared afterwards. While
     * sharing, the item goes to onImageSelected instead. Any exception is printed.
     */
    private fun editView() {
        try {

            // Reads index 0 of the selection, so an empty selection throws and is caught below.
            val indexItem = DataManager.getListImagePrinter()[0]
            val indexItems = ArrayList<IndexItem>()
            indexItems.add(indexItem)
            if (!LifecycleEventManager.getInstance().isSharing) {
                // Items without query parameters fall back to the root mosaic query.
                var queryParameters = indexItem.queryParameters
                if (queryParameters == null) {
                    queryParameters = GetMosaicIndexItems.buildRootQueryParameters()
                }
                // The first thumbnail found in the layout is used as the transition's shared view.
                val thumbnail = findViewById<View>(R.id.thumbnail)
                var options: ActivityOptionsCompat? = null
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    options = ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                            thumbnail, thumbnail.transitionName)
                }
                // The editor reports back under REQUEST_CODE_FILTER, the same code used for tab
                // changes.
                EditImageActivity.startActivity(this, findViewById<TextView>(R.id.txt_title_curved).text.toString(), isUpdateImage, 0, indexItems, REQUEST_CODE_FILTER, queryParameters!!.filterType, options)
                val dialogLayout = findViewById<RelativeLayout>(R.id.dialog_layout)
                dialogLayout.visibility = View.GONE
                // Editing ends selection mode.
                removeSelection()
            } else {
                onImageSelected(indexItem)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Removes a deleted item from the adapter's list and redraws the whole list.
     */
    override fun removeIndexItem(item: IndexItem) {
        keyViewAdapter?.indexItems?.remove(item)
        keyViewAdapter?.notifyDataSetChanged()
    }

    /**
     * Sharing first makes sure write access to storage is granted.
     */
    fun share() {
        checkWriteExternalStorage()
    }

    /**
     * Called each time a selected file has been prepared for sharing.
     * Once all files are done, they are shared or the error dialog is shown.
     * @param uri prepared file
     */
    internal fun loadedMediaCallback(uri: Uri?) {
        // Scanner callbacks (CompressionSubscriber's listeners) arrive off the main thread, so the
        // list, the counter and the views are only touched on the main thread.
        runOnUiThread {
            // A null uri counts as finished but adds nothing to the share.
            if (uri != null) {
                uris.add(uri)
            }
            val textView = findViewById<TextView>(R.id.file_count)
            // Shows prepared files out of all selected files, such as "2/3".
            textView.text = getString(R.string.delimiter, uris.size, DataManager.getListImagePrinter().size)

            // Every file counts once, failures included. Example: with totalMediaShare 3, the
            // third callback ends the wait.
            loadedMediaShare++
            if (loadedMediaShare == totalMediaShare) {
                val progressDialogLayout = findViewById<RelativeLayout>(R.id.progress_dialog_layout)
                if (progressDialogLayout.visibility == View.VISIBLE) {
                    progressDialogLayout.visibility = View.GONE
                    // Any failure shows the error dialog, which can still share the prepared
                    // files. Otherwise the chooser opens right away.
                    if (fileSharingErrorList.isNotEmpty()) {
                        showSharingErrorDialog()
                    } else {
                        shareFile()
                    }
                }
            }
        }
    }

    /**
     * Shares all prepared files through the system chooser
     */
    private fun shareFile() {
        // Nothing is shared when no file was prepared.
        if (uris.isNotEmpty()) {
            val sendIntent: Intent
            // Several files are sent as a list with ACTION_SEND_MULTIPLE, and a single file with
            // ACTION_SEND.
            if (uris.size > 1) {
                sendIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
                sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            } else {
                sendIntent = Intent(Intent.ACTION_SEND)
                sendIntent.putExtra(Intent.EXTRA_STREAM, uris[0])
            }

            // The receiving app is granted temporary read access to the content uris.
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            sendIntent.type = "*/*"
            startActivity(Intent.createChooser(sendIntent, null))
        }
    }

    /**
     * Saves the image or video at the given url to a local file and adds it to the files to share
     */
    fun shareSelectedImage(imageUrl: String, isVideo: Boolean, mimeType: String) {
        // Runs the download on io and emits the file's uri when the save returns one, which the
        // main thread hands to loadedMediaCallback. An exception shows the share problem dialog on
        // the main thread instead of counting the file.
        Observable.create({ emitter: Emitter<Uri> ->
            val filename: String
            try {
                // The name uses the current time in milliseconds, so saves made in the same
                // millisecond get the same name.
                filename = String.format("kwilt_shared_image%s.jpg", Date().time)
                val imageUri = ShareOperation.saveImageFile(this,
                        filename, imageUrl, null, isVideo, mimeType)
                // A null result emits nothing, so the file is not counted.
                if (imageUri != null) {
                    emitter.onNext(imageUri!!)
                }
            } catch (e: Exception) {
                // Errors happen on the io thread, so the dialog is built on the main thread.
                runOnUiThread {
                    loading(false)
                    AlertDialog.Builder(this).setMessage(R.string.problem_when_share)
                            .setPositiveButton(R.string.done, null).setCancelable(true).show()
                }
                e.printStackTrace()
            }
        }, Emitter.BackpressureMode.BUFFER)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ o ->
                    loadedMediaCallback(o as Uri)
                }) { throwable -> throwable.printStackTrace() }
    }

    /**
     * Starts copying the selected photos unless a transfer is already running
     */
    fun transferPhotos() {
        // The options panel is closed before the running-service check.
        cancelDialog()
        // Only one offload transfer runs at a time. A running service blocks starting another.
        if (isServiceRunning(NewOffloadPhotosService::class.java)) {
            AlertDialog.Builder(this as Context)
                    .setMessage(R.string.already_transfer_progress)
                    .setPositiveButton(R.string.done, null)
                    .setCancelable(true).show()
        } else {
            handleShowDialogCopy(true)
        }
    }

    /**
     * Looks for a running service whose class name equals the given class. It returns on the first
     * match.
     */
    private fun isServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Integer.MAX_VALUE lists every running service.
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * Builds print assets from the selected items' thumbnails: local paths as file assets, http
     * and https urls as JPEG url assets. It then starts the print journey. The panel is closed and
     * the selection cleared afterwards.
     */
    private fun printerImage() {
        val assets = ArrayList<Asset>()
        if (DataManager.getListImagePrinter().size > 0) {
            for (indexItem in DataManager.getListImagePrinter()) {
                // The thumbnail, not the source file, is what gets printed.
                val url = ShareOperation.url(indexItem.getThumbnailUrl())
                // An item with an empty url makes the whole method return, leaving the panel and
                // selection as they are.
                if (url != null && url!!.equals("", ignoreCase = true)) return
                // Anything that is not an http or https url is treated as a local path, with its
                // "file:/" prefix removed.
                if (!(url.startsWith("https://") || url.startsWith("http://"))) {
                    assets.add(Asset(url.replace("file:/", "")))
                } else {
                    try {
                        // A malformed url is printed and that item is skipped.
                        assets.add(Asset(URL(url), Asset.MIMEType.JPEG))
                    } catch (e: MalformedURLException) {
                        e.printStackTrace()
                    }

                }
            }
            // Reports a banner click before the print journey starts.
            BannerConfigs.clickOnBanner(applicationContext)
            fullJourney(assets)
        }
        // The panel and the toolbar cover are hidden whether or not anything was printed.
        val dialogLayout = findViewById<RelativeLayout>(R.id.dialog_layout)
        dialogLayout.visibility = View.GONE
        val layout_disable_toolbar = findViewById<FrameLayout>(R.id.layout_disable_toolbar)
        layout_disable_toolbar.visibility = View.GONE
        // Printing ends selection mode.
        removeSelection()
    }

    /**
     * Starts the print shopping journey for the selected images
     * @param assets Selected images list
     */
    private fun fullJourney(assets: ArrayList<Asset>) {
        // Without an SDK instance the assets are not stored and no journey starts.
        val kiteSdk = configureSDK()
        if (kiteSdk != null) {
            // The assets are kept in DataManager before shopping starts.
            DataManager.addAllOldAsset(assets)
            kiteSdk!!.setCustomiser(MySDKCustomiser::class.java).startShopping(this, assets)
        }
    }

    /**
     * Printer SDK setup code for identify Live and Test mode
     * @return KiteSDK instance
     */
    private fun configureSDK(): KiteSDK? {
        // Picks the environment from mPrinterLive. Both modes read the same key resource, so only
        // the environment differs.
        var merchantKey: String
        val environment: KiteSDK.IEnvironment
        // With mPrinterLive false the test environment is used.
        if (mPrinterLive) {
            merchantKey = resources.getString(R.string.id_printer)
            environment = KiteSDK.DefaultEnvironment.LIVE
        } else {
            merchantKey = resources.getString(R.string.id_printer)
            environment = KiteSDK.DefaultEnvironment.TEST
        }
        // The SDK instance is built from the key and the chosen environment.
        return KiteSDK.getInstance(this, merchantKey, environment)
    }

    /**
     * Removes all selection and restores the normal title bar
     */
    private fun removeSelection() {
        // Ends selection mode: resets the labels, hides the selection controls, shows the fab and
        // the title, and clears DataManager's selection.
        val tv_cancel_curved = findViewById<KwiltTextView>(R.id.tv_cancel_curved)
        tv_cancel_curved.text = (getString(R.string.select))
        if (keyViewAdapter != null) {
            // The adapter's check marks follow the value returned by setCheckPrinter.
            keyViewAdapter!!.setShowCheck(DataManager.setCheckPrinter())
        }
        val item = menuItemNavigation
        item?.setVisible(false)
        val tv_select_all_curved = findViewById<KwiltTextView>(R.id.tv_select_all_curved)
        tv_select_all_curved.visibility = View.GONE
        val share_dialoge_img = findViewById<ImageView>(R.id.share_dialoge_img)
        share_dialoge_img.visibility = View.GONE
        val camera = findViewById<ImageButton>(R.id.camera)
        camera.visibility = View.GONE
        val fab = findViewById<ImageButton>(R.id.fab)
        fab.visibility = View.VISIBLE
        val dialogLayout = findViewById<RelativeLayout>(R.id.dialog_layout)
        dialogLayout.visibility = View.GONE
        val txt_title_curved = findViewById<TextView>(R.id.txt_title_curved)
        txt_title_curved.visibility = View.VISIBLE
        val txtTitle = findViewById<TextView>(R.id.txt_title_curved)
        // The title becomes the query's title, which is null at levels without query parameters.
        txtTitle.setText(queryParameters?.title)
        // Cleared last, after the views stop depending on the selection.
        DataManager.clearListImage()
    }

    /**
     * @return the selected photos and videos
     */
    private fun getPhotoVideoList(): ArrayList<IndexItem> {
        // Keeps items flagged as photo or video and drops everything else.
        val tempList = ArrayList<IndexItem>()
        for (indexItem in DataManager.getListImagePrinter()) {
            if (indexItem.isPhoto || indexItem.isVideo) {
                tempList.add(indexItem)
            }
        }
        return tempList
    }

    /**
     * Shows the size dialog for selected photos and videos, otherwise shares the selected files directly
     */
    private fun defaultShareDialog() {
        // Resets the counters and lists of any previous share, then closes the panels.
        resetSharing()
        cancelDialog()

        // With nothing selected no panel opens.
        if (DataManager.getListImagePrinter().size > 0) {
            // If any photo or video is selected, the user first picks a size in the size panel and
            // sizeSelectionDialog does the rest. Documents alone are shared at once.
            if (selectedPhotoVideo.isNotEmpty()) {
                val sizeDialogLayout = findViewById<RelativeLayout>(R.id.size_dialog_layout)
                sizeDialogLayout.visibility = View.VISIBLE
            } else {
                // The progress panel must be visible, because loadedMediaCallback only finishes a
                // share while it is shown.
                val progressDialogLayout = findViewById<RelativeLayout>(R.id.progress_dialog_layout)
                progressDialogLayout.visibility = View.VISIBLE
                val txtFileCount = findViewById<TextView>(R.id.file_count)
                txtFileCount.text = getString(R.string.fraction_one, DataManager.getListImagePrinter().size)
                // Each document is downloaded when remote or wrapped through the FileProvider when
                // local.
                for (indexItem in DataManager.getListImagePrinter()) {
                    var imagePath = ShareOperation.url(indexItem.getSourceUrl())

                    // An item without a url ends the loop and leaves the rest of the selection
                    // unshared.
                    if (TextUtils.isEmpty(imagePath)) {
                        return
                    }
                    // The total grows one item at a time, just before that item's work starts.
                    totalMediaShare++
                    if (indexItem.getMediaSourceId() != -1L) {
                        shareSelectedDocument(indexItem.title, imagePath)
                    } else {
                        val contentUri: Uri = FileProvider.getUriForFile(this as Context, packageName + ".share",
                                File(imagePath.replace("file:/", "")))
                        loadedMediaCallback(contentUri)
                    }
                }
            }
        }
    }

    /**
     * Reset all global variable of Dialog Share
     */
    private fun resetSharing() {
        // Clears every counter, the share progress held in ShareOperation, the prepared uris and
        // the error list, so one share's leftovers cannot complete or fail the next.
        val textViewPercent = findViewById<TextView>(R.id.file_conversion_percent)
        textViewPercent.text = getString(R.string.zero_recent)
        totalMediaShare = 0
        loadedMediaShare = 0
        loadAllMediaShare = false
        // The progress totals kept in ShareOperation are reset along with this screen's own
        // counters.
        ShareOperation.total = 0
        ShareOperation.totalFileSize = 0
        ShareOperation.fileDownloadingPercent = 0
        uris.clear()
        fileSharingErrorList.clear()
    }

    /**
     * Size code 1 is the small size, 2 the medium size and 0 the actual size, as handled in
     * sizeSelectionDialog.
     */
    private fun smallDialog() {
        val textViewPercent = findViewById<TextView>(R.id.file_conversion_percent)
        textViewPercent.text = getString(R.string.zero_recent)
        sizeSelectionDialog(1)
    }

    private fun mediumDialog() {
        val textViewPercent = findViewById<TextView>(R.id.file_conversion_percent)
        textViewPercent.text = getString(R.string.zero_recent)
        sizeSelectionDialog(2)
    }

    private fun actualDialog() {
        val textViewPercent = findViewById<TextView>(R.id.file_conversion_percent)
        textViewPercent.text = getString(R.string.zero_recent)
        sizeSelectionDialog(0)
    }

    /**
     * Prepares every selected item at the chosen size, code 1 small, 2 medium or 0 actual. Remote
     * photos use the thumbnail when small and the source otherwise, while remote videos always use
     * the source. Local files are compressed, transcoded or wrapped as they are. Each item reports
     * once through loadedMediaCallback.
     */
    private fun sizeSelectionDialog(sizeDig: Int) {

        val progressDialogLayout = findViewById<RelativeLayout>(R.id.progress_dialog_layout) as RelativeLayout
        progressDialogLayout.visibility = View.VISIBLE

        val textViewCount = findViewById<TextView>(R.id.file_count) as TextView
        textViewCount.text = getString(R.string.fraction_one, DataManager.getListImagePrinter().size)

        // Closing the panels also unsubscribes the previous document download, before new ones
        // start.
        cancelDialog()

        // The total is set to the whole selection before any item starts, so no early callback can
        // end the share.
        totalMediaShare = DataManager.getListImagePrinter().size
        loadedMediaShare = 0
        loadAllMediaShare = false
        ShareOperation.total = 0
        ShareOperation.totalFileSize = 0
        ShareOperation.fileDownloadingPercent = 0

        uris.clear()
        // Set for every remote item, not only for documents.
        var haveDocuments = false
        // Items are handled in selection order, but callbacks may arrive in any order.
        for (item in DataManager.getListImagePrinter()) {

            var thumbnailUrl = ShareOperation.url(item.thumbnailUrl)

            // An item whose url is empty ends the loop, leaving the items after it unstarted.
            if (thumbnailUrl != null) {

                if (thumbnailUrl.equals("", ignoreCase = true))
                    return
            }

            // Remote items are downloaded. Local items are converted on the device.
            if (item.mediaSourceId != -1L) {
                // An empty mime type stands in for a missing one before the download call.
                if (item.mimeType == null) {
                    item.mimeType = ""
                }

                // Photos and videos are downloaded with the size criterion. Other files are
                // downloaded as documents.
                if (selectedPhotoVideo.contains(item)) {

                    // Remote videos are always downloaded from their source url.
                    if (item.isVideo) {


                        if (item.isVideo) {
                            if (item.sourceUrl != null) {
                                thumbnailUrl = ShareOperation.url(item.sourceUrl)
                            }

                            shareSelectedImage(item.title, thumbnailUrl, item.isVideo, item.mimeType, sizeDig)
                        }

                    } else {
                        // Small remote photos use the thumbnail. Medium and actual sizes use the
                        // source file.
                        if (sizeDig == 1) {

                            if (item.thumbnailUrl != null) {
                                thumbnailUrl = ShareOperation.url(item.thumbnailUrl)
                            }
                            shareSelectedImage(item.title, thumbnailUrl, item.isVideo, item.mimeType, sizeDig)

                        } else {
                            // A missing source url keeps the thumbnail url.
                            if (item.sourceUrl != null) {
                                thumbnailUrl = ShareOperation.url(item.sourceUrl)
                            }

                            shareSelectedImage(item.title, thumbnailUrl, item.isVideo, item.mimeType, sizeDig)

                        }
                    }
                } else {
                    // Non-media remote files are downloaded unchanged.
                    shareSelectedDocument(item.title, thumbnailUrl)
                }

                // Marks that at least one item is downloaded from a remote source.
                haveDocuments = true
            } else {

                // Local photos and videos get size-dependent conversion. Other local files are
                // shared as they are.
                if (selectedPhotoVideo.contains(item)) {

                    if (item.isVideo) {

                        // Small videos are transcoded with resize factor 0.9 and medium ones with
                        // 1.0. Actual size only asks the media scanner for a content uri of the
                        // original.
                        when (sizeDig) {
                            1 -> selectionCriteria(0.9f, item)
                            2 -> selectionCriteria(1f, item)
                            else -> {
                                // The path is the source url without its "file:/" prefix.
                                val filePath = item.sourceUrl.replace("file:/", "")
                                val file = File(filePath)
                                // The scan yields a content uri for the original file. It reaches
                                // loadedMediaCallback on the main thread.
                                MediaScannerConnection.scanFile(this, arrayOf<String>(file.toString()), null
                                ) { path, uri -> runOnUiThread { loadedMediaCallback(uri) } }
                            }
                        }

                    } else {
                        // Small photos are compressed to at most 400 x 400 at quality 30 and
                        // medium ones to 1000 x 1000 at quality 60. Actual size wraps the original
                        // through the provider.
                        when (sizeDig) {
                            1 -> compressor(400, 400, 30, thumbnailUrl)
                            2 -> compressor(1000, 1000, 60, thumbnailUrl)
                            else -> {
                                // The original file is shared through the provider without
                                // changes.
                                val fileNewPath = thumbnailUrl.replace("file:/", "")
                                loadedMediaCallback(FileProvider.getUriForFile(this, packageName + ".share", File(fileNewPath)))
                            }
                        }
                    }
                } else {
                    // Non-media local files are also wrapped through the provider unchanged.
                    val fileNewPath = thumbnailUrl.replace("file:/", "")
                    loadedMediaCallback(FileProvider.getUriForFile(this, packageName + ".share", File(fileNewPath)))
                }
            }
        }

        // Set only after every item has been started.
        loadAllMediaShare = true

        // When nothing remote was started and some uri is ready, the loading view is hidden here.
        if (!haveDocuments && uris.size > 0) {
            loading(false)
        }
    }

    /**
     * Output goes to kwiltTempFolder on external storage. If an IOException is thrown, it is
     * printed, and this item reaches loadedMediaCallback with no uri.
     */
    private fun compressor(maxWidth: Int, maxHeight: Int, quality: Int, thumbnailUrl: kotlin.String) {
        // The "file:/" prefix is removed to get a plain file path.
        val sourceFile = File(thumbnailUrl.replace("file:/", ""))


        try {

            // Compression runs on the calling thread.
            val compressedImageFile = Compressor(this)
                    .setMaxWidth(maxWidth)
                    .setMaxHeight(maxHeight)
                    .setQuality(quality)
                    .setDestinationDirectoryPath(Environment.getExternalStorageDirectory().path + "/kwiltTempFolder")
                    .compressToFile(sourceFile)

            // The compressed file is looked up in or added to the MediaStore, and its content uri
            // is shared. A null uri still counts as finished.
            loadedMediaCallback(getImageContentUri(this, compressedImageFile))

        } catch (e: IOException) {
            e.printStackTrace()
            // The source file name is listed in the error dialog.
            fileSharingErrorList.add(sourceFile.name)
            loadedMediaCallback(null)
        }

    }

    /**
     * Transcodes a local video into the temp folder under its original file name, with the given
     * resize factor and the fixed bit rate below. CompressionSubscriber receives the result on the
     * main thread, along with the source file.
     */
    private fun selectionCriteria(resize: Float, indexItem: IndexItem) {
        val sourceFile = File(indexItem.sourceUrl.replace("file:/", ""))
        // Input and output paths are both plain paths without the "file:/" prefix.
        GiraffeCompressor.create()
                .input(indexItem.sourceUrl.replace("file:/", ""))
                .output(Environment.getExternalStorageDirectory().path + "/kwiltTempFolder/" + sourceFile.name)
                .bitRate(2073600)
                .resizeFactor(resize).ready().observeOn(AndroidSchedulers.mainThread()).subscribe(CompressionSubscriber(this, sourceFile))
    }

    /**
     * Downloads one remote item into the camera folder on io. It counts the item toward
     * totalItemSave as soon as the work starts, then emits the saved uri. The subscriber shows the
     * success message once the count covers the whole selection and hands the uri to
     * loadedMediaCallback.
     */
    private fun saveImage(imageUrl: kotlin.String, isVideo: Boolean, mimeType: kotlin.String) {
        val emit = Observable.create<Uri>({ emitter ->
            try {
                // Counted before the download finishes, so the count can reach the total while the
                // last file is still being written.
                synchronized(this@SubGroupNewActivity) { totalItemSave = totalItemSave + 1 }
                // The name uses the current time in milliseconds, so two saves in the same
                // millisecond get the same name.
                val fileName = String.format("kwilt_shared_image%s.jpg", Date().time)
                // The percent label is passed along so the download can update it.
                val uri = ShareOperation.savefileToCamera(this@SubGroupNewActivity, fileName, imageUrl, null, isVideo, mimeType, findViewById<TextView>(R.id.file_conversion_percent))
                if (uri != null) {
                    emitter.onNext(uri)
                }
            } catch (ex: Exception) {
                emitter.onError(ex)
            }
        }, Emitter.BackpressureMode.BUFFER)
        // Success is checked on each delivered uri. An error only hides the loading view when the
        // count already covers the whole selection.
        emit.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ uri -> if (totalItemSave == DataManager.getListImagePrinter().size) handleAnswerSaveImage("Save successful"); loadedMediaCallback(uri) }) { throwable -> if (totalItemSave == DataManager.getListImagePrinter().size) loading(false) }
    }

    /**
     * Hides the loading view and replaces any visible save dialog with a new one showing the
     * message.
     */
    override fun showMessageSaveToDevice(msg: kotlin.String) {

        loading(false)

        // A dialog already showing is dismissed before the new one is built.
        if (dialogSaveToDevice!!.isShowing) {
            dialogSaveToDevice!!.dismiss()
        }
        val builder = AlertDialog.Builder(this)
        builder.setMessage(msg)
                .setPositiveButton(resources.getString(R.string.done), DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
                .setCancelable(true)
        dialogSaveToDevice = builder.create()
        dialogSaveToDevice!!.show()

    }

    /**
     * Downloads one remote photo or video at the given size criterion on io and reports its uri on
     * the main thread. The name argument is shadowed inside the emitter by a time-based file name,
     * while the error path records the original argument in the error list and counts the file
     * with a null uri.
     */
    private fun shareSelectedImage(fileName: kotlin.String, imageUrl: kotlin.String?, isVideo: Boolean, mimeType: kotlin.String, criteria: Int) {
        // The inner fileName shadows the parameter only inside this emitter. The error handler
        // below still sees the parameter.
        val emit = Observable.create<Uri>({ emitter ->
            val fileName = String.format("kwilt_shared_image%s.jpg", Date().time)
            val uri = ShareOperation.saveImageFile(this@SubGroupNewActivity, fileName, imageUrl, null, isVideo, mimeType, criteria, findViewById<TextView>(R.id.file_conversion_percent))
            if (uri != null) {
                emitter.onNext(uri)
            }
        }, Emitter.BackpressureMode.BUFFER)
        // A failure is recorded and still counted with a null uri, so loadedMediaCallback can
        // reach the total.
        emit.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ uri -> loadedMediaCallback(uri) }) { throwable ->
            fileSharingErrorList.add(fileName)
            loadedMediaCallback(null)
            Timber.e(throwable, "shareSelectedImage():  Exception caught")
        }
    }

    /**
     * Hides the options panel and the toolbar cover.
     */
    override fun setLayoutVisibilityToGone() {
        val dialogLayout = findViewById<RelativeLayout>(R.id.dialog_layout) as RelativeLayout
        dialogLayout.visibility = View.GONE

        val layoutDisableToolbar = findViewById<FrameLayout>(R.id.layout_disable_toolbar) as FrameLayout
        layoutDisableToolbar.visibility = View.GONE
    }

    /**
     * Downloads one document on io. A failure records the file name and continues with a null uri,
     * so every document reports back exactly once. The subscription is stored so cancelDialog can
     * stop the latest download.
     */
    private fun shareSelectedDocument(fileName: kotlin.String, url: kotlin.String?) {
        // Only the latest download is stored in the field.
        dowloadSubscription = Observable.create<Uri?>({ emitter ->
            val uri = ShareOperation.saveDocumentFiles(this@SubGroupNewActivity, fileName, url, findViewById<TextView>(R.id.file_conversion_percent))
            if (uri != null) {
                emitter.onNext(uri)
            }
        }, Emitter.BackpressureMode.BUFFER)
                .doOnError { fileSharingErrorList.add(fileName) }
                // the failed file is already recorded, so the stream goes on with no uri
                .onErrorReturn { null }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { uri -> loadedMediaCallback(uri) }
    }

    /**
     * Builds the error text from the failed names, one per line after a heading, and shows the
     * dialog unless it is already visible.
     */
    private fun showSharingErrorDialog() {
        this@SubGroupNewActivity.runOnUiThread {
            // A dialog that is already visible is left as it is.
            if (!errorDialog.isShowing) {
                // With an empty list the dialog keeps its previous message.
                if (!fileSharingErrorList.isEmpty()) {
                    val errorMessages = StringBuilder()
                    errorMessages.append(this@SubGroupNewActivity.getString(R.string.problem_when_share_list_file) + "\n")
                    for (fileName in fileSharingErrorList) {
                        errorMessages.append("- $fileName\n")
                    }
                    errorDialog.setMessage(errorMessages)
                }
                errorDialog.show()
            }
        }
    }

    /**
     * Stops the latest document download and hides the options panel, the toolbar cover and the
     * size panel. The progress panel stays as it is, and cancelProgressView hides it.
     */
    override fun cancelDialog() {
        // Only a subscription that is still active is unsubscribed.
        if (dowloadSubscription != null && !dowloadSubscription!!.isUnsubscribed) {
            dowloadSubscription!!.unsubscribe()

        }

        // The casts repeat the generic type already given to findViewById.
        val dialogLayout = findViewById<RelativeLayout>(R.id.dialog_layout) as RelativeLayout
        dialogLayout.visibility = View.GONE

        val layoutDisableToolbar = findViewById<FrameLayout>(R.id.layout_disable_toolbar) as FrameLayout
        layoutDisableToolbar.visibility = View.GONE

        val sizeDialogLayout = findViewById<RelativeLayout>(R.id.size_dialog_layout) as RelativeLayout
        sizeDialogLayout.visibility = View.GONE


    }

    /**
     * Hides the share progress panel.
     */
    private fun cancelProgressView() {
        val progressDialogLayout = findViewById<RelativeLayout>(R.id.progress_dialog_layout) as RelativeLayout
        progressDialogLayout.visibility = View.GONE

    }

    /**
     * Removes the toolbar cover, then runs an animator set over an empty list of animators. Its
     * end listener recolors the camera, settings, cancel and title views white and makes them
     * clickable again.
     */
    private fun hideMenu() {
        layout_disable_toolbar.visibility = View.GONE
        // No animators are added, so the set only serves as a timer for the end listener.
        val mAnimators = ArrayList<Animator>()
        val mAnimatorSheetGroup = AnimatorSet()
        mAnimatorSheetGroup.duration = 400
        mAnimatorSheetGroup.interpolator = AnticipateInterpolator()
        mAnimatorSheetGroup.playTogether(mAnimators)
        // The colors and enabled states are restored only when the set ends.
        mAnimatorSheetGroup.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                camera.background = convertDrawableToColor(camera.background, resources.getColor(R.color.color_white))
                setting.background = convertDrawableToColor(setting.background, resources.getColor(R.color.color_white))
                tv_cancel_curved.setTextColor(resources.getColor(R.color.color_white))
                txt_title_curved.setTextColor(resources.getColor(R.color.color_white))
                // Each view is made clickable and enabled again.
                enableView(camera)
                enableView(setting)
                enableView(tv_cancel_curved)
                enableView(txt_title_curved)
            }
        })

        mAnimatorSheetGroup.start()
    }

    /**
     * The settings button toggles the drawer: it closes it when open and opens it otherwise.
     */
    private fun drawerClick() {
        if (drawer_layout.isDrawerOpen(GravityCompat.END)) {
            drawer_layout.closeDrawers()
        } else {
            drawer_layout.openDrawer(GravityCompat.END)
        }
    }

    /**
     * Starts hiding the menu and, 500 ms later, records the tab and finishes this level through
     * changeTab.
     */
    fun fabButtonClick(position: Int) {
        hideMenu()
        // The delay lets hideMenu's animator set start before the screen finishes.
        Handler().postDelayed({
            selectedIndexFab = position
            changeTabSelection(selectedIndexFab)
        }, 500)
    }

    /**
     * Greys out and disables the add and check buttons while the top sheet is open, and restores
     * them when it closes.
     */
    private fun disableButtonsToolbar(isDisable: Boolean) {
        btn_add_curved.isEnabled = !isDisable
        btn_check_curved.isEnabled = !isDisable
        btn_check_curved.setImageResource(if (isDisable) R.drawable.ic_check_disable else R.drawable.ic_selected_new)
        btn_add_curved.setImageResource(if (isDisable) R.drawable.ic_add_disable else R.drawable.ic_add)
    }

    /**
     * Loads the saved preferences into the pending fields, leaves selection mode, disables the
     * toolbar buttons, updates every control in the sheet and reloads the source list. It runs
     * when the sheet opens.
     */
    private fun initViewSetting() {
        showListView = Preferences.getInstance().getShowListView()
        numberColumn = Preferences.getInstance().getColumnNumber()
        sortBy = Preferences.getInstance().getSortBy()
        listPhotoStreamItemSelected.clear()
        // A visible cancel label means selection mode is on, so it is left first.
        if (tv_cancel_curved.visibility == View.VISIBLE) setupUncheck()
        // Toolbar buttons stay disabled until the sheet reaches state 4.
        disableButtonsToolbar(true)
        showListColumn(showListView)
        checkListView(Preferences.getInstance().getShowListView())
        checkNumberColumns(Preferences.getInstance().getColumnNumber())
        handleViewSortBy()
        // The source list is refreshed from the current streams each time the sheet opens.
        getListMediaSource()
    }

    /**
     * Maps the saved sort code to a spinner index. The order must match initSpinnerSortby and
     * selectSortBy. An unknown code leaves the spinner as it is.
     */
    private fun handleViewSortBy() {
        when (Preferences.getInstance().getSortBy()) {
            "az" -> sp_sort_by.setSelection(0)
            "za" -> sp_sort_by.setSelection(1)
            "nd" -> sp_sort_by.setSelection(2)
            "od" -> sp_sort_by.setSelection(3)
        }
    }

    /**
     * Fetches the photo stream items on io, keeps only PhotoStreamItem entries and replaces the
     * adapter's items on the main thread with the old selection cleared. Errors are printed.
     */
    private fun getListMediaSource() {
        GetPhotoStreamViewItems().execute(true, 0)
                .map { ArrayList(it.filterIsInstance<PhotoStreamItem>()) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Selections from an earlier opening are dropped.
                    adapterSources.selectedItems.clear()
                    adapterSources.setItems(it)
                }, { it.printStackTrace() })
    }

    /**
     * Marks list or thumbnail view as pending and updates the two check marks and labels. List
     * view hides the column choice.
     */
    private fun checkListView(isChecked: Boolean) {
        showListView = isChecked
        // The column controls do not apply to the list view, so they are hidden.
        showListColumn(showListView)
        iv_check_list_view.setImageResource(if (isChecked) R.drawable.ic_checkbox_on else ly.kite.R.drawable.ic_check_off)
        iv_check_thumbnails_view.setImageResource(if (isChecked) ly.kite.R.drawable.ic_check_off else R.drawable.ic_checkbox_on)
        txt_check_list_view.setTextColor(resources.getColor(if (isChecked) R.color.color_white else R.color.color_text_gray))
        txt_check_thumbnail_view.setTextColor(resources.getColor(if (isChecked) R.color.color_text_gray else R.color.color_white))
    }

    /**
     * Marks the chosen column count from 1 to 5 with exactly one check mark. Any other value is
     * still stored but leaves the check marks as they were.
     */
    private fun checkNumberColumns(numberColumns: Int) {
        numberColumn = numberColumns
        // Each count sets its own check and clears the other four.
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

    /**
     * Sets the check image and label color for one column option.
     */
    private fun checkNumberColumn1(isChecked: Boolean) {
        iv_check_column_1.setImageResource(if (isChecked) R.drawable.ic_checkbox_on else ly.kite.R.drawable.ic_check_off)
        txt_check_column_1.setTextColor(resources.getColor(if (isChecked) R.color.color_white else R.color.color_text_gray))
    }

    private fun checkNumberColumn2(isChecked: Boolean) {
        iv_check_column_2.setImageResource(if (isChecked) R.drawable.ic_checkbox_on else ly.kite.R.drawable.ic_check_off)
        txt_check_column_2.setTextColor(resources.getColor(if (isChecked) R.color.color_white else R.color.color_text_gray))
    }

    private fun checkNumberColumn3(isChecked: Boolean) {
        iv_check_column_3.setImageResource(if (isChecked) R.drawable.ic_checkbox_on else ly.kite.R.drawable.ic_check_off)
        txt_check_column_3.setTextColor(resources.getColor(if (isChecked) R.color.color_white else R.color.color_text_gray))
    }

    private fun checkNumberColumn4(isChecked: Boolean) {
        iv_check_column_4.setImageResource(if (isChecked) R.drawable.ic_checkbox_on else ly.kite.R.drawable.ic_check_off)
        txt_check_column_4.setTextColor(resources.getColor(if (isChecked) R.color.color_white else R.color.color_text_gray))
    }

    private fun checkNumberColumn5(isChecked: Boolean) {
        iv_check_column_5.setImageResource(if (isChecked) R.drawable.ic_checkbox_on else ly.kite.R.drawable.ic_check_off)
        txt_check_column_5.setTextColor(resources.getColor(if (isChecked) R.color.color_white else R.color.color_text_gray))
    }

    /**
     * Reacts to sheet states 3, 1 and 4 and then wires the spinner, the source list, the check
     * groups and the buttons. State 3 loads the pending settings once per opening and shows the
     * tap-to-close area. State 1 hides that area. State 4 ends the opening and re-enables the
     * toolbar.
     */
    private fun initTopSheet() {
        topSheetBehavior = TopSheetBehavior.from(top_sheet)
        topSheetBehavior.setTopSheetCallback(object : TopSheetBehavior.TopSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Only states 3, 1 and 4 are handled. Others are ignored.
                when (newState) {
                    3 -> {
                        // isEnableSortBy makes sure initViewSetting runs once per opening, however
                        // many state-3 callbacks arrive.
                        if (!isEnableSortBy) {
                            isEnableSortBy = true
                            initViewSetting()
                        }
                        layout_bottom_setting_view.visibility = View.VISIBLE
                    }
                    1 -> layout_bottom_setting_view.visibility = View.INVISIBLE

                    // Clearing the flag makes the next opening reload the preferences.
                    4 -> {
                        isEnableSortBy = false
                        disableButtonsToolbar(false)
                    }
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        })
        // Wiring happens once, when the activity is created.
        initSpinnerSortby()
        initListResource()
        handleGroupCheckbox()
        handleClickButtons()
    }

    /**
     * Fills the spinner in the fixed order az, za, newest, oldest. handleViewSortBy and
     * selectSortBy map codes to the same indices.
     */
    private fun initSpinnerSortby() {
        val origins: MutableList<String> = ArrayList()
        origins.add(resources.getString(R.string.sort_by_az))
        origins.add(resources.getString(R.string.sort_by_za))
        origins.add(resources.getString(R.string.sort_by_newest_day))
        origins.add(resources.getString(R.string.sort_by_oldest_day))
        val dataAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, origins)
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        sp_sort_by.adapter = dataAdapter
        // A selection only becomes the pending sort code while the sheet is open.
        sp_sort_by.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, l: Long) {
                // The position is handed to selectSortBy, which ignores it unless isEnableSortBy
                // is set.
                selectSortBy(position)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    /**
     * Shows the sources in a two-column grid. Each tap toggles that source in the pending map, so
     * the same source tapped twice drops out again.
     */
    private fun initListResource() {
        val layoutManager = GridLayoutManager(this, 2)
        // The pending map is keyed by media source id.
        adapterSources.setOnItemClickedListener(object : SourceAdapter.OnItemClicked {
            override fun onItemClicked(item: PhotoStreamItem, position: Int) {
                // An existing entry is removed and a new one added.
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

    /**
     * Wires the list/thumbnail rows and the five column rows to their check handlers. Nothing is
     * saved until done is pressed.
     */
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

    /**
     * Done saves and closes the sheet. Tapping outside closes it without saving. The add button
     * opens the stream screen.
     */
    private fun handleClickButtons() {
        findViewById<Button>(R.id.btn_done_setting_view).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                saveSettingView()
                // The pending values are saved before the sheet is moved to state 4.
                topSheetBehavior.state = 4
            }
        })
        // A tap on the area below the sheet closes it without saving.
        findViewById<FrameLayout>(R.id.layout_bottom_setting_view).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                topSheetBehavior.state = 4
            }
        })
        // Opens the stream screen to add a new source.
        findViewById<TextView>(R.id.btn_add_new_source).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@SubGroupNewActivity, PhotoStreamActivity::class.java)
                startActivity(intent)
            }
        })
    }

    /**
     * Writes the pending sort, column and view settings to Preferences and flips the enabled state
     * of every toggled source, local and remote alike. It then applies the new layout and order.
     */
    private fun saveSettingView() {
        Preferences.getInstance().sortBy = sortBy;
        Preferences.getInstance().setColumnsNumber(numberColumn);
        Preferences.getInstance().showListView = showListView;
        // Each toggled source gets the opposite of its current checked state.
        for (k in listPhotoStreamItemSelected.keys) {
            val item = listPhotoStreamItemSelected[k]
            if (item != null) {
                // Local sources need a context to change their state. Remote ones do not.
                if (item.isLocalSource()) item.enableLocalPhotoStream(
                    this,
                    !item.isChecked(this)
                )
                else item.enableRemotePhotoStream(!item.isChecked(this))
            }
        }
        // The pending toggles are applied once and then dropped.
        listPhotoStreamItemSelected.clear()
        // Applies the new layout, columns and sort to the visible list.
        updateLayoutManager()
    }

    /**
     * Maps spinner positions 0 to 3 to the codes "az", "za", "nd" and "od". The mapping only
     * applies while the sheet is open, and other positions change nothing.
     */
    private fun selectSortBy(id: Int) {
        // Spinner callbacks outside an opening are ignored.
        if (isEnableSortBy) {
            when (id) {
                0 -> sortBy = "az"
                1 -> sortBy = "za"
                2 -> sortBy = "nd"
                3 -> sortBy = "od"
            }
        }
    }

    /**
     * Wires the tab carousel from the LIST_MENU extra and starts it at the inherited tab. A tap
     * near either edge moves one tab. Every page change rotates the list at its ends, rewrites the
     * selected and neighbouring icons and finishes the screen with the new tab after 500 ms.
     */
    private fun initMenuFilter(){
        // The parent must pass the tab list, because the adapter below uses it.
        imageItems = intent.getParcelableArrayListExtra("LIST_MENU")
        // Touches are not consumed on ACTION_UP, so swipes still reach the pager.
        findViewById<CarouselPicker>(R.id.imageCarousel).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                when (event.actionMasked) {
                    // The down position is stored so a tap can be told apart from a swipe.
                    MotionEvent.ACTION_DOWN -> {
                        initialX = event.x
                        return true
                    }
                    MotionEvent.ACTION_UP -> {
                        // A tap near the left or right edge moves the carousel by one item
                        if (event.x.toInt() == initialX.toInt()) {
                            // A tap whose x position rounds to more than 280 px moves one tab
                            // forward. One below 50 px moves one tab back. A tap between the two
                            // does nothing.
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
                // Returning false lets the pager handle the event as well.
                return false
            }
        })
        // The adapter starts with item 0 as its initial selection.
        imageAdapter =
            CarouselPicker.CarouselViewAdapter(this@SubGroupNewActivity, imageItems, 0)
        findViewById<CarouselPicker>(R.id.imageCarousel).adapter = imageAdapter
        // Restores the tab the user had selected on the previous level.
        findViewById<CarouselPicker>(R.id.imageCarousel).currentItem = selectedIndexFab
        imageAdapter.notifyDataSetChanged()
        // Only page selection is handled. Scroll callbacks do nothing.
        findViewById<CarouselPicker>(R.id.imageCarousel).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Any page selection ends this level through fabButtonClick, so the carousel acts as
            // the tab switch.
            override fun onPageSelected(position: Int) {
                currentPosition = position

                // Rotate the items at either end so the carousel wraps around
                if(position == 0) {
                    // Selecting index 0 or index 6 rotates the list so a neighbour exists on both
                    // sides of currentPosition. The icon handlers need both neighbours.
                    this@SubGroupNewActivity.handleSelectedFilterFist()
                }else{
                    if(position == 6){
                        this@SubGroupNewActivity.handleSelectedFilterLast()
                    }
                }
                // The item's type picks the handler. Types go from 0 to 6 in a cycle.
                when(imageItems[currentPosition].type){
                    0  -> handleMenuViewSelectedTimeline()
                    1  -> handleMenuViewSeletedKwilt()
                    2  -> handleMenuViewSelectedLocation()
                    3  -> handleMenuViewSelectedSource()
                    4  -> handleMenuViewSelectedImage()
                    5  -> handleMenuViewSelectedVideo()
                    6  -> handleMenuViewSelectedDocument()
                }
                // Hands the tab position to fabButtonClick, which finishes this level 500 ms
                // later.
                fabButtonClick(currentPosition)
                imageAdapter.notifyDataSetChanged()
            }

        })
    }

    /**
     * Each of these handlers sets the selected icon for its type and the unselected icons of its
     * neighbours, cycling through types 0 to 6. Type 0 gets 6 on the left and 1 on the right, and
     * type 6 gets 5 and 0. currentPosition must not be at either end of the list.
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

    /**
     * Moves the last tab to the front and selects index 1, which again holds the tab that was at
     * index 0. For example, A B C D E F G becomes G A B C D E F with A selected.
     */
    private fun handleSelectedFilterFist(){
        // The last tab is moved to the front of the list.
        val element: CarouselPicker.DrawableItem = imageItems[imageItems.size - 1]
        imageItems.removeAt(imageItems.size - 1)
        imageItems.add(0,element)
        // Index 1 is the tab that sat at index 0 before the rotation.
        findViewById<CarouselPicker>(R.id.imageCarousel).currentItem = 1
        currentPosition = 1
    }

    /**
     * Moves the first tab to the end and selects size - 2, which holds the tab that was at index 6
     * in a seven-tab list. For example, A B C D E F G becomes B C D E F G A with G at index 5.
     */
    private fun handleSelectedFilterLast(){
        val element: CarouselPicker.DrawableItem = imageItems[0]
        imageItems.removeAt(0)
        imageItems.add(imageItems.size,element)
        // size - 2 is the tab that was last before the rotation.
        findViewById<CarouselPicker>(R.id.imageCarousel).currentItem = imageItems.size - 2
        currentPosition = imageItems.size - 2
    }

    /**
     * Location permission is assumed to be granted already, as the lint suppression shows.
     */
    @SuppressLint("MissingPermission")
    private fun getCurrentLocation() {
        // Requests a single fix. The coordinates are overwritten when it arrives and are not
        // cleared if it never does.
        SmartLocation.with(this).location().oneFix()
            .start(object : OnLocationUpdatedListener {
                override fun onLocationUpdated(location: Location) {
                    currentLatitude = location.latitude
                    currentLongitude = location.longitude
                }
            })
    }

    /**
     * Writes the last known coordinates into the photo's EXIF as degrees, minutes and milliseconds
     * of seconds, with N/S and E/W references, and saves the file. It then rescans it. An IO error
     * is logged and the photo stays unchanged.
     */
    private fun saveExifData(filePath: String) {
        // These are copied from the last fix, or 0 when no fix has arrived yet.
        val latitude = currentLatitude
        val longitude = currentLongitude
        // ExifInterface reads the file here and writes it back on save.
        try {
            val exif = ExifInterface(filePath)

            // EXIF keeps the magnitude here; the hemisphere goes into the ref tags
            val absLatitude = Math.abs(latitude)
            // Negative coordinates become positive here, with the sign kept for the ref tags
            // below.
            val absLongitude = Math.abs(longitude)

            // convert to degrees, minutes and seconds
            var num1Lat = Math.floor(absLatitude).toInt()
            // Worked example for 33.8675: degrees = 33, minutes = floor(0.8675 × 60) = 52, and the
            // remainder 0.000833… × 3,600,000 gives about 3000, written as a fraction of 1000.
            val num2Lat = Math.floor((absLatitude - num1Lat) * 60).toInt()
            // The seconds value stays a Double and is written with Kotlin's default number
            // formatting.
            val num3Lat = (absLatitude - (num1Lat + num2Lat / 60.0)) * (60 * 60 * 1000)

            var num1Lon = Math.floor(absLongitude).toInt()
            val num2Lon = Math.floor((absLongitude - num1Lon) * 60).toInt()
            val num3Lon = (absLongitude - (num1Lon + num2Lon / 60.0)) * (60 * 60 * 1000)

            // Rational format: degrees/1, minutes/1 and seconds times 1000 over 1000.
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "$num1Lat/1,$num2Lat/1,$num3Lat/1000")
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "$num1Lon/1,$num2Lon/1,$num3Lon/1000")

            // Only strictly positive values get N or E, so 0 and negative values get S or W.
            if (latitude > 0) {
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N")
            } else {
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S")
            }

            if (longitude > 0) {
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E")
            } else {
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W")
            }

            // The attributes are written back into the same file.
            exif.saveAttributes()

            // rescan the photo after saving the new EXIF data
            scanPhoto(filePath)

        } catch (e: IOException) {
            Timber.e(e)
        }
    }

    /**
     * Hides the column title and choices for the list view and shows them for the grid.
     */
    private fun showListColumn(isShow: Boolean) {
        findViewById<TextView>(R.id.txt_title_number_column).visibility = if (isShow) View.GONE else View.VISIBLE
        findViewById<LinearLayout>(R.id.layout_number_of_column).visibility = if (isShow) View.GONE else View.VISIBLE
    }

    /**
     * Finishes this level with the given tab.
     */
    private fun changeTabSelection(selectedIndex: Int) {
        changeTab(selectedIndex)
    }

    /**
     * Applies the saved preferences to the visible list. List view gets the linear manager and the
     * grid gets the saved column count with full-row collections. The items are re-sorted in place
     * when the sort code changed, and the adapter is re-attached when the view mode or sort
     * changed.
     */
    private fun updateLayoutManager() {
        updateColorScheme()
        val preferences = Preferences.getInstance()
        // List view uses the linear layout manager. Grid view uses the grid manager.
        if (preferences.showListView) {
            // When the adapter shows all folders, the background set by updateColorScheme is kept.
            if (!keyViewAdapter!!.isShowAllFolder) {
                findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).setBackgroundResource(R.color.color_bg_toolbar)
            }
            // The linear manager is attached for the list view.
            findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).layoutManager = linearLayoutManager
        } else {
            // Switching back to the grid reuses the same GridLayoutManager.
            findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).layoutManager = gridLayoutManager
            val numberOfColumn = Preferences.getInstance().columnNumber
            // Column count is read fresh from Preferences each time this runs.
            gridLayoutManager.spanCount = numberOfColumn
            // Same rule as in initListViewItems: collections and null entries span every column,
            // other items one. With 4 columns a folder takes the whole row.
            gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    val item = keyViewAdapter!!.indexItems[position]
                    return if (item == null) {
                        numberOfColumn
                    } else {
                        if (item.isCollection) {
                            return numberOfColumn
                        }
                        return 1
                    }
                }
            }
        }

        // Set when the view mode or sort code changed, so the adapter is attached again.
        var isNeedReSort = false
        // The adapter takes the saved view mode before the re-attach.
        if (keyViewAdapter?.showListView != Preferences.getInstance().showListView) {
            keyViewAdapter?.showListView = Preferences.getInstance().showListView
            isNeedReSort = true
        }

        // Only a change of the sort code re-sorts the current list. A changed view mode alone
        // keeps the order.
        if (keyViewAdapter?.sortBy != Preferences.getInstance().sortBy) {
            keyViewAdapter?.sortBy = Preferences.getInstance().sortBy
            isNeedReSort = true
            // This branches on the adapter value that was just updated.
            when (keyViewAdapter?.sortBy) {
                "az" -> sortByAz(keyViewAdapter!!.indexItems)
                "za" -> {
                    // Sorting ascending and then reversing gives the "za" order.
                    sortByAz(keyViewAdapter!!.indexItems)
                    keyViewAdapter!!.indexItems.reverse()
                }
                "nd" -> {
                    sortByDate(keyViewAdapter!!.indexItems)
                    keyViewAdapter!!.indexItems.reverse()
                }
                "od" -> sortByDate(keyViewAdapter!!.indexItems)
                else -> {
                }
            }
        }
        // Setting the same adapter again forces every row to be rebound with the new mode.
        if (isNeedReSort)
            findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).adapter = keyViewAdapter

        // The list is redrawn in every case.
        keyViewAdapter?.notifyDataSetChanged()
        findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).invalidate()
    }

    /**
     * Sorts the given list in place by the adapter's sort code and returns it, or a reversed view
     * of it for "za" and "nd". An unknown or null code returns the list unchanged. The list passed
     * in must be mutable.
     */
    private fun handleSort(indexItems: List<IndexItem>): List<IndexItem> {
        // The adapter's current sort code picks the order.
        when (keyViewAdapter?.sortBy) {
            "az" -> {
                sortByAz(indexItems)
                return indexItems
            }
            "za" -> {
                // Collections sort after plain items here, so reversing puts them first again.
                // With folder "B" and photos "a" and "c", the sorted list is a, c, B and the
                // result is B, c, a.
                sortByAz(indexItems)
                // asReversed returns a view of the sorted list, not a copy.
                return indexItems.asReversed()
            }

            "nd" -> {
                // Same idea by date: collections sort last and reversing puts them first, newest
                // first.
                sortByDate(indexItems)
                return indexItems.asReversed()
            }
            "od" -> {
                sortByDate(indexItems)
                return indexItems
            }
            else -> return indexItems
        }
    }

    /**
     * Case-insensitive title order with collections always at the start in the final result. Under
     * "za" the comparator puts them last because the caller reverses the list. Null titles sort
     * after titled items before any reversal.
     */
    private fun sortByAz(indexItems: List<IndexItem>) {
        // Sorts in place, so the caller's list changes.
        Collections.sort(indexItems) { indexItem1, indexItem2 ->
            if (indexItem1.isCollection || indexItem2.isCollection) {
                // The collection rule applies only when exactly one of the pair is a collection.
                // Two collections fall through to the title comparison.
                if (indexItem1.isCollection && !indexItem2.isCollection) {
                    return@sort if (keyViewAdapter?.sortBy == "za") 1 else -1
                } else if (!indexItem1.isCollection && indexItem2.isCollection) {
                    return@sort if (keyViewAdapter?.sortBy == "za") -1 else 1
                }
            }
            // Null titles compare equal to each other and sort after any titled item.
            if (indexItem1.title == null) {
                return@sort if (indexItem2.title == null) 0 else 1
            } else if (indexItem2.title == null) {
                return@sort -1
            }
            // Both titles are compared in lower case, so "apple" and "Apple" compare equal.
            val a = indexItem1.title!!.toLowerCase()
            val b = indexItem2.title!!.toLowerCase()
            a.compareTo(b)
        }
    }

    /**
     * Orders items by recent time with collections first in the final result. Under "nd" the
     * comparator puts them last because the caller reverses the list. Missing times sort after
     * dated items before any reversal.
     */
    private fun sortByDate(indexItems: List<IndexItem>) {
        Collections.sort(indexItems) { indexItem1, indexItem2 ->
            if (indexItem1.isCollection || indexItem2.isCollection) {
                // As in sortByAz, only a pair with one collection uses this rule.
                if (indexItem1.isCollection && !indexItem2.isCollection) {
                    return@sort if (keyViewAdapter?.sortBy == "nd") 1 else -1
                } else if (!indexItem1.isCollection && indexItem2.isCollection) {
                    return@sort if (keyViewAdapter?.sortBy == "nd") -1 else 1
                }
            }
            // Items without a time compare equal to each other and sort after dated ones.
            if (indexItem1.recentTime == null) {
                return@sort if (indexItem2.recentTime == null) 0 else 1
            } else if (indexItem2.recentTime == null) {
                return@sort -1
            }
            // The earlier time sorts first, so "od" lists the oldest first and "nd" reverses it.
            indexItem1.recentTime.compareTo(indexItem2.recentTime)
        }
    }

    /**
     * Makes a view react to taps again. hideMenu calls it once its animator set ends.
     */
    private fun enableView(view: View) {
        view.isClickable = true
        view.isEnabled = true
    }

    /**
     * Only 100 counts as finished: the folder upload's success calls it with 100 to reload the
     * list and hide the loading view. Lower values are ignored.
     */
    override fun onProgressUpdate(percentage: Int) {
        if (percentage == 100) {
            attachIndexItemsSubscription()
            setLoading(false)
        }
    }

    /**
     * Shared failure path for the folder upload: shows the folder error and stops the loading
     * view.
     */
    override fun onError() {
        showMessageDialog(getString(R.string.message_create_folder_error), this)
        setLoading(false)
    }

    /**
     * Nothing happens when the upload body finishes. Completion is handled in the subscriber.
     */
    override fun onFinish() {

    }

    /**
     * Rounds a byte count up to the next power of two in GiB, starting at 1. Zero bytes gives 1
     * and 3.5 GiB gives 4. An exact power of two stays as it is, so 8 GiB gives 8.
     */
    private fun getRoundedGigabyte(valueInBytes: Long): Int {
        // The division is in floating point, so fractions of a GiB still round up.
        var value = valueInBytes.toFloat() / (1024 * 1024 * 1024)
        var i = 1
        // Doubles until the value fits. Because the check is strict, 8.0 stops at 8.
        while (value > i) {
            i *= 2
        }
        return i
    }

    /**
     * Per-file percentages from the upload are not shown on this screen.
     */
    override fun percentageCount(percentage: Int?) {

    }

    /**
     * Banner selection is not handled on this screen.
     */
    override fun onBannerSelected(filterType: Int, geocodeLocation: GeocodeLocation) {
    }

    override fun shareCallBack(success: Boolean?) {

    }

    override fun onDeleteImage(indexItem: IndexItem) {
    }

    override fun shareImage(item: IndexItem) {

    }

    override fun shareMessengerImage(item: IndexItem) {

    }

    override fun onFinishDelete() {

    }

    /**
     * Intent keys, request codes and state shared by every instance of this screen.
     */
    companion object {

        /**
         * The extra keys match the literal strings this activity reads and writes. For example,
         * EXTRAS_ROOT_TITLE holds the spelling "ROOT_TTILE" that the code uses.
         */
        const val MOUNT_POINT_BASE_NAME = "MOUNT_POINT_BASE_NAME"

        const val ID_INDEX_ITEM = "ID_INDEX_ITEM"

        const val PATH_FOLDER = "PATH_FOLDER"

        const val CHECK_CHANGE_TAB = "CHANGE_TAB"

        const val EXTRAS_CURRENT_POSITION = "CURRENT_POSITION"

        const val EXTRAS_LIST_MENU = "LIST_MENU"

        const val EXTRAS_HINT_TITLE = "HINT_TITLE"

        const val EXTRAS_ROOT_TITLE = "ROOT_TTILE"

        /**
         * The keys read by the shared-element callback from the viewer's re-enter extras.
         * onActivityReenter reads the same literals.
         */
        const val EXTRA_STARTING_ALBUM_POSITION = "selectedPosition"

        const val EXTRA_CURRENT_ALBUM_POSITION = "currentPosition"

        /**
         * Nested levels and the editor report tab changes under this code, which onActivityResult
         * passes further up.
         */
        const val REQUEST_CODE_FILTER = 1234

        const val REQUEST_CODE_SELECT_IMAGE = 104

        /**
         * The query parameters of every open level, shared by all instances. Each level adds its
         * own in handleDataIntent and removes them in finish or on back. onResume re-runs every
         * entry in order.
         */
        private val parentCallsList = ArrayList<QueryParameters>()

        private var itemsDelete = ArrayList<IndexItem>()
        const val REQUEST_CODE_PRINTER = 103

        const val UPDATE_IMAGE_PRINTER = "UPDATE_IMAGE"

        /**
         * Results with this code are camera captures, which are scanned or get location data.
         */
        private const val CAPTURE_MEDIA = 131

        const val REQUIRED_SIZE = 400

        /**
         * The regular expression for all the unauthorised characters.
         */
        const val REGEX_NAME_FOLDER = "(?=.*[?/:*{|}<>\"])"

        /**
         * Extra key for the upload directory passed to nested shoebox levels.
         */
        const val UPLOAD_DIR = "UPLOAD_DIR"

        /**
         * Returns a MediaStore content uri for an image file. An existing row is found by its file
         * path, a missing row is inserted when the file exists, and null comes back when the file
         * does not exist. The cursor is closed in both branches.
         */
        fun getImageContentUri(context: Context, imageFile: File): Uri? {
            val filePath = imageFile.absolutePath
            // Looks up the file by its path in the external images table.
            val cursor = context.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Images.Media._ID),
                MediaStore.Images.Media.DATA + "=? ",
                arrayOf(filePath), null)
            // When a row is found, its id is appended to the images uri, as in
            // ".../images/media/42".
            if (cursor != null && cursor.moveToFirst()) {
                // The id is read as an Int and turned into text for the uri.
                val id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID))
                cursor.close()
                return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.toString(id))
            } else {
                cursor?.close()
                // A file with no MediaStore row is added to the table only if it exists on disk.
                if (imageFile.exists()) {
                    val values = ContentValues()
                    values.put(MediaStore.Images.Media.DATA, filePath)
                    // Returns the uri of the newly inserted row, which may be null if the insert
                    // fails.
                    return context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                } else {
                    return null
                }
            }
        }
    }

}
