package com.ixtevio.ui.main

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import com.ixtevio.kwiltkit.Helper.DataManager
import com.ixtevio.kwiltkit.Helper.Helper
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSync
import com.ixtevio.kwiltkit.domain.GetPhotoStreamViewItems
import com.ixtevio.kwiltkit.lifecycle.LifecycleEventManager
import com.ixtevio.kwiltkit.lifecycle.LifecycleListener
import com.ixtevio.kwiltkit.views.ItemSelectionListener
import com.ixtevio.kwiltkit.views.KwiltTextView
import com.ixtevio.kwiltkit.views.KwiltWidgetView
import com.ixtevio.kwiltkit.views.LoadingDataListener
import com.ixtevio.kwiltkit.views.OpenOperation
import com.ixtevio.kwiltkit.views.PhotoStreamFragment
import com.ixtevio.kwiltkit.views.ShareCallBack
import com.ixtevio.kwiltkit.views.styles.ColorSchemeManager
import com.ixtevio.sample.R
import com.ixtevio.services.NewOffloadPhotosService
import com.ixtevio.services.OffloadHolder
import com.ixtevio.services.TransferedHolder
import com.ixtevio.ui.main.base.BaseSettingsDrawerActivity
import com.ixtevio.ui.main.sub_group.DeletionProcessor
import com.ixtevio.ui.main_menu.transferpreferences.TransferSettingsInteractor
import com.ixtevio.ui.transfer.TransferPhotoActivity
import com.ixtevio.utils.isServiceRunning
import io.nlopez.smartlocation.SmartLocation
import io.reactivex.disposables.Disposable
import java.io.Serializable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers

class MainActivity : BaseSettingsDrawerActivity(), LifecycleListener, ItemSelectionListener, ShareCallBack, KwiltWidgetView.SourceSelectedListener, PhotoStreamFragment.AddPhotoSourceListener, PhotoStreamFragment.FilterTypeChecker, PhotoStreamFragment.SearchSourceListener, LoadingDataListener, DeletionProcessor.DeletionParent, OpenOperation.OpenOperationListener {

    private var newMediaSubscription: Subscription? = null
    private var onUserEventSubscription: Subscription? = null
    private var updateSubscription: Subscription? = null
    private var sourceName: String? = null
    private var detectShoeboxSubscription: rx.Subscription? = null
    private var prefsDisposable: Disposable? = null
    private var openOperation: OpenOperation? = null
    private var dialogBuilder: AlertDialog.Builder? = null
    private var currentDialog: AlertDialog? = null
    private var currentLatitude: Double = 0.0
    private var currentLongitude: Double = 0.0
    private var mTabSelected:Int = 0
    /**
     * Set true in onResume and false in onPause; volatile so a read from a thread other than the
     * writer sees the latest value.
     */
    @Volatile
    private var isRunning: Boolean = false
    private var isSearchFragment = false
    private var isClick = false
    private var isSwipeRight = false
    private var isUpdateImage = false
    private var selectedIndexFab = 0
    lateinit var interactor: TransferSettingsInteractor

    /**
     * A dialog held back earlier is shown once on the next resume, then this flag is cleared so it
     * is not shown again.
     */
    @Volatile
    private var showDialog = false

