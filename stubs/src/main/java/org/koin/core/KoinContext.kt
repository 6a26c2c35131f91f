// Stands in for Koin 1.x (org.koin.core), which no registry here serves.
package org.koin.core

import android.app.Application
import org.koin.core.instance.InstanceRegistry

/** The started Koin: the application and the registry of definitions. */
class KoinContext(val application: Application) {
    val instanceRegistry = InstanceRegistry()

    companion object {
        @Volatile private var current: KoinContext? = null

        fun start(context: KoinContext) {
            current = context
        }

        fun get(): KoinContext = current ?: throw IllegalStateException("Koin is not started: call startKoin")
    }
}
