/*
 * An Application subclass that holds static, process-wide state. That state covers the print
 * selection (single items and whole collections), the saved asset list, several UI flags, per-key
 * next-page markers, Rx subjects for search keys and photo stream loading, and an id allocator for
 * raw items. Adding a collection starts a background query whose results are appended to the print
 * list on the main thread, so the list grows after addImagePrinter returns. The selection lists
 * use no locking, while nextPageDocuments and the id map are guarded by synchronized blocks.
 */
package com.ixtevio.kwiltkit.Helper;

import android.app.Application;
import android.util.Pair;

import com.ixtevio.kwiltkit.domain.GetIndexItemsForFilterType;
import com.ixtevio.kwiltkit.domain.PhotoStreamItem;
import com.ixtevio.kwiltkit.index.IndexItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ly.kite.util.Asset;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

import timber.log.Timber;

public class DataManager extends Application {
    /**
     * Holds single selected items together with the items fetched for selected collections.
     */
    protected static List<IndexItem> indexImagePrinter = new ArrayList<>();
    /**
     * Holds the selected collection items themselves.
     */
    protected static List<IndexItem> indexGroupSelected = new ArrayList<>();
    protected static boolean isCheckPrinter = false;
    protected static List<Asset> oldAsset = new ArrayList<>();
    public static boolean infoVisible;
    public static final RawIndexIdProvider rawIndexIdProvider = new RawIndexIdProvider();
    /**
     * Holds the last level passed to onTrimMemory, and stays 0 until the first call.
     */
    public static int  trimMemoryLevel = 0;
    public static boolean mVisible = true;
    public static boolean isUpdateImage = false;
    public static boolean isPrinterSinger = false;
    public static boolean isChooseSinger = false;
    /**
     * A value greater than 0 means more can be loaded for that key. resetNextPage sets every value
     * to 0 and keeps the keys.
     */
    public static final HashMap<Long, Long> nextPageDocuments = new HashMap<>();
    public static List<PhotoStreamItem> listPhotoStreamItemFailed = new ArrayList<>();
    /**
     * A BehaviorSubject replays the latest search key to new subscribers, while the PublishSubject
     * below sends only later events.
     */
    public static BehaviorSubject<String> searchKeySubject = BehaviorSubject.create();
    public static PublishSubject<Boolean> photoStreamLoadingSubject = PublishSubject.create();
    public static boolean isDoSearchManual = false;
    /**
     * Only the most recent collection fetch is kept here, because each collection add overwrites
     * it.
     */
    private static Subscription itemSubscription;
    private static GetIndexItemsForFilterType getIndexItemsForFilterType = new GetIndexItemsForFilterType();

