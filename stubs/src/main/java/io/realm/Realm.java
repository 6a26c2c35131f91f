package io.realm;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for Realm Java 3.x {@code io.realm.Realm}, without native code: an instance is a view on the
 * {@link RealmStore} of its configuration's file. Write transactions are exclusive across threads; each commit
 * writes the file.
 */
public class Realm {

    /** The work of a write transaction. */
    public interface Transaction {
        void execute(Realm realm);
    }

    private static File filesDir;
    private static RealmConfiguration defaultConfiguration;
    private static final ExecutorService ASYNC = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "realm-async");
        thread.setDaemon(true);
        return thread;
    });

    final RealmStore store;

    private Realm(RealmStore store) {
        this.store = store;
    }

    /**
     * Realm keeps the first context only; here a new application (a new files folder, as each Robolectric test
     * has) starts again with the default configuration, so that no state leaks from one app instance to the next.
     */
    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        File dir = app.getFilesDir();
        if (!dir.equals(filesDir)) {
            filesDir = dir;
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    static synchronized File filesDir() {
        if (filesDir == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
        }
        return filesDir;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static synchronized RealmConfiguration getDefaultConfiguration() {
        return defaultConfiguration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration = getDefaultConfiguration();
        if (configuration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return getInstance(configuration);
    }

    /** Opens the file on first use, running the migration when the stored version is older. */
    public static Realm getInstance(RealmConfiguration configuration) {
        return new Realm(RealmStore.open(configuration));
    }

    /** The file holds no free space to reclaim, so there is nothing to do. */
    public static boolean compactRealm(RealmConfiguration configuration) {
        return true;
    }

    /** Queries read the store when they run, so results are always current. */
    public void setAutoRefresh(boolean autoRefresh) {
    }

    public void close() {
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /** Stores a copy of the object, or copies its fields onto the stored object with the same {@code id}. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        return store.upsert(object, new IdentityHashMap<>());
    }

    public <E extends RealmObject> E copyFromRealm(E object) {
        return RealmStore.detach(object, new IdentityHashMap<>());
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        IdentityHashMap<Object, Object> done = new IdentityHashMap<>();
        List<E> copies = new ArrayList<>();
        for (E object : objects) {
            copies.add(RealmStore.detach(object, done));
        }
        return copies;
    }

    public void beginTransaction() {
        store.begin();
    }

    public void commitTransaction() {
        store.commit();
    }

    /** Commits when the work returns; on an exception the store's inserts, updates and deletes are undone. */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
            if (store.inTransaction()) {
                commitTransaction();
            }
        } catch (RuntimeException | Error e) {
            if (store.inTransaction()) {
                store.cancel();
            }
            throw e;
        }
    }

    /** Runs the transaction on a background thread with its own instance. */
    public void executeTransactionAsync(final Transaction transaction) {
        final RealmConfiguration configuration = store.config;
        ASYNC.execute(() -> getInstance(configuration).executeTransaction(transaction));
    }
}
