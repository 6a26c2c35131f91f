/*
 * Lets the user pick an upload destination from a list of shoeboxes and their partitions. While
 * resumed, it subscribes to the interactor's shoeboxesWithPartitions stream and flattens each
 * emission into the adapter, with the current default partition checked. It shows a toast when no
 * shoebox or no partition exists. Tapping a partition stores it through the interactor's
 * setShoebox and leaves the screen with onBackPressed, while a swipe asks the interactor for a
 * refresh. The subscription is made in onResume and disposed in onPause.
 */
package com.ixtevio.ui.main_menu.transferpreferences.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixtevio.kwiltkit.domain.PhotoStreamResourceProvider;
import com.ixtevio.sample.R;
import com.ixtevio.ui.main_menu.transferpreferences.TransferSettingsInteractor;
import com.ixtevio.ui.main_menu.transferpreferences.model.PartitionItem;
import com.ixtevio.ui.main_menu.transferpreferences.model.ShoeboxItem;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class DestinationFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
   @BindView(R.id.srl)
    SwipeRefreshLayout refreshLayout;
   @BindView(R.id.rv_groups)
    RecyclerView groups;
    /**
     * Created with the fragment rather than in onCreateView, so the same adapter is reused when
     * the view is recreated.
     */
    private DestinationAdapter adapter = new DestinationAdapter();
    private Disposable shoeboxDisposable;
    private TransferSettingsInteractor interactor;

    public static DestinationFragment newInstance() {
        DestinationFragment fragment = new DestinationFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_destination, container, false);
        ButterKnife.bind(this, rootView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        groups.setLayoutManager(layoutManager);
        groups.setAdapter(adapter);
        // interactor is assigned only in onResume, so this listener relies on clicks arriving
        // after the fragment has resumed.
        adapter.setOnItemClickedListener(item -> {
            interactor.setShoebox(item.getParentAccountHolder(), item.getUploadDir(), item.getParentName());
            getActivity().onBackPressed();
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        interactor = TransferSettingsInteractor.getInstance();
        // Results move to the main thread before updateGroups touches the adapter and views. An
        // error only stops the spinner and ends the stream, so no more updates arrive until the
        // next onResume subscribes again.
        shoeboxDisposable = interactor.shoeboxesWithPartitions
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::updateGroups, error -> refreshLayout.setRefreshing(false));
        // The refresh listener is attached after interactor is assigned, so onRefresh finds it
        // set.
        refreshLayout.setOnRefreshListener(this);
    }

    private void updateGroups(List<ShoeboxItem> shoeboxes) {
        List<PhotoStreamResourceProvider> result = new ArrayList<>();
        ShoeboxItem defaultShoebox = interactor.defaultShoebox.getValue();
        boolean hasAnyShoebox = false, hasAnyPartition = false;
        for (ShoeboxItem shoebox : shoeboxes) {
            result.add(shoebox);
            // A shoebox counts as the default when its title equals the default's title; a null
            // default title matches no shoebox.
            boolean isDefaultShoebox = defaultShoebox.getTitle() != null && defaultShoebox.getTitle().equals(shoebox.getTitle());
            for (PartitionItem partition: shoebox.getPartitions()) {
                // A partition is checked only if it belongs to the default shoebox and its upload
                // dir equals the upload dir of the default's first partition. Every other
                // partition is unchecked, which clears checks left from earlier emissions.
                if (isDefaultShoebox && partition.getUploadDir() != null && partition.getUploadDir().equals(defaultShoebox.getPartitions().get(0).getUploadDir())) {
                    partition.setChecked(true);
                } else {
                    partition.setChecked(false);
                }
            }
            hasAnyShoebox = true;
            hasAnyPartition = shoebox.getPartitions().size() > 0 || hasAnyPartition;
            // Each shoebox is followed by its own partitions. For example, shoeboxes A(p1, p2) and
            // B() give [A, p1, p2, B], and hasAnyPartition ends true, so no toast is shown.
            result.addAll(shoebox.getPartitions());
        }
        adapter.setGroups(result);
        refreshLayout.setRefreshing(false);

        // Empty input shows the device-setup toast, and shoeboxes that have no partitions at all
        // show the attach-USB toast. Because updateGroups already runs on the main thread,
        // runOnUiThread runs the toast immediately.
        if (!hasAnyShoebox) {
            Activity activity = getActivity();
            if (activity == null) return;
            activity.runOnUiThread(this::showToastForKwiltDevice);
        } else if (!hasAnyPartition) {
            Activity activity = getActivity();
            if (activity == null) return;
            activity.runOnUiThread(this::showToastForNoUsbDeviceAttached);
        }

    }

    private void showToastForKwiltDevice() {
        final Activity activity = getActivity();
        if (activity != null) {
            Toast.makeText(activity, activity.getString(R.string.setup_kwilt_device_on_your_account), Toast.LENGTH_SHORT).show();
        }
    }

    private void showToastForNoUsbDeviceAttached() {
        final Activity activity = getActivity();
        if (activity != null) {
            Toast.makeText(activity, activity.getString(R.string.attach_usb_storage), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPause() {
        // Pairs with the subscription made in onResume, so there is at most one live subscription
        // per resume.
        if (shoeboxDisposable != null && !shoeboxDisposable.isDisposed()) {
            shoeboxDisposable.dispose();
        }
        super.onPause();
    }

    @Override
    public void onRefresh() {
        // The spinner stops only in updateGroups or in the error handler, so it stays on until the
        // subscribed stream emits or fails.
        interactor.getShoeboxesWithPartitions(true);
    }
}
