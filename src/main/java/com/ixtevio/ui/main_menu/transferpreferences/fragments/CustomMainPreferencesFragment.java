/*
 * Fragment that edits custom transfer preferences (photo, video, other-file, cellular and
 * skip-previous switches plus a destination list) and starts a transfer when Done is pressed.
 * onCreate reads optional custom-folder extras from the host activity's intent, onCreateView binds
 * views and builds the destination list and folder breadcrumb, and onResume subscribes to three
 * streams of the shared TransferSettingsInteractor that redraw the switches, the shoebox/partition
 * list and the default-shoebox area. onPause disposes those subscriptions, so they exist only
 * while the fragment is resumed. Clicks send changes back through the interactor, and Done
 * validates the cached preferences against the pending items before transfer() starts
 * NewOffloadPhotosService and opens TransferPhotoActivity.
 */
package com.ixtevio.ui.main_menu.transferpreferences.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.ixtevio.kwiltkit.Helper.DataManager;
import com.ixtevio.kwiltkit.connectivity.ConnectivityChecker;
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSource;
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSync;
import com.ixtevio.kwiltkit.domain.PhotoStreamResourceProvider;
import com.ixtevio.kwiltkit.domain.ShoeboxFileData;
import com.ixtevio.kwiltkit.domain.TransferAnalytics;
import com.ixtevio.kwiltkit.domain.TransferAnalyticsService;
import com.ixtevio.kwiltkit.index.IndexItem;
import com.ixtevio.kwiltkit.mediasources.MediaSource;
import com.ixtevio.kwiltkit.session.SessionManager;
import com.ixtevio.sample.R;
import com.ixtevio.services.NewOffloadPhotosService;
import com.ixtevio.ui.custom_view.CustomLinearLayoutManager;
import com.ixtevio.ui.custom_view.FolderSelectView;
import com.ixtevio.ui.main_menu.transferpreferences.CustomTransferSettingsActivity;
import com.ixtevio.ui.main_menu.transferpreferences.TransferSettingsInteractor;
import com.ixtevio.ui.main_menu.transferpreferences.model.PartitionItem;
import com.ixtevio.ui.main_menu.transferpreferences.model.ShoeboxItem;
import com.ixtevio.ui.main_menu.transferpreferences.model.TransferPreferences;
import com.ixtevio.ui.transfer.TransferPhotoActivity;
import com.ixtevio.utils.KwiltUtilsKt;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Reads all preference state from TransferSettingsInteractor and writes changes back through it,
 * so this class keeps only a cached copy of the latest preferences plus the intent-supplied folder
 * details.
 */
public class CustomMainPreferencesFragment extends Fragment {
    @BindView(R.id.iv_sw_offload_photos)
    ImageView swOffloadPhotos;
    @BindView(R.id.iv_sw_offload_videos)
    ImageView swOffloadVideos;
    @BindView(R.id.iv_sw_offload_others)
    ImageView swOffloadOthers;
    @BindView(R.id.iv_sw_use_cellular)
    ImageView swUseCellular;

    @BindView(R.id.iv_sw_on_off_skip_previous)
    ImageView swSkipPrevious;

    @BindView(R.id.attach_usb_storage)
    View vAttachUSBStorage;

    @BindView(R.id.default_shoebox)
    View vDefaultShoebox;

    @BindView(R.id.rv_groups)
    RecyclerView groups;

    @BindView(R.id.ll_destination)
    View vDestination;
    @BindView(R.id.layout_folder)
    LinearLayout layoutFolder;
    @BindView(R.id.edit_folder)
    TextView editFolder;

    @BindView(R.id.ll_offload_others)
    View offloadOthers;
    @BindView(R.id.ll_offload_others_separator)
    View offloadOthersSeparator;

    /**
     * Holds a flat list in which each shoebox header is followed by its partitions; transfer()
     * also falls back to its selected partition when the preferences have no destination.
     */
    private DestinationAdapter adapter = new DestinationAdapter();