    private fun handleShowLoading() {
        // The filter runs on each emission, so only the tab at index 7 drives the loading overlay,
        // and switching tabs takes effect at once.
        DataManager.photoStreamLoadingSubject
                .filter {mTabSelected == 7 }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    loading(it)
                }, {

                })
    }

    override fun loading(isLoading: Boolean) {
        // The throbber background must be an AnimationDrawable, or this cast throws.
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
        isRunning = true
        isClick = false
        isSwipeRight = false
        // Paired with the unsubscribe in onPause, so scanning only runs while the screen is in the
        // foreground.
        getScanNewDevice().subscribe()

        removeFile()
        interactor.getTransferPreferences()
        findViewById<KwiltWidgetView>(R.id.keyView).onResume()
        findViewById<KwiltWidgetView>(R.id.keyView).updateColorScheme()
        findViewById<KwiltWidgetView>(R.id.keyView).updateLayout()
        if (DataManager.isCheckPrinter()) {
            addNumberImagePrinter()
            menuItemNavigation?.isVisible = false
        }
        findViewById<KwiltTextView>(R.id.select_All_tv).visibility = if (DataManager.isCheckPrinter()) View.VISIBLE else View.GONE
        if (!isSearchFragment)
            findViewById<ImageView>(R.id.share_dialoge_img).visibility = if (DataManager.isCheckPrinter()) View.VISIBLE else View.GONE
        changeColorAppTheme()
        // The upload progress row stays visible only while the offload service is running.
        if (!isServiceRunning(NewOffloadPhotosService::class.java)) {
            findViewById<RelativeLayout>(R.id.imageUploadingRelativeLL).visibility = View.GONE
        }

        getCurrentLocation()
        removeSelectedFiles()

        // Either a saved offload is offered for resume or new media is checked, never both on the
        // same resume.
        val h = OffloadHolder.getInstance(this)
        if (h.isDataPresent) {
            askForOffloadResume(h)
        } else {
            checkForNewMedia()
        }

        updateMediaSourceErrorCount()
        onUserEventSubscription = RemoteDataSync.onUserEventMessage
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action1 { userEvent ->
                    if (userEvent != null) {
                        showUserEventMessage(userEvent)
                    }
                }, Action1<Throwable> {

                })
        if (showDialog) {
            showDialog = false
            dialogBuilder?.show()
        }

        // With no images picked for the printer, the overlay that disables the toolbar is hidden.
        if (DataManager.getListImagePrinter().size == 0) {
            findViewById<FrameLayout>(R.id.layout_disable_toolbar).visibility = View.GONE
        }
    }

    private fun changeColorAppTheme() {
        Helper.changeColorRecentAppsTitle(ColorSchemeManager.getCurrentScheme(this), this, BitmapFactory.decodeResource(this.resources,
                R.mipmap.kwilt_launcher_icon))

    }

    private fun askForOffloadResume(h: OffloadHolder) {
        // The null check stops a second prompt from stacking when onResume runs again while one is
        // showing; both buttons reset it.
        if (!isServiceRunning(NewOffloadPhotosService::class.java) && currentDialog == null) {
            currentDialog = AlertDialog.Builder(this)
                    .setMessage(R.string.msg_resume_offload)
                    .setPositiveButton(R.string.yes) { _, _ ->
                        restoreUpload(h)
                        currentDialog = null
                    }
                    .setNegativeButton(R.string.no) { _, _ ->
                        h.clearItemsToDelete()
                        // Declining drops the pending deletions and marks the saved offload
                        // complete before the new-media check runs.
                        h.complete()

                        checkForNewMedia()
                        currentDialog = null
                    }
                    .show()

        }
    }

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
        // A null session is passed through, but a session that is not Serializable makes this cast
        // throw.
        samples.putSerializable("session", h.session as Serializable?)
        restoreU.putExtras(samples)
        // The service is started first, then the transfer screen, so that screen opens with an
        // upload already under way.
        startService(restoreU)

        val transferPhotoActivity = Intent(this, TransferPhotoActivity::class.java)
        transferPhotoActivity.putExtra("transferPhotoMode", 101)
        startActivity(transferPhotoActivity)
    }

    private var errorCountSubscription: rx.Subscription? = null

    // Sums the children of all error items in the photo stream and shows the total as a badge
    private fun updateMediaSourceErrorCount() {
        // The previous count query is cancelled so a slower, older result cannot overwrite a newer
        // badge.
        if (errorCountSubscription != null && !errorCountSubscription!!.isUnsubscribed()) errorCountSubscription!!.unsubscribe()

        errorCountSubscription = GetPhotoStreamViewItems().executeOnce()
                .flatMapIterable { r -> listOf(r) }
                .filter { it is ErrorItemViewItem }
                .map { (it as ErrorItemViewItem).children.size }
                .reduce { acc, count -> acc + count }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The text is only set for a positive total. A zero total hides the whole
                    // badge instead.
                    if (it > 0) {
                        findViewById<AppCompatTextView>(R.id.item_error_count_text).text = it.toString()
                    }
                    findViewById<RelativeLayout>(R.id.rlError).visibility = if (it <= 0) View.GONE else View.VISIBLE
                }, {

                })
    }

    private fun removeSelectedFiles() {
        if (!sourceName.equals("", true))
            findViewById<TextView>(R.id.txt_title).text = sourceName
        val cancel_tv = findViewById<KwiltTextView>(R.id.cancel_tv)
        cancel_tv.text = ""
        if (findViewById<FrameLayout>(R.id.layout_bottom_setting_view).visibility == View.INVISIBLE) {
            cancel_tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_selected_new, 0, 0, 0)
        }
        if (!isSearchFragment) findViewById<FrameLayout>(R.id.layout_menu_filter).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.share_view_rl).setBackgroundColor(Color.TRANSPARENT)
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
        // oneFix takes a single reading. Until it arrives, the coordinates keep their previous
        // values, which start at 0.0.
        SmartLocation.with(this).location().oneFix().start {
            currentLatitude = it.latitude
            currentLongitude = it.longitude
        }
    }

    private fun removeSelection(isOrderPhotosRequest: Boolean) {
        findViewById<KwiltTextView>(R.id.cancel_tv).text = ""
        findViewById<KwiltWidgetView>(R.id.keyView).visibleBottomView()
        DataManager.clearListImage()
        // Fab index 7 is treated as the shoebox fragment, where the title is left as it is and
        // hidden.
        val isShoeBoxFragment = (selectedIndexFab == 7)
        if (!isShoeBoxFragment) findViewById<TextView>(R.id.txt_title).text = sourceName

        // An order-photos request leaves the title visibility and the toolbar controls as they
        // are.
        if (!isOrderPhotosRequest) findViewById<TextView>(R.id.txt_title).visibility = if (isShoeBoxFragment) View.GONE else View.VISIBLE
        // In image-update mode, cancelling the selection clears the choose-printer flag and closes
        // this screen instead of restoring the normal toolbar.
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
        openOperation?.destroy()
        openOperation = null

        if (updateSubscription != null && !updateSubscription!!.isUnsubscribed)
            updateSubscription?.unsubscribe()

        if (prefsDisposable != null && !prefsDisposable!!.isDisposed) {
            prefsDisposable?.dispose()
        }
        // Shared singletons outlive this activity, so sharing, the search key and the
        // asked-already flag are reset before the next instance starts.
        LifecycleEventManager.getInstance().isSharing = false
        DataManager.searchKeySubject.onNext("")
        TransferedHolder.setUserAskedAlready(false)
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        isRunning = false
        getScanNewDevice().unsubscribe()
        // Lifecycle callbacks stop while the screen is paused.
        LifecycleEventManager.getInstance().removeListener(this)
        findViewById<KwiltWidgetView>(R.id.keyView).onPause()
        if (newMediaSubscription != null && !newMediaSubscription!!.isUnsubscribed) {
            newMediaSubscription?.unsubscribe()
            // Set to null so the next pause skips this block until a new subscription is made.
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

}
