/*
 * Sets up process-wide services when the application starts. It plants debug logging, then
 * configures the Realm database with a schema migration, then sets up Fresco image loading, the
 * Facebook SDK, the data sync and search index singletons, and the thumbnail and transfer helpers,
 * and finally starts Koin. Realm is fully configured before any of the other components are
 * initialised. MultiDex is installed in attachBaseContext, which runs ahead of onCreate.
 */
package com.ixtevio

import android.app.Application
import android.content.Context
import androidx.multidex.MultiDex
import com.facebook.FacebookSdk
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.ixtevio.di.kwiltModule
import com.ixtevio.kwiltkit.Helper.ThumbnailManager
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSync
import com.ixtevio.kwiltkit.domain.GetSearchIndexItems
import com.ixtevio.kwiltkit.domain.HttpUrlConnectionNetworkFetcher
import com.ixtevio.services.TransferedHolder
import io.realm.DynamicRealm
import io.realm.FieldAttribute
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmMigration
import org.koin.android.ext.android.startKoin
import timber.log.Timber
import java.util.Calendar
import java.util.GregorianCalendar

class App: Application() {

    override fun onCreate() {
        super.onCreate()

        Timber.plant(Timber.DebugTree())

        // Realm.init has to run before the configuration builder or any other Realm call. Schema
        // version 3 is what the migration reaches after its step for version 2.
        Realm.init(this)
        val config: RealmConfiguration = RealmConfiguration.Builder()
                .schemaVersion(3)
                .migration(object : RealmMigration {
                    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
                        val schema = realm.schema
                        // Each step moves the version on by one, so a migration run applies every
                        // step from the stored version up to the current one.
                        var version = oldVersion
                        // Version 0 records gain indexed date parts split out of recentTime;
                        // records with no recentTime keep the new int fields at their defaults.
                        if (version == 0L) {
                            schema.get("IndexItem")
                                    .addField("year", Int::class.java, FieldAttribute.INDEXED)
                                    .addField("month", Int::class.java, FieldAttribute.INDEXED)
                                    .addField("day", Int::class.java, FieldAttribute.INDEXED)
                                    .transform { obj ->
                                        val date = obj.getDate("recentTime")
                                        if (date != null) {
                                            val calendar = GregorianCalendar()
                                            calendar.time = date
                                            obj.setInt("year", calendar.get(Calendar.YEAR))
                                            // Calendar.MONTH is zero-based, so a date in March
                                            // stores month 2.
                                            obj.setInt("month", calendar.get(Calendar.MONTH))
                                            obj.setInt("day", calendar.get(Calendar.DAY_OF_MONTH))
                                        }
                                    }
                            version++
                        }
                        // Existing records whose new mimeType is still null are given image/jpeg.
                        if (version == 1L) {
                            schema.get("IndexItem")
                                    .addField("mimeType", String::class.java)
                                    .transform { obj ->
                                        if (obj.getString("mimeType") == null) {
                                            obj.setString("mimeType", "image/jpeg")
                                        }
                                    }
                            version++
                        }
                        // Only adds the title column and sets no value on existing records.
                        if (version == 2L) {
                            schema.get("IndexItem")
                                    .addField("title", String::class.java)
                            version++
                        }
                    }
                })
                .build()

        Realm.setDefaultConfiguration(config)
        // Compacting needs no open Realm instances, so it runs here, before the other components
        // are initialised.
        Realm.compactRealm(config)
        FacebookSdk.sdkInitialize(this)
        // Fresco fetches images through HttpUrlConnectionNetworkFetcher and downsamples them while
        // decoding.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setDownsampleEnabled(true).setNetworkFetcher(HttpUrlConnectionNetworkFetcher()).build())
        RemoteDataSync.getInstance().init(this)
        GetSearchIndexItems.getInstance().init(this)

        ThumbnailManager.init(this)
        TransferedHolder.init(this)
        // Koin starts after every other initialiser, with kwiltModule as its only module.
        startKoin(this, listOf(kwiltModule))
    }

    /**
     * Returns the application object for any context; the cast throws ClassCastException if the
     * application is not an App.
     */
    operator fun get(context: Context) : App {
        return context.applicationContext as App
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Installing MultiDex here, before onCreate, lets classes from secondary dex files load
        // during the rest of startup.
        MultiDex.install(this)
    }

    companion object {
    }
}
