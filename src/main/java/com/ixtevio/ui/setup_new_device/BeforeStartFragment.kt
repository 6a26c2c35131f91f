/*
 * Offers two ways to begin device setup: at once, or after a five-minute countdown shown in a
 * circular progress view. Both paths end in startSetup, which stops pending ticks, restores the
 * idle layout and sets the shared view model's navigate value to the setup method screen. The
 * countdown is a chain of handler posts: updateTimer shows and decrements timerValue and reposts
 * runnable while time remains, and runnable schedules startSetup once the value reaches zero.
 */
package com.ixtevio.ui.setup_new_device

import android.os.Bundle
import android.os.Handler
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.ixtevio.sample.R
import org.koin.android.viewmodel.ext.android.sharedViewModel
import timber.log.Timber

class BeforeStartFragment : Fragment() {
    private val viewModel: DeviceSetupViewModel by sharedViewModel()

    /**
     * Remaining seconds; hideTimer resets it to TIMER_INTERVAL so each new wait starts from the
     * full interval.
     */
    private var timerValue = TIMER_INTERVAL
    private val handler = Handler()

    // One countdown tick; starts the setup a second after the timer reaches zero
    private val runnable: () -> Unit = {
        updateTimer()
        if (timerValue == 0L) {
            handler.postDelayed({ startSetup() }, 1000)
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        Timber.d("Creating view: %s", javaClass.simpleName)

        val view = inflater.inflate(R.layout.fragment_before_start, container, false)

        view.findViewById<AppCompatButton>(R.id.wait_button).setOnClickListener {
            showTimer()
        }

        view.findViewById<AppCompatButton>(R.id.start_now_button).setOnClickListener {
            startSetup()
        }

        return view
    }

    override fun onDestroyView() {
        // Drops pending ticks and any scheduled startSetup, since both call requireView, which
        // throws once the view is gone.
        handler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    private fun startSetup() {
        hideTimer()
        viewModel.navigate.value = R.id.setupMethodFragment
    }

    private fun showTimer() {
        requireView().findViewById<ConstraintLayout>(R.id.circleProgressBarContainer).visibility =
            View.VISIBLE

        val waitButton = requireView().findViewById<AppCompatButton>(R.id.wait_button)
        // Disabling the button keeps a second tap from starting a parallel chain of ticks, each of
        // which would decrement the same counter.
        waitButton.isEnabled = false
        updateTimer()
    }

    private fun updateTimer() {
        val circleProgressBarViewContainer =
            requireView().findViewById<ConstraintLayout>(R.id.circleProgressBarContainer)

        circleProgressBarViewContainer?.let {
            val time = DateUtils.formatElapsedTime(timerValue)

            requireView().findViewById<TextView>(R.id.progressBarText).text = time
            // The value is shown before it is decremented: from 300 the first tick shows 05:00,
            // and the tick showing 00:01 leaves 0, stops reposting and lets runnable schedule
            // startSetup a second later.
            timerValue--

            if (timerValue > 0)
                handler.postDelayed(runnable, 1000)
        }
    }

    private fun hideTimer() {
        handler.removeCallbacksAndMessages(null)
        requireView().findViewById<ConstraintLayout>(R.id.circleProgressBarContainer).visibility =
            View.GONE

        val waitButton = requireView().findViewById<AppCompatButton>(R.id.wait_button)
        waitButton.isEnabled = true

        timerValue = TIMER_INTERVAL
    }

    companion object {
        /**
         * Countdown length in seconds, the unit formatElapsedTime expects.
         */
        private const val TIMER_INTERVAL: Long = 300
    }
}
