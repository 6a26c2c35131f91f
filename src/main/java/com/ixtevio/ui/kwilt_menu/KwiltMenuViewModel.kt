/*
 * Backs the menu by exposing the storage-device count and whether the SD-card entry is shown, and
 * by handling the three menu click actions. updateMenu reads the device list from RemoteDataSync
 * and the preferences. subscribe runs updateMenu once, then again on the main thread for each
 * remote update, until unsubscribe clears the subscription. Each click handler first calls
 * dismiss, then starts an activity chosen by whether any storage device is known; both callbacks
 * do nothing until a view assigns them.
 */
package com.ixtevio.ui.kwilt_menu

import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.databinding.ObservableBoolean
import androidx.databinding.ObservableInt

import com.ixtevio.kwiltkit.config.Preferences
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSync
import com.ixtevio.kwiltkit.domain.GetIndexItemsForFilterType
import com.ixtevio.kwiltkit.domain.QueryParameters
import com.ixtevio.kwiltkit.grouping.FilterType
import com.ixtevio.sample.R
import com.ixtevio.services.NewOffloadPhotosService
import com.ixtevio.ui.base.BaseViewModel
import com.ixtevio.ui.main.sub_group.SubGroupTransferActivity
import com.ixtevio.ui.main_menu.Activity.Shoeboxes.ShoeboxExplorerActivity
import com.ixtevio.ui.main_menu.sdcard.SdCardExplorerActivity
import com.ixtevio.ui.setup_new_device.SetupNewDeviceActivity
import com.ixtevio.utils.isServiceRunning
import com.ixtevio.utils.plusAssign

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

@Deprecated("This menu has been re-implemented")
class KwiltMenuViewModel(
        private val remoteData: RemoteDataSync,
        private val prefs: Preferences): BaseViewModel() {

    val mDeviceCount = ObservableInt()
    val mShowSdCard = ObservableBoolean()
    var dismiss : () -> Unit = {}
    var makeTransition : () -> Unit = {}

    fun subscribe() {
        updateMenu()
        subscription += remoteData.onRemoteUpdated
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    updateMenu()
                }
    }

    fun updateMenu() {
        val numStorageDevice = remoteData.storageDevice.size
        mDeviceCount.set(numStorageDevice)
        // The SD-card entry needs at least one device and the preference. With zero devices it
        // stays hidden even when the preference is on.
        mShowSdCard.set(numStorageDevice > 0 && prefs.showSdCardMenu)
    }

    fun unsubscribe() {
        subscription.clear()
    }

    fun transferToShoebox(v: View) {
        // dismiss runs before any check, so the menu closes even when only the dialog ends up
        // being shown.
        dismiss()

        if (mDeviceCount.get() > 0) {
            // While an offload service is already running, only an informational dialog appears
            // and no new transfer starts.
            if (isServiceRunning(v.context, NewOffloadPhotosService::class.java)) {
                AlertDialog.Builder(v.context)
                        .setMessage(R.string.already_transfer_progress)
                        .setPositiveButton(R.string.done, null)
                        .setCancelable(true)
                        .show()
                return
            }
            // Loads the root items for the local media source on the io scheduler and delivers
            // them on the main thread. This subscription is not added to subscription, so
            // unsubscribe does not cancel it.
            GetIndexItemsForFilterType().executeAsync(QueryParameters.buildRootParametersForFilterType(FilterType.LOCAL_MEDIA_SOURCE), null)
            .subscribeOn(Schedulers.io())
            .onBackpressureLatest()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                val intent = Intent(v.context, SubGroupTransferActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The first result's query parameters become the group passed to the transfer
                // screen. With no results, it falls back to the root parameters built for the same
                // filter type.
                if (!it.isNullOrEmpty()) {
                    val indexItem = it[0]
                    intent.putExtra("groupingType", indexItem.queryParameters as Parcelable)
                } else {
                    intent.putExtra("groupingType",
                            QueryParameters.buildRootParametersForFilterType(FilterType.LOCAL_MEDIA_SOURCE) as Parcelable)
                }
                v.context.startActivity(intent)
                makeTransition()
            }
        } else {
            // With no device, this opens device setup with the "addExisting" extra and without
            // calling makeTransition.
            val intent = Intent(v.context, SetupNewDeviceActivity::class.java)
            intent.putExtra("addExisting", "add")
            v.context.startActivity(intent)
        }
    }

    fun copySdCard(v: View) {
        dismiss()
        val intent = Intent(v.context, SdCardExplorerActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        v.context.startActivity(intent)
        makeTransition()
    }

    fun browseMyShoebox(v: View) {
        dismiss()

        if (mDeviceCount.get() > 0) {
            val intent = Intent(v.context, ShoeboxExplorerActivity::class.java)
            v.context.startActivity(intent)
            makeTransition()
        } else {
            // With no device, this opens an external product page instead of the explorer, again
            // without calling makeTransition.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.photo-store.example/product/storage-device/"))
            v.context.startActivity(intent)
        }
    }
}
