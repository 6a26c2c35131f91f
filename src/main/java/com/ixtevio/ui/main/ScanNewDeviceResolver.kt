/*
 * Supplies a ScanNewDevice on demand through Koin. Each invoke asks the Koin instance registry of
 * the given component to resolve that type under the stored name, scope and parameters. The result
 * may be null.
 */
package com.ixtevio.ui.main

import android.content.ComponentCallbacks
import com.ixtevio.data.remote.ScanNewDevice
import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.scope.Scope

class ScanNewDeviceResolver(
        private val callbacks: ComponentCallbacks,
        private val name: String,
        private val scope: Scope,
        private val parameters: ParameterDefinition
) : Function0<ScanNewDevice?> {
    override fun invoke(): ScanNewDevice? = callbacks.getKoin().instanceRegistry.resolve(
            InstanceRequest(name, ScanNewDevice::class, scope, parameters))
}
