/*
 * Collects the device password on one setup step and hands it to the shared DeviceSetupViewModel
 * once checkPassword accepts it. The button's click handler drives authDevice, while failures come
 * back through the view model's onError LiveData, which onViewCreated observes and onError turns
 * into a dialog. Confirming that dialog posts null to onError, which marks the error as handled.
 */
package com.ixtevio.ui.setup_new_device

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import com.ixtevio.sample.R
import com.ixtevio.utils.checkPassword
import org.koin.android.viewmodel.ext.android.sharedViewModel
import timber.log.Timber

class AuthDeviceFragment : Fragment() {
    /**
     * sharedViewModel scopes the view model to the host activity, so the other setup fragments
     * work on the same instance and state.
     */
    private val viewModel: DeviceSetupViewModel by sharedViewModel()

    private var alertDialog: AlertDialog? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        Timber.d("Creating view: %s", javaClass.simpleName)

        val view = inflater.inflate(R.layout.fragment_setup_device_auth, container, false)

        view.findViewById<AppCompatButton>(R.id.next).setOnClickListener {
            val pass = view.findViewById<TextInputEditText>(R.id.pass).text.toString()
            // authDevice is called only when checkPassword returns true for the entered text.
            if (checkPassword(pass, requireContext())) {
                viewModel.authDevice(pass)
            }
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observed once per view and tied to viewLifecycleOwner, so resuming neither adds an
        // observer nor delivers the pending error again; the observer goes with the view.
        viewModel.onError.observe(viewLifecycleOwner) { message -> onError(message) }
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
        // Null is the value that means no pending error, including the null posted from this
        // dialog's own button, so nothing is shown for it.
        if (error != null) {
            Timber.d("onError():  Received error:  %s", error)

            // The error text is parsed as HTML in compact mode, so markup in the message is
            // rendered rather than shown literally.
            alertDialog = AlertDialog.Builder(requireContext())
                    .setTitle(R.string.password_problem)
                    .setMessage(HtmlCompat.fromHtml(error, HtmlCompat.FROM_HTML_MODE_COMPACT))
                    .setPositiveButton(R.string.ok_label) { _, _ ->
                        viewModel.onError.postValue(null)
                    }.show()
        }
    }
}
