/*
 * Holds the client's list of connected remote media sources plus sync bookkeeping: the
 * last-modified date, the initial and incremental change cursors, and the account identifier. Each
 * is cached in memory and written through to RemoteDataStore on disk. Reads are lazy: a null field
 * is filled from the store on first access, and the clear methods null the field and delete the
 * stored copy. applyChanges writes server change records into a Realm the caller supplies. Once
 * registered, the lifecycle listener checks on login that the stored account matches the session
 * and flushes everything on an account change or on logout.
 */
package com.ixtevio.kwiltkit.datasources.remote;

import android.os.Build;
import android.util.LongSparseArray;

import com.ixtevio.kwiltkit.Singleton;
import com.ixtevio.kwiltkit.datasources.local.LocalDataSource;
import com.ixtevio.kwiltkit.domain.events.DataEvent;
import com.ixtevio.kwiltkit.domain.events.RxBus;
import com.ixtevio.kwiltkit.index.IndexCollection;
import com.ixtevio.kwiltkit.index.IndexItem;
import com.ixtevio.kwiltkit.index.IndexItemType;
import com.ixtevio.kwiltkit.kwiltserver.index.Change;
import com.ixtevio.kwiltkit.kwiltserver.index.ChangesCursor;
import com.ixtevio.kwiltkit.lifecycle.Lifecycle;
import com.ixtevio.kwiltkit.lifecycle.LifecycleEvent;
import com.ixtevio.kwiltkit.lifecycle.LifecycleEventManager;
import com.ixtevio.kwiltkit.lifecycle.LifecycleListener;
import com.ixtevio.kwiltkit.mediasources.MediaSource;
import com.ixtevio.kwiltkit.mediasources.MediaSourceState;
import com.ixtevio.kwiltkit.session.SessionManager;
import com.ixtevio.kwiltkit.util.NetworkStateReceiver;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Represents all the remote providers this client has connected.  This includes
 * remote account details and all the items each remote account exposes through its MediaSource
 * plugin.
 */
public class RemoteDataSource {

    private final Object lock = new Object();

    /**
     * Lazily creates the single shared instance returned by getInstance.
     */
    private static Singleton<RemoteDataSource> singleton = new Singleton<RemoteDataSource>() {
        @Override
        protected RemoteDataSource createInstance() {
            return new RemoteDataSource();
        }
    };

    /**
     * Null until first loaded; reloadAllMediaSources and the clear and merge paths always leave a
     * non-null list behind.
     */
    private ArrayList<MediaSource> mediaSourceList;
    private String lastModifiedDate;
    /**
     * In-memory copies of the disk values; null means not read yet, or nothing stored.
     */
    private ChangesCursor initialChangesCursor;
    private ChangesCursor incrementalChangesCursor;
    private String accountIdentifier;
    private RemoteDataStore store = new RemoteDataStore();

    private RemoteDataSource() {
    }

    /**
     * Resets every cached value in memory and on disk and deletes all stored items. It runs on
     * logout and when validateAccount sees a different account.
     */
    private void flushAllCaches() {
        clearMediaSources();
        clearInitialChangesCursor();
        clearIncrementalChangesCursor();
        clearLastModifiedDate();
        clearAccountIdentifier();
        store.deleteAllItems();
    }

    /**
     * Login and logout handling reach this class only after this is called; each call adds one
     * more listener.
     */
    public static void registerLifecycleListener() {
        LifecycleEventManager.getInstance().addListener(new RemoteDataSourceLifecycleListener());
    }

    /**
     * Returns the List of MediaSources, loading it if its not already in memory.
     */
    public ArrayList<MediaSource> getAllMediaSources() {
        // Locking the instance keeps two threads from loading the list at once. The returned list
        // is a shallow copy, so callers may change the list itself, but the MediaSource objects
        // are shared with the cache.
        synchronized (this) {
            if (mediaSourceList == null) {
                reloadAllMediaSources();
            }
            return new ArrayList<MediaSource>(mediaSourceList);
        }
    }

    /**
     * Keyed by source id; null entries in the list are dropped.
     */
    LongSparseArray<MediaSource> getAllMediaSourcesMap() {
        LongSparseArray<MediaSource> mediaSourceMap = new LongSparseArray<MediaSource>();
        for( MediaSource storageProvider : getAllMediaSources() ) {
            if( storageProvider!=null ) {
                mediaSourceMap.put(storageProvider.getId(), storageProvider);
            }
        }
        return mediaSourceMap;
    }

