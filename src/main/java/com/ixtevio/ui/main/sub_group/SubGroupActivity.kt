/*
 * Shows one grouping of photo and video index items as a grid and runs the actions a user can take
 * on a selection of them. The grouping arrives as the "groupingType" extra and is queried through
 * GetIndexItemsForFilterType, and the resulting lists are fed into KeyViewAdapter on the main
 * thread. Selection state lives in DataManager's shared printer list, which the header, badge,
 * action panel and every action (share, save, link, transfer, delete, edit, print) read. Choosing
 * a filter tab or fab button finishes the screen with a "filterIndex" result, which each nested
 * instance forwards up the stack. The static parentCallsList keeps the parameters of every open
 * instance, and onResume re-runs all of their queries before re-attaching this screen's own
 * subscription.
 */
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
import com.ixtevio.kwiltkit.grouping.FilterType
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
import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.app.ActivityManager
import android.app.Dialog
import android.content.ContentUris
import android.content.ContentValues
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.location.Location
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.view.animation.AnticipateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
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
import com.github.tcking.giraffecompressor.GiraffeCompressor
import com.google.android.material.tabs.TabLayout
import com.ixtevio.CustomPrinter.MySDKCustomiser
import com.ixtevio.kwiltkit.Helper.BannerConfigs
import com.ixtevio.kwiltkit.Helper.Helper
import com.ixtevio.kwiltkit.Helper.ThumbnailManager
import com.ixtevio.kwiltkit.config.Preferences
import com.ixtevio.kwiltkit.datasources.local.LocalDataSource
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSource
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSync
import com.ixtevio.kwiltkit.domain.CreateSharedLink
import com.ixtevio.kwiltkit.domain.GetLocationIndexItems
import com.ixtevio.kwiltkit.domain.GetMosaicIndexItems
import com.ixtevio.kwiltkit.geocode.GeocodeLocation
import com.ixtevio.kwiltkit.geocode.LocationCache
import com.ixtevio.kwiltkit.lifecycle.LifecycleEvent
import com.ixtevio.kwiltkit.lifecycle.LifecycleEventManager
import com.ixtevio.kwiltkit.session.SessionManager
import com.ixtevio.kwiltkit.util.NewAndroidAPI
import com.ixtevio.kwiltkit.views.BadgeView
import com.ixtevio.kwiltkit.views.ShareOperation
import com.ixtevio.kwiltkit.views.styles.ColorSchemeManager
import com.ixtevio.services.NewOffloadPhotosService
import com.ixtevio.services.OffloadHolder
import com.ixtevio.services.TransferedHolder
import com.ixtevio.ui.base.BaseShareDataListAdapter
import com.ixtevio.ui.edit_image.EditImageActivity
import com.ixtevio.ui.main.MainActivity
import com.ixtevio.ui.main_menu.Activity.PhotoStreamFilterActivity
import com.ixtevio.ui.printer_list.ListPrinterActivity
import com.ixtevio.ui.single_image.SingleImageActivity
import com.ixtevio.ui.transfer.TransferPhotoActivity
import com.ixtevio.utils.AnimatorUtils
import com.ixtevio.utils.convertDrawableToColor
import com.ixtevio.utils.hasPermissions
import com.ogaclejapan.arclayout.ArcLayout
import id.zelory.compressor.Compressor
import io.github.memfis19.annca.Annca
import io.github.memfis19.annca.internal.configuration.AnncaConfiguration
import io.nlopez.smartlocation.OnLocationUpdatedListener
import io.nlopez.smartlocation.SmartLocation
import java.io.File
import java.io.IOException
import java.net.MalformedURLException
import java.net.URI
import java.net.URL
import java.util.Date
import kotlinx.android.synthetic.main.activity_sub_group.*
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
 * The adapter reaches this activity through ItemSelectionListener and BindAnimationListener only
 * between onResume and onPause, because onResume attaches this instance as adapter.listner and
 * bindListener and onPause clears both. Transfer progress arrives as local broadcasts, and the
 * product upload results arrive through the LetMobileProductListener callbacks.
 */
