/*
 * Watches remote sync updates and, while no storage device is known, runs a shoebox discovery and
 * repeats it about every 10 seconds on the main thread. subscribe sets the active flag and listens
 * to onRemoteUpdated, and each update with zero storage devices starts a search and re-posts
 * rearm. rearm calls monitorNewDevices again after the delay, but only while the flag is still
 * set. The first shoebox found is marked unconfigured and triggers showFindShoeboxDialog once.
 * unsubscribe clears the flag, the pending rearm and every subscription.
 */
package com.ixtevio.data.remote

import android.os.Handler
import android.os.Looper

import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSync
import com.ixtevio.kwiltkit.domain.DetectMediaConnectDevices
import com.ixtevio.utils.plusAssign

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

import timber.log.Timber

class ScanNewDevice(internal val remoteData: RemoteDataSync) {
    /**
     * Once a shoebox has been found this stays true for the instance, so findNewDevices never
     * searches again, even after unsubscribe and subscribe.
     */
    private var foundedShoeBoxDialog: Boolean = false
    private val disposable = CompositeSubscription()

    internal var subscribed: Boolean = false

    private val handler = Handler(Looper.getMainLooper())
    private val rearm = Runnable { if (subscribed) monitorNewDevices() }

    /**
     * Invoked on the main thread when discovery emits a shoebox.
     */
    var showFindShoeboxDialog: () -> Unit = {}

    fun subscribe() {
        subscribed = true
        monitorNewDevices()
    }

    internal fun monitorNewDevices() {
        // Clearing first keeps repeated calls from subscribe and rearm from stacking listeners,
        // and it also cancels any discovery still running.
        disposable.clear()
        disposable += remoteData.onRemoteUpdated
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { _ ->
                    val totalDevices = remoteData.getStorageDevice().size
                    Timber.d("devices $totalDevices")
                    // The search runs only while no storage device exists and subscribe is active.
                    // A re-arm queued before unsubscribe does nothing once subscribe is no longer
                    // active.
                    if (totalDevices == 0 && subscribed){
                        findNewDevices()
                        // Removing before posting keeps only one rearm pending, so several updates
                        // in a row lead to a single rerun 10 s after the last one.
                        handler.removeCallbacks(rearm)
                        handler.postDelayed(rearm, REFRESH_TIME_INTERVAL) //search after 10 seconds
                    }
                }
    }

    internal fun findNewDevices() {
        if (!foundedShoeBoxDialog) {
            val findShoeboxDevices = DetectMediaConnectDevices()
                    .findShoeboxs()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
            // Added to the same composite, so unsubscribe or the next monitorNewDevices cancels a
            // search that is still in progress.
            disposable += findShoeboxDevices
                    .subscribe( {shoebox -> run{
                        shoebox.isConfigured = false

                        foundedShoeBoxDialog = true
                        showFindShoeboxDialog()
                    }},{
                        error -> Timber.e(error)
                    })
        }
    }

    fun unsubscribe() {
        subscribed = false
        handler.removeCallbacks(rearm)
        disposable.clear()
    }

    companion object {
        private const val REFRESH_TIME_INTERVAL = 10000L
    }

}
