// Stands in for Koin 1.x (org.koin.android.ext.android), which no registry here serves.
package org.koin.android.ext.android

import android.app.Application
import android.content.ComponentCallbacks
import org.koin.core.KoinContext
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.module.Module

/** Starts Koin for [application] with the definitions of [modules]; called once from Application.onCreate. */
fun startKoin(application: Application, modules: List<Module>): KoinContext {
    val context = KoinContext(application)
    modules.forEach { context.instanceRegistry.add(it.definitions) }
    KoinContext.start(context)
    return context
}

/** The started Koin. */
fun ComponentCallbacks.getKoin(): KoinContext = KoinContext.get()

/** Resolves an instance of T by type on first access. */
inline fun <reified T : Any> ComponentCallbacks.inject(
        noinline parameters: ParameterDefinition = emptyParameterDefinition()): Lazy<T> =
        lazy { getKoin().instanceRegistry.resolve<T>(InstanceRequest("", T::class, null, parameters)) }
