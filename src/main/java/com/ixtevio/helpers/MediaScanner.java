/*
 * Builds the list of local media items that are due for transfer, based on transfer preferences
 * saved as JSON. scanForNew reads those preferences on the calling thread, falling back to
 * defaults when none are stored, and returns an Observable whose callable performs the scan. The
 * scan checks the local index first and then the caller's filteredItems. It skips items that
 * TransferedHolder marks as transferred, items whose file is missing, and video or photo items
 * whose offload option is off. It returns copies of the matching items.
 */
package com.ixtevio.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.ixtevio.kwiltkit.connectivity.ConnectivityChecker;
import com.ixtevio.kwiltkit.datasources.local.LocalDataSource;
import com.ixtevio.kwiltkit.index.IndexItem;
import com.ixtevio.services.TransferedHolder;
import com.ixtevio.ui.main_menu.transferpreferences.model.TransferPreferences;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;

public class MediaScanner {
    private static final String TAG = MediaScanner.class.getSimpleName();
    /**
     * The lock is static, so scans from every MediaScanner instance run one at a time.
     */
    private static final Object lock = new Object();

    private SharedPreferences prefs;
    private Context context;
    private TransferPreferences tPreferences;



    public MediaScanner(Context context) {
        this.context = context;
    }


    public Observable<List<IndexItem>> scanForNew(final List<IndexItem> filteredItems){
        // tPreferences is an instance field that the callable reads when it runs, so a second
        // scanForNew call on the same object before subscription changes what the first Observable
        // uses.
        prefs = context.getSharedPreferences("transfer", Context.MODE_PRIVATE);
        String tpJson = prefs.getString("TP", null);
        if (tpJson == null) {
            tPreferences = new TransferPreferences();
        } else {
            Gson gson = new Gson();
            tPreferences = gson.fromJson(tpJson, TransferPreferences.class);
        }

        // fromCallable delays the scan until subscription, and the scan runs on whatever scheduler
        // the subscriber chooses.
        return Observable.fromCallable(new Callable<List<IndexItem>>() {
            @Override
            public List<IndexItem> call() {

                return getNewLocalMedia(filteredItems);
            }
        });

    }


    private List<IndexItem> getNewLocalMedia(List<IndexItem> filteredItems) {

        TransferedHolder transferedHolder;
        List<IndexItem> filtered;


        synchronized (lock) {
            filtered = new ArrayList();

            // When transfers are off, the empty list is returned.
            if (tPreferences.isOn()) {
                // On a mobile connection where cellular use is not allowed, the scan stops early
                // and returns the empty list.
                if (ConnectivityChecker.isConnectedMobile(context) && !tPreferences.isUseCellularData()) {
                    return filtered;
                }

                List<IndexItem> items = LocalDataSource.getInstance().getAllLocalIndexItemsAsCopy();
                // alreadyAddedIds collects ids that were added in this pass or were already
                // transferred, so the second pass skips them.
                List<Long> alreadyAddedIds = new ArrayList<>(items.size());
                transferedHolder = TransferedHolder.getInstance();

                for (IndexItem item : items) {
                    if (!transferedHolder.isItemTransfered(item.getId())) {
                        try {
                            if (new File(new URI(item.getSourceUrl().replace(" ", "%20"))).exists()) {
                                if (item.isVideo() && tPreferences.isOffloadVideos()) {
                                    filtered.add(new IndexItem(item));
                                    alreadyAddedIds.add((item.getId()));
                                } else if (item.isPhoto() && tPreferences.isOffloadPhotos()) {
                                    filtered.add(new IndexItem(item));
                                    alreadyAddedIds.add((item.getId()));
                                }
                            }
                        } catch (Exception e) {
                            // Items with an unusable source URL are skipped
                        }
                    } else {
                        // Transferred local ids are recorded here so the same items in
                        // filteredItems are also left out.
                        alreadyAddedIds.add((item.getId()));
                    }
                }

                // The second pass applies the same file and type checks to the caller's items. It
                // consults TransferedHolder only through ids found in the local index.
                if(filteredItems != null){
                    for (IndexItem item : filteredItems) {
                        if(!alreadyAddedIds.contains(item.getId())) {
                            try {
                                if( new File(new URI(item.getSourceUrl().replace(" ", "%20"))).exists()){
                                    if (item.isVideo() && tPreferences.isOffloadVideos()){
                                        filtered.add(new IndexItem(item));
                                        alreadyAddedIds.add((item.getId()));
                                    } else if (item.isPhoto() && tPreferences.isOffloadPhotos()) {
                                        filtered.add(new IndexItem(item));
                                        alreadyAddedIds.add((item.getId()));
                                    }

                                }
                            } catch (Exception e) {
                                // Items with an unusable source URL are skipped
                            }
                        }
                    }
                }
            }
        }
        return filtered;
    }




}
