/*
 * Handles each device emitted by discovery by asking it for its Wi-Fi state and, when Wi-Fi is
 * already set up, for its configuration. Both requests run on the I/O scheduler and report on the
 * Android main thread, so every write to the shared DeviceSetupViewModel and every callback
 * happens there. A device enters the model's list only after its configuration arrives. Each
 * response path ends in a single DeviceStatus passed to the callback.
 */
package com.ixtevio.ui.setup_new_device

import com.ixtevio.kwiltkit.domain.ShoeboxConfigService
import com.ixtevio.kwiltkit.domain.ShoeboxDiscoveryItem

import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers

import timber.log.Timber

internal class FindShoeboxesAction(
    private val model: DeviceSetupViewModel,
    private val callback: (DeviceStatus) -> Any
) : Action1<ShoeboxDiscoveryItem> {
    override fun call(item: ShoeboxDiscoveryItem) {
        // The model holds only the latest discovered item. With several devices, this field shows
        // the last one emitted, which may not be the device whose responses are being handled.
        model.discoveryItem = item
        val ipAddress: String? = model.discoveryItem?.ipAddress
        Timber.d(
            "performMediaConnectDeviceDiscovery.findShoeboxes.onNext():  ipAddress %s key %s",
            ipAddress,
            model.discoveryItem?.productKey
        )

        // Reset before querying so the item reads as not configured until a configuration response
        // sets it from the admin flag.
        item.isConfigured = false

        ShoeboxConfigService().checkShoeboxWifi(ipAddress)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response ->
                    if (response.success) {
                        model.data = response.data
                        Timber.d(
                            "performMediaConnectDeviceDiscovery.checkShoeboxWifi.onNext(%s):   Response: %s",
                            ipAddress, response
                        )
                        // Only a device that does not need Wi-Fi is asked for its configuration.
                        // Otherwise it is reported as NO_WIFI and never added to the device list.
                        if (!model.data.needsWifi) {
                            ShoeboxConfigService().getShoeboxConfig(ipAddress)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(
                                    { configResponse ->
                                        Timber.d(
                                            "performMediaConnectDeviceDiscovery.getShoeboxConfig.onNext(%s):  Response:  %s",
                                            ipAddress,
                                            configResponse
                                        )
                                        val config = configResponse.configuration
                                        val hasAdmin: Boolean = config.isHasAdmin
                                        // A true hasAdmin gives CONFIGURED and a false one gives
                                        // NO_ADMIN, the same rule as DeviceStatus.callOutcome.
                                        item.isConfigured = hasAdmin
                                        model.deviceList.add(item)
                                        // A device not already added becomes the selection at its
                                        // new index. For example, with two devices listed before
                                        // this add, the size becomes 3 and index 2 is selected.
                                        if (!item.isAdded) {
                                            model.selectedDevice.set(model.deviceList.size - 1)
                                        }
                                        // Monitor observers are notified only after the list and
                                        // the selection are updated.
                                        model.deviceListMonitor.onNext(item)
                                        callback(if (hasAdmin) DeviceStatus.CONFIGURED else DeviceStatus.NO_ADMIN)
                                    },
                                    { throwable ->
                                        Timber.e(
                                            throwable,
                                            "performMediaConnectDeviceDiscovery.getShoeboxConfig.onError(%s):  Error",
                                            ipAddress
                                        )
                                        callback(DeviceStatus.CONNECTION_ERROR)
                                    }
                                )
                        } else {
                            Timber.d(
                                "performMediaConnectDeviceDiscovery.checkShoeboxWifi.onNext(%s):   Device needs wifi:  %s",
                                ipAddress,
                                response
                            )
                            callback(DeviceStatus.NO_WIFI)
                        }
                        // Monitoring is cleared by any successful Wi-Fi check, whether or not
                        // Wi-Fi is needed, and before any configuration response arrives. A failed
                        // check leaves it unchanged.
                        model.monitoring = false
                    } else {
                        Timber.e(
                            "performMediaConnectDeviceDiscovery.checkShoeboxWifi.onNext(%s):  Query response indicates success=false: %s",
                            ipAddress, response
                        )
                        // A response with success false and a request that throws both end as
                        // CONNECTION_ERROR, without touching the model.
                        callback(DeviceStatus.CONNECTION_ERROR)
                    }
                },
                { throwable ->
                    Timber.e(
                        throwable,
                        "performMediaConnectDeviceDiscovery.checkShoeboxWifi.onError(%s):  Exception",
                        ipAddress
                    )
                    callback(DeviceStatus.CONNECTION_ERROR)
                }
            )
    }
}
