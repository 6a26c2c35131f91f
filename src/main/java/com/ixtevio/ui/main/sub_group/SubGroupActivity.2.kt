package com.ixtevio.ui.main.sub_group

import android.Manifest
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.core.app.SharedElementCallback
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import com.ixtevio.kwiltkit.Helper.DataManager
import com.ixtevio.kwiltkit.config.Preferences
import com.ixtevio.kwiltkit.domain.GetIndexItemsForFilterType
import com.ixtevio.kwiltkit.domain.QueryParameters
import com.ixtevio.kwiltkit.index.IndexItem
import com.ixtevio.kwiltkit.lifecycle.LifecycleListener
import com.ixtevio.kwiltkit.views.ItemSelectionListener
import com.ixtevio.kwiltkit.views.KeyViewAdapter
import com.ixtevio.kwiltkit.views.KwiltTextView
import com.ixtevio.kwiltkit.views.ShareCallBack
import com.ixtevio.kwiltkit.views.ShareOperation
import com.ixtevio.kwiltkit.views.recyclerview_fastscroll.views.FastScrollRecyclerView
import com.ixtevio.sample.R
import com.ixtevio.services.NewOffloadPhotosService
import com.ixtevio.services.OffloadHolder
import com.ixtevio.services.TransferedHolder
import com.ixtevio.ui.main.base.BaseSettingsDrawerActivity
import com.ixtevio.ui.main_menu.Activity.PhotoStreamFilterActivity

/**
 * Grid screen for one grouping, passed in as the "groupingType" extra. It also reacts to offload
 * progress broadcasts and handles bulk actions such as share, transfer, print and save on the
 * selected media.
 */
class SubGroupActivity : BaseSettingsDrawerActivity(), LifecycleListener, ItemSelectionListener, ShareCallBack, KeyViewAdapter.BindAnimationListener {
    var adapter: KeyViewAdapter? = null
    private var layoutManager: GridLayoutManager? = null

