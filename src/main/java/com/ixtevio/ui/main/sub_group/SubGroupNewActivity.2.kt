package com.ixtevio.ui.main.sub_group

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.ixtevio.kwiltkit.config.Preferences
import com.ixtevio.kwiltkit.connectivity.ConnectivityChecker
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSource
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSync
import com.ixtevio.kwiltkit.domain.GetIndexItemsForFilterType
import com.ixtevio.kwiltkit.domain.QueryParameters
import com.ixtevio.kwiltkit.domain.TransferAnalytics
import com.ixtevio.kwiltkit.domain.TransferAnalyticsService
import com.ixtevio.kwiltkit.lifecycle.LifecycleListener
import com.ixtevio.kwiltkit.mediasources.MediaSource
import com.ixtevio.kwiltkit.session.SessionManager
import com.ixtevio.kwiltkit.views.ItemSelectionListener
import com.ixtevio.kwiltkit.views.KeyViewAdapter
import com.ixtevio.kwiltkit.views.ShareCallBack
import com.ixtevio.kwiltkit.views.recyclerview_fastscroll.views.FastScrollRecyclerView
import com.ixtevio.sample.R
import com.ixtevio.services.NewOffloadPhotosService
import com.ixtevio.services.ProgressRequestBody
import com.ixtevio.ui.main.base.BaseSettingsDrawerActivity
import com.ixtevio.ui.main_menu.Activity.PhotoStreamFilterActivity
import com.ixtevio.ui.main_menu.Activity.Shoeboxes.SelectDestinationActivity
import com.ixtevio.ui.main_menu.transferpreferences.model.TransferPreferences
import com.ixtevio.ui.transfer.TransferPhotoActivity
import com.ixtevio.utils.isServiceRunning
import com.ixtevio.utils.showMessageDialog

