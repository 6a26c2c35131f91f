/*
 * Shows the six transfer switches and the default destination, and turns taps into calls on the
 * shared TransferSettingsInteractor. Views are looked up once in onCreateView. Taps only ask the
 * interactor to change a setting; the switch icons change when its transferPreferences stream
 * emits. On resume the fragment asks the interactor to load preferences and subscribes to that
 * stream and to defaultShoebox. On pause those subscriptions are dropped, so the page follows the
 * interactor only while it is visible.
 */
package com.ixtevio.ui.main_menu.transferpreferences.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ixtevio.sample.R;
import com.ixtevio.ui.main_menu.transferpreferences.TransferSettingsInteractor;
import com.ixtevio.ui.main_menu.transferpreferences.model.ShoeboxItem;
import com.ixtevio.ui.main_menu.transferpreferences.model.TransferPreferences;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import timber.log.Timber;

/**
 * Main page of TransferSettingsActivity: the saved transfer preferences (automatic transfer on or
 * off, skip previously transferred, photos, videos, others, cellular data) and the default
 * destination, which opens DestinationFragment. Changes go through TransferSettingsInteractor.
 */
public class MainPreferencesFragment extends Fragment {

    /**
     * Holds the two stream subscriptions made in onResume; it is cleared, not disposed, in
     * onPause, so it can be reused on the next resume.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private TransferSettingsInteractor interactor;
    private ImageView swOnOff, swSkipPrevious, swOffloadPhotos, swOffloadVideos, swOffloadOthers, swUseCellular;
    private View vDefaultShoebox, vAttachUSBStorage;

    public static MainPreferencesFragment newInstance() {
        return new MainPreferencesFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_preferences, container, false);
        interactor = TransferSettingsInteractor.getInstance();
        swOnOff = view.findViewById(R.id.iv_sw_on_off);
        swSkipPrevious = view.findViewById(R.id.iv_sw_on_off_skip_previous);
        swOffloadPhotos = view.findViewById(R.id.iv_sw_offload_photos);
        swOffloadVideos = view.findViewById(R.id.iv_sw_offload_videos);
        swOffloadOthers = view.findViewById(R.id.iv_sw_offload_others);
        swUseCellular = view.findViewById(R.id.iv_sw_use_cellular);
        vDefaultShoebox = view.findViewById(R.id.default_shoebox);
        vAttachUSBStorage = view.findViewById(R.id.attach_usb_storage);
        // Each tap calls a setter that takes no argument; the interactor decides the new value,
        // and the icons follow only its next emission.
        view.findViewById(R.id.ll_on_off).setOnClickListener(v -> interactor.setON());
        view.findViewById(R.id.iv_sw_on_off_skip_previous).setOnClickListener(v -> interactor.setSkipPrevious());
        view.findViewById(R.id.ll_offload_photos).setOnClickListener(v -> interactor.setOffloadPhotos());
        view.findViewById(R.id.ll_offload_videos).setOnClickListener(v -> interactor.setOffloadVideos());
        view.findViewById(R.id.ll_offload_others).setOnClickListener(v -> interactor.setOffloadOthers());
        view.findViewById(R.id.ll_use_cellular).setOnClickListener(v -> interactor.setCelluarData());
        // The destination row emits SWITCH_TO_DESTINATION on the interactor's switchToFragment
        // stream instead of switching fragments here.
        view.findViewById(R.id.ll_destination).setOnClickListener(v -> interactor.switchToFragment.onNext(TransferSettingsInteractor.SWITCH_TO_DESTINATION));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning to this page marks the settings as not custom before the preferences are
        // requested.
        interactor.setIsCustom(false);
        interactor.getTransferPreferences();
        // Results are handled on the main thread because they set view images; errors are only
        // logged, leaving the last shown state on screen.
        disposables.add(interactor.transferPreferences
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showPreferences, e -> Timber.e(e, "onResume.transferPreferences():  Exception")));
        disposables.add(interactor.defaultShoebox
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showDefaultShoebox, e -> Timber.e(e, "onResume.defaultShoebox():  Exception")));
    }

    @Override
    public void onPause() {
        disposables.clear();
        super.onPause();
    }

    /**
     * Each switch shows the on or off icon for its matching preference flag.
     */
    private void showPreferences(TransferPreferences tp) {
        swOnOff.setImageResource(switchIcon(tp.isOn()));
        swSkipPrevious.setImageResource(switchIcon(tp.isSkipPreviouslyTransfered()));
        swOffloadPhotos.setImageResource(switchIcon(tp.isOffloadPhotos()));
        swOffloadVideos.setImageResource(switchIcon(tp.isOffloadVideos()));
        swOffloadOthers.setImageResource(switchIcon(tp.isOffloadOthers()));
        swUseCellular.setImageResource(switchIcon(tp.isUseCellularData()));
    }

    /** Shows the default device, or the prompt to attach USB storage when there is none. */
    private void showDefaultShoebox(ShoeboxItem shoebox) {
        // A device with no title counts as none, the same as null.
        boolean none = shoebox == null || shoebox.getTitle() == null;
        vDefaultShoebox.setVisibility(none ? View.GONE : View.VISIBLE);
        vAttachUSBStorage.setVisibility(none ? View.VISIBLE : View.GONE);
    }

    private static int switchIcon(boolean on) {
        return on ? R.drawable.ic_switch_on : R.drawable.ic_switch_off;
    }
}
