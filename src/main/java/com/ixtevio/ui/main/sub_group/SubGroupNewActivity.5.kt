package com.ixtevio.ui.main.sub_group

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.view.Menu
import android.view.View
import android.widget.TextView
import androidx.core.app.ActivityOptionsCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ixtevio.kwiltkit.Helper.DataManager
import com.ixtevio.kwiltkit.domain.GetLocationIndexItems
import com.ixtevio.kwiltkit.domain.QueryParameters
import com.ixtevio.kwiltkit.domain.ShoeboxExplorerResponse
import com.ixtevio.kwiltkit.domain.ShoeboxExplorerService
import com.ixtevio.kwiltkit.domain.ShoeboxFileData
import com.ixtevio.kwiltkit.domain.ShoeboxGetResponse
import com.ixtevio.kwiltkit.domain.TransferMediaService
import com.ixtevio.kwiltkit.geocode.LocationCache
import com.ixtevio.kwiltkit.index.IndexItem
import com.ixtevio.kwiltkit.lifecycle.LifecycleEvent
import com.ixtevio.kwiltkit.lifecycle.LifecycleEventManager
import com.ixtevio.kwiltkit.lifecycle.LifecycleListener
import com.ixtevio.kwiltkit.mediasources.MediaSource
import com.ixtevio.kwiltkit.views.ItemSelectionListener
import com.ixtevio.kwiltkit.views.KeyViewAdapter
import com.ixtevio.kwiltkit.views.ShareCallBack
import com.ixtevio.kwiltkit.views.recyclerview_fastscroll.views.FastScrollRecyclerView
import com.ixtevio.sample.R
import com.ixtevio.services.ProgressRequestBody
import com.ixtevio.ui.main.MainActivity
import com.ixtevio.ui.main.base.BaseSettingsDrawerActivity
import com.ixtevio.ui.single_image.SingleImageNewActivity
import java.util.Date
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action0
import rx.functions.Action1
import rx.schedulers.Schedulers
import timber.log.Timber

/**
 * Browses shoebox partitions and folders as a grid of index items and opens a selected item full
 * size.
 */