class SubGroupNewActivity : BaseSettingsDrawerActivity(), LifecycleListener, ItemSelectionListener,
        ShareCallBack, KeyViewAdapter.BindAnimationListener, ProgressRequestBody.UploadCallbacks,
        DeletionProcessor.DeletionParent {
    private var dialogSaveToDevice: AlertDialog? = null
    private var keyViewAdapter: KeyViewAdapter? = null
    private var linearLayoutManager: LinearLayoutManager? = null
    private var getIndexItemsForFilterType: GetIndexItemsForFilterType? = null
    private lateinit var gridLayoutManager: GridLayoutManager
    private var isShoebox: Boolean = false
    private var pathFolder = ""
    private var mountPointBaseName = ""
    private var uploadDir = ""
    private var isUpdateImage: Boolean = false
    // Reloads the index items when the offload service reports a result
    private val offloadPhotoReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            getIndexItems()
        }
    }
    var mediaSourceShoeBox: MediaSource? = null
    private var queryParameters: QueryParameters? = null
    private var selectedIndexFab: Int = 0
    private var transferPreferences: TransferPreferences? = null
    private val WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST = 0


    /**
     * Runs its checks in order and stops at the first that fails: a transfer already running,
     * mobile data not allowed, no media type chosen, then no usable destination.
     */
    private fun transferDefaultPhoto() {

        if (isServiceRunning(this, NewOffloadPhotosService::class.java)) {
            AlertDialog.Builder(this)
                    .setMessage(R.string.already_transfer_progress)
                    .setPositiveButton(R.string.done, null)
                    .setCancelable(true).show()
            return
        }

        // The preferences are stored as JSON under "TP". A missing key gives null, Gson returns
        // null for it, and defaults are used instead.
        val transferPrefValue = getSharedPreferences("transfer", Context.MODE_PRIVATE)
                .getString("TP", null)
        transferPreferences = Gson().fromJson(transferPrefValue, TransferPreferences::class.java)
        if (transferPreferences == null) transferPreferences = TransferPreferences()
        // On a mobile connection, the transfer goes ahead only if the user allowed cellular data.
        if (ConnectivityChecker.isConnectedMobile(this) && !transferPreferences!!.isUseCellularData) {
            val message = getString(R.string.msg_transfer_choice_cellular)
            showMessageDialog(message, this)
            return
        }
        // At least one of photos or videos must be enabled, or there is nothing to offload.
        if (!transferPreferences!!.isOffloadPhotos && !transferPreferences!!.isOffloadVideos) {
            val message = getString(R.string.msg_transfer_choices_dialog)
            showMessageDialog(message, this)
            return
        }
        if (transfer()) {
            val intent = Intent(this@SubGroupNewActivity, TransferPhotoActivity::class.java)
            intent.putExtra("transferPhotoMode", 101)
            startActivity(intent)
        } else {
            val message = getString(R.string.msg_transfer_choice_destination)
            showMessageDialog(message, this)
        }
    }

    /**
     * Returns true only after the offload service is started. It is false when no shoebox matches
     * the configured account holder or no upload directory is set.
     */
    private fun transfer(): Boolean {
        val accountHolder = transferPreferences!!.destinationShoebox
        val destinationDirectory = transferPreferences!!.uploadDir
        var mediaSource: MediaSource? = null
        // The first connected device that is a shoebox owned by the configured account holder is
        // used.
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
            // Analytics are sent only when a session account exists. The transfer itself starts
            // either way.
            if (sessionManager.account != null) {
                val tAnalytics = TransferAnalytics("init")
                tAnalytics.setOffloadType(transferMediaType)
                tAnalytics.setAutotransfer(true)
                TransferAnalyticsService.getInstance().sendTransferAnalytics(tAnalytics, mediaSource.accountHolder)
            }
            // The extra keys are plain strings, so renaming one here breaks the link with whatever
            // reads them.
            val transferRequestIntent = Intent(this, NewOffloadPhotosService::class.java)
            transferRequestIntent.putExtra("customUploadDir", destinationDirectory)
            transferRequestIntent.putExtra("isDelete", false)
            transferRequestIntent.putExtra("id", mediaSource.id)
            transferRequestIntent.putExtra("transferPhotoMode", 200)
            transferRequestIntent.putExtra("transferMediaType", transferMediaType)
            // The session is added as a Serializable in its own bundle, which is then merged into
            // the intent's extras.
            val b = Bundle()
            b.putSerializable("session", mediaSource.session)
            transferRequestIntent.putExtras(b)
            startService(transferRequestIntent)
            return true
        } else {
            return false
        }
    }

    private fun browseMyShoebox() {
        // With no storage device known, this opens the product page in a browser instead of the
        // destination picker.
        if (RemoteDataSync.getInstance().storageDeviceCount > 0) {
            startActivity(Intent(this, SelectDestinationActivity::class.java))
        } else {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://www.storage-device.example/product/storage-device/")))
        }
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    private fun initView() {
        dialogSaveToDevice = AlertDialog.Builder(this).create()
        val imageCheckCurver = findViewById<AppCompatImageView>(R.id.btn_check_curved)
        imageCheckCurver.visibility = View.GONE
        val imageAddCurver = findViewById<AppCompatImageView>(R.id.btn_add_curved)
        // The add button depends on mountPointBaseName, so handleDataIntent must run before this.
        imageAddCurver.visibility = if (mountPointBaseName.isEmpty()) View.GONE else View.VISIBLE

        setLoading(true)
    }

    private fun openPhotoStreamFilterActivity() {
        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 255)
            ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
        } else {
            startActivity(Intent(this, PhotoStreamFilterActivity::class.java))
        }

    }


    /**
     * The share dialog opens at once only when permission is already held. Otherwise the outcome
     * comes back with request code WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST.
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
        // Reads isShoebox and queryParameters, so it must run after handleDataIntent.
        keyViewAdapter = KeyViewAdapter(this)
        keyViewAdapter?.let {
            it.setIsShoebox(isShoebox)
            it.setShowListView(Preferences.getInstance().showListView)
            it.setSortBy(Preferences.getInstance().sortBy)
        }
        linearLayoutManager = LinearLayoutManager(this)
        getIndexItemsForFilterType = GetIndexItemsForFilterType()
        val numberOfColumn = Preferences.getInstance().columnNumber
        gridLayoutManager = GridLayoutManager(this, numberOfColumn)
        // Collection headers take a whole row (numberOfColumn spans), other items one span
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val indexItem = keyViewAdapter!!.indexItems[position]
                // A null item also fills a whole row. With 3 columns, a collection spans 3 and a
                // photo spans 1, so three photos share a row.
                return run { if (indexItem != null) if (indexItem.isCollection) numberOfColumn else 1 else numberOfColumn }
            }
        }
        if (!isShoebox) {
            keyViewAdapter?.let {
                val qp = queryParameters
                val parameters = if (qp != null) qp.parameters else null
                // The third query parameter carries the top-level flag as text. Only the exact
                // string "true" turns it on.
                val topLevelValue = if (parameters != null) parameters[2] else null
                it.setTopLevel("true" == topLevelValue)
            }

        }
        val keyView = findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view)
        
        keyView.layoutManager = gridLayoutManager
        keyView.isNestedScrollingEnabled = false
        keyView.adapter = keyViewAdapter
    }

    /**
     * function is used to handle data received from intent
     */
    private fun handleDataIntent() {
        // isShoebox is taken from the media source here, but the mount point block below overrides
        // it when MOUNT_POINT_BASE_NAME is present.
        if (intent.getSerializableExtra("MEDIA_SOURCE_SHOEBOX") != null) {
            mediaSourceShoeBox = intent.getSerializableExtra("MEDIA_SOURCE_SHOEBOX") as MediaSource
            isShoebox = mediaSourceShoeBox!!.isShoebox
        }
        if (intent.getStringExtra("MOUNT_POINT_BASE_NAME") != null) {
            isShoebox = intent.getBooleanExtra("IS_SHOEBOX", false)
            mountPointBaseName = intent.getStringExtra("MOUNT_POINT_BASE_NAME")
            pathFolder = intent.getStringExtra("PATH_FOLDER")
            uploadDir = intent.getStringExtra("UPLOAD_DIR")
        }
        queryParameters = intent.getParcelableExtra<QueryParameters>("groupingType")
        // add to list for further use
        queryParameters?.let {
            // parentCallsList lives in the companion object. It is shared by every instance and
            // outlives this activity, gaining one entry each time a screen is opened with grouping
            // parameters.
            parentCallsList.add(it)
        }
        isUpdateImage = intent.getBooleanExtra("UPDATE_IMAGE", false)
        // Defaults to 0 when the extra is absent.
        selectedIndexFab = intent.getIntExtra("CURRENT_POSITION", 0)
    }

    /**
     * Registers the receiver for offload service results
     */
    private fun registerIntentFilter() {
        // This action must match the broadcast sender's action string exactly, or the list never
        // refreshes.
        val filter = IntentFilter("OffloadPhotosService.Result")//IntentFilter action name
        // A local broadcast only receives intents sent inside this app's process.
        LocalBroadcastManager.getInstance(this).registerReceiver(offloadPhotoReceiver, filter)

    }

    companion object {
        private val parentCallsList = ArrayList<QueryParameters>()
    }

}
