package com.ixtevio.kwiltkit.datasources.remote;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.ixtevio.kwiltkit.concurrent.SerialExecutor;
import com.ixtevio.kwiltkit.domain.events.DataEvent;
import com.ixtevio.kwiltkit.domain.events.RxBus;
import com.ixtevio.kwiltkit.index.IndexCollection;
import com.ixtevio.kwiltkit.index.IndexItem;
import com.ixtevio.kwiltkit.kwiltserver.index.ChangesCursor;
import com.ixtevio.kwiltkit.lifecycle.Lifecycle;
import com.ixtevio.kwiltkit.mediasources.MediaSource;
import com.ixtevio.kwiltkit.persistence.CacheUtils;

import io.realm.Realm;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Persists the remote data source's state in the cache directory
 */
class RemoteDataStore {

    private static final String FILE_NAME_MEDIA_SOURCES_JSON = "com.ixtevio.kwiltkit.remote.media_sources.json";
    private static final String FILE_NAME_LAST_MODIFIED_DATE_JSON = "com.ixtevio.kwiltkit.remote.last_modified_date.json";
    private static final String FILE_NAME_INITIAL_CHANGES_CURSOR_JSON = "com.ixtevio.kwiltkit.remote.initial_changes_cursor.json";
    private static final String FILE_NAME_INCREMENTAL_CHANGES_CURSOR_JSON = "com.ixtevio.kwiltkit.remote.incremental_changes_cursor.json";
    private static final String FILE_NAME_ACCOUNT_IDENTIFIER_JSON = "com.ixtevio.kwiltkit.remote.account_identifier.json";
    private static final String FILE_NAME_INDEX_SQLITE = "com.ixtevio.kwiltkit.remote.index.sqlite";

    /**
     * In the code here, only the media-source read goes through this queue; the writes and deletes
     * run on the calling thread.
     */
    private SerialExecutor diskCacheQueue = new SerialExecutor(RemoteDataStore.class.getCanonicalName());

    RemoteDataStore() {
        // removes a leftover sqlite index and the sync state tied to it
        getDatabase();
    }

    /**
     * Every state file lives in the application's cache directory, which the system may clear, so
     * each read has to handle a missing file. Lifecycle must already hold the application context.
     */
    private File getCacheFile(String fileName) {
        Context applicationContext = Lifecycle.getInstance().getApplicationContext();
        return new File(applicationContext.getCacheDir(), fileName);
    }

    /**
     * Attempts to load / deserialize a previously saved array of media sources from disk
     * @return Collection of media sources previously saved
     */
    ArrayList<MediaSource> readAllMediaSourcesFromDisk() {

        // The read runs on diskCacheQueue, so it waits behind any task already queued there and
        // never overlaps another task on that queue.
        Callable<ArrayList<MediaSource>> attemptToReadFromDisk = new Callable<ArrayList<MediaSource>>() {
            @Override
            public ArrayList<MediaSource> call() throws Exception {
                File file = getCacheFile(FILE_NAME_MEDIA_SOURCES_JSON);

                // The anonymous TypeToken subclass keeps the generic type ArrayList<MediaSource>,
                // which a plain class literal would erase to ArrayList.
                Type type = new TypeToken<ArrayList<MediaSource>>() {
                }.getType();

                ArrayList<MediaSource> mediaSources = CacheUtils.readCache(file, type);

                return mediaSources;
            }
        };

        FutureTask<ArrayList<MediaSource>> task = new FutureTask<>(attemptToReadFromDisk);
        diskCacheQueue.execute(task);

        // Waits for the queued read without giving up on interruption: an interrupt only restarts
        // the wait, so the caller always gets the read's result or null.
        boolean wasInterrupted = false;
        try {
            boolean interrupted;
            do {
                interrupted = false;
                try {
                    return task.get();
                }
                catch (InterruptedException e) {
                    interrupted = true;
                    wasInterrupted = true;
                }
            }
            while (interrupted);
        }
        catch (ExecutionException e) {
            // a failed read yields null
        }
        finally {
            if (wasInterrupted) {
                Thread.currentThread().interrupt();
            }
        }
        return null;
    }

