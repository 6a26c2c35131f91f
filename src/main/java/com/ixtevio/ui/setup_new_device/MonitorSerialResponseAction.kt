package com.ixtevio.ui.setup_new_device

import android.os.Handler
import com.google.gson.Gson
import com.ixtevio.kwiltkit.domain.BindMediaConnectDevice
import com.ixtevio.kwiltkit.domain.ShoeboxSerialGetResponse
import com.ixtevio.sample.R
import rx.functions.Action1
import rx.schedulers.Schedulers
import timber.log.Timber

/**
 * Handles one serial read from the device. It retries every 5 seconds until a product key appears,
 * then binds the device.
 */
internal open class MonitorSerialResponseAction(val model: DeviceSetupViewModel) : Action1<ShoeboxSerialGetResponse> {

    override fun call(response: ShoeboxSerialGetResponse) {
        Timber.d(Gson().toJson(response))
        val productKey = response.productKey
        // The detected key is stored even when it is null or empty, before the check below decides
        // whether to retry.
        model.detectedProductKey = productKey
        if (productKey == null || productKey.isEmpty()) {
            // If we did not get a product key, we will need to try again.  We will retry in 5
            // seconds.
            Handler().postDelayed(MonitorSerialRetryRunnable(this), 5000L)
        } else {
            // We have a product key.  We will take a couple of actions.  First, we will record
            // the device's friendly name and present the finish screen to the user.
            model.deviceConfig.friendlyName = response.friendlyName
            model.loadingTitle.set(model.context.getString(R.string.lbl_device_setup_finish, model.deviceConfig.friendlyName))
            model.navigate.value = R.id.setupDeviceFinishFragment

            // Next, we will send a bind-device request to MediaConnect.  This tells MediaConnect
            // to finish the setup for the specified Kwilt device (i.e. the one with the product key).
            // We will setup the device to use the configured friendly name and admin password.
            Timber.d("monitorDeviceSerialConnection():  Binding media connect device: %s", Gson().toJson(model.deviceConfig))
            // The bind runs on the io scheduler after the finish screen is shown. Its result may
            // still send the user back to authentication or end setup with an error.
            BindMediaConnectDevice(productKey, model.deviceConfig.friendlyName, model.deviceConfig.adminPassword).executeWithErrorResponse()
                    .subscribeOn(Schedulers.io())
                    .subscribe(MonitorSerialResultAction(this), MonitorSerialErrorAction(this))
        }
    }
}
