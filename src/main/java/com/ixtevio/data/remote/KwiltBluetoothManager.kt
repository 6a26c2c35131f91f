/*
 * Binds to BluetoothSetupService on demand and can start a scan once the binding completes. It
 * unbinds the service after a five-minute timer or on request. The binder callback fills
 * btConfigService, which the scan and unbind paths read. While btConfigServiceConnection is set,
 * repeated bind calls are ignored until unbinding clears it. The shutdown timer is a single RxJava
 * subscription: startShutdownTimer replaces it, and both stopShutdownTimer and shutdownService
 * cancel it.
 */
package com.ixtevio.data.remote

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.ixtevio.services.BluetoothSetupService
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action0
import rx.functions.Action1
import timber.log.Timber
import java.util.concurrent.TimeUnit

class KwiltBluetoothManager(private val context: Context) {

    /**
     * Set only from the binder callbacks; it is null until the service connects and again after
     * the system reports a disconnect.
     */
    var btConfigService: BluetoothSetupService? = null
        private set

    private var startWhenConnected: Boolean = false
    private var shutdownTimer: Subscription? = null
    private var btConfigServiceConnection: BluetoothServiceConnection? = null

    inner class BluetoothServiceConnection : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
            Timber.d("btConfigServiceConnection.onServiceConnected():  Connected")

            // The binder must be a BluetoothSetupServiceBinder; any other binder type makes this
            // cast throw.
            btConfigService = (iBinder as BluetoothSetupService.BluetoothSetupServiceBinder).serivce

            // Uses the flag saved by the first bind call.
            if (startWhenConnected) {
                startBluetoothScan()
            }
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            Timber.d("btConfigServiceConnection.onServiceDisconnected():  Disconnected")

            btConfigService = null
        }
    }

    @Synchronized
    fun bindBluetoothSetupService(startWhenConnected: Boolean) {
        if (this.btConfigServiceConnection == null) {
            Timber.d("bindBluetoothSetupService():  Binding")

            // The flag is recorded only on the first bind; calls made while already bound leave it
            // unchanged.
            this.startWhenConnected = startWhenConnected

            this.btConfigServiceConnection = BluetoothServiceConnection()
            context.bindService(Intent(context, BluetoothSetupService::class.java), btConfigServiceConnection as ServiceConnection, Context.BIND_AUTO_CREATE)
        } else {
            Timber.d("bindBluetoothSetupService():  Already bound")
        }
    }

    private fun unbindBluetoothSetupService() {
        synchronized (this) {
            if (btConfigServiceConnection != null) {
                if (btConfigService != null) {
                    btConfigService?.disconnect()
                }
                // Passes the same connection object that was given to bindService, which
                // unbindService requires.
                context.unbindService(btConfigServiceConnection as ServiceConnection)

                btConfigServiceConnection = null
            } else {
                Timber.d("unbindBluetoothSetupService():  Already unbound/not bound")
            }
        }
    }

    private fun startBluetoothScan() {
        Timber.d("startBluetoothScan():  Starting bluetooth scan")

        if (btConfigService == null) {
            Timber.d("startBluetoothScan():  Config service not bound, returning")

            return
        }

        btConfigService?.start()
    }

    @Synchronized fun startShutdownTimer() {
        if (shutdownTimer != null) {
            // Cancelling any running timer keeps only one shutdown pending, so each call restarts
            // the full countdown.
            shutdownTimer?.unsubscribe()
        }

        Timber.d("startShutdownTimer():  Entered.  SHUTDOWN_TIMEOUT=%s minutes", SHUTDOWN_TIMEOUT)

        // After SHUTDOWN_TIMEOUT minutes, the timer fires once on the main thread and calls
        // shutdownService.
        shutdownTimer = Observable.timer(SHUTDOWN_TIMEOUT, TimeUnit.MINUTES).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(Action1 { shutdownService() }, Action1 { e -> Timber.e(e, "beginWirelessDiscovery.onError():  Exception") }, Action0 { })
    }

    @Synchronized fun stopShutdownTimer() {
        Timber.d("stopShutdownTimer():  Entered.")

        if (shutdownTimer != null) {
            shutdownTimer?.unsubscribe()
            shutdownTimer = null
        }
    }

    fun shutdownService() {
        synchronized (this) {
            // The timer is cleared under the lock, and unbindBluetoothSetupService then takes the
            // lock again on its own.
            if (shutdownTimer != null) {
                shutdownTimer?.unsubscribe()
                shutdownTimer = null
            }
        }

        unbindBluetoothSetupService()
    }

    companion object {
        const val SHUTDOWN_TIMEOUT: Long = 5 // in minutes
    }
}