    private Disposable prefsDisposable;
    private Disposable defaultShoeboxDisposable;
    /**
     * True only while the preferences subscription redraws the switch images; the switch click
     * handlers ignore clicks while it is set. It is set and cleared inside one main-thread
     * callback.
     */
    private boolean setting = false;
    /**
     * Taken from the "custom_folder" intent extra. When true, the string fields below are filled
     * from the intent, the destination list is hidden and a breadcrumb of the chosen folder is
     * shown instead.
     */
    private boolean isCustomFolder = false;
    private String nameShoeBox = "";
    private String namePartition = "";
    private String rootFolderName = "";
    private String pathFolder = "";
    private String destinationShoebox = "";
    private String uploadDir = "";
    private boolean isShareItems = false;

    /**
     * Latest value emitted by interactor.transferPreferences; stays null until the first emission
     * after onResume, and the Done path reads it.
     */
    private TransferPreferences transferPreferences = null;
    private Disposable shoeboxDisposable;
    private TransferSettingsInteractor interactor;

    public static CustomMainPreferencesFragment newInstance() {
        return new CustomMainPreferencesFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @
            Nullable Bundle savedInstanceState) {
        // ButterKnife.bind must run before any @BindView field is used, including inside
        // handleViewFolderSelected below.
        View view = inflater.inflate(R.layout.fragment_custom_main_preferences, container, false);
        ButterKnife.bind(this, view);
        CustomTransferSettingsActivity activity = (CustomTransferSettingsActivity) getActivity();
        Button btnDone = view.findViewById(R.id.btn_done);
        // The Done button is shown only when the host activity asks for it; the layout decides its
        // state otherwise.
        if (activity != null && activity.getShowDone()) {
            btnDone.setVisibility(View.VISIBLE);
        }
        CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(getContext());
        // Scrolling is turned off on the list's layout manager.
        layoutManager.setScrollEnabled(false);
        groups.setLayoutManager(layoutManager);
        groups.setAdapter(adapter);
        // The lambda reads the interactor field at click time, so it works even though interactor
        // is only assigned later in onResume.
        adapter.setOnItemClickedListener(item -> {
            interactor.setShoebox(item.getParentAccountHolder(), item.getUploadDir(), item
                    .getParentName());
        });
        handleViewFolderSelected();
        return view;
    }

