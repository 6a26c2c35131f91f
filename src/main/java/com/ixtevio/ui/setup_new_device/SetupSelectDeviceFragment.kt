/*
 * Shows discovered devices in a horizontal list and lets the user go on to authorize one, using a
 * view model that Koin shares with the other setup screens. The adapter reads its rows from the
 * same view model, so this fragment only has to say when the list changed. A subscription to the
 * view model's device list monitor is made in onCreateView and disposed in onDestroyView. While it
 * lives, it hides the progress spinner and redraws the whole list on the main thread.
 */
package com.ixtevio.ui.setup_new_device

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixtevio.sample.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import org.koin.android.viewmodel.ext.android.sharedViewModel
import timber.log.Timber

class SetupSelectDeviceFragment() : Fragment() {

    /**
     * With Koin's sharedViewModel the instance belongs to the host activity, so the device list
     * and selection outlive this fragment's view.
     */
    private val viewModel: DeviceSetupViewModel by sharedViewModel()

    private lateinit var adapter: DeviceListAdapter

    /**
     * Kept so onDestroyView can dispose it, which stops later emissions from reaching a view that
     * no longer exists.
     */
    private var deviceListSubscription: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Timber.d("Creating view: %s", this::class.java.simpleName)
        val mainView = inflater.inflate(R.layout.fragment_setup_select_device, container, false)

        adapter = DeviceListAdapter(requireContext(), viewModel, mainView.findViewById<RecyclerView>(R.id.device_list))
        mainView.findViewById<RecyclerView>(R.id.device_list).layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        mainView.findViewById<RecyclerView>(R.id.device_list).setHasFixedSize(true)
        mainView.findViewById<RecyclerView>(R.id.device_list).adapter = adapter

        mainView.findViewById<AppCompatButton>(R.id.next).setOnClickListener {
            viewModel.authorizeDevice()
        }

        // The spinner is made visible only while the view model holds no devices, and the first
        // monitor emission hides it again.
        if (viewModel.deviceList.size == 0)
            mainView.findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE

        // refresh the list once discovery updates settle
        deviceListSubscription = viewModel.deviceListMonitor
                .debounce(100L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Runs only after 100 ms with no newer emission. For example, five updates 20
                    // ms apart give a single hide and a single full rebind.
                    mainView.findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                    adapter.notifyDataSetChanged()
                }

        return mainView
    }

    override fun onDestroyView() {
        // Disposed before super and set to null, so a recreated view starts with its own new
        // subscription.
        deviceListSubscription?.dispose()
        deviceListSubscription = null
        super.onDestroyView()
    }
}
