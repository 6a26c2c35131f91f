/*
 * Collects a device name and a password typed twice, checks the password pair, and passes name and
 * password to the shared setup view model. While the request is pending the form is locked and a
 * throbber shows. An error string published by the view model opens a dialog whose OK button
 * clears the error and unlocks the form.
 */
package com.ixtevio.ui.setup_new_device

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast
import android.widget.Toast.LENGTH_SHORT
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.google.android.material.textfield.TextInputEditText
import com.ixtevio.sample.R
import org.koin.android.viewmodel.ext.android.sharedViewModel
import timber.log.Timber

class SetupDeviceCredsFragment : Fragment() {
    /**
     * Koin's sharedViewModel scopes the view model to the host activity, so the other setup
     * fragments see the same instance and its error state.
     */
    private val viewModel by sharedViewModel<DeviceSetupViewModel>()
    private var alertDialog: AlertDialog? = null

    override fun onCreateView(inflator: LayoutInflater, container: ViewGroup?,
                              instance: Bundle?): View? {
        Timber.d("Creating view: %s", javaClass.simpleName)
        val view = inflator.inflate(R.layout.fragment_setup_device_creds, container, false)

        enableEntry()

        // The three fields are read at click time; only the password pair is validated, and the
        // device name is passed as typed, even when blank.
        view.findViewById<AppCompatButton>(R.id.next).setOnClickListener {
            val name = view.findViewById<TextInputEditText>(R.id.deviceName).text.toString()
            val pass = view.findViewById<TextInputEditText>(R.id.pass).text.toString()
            val confirmPass = view.findViewById<TextInputEditText>(R.id.confirmPass).text.toString()

            // The checks run in order, so an empty password wins over a mismatch: pass "" with
            // confirm "x" shows the at-least-one-character toast.
            when {
                pass.isEmpty() -> {
                    Toast.makeText(context, getString(R.string.password_must_contain_at_least_one_character), LENGTH_SHORT).show()
                }

                pass != confirmPass -> {
                    Toast.makeText(context, getString(R.string.password_do_not_match), LENGTH_SHORT).show()
                }

                else -> {
                    // The form is locked before the request so a second tap cannot send the
                    // credentials again while the first is pending.
                    disableEntry()
                    viewModel.setupDeviceCreds(name, pass)
                }
            }
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observed once per view, so resuming does not add a second observer. Null errors are
        // filtered out, so clearing the error after the dialog closes does not open a new dialog.
        viewModel.onError.observe(viewLifecycleOwner, Observer { error -> error?.let(::onError) })
    }


    override fun onPause() {
        Timber.d("onResume():  Pausing")
        super.onPause()
    }


    override fun onResume() {
        Timber.d("onResume():  Resuming")
        super.onResume()
    }


    private fun onError(error: String?) {
        if (null == error) return
        Timber.d("onError():  Received error:  %s", error)
        // The message is parsed as HTML, so the error string may carry markup. OK posts null to
        // clear the shared error, which the observer skips, and then unlocks the form for another
        // try.
        alertDialog = AlertDialog.Builder(requireContext())
                .setTitle(R.string.error)
                .setMessage(HtmlCompat.fromHtml(error, HtmlCompat.FROM_HTML_MODE_COMPACT))
                .setPositiveButton(R.string.ok_label) { _, _ ->
                    viewModel.onError.postValue(null) // reset
                    enableEntry()
                }
                .show()
    }


    /**
     * Each lookup goes through the fragment's current view, so with no view attached these calls
     * do nothing.
     */
    private fun disableEntry() {
        Timber.d("disableEntry():  Disabling entry")
        view?.findViewById<AppCompatButton>(R.id.next)?.isEnabled = false
        view?.findViewById<TextInputEditText>(R.id.deviceName)?.isEnabled = false
        view?.findViewById<TextInputEditText>(R.id.confirmPass)?.isEnabled = false
        view?.findViewById<TextInputEditText>(R.id.pass)?.isEnabled = false
        view?.findViewById<ProgressBar>(R.id.throbber)?.visibility = VISIBLE
    }


    /**
     * This reverses disableEntry; the throbber is hidden with INVISIBLE rather than GONE, so it
     * keeps its layout space.
     */
    private fun enableEntry() {
        Timber.d("enableEntry():  Enabling entry")
        view?.findViewById<AppCompatButton>(R.id.next)?.isEnabled = true
        view?.findViewById<TextInputEditText>(R.id.deviceName)?.isEnabled = true
        view?.findViewById<TextInputEditText>(R.id.confirmPass)?.isEnabled = true
        view?.findViewById<TextInputEditText>(R.id.pass)?.isEnabled = true
        view?.findViewById<ProgressBar>(R.id.throbber)?.visibility = INVISIBLE
    }
}
