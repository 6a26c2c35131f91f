/*
 * Screen where the user picks a source (this phone, USB or SD card) to copy media from. onCreate
 * wires the click handlers and draws the initial state. onResume makes sure the Lifecycle
 * singleton exists, then runs a delayed storage-provider sync off the main thread and redraws when
 * it finishes; onPause cancels that sync. refreshView stores the device count and SD-card
 * visibility in fields that both handleViews and the click handlers read. The phone tiles look up
 * the root local-media index item and open SubGroupTransferActivity with it.
 */
package com.ixtevio.ui.copy_to_kwilt

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.ixtevio.kwiltkit.config.Preferences
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSync
import com.ixtevio.kwiltkit.domain.GetIndexItemsForFilterType
import com.ixtevio.kwiltkit.domain.QueryParameters
import com.ixtevio.kwiltkit.grouping.FilterType
import com.ixtevio.kwiltkit.lifecycle.Lifecycle
import com.ixtevio.kwiltkit.lifecycle.LifecycleEvent
import com.ixtevio.sample.R
import com.ixtevio.services.NewOffloadPhotosService
import com.ixtevio.ui.main.sub_group.SubGroupTransferActivity
import com.ixtevio.ui.main_menu.sdcard.SdCardExplorerActivity
import com.ixtevio.utils.isServiceRunning

import kotlinx.android.synthetic.main.activity_copy_to_kwilt.*

import java.util.concurrent.TimeUnit

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

class CopyToKwiltDeviceActivity : AppCompatActivity() {

    /**
     * Storage device count from RemoteDataSync at the last refresh; while it is zero, taps on the
     * phone tiles do nothing.
     */
    private var deviceCount = 0
    /**
     * True only when at least one device exists and the SD-card menu preference is on; it controls
     * the USB and SD-card rows.
     */
    private var showSdCard : Boolean = false
    /**
     * Kept so that onPause can cancel a sync that is still waiting or running.
     */
    private var syncSubscription: Subscription? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_copy_to_kwilt)
        initViews()
        refreshView()
    }

    override fun onResume() {
        super.onResume()

        // An exception from getInstance is treated as "not created yet", so the singleton is
        // created and initialized here.
        try {
            Lifecycle.getInstance()
        } catch (e: Exception) {
            Lifecycle.createInstance(applicationContext).lifecycleEvent(LifecycleEvent.Initialize)
        }

        // The sync starts 500 ms after resume and runs on the io scheduler. refreshView then runs
        // on the main thread with the new counts. An error is only logged, so the views keep their
        // last state.
        syncSubscription = Observable.just(true)
                .delay(500, TimeUnit.MILLISECONDS)
                .doOnNext { b -> RemoteDataSync.getInstance().syncStorageProviders() }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ aBoolean -> refreshView() }) { throwable -> Timber.e(throwable, "onResume():  Caught exception") }
    }

    override fun onPause() {
        // Unsubscribing stops a pending sync from calling refreshView after the screen is paused.
        syncSubscription?.unsubscribe()
        syncSubscription = null
        super.onPause()
    }


    private fun refreshView() {
        deviceCount = RemoteDataSync.getInstance().storageDeviceCount
        // For example, deviceCount 0 gives false whatever the preference says, and deviceCount 2
        // with the preference on gives true.
        showSdCard = if (deviceCount > 0)
            Preferences.getInstance().showSdCardMenu
        else false
        handleViews()
    }

    private fun handleViews() {
        iv_phone.setImageResource(if (deviceCount == 0) R.drawable.ic_mobile_off else R.drawable.ic_mobile_on)
        ic_open_phone.visibility = if (deviceCount == 0) View.GONE else View.VISIBLE
        iv_usb.setImageResource(if (showSdCard) R.drawable.ic_usb_on else R.drawable.ic_usb_off)
        ic_open_usb.visibility =  if (showSdCard) View.VISIBLE else View.GONE
        txt_hint_usb.setText(if (showSdCard) R.string.usb_hint_show else R.string.usb_hint_not_show)
        iv_sdcard.setImageResource(if (showSdCard) R.drawable.ic_sdcard_on else R.drawable.ic_sdcard_off)
        txt_hint_sdc.setText(if (showSdCard) R.string.sdcard_hint_show else R.string.sdcard_hint_not_show)
        ic_open_sdcard.visibility = if (showSdCard) View.VISIBLE else View.GONE
    }

    private fun initViews() {
        // Both phone tiles are labelled with the device model name.
        txt_hint_phone.text = Build.MODEL
        txt_hint_phone_allcontent.text = Build.MODEL
        btn_cancel.setOnClickListener {
            onBackPressed()
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
        }
        layout_phone.setOnClickListener {
            // If NewOffloadPhotosService is already running, an error dialog is shown instead of
            // starting a second transfer.
            if (deviceCount > 0) {
                if (isServiceRunning(this@CopyToKwiltDeviceActivity, NewOffloadPhotosService::class.java)) {
                    showDialogError()
                } else {
                    openCopyPhoneToKwilt(false)
                }
            }
        }
        layout_phone_allcontent.setOnClickListener {
            if (deviceCount > 0) {
                if (isServiceRunning(this@CopyToKwiltDeviceActivity, NewOffloadPhotosService::class.java)) {
                    showDialogError()
                } else {
                    openCopyPhoneToKwilt(true)
                }
            }
        }
        // The USB and SD-card rows open the same explorer, and openSdCard does nothing unless
        // showSdCard is true.
        layout_usb.setOnClickListener {
            openSdCard()
        }
        layout_sdc.setOnClickListener {
            openSdCard()
        }
    }

    private fun openSdCard() {
        if (showSdCard) {
            startActivity(Intent(this@CopyToKwiltDeviceActivity, SdCardExplorerActivity::class.java))
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
        }
    }

    private fun showDialogError() {
        AlertDialog.Builder(this)
                .setMessage(R.string.already_transfer_progress)
                .setPositiveButton(R.string.done, null)
                .setCancelable(true)
                .show()
    }

    private fun openCopyPhoneToKwilt(isCopyAllContent: Boolean) {
        // Looks up the root index items for the local media source on io; onBackpressureLatest
        // keeps only the newest result if the main thread falls behind.
        GetIndexItemsForFilterType().executeAsync(QueryParameters.buildRootParametersForFilterType(FilterType.LOCAL_MEDIA_SOURCE), null)
                .subscribeOn(Schedulers.io())
                .onBackpressureLatest()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ indexItems ->
                    val i = Intent(this@CopyToKwiltDeviceActivity, SubGroupTransferActivity::class.java)
                    // If no item is found, the root query parameters are used as the grouping;
                    // otherwise the first item's parameters are used.
                    if (indexItems == null || indexItems.isEmpty())
                        i.putExtra("groupingType", QueryParameters.buildRootParametersForFilterType(FilterType.LOCAL_MEDIA_SOURCE))
                    else {
                        val indexItem = indexItems!![0]
                        i.putExtra("groupingType", indexItem.queryParameters)
                    }
                    i.putExtra("allContent", isCopyAllContent)
                    // For an all-content copy, this screen finishes and the new screen is started
                    // with CLEAR_TOP and NO_HISTORY, so neither stays on the back stack.
                    if (isCopyAllContent){
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NO_HISTORY)
                        finish()
                    }
                    startActivity(i)
                }) { throwable -> Timber.e(throwable, "openCopyPhoneToKwilt():  Caught exception") }
    }
}