    /**
     * Enabled remote sources are included only with an internet connection. The device itself is
     * appended as a MediaSource named after Build.MODEL whenever local indexing is enabled, so
     * when offline the list can hold only that entry.
     */
    public List<MediaSource> getActiveMediaSources() {
        List<MediaSource> mediaSources = new ArrayList<MediaSource>();

        if (NetworkStateReceiver.isHasInternetConnection(Lifecycle.getInstance().getApplicationContext())) {
            for( MediaSource storageProvider : getAllMediaSources() ) {
                if( storageProvider!=null&&storageProvider.isEnabled() )
                    mediaSources.add(storageProvider);
            }
        }

        if( LocalDataSource.getInstance().getLocalEnabled(Lifecycle.getInstance().getApplicationContext()) ) {
            mediaSources.add(new MediaSource(Build.MODEL));
        }
        return mediaSources;
    }
    /**
     * Same result as getActiveMediaSources, but connectivity is not checked.
     */
    public List<MediaSource> getActiveMediaSourcesWithoutNetWorkChecking() {
        List<MediaSource> mediaSources = new ArrayList<MediaSource>();

            for( MediaSource storageProvider : getAllMediaSources() ) {
                if( storageProvider!=null&&storageProvider.isEnabled() )
                    mediaSources.add(storageProvider);
            }

        if( LocalDataSource.getInstance().getLocalEnabled(Lifecycle.getInstance().getApplicationContext()) ) {
            mediaSources.add(new MediaSource(Build.MODEL));
        }
        return mediaSources;
    }

    /**
     * Only remote sources; the device entry is not added here.
     */
    public List<MediaSource> getRemoteActiveMediaSources() {
        List<MediaSource> mediaSources = new ArrayList<MediaSource>();

        for( MediaSource storageProvider : getAllMediaSources() ) {
            if( storageProvider.isEnabled() )
                mediaSources.add(storageProvider);
        }

        return mediaSources;
    }

    /**
     * Replaces the cache with the disk copy, using an empty list when nothing is stored.
     */
    private void reloadAllMediaSources() {
        mediaSourceList = store.readAllMediaSourcesFromDisk();
        if( mediaSourceList ==null ) {
            mediaSourceList = new ArrayList<MediaSource>();
        }
    }

    /**
     * Linear scan; returns null when no source has the id.
     */
    @Nullable
    public MediaSource getMediaSourceById(Long id) {
        for( MediaSource storageProvider : getAllMediaSources() ) {
            if( storageProvider!=null&&storageProvider.getId()== id) {
                return storageProvider;
            }
        }
        return null;
    }

    /**
     * Sets the flag on the shared MediaSource object, so the cache sees the change at once.
     * Whether or not the id is found, the normal path posts a DataEvent, saves the whole list and
     * returns null.
     */
    public MediaSource enableMediaSourceById(long id, Boolean enabled) {
        ArrayList<MediaSource> mediaSourceList = getAllMediaSources();
        for (MediaSource mediaSource : mediaSourceList) {
            if( mediaSource!=null&&mediaSource.getId()==id ) {
                mediaSource.setEnabled(enabled);
                // The flag has already been set in memory here, so a FailedAuth source stays
                // enabled in the cache while disk keeps its old value.
                if( mediaSource.getState()== MediaSourceState.FailedAuth&&enabled ) {
                    // returned without posting or saving the change
                    return mediaSource;
                }
                break;
            }
        }

        RxBus.getInstance().post(new DataEvent());
        store.saveAllMediaSourcesToDisk(mediaSourceList);
        return null;
    }

    /**
     * Merges server changes into the cached list. Additions and modifications replace entries by
     * id and deletions remove them. The result is rebuilt in ascending id order, because
     * LongSparseArray keeps its keys sorted, and is then saved.
     */
    void applyMediaSourceChanges(Collection<MediaSource> mediaSourcesAdded, Collection<MediaSource> modifiedMediaSources, Collection<MediaSource> mediaSourcesDeleted) {
        LongSparseArray<MediaSource> mediaSourceSparseArray = getAllMediaSourcesMap();
        for (MediaSource addItem : mediaSourcesAdded) {
            if( addItem!=null ) {
                mediaSourceSparseArray.put((int)addItem.getId(), addItem);
            }
        }
        for (MediaSource updateItem : modifiedMediaSources) {
            if( updateItem==null ) continue;
            MediaSource existingItem = mediaSourceSparseArray.get(updateItem.getId());
            if( existingItem!=null ) {
                // THESE fields are CLIENT Only and not provided by the server!
                updateItem.setEnabled(existingItem.isEnabled());
                // A session sent by the server is kept; only a missing one is copied from the
                // existing entry.
                if( updateItem.getSession()==null ) {
                    updateItem.setSession(existingItem.getSession());
                }
            }
            // A modified source with no existing entry is inserted like an addition.
            mediaSourceSparseArray.put((int)updateItem.getId(), updateItem);
        }
        for (MediaSource deleteItem : mediaSourcesDeleted) {
            if( deleteItem!=null ) {
                mediaSourceSparseArray.remove((int) deleteItem.getId());
            }
        }

        // Reassigning the field replaces the cache that later getAllMediaSources calls copy from.
        mediaSourceList = new ArrayList<MediaSource>();
        for (int i = 0; i< mediaSourceSparseArray.size(); i++) {
            long mapItemKey = mediaSourceSparseArray.keyAt(i);
            mediaSourceList.add(mediaSourceSparseArray.get(mapItemKey));
        }

        store.saveAllMediaSourcesToDisk(mediaSourceList);
    }

