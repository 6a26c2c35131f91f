// Stands in for Koin 1.x (org.koin.android.ext.koin), which no registry here serves.
package org.koin.android.ext.koin

import android.app.Application
import org.koin.core.KoinContext
import org.koin.dsl.module.ModuleDefinition

/** The Application given to startKoin. */
fun ModuleDefinition.androidApplication(): Application = KoinContext.get().application
