/*
 * Holds transfer-settings state as a process-wide singleton. Preferences are stored in
 * SharedPreferences as Gson JSON under a general key or a custom key chosen by isCustom, and are
 * pushed to subscribers through BehaviorSubjects. Each toggle reads the subject's current value,
 * flips one flag and saves it, so getTransferPreferences must have emitted first.
 * getShoeboxesWithPartitions builds the storage-device shoeboxes, fills in their non-SD-card
 * partitions from a cache or the server, publishes them and then picks a default destination. init
 * must run before loading or saving.
 */
package com.ixtevio.ui.main_menu.transferpreferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.ixtevio.kwiltkit.datasources.PartitionsHolder;
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSource;
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSync;
import com.ixtevio.kwiltkit.domain.ShoeboxData;
import com.ixtevio.kwiltkit.domain.ShoeboxGetResponse;
import com.ixtevio.kwiltkit.domain.ShoeboxUSBDevice;
import com.ixtevio.kwiltkit.domain.TransferMediaService;
import com.ixtevio.kwiltkit.mediasources.MediaSource;
import com.ixtevio.kwiltkit.mediasources.MediaSourceProduct;
import com.ixtevio.kwiltkit.mediasources.MediaSourceState;
import com.ixtevio.ui.main_menu.transferpreferences.model.PartitionItem;
import com.ixtevio.ui.main_menu.transferpreferences.model.ShoeboxItem;
import com.ixtevio.ui.main_menu.transferpreferences.model.TransferPreferences;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Observable;

import timber.log.Timber;

public class TransferSettingsInteractor {
    private static final String TAG = TransferSettingsInteractor.class.getSimpleName();

    /**
     * These screen ids are pushed through switchToFragment, which starts on SWITCH_TO_MAIN.
     */
    public static final int SWITCH_TO_DONE = 1;
    public static final int SWITCH_TO_MAIN = 2;
    public static final int SWITCH_TO_DESTINATION = 3;

    /**
     * This field is static and shared by every instance. It stays null until init runs and is
     * cleared again by onDestroy; while it is null, getTransferPreferences emits nothing.
     */
    private static SharedPreferences prefs;
    private static TransferSettingsInteractor interactor;
    /**
     * Selects the storage key, "CTP" when true and "TP" otherwise. Set it before calling
     * getTransferPreferences so the matching record is loaded.
     */
    private boolean isCustom = false;

    /**
     * Because these are BehaviorSubjects, each new subscriber immediately receives the latest
     * value.
     */
    public BehaviorSubject<Integer> switchToFragment = BehaviorSubject.createDefault(SWITCH_TO_MAIN);
    public BehaviorSubject<TransferPreferences> transferPreferences = BehaviorSubject.create();

    /**
     * Starts as an empty list so subscribers get a value before the first load.
     * getShoeboxesWithPartitions replaces the whole list.
     */
    public BehaviorSubject<List<ShoeboxItem>> shoeboxesWithPartitions = BehaviorSubject.createDefault(new ArrayList<>());
    public BehaviorSubject<ShoeboxItem> defaultShoebox = BehaviorSubject.createDefault(new ShoeboxItem());

    private TransferSettingsInteractor() {
    }

    public void setIsCustom(boolean status) {
        isCustom = status;
    }

    public static void init(Context context) {
        prefs = context.getSharedPreferences("transfer", Context.MODE_PRIVATE);
    }

    /**
     * Created on the first call and reused after that. Once onDestroy clears it, the next call
     * builds a fresh instance with isCustom false and new subjects.
     */
    public static TransferSettingsInteractor getInstance() {
        if (interactor == null)
            interactor = new TransferSettingsInteractor();
        return interactor;
    }