    /**
     * Attempts to save an array of media sources to disk
     */
    void saveAllMediaSourcesToDisk(ArrayList<MediaSource> mediaSources) {
        // Media sources are serialized here and then written as text, while the other values are
        // handed to writeCache as objects.
        String serializedMediaSources = CacheUtils.serialize(mediaSources);
        CacheUtils.writeSerializedCache(serializedMediaSources, getCacheFile(FILE_NAME_MEDIA_SOURCES_JSON));
    }

    /**
     * Attempts to delete the saved json file with media sources
     */
    void deleteMediaSourcesFromDisk() {
        CacheUtils.deleteCache(getCacheFile(FILE_NAME_MEDIA_SOURCES_JSON));
    }

    /**
     * Loads the last modified date from the disk
     *
     * @return Serialized date previously saved
     */
    String readLastModifiedDateFromDisk() {
        // The date is stored as an already serialized string, and callers do their own parsing.
        return CacheUtils.readCache(getCacheFile(FILE_NAME_LAST_MODIFIED_DATE_JSON), String.class);
    }

    /**
     * Saves the last modified date to the disk
     */
    void writeLastModifiedDateToDisk(String serializedLastModifiedDate) {
        CacheUtils.writeCache(serializedLastModifiedDate, getCacheFile(FILE_NAME_LAST_MODIFIED_DATE_JSON));
    }

    void deleteLastModifiedDateFromDisk() {
        CacheUtils.deleteCache(getCacheFile(FILE_NAME_LAST_MODIFIED_DATE_JSON));
    }

    /**
     * Loads the incremental changes cursor from the disk
     *
     * @return Cursor previously saved
     */
    ChangesCursor readIncrementalChangesCursor() {
        return CacheUtils.readCache(getCacheFile(FILE_NAME_INCREMENTAL_CHANGES_CURSOR_JSON), ChangesCursor.class);
    }

    /**
     * Saves the incremental changes cursor to the disk
     */
    void writeIncrementalChangesCursorToDisk(ChangesCursor cursor) {
        CacheUtils.writeCache(cursor, getCacheFile(FILE_NAME_INCREMENTAL_CHANGES_CURSOR_JSON));
    }

    /**
     * Deletes the incremental changes cursor
     */
    void deleteIncrementalChangesCursorFromDisk() {
        CacheUtils.deleteCache(getCacheFile(FILE_NAME_INCREMENTAL_CHANGES_CURSOR_JSON));
    }

    /**
     * Loads the initial changes cursor from the disk
     *
     * @return Cursor previously saved
     */
    ChangesCursor readInitialChangesCursor() {
        return CacheUtils.readCache(getCacheFile(FILE_NAME_INITIAL_CHANGES_CURSOR_JSON), ChangesCursor.class);
    }

    /**
     * Saves the initial changes cursor to the disk
     */
    void writeInitialChangesCursorToDisk(ChangesCursor cursor) {
        CacheUtils.writeCache(cursor, getCacheFile(FILE_NAME_INITIAL_CHANGES_CURSOR_JSON));
    }

    /**
     * Deletes the initial changes cursor
     */
    void deleteInitialChangesCursorFromDisk() {
        CacheUtils.deleteCache(getCacheFile(FILE_NAME_INITIAL_CHANGES_CURSOR_JSON));
    }

    /**
     * Loads the account identifier from the disk
     *
     * @return Account identifier previously saved
     */
    String readAccountIdentifier() {
        return CacheUtils.readCache(getCacheFile(FILE_NAME_ACCOUNT_IDENTIFIER_JSON), String.class);
    }

    /**
     * Saves the account identifier to the disk
     */
    void writeAccountIdentifierToDisk(String accountIdentifier) {
        CacheUtils.writeCache(accountIdentifier, getCacheFile(FILE_NAME_ACCOUNT_IDENTIFIER_JSON));
    }