    /**
     * The map is locked while it is iterated and returns true as soon as any value is positive. An
     * empty map gives false.
     */
    public static boolean isDocumentCouldLoadMore() {
        synchronized (nextPageDocuments) {
            for (Map.Entry<Long, Long> longLongEntry : nextPageDocuments.entrySet()) {
                if ((long) longLongEntry.getValue() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Timber.e("Low Memory:  abc low memory");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Timber.e("Trim memory: level %d", level);
        trimMemoryLevel = level;
    }
    /**
     * indexImagePrinter is replaced rather than cleared, so a list obtained earlier from
     * getListImagePrinter keeps its contents. indexGroupSelected and oldAsset are left unchanged.
     */
    public static void restore(){
        indexImagePrinter = new ArrayList<>();
        isCheckPrinter = false;
        mVisible = true;
        infoVisible = false;
    }
    /**
     * Returns the live list, so changes made by the caller change the shared state.
     */
    public static List<IndexItem> getListImagePrinter(){
        return indexImagePrinter;
    }

    public static List<IndexItem> getIndexGroupSelected(){
        return indexGroupSelected;
    }
    public static List<Asset> getListAsset(){
        return oldAsset;
    }

    public static void clearListImage(){
        indexImagePrinter.clear();
    }

    public static void clearGroupSelected(){ indexGroupSelected.clear();};

    public static void setCheckPrinter(boolean isCheck){
        isCheckPrinter = isCheck;
    }

    /**
     * Toggles the flag and returns the new value, for example false becomes true.
     */
    public static boolean setCheckPrinter(){
        isCheckPrinter = !isCheckPrinter;
        return isCheckPrinter;
    }

    public static boolean isCheckPrinter(){
        return isCheckPrinter;
    }
    /**
     * Removing a collection drops it only from indexGroupSelected, and the items fetched for it
     * stay in indexImagePrinter.
     */
    public static void removeImagePrinter(IndexItem indexItem){
        if (indexItem.isCollection()) {
            handleRemove(indexGroupSelected,indexItem);
        }else {
            handleRemove(indexImagePrinter,indexItem);
        }
    }
    private static void handleRemove(List<IndexItem> listImageDelete,IndexItem indexItem) {
        // indexOf matches through IndexItem.equals. When that finds nothing, the fallback removes
        // entries whose thumbnail and source URLs match, ignoring case.
        int index = listImageDelete.indexOf(indexItem);
        if (index >= 0) {
            listImageDelete.remove(index);
        } else {
            for (int i = 0; i < listImageDelete.size(); i++) {
                // An item with a null thumbnail or source URL never matches in the fallback.
                if (indexItem.getThumbnailUrl() != null && indexItem.getSourceUrl() != null &&
                        indexItem.getThumbnailUrl().equalsIgnoreCase(listImageDelete.get(i).getThumbnailUrl()) &&
                        indexItem.getSourceUrl().equalsIgnoreCase(listImageDelete.get(i).getSourceUrl())) {
                    listImageDelete.remove(i);
                }
            }
        }
    }

    public static void addImagePrinter(IndexItem indexItem) {
        if (indexItem == null) {
            Timber.w("addImagePrinter():  indexItem is null!");
            return;
        }
        if (indexItem.isCollection()) {
            indexGroupSelected.add(indexItem);
            // The collection's query runs on the IO scheduler, and its results are appended on the
            // main thread without a duplicate check. onBackpressureLatest keeps only the newest
            // result when the subscriber falls behind.
            itemSubscription = getIndexItemsForFilterType.executeAsync(indexItem.getQueryParameters(), null).subscribeOn(Schedulers.io())
                    .onBackpressureLatest().observeOn(AndroidSchedulers.mainThread())
                    .subscribe(resIndexItems -> {
                        indexImagePrinter.addAll(resIndexItems);
                    }, throwable -> Timber.e(throwable, "addImagePrinter():  Fetching the collection's items failed"));

        }else {
            indexImagePrinter.add(indexItem);
        }

    }

    /**
     * Does nothing when an item with the same thumbnail and source URL, ignoring case, is already
     * listed. A collection is added here as a plain item and is not expanded.
     */
    public static void addImageSingerPrinter(IndexItem indexItem){
        for(IndexItem index : indexImagePrinter){
            if(indexItem.getThumbnailUrl().equalsIgnoreCase(index.getThumbnailUrl()) &&
                    indexItem.getSourceUrl().equalsIgnoreCase(index.getSourceUrl())){
                return;
            }
        }
        indexImagePrinter.add(indexItem);
    }

    /**
     * Replaces the saved assets, whereas addOldAsset appends to them.
     */
    public static void addAllOldAsset(List<Asset> assets){
        oldAsset.clear();
        oldAsset.addAll(assets);
    }

    /**
     * Both lists are emptied and rebuilt, but fetches started by earlier collection adds can still
     * complete later and append their items.
     */
    public static void addAllItemsList(List<IndexItem> indexItems){
        indexImagePrinter.clear();
        indexGroupSelected.clear();
        for(IndexItem indexItem: indexItems){
            addImagePrinter(indexItem);
        }
    }
    public static void addOldAsset(List<Asset> assets){
        oldAsset.addAll(assets);
    }

    public static boolean isInfoVisible() {
        return infoVisible;
    }

    public static void setInfoVisible(boolean infoVisible) {
        DataManager.infoVisible = infoVisible;
    }

    public static boolean ismVisible() {
        return mVisible;
    }

    public static void setmVisible(boolean mVisible) {
        DataManager.mVisible = mVisible;
    }

    public static void setCheckSingerPrinter(boolean isSingerPrinter){
        isPrinterSinger = isSingerPrinter;
    }
    public static boolean isCheckSingerPrinter(){
        return isPrinterSinger;
    }

    public static void setCheckChoosePrinter(boolean isSingerPrinterA){
        isChooseSinger = isSingerPrinterA;
    }
    public static boolean isCheckChoosePrinter(){
        return isChooseSinger;
    }

    public static void resetNextPage() {
        synchronized (nextPageDocuments) {
            for (Long key : nextPageDocuments.keySet()) {
                // Putting a new value under an existing key does not change the map's structure,
                // so the keySet iteration does not fail.
                nextPageDocuments.put(key, 0L);
            }
        }
    }

    /**
     * Gives each distinct pair of documentId and rawId its own long id, counting up from
     * Long.MIN_VALUE. For example, the first new pair gets MIN_VALUE and the second gets MIN_VALUE
     * + 1. The same pair keeps its id for the life of the provider.
     */
    public static class RawIndexIdProvider {
        private static final long START_INDEX = Long.MIN_VALUE;
        private long indexCounter = START_INDEX;
        private final Map<Pair<Long, String>, Long> idMap = new HashMap<>();

        public long getIdFor(long documentId, String rawId) {
            Pair<Long, String> pair = new Pair<>(documentId, rawId);
            synchronized (idMap) {
                Long assignedId = idMap.get(pair);
                if (assignedId == null) {
                    assignedId = indexCounter++;
                    idMap.put(pair, assignedId);
                }
                return assignedId;
            }
        }

        /**
         * Does not use idMap; it returns the Pair's text form, for example "Pair{5 abc}" for 5 and
         * "abc".
         */
        public String getIdStringFor(long documentId, String rawId) {
            return new Pair<>(documentId, rawId).toString();
        }
    }
}
