/*
 * Keeps the shoebox media sources and the subset chosen for playback, and starts or stops a remote
 * photo slideshow on each through PlayPhotosService. The network calls run on the io scheduler and
 * their results arrive on the main thread. There they set showLoading and isShowing and call the
 * playSlide or stopSlide callbacks supplied by the view.
 */
package com.ixtevio.ui.play_to_kwilt

import androidx.databinding.ObservableBoolean

import com.ixtevio.kwiltkit.Helper.DataManager
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSource
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSync
import com.ixtevio.kwiltkit.mediasources.MediaSource
import com.ixtevio.services.PlayPhotosService
import com.ixtevio.ui.base.BaseLoadingViewModel

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

class DeviceListViewModel() : BaseLoadingViewModel() {

    val isShowing = ObservableBoolean(false)

    /**
     * Rebuilt in place by updateDeviceList; unknown ids are logged and skipped, as are sources
     * that are not shoebox.
     */
    var allDevices = ArrayList<MediaSource>()

    /**
     * Devices asked to play; a failed start removes its device again.
     */
    val selectedDevices = ArrayList<MediaSource>()

    var dismiss: () -> Unit = {}

    /**
     * These default to no-ops until the view assigns them, and are invoked on the main thread.
     */
    var playSlide: () -> Unit = {}

    var stopSlide: () -> Unit = {}

    fun updateDeviceList() {
        allDevices.clear()
        RemoteDataSync.getInstance().storageDevice
                .forEach {
                    val mediaSource = RemoteDataSource.getInstance().getMediaSourceById(it)
                    if (mediaSource == null) {
                        Timber.e("updateDeviceList():  Unknown media source: %d", it)
                    } else if (mediaSource.isShoebox) {
                        allDevices.add(mediaSource)
                    }
                }
    }


    fun stopDevices() {
        // The stop responses arrive asynchronously, after the clear below, so each one sees an
        // empty list and ends the show.
        selectedDevices.forEach { stopSlideShow(it) }
        selectedDevices.clear()
    }

    fun startDevices() {
        selectedDevices.forEach { startSlideShow(it) }
    }

    fun onDeviceClick(device: MediaSource) {
        Timber.d(device.friendlyName)
        // A click toggles the device: selected devices are stopped, others are started.
        if (selectedDevices.contains(device)) {
            stopSlideShow(device)
            selectedDevices.remove(device)
        } else {
            // The device is added before starting, so the error handler of startSlideShow can
            // remove it.
            selectedDevices.add(device)
            startSlideShow(device)
        }
    }

    fun startSlideShow(device: MediaSource) {
        // The image list is read eagerly on the calling thread, not on the io scheduler.
        Observable.just(DataManager.getListImagePrinter())
                .flatMap<com.ixtevio.kwiltkit.domain.PlaySlideshowResponse> { list ->
                    Timber.d("items %d", list.size)
                    return@flatMap PlayPhotosService()
                            .playSlideshowPhotoShoebox("start", device, list)
                }
                .doOnSubscribe { showLoading.set(true) }
                .doOnCompleted { showLoading.set(false) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    isShowing.set(true)
                    playSlide()
                    Timber.d("loaded %s", response!!.success)
                }, { throwable ->
                    isShowing.set(false)
                    // doOnCompleted does not run on error, so the loading flag is cleared here.
                    showLoading.set(false)
                    stopSlide()
                    if (selectedDevices!!.contains(device)) {
                        selectedDevices.remove(device)
                    }
                    Timber.e(throwable, "Error showing item")
                })
    }

    private fun stopSlideShow(device: MediaSource) {
        val observable = PlayPhotosService().stopSlideshowPhotoShoebox("stop", device)
                .doOnSubscribe { showLoading.set(true) }
                .doOnCompleted { showLoading.set(false) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        observable.subscribe(
                { response ->
                    if (selectedDevices.isEmpty()) {
                        isShowing.set(false)
                        stopSlide()
                    }
                    Timber.d("stop %s", response.success)
                }, { throwable -> showLoading.set(false); Timber.e(throwable) })
    }
}