    public void getTransferPreferences() {
        if (prefs != null) {
            String prefsData = prefs.getString(isCustom ? "CTP" : "TP", null);
            if (prefsData == null) {
                if(isCustom) {
                    // custom preferences fall back to the general ones
                    String defPrefs = prefs.getString("TP", null);
                    // When neither "CTP" nor "TP" exists, a default TransferPreferences is
                    // emitted. A copy taken from "TP" is only written under "CTP" once a setter
                    // saves it.
                    if(defPrefs == null)
                        transferPreferences.onNext(new TransferPreferences());
                    else {
                        TransferPreferences defTransferPreferences = new Gson().fromJson(defPrefs, TransferPreferences.class);
                        transferPreferences.onNext(defTransferPreferences);
                    }
                }else
                    transferPreferences.onNext(new TransferPreferences());
            }
            else {
                TransferPreferences tp = new Gson().fromJson(prefsData, TransferPreferences.class);
                transferPreferences.onNext(tp);
            }
        }
    }

    private void saveTransferPreferences(TransferPreferences tp) {
        String data = new Gson().toJson(tp);
        // apply writes asynchronously. The new value is emitted right away without waiting for the
        // write to finish.
        prefs.edit().putString(isCustom ? "CTP" : "TP", data).apply();
        transferPreferences.onNext(tp);
    }

    public void setON() {
        // getValue returns the last emitted object, which is changed in place and then re-emitted,
        // so subscribers get the same instance again. The value is null until
        // getTransferPreferences has emitted.
        TransferPreferences tp = transferPreferences.getValue();
        tp.setOn(!tp.isOn());
        saveTransferPreferences(tp);
    }

    public void setSkipPrevious() {
        TransferPreferences tp = transferPreferences.getValue();
        tp.setSkipPreviouslyTransfered(!tp.isSkipPreviouslyTransfered());
        saveTransferPreferences(tp);
    }

    public void setOffloadPhotos() {
        TransferPreferences tp = transferPreferences.getValue();
        tp.setOffloadPhotos(!tp.isOffloadPhotos());

        saveTransferPreferences(tp);
    }

    public void setOffloadVideos() {
        TransferPreferences tp = transferPreferences.getValue();
        tp.setOffloadVideos(!tp.isOffloadVideos());

        saveTransferPreferences(tp);
    }

    public void setOffloadOthers() {
        TransferPreferences tp = transferPreferences.getValue();
        tp.setOffloadOthers(!tp.isOffloadOthers());

        saveTransferPreferences(tp);
    }

    public void setCelluarData() {
        TransferPreferences tp = transferPreferences.getValue();
        tp.setUseCellularData(!tp.isUseCellularData());

        saveTransferPreferences(tp);
    }

    public void setNameShoeBox() {

    }


    /**
     * The account holder is stored as the destination shoebox. Together with uploadDir, it is what
     * getDefaultShoebox matches against.
     */
    public void setShoebox(String accountHolder, String uploadDir, String shoeboxName) {
        TransferPreferences tp = transferPreferences.getValue();
        tp.setDestinationShoebox(accountHolder);
        tp.setUploadDir(uploadDir);
        tp.setNameShoeBox(shoeboxName);
        saveTransferPreferences(tp);

        if (shoeboxesWithPartitions.hasValue())
            getDefaultShoebox(shoeboxesWithPartitions.getValue());
    }

    private Observable<ShoeboxGetResponse> getDrives(MediaSource ms, boolean needNewData) {
        // Cached data is reused only when fresh data is not requested and the cache already has an
        // entry for this media source id.
        if (!needNewData && PartitionsHolder.getInstance().contains(ms.getId())) {
            return PartitionsHolder.getInstance().getCachedData(ms.getId());
        } else {
            TransferMediaService transferMediaService = new TransferMediaService();
            return transferMediaService.getListDriveShoebox(ms.getSession())
                    .doOnNext(serverData -> {
                        // Each server response is cached, so a later call with needNewData false
                        // can skip the network.
                        PartitionsHolder.getInstance().updateCache(ms.getId(), serverData);
                    });
        }
    }

