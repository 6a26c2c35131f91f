/*
 * Runs a device setup flow built on a navigation graph, with the current step held in the view
 * model's navigate LiveData. Each resume stops a bluetooth shutdown timer, registers for session
 * lifecycle events and checks the login state. A usable account makes navigate drive the
 * NavController, while a logged-out session shows a dialog that finishes the activity. Pausing
 * undoes the registration and restarts the timer. The help button is visible only on the
 * temporary-network step.
 */
package com.ixtevio.ui.setup_new_device

import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.navigation.NavController
import androidx.navigation.Navigation
import com.ixtevio.kwiltkit.domain.TransferAnalytics
import com.ixtevio.kwiltkit.domain.TransferAnalyticsService
import com.ixtevio.kwiltkit.lifecycle.LifecycleEvent
import com.ixtevio.kwiltkit.lifecycle.LifecycleEventManager
import com.ixtevio.kwiltkit.lifecycle.LifecycleListener
import com.ixtevio.kwiltkit.session.Account
import com.ixtevio.kwiltkit.session.SessionManager
import com.ixtevio.sample.R
import org.koin.android.viewmodel.ext.android.viewModelByClass
import timber.log.Timber

class SetupNewDeviceActivity : AppCompatActivity(), LifecycleListener {

    private lateinit var navController: NavController
    internal val viewModel: DeviceSetupViewModel by viewModelByClass(DeviceSetupViewModel::class)
    /**
     * A null destination falls back to beforeStartFragment, so attaching this observer moves the
     * controller to some destination.
     */
    private val navigateObserver = Observer<Int?> {
        navController.navigate(it ?: R.id.beforeStartFragment)
    }


    companion object {
        /**
         * Only the presence of this extra is checked; its value is never read.
         */
        const val ADD_EXISTING = "addExisting"
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        Timber.d("Creating view: %s, navigatevalue=%d", javaClass.simpleName, viewModel.navigate.value)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_setup_new_device)

        navController = Navigation.findNavController(this, R.id.nav_host_setup_fragment)
        // When adding an existing device, start the graph at the eth setup fragment.
        if (intent.hasExtra(ADD_EXISTING)) {
            // The start destination is changed on a newly inflated graph before it is assigned,
            // because assigning the graph is what sets the starting screen.
            val graphNavigation = navController.navInflater.inflate(R.navigation.nav_graph)
            graphNavigation.startDestination = R.id.setupDeviceEthFragment
            navController.graph = graphNavigation
        }

        viewModel.navigate.observe(this, Observer {
            updateHelp(it)
        })
        // Sets the help visibility from the current value right away, without waiting for the
        // observer.
        updateHelp(viewModel.navigate.value)

        findViewById<TextView>(R.id.cancel).setOnClickListener {
            TransferAnalyticsService.getInstance().sendTransferAnalytics(TransferAnalytics("kwilt-setup", "clicked-cancel"))
            finish()
        }
        // The safe call lets a layout without a help view skip this listener.
        findViewById<TextView>(R.id.help)?.setOnClickListener {
            TransferAnalyticsService.getInstance().sendTransferAnalytics(TransferAnalytics("kwilt-setup", "clicked-help"))
            help()
        }

    }

    private fun help() {
        // When no destination has been set, tapping help does nothing; otherwise the dialog gets
        // the current destination id.
        viewModel.navigate.value?.let {
            val dialog = HelpDialogFragment()
            dialog.show(it, supportFragmentManager)
        }
    }

    private fun updateHelp(it: Int?) {
        val visibility = if (it == R.id.joinTemporaryNetworkFragment) {
            View.VISIBLE
        } else {
            View.GONE
        }
        findViewById<TextView>(R.id.help)?.visibility = visibility
    }


    /**
     * With no account or an empty user id, login() is called and navigation waits for the Login
     * event in lifecycleEvent. If a destination is already set, no navigate observer is attached
     * here.
     */
    private fun checkLoggedIn() {
        val account: Account? = SessionManager.getInstance().account
        if (SessionManager.getInstance().isLoggedOut) {
            Timber.d("checkLoggedIn():  Detected not-logged in condition, preventing signup.")
            endLoggedOut()
        } else if (TextUtils.isEmpty(account?.userId)) {
            SessionManager.getInstance().login()
        } else {
            // Start navigating to the proper destination
            if (viewModel.navigate.value == null) {
                viewModel.navigate.observe(this, navigateObserver)
            }
        }
    }

    private fun endLoggedOut() {
        // The dialog is posted to the UI thread because this is also reached from lifecycleEvent.
        // The analytics event below is sent at once, not inside the posted block.
        runOnUiThread {
            AlertDialog.Builder(this)
                    .setTitle(getString(R.string.LOGIN_REQUIRED))
                    .setMessage(getString(R.string.LOGIN_REQUIRED_YOU_MUST_LOGIN_TO_ADD_KWILT_DEVICE))
                    .setNegativeButton(R.string.OK) { dialog: DialogInterface?, which: Int -> finish() }
                    .show()
        }
        TransferAnalyticsService.getInstance().sendTransferAnalytics(TransferAnalytics("kwilt-setup", "not-logged-in"))

    }

    override fun onResume() {
        super.onResume()
        Timber.d("onResume():  Resuming, shutting down bluetooth timer")
        viewModel.bluetoothManager.stopShutdownTimer()
        // The listener is registered before checkLoggedIn, so a Login event that follows its
        // login() call can reach lifecycleEvent.
        LifecycleEventManager.getInstance().addListener(this)
        checkLoggedIn()
    }

    override fun onPause() {
        super.onPause()
        Timber.d("onPause():  Pausing, starting up bluetooth timer")
        LifecycleEventManager.getInstance().removeListener(this)
        // The timer runs only while the activity is paused; onResume stops it again.
        viewModel.bluetoothManager.startShutdownTimer()
    }

    override fun onDestroy() {
        super.onDestroy()
        // This repeats the removal done in onPause for the destroy path.
        LifecycleEventManager.getInstance().removeListener(this)
    }

    override fun lifecycleEventCompleted(name: LifecycleEvent?) {
        Timber.d("lifecycleEventCompleted():  %s", name?.name)
    }

    override fun lifecycleEvent(name: LifecycleEvent?) {
        Timber.d("lifecycleEvent():  %s", name?.name)
        if (name != null) {
            when (name) {
                LifecycleEvent.Login -> {
                    runOnUiThread {
                        // navigateObserver is attached on the UI thread, which LiveData.observe
                        // requires.
                        viewModel.navigate.observe(this, navigateObserver)
                    }
                }
                // Session expiry, logout, missing account and failure all end the flow with the
                // login-required dialog.
                LifecycleEvent.SessionExpiry -> endLoggedOut()
                LifecycleEvent.Logout -> endLoggedOut()
                LifecycleEvent.FailedNoAccount -> endLoggedOut()
                LifecycleEvent.Failed -> endLoggedOut()
                else -> {
                    // do nothing
                }
            }
        }
    }


}
