/*
 * Lets the user pick the Wi-Fi network a device being set up should join, either from the device's
 * scanned list or by typing an SSID when the list's last entry is chosen, then passes that SSID
 * and the typed password to the view model's ssidConfigurationBehavior. The list, the selected
 * index and the busy and error state all live in the activity-scoped DeviceSetupViewModel.
 * onCreateView wires the adapter and LiveData observers, onResume subscribes to list changes and
 * onPause drops that subscription. updateVisibility alone recomputes which controls are enabled or
 * shown, and the selection, busy and list-change observers all call it.
 */
package com.ixtevio.ui.setup_new_device

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelStoreOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.ixtevio.sample.R
import com.ixtevio.ui.base.BaseFragment
import com.ixtevio.utils.DividerItemDecoration
import com.ixtevio.utils.plusAssign

import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.fragment_choose_wifi.view.*

import org.koin.android.viewmodel.ext.android.viewModelByClass
import org.koin.core.parameter.emptyParameterDefinition

import timber.log.Timber

class ChooseWifiFragment: BaseFragment()
{
    /**
     * Resolved from the hosting activity's ViewModel store rather than this fragment's, so the
     * wifi list, selection and setup behavior survive moving between setup fragments.
     */
    private val viewModel by viewModelByClass(DeviceSetupViewModel::class, null, null, { this.activity as ViewModelStoreOwner }, emptyParameterDefinition())

    /**
     * Assigned in onCreateView, which runs before onResume, so the list-change subscriber in
     * onResume can rely on it being set.
     */
    private lateinit var adapter: WifiListAdapter
    private var alertDialog: AlertDialog? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    {
        Timber.d("Creating view: %s", javaClass.simpleName)

        val v = inflater.inflate(R.layout.fragment_choose_wifi, container, false)

        adapter = WifiListAdapter(viewModel)

        v.wifi_list.layoutManager = LinearLayoutManager(context)
        v.wifi_list.adapter = adapter
        v.wifi_list.addItemDecoration(DividerItemDecoration(requireActivity()))

        v.next.setOnClickListener { onViewNextClicked() }
        // Changing the selection can switch manual entry on or off, so the visibility of the SSID
        // field must be recomputed.
        adapter.currentSelection.observe(viewLifecycleOwner, Observer { updateVisibility() })

        viewModel.ssidConfigurationBehavior?.error?.observe(viewLifecycleOwner, Observer { err ->
            Timber.d("onCreateView():  Called, err=%s", err)
            // A non-null error is a string resource id, resolved here and shown in a dialog.
            if (err != null) {
                val dialog = ChooseWifiDialogFragment()
                dialog.show(resources.getString(err), childFragmentManager)
            }
        })

        viewModel.ssidConfigurationBehavior?.busy?.observe(viewLifecycleOwner, Observer { updateVisibility() })

        return v
    }

    private fun onViewNextClicked() {
        val pNum = viewModel.kwiltDeviceWifiListSelectedIndex.get()

        // A negative index means nothing is selected, so the click does nothing.
        if (pNum >= 0) {
            var ssid: String

            if(isManualEntrySelected()) {
                val editText = view?.findViewById<TextInputEditText>(R.id.ssid)
                ssid = editText?.text.toString()
                // SSIDs are limited to 32 characters
                if (ssid.length > 32 || ssid.isEmpty()) {
                    Timber.i("onViewNextClicked():  Invalid SSID length entered: %s %d", ssid, ssid.length)
                    showAlertDialogSSIDWrongLength()
                    return
                } else {
                    Timber.d("onViewNextClicked():  SSID Manually entered: %s", ssid)
                }
            } else {
                ssid = viewModel.kwiltDeviceWifiList.get(pNum)
                Timber.d("onViewNextClicked():  SSID came from device wifi list: %s", ssid)
            }

            // Does nothing if no ssidConfigurationBehavior is set on the view model.
            viewModel.ssidConfigurationBehavior?.performSsidSelection(ssid,
                                                                      view?.findViewById<TextInputEditText>(R.id.pass)?.text.toString())
        } else {
            Timber.d("onViewNextClicked():  Negative index selected")
        }


    }

    private fun showAlertDialogSSIDWrongLength() {
        alertDialog = AlertDialog.Builder(requireContext())
            .setTitle(R.string.setup_choose_wifi_wrong_ssid_length_title)
            .setMessage(R.string.setup_choose_wifi_wrong_ssid_length)
            .setPositiveButton(R.string.btn_got_it, null)
            .show()
    }

    override fun onResume()
    {
        super.onResume()

        // Without a behavior to configure, the flow is redirected to the Ethernet setup screen.
        if(viewModel.ssidConfigurationBehavior == null) {
            viewModel.navigate.value = R.id.setupDeviceEthFragment
        }

        // The 100 ms debounce merges bursts of list updates into one redraw, and observeOn keeps
        // view access on the main thread.
        disposable += viewModel.kwiltDeviceWifiListMonitor
            .debounce(100, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                updateVisibility()
                adapter.notifyDataSetChanged()
            }

        updateVisibility()
    }

    override fun onPause()
    {
        super.onPause()

        // Each onResume adds a new subscription, so clearing here keeps them from piling up or
        // touching the view while paused.
        disposable.clear()
    }

    // The last entry of the list stands for manual SSID entry
    private fun isManualEntrySelected(): Boolean {
        // Example: with 4 entries, index 3 is manual entry. With an empty list, size - 1 is -1, so
        // an unset index of -1 also counts as manual.
        return viewModel.kwiltDeviceWifiListSelectedIndex.get() == viewModel.kwiltDeviceWifiList.size - 1
    }

    private fun updateVisibility() {
        // Treated as not busy when the behavior or its busy value is null.
        val busy = viewModel.ssidConfigurationBehavior?.busy?.value ?: false
        val disable = viewModel.kwiltDeviceWifiList.isEmpty() || busy
        val num = viewModel.kwiltDeviceWifiListSelectedIndex.get()
        val manualEntrySelected = isManualEntrySelected()

        Timber.d("updateVisibility():  busy=%b, disable=%b, num=%d, elementCount=%d, manualEntrySelected=%b", busy, disable, num, viewModel.kwiltDeviceWifiList.size, manualEntrySelected)

        view?.findViewById<ProgressBar>(R.id.progress)?.visibility = if (busy) View.VISIBLE else View.INVISIBLE
        view?.findViewById<TextInputEditText>(R.id.pass)?.isEnabled = !disable
        view?.findViewById<RecyclerView>(R.id.wifi_list)?.isEnabled = !disable
        view?.findViewById<AppCompatButton>(R.id.next)?.isEnabled = !disable
        // The manual SSID field shows only when controls are enabled and the manual entry is
        // selected. So for an empty list with index -1 it stays hidden even though
        // isManualEntrySelected returns true.
        view?.findViewById<TextInputLayout>(R.id.ssidLayout)?.visibility = if (disable || !manualEntrySelected) View.GONE else View.VISIBLE
    }
}