    public void getShoeboxesWithPartitions(boolean needNewData) {
        getShoeboxes()
                .flatMapIterable(shoeboxLists -> shoeboxLists)
                .doOnNext(shoeboxItem -> {
                    // Offline or sessionless shoeboxes are not queried. They still reach toList,
                    // so they appear in the published list.
                    if (shoeboxItem.getMediaSource().getState() == MediaSourceState.Offline
                            || shoeboxItem.getMediaSource().getSession() == null)
                        return;
                    shoeboxItem.getPartitions().clear();

                    // Partitions are appended to the item inside this inner subscription. Errors
                    // are only logged, which leaves the item with whatever partitions were added
                    // before the failure.
                    getDrives(shoeboxItem.getMediaSource(), needNewData)
                            .subscribe(
                                    shoeboxGetResponse -> {

                                        if (shoeboxGetResponse == null)
                                        {
                                            Timber.w("getShoeboxesWithPartitions.getShoeboxes.getDrives():  shoeboxGetResponse is null");
                                            return;
                                        }

                                        try {
                                            if (shoeboxGetResponse.isSuccess() &&
                                                    shoeboxGetResponse.getData() != null &&
                                                    shoeboxGetResponse.getData().size() > 0) {
                                                for (ShoeboxUSBDevice shoeboxUSBDevice : shoeboxGetResponse.getData()) {
                                                    for (ShoeboxUSBDevice.Partition partition : shoeboxUSBDevice.getPartitions()) {
                                                        // SD-card partitions are skipped, so only drive
                                                        // partitions are offered as destinations.
                                                        if (partition.isSdCard())
                                                            continue;

                                                        PartitionItem driveShoebox = new PartitionItem();
                                                        driveShoebox.setName("Drive");

                                                        driveShoebox.setItemType(ShoeboxData.ItemType.Drive);

                                                        long totalSize = partition.getBytesTotal() + 0;
                                                        long availableSize = partition.getBytesFree() + 0;

                                                        String name = partition.getFileSystemLabel();

                                                        // The name falls back from file-system label to
                                                        // partition label, vendor, product and finally
                                                        // "UNTITLED". For example, with an empty file-system
                                                        // label, a null partition label and vendor "Acme",
                                                        // the name becomes "Acme".
                                                        if (name == null || name.isEmpty())
                                                            name = partition.getParitionLabel();

                                                        String uploadDir = partition.getCustomUploadDir();

                                                        if (name == null || name.isEmpty())
                                                            name = shoeboxUSBDevice.getVendor();

                                                        if (name == null || name.isEmpty())
                                                            name = shoeboxUSBDevice.getProduct();

                                                        if (name == null || name.isEmpty())
                                                            name = "UNTITLED";

                                                        driveShoebox.setName(name);
                                                        driveShoebox.setType(shoeboxUSBDevice.getVendor());
                                                        driveShoebox.setTotalVolumes(totalSize);
                                                        // Used space is total minus free. For example, total
                                                        // 64000 bytes with 16000 free gives 48000.
                                                        driveShoebox.setUsageVolumes(totalSize - availableSize);
                                                        driveShoebox.setParentName(shoeboxItem.getTitle());
                                                        driveShoebox.setUploadDir(uploadDir);
                                                        driveShoebox.setParentAccountHolder(shoeboxItem.getMediaSource().getAccountHolder());

                                                        shoeboxItem.getPartitions().add(driveShoebox);
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                            Timber.e(e, "getShoeboxesWithPartitions.getShoeboxes.getDrives:  Exception");
                                        }
                                    },
                                    throwable -> {
                                        Timber.e(throwable, "getShoeboxesWithPartitions.getShoeboxes():  Exception");
                                    });
                })
                .toList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> {
                    // The list is published before the default is chosen, so defaultShoebox always
                    // corresponds to the current list.
                    shoeboxesWithPartitions.onNext(data);
                    getDefaultShoebox(data);
                }, throwable -> {
                    Timber.e(throwable, "getShoeboxesWithPartitions.getShoeboxes.subscribe():  Error");
                });
    }

    /**
     * Three passes: first a partition whose upload dir matches on the saved account holder's
     * shoebox, then a matching upload dir on any shoebox, and, only when no destination is saved,
     * the first shoebox with partitions. If a destination is saved but nothing matches, nothing is
     * emitted and defaultShoebox keeps its previous value.
     */
    private void getDefaultShoebox(List<ShoeboxItem> shoeboxData) {
        if (transferPreferences.hasValue()) {
            TransferPreferences tp = transferPreferences.getValue();

            // Both the upload dir and the destination must be saved before matching is attempted.
            // Otherwise the fallback in the else branch is used.
            if (tp.getUploadDir() != null && tp.getDestinationShoebox() != null) {
                for (ShoeboxItem item : shoeboxData) {
                    if (item.getMediaSource().getAccountHolder().equals(tp.getDestinationShoebox())) {
                        if (!item.getPartitions().isEmpty()) {
                            for (PartitionItem partItem : item.getPartitions()) {
                                if (tp.getUploadDir().equals(partItem.getUploadDir())) {
                                    // Emits a copy narrowed to the matched partition rather than
                                    // the shoebox with all its partitions.
                                    ShoeboxItem thisItem = item.getCopyWithOnePartition(partItem);
                                    defaultShoebox.onNext(thisItem);
                                    return;
                                }
                            }
                        }
                    }
                }

                // The second pass ignores the account holder. For example, a saved upload dir
                // found on another shoebox's partition is still selected.
                for (ShoeboxItem item : shoeboxData) {
                    if (!item.getPartitions().isEmpty()) {
                        for (PartitionItem partItem : item.getPartitions()) {
                            if (tp.getUploadDir().equals(partItem.getUploadDir())) {
                                ShoeboxItem thisItem = item.getCopyWithOnePartition(partItem);
                                defaultShoebox.onNext(thisItem);
                                return;
                            }
                        }

                    }
                }
            }else
            {
                // no saved destination: take the first shoebox that has partitions
                for (ShoeboxItem item : shoeboxData) {
                    if (item.getPartitions().isEmpty()) {
                        continue;
                    }
                    // Unlike the matched cases, this emits the shoebox with all of its partitions.
                    defaultShoebox.onNext(item);
                    return;
                }
            }
        }

    }

    private io.reactivex.Observable<List<ShoeboxItem>> getShoeboxes() {

        RemoteDataSync rdp = RemoteDataSync.getInstance();
        // fromCallable defers the build until subscription, so every subscription reads the
        // current storage-device ids.
        io.reactivex.Observable<List<ShoeboxItem>> obs = io.reactivex.Observable.fromCallable(() -> {
            return generateItemsForType(rdp.getStorageDevice(), MediaSourceProduct.MediaSourceProductType.StorageDevice);
        });

        return obs;
    }

    /**
     * Pairs each product of the given type with every media source whose class name matches it. A
     * source is added once per matching product, and null product entries, null ids and unknown
     * ids are skipped.
     */
    private ArrayList<ShoeboxItem> generateItemsForType(ArrayList<Long> mediaSourceIds, MediaSourceProduct.MediaSourceProductType msType) {
        RemoteDataSource rds = RemoteDataSource.getInstance();

        ArrayList<ShoeboxItem> shoeboxItems = new ArrayList();

        List<MediaSourceProduct> products = MediaSourceProduct.getAllByType(msType);

        for (MediaSourceProduct msp : products) {
            if (msp == null)
                continue;

            for (Long mediaSourceId : mediaSourceIds) {
                if (mediaSourceId == null)
                    continue;

                MediaSource ms = rds.getMediaSourceById(mediaSourceId);
                if (ms == null)
                    continue;

                if (ms.getClassName().equals(msp.getClassName()))
                    shoeboxItems.add(new ShoeboxItem(ms.getFriendlyName(), ms.getAccountHolder(), 0, msp, ms));
            }
        }

        // bound shoeboxes first, then by title
        Collections.sort(shoeboxItems, (a, b) -> {
            if (a.isBound() == b.isBound())
                return a.getTitle().compareToIgnoreCase(b.getTitle());

            return a.isBound() ? -1 : 1;
        });

        return shoeboxItems;
    }

    public void onDestroy() {
        // After this, getInstance builds a fresh instance and init must run again before
        // preferences can be read or saved. Subscribers to the old subjects receive nothing
        // further.
        interactor = null;
        prefs = null;
    }
}
