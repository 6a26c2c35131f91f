/*
 * Hosts the custom transfer-settings screen and swaps preference fragments into a container
 * whenever the shared interactor's switchToFragment stream emits. onCreate sets up the interactor
 * and subscribes to its streams. While the activity is resumed, a self-restarting five-second
 * timer asks the interactor to reload shoeboxes with partitions, and onPause stops it. onDestroy
 * releases the subscriptions, the interactor and the timer.
 */
package com.ixtevio.ui.main_menu.transferpreferences

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.ixtevio.kwiltkit.datasources.local.LocalDataSource
import com.ixtevio.sample.R
import com.ixtevio.services.NewOffloadPhotosService
import com.ixtevio.ui.main_menu.transferpreferences.fragments.CustomMainPreferencesFragment
import com.ixtevio.ui.main_menu.transferpreferences.fragments.DestinationFragment
import com.ixtevio.utils.isServiceRunning

import io.reactivex.disposables.CompositeDisposable

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_custom_transfer_settings.*

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

class CustomTransferSettingsActivity : AppCompatActivity() {

    private lateinit var interactor: TransferSettingsInteractor
    /**
     * Holds the subscriptions made in onCreate and is disposed in onDestroy.
     */
    private val compositeDisposable = CompositeDisposable()

    /**
     * Set from EXTRA_CUSTOM_FOLDER; together with isCancel it makes back navigation close the
     * whole task affinity.
     */
    var isCustomFolder = false
    /**
     * Set only by the cancel button, just before it triggers back navigation.
     */
    var isCancel = false
    var showDone: Boolean = false

    /**
     * Non-null exactly while a refresh cycle is pending; both start and stop use it as their
     * guard.
     */
    private var refreshTimer: Subscription? = null

    companion object {
        const val SHOW_DONE = "TransferSettingsActivity.SHOW_DONE" // Key identifier for boolean else where
        /**
         * Intent extra keys; of these, this activity reads only EXTRA_CUSTOM_FOLDER.
         */
        const val EXTRA_NAME_PARTITION = "name_partition"
        const val EXTRA_NAME_SHOEBOX = "name_shoebox"
        const val EXTRA_PATH_FOLDER = "path_folder"
        const val EXTRA_DESTINATION_SHOEBOX = "DESTINATION_SHOEBOX"
        const val EXTRA_CUSTOM_FOLDER = "custom_folder"
        const val EXTRA_IS_SHARE_ITEMS = "is_share_items"
        const val EXTRA_UPLOAD_DIR = "upload_dir"
        const val EXTRA_ROOT_FOLDER = "root_folder"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_custom_transfer_settings)

        // Status bar colouring needs API 21, so older devices keep the default colour.
        if (Build.VERSION.SDK_INT >= 21) {
            window.apply {
                addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                statusBarColor = ContextCompat.getColor(this@CustomTransferSettingsActivity, R.color.color_bg_toolbar)
            }
        }

        // A missing extra counts as false and keeps the default title.
        intent.getBooleanExtra(EXTRA_CUSTOM_FOLDER, false).let {
            isCustomFolder = it
            if (isCustomFolder) {
                tv_title.text = resources.getString(R.string.select_copy_options)
            }
        }
        // Initialised with this activity before getInstance is called; onDestroy releases it
        // through interactor.onDestroy.
        TransferSettingsInteractor.init(this)

        this.interactor = TransferSettingsInteractor.getInstance()

        tv_cancel.setOnClickListener {
            isCancel = true
            onBackPressed()
        }

        // Falls back to false when the intent has no extras at all.
        showDone = intent.extras?.getBoolean(SHOW_DONE) ?: false

        compositeDisposable.add(interactor.switchToFragment.subscribe({
            switchToFragment(it)
        }, {
            Timber.e(it)
        }))

        compositeDisposable.add(interactor.shoeboxesWithPartitions.subscribe({
            Timber.d(it.toString())
        }, {
            Timber.e(it)
        }))

    }

    override fun onResume() {
        super.onResume()
        interactor.setIsCustom(true)
        interactor.transferPreferences
        // Loads with false on every resume, before the timer starts; timer ticks load with true.
        interactor.getShoeboxesWithPartitions(false)
        startRefreshTimer()
    }

    override fun onPause() {
        super.onPause()
        stopRefreshTimer()
    }

    /** Countdown to refresh the shoeboxesWithPartitions */
    private fun startRefreshTimer() {
        if (refreshTimer != null) {  // -------------------------> Guard
            Timber.w("startRefreshTimer():  Timer is already running")
            return
        }

        // One-shot five-second delay on the io scheduler, with results delivered on the main
        // thread so the interactor is called there.
        refreshTimer = Observable.timer(5, TimeUnit.SECONDS, Schedulers.io())
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    interactor.getShoeboxesWithPartitions(true)
                },
                        {
                            Timber.e(it, "startRefreshTimer.onError():  Exception")
                        },
                        {
                            // On completion the timer restarts itself: stop clears the field so
                            // start's guard passes, which gives a refresh every five seconds until
                            // stopRefreshTimer runs.
                            if (refreshTimer != null) {
                                stopRefreshTimer()
                                startRefreshTimer()
                            }
                        })
    }

    private fun stopRefreshTimer() {
        if (refreshTimer == null) { // -------------------------> Guard
            Timber.d("stopRefreshTimer():  Timer is not running")
            return
        }

        refreshTimer?.let {
            it.unsubscribe()
            refreshTimer = null
        }
    }

    private fun switchToFragment(fragNum: Int) {
        // 1 goes back, 3 shows DestinationFragment sliding in from the right, and any other value
        // shows CustomMainPreferencesFragment sliding in from the left.
        when (fragNum) {
            1 -> {
                onBackPressed()
            }
            else -> {
                var fragment: Fragment? = null
                when (fragNum) {
                    3 -> fragment = DestinationFragment.newInstance()
                    else -> fragment = CustomMainPreferencesFragment.newInstance()
                }

                val fragmentTransaction = supportFragmentManager.beginTransaction()
                if (fragNum == 3) {
                    fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                } else {
                    fragmentTransaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_left)
                }

                fragmentTransaction.add(R.id.container, fragment!!).apply {
                    // Value 2 is added without a back-stack entry, so pressing back does not
                    // remove it.
                    if (fragNum != 2)
                        fragmentTransaction.addToBackStack(fragment.toString())
                }.commit()
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // After a cancel in custom-folder mode, finishAffinity also closes the activities beneath
        // this one in the task.
        if (isCustomFolder && isCancel) {
            finishAffinity()
        }
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    override fun onDestroy() {
        // The "CTP" entry of the "transfer" preferences is cleared only while
        // NewOffloadPhotosService is not running.
        if (!isServiceRunning(this, NewOffloadPhotosService::class.java)) {
            getSharedPreferences("transfer", Context.MODE_PRIVATE).edit().putString("CTP", null).apply()
        }

        compositeDisposable.dispose()
        interactor.onDestroy()
        // Pushes null to the shared onUpdateItems stream once this screen's subscriptions are
        // gone.
        LocalDataSource.getInstance().onUpdateItems.onNext(null)

        stopRefreshTimer()

        super.onDestroy()
    }
}