    /**
     * Deletes the account identifier
     */
    void deleteAccountIdentifierFromDisk() {
        CacheUtils.deleteCache(getCacheFile(FILE_NAME_ACCOUNT_IDENTIFIER_JSON));
    }

    boolean deleteItemsForStorageProviderIds(final List<Long> mediaSourceIds) {
        // Realm is initialised before the default instance is requested, because
        // getDefaultInstance needs an initialised Realm.
        Realm.init(Lifecycle.getInstance().getApplicationContext());

        Realm database = Realm.getDefaultInstance();
        try {
            // Items and collections are removed in one transaction, so both deletions commit
            // together or neither does.
            database.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm database) {
                    // remove all index items
                    database.where(IndexItem.class)
                            .in("mediaSourceId", mediaSourceIds.toArray(new Long[mediaSourceIds.size()]))
                            .findAll()
                            .deleteAllFromRealm();

                    // remove all collections
                    database.where(IndexCollection.class)
                            .in("mediaSourceId", mediaSourceIds.toArray(new Long[mediaSourceIds.size()]))
                            .findAll()
                            .deleteAllFromRealm();
                }
            });
        }
        finally {
            // The instance is closed even when the transaction throws.
            if(database != null) {
                database.close();
            }
        }

        // Always returns true. A failure surfaces as an exception, never as false.
        return true;
    }

    boolean deleteItemsForClearedStorageProvider(final long mediaSourceId, final long timeCleared) {
        Realm.init(Lifecycle.getInstance().getApplicationContext());

        Realm database = Realm.getDefaultInstance();
        try {
            database.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm database) {
                    // remove all index items
                    database.where(IndexItem.class)
                            .equalTo("mediaSourceId", mediaSourceId)
                            .lessThanOrEqualTo("updatedTime", new Date(timeCleared))
                            .findAll()
                            .deleteAllFromRealm();

                    // remove all collections
                    database.where(IndexCollection.class)
                            .equalTo("mediaSourceId", mediaSourceId)
                            .lessThanOrEqualTo("updatedTime", new Date(timeCleared))
                            .findAll()
                            .deleteAllFromRealm();
                }
            });
        }
        finally {
            if(database != null) {
                database.close();
            }
        }

        return true;
    }

    boolean deleteAllItems() {
        Realm.init(Lifecycle.getInstance().getApplicationContext());

        Realm database = Realm.getDefaultInstance();
        try {
            database.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm database) {
                    // Every item and collection is deleted except those whose mediaSourceId equals
                    // -1, which survive this call.
                    Integer sourceId = -1;

                    // remove all index items
                    database.where(IndexItem.class)
                            .notEqualTo("mediaSourceId", sourceId)
                            .findAll()
                            .deleteAllFromRealm();

                    // remove all collections
                    database.where(IndexCollection.class)
                            .notEqualTo("mediaSourceId", sourceId)
                            .findAll()
                            .deleteAllFromRealm();
                }
            });
        }
        finally {
            if(database != null) {
                database.close();
            }

            // Posted in the finally block, so listeners are told even when running the transaction
            // throws.
            RxBus.getInstance().post(new DataEvent());
        }

        return true;
    }

    /**
     * Runs once per store, from the constructor.
     */
    private void getDatabase() {

        final Context context = Lifecycle.getInstance().getApplicationContext();

        // get database file
        File file = getDatabaseFile(context);
        if(file.exists()) {

            // delete initial changes cursor, last modified date and incremental changes cursor
            deleteInitialChangesCursorFromDisk();
            deleteLastModifiedDateFromDisk();
            deleteIncrementalChangesCursorFromDisk();

            // delete file
            file.delete();
        }
    }

    private static File getDatabaseFile(Context context) {
        return new File(context.getCacheDir(), FILE_NAME_INDEX_SQLITE);
    }

}