    private var queryParameters: QueryParameters? = null
    private var getIndexItemsForFilterType: GetIndexItemsForFilterType? = null
    private var isUpdateImage = false
    @Volatile
    private var showDialog = false
    private var transferPhotoMode = 0
    @Volatile
    private var isRunning = false
    private var offloadedFiles = 0
    private var totalFiles = 0
    private var progress = 0f
    private var dialogBuilder: AlertDialog.Builder? = null
    private val mCallback = SubGroupActivityMCallback()
    private val offloadPhotoReceiver = SubGroupActivityOffloadPhotoReceiver()
    private var totalMediaShare = 0
    private var loadAllMediaShare = false
    private var uris = ArrayList<Uri>()


    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_sub_group)
        setExitSharedElementCallback(mCallback as SharedElementCallback)
        super.onCreate(savedInstanceState)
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
        // This cancel button also closes the progress view, unlike the other two cancel buttons.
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
        LocalBroadcastManager.getInstance(this).registerReceiver(offloadPhotoReceiver, mIntentFilter)

        queryParameters = intent.getParcelableExtra("groupingType")
        if (queryParameters != null) {
            // parentCallsList lives in the companion object, so it is shared by every instance.
            // Each creation with a non-null extra appends one entry, and entries from earlier
            // instances stay.
            parentCallsList.add(queryParameters!!)

        }
        isUpdateImage = intent.getBooleanExtra("UPDATE_IMAGE", false)
        updateColorScheme()
        if (getSupportActionBar() != null) {
            getSupportActionBar()!!.setTitle(queryParameters?.getTitle())
        }
        (findViewById<View>(R.id.txt_title) as KwiltTextView).text = queryParameters!!.getTitle()
        adapter = KeyViewAdapter(this)

        getIndexItemsForFilterType = GetIndexItemsForFilterType()
        // The column count is read once. The span lookup captures it, so a later preference change
        // only takes effect when the activity is recreated.
        val number = Preferences.getInstance().columnNumber

        layoutManager = GridLayoutManager(this, number)
        // Collections and missing items take the whole row
        layoutManager!!.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            // With 4 columns, a row holds four images, or one collection or null slot spanning all
            // 4.
            override fun getSpanSize(position: Int): Int {
                val item = adapter!!.indexItems[position] as IndexItem?
                return when {
                    item == null -> number
                    item.isCollection -> number
                    else -> 1
                }
            }
        })

        // Top level only when the third parameter is exactly the string "true". A null
        // queryParameters gives false.
        adapter?.setTopLevel("true" == queryParameters?.parameters?.get(2))
        findViewById<AppCompatButton>(R.id.add_photo_stream_btn).setOnClickListener {
            // Without permission this click only requests it (request code 255) and does not
            // navigate. The filter screen opens on a later click once permission is granted.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),255)
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)
            } else{
                val intent = Intent(this,PhotoStreamFilterActivity::class.java)
                startActivity(intent)
            }
        }
        findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).layoutManager = layoutManager
        findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).isNestedScrollingEnabled = false
        findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).adapter = adapter
        attachIndexItemsSubscription()
        getListOfSharingSource()
    }

    override val resourceId: Int
        get() = R.layout.activity_sub_group

    override fun showView(show: Boolean) {}

    override fun itemClicked(items: List<IndexItem>,model: ItemModel) {
        when (model.modelType) {
            ItemModel.IMAGE -> onImageClick(items, model)
            else -> onCollectionClick(model)
        }
    }

    private fun onSuccessOffloadPhotos(intent: Intent) {
        // 101: transfer in progress, 0: idle
        transferPhotoMode = 101
        // A missing extra reads as 0, so a malformed broadcast shows 0 of 0.
        offloadedFiles = intent.getIntExtra("offloadedFiles", 0)
        totalFiles = intent.getIntExtra("totalFiles", 0)
        progress = intent.getIntExtra("singleprogress", 0).toFloat()
        val isComplete = intent.getBooleanExtra("transfer_complete", false)
        val isDelete = intent.getBooleanExtra("isDelete", false)
        if (isDelete) {
            addNumberImagePrinter()
        }
        if (isComplete) {
            // Completion resets the mode to idle (0) before the result dialog is built.
            transferPhotoMode = 0
            val offloadHolder = OffloadHolder.getInstance(this)
            val items = offloadHolder.getItemsToDelete()
            // Transferred ids are recorded only when there is at least one item to delete. A null
            // or empty list leaves TransferedHolder untouched.
            if (items != null && items.isNotEmpty()) {
                val list: MutableList<Long> = ArrayList(items.size)
                for (i in items.indices) {
                    list.add(items[i].id)
                }
                TransferedHolder.getInstance().addItems(list)
            }
            // A null list counts as 0 offloaded.
            val offloadedItemsSize = items?.size ?: 0
            val skipped = offloadHolder.getSkipped()
            // For example, 8 offloaded and 2 skipped formats the skipped-result string with 8 and
            // 2. No skips uses the plain success string.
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
            // The dialog is shown only while isRunning is set. Otherwise showDialog is raised so
            // it can be shown later. Both flags are volatile because they can be read and written
            // from different threads.
            if (isRunning) {
                dialogBuilder?.show()
            } else {
                showDialog = true
            }
        }
    }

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
    fun saveToDevice() {
        // An empty selection does nothing, and the loading state is left unchanged.
        if (DataManager.getListImagePrinter().size > 0) {
            var anyMediaAdded = false
            loading(true)
            for (i in DataManager.getListImagePrinter().indices) {
                val media = DataManager.getListImagePrinter()[i]
                val imageUrl = ShareOperation.url(media.getSourceUrl())
                // Entries with an empty URL or a source id of -1 are skipped and not counted.
                if (!TextUtils.isEmpty(imageUrl) && media.getMediaSourceId() != -1L) {
                    // totalMediaShare is not reset here, so the count accumulates across calls.
                    totalMediaShare++
                    saveImage(imageUrl, media.isVideo, media.mimeType)
                    anyMediaAdded = true
                }
            }
            // Set after the loop to mark that every eligible item has been queued.
            loadAllMediaShare = true
            // Loading is cleared here only when nothing was queued and uris already holds entries.
            // In every other case the loading(true) set above stays on.
            if (!anyMediaAdded && uris.size > 0) {
                loading(false)
            }
            cancelDialog()
        }
    }

    companion object {
        private val parentCallsList = ArrayList<QueryParameters>()
    }

}