    /**
     * Leaves an empty, non-null list, so later reads do not reload from the deleted file.
     */
    private void clearMediaSources() {
        mediaSourceList = new ArrayList<MediaSource>();
        store.deleteMediaSourcesFromDisk();
    }

    /**
     * Cuts the token query off streamer URLs before they are stored: ".../webview?token=abc"
     * becomes ".../webview" and ".../src?token=abc" becomes ".../src". The source URL is rewritten
     * only when the thumbnail URL changed, judged by its length.
     */
    private void removeTokensFromKwiltStreamerURLs(IndexItem indexItem) {
        String thumbnailUrl = indexItem.getThumbnailUrl();
        int lengthBefore = thumbnailUrl.length();
        thumbnailUrl = thumbnailUrl.replaceAll("\\/webview\\?token=.*", "/webview");
        if (thumbnailUrl.length() == lengthBefore) {
            return;
        }
        indexItem.setThumbnailUrl(thumbnailUrl);
        indexItem.setSourceUrl(indexItem.getSourceUrl().replaceAll("\\/src\\?token=.*", "/src"));
    }

    /**
     * Must run inside a write transaction on the given Realm, because it upserts and deletes
     * objects. ChangeSet upserts a media item (tokens stripped first) or a folder by primary key
     * and throws for any other item type. ChangeUnset deletes by id and does nothing for a null
     * target or another item type. Other change types fall through the switch with no effect.
     */
    void applyChanges(List<Change> changes, Realm realm) {

        for (Change indexChange : changes) {
            switch (indexChange.getChangeType()) {
                case ChangeSet:
                    if (indexChange.getItemType() == IndexItemType.Media) {
                        IndexItem updateItem = (IndexItem) indexChange.getTargetValue();
                        removeTokensFromKwiltStreamerURLs(updateItem);
                        realm.copyToRealmOrUpdate(updateItem);
                    } else if (indexChange.getItemType() == IndexItemType.Folder) {
                        realm.copyToRealmOrUpdate((IndexCollection) indexChange.getTargetValue());
                    } else {
                        throw new IllegalArgumentException("Invalid item type.");
                    }
                    break;
                case ChangeUnset:
                    if (indexChange.getItemType() == IndexItemType.Media) {
                        if (indexChange.getTargetValue() != null) {
                            IndexItem deleteItem = (IndexItem) indexChange.getTargetValue();
                            realm.where(IndexItem.class).equalTo("id", deleteItem.getId()).findAll().deleteAllFromRealm();
                        }
                    } else if (indexChange.getItemType() == IndexItemType.Folder) {
                        if (indexChange.getTargetValue() != null) {
                            IndexCollection deleteCollection = (IndexCollection) indexChange.getTargetValue();
                            realm.where(IndexCollection.class).equalTo("id", deleteCollection.getId()).findAll().deleteAllFromRealm();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Null sources are skipped; the result is whatever the store reports for the id-based delete.
     */
    boolean removeMediaSourcesItems(Collection<MediaSource> mediaSources) {
        List<Long> storageProviderIds = new ArrayList<>();
        for( MediaSource storageProvider : mediaSources ) {
            if( storageProvider!=null )
                storageProviderIds.add(storageProvider.getId());
        }

        return store.deleteItemsForStorageProviderIds(storageProviderIds);
    }

    /**
     * For each source flagged needsLocalClear, deletes its items up to the server's cleared value
     * and copies that value into localCleared, so the clear is not repeated. The list saved is the
     * cached mediaSourceList, so the new flags reach disk only when the map holds the same
     * objects, as a map from getAllMediaSourcesMap does.
     */
    boolean removeClearedMediaSourcesItems(LongSparseArray<MediaSource> allMediaSourcesMap) {
        boolean itemsHaveBeenDeleted = false;
        boolean shouldSaveMediaSourceList = false;
        MediaSource mediaSource;
        for( int i=0; i<allMediaSourcesMap.size(); i++ ) {
            mediaSource = allMediaSourcesMap.get(allMediaSourcesMap.keyAt(i));
            if( mediaSource!=null&&mediaSource.needsLocalClear() ) {
                // The |= keeps the result true once any source reports deleted items.
                itemsHaveBeenDeleted |= store.deleteItemsForClearedStorageProvider(mediaSource.getId(), mediaSource.getServerCleared());
                mediaSource.setLocalCleared(mediaSource.getServerCleared());
                shouldSaveMediaSourceList = true;
            }
        }
        if( shouldSaveMediaSourceList ) {
            store.saveAllMediaSourcesToDisk(mediaSourceList);
        }

        return itemsHaveBeenDeleted;
    }

    /**
     * Read from disk lazily; while the stored value is null, each call reads the disk again.
     */
    String getLastModifiedDate() {
        if( lastModifiedDate !=null )
            return lastModifiedDate;
        lastModifiedDate = store.readLastModifiedDateFromDisk();
        return lastModifiedDate;
    }

    /**
     * Write-through: memory and disk are updated together.
     */
    void setLastModifiedDate(String lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
        store.writeLastModifiedDateToDisk(lastModifiedDate);
    }

    private void clearLastModifiedDate() {
        this.lastModifiedDate = null;
        store.deleteLastModifiedDateFromDisk();
    }

    ChangesCursor getIncrementalChangesCursor() {
        if( incrementalChangesCursor!=null )
            return incrementalChangesCursor;
        incrementalChangesCursor = store.readIncrementalChangesCursor();
        return incrementalChangesCursor;
    }

    void setIncrementalChangesCursor(ChangesCursor incrementalChangesCursor) {
        this.incrementalChangesCursor = incrementalChangesCursor;
        store.writeIncrementalChangesCursorToDisk(incrementalChangesCursor);
    }

    private void clearIncrementalChangesCursor() {
        this.incrementalChangesCursor = null;
        store.deleteIncrementalChangesCursorFromDisk();
    }

    /**
     * Same lazy-read rule as getLastModifiedDate; a null on disk is read again on every call.
     */
    ChangesCursor getInitialChangesCursor() {
        if( initialChangesCursor!=null )
            return initialChangesCursor;
        initialChangesCursor = store.readInitialChangesCursor();
        return initialChangesCursor;
    }

    void setInitialChangesCursor(ChangesCursor initialChangesCursor) {
        this.initialChangesCursor = initialChangesCursor;
        store.writeInitialChangesCursorToDisk(initialChangesCursor);
    }

    void clearInitialChangesCursor() {
        this.initialChangesCursor = null;
        store.deleteInitialChangesCursorFromDisk();
    }

    public static RemoteDataSource getInstance() {
        return singleton.getInstance();
    }

    public String getAccountIdentifier() {
        if( accountIdentifier !=null )
            return accountIdentifier;
        accountIdentifier = store.readAccountIdentifier();
        return accountIdentifier;
    }

    private void setAccountIdentifier(String accountIdentifier) {
        this.accountIdentifier = accountIdentifier;
        store.writeAccountIdentifierToDisk(accountIdentifier);
    }

    private void clearAccountIdentifier() {
        this.accountIdentifier = null;
        store.deleteAccountIdentifierFromDisk();
    }

    /**
     * Compares the session's identifier with the one on disk, not with the cached field. A null
     * new id with a stored old id flushes without saving. A non-null new id that differs flushes
     * and then saves it. Equal ids, or both null, change nothing.
     */
    private void validateAccount() {
        boolean flushNeeded = false;
        boolean needsSave = false;
        String newAccountId = SessionManager.getInstance().getAccount().getIdentifier();
        String oldAccountId = store.readAccountIdentifier();
        if( newAccountId==null&&oldAccountId!=null ) {
            flushNeeded = true;
        } else if( newAccountId!=null&&!newAccountId.equals(oldAccountId) ) {
            flushNeeded = true;
            needsSave = true;
        }
        if( flushNeeded ) {
            flushAllCaches();
        }
        // Saving after the flush matters, because flushAllCaches deletes the stored identifier.
        if( needsSave ) {
            setAccountIdentifier(newAccountId);
        }
    }

    /**
     * Login validates the account as soon as the event fires. Logout acts only after the event
     * completes: it clears remote storage through RemoteDataSync and then flushes every cache
     * here.
     */
    private static class RemoteDataSourceLifecycleListener implements LifecycleListener {
        @Override
        public void lifecycleEvent(LifecycleEvent lifecycleEvent) {
            switch (lifecycleEvent) {
                case Login:
                    RemoteDataSource.getInstance().validateAccount();
                    break;
            }
        }

        @Override
        public void lifecycleEventCompleted(LifecycleEvent lifecycleEvent) {
            switch (lifecycleEvent) {
                case Logout:
                    RemoteDataSync.getInstance().clearRemoteStorage();
                    RemoteDataSource.getInstance().flushAllCaches();
                    break;
            }
        }
    }
}
