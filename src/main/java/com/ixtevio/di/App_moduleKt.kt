/*
 * Koin dependency module that creates view models fresh on every injection and keeps the session,
 * sync, preferences and device managers as shared singletons, filling constructor arguments with
 * get().
 */
@file:JvmName("App_moduleKt")

package com.ixtevio.di

import com.ixtevio.data.remote.KwiltBluetoothManager
import com.ixtevio.data.remote.KwiltWifiManager
import com.ixtevio.data.remote.ScanNewDevice
import com.ixtevio.kwiltkit.config.Preferences
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSync
import com.ixtevio.kwiltkit.session.SessionManager
import com.ixtevio.ui.kwilt_menu.KwiltMenuViewModel
import com.ixtevio.ui.main.MainViewModel
import com.ixtevio.ui.main.arc_menu.ArcMenuViewModel
import com.ixtevio.ui.play_to_kwilt.DeviceListViewModel
import com.ixtevio.ui.setup_new_device.DeviceSetupViewModel
import org.koin.android.ext.koin.androidApplication
import org.koin.dsl.module.module

val kwiltModule = module {
    // Factory definitions build a new instance per request, so no view model state is shared
    // between injections.
    factory { DeviceListViewModel() }

    factory { KwiltMenuViewModel(get(), get()) }

    factory {
        val resources = androidApplication().resources
        ArcMenuViewModel(resources)
    }

    factory { MainViewModel() }

    // Each get() is resolved by type from these definitions when the view model is created.
    factory { DeviceSetupViewModel(get(), get(), get(), get(), androidApplication()) }

    // Single definitions are created once on first request and then reused.
    single { SessionManager.getInstance() }

    single { ScanNewDevice(get()) }

    single { RemoteDataSync.getInstance() }

    single { Preferences.getInstance() }

    single { KwiltWifiManager(androidApplication()) }

    single { KwiltBluetoothManager(androidApplication()) }

}