    /**
     * Builds a breadcrumb of FolderSelectView items: shoebox, partition, root folder, then one
     * view for each non-empty segment of pathFolder. The last flag marks the final crumb. The root
     * is last only when pathFolder is "/".
     */
    private void handleViewFolderSelected() {
        if (isCustomFolder) {
            vDestination.setVisibility(View.GONE);
            layoutFolder.setVisibility(View.VISIBLE);
            editFolder.setVisibility(View.VISIBLE);
            editFolder.setOnClickListener(v-> {
                getActivity().onBackPressed();
            });
            FolderSelectView folderSelectView = new FolderSelectView(getContext(), ShoeboxFileData
                    .Type.SHOEBOX, nameShoeBox, false);
            layoutFolder.addView(folderSelectView);
            FolderSelectView folderSelectPartition = new FolderSelectView(getContext(),
                    ShoeboxFileData.Type.PARTITION, namePartition, false);
            layoutFolder.addView(folderSelectPartition);
            // Example: "/a/b" splits into ["", "a", "b"], length 3. The leading empty string still
            // advances count, so "b" reaches count 3 and is marked last, while "" adds no view.
            String[] paths = pathFolder.split("/");
            FolderSelectView folderSelectView2 = new FolderSelectView(getContext(), ShoeboxFileData
                    .Type.FOLDER, rootFolderName, pathFolder.equals("/") ? true : false);
            layoutFolder.addView(folderSelectView2);
            int count = 0;
            // An empty path or "/" adds no segment views, leaving the root folder as the deepest
            // crumb.
            if (!pathFolder.isEmpty() && !pathFolder.equals("/")) {
                for (String path :
                        paths) {
                    count++;
                    if (!path.isEmpty()) {
                        boolean isLast = count == paths.length;
                        FolderSelectView folderSelectView3 = new FolderSelectView(getContext(),
                                ShoeboxFileData.Type.FOLDER, path, isLast);
                        layoutFolder.addView(folderSelectView3);
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the "custom_folder" flag, the string fields keep their "" defaults and
        // isShareItems stays false.
        isCustomFolder = getActivity().getIntent().getBooleanExtra("custom_folder", false);
        if (isCustomFolder) {
            destinationShoebox = getActivity().getIntent().getStringExtra("DESTINATION_SHOEBOX");
            uploadDir = getActivity().getIntent().getStringExtra("upload_dir");
            nameShoeBox = getActivity().getIntent().getStringExtra("name_shoebox");
            namePartition = getActivity().getIntent().getStringExtra("name_partition");
            pathFolder = getActivity().getIntent().getStringExtra("path_folder");
            rootFolderName = getActivity().getIntent().getStringExtra("root_folder");
            isShareItems = getActivity().getIntent().getBooleanExtra("is_share_items",
                    false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The interactor is a shared singleton, so fetching it here reconnects to the same state
        // other fragments of the settings flow change.
        interactor = TransferSettingsInteractor.getInstance();
        interactor.setIsCustom(true);
        if (isCustomFolder) {
            // In custom-folder mode, the intent's destination overrides whatever shoebox the
            // interactor held, before the streams are subscribed.
            interactor.setShoebox(destinationShoebox, uploadDir, nameShoeBox);
        }
        if (isShareItems) {
            setOffloadOthersVisibility(View.VISIBLE);
            // For shared items, the others row is shown and setOffloadOthers (the same call the
            // row click uses) is made only while the current value is false.
            if (!interactor.transferPreferences.getValue().isOffloadOthers()) {
                interactor.setOffloadOthers();
            }
        } else {
            setOffloadOthersVisibility(View.GONE);
        }
        prefsDisposable = interactor.transferPreferences.observeOn(AndroidSchedulers.mainThread
                ())
                .subscribe(transferPreferences -> {
                    if (transferPreferences != null) {
                        setting = true;
                        this.transferPreferences = transferPreferences;
                        Gson gson = new Gson();
                        getContext().getSharedPreferences("transfer", Context.MODE_PRIVATE).edit()
                                .putString("CTP", gson
                                        .toJson(transferPreferences))
                                .apply();

                        swOffloadPhotos.setImageResource(transferPreferences.isOffloadPhotos() ?
                                R.drawable.ic_switch_on : R.drawable.ic_switch_off);
                        swOffloadVideos.setImageResource(transferPreferences.isOffloadVideos() ?
                                R.drawable.ic_switch_on : R.drawable.ic_switch_off);
                        swOffloadOthers.setImageResource(transferPreferences.isOffloadOthers() ?
                                R.drawable.ic_switch_on : R.drawable.ic_switch_off);
                        swUseCellular.setImageResource(transferPreferences
                                .isUseCellularData() ? R.drawable.ic_switch_on : R.drawable
                                .ic_switch_off);
                        // The condition is written negated, but the mapping matches the other
                        // switches: true shows the on image, false the off image.
                        swSkipPrevious.setImageResource(!transferPreferences
                                .isSkipPreviouslyTransfered() ? R.drawable
                                .ic_switch_off : R.drawable
                                .ic_switch_on);
                    }

                    // Cleared even when the emission was null, so a null value never leaves the
                    // switches unclickable.
                    setting = false;
                }, e -> Timber.e(e, "onResume.interactor.transferPrerences():  Exception"));

        shoeboxDisposable = interactor.shoeboxesWithPartitions
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(shoeboxItems -> {
                    // Flattens the shoeboxes into one list for the adapter: each shoebox, then all
                    // of its partitions, with style 1 set on both.
                    List<PhotoStreamResourceProvider> sList = new ArrayList<>();
                    // The default shoebox is read once per emission. A later change to the default
                    // re-checks partitions only when this stream emits again.
                    ShoeboxItem defaultShoebox = interactor.defaultShoebox.getValue();
                    for (ShoeboxItem shoebox : shoeboxItems) {

                        shoebox.setStyle(1);
                        sList.add(shoebox);

                        for (PartitionItem partition : shoebox.getPartitions()) {
                            partition.setStyle(1);
                        }
                        // Partitions are checked only inside the shoebox whose title matches the
                        // default's title. The match uses the upload dir of the default's first
                        // partition.
                        if (defaultShoebox.getTitle() != null
                                && defaultShoebox.getTitle().equals(shoebox.getTitle())) {
                            // Example: the default has one partition with uploadDir "X", and the
                            // matching shoebox has partitions "X" and "Y". Then "X" is checked and
                            // "Y" is unchecked, and partitions of other shoeboxes keep their
                            // flags.
                            String defaultUploadDir = defaultShoebox.getPartitions().get(0)
                                    .getUploadDir();
                            for (PartitionItem item : shoebox.getPartitions()) {
                                item.setChecked(item.getUploadDir() != null
                                        && item.getUploadDir().equals(defaultUploadDir));
                            }
                        }
                        sList.addAll(shoebox.getPartitions());
                    }

                    adapter.setGroups(sList);
                }, e -> Timber.e(e, "onResume.interactor.shoeboxesWithPartitions():  Exception"));

        defaultShoeboxDisposable = interactor.defaultShoebox
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(shoebox -> updateDefaultShoebox(shoebox)
                        , e -> Timber.e(e, "onResume.interactor.defaultShoebox():  Exception"));
    }

    /**
     * In custom-folder mode both views are left as they are, since the destination comes from the
     * intent. Otherwise a missing or untitled default shows the attach-storage prompt in place of
     * the default-shoebox view.
     */
    private void updateDefaultShoebox(ShoeboxItem shoebox) {
        if (!isCustomFolder) {
            if (shoebox == null || shoebox.getTitle() == null) {
                vDefaultShoebox.setVisibility(View.GONE);
                vAttachUSBStorage.setVisibility(View.VISIBLE);
            } else {
                vDefaultShoebox.setVisibility(View.VISIBLE);
                vAttachUSBStorage.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPause() {
        // Disposing all three subscriptions stops redraws while the fragment is paused; onResume
        // creates fresh ones each time, so every resume is paired with this cleanup.
        if (prefsDisposable != null && !prefsDisposable.isDisposed()) prefsDisposable.dispose();
        if (defaultShoeboxDisposable != null && !defaultShoeboxDisposable.isDisposed())
            defaultShoeboxDisposable.dispose();
        if (shoeboxDisposable != null && !shoeboxDisposable.isDisposed())
            shoeboxDisposable.dispose();
        super.onPause();
    }

    private void setOffloadOthersVisibility(int visibility) {
        offloadOthers.setVisibility(visibility);
        offloadOthersSeparator.setVisibility(visibility);
    }

    /**
     * The switch-image handlers skip the interactor call while setting is true. The row handlers
     * below call it without that check.
     */
    @OnClick(R.id.iv_sw_on_off_skip_previous)
    public void onSkipPreviousChanged() {
        if (!setting) {
            interactor.setSkipPrevious();
        }
    }

    @OnClick(R.id.iv_sw_offload_photos)
    public void onOffloadPhotosChanged() {
        if (!setting) {
            interactor.setOffloadPhotos();
        }
    }

    @OnClick(R.id.iv_sw_offload_videos)
    public void onOffloadVideosChanged() {
        if (!setting) {
            interactor.setOffloadVideos();
        }
    }

    @OnClick(R.id.iv_sw_offload_others)
    public void onOffloadOthersChanged() {
        if (!setting) {
            interactor.setOffloadOthers();
        }
    }

    @OnClick(R.id.iv_sw_use_cellular)
    public void onUseCellularChanged() {
        if (!setting) {
            interactor.setCelluarData();
        }
    }

    @OnClick(R.id.ll_photos)
    public void onOffloadPhotosClick() {
        interactor.setOffloadPhotos();
    }

    @OnClick(R.id.ll_videos)
    public void onOffloadVideosClick() {
        interactor.setOffloadVideos();
    }

    @OnClick(R.id.ll_offload_others)
    public void onOffloadOthersClick() {
        interactor.setOffloadOthers();
    }

    @OnClick(R.id.ll_cellular)
    public void onUseCellularClick() {
        interactor.setCelluarData();
    }

    @OnClick(R.id.ll_destination)
    public void onDestinationClick() {
        // Pushes 3 onto the interactor's switchToFragment stream.
        interactor.switchToFragment.onNext(3);
    }

    @OnClick(R.id.btn_done)
    public void onDone() {
        transferDefaultPhoto();
    }

    private void transferDefaultPhoto() {
        // Only one offload may be started from here at a time: if NewOffloadPhotosService is
        // already running, a dialog says a transfer is in progress and nothing else happens.
        if (KwiltUtilsKt.isServiceRunning(getContext(), NewOffloadPhotosService.class)) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.already_transfer_progress)
                    .setPositiveButton(R.string.done, null)
                    .setCancelable(true).show();
        } else {
            int countVideos = 0;
            int countPhotos = 0;
            int countDocOther = 0;
            // Counts the pending items by kind, skipping nulls; an item is counted as a photo
            // first, then a video, and anything else falls into others.
            for (IndexItem itemModel : DataManager.getListImagePrinter()) {
                if (itemModel == null) {
                    continue;
                } else if (itemModel.isPhoto()) {
                    countPhotos++;
                } else if (itemModel.isVideo()) {
                    countVideos++;
                } else {
                    countDocOther++;
                }
            }

            boolean hasVideos = countVideos > 0;
            boolean hasPhotos = countPhotos > 0;
            boolean hasDocOther = countDocOther > 0;

            // Checks run in this order: cellular refused on a mobile connection, then others-only
            // content with every type off, then at least one enabled type that has items.
            // Otherwise a no-items message shows the three counts.
            if (ConnectivityChecker.isConnectedMobile(getContext()) && !transferPreferences
                    .isUseCellularData()) {
                KwiltUtilsKt.showMessageDialog(
                        getString(R.string.msg_transfer_choice_cellular), getContext());
            } else if (!(transferPreferences.isOffloadPhotos() ||
                    transferPreferences.isOffloadVideos())
                    && hasDocOther &&
                    !transferPreferences.isOffloadOthers()) {
                KwiltUtilsKt.showMessageDialog(
                        getString(R.string.msg_transfer_choices_dialog),
                        getContext());
            } else if ((hasVideos && transferPreferences.isOffloadVideos()) ||
                    (hasPhotos && transferPreferences.isOffloadPhotos()) ||
                    (hasDocOther && transferPreferences.isOffloadOthers())) {
                if (transfer()) {
                    Intent intent = new Intent(getActivity(), TransferPhotoActivity.class);
                    intent.putExtra("transferPhotoMode", TransferPhotoActivity.TransferPhotoMode.TRANSFERRING);
                    intent.putExtra("is_share_items",
                            isShareItems);
                    startActivity(intent);
                    // finishAffinity closes this activity and the ones below it in the task,
                    // leaving TransferPhotoActivity in front.
                    getActivity().finishAffinity();
                } else {
                    // transfer() returns false when no destination shoebox source or upload dir
                    // could be resolved.
                    KwiltUtilsKt.showMessageDialog(
                            getString(R.string.msg_transfer_choice_destination),
                            getContext());
                }
            } else {
                KwiltUtilsKt.showMessageDialog(
                        String.format(getString(R.string
                                        .msg_transfer_choices_no_items_to_transfer),
                                countPhotos,
                                countVideos,
                                countDocOther), getContext());
            }
        }
    }

    /**
     * Resolves the destination and starts NewOffloadPhotosService; returns true once the service
     * start is requested, false without side effects otherwise.
     */
    private boolean transfer() {
        String shoebox = transferPreferences.getDestinationShoebox();
        String partition = transferPreferences.getUploadDir();

        // If either preference value is missing, both are replaced by the adapter's selected
        // partition, as long as one is selected.
        if ((shoebox == null || partition == null) && adapter.getPartitionSelected() != null) {
            shoebox = adapter.getPartitionSelected().getParentAccountHolder();
            partition = adapter.getPartitionSelected().getUploadDir();
        }

        RemoteDataSync remoteDataSync = RemoteDataSync.getInstance();
        MediaSource destination = null;
        // Uses the first storage device whose media source is a shoebox with the same account
        // holder as the resolved shoebox name.
        for (long sourceId : remoteDataSync.getStorageDevice()) {
            MediaSource source = RemoteDataSource.getInstance().getMediaSourceById(sourceId);
            if (source.isShoebox()
                    && source.getAccountHolder().equals(shoebox)) {
                destination = source;
                break;
            }
        }


        // Both a matching source and an upload dir are required. Otherwise nothing is sent, not
        // even analytics.
        if (destination != null && partition != null) {
            // Bit flags: 4 = others, 2 = videos, 1 = photos
            int transferTypeId = 0;
            // Example: photos and videos on give 1 | 2 = 3; all three on give 7.
            if (transferPreferences.isOffloadOthers()) {
                transferTypeId |= 4;
            }
            if (transferPreferences.isOffloadVideos()) {
                transferTypeId |= 2;
            }
            if (transferPreferences.isOffloadPhotos()) {
                transferTypeId |= 1;
            }
            // Analytics are sent only when a session account exists; the transfer itself starts
            // either way.
            if (SessionManager.getInstance().getAccount() != null) {
                TransferAnalytics analytics = new TransferAnalytics("init");
                analytics.setOffloadType(transferTypeId);
                analytics.setAutoTransfer(true);
                TransferAnalyticsService.getInstance().sendTransferAnalytics(analytics,
                        destination.getAccountHolder());
            }

            Intent serviceOffloadPhotos = new Intent(getActivity(), NewOffloadPhotosService
                    .class);
            // The service gets the upload dir, the source id and the media-type flags.
            // transferPhotoMode here is 200, unlike the enum value passed to
            // TransferPhotoActivity.
            serviceOffloadPhotos.putExtra("customUploadDir", partition);
            serviceOffloadPhotos.putExtra("isDelete", false);
            serviceOffloadPhotos.putExtra("id", destination.getId());
            serviceOffloadPhotos.putExtra("transferPhotoMode", 200);
            serviceOffloadPhotos.putExtra("transferMediaType", transferTypeId);
            serviceOffloadPhotos.putExtra("custom_transfer", true);
            serviceOffloadPhotos.putExtra("name_shoebox", nameShoeBox);

            // Folder path, root name and share flag are added only in custom-folder mode;
            // otherwise the service receives just name_shoebox, which is "" in that mode.
            if (isCustomFolder) {
                serviceOffloadPhotos.putExtra("path_folder", pathFolder);
                serviceOffloadPhotos.putExtra("root_folder", rootFolderName);
                serviceOffloadPhotos.putExtra("is_share_items",
                        isShareItems);
            }

            Bundle bundle = new Bundle();
            // The destination's session goes in a Bundle as a Serializable and is merged into the
            // intent's extras alongside the values above.
            bundle.putSerializable("session", destination.getSession());
            serviceOffloadPhotos.putExtras(bundle);

            getActivity().startService(serviceOffloadPhotos);
            return true;
        }
        return false;
    }
}