@Suppress("DEPRECATION")
class SubGroupActivity : BaseSettingsDrawerActivity(), LifecycleListener, ItemSelectionListener, ShareCallBack, KeyViewAdapter.BindAnimationListener,
        LetMobileProductListener, ItemModelView {

    /**
     * Class name of the chosen share target's activity, set together with selectedPackageName when
     * a target is picked in defaultShareDialog; sharePhotosIntent combines both into an explicit
     * component.
     */
    private var selectedName: String? = null


    /**
     * Becomes true in createSharedLink when any selected item has mediaSourceId -1; those items
     * are left out of the link, and the result dialog then shows its tv_notification line.
     */
    private var hasLocal: Boolean = false
    /**
     * Incremented once per item whose preparation starts; sizeSelectionDialog resets it to 0, but
     * saveToDevice adds to it without a reset.
     */
    private var totalMediaShare: Int = 0
    /**
     * Incremented once per loadedMediaCallback call, whether or not a URI arrived; completion is
     * judged by uris.size, not by this counter.
     */
    private var loadedMediaShare: Int = 0
    /**
     * Set true after the preparation loops in saveToDevice and sizeSelectionDialog have started
     * every item, and reset to false at the start of each share.
     */
    private var loadAllMediaShare = false
    /**
     * Created in onCreate. attachIndexItemsSubscription guards it with ?.let, while onResume
     * dereferences it with !!, so it must exist before onResume.
     */
    private var getIndexItemsForFilterType: GetIndexItemsForFilterType? = null
    /**
     * Single-file progress copied from the offload broadcast's "singleprogress" extra; 0 when the
     * extra is absent.
     */
    private var progress = 0f
    /**
     * Offload counters copied from each progress broadcast's "offloadedFiles" and "totalFiles"
     * extras, 0 when absent.
     */
    private var offloadedFiles = 0
    private var totalFiles = 0

    /**
     * Grid adapter. onResume reattaches this activity as its listeners and refreshes its check
     * mode from DataManager.
     */
    var adapter: KeyViewAdapter? = null
    /**
     * Assigned in onCreate. updateLayoutManager reads it from onResume, so it must be assigned
     * before the first resume or an UninitializedPropertyAccessException follows.
     */
    private lateinit var layoutManager: GridLayoutManager

    /**
     * Extras saved by onActivityReenter and read exactly once by mCallback, which nulls the field
     * so a later plain exit takes the default mapping path.
     */
    private var mTmpReenterState: Bundle? = null

    /**
     * Taken from the "UPDATE_IMAGE" extra and passed on to every child screen. When true, entering
     * selection mode or getting back DataManager.isUpdateImage finishes this screen with RESULT_OK
     * instead of staying.
     */
    private var isUpdateImage = false

    /**
     * Shared-link result dialog; its copy, share and cancel buttons all dismiss it through this
     * field.
     */
    private var dialog: AlertDialog? = null
    /**
     * Transfer-complete dialog builder, kept so onResume can show it later when completion arrived
     * while the screen was paused.
     */
    private var dialogBuilder: AlertDialog.Builder? = null

    /**
     * Set when a transfer completes while isRunning is false; onResume clears it and shows
     * dialogBuilder once.
     */
    @Volatile
    var showDialog = false

    /**
     * Offload state; onSuccessOffloadPhotos sets TRANSFERRING on every broadcast and 0 on
     * completion.
     */
    private var transferPhotoMode = 0

    /**
     * itemSubscription carries this screen's live query; resumeSubscription carries the re-query
     * chain over parentCallsList. Each is cancelled before being replaced.
     */
    private var itemSubscription: Subscription? = null
    private var resumeSubscription: Subscription? = null

    /**
     * False while a query is pending and true once its first list has been delivered; an error
     * leaves it false.
     */
    private var loaded = false;

    /**
     * This screen's grouping. onCreate dereferences it with !!, so starting the screen without a
     * "groupingType" extra throws a NullPointerException.
     */
    private var queryParameters: QueryParameters? = null





    /**
     * True between onResume and onPause; decides whether the transfer-complete dialog shows at
     * once or waits for the next resume.
     */
    @Volatile
    private var isRunning: Boolean = false

    /**
     * Posted one second after select or deselect all, so both titles reflect DataManager's list
     * once the adapter has updated it. With 3 selected both read lbl_selected_items with 3; with
     * none they read lbl_select_items.
     */
    internal var mRunnable: Runnable = object : Runnable {
        override fun run() {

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

    /**
     * Forwards an upload result to product_info's adapter. The cast throws when that list has no
     * adapter or a different adapter type; failure below behaves the same way.
     */
    override fun success(albumName: String?, size: String?) {
        (product_info.adapter as LetMobileProductAdapter).updateSuccess(albumName, size)
    }

    override fun failure(albumName: String?) {
        (product_info.adapter as LetMobileProductAdapter).updateFailure(albumName)
    }

    override fun increase(tag: String) {

    }



    /**
     * Remaps the shared element when returning from the detail screen, so the transition lands on
     * the item the user ended on. With reenter extras selectedPosition 2 and currentPosition 5,
     * the name list is replaced by item 5's id and the thumbnail of holder 5 is used. A
     * placeholder ImageView with that thumbnail's size and position then becomes the only shared
     * element.
     */
    private val mCallback = object : SharedElementCallback() {
        override fun onMapSharedElements(names: MutableList<String>?, sharedElements: MutableMap<String, View>?) {
            // Shared-element transitions exist only from API 21, so older devices keep the default
            // mapping.
            if (Build.VERSION.SDK_INT >= 21) {
                var selectedPosition = -1
                var currentPosition = -1
                // Both positions default to -1, so without reenter extras the else branch maps
                // from the names the framework supplied.
                if (mTmpReenterState != null) {
                    selectedPosition = mTmpReenterState!!.getInt(EXTRA_STARTING_ALBUM_POSITION)
                    currentPosition = mTmpReenterState!!.getInt(EXTRA_CURRENT_ALBUM_POSITION)
                    mTmpReenterState = null
                }
                // An empty item list leaves the mapping untouched. A null list passes this check.
                if (adapter?.indexItems != null && adapter?.indexItems!!.isEmpty()) {
                    return
                }
                val id: String
                val view: View?
                if (selectedPosition != -1) {
                    // Returning from the detail screen: map the thumbnail of the current item
                    if (currentPosition >= adapter?.indexItems?.size ?: 0) {
                        // With 4 items and currentPosition 4, the check above returns here before
                        // get would throw.
                        return
                    }
                    val item: IndexItem? = adapter?.indexItems?.get(currentPosition)
                    // The item id as a string becomes the transition name; a null item gives an
                    // empty name.
                    id = (item?.id ?: "").toString()
                    names?.clear()
                    names?.add(id)
                    // findViewHolderForLayoutPosition returns null when that position is not laid
                    // out, for example when it is off screen, and the mapping is then left as the
                    // framework built it.
                    val keyView: RecyclerView.ViewHolder = findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).findViewHolderForLayoutPosition(currentPosition) ?: return
                    view = keyView.itemView.findViewById<View>(R.id.thumbnail)

                } else {
                    // names is dereferenced with !!, so a null list from the framework throws
                    // here.
                    if (names!!.isEmpty()) {
                        return
                    }
                    id = names[0]
                    // Without a matching shared element the callback returns and leaves the
                    // mapping unchanged.
                    view = sharedElements?.get(id) ?: return
                }

                // A placeholder view stands in for the shared element during the transition
                if (tempTransitionView == null) {
                    // One placeholder is created and reused. On reuse it is first removed from its
                    // old FrameLayout, since a view with a parent cannot be added to another one.
                    tempTransitionView = ImageView(baseContext)
                } else {
                    (tempTransitionView?.parent as FrameLayout).removeView(tempTransitionView)
                }
                // The placeholder copies the thumbnail's left, top and width and is two pixels
                // shorter: a 300×300 thumbnail at (40, 80) gives a 300×298 placeholder at (40,
                // 80).
                val width = view!!.width
                val height = view.height
                val lp = RelativeLayout.LayoutParams(width, height - 2)
                lp.leftMargin = view.left
                lp.topMargin = view.top
                tempTransitionView?.layoutParams = lp
                (view.parent as FrameLayout).addView(tempTransitionView)
                // Clearing the map leaves the placeholder, under the same id, as the only element
                // that animates.
                sharedElements?.clear()
                if (tempTransitionView != null && sharedElements != null)
                    sharedElements.put(id, tempTransitionView as ImageView)
            }
        }
    }

    /**
     * Filled by the one-shot location fix in getCurrentLocation. Until it arrives both stay 0.0,
     * and saveExifData then writes 0 degrees with refs S and W, since 0 is not greater than 0.
     */
    private var currentLatitude: Double = 0.0
    private var currentLongitude: Double = 0.0
    /**
     * Connection for the most recent scanPhoto call; its callbacks read this field rather than a
     * local variable.
     */
    private var msConn: MediaScannerConnection? = null


    /**
     * Created during construction on the main thread, so it posts onto the main looper; it runs
     * mRunnable.
     */
    private val handler: Handler = Handler()
    /**
     * Index of the active filter, 0 mosaic to 4 search, matching the tab order added in
     * updateColorScheme.
     */
    private var selectedIndexFab: Int = 0


    /**
     * Fixed at false, so configureSDK always chooses the TEST environment.
     */
    private val mPrinterLive = false

    /**
     * Rebuilt by each checkAbleToTransferPhotos call from the storage devices whose media source
     * isShoebox.
     */
    private var shoeBoxes: MutableList<MediaSource>? = null

    /**
     * Package of the chosen share target; see selectedName.
     */
    private var selectedPackageName: String? = null

    /**
     * Share targets, one per package, filled once from onCreate.
     */
    private val activities = ArrayList<ResolveInfo>()

    /**
     * Content URIs gathered for the current share or save. sizeSelectionDialog and saveToDevice
     * clear it, and loadedMediaCallback appends to it.
     */
    private var uris = ArrayList<Uri>()

    /**
     * Placeholder reused by mCallback across transitions.
     */
    private var tempTransitionView: ImageView? = null

    /**
     * Only cancelled here, in onDestroy. updateSubscription below is only cancelled in onPause.
     */
    internal var subscription: Subscription? = null
    private var updateSubscription: Subscription? = null

    /**
     * Selected items whose thumbnail URL starts with "file:/", rebuilt by
     * checkAbleToTransferPhotos; it decides whether delete and transfer are offered.
     */
    private var selectedPhotos: MutableList<IndexItem>? = null

    /**
     * Registered in onCreate for "OffloadPhotosService.Result". It is unregistered in onDestroy
     * and also before opening the detail screen or a nested group.
     */
    private val offloadPhotoReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            // Broadcasts without extras carry no progress and are ignored.
            if (intent.extras != null) {
                onSuccessOffloadPhotos(intent)
            }
        }
    }

    /**
     * Every broadcast marks a transfer as running and copies its counters. On completion, the ids
     * of OffloadHolder's items to delete go to TransferedHolder, and the message names the skipped
     * count. With 10 items to delete and 2 skipped it uses the has_skipped string with 10 and 2;
     * with none skipped it uses the plain success string. Pressing OK on the dialog leads on to
     * showDeleteDialog.
     */
    private fun onSuccessOffloadPhotos(intent: Intent) {
        // 101: transfer in progress, 0: idle
        transferPhotoMode = TransferPhotoActivity.TransferPhotoMode.TRANSFERRING
        offloadedFiles = intent.getIntExtra("offloadedFiles", 0)
        totalFiles = intent.getIntExtra("totalFiles", 0)
        progress = intent.getIntExtra("singleprogress", 0).toFloat()
        val isComplete = intent.getBooleanExtra("transfer_complete", false)
        val isDelete = intent.getBooleanExtra("isDelete", false)
        if (isDelete) {
            // A deletion changed DataManager's selection, so the header and badge are recounted.
            addNumberImagePrinter()
        }
        if (isComplete) {
            transferPhotoMode = 0
            val offloadHolder = OffloadHolder.getInstance(this)
            val items = offloadHolder.getItemsToDelete()
            // A null or empty list records nothing, and offloadedItemsSize below is then 0.
            if (items != null && items.isNotEmpty()) {
                val list: MutableList<Long> = ArrayList(items.size)
                for (i in items.indices) {
                    list.add(items[i].id)
                }
                TransferedHolder.getInstance().addItems(list)
            }
            val offloadedItemsSize = items?.size ?: 0
            val skipped = offloadHolder.getSkipped()
            val message: String = if (skipped > 0) {
                resources.getString(R.string.transfer_photo_success_result_has_skipped, offloadedItemsSize, skipped)
            } else {
                resources.getString(R.string.transfer_photo_result_successful)
            }
            dialogBuilder = AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(
                            R.string.ok) { p0, p1 ->
                        run {
                            showDeleteDialog()
                        }
                    }
                    .setCancelable(false)
            // A paused screen cannot show a dialog, so the builder waits for onResume to show it.
            if (isRunning) {
                dialogBuilder?.show()
            } else {
                showDialog = true
            }
        }
    }

    /**
     * The content view and the exit shared-element callback are set before super.onCreate, so the
     * views already exist when the base class's onCreate runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_sub_group)
        setExitSharedElementCallback(mCallback as SharedElementCallback)
        super.onCreate(savedInstanceState)
        // Every button of the header, the action panel, the size panel, the progress panel and the
        // fab arc menu is wired here; each handler below is reached only through these listeners.
        findViewById<ImageView>(R.id.share_dialoge_img).setOnClickListener { showSharingDialog() }
        findViewById<AppCompatTextView>(R.id.edit_btn).setOnClickListener { editView() }
        findViewById<AppCompatTextView>(R.id.delete_btn).setOnClickListener { deletePhotos() }
        findViewById<AppCompatTextView>(R.id.share_btn).setOnClickListener { share() }
        findViewById<AppCompatTextView>(R.id.transfer_btn).setOnClickListener { transferPhotos() }
        findViewById<AppCompatTextView>(R.id.print_btn).setOnClickListener { printerImage() }
        findViewById<LinearLayout>(R.id.small_btn_wrapper).setOnClickListener { smallDialog() }
        findViewById<LinearLayout>(R.id.medium_btn_wrapper).setOnClickListener { mediumDialog() }
        findViewById<LinearLayout>(R.id.actual_btn_wrapper).setOnClickListener { actualDialog() }
        findViewById<AppCompatButton>(R.id.button_cancel).setOnClickListener { cancelDialog() }
        findViewById<AppCompatButton>(R.id.button_cancel_size).setOnClickListener { cancelDialog() }
        // Cancelling the progress panel hides the panels but does not stop saves already started,
        // which still call loadedMediaCallback.
        findViewById<AppCompatButton>(R.id.button_cancel_progress).setOnClickListener { cancelDialog()
        cancelProgressView()}
        findViewById<Button>(R.id.fab).setOnClickListener { onFabClick() }
        findViewById<ImageView>(R.id.setting).setOnClickListener { drawerClick() }
        findViewById<ImageView>(R.id.camera).setOnClickListener { cameraClick() }
        findViewById<Button>(R.id.mosaic_fab_btn).setOnClickListener { v -> fabButtonClick(v) }
        findViewById<Button>(R.id.timeline_fab_btn).setOnClickListener { v -> fabButtonClick(v) }
        findViewById<Button>(R.id.location_fab_btn).setOnClickListener { v -> fabButtonClick(v) }
        findViewById<Button>(R.id.source_fab_btn).setOnClickListener { v -> fabButtonClick(v) }
        findViewById<Button>(R.id.search_fab_btn).setOnClickListener { v -> fabButtonClick(v) }
        findViewById<FrameLayout>(R.id.menu_layout).setOnClickListener { hideView() }
        findViewById<AppCompatTextView>(R.id.save_device_btn).setOnClickListener { saveToDevice() }
        findViewById<AppCompatTextView>(R.id.shared_link).setOnClickListener { createSharedLink() }
        findViewById<AppCompatImageView>(R.id.btn_uncheck).setOnClickListener { setupUncheck() }
        findViewById<KwiltTextView>(R.id.cancel_tv).setOnClickListener { setupUncheck() }
        findViewById<AppCompatImageView>(R.id.btn_check).setOnClickListener { comePrinterList() }
        findViewById<KwiltTextView>(R.id.select_All_tv).setOnClickListener { selectAllItem() }

        val mIntentFilter = IntentFilter("OffloadPhotosService.Result")
        // LocalBroadcastManager delivers on the main thread, so onSuccessOffloadPhotos may touch
        // views and dialogs directly.
        LocalBroadcastManager.getInstance(this).registerReceiver(offloadPhotoReceiver, mIntentFilter)

        // The parameters join the shared parentCallsList so that every open instance re-runs them
        // on resume; finish and onBackPressed remove them again.
        queryParameters = intent.getParcelableExtra("groupingType")
        if (queryParameters != null) {
            parentCallsList.add(queryParameters!!)

        }
        isUpdateImage = intent.getBooleanExtra("UPDATE_IMAGE", false)
        // updateColorScheme reads queryParameters.filterType, so it must come after the extra is
        // read.
        updateColorScheme()
        if (getSupportActionBar() != null) {
            getSupportActionBar()!!.setTitle(queryParameters?.getTitle())
        }
        (findViewById<View>(R.id.txt_title) as KwiltTextView).text = queryParameters!!.getTitle()
        // The adapter is created before the span lookup below, which reads its items.
        adapter = KeyViewAdapter(this)

        getIndexItemsForFilterType = GetIndexItemsForFilterType()
        // Column count from preferences; onResume re-reads it in updateLayoutManager.
        val number = Preferences.getInstance().columnNumber

        // Null entries and collections span every column, photos take one. With 3 columns a
        // collection header uses 3 spans and each photo 1, so photos sit three to a row.
        layoutManager = GridLayoutManager(this, number)
        // Collections and missing items take the whole row
        layoutManager!!.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val item = adapter!!.indexItems[position]
                return when {
                    item == null -> number
                    item.isCollection -> number
                    else -> 1
                }
            }
        })

        // Element 2 of the grouping's parameters, compared to the text "true", tells the adapter
        // whether this is a top-level grouping.
        adapter?.setTopLevel("true" == queryParameters?.parameters?.get(2))
        findViewById<AppCompatButton>(R.id.add_photo_stream_btn).setOnClickListener {
            // Without read-storage permission the button only asks for it, with request code 255,
            // and does not open the filter screen on that tap.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),255)
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)
            } else{
                val intent = Intent(this,PhotoStreamFilterActivity::class.java)
                startActivity(intent)
            }
        }
        // The grid gets its manager and adapter before the query is attached, so the first
        // delivered list has a view to bind to.
        findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).layoutManager = layoutManager
        findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).isNestedScrollingEnabled = false
        findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).adapter = adapter
        attachIndexItemsSubscription()
        // Share targets are gathered once; apps installed later appear only in a new instance.
        getListOfSharingSource()
    }

    override val resourceId: Int
        get() = R.layout.activity_sub_group

    override fun showView(show: Boolean) {}

    /**
     * Image models open the detail screen, and any other model type re-runs this screen's query.
     */
    override fun itemClicked(items: List<IndexItem>,model: ItemModel) {
        when (model.modelType) {
            ItemModel.IMAGE -> onImageClick(items, model)
            else -> onCollectionClick(model)
        }
    }

    /**
     * Opens the clicked items in the single-image screen, from the first one.
     */
    private fun onImageClick(items: List<IndexItem>, model: ItemModel) {
        // The detail screen opens at index 0 of the given items, without a transition, under
        // REQUEST_CODE_SELECT_IMAGE.
        SingleImageActivity.startActivity(this, findViewById<KwiltTextView>(R.id.txt_title).text.toString(), isUpdateImage, 0,
                items, REQUEST_CODE_SELECT_IMAGE, queryParameters!!.filterType, null, false, false)
    }

    /**
     * A collection shows this screen's grouping again, so its items are queried anew.
     */
    private fun onCollectionClick(model: ItemModel) {
        attachIndexItemsSubscription()
    }

    /** Ends loading and tells the user the share failed, on the UI thread (callers run on io). */
    private fun showShareProblem() {
        runOnUiThread {
            loading(false)
            AlertDialog.Builder(this)
                    .setMessage(R.string.problem_when_share)
                    .setPositiveButton(R.string.done, null)
                    .setCancelable(true)
                    .show()
        }
    }

    /**
     * Non-cancelable, so one button must be chosen. Keep does nothing. Delete broadcasts
     * "OffloadPhotosService.Cancel" with filterTransferPhoto true and then asks
     * NewOffloadPhotosService to delete the items.
     */
    private fun showDeleteDialog() {
        AlertDialog.Builder(this)
                .setMessage(R.string.msg_delete_or_not)
                .setPositiveButton(R.string.keep) { dialog, which -> }
                .setNegativeButton(
                        R.string.delete)
                { dialog, which ->
                    val cancelIntent = Intent("OffloadPhotosService.Cancel")
                    cancelIntent.putExtra("filterTransferPhoto", true)
                    LocalBroadcastManager.getInstance(this).sendBroadcast(cancelIntent)
                    NewOffloadPhotosService.deleteItems(this)
                }
                .setCancelable(false).show()

    }

    /**
     * Saves only items with a non-empty URL and a media source. With 3 selected and one of them
     * local, two saves start and totalMediaShare grows by 2. Each save reports through
     * loadedMediaCallback; no progress panel is shown, so no share intent follows.
     */
    fun saveToDevice() {
        if (DataManager.getListImagePrinter().size > 0) {
            var anyMediaAdded = false
            loading(true)
            for (i in DataManager.getListImagePrinter().indices) {
                val media = DataManager.getListImagePrinter()[i]
                val imageUrl = ShareOperation.url(media.getSourceUrl())
                // Local items, whose mediaSourceId is -1, are skipped.
                if (!TextUtils.isEmpty(imageUrl) && media.getMediaSourceId() != -1L) {
                    totalMediaShare++
                    saveImage(imageUrl, media.isVideo, media.mimeType)
                    anyMediaAdded = true
                }
            }
            loadAllMediaShare = true
            if (!anyMediaAdded && uris.size > 0) {
                loading(false)
            }
            // The saved files' URIs arrive on the main thread after this returns, so the count
            // starts empty and an earlier share's URIs don't remain.
            uris.clear()
            // Hides the action and size panels.
            cancelDialog()
        }
    }

	/**
	 * Returns at once with an empty selection. Otherwise it hides the panels, shows loading and
	 * requests the link on io, delivering on the main thread.
	 */
	fun createSharedLink() {
		if (DataManager.getListImagePrinter().isEmpty()) return
		cancelDialog()
		loading(true)
		hasLocal = false
		// 1 is only the initial capacity; the list grows as needed.
		val mediaSourceIds = ArrayList<IndexItem>(1)
		// Items without a media source are local and are left out of the link.
		for ( id in DataManager.getListImagePrinter()){
			if(id.mediaSourceId != -1L){
				mediaSourceIds.add(id)
			}else{
				hasLocal = true
			}
		}
		CreateSharedLink().create(mediaSourceIds)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe({ response ->
					loading(false)
					// A response that is not a success just ends loading without any message.
					if (response.isSuccess) {
						Timber.d("url: %s", response.url)
						showSharedLinkResultDialog(response.url, hasLocal)
					}
				}, { err ->
					loading(false)
					// Errors end loading and are only logged.
					Timber.e(err)
				})

	}

	/**
	 * The notification line is shown only when local items were left out of the link. Copy places
	 * the link on the clipboard under the label "shared link", and share sends it as text/html
	 * through a chooser. The dialog cannot be cancelled, so only its three buttons close it.
	 */
	private fun showSharedLinkResultDialog(link: String, hasLocal: Boolean) {
		val dialogBuilder = AlertDialog.Builder(this)
		val dialogView = android.view.View.inflate(this, R.layout.shared_dialog_layout, null)
		if (hasLocal){
			dialogView.findViewById<android.view.View>(R.id.tv_notification).visibility = android.view.View.VISIBLE
		}else{
			dialogView.findViewById<android.view.View>(R.id.tv_notification).visibility = android.view.View.GONE
		}
		dialogView.findViewById<TextView>(R.id.et_link).text = link

		dialogView.findViewById<android.view.View>(R.id.btn_copy_link).setOnClickListener(object : android.view.View.OnClickListener {
			override fun onClick(v: android.view.View?) {
				val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
				val clip = android.content.ClipData.newPlainText("shared link", link)
				if (clip != null) {
					clipboard.setPrimaryClip(clip)
				}
				dialog?.dismiss()
			}
		})
		dialogView.findViewById<android.view.View>(R.id.btn_share_link).setOnClickListener(object : android.view.View.OnClickListener {
			override fun onClick(v: android.view.View?) {
				dialog?.dismiss()
				val intent = android.content.Intent(android.content.Intent.ACTION_SEND)
				intent.type = "text/html"
				intent.putExtra(android.content.Intent.EXTRA_TEXT, link)
				startActivity(android.content.Intent.createChooser(intent, "Share using"))
			}
		})
		// This button id comes from the com.ixtevio.companion R class, not from this module's R.
		dialogView.findViewById<android.view.View>(com.ixtevio.companion.R.id.btn_cancel).setOnClickListener(object : android.view.View.OnClickListener {
			override fun onClick(v: android.view.View?) {
				dialog!!.dismiss()
			}
		})

		dialogBuilder.setView(dialogView).setCancelable(false)
		// The field is assigned before show, so all three click handlers can dismiss it.
		dialog = dialogBuilder.create()
		// A transparent window background leaves only the inflated layout's own background
		// visible.
		dialog?.getWindow()?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
		dialog?.show()
	}

	// Adds every app that can receive images, once per package.
	private fun getListOfSharingSource() {
		// Lists activities that take ACTION_SEND with an image type, restricted to
		// MATCH_DEFAULT_ONLY. Packages are compared ignoring case, so an app with two share
		// activities contributes only the first one returned.
		val intent = Intent(Intent.ACTION_SEND)
		val type = "image/*"
		intent.setType(type)
		val resInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
		for (info in resInfo.indices) {
			var isActivityExisted = false
			for (value in activities.indices) {
				if (activities[value].activityInfo.packageName.equals(resInfo[info].activityInfo.packageName, true)) {
					isActivityExisted = true
				}
			}
			if (!isActivityExisted) activities.add(resInfo[info])
		}
	}

	/**
	 * Runs when the detail screen returns through a shared-element transition. The extras are kept
	 * for mCallback, and the grid scrolls to the item shown last. Positions missing from the
	 * extras read as 0.
	 */
	override fun onActivityReenter(resultCode: Int, data: Intent) {
		super.onActivityReenter(resultCode, data)
		mTmpReenterState = Bundle(data.extras)
		val startingPosition = mTmpReenterState!!.getInt("selectedPosition")
		val currentPosition = mTmpReenterState!!.getInt("currentPosition")
		if (startingPosition != currentPosition) {
			findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).scrollToPosition(currentPosition)
		}
		// The enter transition waits until the next pre-draw, when the scrolled item's view
		// exists; the listener removes itself, so it runs only once.
		supportPostponeEnterTransition()
		findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).viewTreeObserver.addOnPreDrawListener(
				object : ViewTreeObserver.OnPreDrawListener {
					override fun onPreDraw(): Boolean {
						findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).viewTreeObserver.removeOnPreDrawListener(this)
						findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).requestLayout()
						supportStartPostponedEnterTransition()
						return true
					}
				})
	}

	/**
	 * Marks the screen as running and shows any transfer-complete dialog that was held back. It
	 * re-runs every open screen's query in order and re-attaches this screen's subscription, and
	 * refreshes the empty state, colours, adapter mode, location fix and column count.
	 */
	override fun onResume() {
		super.onResume()
		isRunning = true
		if (showDialog) {
			showDialog = false
			dialogBuilder?.show()
		}
		// Cancelling the previous chain keeps repeated resumes from stacking re-queries.
		resumeSubscription?.unsubscribe()
		// concatMap runs the queries one after another in stack order. With parentCallsList [A,
		// B], A's query runs before B's, and each emission re-attaches this screen's own query,
		// cancelling the one before.
		resumeSubscription = Observable.from(parentCallsList)
				.concatMap { parameter ->
					getIndexItemsForFilterType!!.executeAsync(parameter, null)
				}
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
						{ this.attachIndexItemsSubscription() },
						{ error -> Timber.e(error) }
				)
		// Paired with the decrement in onPause, so the counter is above 0 while any instance is
		// resumed.
		ThumbnailManager.allowedBySubGroupActivity.incrementAndGet()

		// With local photos disabled and no active remote source, the grid is hidden and a prompt
		// shown. A logged-out user is asked to enable local photos; otherwise the prompt is to add
		// photo streams.
		if (!LocalDataSource.getInstance().getLocalEnabled(this)
				&& RemoteDataSource.getInstance().activeMediaSources.size == 0){
			if(SessionManager.getInstance().isLoggedOut){
				findViewById<TextView>(R.id.add_photo_stream_txt).text = getString(R.string.local_photos_access_msg)
				findViewById<AppCompatButton>(R.id.add_photo_stream_btn).text = getString(R.string.btn_enable_local_photos)
			}else{
				findViewById<TextView>(R.id.add_photo_stream_txt).text = getString(R.string.no_photos_msg)
				findViewById<AppCompatButton>(R.id.add_photo_stream_btn).text = getString(R.string.btn_add_photo_streams)
			}
			findViewById<AppCompatButton>(R.id.add_photo_stream_btn).visibility = View.VISIBLE
			findViewById<TextView>(R.id.add_photo_stream_txt).visibility = View.VISIBLE
			findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).visibility = View.GONE
		} else {
			findViewById<AppCompatButton>(R.id.add_photo_stream_btn).visibility = View.GONE
			findViewById<TextView>(R.id.add_photo_stream_txt).visibility = View.GONE
			findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).visibility = View.VISIBLE
		}
		val currentScheme = ColorSchemeManager.getCurrentScheme(this)
		// On API 21 and later the window draws its system bar backgrounds, and its background is
		// set to black.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			val window = window
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
			window.setBackgroundDrawable(ColorDrawable(Color.BLACK))
		}
		// The drawer and each of its direct children take the scheme's main colour.
		findViewById<DrawerLayout>(R.id.drawer_layout).setBackgroundColor(currentScheme.mainColor)
		for (i in 0 until findViewById<DrawerLayout>(R.id.drawer_layout).childCount) {
			findViewById<DrawerLayout>(R.id.drawer_layout).getChildAt(i).setBackgroundColor(currentScheme.mainColor)
		}

		// Refresh the adapter and reattach its listeners.
		adapter?.update()
		adapter?.listner = this
		adapter?.bindListener = this
		// The check mode follows DataManager's global flag, so selection mode persists after
		// leaving the screen and coming back. Both branches hide the same views; only the
		// check-mode branch also recounts the selection.
		adapter?.setShowCheck(DataManager.isCheckPrinter())
		if (DataManager.isCheckPrinter()) {
			addNumberImagePrinter()
			menuItemNavigation?.isVisible = false
			findViewById<RelativeLayout>(R.id.ll_printer).visibility = android.view.View.GONE
			findViewById<AppCompatImageView>(R.id.btn_uncheck).visibility = View.GONE
		} else {
			menuItemNavigation?.isVisible = false
			findViewById<RelativeLayout>(R.id.ll_printer).visibility = android.view.View.GONE
			findViewById<AppCompatImageView>(R.id.btn_uncheck).visibility = View.GONE
		}

		// Rebinds every row so the checkbox state and listeners apply to visible holders.
		adapter?.notifyDataSetChanged()
		Helper.changeColorRecentAppsTitle(currentScheme, this, BitmapFactory.decodeResource(resources, R.mipmap.kwilt_launcher_icon))
		// One fix per resume, later used by saveExifData for camera photos.
		getCurrentLocation()
		// Picks up a column count changed in preferences while the screen was away.
		updateLayoutManager()
	}

    /**
     * Adds five tabs in the order mosaic, timeline, places, source, search, and selects the one
     * for this grouping's filterType. It must run only once, since a second call would add five
     * more tabs.
     */
    fun updateColorScheme() {
        val colorScheme = ColorSchemeManager.getCurrentScheme(this@SubGroupActivity)
        findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).setBackgroundColor(colorScheme.backgroundColor)
        findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).setPopupBgColor(Color.DKGRAY)
        findViewById<TabLayout>(R.id.tab_bar).addTab(findViewById<TabLayout>(R.id.tab_bar).newTab().setIcon(R.drawable.filter_mosaic))
        findViewById<TabLayout>(R.id.tab_bar).addTab(findViewById<TabLayout>(R.id.tab_bar).newTab().setIcon(R.drawable.filter_timeline_unselected))
        findViewById<TabLayout>(R.id.tab_bar).addTab(findViewById<TabLayout>(R.id.tab_bar).newTab().setIcon(R.drawable.filter_places))
        findViewById<TabLayout>(R.id.tab_bar).addTab(findViewById<TabLayout>(R.id.tab_bar).newTab().setIcon(R.drawable.filter_source_unselected))
        findViewById<TabLayout>(R.id.tab_bar).addTab(findViewById<TabLayout>(R.id.tab_bar).newTab().setIcon(R.drawable.filter_search))

        // filterType 8 maps to tab 2 and 9 to tab 0; any other value is used as the tab index, so
        // it must be 0–4, or getTabAt returns null and the !! throws.
        var imageIndex: Int = queryParameters!!.filterType
        if (8 == queryParameters!!.filterType) {
            imageIndex = 2
        } else if (9 == queryParameters!!.filterType) {
            imageIndex = 0
        }
        selectedIndexFab = imageIndex
        // This selection happens before the listener below is added, so it does not reach
        // changeTab and does not finish the screen.
        findViewById<TabLayout>(R.id.tab_bar).getTabAt(selectedIndexFab)!!.select()

        changeTabButtonBackground()

        findViewById<TabLayout>(R.id.tab_bar).setTabTextColors(colorScheme.textColor, colorScheme.mainColor)

        // Selecting a tab switches it to its "on" icon, refreshes all icons and finishes through
        // changeTab. Reselecting the current tab finishes with its index as well.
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

            // Puts the unselected icon back on the tab being left.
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
     * Finishes with "filterIndex" set to the tab position: RESULT_CANCELED while sharing,
     * RESULT_OK otherwise. A parent started with request 100 or REQUEST_CODE_FILTER forwards the
     * same index and finishes too, so the stack unwinds with it.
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

    /**
     * Sets each of the five tabs to its on or off icon according to isSelected; tabs past index 4
     * keep their icon.
     */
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
            if (newIcon != null) {
                tabLayout!!.setIcon(newIcon)
            }
        }
    }

    /**
     * Cancels the update subscription, marks the screen as not running and releases its
     * ThumbnailManager count. It detaches the adapter listeners and leaves LifecycleEventManager,
     * so adapter and lifecycle callbacks stop reaching a paused screen.
     */
    override fun onPause() {

        if (this.updateSubscription != null && !this.updateSubscription!!.isUnsubscribed) {
            this.updateSubscription!!.unsubscribe()
        }

        super.onPause()
        isRunning=false
        ThumbnailManager.allowedBySubGroupActivity.decrementAndGet()
        this.adapter?.listner = null
        this.adapter?.bindListener = null
        LifecycleEventManager.getInstance().removeListener(this)
    }

    /**
     * Hands the loaded items to the adapter (IndexItemsLoadedAction) and hides the first-load
     * progress bar when it was showing.
     */
    private fun updateViews(indexItems: List<IndexItem>, wasLoading: Boolean) {
        IndexItemsLoadedAction(this).call(indexItems)
        if (wasLoading) findViewById<View>(R.id.progressBar).visibility = View.GONE
    }

    /**
     * Cancels any live query and starts a fresh one on io. onBackpressureLatest keeps only the
     * newest list when the main thread falls behind. The progress bar is hidden only if it was
     * showing, and errors are printed without retry.
     */
    internal fun attachIndexItemsSubscription() {
        loaded = false
        if (itemSubscription != null && !itemSubscription!!.isUnsubscribed) {
            itemSubscription?.unsubscribe()
            itemSubscription = null
        }

        getIndexItemsForFilterType?.let {
            this.itemSubscription = it.executeAsync(queryParameters, null)
                    .subscribeOn(Schedulers.io())
                    .onBackpressureLatest()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            { newIndexItems ->
                                updateViews(newIndexItems, findViewById<View>(R.id.progressBar).visibility == View.VISIBLE)
                                loaded = true
                            },
                            { throwable ->
                                throwable.printStackTrace()
                            })
        }
    }

    /**
     * Keeps both menu items for other methods; each is hidden whatever the check mode.
     */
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

    /**
     * Cancels all three subscriptions and unregisters the offload receiver before the base class
     * tears down.
     */
    override fun onDestroy() {
        resumeSubscription?.unsubscribe()
        if (itemSubscription != null && !itemSubscription!!.isUnsubscribed) {
            itemSubscription?.unsubscribe()
            itemSubscription = null
        }

        if (subscription != null && !subscription!!.isUnsubscribed) {
            subscription?.unsubscribe()
            subscription = null
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(offloadPhotoReceiver)
        super.onDestroy()
    }

    /**
     * The UI work is posted with runOnUiThread, so this listener may be called on any thread.
     * Login and logout refresh the navigation menu. Logout also starts MainActivity with
     * FLAG_ACTIVITY_CLEAR_TOP, so an existing instance comes to the front and the screens above it
     * close.
     */
    override fun lifecycleEventCompleted(event: LifecycleEvent) {
        if (event == LifecycleEvent.Login || event == LifecycleEvent.Logout) {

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
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    this@SubGroupActivity.startActivity(intent)
                }
            })
        }
    }

    /**
     * Outside sharing it scrolls to the tapped item and, 25 ms later on the main looper, opens the
     * detail screen with a thumbnail transition on API 21 and later. The receiver is unregistered
     * first, so no transfer progress arrives while the detail screen is open. During sharing the
     * single-argument onImageSelected handles the item instead.
     */
    override fun onImageSelected(indexItems: List<IndexItem>, indexItem: IndexItem, layoutPosition: Int, view: View) {

        val lifecycleEventManager = LifecycleEventManager.getInstance()
        if (!lifecycleEventManager.isSharing()) {
            findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).scrollToPosition(layoutPosition)
            Handler().postDelayed({
                var targetQueryParameters = indexItem.queryParameters
                // Banner items carry banner filter types. Timeline banners fall back to the root
                // timeline parameters, and location banners are rebuilt from the geocoded
                // placemark; a null placemark throws at the !!. Only the resulting filterType is
                // passed on.
                if (targetQueryParameters.filterType == FilterType.BANNER_TIMELINE) {
                    targetQueryParameters = QueryParameters.buildRootParametersForFilterType(targetQueryParameters.filterType)
                } else if (targetQueryParameters.filterType == FilterType.BANNER_LOCATION) {
                    val placemark = LocationCache.getInstance().geocodeCoordinates(indexItem.latitude, indexItem.longitude)
                    targetQueryParameters = GetLocationIndexItems.buildBannerQueryParameters(placemark!!)
                }

                val v1 = view.findViewById<View>(R.id.thumbnail)
                var options: ActivityOptionsCompat? = null
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, v1,
                            v1.getTransitionName())
                }

                SingleImageActivity.startActivity(this, findViewById<KwiltTextView>(R.id.txt_title).text.toString(), isUpdateImage, layoutPosition,
                        indexItems, REQUEST_CODE_SELECT_IMAGE, targetQueryParameters.filterType, options, false, false)

                LocalBroadcastManager.getInstance(this).unregisterReceiver(offloadPhotoReceiver)

            }, 25)
        } else {
            onImageSelected(indexItem)
        }
    }

    /**
     * Works only while the cancel label reads "select", that is outside selection mode. It opens a
     * nested instance for the group with request 100 while sharing and REQUEST_CODE_FILTER
     * otherwise, and onActivityResult then forwards that child's result.
     */
    override fun onGroupSelected(indexItem: IndexItem, view: View) {
        val cancel = findViewById<KwiltTextView>(R.id.cancel_tv)
        val text = cancel.getText().toString()
        if (text.equals(getString(R.string.select), ignoreCase = true)) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(offloadPhotoReceiver)

            val intent = Intent(this, SubGroupActivity::class.java)
            intent.putExtra("groupingType", indexItem.queryParameters)
            intent.putExtra("UPDATE_IMAGE", isUpdateImage)
            val lifecycleEventManager = LifecycleEventManager.getInstance()
            if (lifecycleEventManager.isSharing()) {
                startActivityForResult(intent, 100)
            } else {
                startActivityForResult(intent, REQUEST_CODE_FILTER)
            }
        }
    }

    override fun onCheck(indexItem: IndexItem) {
        addNumberImagePrinter()
    }

    /**
     * DataManager.setCheckPrinter's result sets the checkbox mode, and isCheckPrinter then picks
     * the branch. Entering check mode shows the selection header and panel; leaving it restores
     * the title and clears DataManager's list.
     */
    override fun onLongImageSelectedImage(indexItem: IndexItem) {
        adapter!!.setShowCheck(DataManager.setCheckPrinter())
        if (DataManager.isCheckPrinter()) {
            addNumberImagePrinter()
            menuItemNavigation?.setVisible(false)
            findViewById<KwiltTextView>(R.id.cancel_tv).visibility = View.VISIBLE
            findViewById<KwiltTextView>(R.id.select_All_tv).visibility = View.VISIBLE
            findViewById<KwiltTextView>(R.id.txt_title).visibility = View.GONE
            findViewById<KwiltTextView>(R.id.header_text).visibility = View.VISIBLE
            findViewById<KwiltTextView>(R.id.header_text).text = getString(R.string.lbl_select_items)
            findViewById<ImageView>(R.id.share_dialoge_img).visibility = View.VISIBLE
            findViewById<TabLayout>(R.id.tab_bar).visibility = View.GONE
            if (DataManager.getListImagePrinter().size > 0){
                findViewById<KwiltTextView>(R.id.header_text).text = getString(R.string.lbl_selected_items, DataManager.getListImagePrinter().size)
                findViewById<ImageView>(R.id.share_dialoge_img).setBackgroundResource(R.drawable.func_action_on)
            }else{
                findViewById<KwiltTextView>(R.id.txt_title).text = getString(R.string.lbl_select_items)
                findViewById<ImageView>(R.id.share_dialoge_img).setBackgroundResource(R.drawable.func_action_off)
            }
            findViewById<RelativeLayout>(R.id.bottom_rl).visibility = View.VISIBLE
        } else {
            menuItemNavigation?.setVisible(false)
            findViewById<KwiltTextView>(R.id.select_All_tv).visibility = View.GONE
            findViewById<KwiltTextView>(R.id.txt_title).visibility = View.VISIBLE
            findViewById<KwiltTextView>(R.id.header_text).visibility = View.GONE
            DataManager.clearListImage()
            findViewById<KwiltTextView>(R.id.header_text).text = getString(R.string.lbl_select_items)
            findViewById<ImageView>(R.id.share_dialoge_img).visibility = View.GONE
            findViewById<ImageView>(R.id.share_dialoge_img).setBackgroundResource(R.drawable.func_action_off)
        }
    }

    /**
     * Recounts the selection into the header, badge and action icon. With 4 selected the header
     * reads lbl_selected_items with 4, the badge shows "4" and is visible, and the icon is on.
     * With 0 the header reads lbl_select_items and the badge is hidden. bottom_rl is shown in both
     * cases.
     */
    fun addNumberImagePrinter(){
        if (DataManager.getListImagePrinter().size > 0){
            findViewById<KwiltTextView>(R.id.header_text).text = getString(R.string.lbl_selected_items, DataManager.getListImagePrinter().size)
            findViewById<ImageView>(R.id.share_dialoge_img).setBackgroundResource(R.drawable.func_action_on)
        }else{
            findViewById<KwiltTextView>(R.id.header_text).text = getString(R.string.lbl_select_items)
            findViewById<ImageView>(R.id.share_dialoge_img).setBackgroundResource(R.drawable.func_action_off)
        }
        findViewById<RelativeLayout>(R.id.bottom_rl).visibility = View.VISIBLE
        if (DataManager.getListImagePrinter().size > 0){
            findViewById<RelativeLayout>(R.id.ll_number_image).visibility = View.VISIBLE
            findViewById<BadgeView>(R.id.txt_number_image).text = DataManager.getListImagePrinter().size.toString()
            findViewById<KwiltTextView>(R.id.txt_title).text = getString(R.string.lbl_selected_items, DataManager.getListImagePrinter().size)
        }else{
            findViewById<KwiltTextView>(R.id.txt_title).text = getString(R.string.lbl_select_items)
            findViewById<BadgeView>(R.id.txt_number_image).text = DataManager.getListImagePrinter().size.toString()
            findViewById<RelativeLayout>(R.id.ll_number_image).visibility = View.GONE
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_drawer -> {
                // Opens the drawer at the end edge, matching drawerClick.
                findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.END)
                return true
            }
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Removes this screen's parameters from the shared list, so the remaining screens stop
     * re-running its query on resume. remove deletes only the first equal element.
     */
    override fun finish() {
        (parentCallsList as MutableCollection<QueryParameters?>).remove(queryParameters)
        super.finish()
    }

    /**
     * The update-image check comes first and finishes on any result once DataManager.isUpdateImage
     * is set, so every parent in that mode finishes in turn. The camera result is checked after
     * the if-chain, independently of it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (isUpdateImage && DataManager.isUpdateImage) {
            setResult(Activity.RESULT_OK);
            finish();
            return
        } else if (100 == requestCode) {
            if (resultCode == Activity.RESULT_CANCELED && data != null) {
                val returnIntent = Intent()
                returnIntent.putExtra("filterIndex", data.getIntExtra("filterIndex", 0))
                setResult(Activity.RESULT_CANCELED, returnIntent)
                finish();
            }
            if (resultCode == Activity.RESULT_OK && data != null) {
                // This local name shadows the field of the same name within this block only.
                val isUpdateImage = data.getBooleanExtra("SHARE_IMAGE", false)
                if (isUpdateImage) {
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }
            }
        } else if (500 == requestCode
            && resultCode == Activity.RESULT_OK
        ) {
            // re-attach the subscription
            attachIndexItemsSubscription()
        } else if (REQUEST_CODE_FILTER == requestCode
            && Activity.RESULT_OK == resultCode
        ) {
            // A child instance finishing through changeTab always supplies the intent read here.
            val returnIntent = Intent()
            returnIntent.putExtra("filterIndex", data!!.getIntExtra("filterIndex", 0))
            setResult(Activity.RESULT_OK, returnIntent)
            finish()
        }else if (REQUEST_CODE_PRINTER == requestCode) {
            // Checkboxes are rebound after the printer list whatever the result; counts are
            // refreshed only on RESULT_OK.
            adapter!!.notifyDataSetChanged()
            if (resultCode == Activity.RESULT_OK){
               addNumberImagePrinter()
            }
        }else if (REQUEST_CODE_SELECT_IMAGE == requestCode
            && resultCode == Activity.RESULT_OK
        ) {
            // When the detail screen reports a position change, the grid scrolls and the enter
            // transition waits for the next pre-draw, as in onActivityReenter. A
            // NullPointerException while starting it is caught and printed.
            val positionImage : Boolean =data!!.getBooleanExtra("positionimage",false)
            val isChangeTab = data.getBooleanExtra("CHANGE_TAB", false)
            // A tab change in the detail screen is forwarded upward like changeTab's result.
            if (isChangeTab) {
                val returnIntent = Intent()
                returnIntent.putExtra("filterIndex", data.getIntExtra("filterIndex", 0))
                setResult(Activity.RESULT_OK, returnIntent)
                finish()
            } else {
                if(positionImage){
                    var selectedPosition :Int = data.getIntExtra("selectedPosition",0)
                    var currentPosition :Int = data.getIntExtra("currentPosition",0)
                    if(selectedPosition != currentPosition){
                        findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).scrollToPosition(currentPosition);
                    }
                    supportPostponeEnterTransition()
                    findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).viewTreeObserver
                        .addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                            override fun onPreDraw(): Boolean {
                                findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).viewTreeObserver.removeOnPreDrawListener(this)
                                findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).requestLayout()
                                try {
                                    supportStartPostponedEnterTransition()
                                }catch (e:NullPointerException){
                                    e.printStackTrace()
                                }
                                return true
                            }
                        })
                }
            }
        }
        // The camera library reports the captured path in this extra. A path containing ".mp4" is
        // only scanned; anything else is treated as a photo and gets GPS EXIF tags before
        // scanning.
        if (resultCode == RESULT_OK  && requestCode == CAPTURE_MEDIA) {
            val imageFileName: String =
                data!!.getStringExtra("io.memfis19.annca.camera_video_file_path")!!
            if (imageFileName.contains(".mp4")){
                scanPhoto(imageFileName)
            }else{
                saveExifData(imageFileName)
            }
        }
    }

    /**
     * Connect, then scan in onMediaScannerConnected, then disconnect in onScanCompleted, so the
     * media store learns of the new file.
     */
    private fun scanPhoto(imageFileName: String) {
        msConn = MediaScannerConnection(
            this, object : MediaScannerConnection.MediaScannerConnectionClient {
                override fun onMediaScannerConnected() {
                    msConn?.scanFile(imageFileName, null)
                    Timber.d("connection established")
                }

                override fun onScanCompleted(path: String, uri: Uri) {
                    msConn?.disconnect()
                    Timber.d("scan completed")
                }
            })
        msConn?.connect()
    }

    /**
     * Returns true while the grid is being dragged or is settling after a fling; it returns false
     * when the grid is idle or the view is not found.
     */
    override fun onHolderBound(): Boolean {
        return findViewById<FastScrollRecyclerView?>(R.id.photo_recycler_view)?.scrollState == RecyclerView.SCROLL_STATE_DRAGGING
                || findViewById<FastScrollRecyclerView?>(R.id.photo_recycler_view)?.scrollState == RecyclerView.SCROLL_STATE_SETTLING
    }

	// Switches the screen between selection mode and normal mode, based on the cancel_tv label
	public fun setupUncheck() {
		// The label "select" means the screen is not in selection mode. In update-image mode,
		// entering it instead sets DataManager.isUpdateImage and finishes OK, which makes
		// update-mode parents finish too. Otherwise the screen turns on checkboxes, clears the
		// selection, hides the fab, settings and camera, and shows select-all.
		if (findViewById<KwiltTextView>(R.id.cancel_tv).getText().toString().equals(getString(R.string.select), ignoreCase = true)) {
			findViewById<KwiltTextView>(R.id.cancel_tv).setText(getString(R.string.cancel))
			if(isUpdateImage)
			{
				DataManager.isUpdateImage = true;
				val cancel = Intent();
				setResult(Activity.RESULT_OK, cancel);
				finish();
				return;
			}
			adapter!!.setShowCheck(DataManager.setCheckPrinter());
			val rightItem: MenuItem? = menuItemNavigation;
			if (rightItem != null) {
				rightItem.setVisible(false);
			}
			findViewById<RelativeLayout>(R.id.ll_printer).setVisibility(View.GONE);
			findViewById<AppCompatImageView>(R.id.btn_uncheck).setVisibility(View.GONE);
			findViewById<KwiltTextView>(R.id.select_All_tv).setVisibility(View.GONE);
			findViewById<ImageView>(R.id.share_dialoge_img).setVisibility(View.GONE);
			findViewById<RelativeLayout>(R.id.dialog_layout).setVisibility(View.GONE);
			findViewById<KwiltTextView>(R.id.txt_title).setVisibility(View.VISIBLE);
			findViewById<KwiltTextView>(R.id.header_text).setVisibility(View.GONE);
			findViewById<KwiltTextView>(R.id.txt_title).setText(getString(R.string.lbl_select_items));

			// to Clear printer list image Array list data.
			DataManager.clearListImage();
			findViewById<ImageView>(R.id.share_dialoge_img).setVisibility(View.VISIBLE);
			findViewById<Button>(R.id.fab).setVisibility(View.GONE);
			findViewById<ImageView>(R.id.setting).setVisibility(View.GONE);
			findViewById<ImageView>(R.id.camera).setVisibility(View.GONE);
			findViewById<KwiltTextView>(R.id.select_All_tv).setVisibility(View.VISIBLE);

		} else {
			// Leaving selection mode restores the title and label and toggles the checkboxes
			// through setCheckPrinter. If check mode is still on, the selection header is shown;
			// if not, the selection is cleared. Either way the action icon and select-all end
			// hidden and the fab, settings and camera return.
			findViewById<KwiltTextView>(R.id.cancel_tv).setText(getString(R.string.select));
			findViewById<KwiltTextView>(R.id.txt_title).setText(queryParameters?.getTitle());
			findViewById<KwiltTextView>(R.id.select_All_tv).setText(getString(R.string.lbl_select_all));
			adapter?.setShowCheck(DataManager.setCheckPrinter());
			val rightItem: MenuItem? = menuItemNavigation;
			if (rightItem != null) {
				rightItem.setVisible(false);
			}
			if (DataManager.isCheckPrinter()) {
				addNumberImagePrinter();
				findViewById<KwiltTextView>(R.id.cancel_tv).setVisibility(View.VISIBLE);
				findViewById<KwiltTextView>(R.id.select_All_tv).setVisibility(View.VISIBLE);
				findViewById<KwiltTextView>(R.id.txt_title).setVisibility(View.GONE);
				findViewById<KwiltTextView>(R.id.header_text).setVisibility(View.VISIBLE);
				findViewById<KwiltTextView>(R.id.header_text).setText(getString(R.string.lbl_select_items));
				findViewById<ImageView>(R.id.share_dialoge_img).setVisibility(View.VISIBLE);

				findViewById<TabLayout>(R.id.tab_bar).visibility = View.GONE
				if (DataManager.getListImagePrinter().size > 0) {
					findViewById<KwiltTextView>(R.id.header_text).setText(getString(R.string.lbl_selected_items, DataManager.getListImagePrinter().size));
					findViewById<ImageView>(R.id.share_dialoge_img).setBackgroundResource(R.drawable.func_action_on);
				} else {
					findViewById<KwiltTextView>(R.id.txt_title).setText(getString(R.string.lbl_select_items));
					findViewById<ImageView>(R.id.share_dialoge_img).setBackgroundResource(R.drawable.func_action_off);
				}

				findViewById<RelativeLayout>(R.id.bottom_rl).setVisibility(View.VISIBLE);

			} else {
				findViewById<KwiltTextView>(R.id.select_All_tv).setVisibility(View.GONE);
				findViewById<KwiltTextView>(R.id.txt_title).setVisibility(View.VISIBLE);
				findViewById<KwiltTextView>(R.id.header_text).setVisibility(View.GONE);
				// to Clear printer list image Array list data.
				DataManager.clearListImage();
				findViewById<KwiltTextView>(R.id.header_text).setText(getString(R.string.lbl_select_items));
				findViewById<ImageView>(R.id.share_dialoge_img).setVisibility(View.GONE);
				findViewById<ImageView>(R.id.share_dialoge_img).setBackgroundResource(R.drawable.func_action_off);
			}
			findViewById<ImageView>(R.id.share_dialoge_img).setVisibility(View.GONE);
			findViewById<Button>(R.id.fab).setVisibility(View.VISIBLE);
			findViewById<ImageView>(R.id.setting).setVisibility(View.VISIBLE);
			findViewById<ImageView>(R.id.camera).setVisibility(View.VISIBLE);
			findViewById<KwiltTextView>(R.id.select_All_tv).setVisibility(View.GONE);

		}

	}

	/**
	 * Opens the printer list only with a selection, under REQUEST_CODE_PRINTER.
	 */
	fun comePrinterList() {
		if (DataManager.getListImagePrinter().size > 0) {
			val intent = Intent(this, ListPrinterActivity::class.java)
			intent.putExtra("UPDATE_IMAGE",isUpdateImage)
			startActivityForResult(intent, REQUEST_CODE_PRINTER)
		}
	}

	/**
	 * Back closes an open drawer first, then leaves selection mode while the label reads "Cancel"
	 * ignoring case. Only after both does it drop this screen's parameters and go back.
	 */
	override fun onBackPressed() {
		if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.END)) {
			findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
		} else {
			if (findViewById<KwiltTextView>(R.id.cancel_tv).getText().toString().equals("Cancel", ignoreCase = true)) {
				setupUncheck();
			} else {
				parentCallsList.remove(queryParameters)
				super.onBackPressed()
			}
		}
	}

	/**
	 * Returns on an empty list, or when the first item is null or a collection. The label is
	 * compared, trimmed, with the text "Select All" to choose between selecting and deselecting,
	 * using the filter type or 0. The titles are recounted one second later through mRunnable.
	 */
	fun selectAllItem() {
		val indexItems = adapter?.getIndexItems()
		if (indexItems != null && indexItems.isEmpty()) {
			return;
		}
		if (indexItems == null || indexItems.get(0) == null || indexItems.get(0).isCollection()) {
			return;
		}
			if (findViewById<KwiltTextView>(R.id.select_All_tv).getText().toString().trim { it <= ' ' }.equals("Select All", ignoreCase = true)) {
				findViewById<KwiltTextView>(R.id.select_All_tv).setText(getString(R.string.lbl_deselect_all));
				adapter?.selectAllItem(queryParameters?.getFilterType() ?: 0, false);
				findViewById<ImageView>(R.id.share_dialoge_img).setBackgroundResource(R.drawable.func_action_on);
			} else {
				adapter?.DeselectAllItem(queryParameters?.getFilterType() ?: 0);
				findViewById<KwiltTextView>(R.id.select_All_tv).setText(getString(R.string.lbl_select_all));
				findViewById<ImageView>(R.id.share_dialoge_img).setBackgroundResource(R.drawable.func_action_off);
			}
			handler.postDelayed(this.mRunnable, 1000)
	}

	/**
	 * Opens the action panel only with a selection, after checkAbleToTransferPhotos has set the
	 * transfer, delete and save entries. Edit is always hidden. Print is hidden when any selected
	 * item is a video, and the shared-link entry shows when at least one item has a media source.
	 * For a local photo plus a remote video, print is hidden and shared link shows.
	 */
	fun showSharingDialog() {
		//Shows the share and order printer layout
		findViewById<RelativeLayout>(R.id.dialog_layout).setBackgroundColor(resources.getColor(R.color.dialog_bg));
		if (DataManager.getListImagePrinter().size > 0) {
			checkAbleToTransferPhotos()
			findViewById<RelativeLayout>(R.id.dialog_layout).setVisibility(View.VISIBLE);
			findViewById<LinearLayout>(R.id.order_print_btn_wrapper).setVisibility(View.VISIBLE);
			selectedPhotos = java.util.ArrayList()
			findViewById<LinearLayout>(R.id.edit_btn_wrapper).visibility = View.GONE
			if (DataManager.getListImagePrinter().size == 1) {
				val indexItem: IndexItem = DataManager.getListImagePrinter().get(0)
				if (indexItem.isVideo) {
					findViewById<LinearLayout>(R.id.order_print_btn_wrapper).setVisibility(View.GONE);

				} else {
					findViewById<LinearLayout>(R.id.edit_btn_wrapper).visibility = View.GONE
				}
				if (indexItem.getMediaSourceId() == -1L) {
					findViewById<LinearLayout>(R.id.shared_link_wrapper).setVisibility(View.GONE);
				} else {
					findViewById<LinearLayout>(R.id.shared_link_wrapper).setVisibility(View.VISIBLE);
				}
			} else {
				for (indexItem in DataManager.getListImagePrinter()) {
					if (indexItem.isVideo) {
						findViewById<LinearLayout>(R.id.order_print_btn_wrapper).setVisibility(View.GONE);
						break
					}
				}
				findViewById<LinearLayout>(R.id.shared_link_wrapper).setVisibility(View.GONE);
				for (indexItem in DataManager.getListImagePrinter()) {
					if (indexItem.mediaSourceId != -1L) {
						findViewById<LinearLayout>(R.id.shared_link_wrapper).setVisibility(View.VISIBLE);
						break;
					}
				}
			}
		}
	}

    /**
     * Delete shows when any selected item is local, that is its thumbnail URL starts with
     * "file:/". Transfer needs a shoebox source and every selected item local. Save to device
     * needs a shoebox and no local item. With 3 local items and a shoebox, delete and transfer
     * show and save does not; with 3 remote items and a shoebox only save shows.
     */
    private fun checkAbleToTransferPhotos() {
        shoeBoxes = ArrayList()
        for (key in RemoteDataSync.getInstance().storageDevice) {
            val mediaSource = RemoteDataSource.getInstance().getMediaSourceById(key)
            // getMediaSourceById is dereferenced with !!, so a storage-device key with no media
            // source throws here.
            if (mediaSource!!.isShoebox) {
                if (shoeBoxes != null) {
                    shoeBoxes!!.add(mediaSource)
                }
            }
        }
        selectedPhotos = ArrayList<IndexItem>()
        if (DataManager.getListImagePrinter().size > 0) {
            for (indexItem in DataManager.getListImagePrinter()) {
                val uri = ShareOperation.url(indexItem.thumbnailUrl)
                if (uri != null && !uri!!.equals("", ignoreCase = true) && uri!!.startsWith("file:/")) {
                    if (selectedPhotos != null) selectedPhotos!!.add(indexItem)
                }
            }
        }
        if (selectedPhotos != null && selectedPhotos!!.size > 0) {
            val deleteBtnWrapper = findViewById<LinearLayout>(R.id.delete_btn_wrapper)
            deleteBtnWrapper.visibility = View.VISIBLE
        } else {
            val deleteBtnWrapper = findViewById<LinearLayout>(R.id.delete_btn_wrapper)
            deleteBtnWrapper.visibility = View.GONE
        }
        if (shoeBoxes != null && shoeBoxes!!.size > 0 && selectedPhotos != null && selectedPhotos!!.size > 0 && selectedPhotos != null && selectedPhotos!!.size == DataManager.getListImagePrinter().size) {
            val transferBtnWrapper = findViewById<LinearLayout>(R.id.transfer_btn_wrapper)
            transferBtnWrapper.visibility = View.VISIBLE
        } else {
            val transferBtnWrapper = findViewById<LinearLayout>(R.id.transfer_btn_wrapper)
            transferBtnWrapper.visibility = View.GONE
        }
        if (shoeBoxes != null && shoeBoxes!!.size > 0 && selectedPhotos != null && selectedPhotos!!.size == 0) {
            val deleteBtnWrapper = findViewById<LinearLayout>(R.id.save_device_btn_wrapper)
            deleteBtnWrapper.visibility = View.VISIBLE
        } else {
            val deleteBtnWrapper = findViewById<LinearLayout>(R.id.save_device_btn_wrapper)
            deleteBtnWrapper.visibility = View.GONE
        }
    }

    /**
     * Edits the first selected item. Outside sharing it opens EditImageActivity under
     * REQUEST_CODE_FILTER, with a transition from the first view with id thumbnail found in this
     * window, then hides the panel and clears the selection. An empty selection makes get(0)
     * throw, which the catch prints.
     */
    fun editView() {
        try {
            val indexItem = DataManager.getListImagePrinter().get(0)
            val items = ArrayList<IndexItem>()
            items.add(indexItem)
            if (!LifecycleEventManager.getInstance().isSharing) {
                var queryParameters = indexItem.queryParameters
                if (queryParameters == null) {
                    queryParameters = GetMosaicIndexItems.buildRootQueryParameters()
                }

                val imageView = findViewById<View>(R.id.thumbnail)
                var options: ActivityOptionsCompat? = null
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    options = ActivityOptionsCompat.makeSceneTransitionAnimation(this@SubGroupActivity, imageView, imageView.transitionName)
                }

                val txtTitle = findViewById<KwiltTextView>(R.id.txt_title)
                EditImageActivity.startActivity(this@SubGroupActivity, txtTitle.text.toString(), isUpdateImage, 0, items, REQUEST_CODE_FILTER,
                        queryParameters.getFilterType(), options)
                val dialogLayout = findViewById<RelativeLayout>(R.id.dialog_layout)
                dialogLayout.visibility = View.GONE
                removeSelection()
            } else {
                onImageSelected(indexItem)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * The action panel closes before the confirmation dialog appears.
     */
    fun deletePhotos() {
        val dialogLayout = findViewById<RelativeLayout>(R.id.dialog_layout)
        dialogLayout.visibility = View.GONE
        deleteConfirmationDialoge()
    }

    /**
     * The text names the count for more than one item, and for a single item whether it is a photo
     * or a video. With an empty selection get(0) would throw, but showSharingDialog only opens
     * this panel with a selection. The dialog cannot be cancelled; the allow button is handed to
     * DeleteConfirmClickListener.
     */
    private fun deleteConfirmationDialoge() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.delete_custom_dialog)
        val dialogCancelButton = dialog.findViewById<AppCompatTextView>(R.id.dont_allow_tv)
        val dialogAllowButton = dialog.findViewById<AppCompatTextView>(R.id.Delete_tv)
        val dialogDescriptionTV = dialog.findViewById<AppCompatTextView>(com.ixtevio.companion.R.id.header_text)
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        if (DataManager.getListImagePrinter().size > 1) {
            dialogDescriptionTV.text = getString(R.string.ask_delete_items, DataManager.getListImagePrinter().size)
        } else {
            val indexItem = DataManager.getListImagePrinter().get(0)
            if (!indexItem.isVideo) {
                dialogDescriptionTV.text = getString(R.string.ask_delete_photo)
            } else {
                dialogDescriptionTV.text = getString(R.string.ask_delete_video)
            }
        }


        val lp = WindowManager.LayoutParams()
        lp.width = LinearLayout.LayoutParams.WRAP_CONTENT
        lp.height = LinearLayout.LayoutParams.WRAP_CONTENT
        dialog.window!!.attributes = lp
        dialogAllowButton.setOnClickListener(DeleteConfirmClickListener(this, dialog))
        dialogCancelButton.setOnClickListener(DismissClickListener(dialog))
        dialog!!.show()
    }

    /**
     * Spaces become %20 so the URL parses as a URI: "file:/sdcard/My Pic.jpg" becomes
     * "file:/sdcard/My%20Pic.jpg". File(URI) needs an absolute file URI, and anything else throws
     * into the catch. A direct delete is followed by removal of the media-store row by id and a
     * rescan; if the direct delete fails, rows are removed by their _data path, a second time if
     * the file still exists.
     */
    fun removeOneItem(indexItem: IndexItem) {
        try {
            val path = indexItem.sourceUrl.replace(" ", "%20")
            val file = File(URI(path))
            var shouldTryAnotherWay = true
            if (file.delete()) {
                shouldTryAnotherWay = false
                val deleteUri = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), indexItem.id)
                // A delete that removed no row leaves the media store entry and shows a photo or
                // video error toast.
                if (this.contentResolver.delete(deleteUri, null, null) > 0) {
                    notifyDeleteBroadCast(file.toString())
                } else {
                    val mediaError = if (indexItem.isVideo) {
                        R.string.error_delete_video
                    } else {
                        R.string.error_delete_image
                    }
                    Toast.makeText(this, mediaError, Toast.LENGTH_SHORT).show()
                }
            }

            if (shouldTryAnotherWay) {
                // The file could not be deleted directly, so remove it through the media store instead
                Timber.d("seems file is on external storage, trying to delete....")
                val STORAGE_URI = MediaStore.Files.getContentUri("external")
                val where = "_data=?"
                val selectionArgs = arrayOf(file.getAbsolutePath())
                val resolver = this.contentResolver
                resolver.delete(STORAGE_URI, where, selectionArgs)
                if (file.exists()) {
                    resolver.delete(STORAGE_URI, where, selectionArgs)
                }
            }
        } catch (e: Exception) {
            Timber.e(e)
        }

    }

    /**
     * Asks the media scanner to rescan the deleted path, reporting through
     * DeleteBroadcastScanListener.
     */
    fun notifyDeleteBroadCast(path: String) {
        MediaScannerConnection.scanFile(this, arrayOf(path), null, DeleteBroadcastScanListener)
    }

    /**
     * Starts the share flow with the target picker; the size choice and file preparation follow
     * from the picker's click.
     */
    fun share() {
        defaultShareDialog()
    }

    /**
     * Called once per prepared share file. The counter shows uris.size + 1 against the selection
     * size, so after 2 of 5 URIs it passes 3 and 5. Sharing starts only when the URI count equals
     * the selection size, and only for a share (its progress panel shows). A failed or null save
     * adds no URI, so that count is then never reached.
     */
    fun loadedMediaCallback(uri: Uri?) {
        if (uri != null) {
            uris!!.add(uri)
        }
        runOnUiThread(object : Runnable {
            override fun run() {
                val fileNumber = findViewById<TextView>(R.id.file_count)
                fileNumber.text = getString(R.string.delimiter, uris!!.size + 1, DataManager.getListImagePrinter().size)
            }
        })
        // Counted even for a null URI, which adds nothing to uris.
        loadedMediaShare++
        if (uris!!.size == DataManager.getListImagePrinter().size) {
            runOnUiThread(object : Runnable {
                override fun run() {
                    loading(false)
                    // Only a share shows the progress panel; a save to the device ends here.
                    if (progress_dialog_layout.visibility == View.VISIBLE) sharePhotosIntent()
                }
            })
        }
    }

    /**
     * The intent targets selectedPackageName and selectedName directly, so both must already be
     * set. Assigning flags replaces any earlier flags and leaves only the read grant, which lets
     * the target open the content URIs. The files stay until the next share starts.
     */
    private fun sharePhotosIntent() {
        val progressDialouge = findViewById<RelativeLayout>(R.id.progress_dialog_layout)
        progressDialouge.visibility = View.GONE
        var intent = Intent()
        intent.action = Intent.ACTION_SEND_MULTIPLE
        intent.setClassName(selectedPackageName!!, selectedName!!)
        intent.type = "*/*"
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        startActivity(Intent.createChooser(intent, getString(R.string.share_chooser_title)))
        // Clears the selection and UI after the intent is built; the prepared files and uris stay
        // as they are.
        removeSelection()
    }

    /**
     * Saves one item at full size on io through ShareOperation.saveImageFile, naming the file
     * kwilt_shared_image followed by the current time in milliseconds. A null URI emits nothing
     * and onCompleted is never called; exceptions end loading and show the problem dialog.
     */
    fun shareSelectedImage(imageUrl: String, isVideo: Boolean, mimeType: String) {
        Observable.create(object : Action1<Emitter<Uri>> {
            override fun call(emitter: Emitter<Uri>) {
                try {
                    var uri: android.net.Uri? = null
                    uri = ShareOperation.saveImageFile(this@SubGroupActivity, String.format("kwilt_shared_image%s.jpg", Date().time), imageUrl, null, isVideo, mimeType
                    )
                    if (uri != null) {
                        emitter.onNext(uri)
                    }
                } catch (e: Exception) {
                    showShareProblem()
                    e.printStackTrace()
                }

            }
        }, Emitter.BackpressureMode.BUFFER)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Action1<Uri> {
                    override fun call(uri: Uri) {
                        loadedMediaCallback(uri)
                    }
                }, ShareImageErrorLogger)
    }

    /**
     * Refuses to start while NewOffloadPhotosService is running; otherwise it opens
     * TransferPhotoActivity in SELECTED_PHOTO mode.
     */
    fun transferPhotos() {
        cancelDialog()
        if (isServiceRunning(NewOffloadPhotosService::class.java)) {
            AlertDialog.Builder(this)
                    .setMessage(R.string.already_transfer_progress)
                    .setPositiveButton(R.string.done, null)
                    .setCancelable(true)
                    .show()
            return
        }
        val transferIntent = Intent(this, TransferPhotoActivity::class.java)
        transferIntent.putExtra("transferPhotoMode", TransferPhotoActivity.TransferPhotoMode.SELECTED_PHOTO)
        startActivity(transferIntent)
    }

    /**
     * Compares class names against getRunningServices, with Integer.MAX_VALUE so the list is not
     * cut short.
     */
    private fun isServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName() == service.service.getClassName()) {
                return true
            }
        }
        return false
    }

    /**
     * Builds print assets from the thumbnail URLs: http and https become JPEG URL assets, and any
     * other URL becomes a path with "file:/" removed. A malformed URL is skipped, while an empty
     * URL returns from the whole method before the panel closes. After shopping starts, the panel
     * is hidden and the selection cleared.
     */
    fun printerImage() {
        if (DataManager.getListImagePrinter().size > 0) {
            val assets = ArrayList<Asset>()

            for (indexItem in DataManager.getListImagePrinter()) {
                val uri = ShareOperation.url(indexItem.thumbnailUrl)

                if (uri != null && uri!!.equals("", ignoreCase = true)) {
                    return
                }
                if (uri.startsWith("https://") || uri.startsWith("http://")) {
                    try {
                        assets.add(Asset(URL(uri), Asset.MIMEType.JPEG))
                    } catch (e: MalformedURLException) {
                        e.printStackTrace()
                    }

                } else {
                    assets.add(Asset(uri.replace("file:/", "")))
                }

            }
            BannerConfigs.clickOnBanner(applicationContext)
            fullJourney(assets)
        }
        val dialogLayout = findViewById<RelativeLayout>(R.id.dialog_layout)
        dialogLayout.visibility = View.GONE
        removeSelection()
    }

    /**
     * Stores the assets in DataManager, then starts the print flow with MySDKCustomiser.
     */
    private fun fullJourney(assetList: ArrayList<Asset>) {
        val kiteSDK = configureSDK()
        if (kiteSDK != null) {
            DataManager.addAllOldAsset(assetList)
            kiteSDK
                    .setCustomiser(MySDKCustomiser::class.java)
                    .startShopping(this, assetList)
        }
    }

    /**
     * Resets the label to "select", sets the checkbox mode from setCheckPrinter and restores the
     * normal header and buttons. The selection is cleared last, after the views have been updated.
     */
    internal fun removeSelection() {
        findViewById<KwiltTextView>(R.id.cancel_tv)!!.text = getString(R.string.select)
        if (adapter != null)
            adapter!!.setShowCheck(DataManager.setCheckPrinter())
        val itemCancelPrinter = menuItemNavigation
        if (itemCancelPrinter != null)
            itemCancelPrinter.isVisible = false

        findViewById<RelativeLayout>(R.id.ll_printer).visibility = View.GONE
        findViewById<AppCompatImageView>(R.id.btn_uncheck).visibility = View.GONE
        findViewById<KwiltTextView>(R.id.select_All_tv).visibility = View.GONE
        findViewById<ImageView>(R.id.share_dialoge_img).visibility = View.GONE
        findViewById<ImageView>(R.id.setting).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.camera).visibility = View.VISIBLE
        findViewById<Button>(R.id.fab).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.dialog_layout).visibility = View.GONE

        findViewById<KwiltTextView>(R.id.txt_title).visibility = View.VISIBLE
        findViewById<KwiltTextView>(R.id.header_text).visibility = View.GONE
        findViewById<KwiltTextView>(R.id.txt_title).text = queryParameters?.title
        DataManager.clearListImage()

    }

    /**
     * Both branches use the same key; only the environment differs, and mPrinterLive is false, so
     * TEST is used.
     */
    private fun configureSDK(): KiteSDK {
        val publicKey: String
        val product: KiteSDK.IEnvironment
        if (mPrinterLive) {
            publicKey = resources.getString(R.string.id_printer)
            product = KiteSDK.DefaultEnvironment.LIVE
        } else {
            publicKey = resources.getString(R.string.id_printer)
            product = KiteSDK.DefaultEnvironment.TEST
        }
        return KiteSDK.getInstance(this, publicKey, product)
    }

    /**
     * Shows the share targets in three columns. A tap records package and activity name, closes
     * the picker and panels and shows the size panel; the size buttons then continue the share in
     * sizeSelectionDialog. A null target from the adapter throws at the !!.
     */
    private fun defaultShareDialog() {
        val mBuilder = AlertDialog.Builder(this)
        val view = View.inflate(this, R.layout.default_share_list_item, null)
        mBuilder.setView(view)
        val showAlertDialog = mBuilder.create()
        showAlertDialog.show()
        val baseShareDataRecycView = view.findViewById<RecyclerView>(R.id.activity_main_recycler)
        baseShareDataRecycView.setHasFixedSize(true)
        val layoutManager = GridLayoutManager(applicationContext, 3)
        baseShareDataRecycView.layoutManager = layoutManager
        baseShareDataRecycView.adapter = BaseShareDataListAdapter(applicationContext, activities.toTypedArray(),
                object : BaseShareDataListAdapter.OnItemClickListener {
                    override fun onItemClick(pos: ResolveInfo?) {
                        selectedPackageName = pos!!.activityInfo.packageName
                        selectedName = pos.activityInfo.name
                        showAlertDialog.dismiss()
                        cancelDialog()
                        val sizeDialog = findViewById<RelativeLayout>(R.id.size_dialog_layout)
                        sizeDialog.visibility = View.VISIBLE
                    }
                })
    }

    /**
     * Each size button first resets the conversion percentage label; small is criterion 1, medium
     * 2 and actual 0.
     */
    private fun smallDialog() {
        findViewById<TextView>(R.id.file_conversion_percent).text = getString(R.string.zero_recent)
        sizeSelectionDialog(1)
    }

    private fun mediumDialog() {
        findViewById<TextView>(R.id.file_conversion_percent).text = getString(R.string.zero_recent)
        sizeSelectionDialog(2)
    }

    private fun actualDialog() {
        findViewById<TextView>(R.id.file_conversion_percent).text = getString(R.string.zero_recent)
        sizeSelectionDialog(0)
    }

    // selectionCriteria: 0 = actual size, 1 = small, 2 = medium
    private fun sizeSelectionDialog(selectionCriteria: Int) {
        // Shows the progress panel with the fraction_one count, resets this screen's counters and
        // ShareOperation's static progress, and clears uris. It then prepares each selected item,
        // so that loadedMediaCallback can start the share once uris matches the selection size.
        findViewById<RelativeLayout>(R.id.progress_dialog_layout).visibility = View.VISIBLE
        findViewById<TextView>(R.id.file_count).text = getString(R.string.fraction_one, DataManager.getListImagePrinter().size)
        cancelDialog()
        totalMediaShare = 0
        loadedMediaShare = 0
        loadAllMediaShare = false
        ShareOperation.total = 0L
        ShareOperation.totalFileSize = 0
        ShareOperation.fileDownloadingPercent = 0
        uris.clear()
        // The previous share's files are kept until now, since its target may read them late.
        removeFile()

        if (DataManager.getListImagePrinter().size > 0) {
            var flag = false
            for (share in DataManager.getListImagePrinter()) {
                var url = ShareOperation.url(share.thumbnailUrl)
                if (url != null) {
                    // An item whose URL is empty returns at once, before the remaining items and
                    // before loadAllMediaShare is set.
                    if (url.equals("", ignoreCase = true))
                        return
                }
                // Remote items are downloaded on io. Videos always use the source URL; small
                // photos use the thumbnail URL and the other sizes the source URL. Remote items
                // also set flag.
                if (share.mediaSourceId != -1L) {

                    totalMediaShare++
                    if (share.mimeType == null) share.mimeType = ""
                    if (share.isVideo) {
                        if (share.sourceUrl != null) url = ShareOperation.url(share.sourceUrl)
                        shareSelectedImage(url, share.isVideo, share.mimeType, selectionCriteria)
                    } else {
                        if (selectionCriteria == 1) {
                            if (share.thumbnailUrl != null) url = ShareOperation.url(share.thumbnailUrl)
                            shareSelectedImage(url, share.isVideo, share.mimeType, selectionCriteria)
                        } else {
                            if (share.sourceUrl != null) url = ShareOperation.url(share.sourceUrl)
                            shareSelectedImage(url, share.isVideo, share.mimeType, selectionCriteria)
                        }
                    }
                    flag = true
                } else {
                    // Local videos: small and medium are re-encoded into the temp folder under the
                    // same file name, with resize factors 0.9 and 1, then scanned to get a content
                    // URI. Actual size scans the original file. A compression error is only
                    // printed, so that item never reaches loadedMediaCallback.
                    if (share.isVideo) {
                        totalMediaShare++
                        if (selectionCriteria == 1) {
                            // Removing "file:/" turns the URL into a filesystem path for the
                            // compressor.
                            val file = File(share.sourceUrl.replace("file:/", ""))
                            GiraffeCompressor.create()
                                    .input(share.sourceUrl.replace("file:/", ""))
                                    .output(Environment.getExternalStorageDirectory().path + "/kwiltTempFolder/" + file.name)
                                    .bitRate(2073600)
                                    .resizeFactor(0.9f)
                                    .ready()
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(object : Subscriber<GiraffeCompressor.Result>() {
                                        override fun onCompleted() {
                                        }

                                        override fun onError(e: Throwable) {
                                            e.printStackTrace()
                                        }

                                        override fun onNext(result: GiraffeCompressor.Result) {
                                            val compressedFile = File(Environment.getExternalStorageDirectory().path + "/kwiltTempFolder/" + file.name)
                                            MediaScannerConnection.scanFile(this@SubGroupActivity, arrayOf(compressedFile.toString()), null) { _, uri ->
                                                loadedMediaCallback(uri)
                                            }
                                        }
                                    })
                        }
                        else if(selectionCriteria ==2)
                        {
                            val file = File(share.sourceUrl.replace("file:/", ""))
                            GiraffeCompressor.create()
                                    .input(share.sourceUrl.replace("file:/", ""))
                                    .output(Environment.getExternalStorageDirectory().path + "/kwiltTempFolder/" + file.name)
                                    .bitRate(2073600)
                                    .resizeFactor(1f)
                                    .ready()
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(object : Subscriber<GiraffeCompressor.Result>() {
                                        override fun onCompleted() {
                                        }

                                        override fun onError(e: Throwable) {
                                            e.printStackTrace()
                                        }

                                        override fun onNext(result: GiraffeCompressor.Result) {
                                            val compressedFile = File(Environment.getExternalStorageDirectory().path + "/kwiltTempFolder/" + file.name)
                                            MediaScannerConnection.scanFile(this@SubGroupActivity, arrayOf(compressedFile.toString()), null) { _, uri ->
                                                loadedMediaCallback(uri)
                                            }
                                        }
                                    })
                        }
                        else
                        {
                            val file = File(share.sourceUrl.replace("file:/", ""))
                            MediaScannerConnection.scanFile(this, arrayOf(file.toString()), null,
                                    object : MediaScannerConnection.OnScanCompletedListener {
                                        override fun onScanCompleted(path: String, uri: Uri) {
                                            loadedMediaCallback(uri)

                                        }

                                    })
                        }
                    } else {

                            // Local photos: small is compressed to at most 400×400 at quality 30,
                            // medium to at most 1000×1000 at quality 60, both into the temp folder
                            // and synchronously on the calling thread. The result becomes a
                            // media-store URI through getImageContentUri, which may be null.
                            if (selectionCriteria == 1) {
                                val file = File(url.replace("file:/", ""))
                                try {
                                    val fileT = Compressor(this)
                                            .setMaxWidth(400)
                                            .setMaxHeight(400)
                                            .setQuality(30)
                                            .setDestinationDirectoryPath(Environment.getExternalStorageDirectory().path + "/kwiltTempFolder")
                                            .compressToFile(file)
                                    loadedMediaCallback(getImageContentUri(this, fileT))
                                } catch (e: IOException) {
                                    // A compression failure closes the progress panel and shows
                                    // the problem dialog; the other items carry on.
                                    cancelProgressView()
                                    showShareProblem()
                                    e.printStackTrace()
                                }

                            }else if (selectionCriteria == 2) {
                                val file = File(url.replace("file:/", ""))
                                try {
                                    val fileT = Compressor(this)
                                            .setMaxWidth(1000)
                                            .setMaxHeight(1000)
                                            .setQuality(60)
                                            .setDestinationDirectoryPath(Environment.getExternalStorageDirectory().path + "/kwiltTempFolder")
                                            .compressToFile(file)
                                    loadedMediaCallback(getImageContentUri(this, fileT))
                                } catch (e: IOException) {
                                    cancelProgressView()
                                    showShareProblem()
                                    e.printStackTrace()
                                }

                            } else {

                                // Actual size shares the original file through FileProvider with
                                // authority "<packageName>.share". A provider with that authority
                                // whose paths cover the file must exist, or getUriForFile throws.
                                loadedMediaCallback(FileProvider.getUriForFile(this, "$packageName.share", File(url.replace("file:/", ""))))
                            }

                    }
                }
            }

            // When every item was local, flag stays false; local URIs that arrived synchronously
            // are already in uris, so loading ends here.
            this.loadAllMediaShare = true
            if (!flag && uris.isNotEmpty())
                loading(false)
        }
    }

    /**
     * Deletes the files directly inside the temp folder. A non-empty subfolder cannot be deleted
     * by File.delete and is kept.
     */
    private fun removeFile() {
        val fdelete = File(Environment.getExternalStorageDirectory().path + "/kwiltTempFolder")
        if (fdelete.isDirectory) {
            val children = fdelete.list()
            if (children != null) {
                for (i in children.indices) {
                    File(fdelete, children[i]).delete()
                }
            }
        }
    }

    /**
     * Saves one item into the camera folder on io, updating the conversion-percent view, and
     * delivers the URI on the main thread. A null URI emits nothing; exceptions end loading and
     * show the problem dialog.
     */
    private fun saveImage(url: String, isVideo: Boolean, mimeType: String) {

        Observable.create<Uri>({ e: Emitter<Uri> ->
            try {
                var fileName: String
                fileName = String.format("kwilt_shared_image%s.jpg", Date().time)
                val uri = ShareOperation.savefileToCamera(this, fileName, url, null, isVideo, mimeType, findViewById(R.id.file_conversion_percent))
                uri?.let {
                    e.onNext(it)
                }

            } catch (er: Exception) {
                // this block runs on the io scheduler, so the UI work goes to the main thread
                showShareProblem()
                er.printStackTrace()
            }
        }, Emitter.BackpressureMode.BUFFER)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ filename -> this.loadedMediaCallback(filename) }, { error: Throwable -> error.printStackTrace() })
    }

    /**
     * Same as the public overload, but passes the size criterion and the conversion-percent view
     * to saveImageFile.
     */
    private fun shareSelectedImage(imageUrl: String, isVideo: Boolean, mimeType: String, selectionCriteria: Int) {
        Observable.create({ emitter: Emitter<Uri> ->
            try {
                val fileName = String.format("kwilt_shared_image%s.jpg", Date().time.toString())
                val uri: Uri? = ShareOperation.saveImageFile(this@SubGroupActivity, fileName, imageUrl, null, isVideo, mimeType, selectionCriteria, file_conversion_percent)
                if (uri != null) emitter.onNext(uri)
            } catch (e: Exception) {
                showShareProblem()
                e.printStackTrace()
            }
        }, Emitter.BackpressureMode.BUFFER)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ uri: Uri -> loadedMediaCallback(uri) }, { error: Throwable -> error.printStackTrace() })
    }

    /**
     * Hides the action and size panels; the progress panel is closed separately by
     * cancelProgressView.
     */
    private fun cancelDialog() {
        dialog_layout.visibility = View.GONE
        size_dialog_layout.visibility = View.GONE
    }

    private fun cancelProgressView() {
        progress_dialog_layout.visibility = View.GONE
    }

    /**
     * hideMenu leaves the overlay INVISIBLE, so only a VISIBLE overlay counts as open.
     */
    private fun onFabClick() {
        if (menu_layout.visibility == View.VISIBLE) {
            hideMenu()
        } else {
            showMenu()
        }
    }

    /**
     * The fab shows the selected filter: its "on" image while the menu is closed, and its
     * "selected" image while open, when the five arc buttons also show selected or off. With index
     * 2 and the menu open, fab and location are selected and the rest off; with the menu closed
     * only the fab changes. An index outside 0–4 changes nothing.
     */
    private fun changeTabButtonBackground() {
        if (selectedIndexFab == 0) {
            if (menu_layout.visibility == View.VISIBLE) {
                fab.background = resources.getDrawable(R.drawable.button_mosaic_selected)
                timeline_fab_btn.background = resources.getDrawable(R.drawable.button_timeline_off)
                mosaic_fab_btn.background = resources.getDrawable(R.drawable.button_mosaic_selected)
                location_fab_btn.background = resources.getDrawable(R.drawable.button_location_off)
                source_fab_btn.background = resources.getDrawable(R.drawable.button_source_off)
                search_fab_btn.background = resources.getDrawable(R.drawable.button_search_off)

            } else {
                fab.background = resources.getDrawable(R.drawable.button_mosaic_on)
            }
        } else if (selectedIndexFab == 1) {
            if (menu_layout.visibility == View.VISIBLE) {
                fab.background = resources.getDrawable(R.drawable.button_timeline_selected)
                location_fab_btn.background = resources.getDrawable(R.drawable.button_location_off)
                timeline_fab_btn.background = resources.getDrawable(R.drawable.button_timeline_selected)
                mosaic_fab_btn.background = resources.getDrawable(R.drawable.button_mosaic_off)
                source_fab_btn.background = resources.getDrawable(R.drawable.button_source_off)
                search_fab_btn.background = resources.getDrawable(R.drawable.button_search_off)
            } else {
                fab.background = resources.getDrawable(R.drawable.button_timeline_on)
            }
        } else if (selectedIndexFab == 2) {
            if (menu_layout.visibility == View.VISIBLE) {
                fab.background = resources.getDrawable(R.drawable.button_location_selected)
                source_fab_btn.background = resources.getDrawable(R.drawable.button_source_off)
                location_fab_btn.background = resources.getDrawable(R.drawable.button_location_selected)
                timeline_fab_btn.background = resources.getDrawable(R.drawable.button_timeline_off)
                mosaic_fab_btn.background = resources.getDrawable(R.drawable.button_mosaic_off)
                search_fab_btn.background = resources.getDrawable(R.drawable.button_search_off)

            } else {
                fab.background = resources.getDrawable(R.drawable.button_location_on)
            }
        } else if (selectedIndexFab == 3) {
            if (menu_layout.visibility == View.VISIBLE) {
                fab.background = resources.getDrawable(R.drawable.button_source_selected)
                source_fab_btn.background = resources.getDrawable(R.drawable.button_source_selected)
                location_fab_btn.background = resources.getDrawable(R.drawable.button_location_off)
                timeline_fab_btn.background = resources.getDrawable(R.drawable.button_timeline_off)
                mosaic_fab_btn.background = resources.getDrawable(R.drawable.button_mosaic_off)
                search_fab_btn.background = resources.getDrawable(R.drawable.button_search_off)

            } else {
                fab.background = resources.getDrawable(R.drawable.button_source_on)
            }
        } else if (selectedIndexFab == 4) {

            if (menu_layout.visibility == View.VISIBLE) {
                fab.background = resources.getDrawable(R.drawable.button_search_selected)
                search_fab_btn.background = resources.getDrawable(R.drawable.button_search_selected)
                source_fab_btn.background = resources.getDrawable(R.drawable.button_source_off)
                location_fab_btn.background = resources.getDrawable(R.drawable.button_location_off)
                timeline_fab_btn.background = resources.getDrawable(R.drawable.button_timeline_off)
                mosaic_fab_btn.background = resources.getDrawable(R.drawable.button_mosaic_off)
            } else {
                fab.background = resources.getDrawable(R.drawable.button_search_on)
            }
        }
    }

    /**
     * Animates the arc items from last to first, together, over 400 ms with an anticipate curve,
     * each moving onto the fab. At the end the overlay is hidden first, so
     * changeTabButtonBackground takes its closed form, and the header views turn white and are
     * enabled again.
     */
    private fun hideMenu() {
        val animList = ArrayList<Animator>()
        for (i in arc_layout.childCount - 1 downTo 0) {
            val item = arc_layout.getChildAt(i)
            val anim = createHideItemAnimator(item)
            animList.add(anim)
        }

        val animatorSet = AnimatorSet()
        animatorSet.duration = 400
        animatorSet.interpolator = AnticipateInterpolator()
        animatorSet.playTogether(animList)
        animatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                menu_layout.visibility = View.INVISIBLE
                changeTabButtonBackground()
                camera.background = convertDrawableToColor(camera.background, resources.getColor(R.color.color_white))
                setting.background = convertDrawableToColor(setting.background, resources.getColor(R.color.color_white))
                cancel_tv.setTextColor(resources.getColor(R.color.color_white))
                txt_title.setTextColor(resources.getColor(R.color.color_white))
                camera.enableView()
                setting.enableView()
                cancel_tv.enableView()
                txt_title.enableView()
            }
        })
        animatorSet.start()
    }

    /**
     * Requests one location fix and stores it for saveExifData; no timeout is set here.
     */
    private fun getCurrentLocation() {
        SmartLocation.with(this).location().oneFix().start(object : OnLocationUpdatedListener {
            override fun onLocationUpdated(location: Location) {
                currentLatitude = location.latitude
                currentLongitude = location.longitude
            }
        })
    }

    /**
     * Writes the last location fix into the photo as degrees, minutes and seconds×1000 rationals.
     * Latitude 12.5 gives num1 12, num2 30 (0.5×60) and num3 0, written as "12/1,30/1,0.0/1000". A
     * failure to open the file or save the tags is logged and the file is not scanned.
     */
    private fun saveExifData(filePath: String) {
        var latitude = currentLatitude
        var longitude = currentLongitude
        val exifInterface: ExifInterface

        try {
            exifInterface = ExifInterface(filePath)
        } catch (e: IOException) {
            Timber.e(e)
            return
        }

        // EXIF stores the coordinate magnitude; the hemisphere goes into the Ref tags
        val absLatitude = Math.abs(latitude)
        val absLongitude = Math.abs(longitude)

        // Minutes are the whole part of the remaining fraction times 60, and num3 is what remains
        // after degrees and minutes, times 3600 for seconds and 1000 for the /1000 denominator.
        val num1 = Math.floor(absLatitude).toInt()
        val num2 = Math.floor((absLatitude - num1) * 60).toInt()
        val num3 = (absLatitude - ((num1).toDouble() + ((num2).toDouble() / 60))) * 3600000
        val latitudeRef: String?
        val longitudeRef: String?

        val num4 = Math.floor(absLongitude).toInt()
        // Longitude follows the same steps: -3.25 gives 3, 15 and 0, with ref W.
        val num5 = Math.floor((absLongitude - num4) * 60).toInt()
        val num6 = (absLongitude - ((num4).toDouble() + ((num5).toDouble() / 60))) * 3600000

        try {
            exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE, num1.toString() + "/1," + num2 + "/1," + num3 + "/1000")
            exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, num4.toString() + "/1," + num5 + "/1," + num6 + "/1000")
            // Only a strictly positive value is N or E, so 0 is written as S and W.
            if (latitude > 0) {
                latitudeRef = "N"
            } else {
                latitudeRef = "S"
            }
            exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitudeRef)
            if (longitude > 0) {
                longitudeRef = "E"
            } else {
                longitudeRef = "W"
            }

            exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitudeRef)

            exifInterface.saveAttributes()
            // Rescanning after saveAttributes lets the media store pick up the new tags.
            scanPhoto(filePath)
        } catch (e: IOException) {
            Timber.e(e)
        }

    }

    /**
     * Greys and disables the header views, shows the overlay, and animates each arc item out from
     * the fab over 400 ms with overshoot. changeTabButtonBackground runs after the overlay is
     * visible, so it applies the open form.
     */
    private fun showMenu() {
        findViewById<ImageView>(R.id.camera).background = convertDrawableToColor(findViewById<ImageView>(R.id.camera).background, resources.getColor(R.color.color_grey_tinted))
        findViewById<ImageView>(R.id.setting).background = convertDrawableToColor(findViewById<ImageView>(R.id.setting).background, resources.getColor(R.color.color_grey_tinted))
        findViewById<KwiltTextView>(R.id.cancel_tv).setTextColor(resources.getColor(R.color.color_grey_tinted))
        findViewById<KwiltTextView>(R.id.txt_title).setTextColor(resources.getColor(R.color.color_grey_tinted))
        findViewById<ImageView>(R.id.camera).disableView()
        findViewById<ImageView>(R.id.setting).disableView()
        findViewById<KwiltTextView>(R.id.cancel_tv).disableView()
        findViewById<KwiltTextView>(R.id.txt_title).disableView()
        findViewById<FrameLayout>(R.id.menu_layout).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.menu_layout).setBackgroundColor(Color.parseColor("#73000000"))
        val items = ArrayList<Animator>()
        for (i in 0 until findViewById<ArcLayout>(R.id.arc_layout).childCount) {
            val item = findViewById<ArcLayout>(R.id.arc_layout).getChildAt(i)
            items.add(createShowItemAnimator(item))
        }
        val animSet = AnimatorSet()
        animSet.setDuration(400)
        animSet.setInterpolator(OvershootInterpolator())
        animSet.playTogether(items)
        animSet.start()
        changeTabButtonBackground()

    }

    /**
     * Starts the item on top of the fab and moves it back to its laid-out place. With the fab at x
     * 900 and the item at x 600, dx is 300: the item begins 300 px to the right and ends at
     * translation 0. The rotation stays at 0 throughout.
     */
    private fun createShowItemAnimator(item: View): Animator {

        val dx = findViewById<Button>(R.id.fab).x - item.x
        val dy = findViewById<Button>(R.id.fab).y - item.y

        item.rotation = 0.0f
        item.translationX = dx
        item.translationY = dy

        val anim = ObjectAnimator.ofPropertyValuesHolder(
                item,
                AnimatorUtils.rotation(0.0f, 0.0f),
                AnimatorUtils.translationX(dx, 0f),
                AnimatorUtils.translationY(dy, 0f)
        )

        return anim
    }

    /**
     * The reverse move, from the laid-out place to the fab. The listener resets the translation
     * once the move ends, so the next show starts from a clean position.
     */
    private fun createHideItemAnimator(item: View): Animator {
        val dx = findViewById<Button>(R.id.fab).x - item.x
        val dy = findViewById<Button>(R.id.fab).y - item.y

        val anim = ObjectAnimator.ofPropertyValuesHolder(
                item,
                AnimatorUtils.rotation(0.0f, 0.0f),
                AnimatorUtils.translationX(0f, dx),
                AnimatorUtils.translationY(0f, dy)
        )

        anim.addListener(HideItemAnimatorListener(item))

        return anim
    }

    /**
     * Only the end callback acts: it puts the item back at zero translation after the hide
     * animation.
     */
    private inner class HideItemAnimatorListener(private val mItem: View) : Animator.AnimatorListener {

        override fun onAnimationStart(animation: Animator) {

        }

        override fun onAnimationEnd(animation: Animator) {
            mItem.translationX = 0f
            mItem.translationY = 0f
        }

        override fun onAnimationCancel(animation: Animator) {

        }

        override fun onAnimationRepeat(animation: Animator) {

        }
    }

    // Click handlers

    fun cameraClick() {
        // From API 23 the camera and audio permissions must be granted first. When missing they
        // are requested with code 225 and the camera does not open on that tap. Once granted, or
        // before API 23, the camera opens with CAPTURE_MEDIA, and its result is handled in
        // onActivityResult; a SecurityException is logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!hasPermissions(this, *arrayOf("android.permission.CAMERA", Manifest.permission.RECORD_AUDIO))){
                val PERMISSIONS_MULTIPLE_REQUEST = 225
                ActivityCompat.requestPermissions(this,
                        arrayOf("android.permission.CAMERA", Manifest.permission.RECORD_AUDIO),
                        PERMISSIONS_MULTIPLE_REQUEST)
            }else {
                val builder = AnncaConfiguration.Builder(this, CAPTURE_MEDIA)
                try {
                    Annca(builder.build()).launchCamera()
                } catch (e: SecurityException) {
                    Timber.e(e)
                }
            }
        }else {
            val builder = AnncaConfiguration.Builder(this, CAPTURE_MEDIA)
            try {
                Annca(builder.build()).launchCamera()
            } catch (e: SecurityException) {
                Timber.e(e)
            }
        }

    }

    fun drawerClick() {
        // Opens or closes the end drawer, whichever it is not.
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(Gravity.END)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
        } else {
            findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(Gravity.END)
        }
    }

    /**
     * Closes the menu, then after 500 ms, once the 400 ms hide animation has ended, records the
     * index, sets the fab image and selects the tab. Both the selected and reselected callbacks
     * call changeTab, so every fab choice finishes the screen with that index.
     */
    fun fabButtonClick(mButton: View) {
        hideMenu()
        Handler().postDelayed({
            when (mButton.id) {
                R.id.timeline_fab_btn -> {
                    selectedIndexFab = 1
                    changeTabSelection(1)
                    findViewById<Button>(R.id.fab).background = resources.getDrawable(R.drawable.button_timeline_on)
                }
                R.id.location_fab_btn -> {
                    selectedIndexFab = 2
                    changeTabSelection(2)
                    findViewById<Button>(R.id.fab).background = resources.getDrawable(R.drawable.button_location_on)
                }
                R.id.source_fab_btn -> {
                    selectedIndexFab = 3
                    changeTabSelection(3)
                    findViewById<Button>(R.id.fab).background = resources.getDrawable(R.drawable.button_source_on)
                }
                R.id.search_fab_btn -> {
                    selectedIndexFab = 4
                    changeTabSelection(4)
                    findViewById<Button>(R.id.fab).background = resources.getDrawable(R.drawable.button_search_on)
                }
                R.id.mosaic_fab_btn -> {
                    selectedIndexFab = 0
                    findViewById<Button>(R.id.fab).background = resources.getDrawable(R.drawable.button_mosaic_on)
                    changeTabSelection(0)
                }
            }
        }, 500)
    }

    fun hideView() {
        // The overlay takes taps only while visible, so a tap here closes the menu.
        onFabClick()
    }

    private fun changeTabSelection(selectedIndex: Int) {
        // getTabAt returns null outside 0–4 and the !! then throws.
        val tab = findViewById<TabLayout>(R.id.tab_bar).getTabAt(selectedIndex)
        tab!!.select()
    }

    /**
     * Re-reads the column count and installs a new span lookup that keeps collections and null
     * entries full-width. With 4 columns a collection spans 4 and each photo 1. The grid is then
     * rebound.
     */
    private fun updateLayoutManager() {
        val numberOfColumn = Preferences.getInstance().columnNumber

        val spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val indexItem = adapter!!.indexItems[position]
                if (indexItem != null) {
                    if (indexItem.isCollection) {
                        return numberOfColumn
                    } else {
                        return 1;
                    }
                } else {
                    return numberOfColumn
                }
            }

        }
        layoutManager.spanCount = numberOfColumn
        layoutManager.spanSizeLookup = spanSizeLookup
        adapter?.notifyDataSetChanged()
        findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).invalidate()
    }

    /**
     * Disables clicks and the enabled state together while the arc menu covers the header.
     */
    private fun View.disableView() {
        this.isClickable = false
        this.isEnabled = false
    }

    private fun View.enableView() {
        this.isClickable = true
        this.isEnabled = true
    }

    override fun onSelectOption(item: IndexItem?) {
    }

    override fun onDeleteImage(indexItem: IndexItem) {

    }

    override fun onFinishDelete() {

    }

    override fun onBannerSelected(filterType: Int, geocodeLocation: GeocodeLocation) {
    }

    override fun percentageCount(percentage: Int?) {
    }

    override fun shareCallBack(success: Boolean?) {
    }

    override fun shareImage(item: IndexItem) {

    }

    override fun shareMessengerImage(item: IndexItem) {

    }

    /**
     * Extra keys and request codes are shared with the child screens, which return results under
     * these keys.
     */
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
         * One list in the companion object, shared by every instance in the process. Each instance
         * adds its parameters in onCreate and removes them in finish, and each onResume re-runs
         * all of them in order.
         */
        private val parentCallsList = ArrayList<QueryParameters>()

        /**
         * Returns the media-store URI for a file: an existing row found by DATA path yields
         * EXTERNAL_CONTENT_URI plus its id, so id 57 gives that URI followed by "/57". With no
         * row, an existing file gets a new row and that insert's URI, and a missing file gives
         * null. The cursor is closed on both paths.
         */
        fun getImageContentUri(context: Context, imageFile: File): Uri? {
            val filePath = imageFile.absolutePath
            val cursor = context.contentResolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    arrayOf(MediaStore.Images.Media._ID),
                    MediaStore.Images.Media.DATA + "=? ",
                    arrayOf(filePath), null)
            if (cursor != null && cursor.moveToFirst()) {
                val id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID))
                cursor.close()
                return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id)
            } else {
                cursor?.close()
                if (imageFile.exists()) {
                    val values = ContentValues()
                    values.put(MediaStore.Images.Media.DATA, filePath)
                    return context.contentResolver.insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                } else {
                    return null
                }
            }
        }
    }

}
