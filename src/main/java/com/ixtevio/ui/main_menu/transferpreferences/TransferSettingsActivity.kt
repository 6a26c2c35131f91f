/*
 * Hosts the transfer-preference screens and swaps fragments into one container when the singleton
 * interactor emits a number. onCreate sets up the interactor and subscribes to its streams.
 * onResume requests preferences and partition data and starts a five-second refresh loop, and
 * onPause stops it, so polling runs only while the screen is in front. The RxJava 2 subscriptions
 * are held in compositeDisposable and the RxJava 1 timer in refreshTimer, and onDestroy releases
 * both.
 */
package com.ixtevio.ui.main_menu.transferpreferences

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.ixtevio.kwiltkit.datasources.local.LocalDataSource
import com.ixtevio.sample.R
import com.ixtevio.ui.main_menu.transferpreferences.fragments.DestinationFragment
import com.ixtevio.ui.main_menu.transferpreferences.fragments.MainPreferencesFragment
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

class TransferSettingsActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent extra key. If the extra is absent, showDone stays false because getBoolean
         * defaults to false.
         */
        const val SHOW_DONE = "TransferSettingsActivity.SHOW_DONE"
    }

    private lateinit var interactor: TransferSettingsInteractor

    /**
     * Non-null only while a refresh cycle is pending; startRefreshTimer and the timer's completion
     * handler rely on this so that two loops never run at once.
     */
    private var refreshTimer: Subscription? = null

    private var compositeDisposable = CompositeDisposable()

    var showDone = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transfer_settings)

        TransferSettingsInteractor.init(this)
        interactor = TransferSettingsInteractor.getInstance()

        intent.extras?.let {
            showDone = it.getBoolean(SHOW_DONE)
        }

        compositeDisposable.add(interactor.switchToFragment
            .subscribe(
                { fragNum -> switchToFragment(fragNum) },
                { e -> Timber.e(e) }
            ))

        // Partition lists are only logged here; the fetches themselves are started from onResume
        // and from the timer.
        compositeDisposable.add(interactor.shoeboxesWithPartitions
            .subscribe(
                { list ->
                    Timber.d(list.toString())
                },
                { e ->
                    Timber.e(e)
                }
            ))
    }

    override fun onResume() {
        super.onResume()
        interactor.getTransferPreferences()
        // The first fetch passes false, while fetches from the refresh timer pass true.
        interactor.getShoeboxesWithPartitions(false)
        startRefreshTimer()
    }

    override fun onPause() {
        super.onPause()
        stopRefreshTimer()
    }

    private fun startRefreshTimer() {
        if (refreshTimer != null) {
            Timber.w("startRefreshTimer():  Timer is already running")
            return
        }
        // Observable.timer emits once after five seconds and then completes. onNext refreshes the
        // data and onCompleted re-arms the timer, which gives a repeating poll every five seconds.
        refreshTimer = Observable.timer(5, TimeUnit.SECONDS, Schedulers.io())
            .subscribeOn(AndroidSchedulers.mainThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { interactor.getShoeboxesWithPartitions(true) },
                { t ->
                    // onError
                    Timber.e(t, "startRefreshTimer.onError():  Exception")
                },
                {
                    // the timer fires once; re-arm it so the refresh repeats
                    refreshTimer?.let {
                        // stop must come first, because startRefreshTimer returns early while
                        // refreshTimer is non-null. If onPause has already cleared refreshTimer,
                        // the let block is skipped and the loop ends.
                        stopRefreshTimer()
                        startRefreshTimer()
                    }
                }
            )
    }

    private fun stopRefreshTimer() {
        refreshTimer?.let {
            it.unsubscribe()
            refreshTimer = null
        } ?: Timber.d("stopRefreshTimer():  Timer is not running")
    }

    /**
     * fragNum 1 means back. 3 adds DestinationFragment sliding in from the right, and any other
     * value adds MainPreferencesFragment sliding in from the left. For example, 2 adds
     * MainPreferencesFragment with no back-stack entry, while 0 or 4 add it with one.
     */
    private fun switchToFragment(fragNum: Int) {
        if (fragNum == 1) {
            onBackPressed()
        } else {
            val newFrag = when(fragNum) {
                3 -> {
                    DestinationFragment.newInstance()
                }
                else -> {
                    MainPreferencesFragment.newInstance()
                }
            }

            val transaction = supportFragmentManager.beginTransaction()
            if (fragNum == 3) {
                transaction.setCustomAnimations(
                    R.anim.enter_from_right,
                    R.anim.exit_to_left,
                    R.anim.enter_from_left,
                    R.anim.exit_to_right
                )
            } else {
                transaction.setCustomAnimations(
                    R.anim.enter_from_left,
                    R.anim.exit_to_right,
                    R.anim.enter_from_right,
                    R.anim.exit_to_left
                )
            }
            // This uses add, not replace, so earlier fragments stay in the container underneath
            // the new one.
            transaction.add(R.id.container, newFrag)
            if (fragNum != 2) {
                transaction.addToBackStack(newFrag.toString())
            }
            transaction.commit()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // This runs after super, so when the back press finishes the activity, the activity leaves
        // with a slide to the right.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    override fun onDestroy() {
        compositeDisposable.dispose()
        interactor.onDestroy()
        LocalDataSource.getInstance().onUpdateItems.onNext(null)
        stopRefreshTimer()
        super.onDestroy()
    }

}