class SubGroupNewActivity : BaseSettingsDrawerActivity(), LifecycleListener, ItemSelectionListener,
    ShareCallBack, KeyViewAdapter.BindAnimationListener, ProgressRequestBody.UploadCallbacks, DeletionProcessor.DeletionParent {


    /**
     * Must be set before any shoebox request runs, since those methods dereference it with !!.
     */
    internal var mediaSourceShoeBox: MediaSource? = null

    private var keyViewAdapter: KeyViewAdapter? = null

    private var isUpdateImage: Boolean = false
    private var isShoebox: Boolean = false

    private var itemSubscription: Subscription? = null

    private var queryParameters: QueryParameters? = null
    internal var subscription: Subscription? = null

    // For upload shoebox
    private var uploadDir: String = ""

    private val offloadPhotoReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
        }
    }

    /**
     * With no ID_INDEX_ITEM extra this lists the root partitions; otherwise it lists the files of
     * that folder id. A failed request only clears the loading state.
     */
    private fun getShoeboxFile() {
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
                                // A null or empty child list means no drive was found, so an error
                                // dialog is shown instead of a list.
                                if (dataIn != null && dataIn.size > 0) {
                                    keyViewAdapter?.setShowPartition(true)
                                    getFriendlyNames(dataIn)
                                } else {
                                    showDialogValidateError(resources.getString(R.string.error_drive_not_found))
                                }

                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    },
                    Action1<Throwable> { e -> setLoading(false) },
                    Action0 { }
                )
        } else {
            val shoeboxExplorerService = ShoeboxExplorerService()

            val idExplorerService = intent.getStringExtra("ID_INDEX_ITEM")
            shoeboxExplorerService.getShoeboxFolderFiles(idExplorerService, mediaSourceShoeBox!!.session)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    object : Action1<ShoeboxExplorerResponse> {
                        override fun call(response: ShoeboxExplorerResponse) {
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
     * Only non-media entries (drives, partitions, folders) are kept, and each one is labelled from
     * the drive list. Media entries are dropped from the result.
     */
    private fun getFriendlyNames(dataIn: ArrayList<ShoeboxFileData>) {
        val transferMediaService = TransferMediaService()
        transferMediaService.getListDriveShoebox(mediaSourceShoeBox!!.session)
            .doOnNext(Action1<ShoeboxGetResponse> { })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                object : Action1<ShoeboxGetResponse> {
                    override fun call(response: ShoeboxGetResponse) {
                        val dataFile = ArrayList<ShoeboxFileData>()
                        // If the drive list request fails, dataFile stays empty and an empty list
                        // is shown.
                        if (response.isSuccess()) {
                            for (shoeboxFileData in dataIn) {

                                //Only set name for drive
                                if (shoeboxFileData.type !== ShoeboxFileData.Type.IMAGE && shoeboxFileData.type !== ShoeboxFileData.Type.VIDEO
                                    && shoeboxFileData.type !== ShoeboxFileData.Type.DOCUMENT && shoeboxFileData.type !== ShoeboxFileData.Type.AUDIO
                                ) {
                                    dataFile.add(shoeboxFileData)

                                    var name: String? = null
                                    var totalVolumes = ""

                                    val shoeboxDevices = response.data
                                    for (shoeboxDevice in shoeboxDevices) {
                                        for (shoeboxParition in shoeboxDevice.partitions) {
                                            val partition = shoeboxParition
                                            // This is a substring match on the upload directory.
                                            // When several partitions match, the last one wins.
                                            if (partition.customUploadDir.contains(shoeboxFileData.name)) {
                                                totalVolumes = getRoundedVolume(partition.bytesTotal)
                                                // Used fraction in 0..1. For example, 1000 bytes
                                                // total and 250 free gives 0.75. A partition
                                                // reporting 0 total bytes gives NaN.
                                                val usage =
                                                    (partition.bytesTotal - partition.bytesFree).toFloat() / partition.bytesTotal
                                                // Name fallback order: file system label, partition
                                                // label, device vendor, device product.
                                                name = partition.fileSystemLabel
                                                if (name.isNullOrEmpty()) {
                                                    name = partition.paritionLabel
                                                }
                                                shoeboxFileData.usagePercent = usage
                                                shoeboxFileData.uploadDir = partition.customUploadDir
                                                shoeboxFileData.mountPointBaseName = partition.mountPointBaseName
                                            }
                                        }
                                        if (name.isNullOrEmpty()) {
                                            name = shoeboxDevice.vendor
                                        }
                                        if (name.isNullOrEmpty()) {
                                            name = shoeboxDevice.product
                                        }

                                    }
                                    shoeboxFileData.name = name
                                    shoeboxFileData.totalVolumes = totalVolumes
                                }

                            }
                        }
                        // Runs whether or not the request succeeded, so the list is always
                        // replaced.
                        convertShoeboxFileDataToIndexItem(dataFile)
                    }
                },
                Action1<Throwable> { }
            )
    }

    /**
     * Switches to TB once the gigabyte value reaches 1024. For example, 2048 GB is shown as 2 TB.
     */
    private fun getRoundedVolume(valueInBytes: Long): String {
        val byteValueTB = getRoundedGigabyte(valueInBytes)
        return if (byteValueTB >= 1024) {
            "${byteValueTB / 1024} TB"
        } else {
            "$byteValueTB GB"
        }
    }

    private fun convertShoeboxFileDataToIndexItem(responsesIn: ArrayList<ShoeboxFileData>) {
        try {
            val indexItems = ArrayList<IndexItem>()

            for (shoeboxFileData in responsesIn) {

                val enableFeatures = arrayOf(
                    29L.toString(), "0",
                    true.toString()
                )

                val indexItem = IndexItem().apply {
                    // The string id is reduced to its hash, so two different ids can share the
                    // same item id.
                    id = shoeboxFileData.id.hashCode()
                    title = shoeboxFileData.name
                    idShoeboxFile = shoeboxFileData.id
                    mountPointBaseName = shoeboxFileData.mountPointBaseName
                    usagePercent = shoeboxFileData.usagePercent
                    totalVolumes = shoeboxFileData.totalVolumes
                    mimeType = shoeboxFileData.mimeType
                    recentTime = Date(shoeboxFileData.time)
                    mediaSourceId = mediaSourceShoeBox!!.id
                    // Every item takes its collection name from the toolbar hint's text at
                    // conversion time.
                    val tvSubCollectionName = findViewById<TextView>(R.id.tv_toolbar_hint_curved)
                    collectionName = tvSubCollectionName.text.toString()
                    queryParameters = QueryParameters(
                        enableFeatures,
                        3,
                        0L
                    )
                    isCollection = shoeboxFileData.type === ShoeboxFileData.Type.SHOEBOX || shoeboxFileData.type === ShoeboxFileData.Type.PARTITION || shoeboxFileData.type === ShoeboxFileData.Type.FOLDER
                    this.thumbnailUrl = convertThumbnailUrl(shoeboxFileData)

                    this.thumbnailUrl?.let { sourceUrl = it.replace("/webview", "/src") }

                    // Builds the source URL from the session when the response did not include
                    // one.
                    if (shoeboxFileData.sourceUrl == null) {
                        shoeboxFileData.buildSourceURL(mediaSourceShoeBox!!.session)
                    }
                    // The value from the file data takes the place of the one derived from the
                    // thumbnail URL above.
                    this.sourceUrl = shoeboxFileData.sourceUrl
                    // uploadDir ends up holding the last non-empty upload directory in the list.
                    if (shoeboxFileData.uploadDir != null && shoeboxFileData.uploadDir.isNotEmpty()) {
                        uploadDir = shoeboxFileData.uploadDir
                    }
                }
                indexItems.add(indexItem)
            }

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
        stringBuffer.append(
            "api/2.0/rest/files/" + shoeboxFileData.id + "/webview?token=" + session.refreshToken
        )
        return stringBuffer.toString()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_browse, menu)
        menuItemNavigation = menu.findItem(R.id.action_drawer)
        if (menuItemNavigation != null) {
            // The navigation drawer item is hidden when DataManager.isCheckPrinter() is true.
            menuItemNavigation!!.isVisible = !DataManager.isCheckPrinter()
        }
        menuItemSearch = menu.findItem(R.id.action_search)
        if (menuItemSearch != null) {
            // Search is always hidden on this screen.
            menuItemSearch!!.isVisible = false
        }

        return true
    }

    override fun onDestroy() {
        // Unsubscribing stops pending results from reaching a destroyed activity.
        if (itemSubscription != null && !itemSubscription!!.isUnsubscribed) {
            itemSubscription!!.unsubscribe()
            itemSubscription = null
        }
        if (subscription != null && !subscription!!.isUnsubscribed) {
            subscription!!.unsubscribe()
            subscription = null
        }
        // This receiver may already have been unregistered in onImageSelected.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(offloadPhotoReceiver)
        super.onDestroy()
    }

    override fun lifecycleEventCompleted(event: LifecycleEvent) {
        if (event == LifecycleEvent.Login || event == LifecycleEvent.Logout) {
            // UI work is posted to the main thread because this callback's thread is not assumed.
            runOnUiThread(Runnable { updateNavigationMenu() })
        }
        if (event == LifecycleEvent.Logout) {
            runOnUiThread(Runnable {
                // Return to the main activity after logout.
                val intent = Intent(this@SubGroupNewActivity, MainActivity::class.java)
                // CLEAR_TOP removes the activities above an existing MainActivity in the task,
                // including this one.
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
        // While sharing, a tap goes to the single-item overload instead of opening the image.
        if (!LifecycleEventManager.getInstance().isSharing) {
            val recyclerView = findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view)
            recyclerView.scrollToPosition(layoutPosition)
            // Open the image after a short delay.
            Handler().postDelayed({
                var parameters = indexItem.queryParameters
                // Filter type 9 is replaced by its root parameters. Type 8 is replaced by banner
                // parameters for the item's geocoded location.
                if (parameters.filterType == 9) {
                    parameters = QueryParameters.buildRootParametersForFilterType(parameters.filterType)
                } else if (parameters.filterType == 8) {
                    val locationCache = LocationCache.getInstance()
                    val location = locationCache.geocodeCoordinates(indexItem.latitude, indexItem.longitude)
                    // If geocoding yields no location, the !! throws and the image is not opened.
                    parameters = location?.let { GetLocationIndexItems.buildBannerQueryParameters(it) }!!
                }
                val imageView = view.findViewById<View>(R.id.thumbnail)
                var activityOptionsCompat: ActivityOptionsCompat? = null
                // A shared-element transition is used only on Lollipop and later, and only when
                // the thumbnail has a transition name. Otherwise the options stay null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (imageView.transitionName != null) {
                        activityOptionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(
                            this, imageView, imageView.transitionName!!
                        )
                    }
                }
                SingleImageNewActivity.startActivity(
                    this,
                    findViewById<TextView>(R.id.txt_title_curved).text.toString(),
                    findViewById<TextView>(R.id.tv_toolbar_hint_curved).text.toString(),
                    isUpdateImage,
                    layoutPosition,
                    indexItems,
                    104,
                    parameters.filterType,
                    activityOptionsCompat,
                    isCoverPhoto = false,
                    fromCoverOwner = false,
                    fromDriver = isShoebox
                )

                // Once an image has been opened, this screen stops listening for offload
                // broadcasts.
                LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(offloadPhotoReceiver)

            }, 25)
        } else {
            onImageSelected(indexItem)
        }
    }
}
