/*
 * Keeps local media sources and indexed items in step with the server by running repeated sync
 * passes on a single-thread executor. Each pass first fetches the storage providers and compares
 * them with the local media sources. It applies the new, changed and removed sets, then pages
 * through item changes and writes each page in a Realm transaction. Each pass schedules the next
 * one after DEFAULT_BACKOFF_PERIOD seconds, which syncIndex sets to 5 when a page had changes and
 * to 60 after enough pages without changes. start and stop set the shared running flag under the
 * instance lock, and a generation counter keeps a pass begun before a restart from scheduling a
 * second chain. A lifecycle listener stops syncing on Pause, Logout or SessionExpiry and starts it
 * after Login completes; init must supply the Context first because syncStorageProviders builds
 * its request with it.
 */
package com.ixtevio.kwiltkit.datasources.remote;

import android.content.Context;
import android.util.LongSparseArray;

import com.google.gson.Gson;
import com.ixtevio.kwiltkit.DebugTimer;
import com.ixtevio.kwiltkit.Helper.DataManager;
import com.ixtevio.kwiltkit.Singleton;
import com.ixtevio.kwiltkit.concurrent.ConcurrentExecutor;
import com.ixtevio.kwiltkit.config.Preferences;
import com.ixtevio.kwiltkit.connectivity.Connectivity;
import com.ixtevio.kwiltkit.domain.Event;
import com.ixtevio.kwiltkit.domain.GetSourceFileCountResponse;
import com.ixtevio.kwiltkit.domain.PhotoStreamItem;
import com.ixtevio.kwiltkit.domain.RetrofitHelper;
import com.ixtevio.kwiltkit.domain.ShoeboxService;
import com.ixtevio.kwiltkit.domain.UserEvent;
import com.ixtevio.kwiltkit.domain.events.DataEvent;
import com.ixtevio.kwiltkit.domain.events.RxBus;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerError;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerTransactionException;
import com.ixtevio.kwiltkit.kwiltserver.index.ChangesCursor;
import com.ixtevio.kwiltkit.kwiltserver.index.ListItemChanges;
import com.ixtevio.kwiltkit.kwiltserver.providers.ListStorageProviders;
import com.ixtevio.kwiltkit.kwiltserver.providers.StorageProvider;
import com.ixtevio.kwiltkit.lifecycle.Lifecycle;
import com.ixtevio.kwiltkit.lifecycle.LifecycleEvent;
import com.ixtevio.kwiltkit.lifecycle.LifecycleEventManager;
import com.ixtevio.kwiltkit.lifecycle.LifecycleListener;
import com.ixtevio.kwiltkit.mediasources.MediaSource;
import com.ixtevio.kwiltkit.mediasources.MediaSourceProduct;
import com.ixtevio.kwiltkit.mediasources.MediaSourceState;
import com.ixtevio.kwiltkit.session.SessionManager;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

import timber.log.Timber;

/**
 * Sync agent that uses incremental indexing to sync the local data with the remote server.
 */
public class RemoteDataSync {

    /**
     * Per-request maximum page size
     */
    private final static int KWILT_SERVER_FILES_PER_PAGE = 1000;

    /**
     * Per-request maximum page size for changes
     */
    private final static int KWILT_SERVER_CHANGES_PER_PAGE = 1000;

    /**
     * Lazily created single instance returned by getInstance; createInstance is the only caller of
     * the private constructor.
     */
    private static final Singleton<RemoteDataSync> singleton =
            new Singleton<RemoteDataSync>() {
                @Override
                protected RemoteDataSync createInstance() {
                    return new RemoteDataSync();
                }
            };
    /**
     * Delay (in seconds) before the next sync is scheduled.
     */
    private static int DEFAULT_BACKOFF_PERIOD = 60;
    /**
     * Counter of index requests that returned no changes; reset to 2 once it reaches 2.
     */
    private static int DEFAULT_GETINDEX_TIME = 2;
    /**
     * context.
     */
    private Context context;
    /**
     * On remote updated.
     */
    public BehaviorSubject<Boolean> onRemoteUpdated = BehaviorSubject.create();
    /**
     * On user event message.
     */
    public static BehaviorSubject<String> onUserEventMessage = BehaviorSubject.create();
    /**
     * Sync queue.
     */
    private final ConcurrentExecutor syncQueue = new ConcurrentExecutor(1, getClass().getName());
    /**
     * Cloud provider IDs.
     */
    private ArrayList<Long> cloudProvider;
    /**
     * Social provider IDs.
     */
    private ArrayList<Long> socialProvider;
    /**
     * Storage device provider IDs.
     */
    private ArrayList<Long> storageDeviceProvider;
    /**
     * Next sync.
     */
    private ScheduledFuture nextSync;
    /**
     * Running.
     */
    private boolean running;
    /**
     * Remote changes found.
     */
    private boolean remoteChangesFound;
    /**
     * Incremented on every start(); a pass schedules its successor only if it still matches.
     */
    private int generation;

    // region Constructor, Factory and other creational methods

    /**
     * Create a new RemoteDataSync object.
     */
    private RemoteDataSync() {
        // Allow the idle sync thread to terminate after 60 seconds
        syncQueue.setKeepAliveTime(60, TimeUnit.SECONDS);

        // Run the sync queue at normal thread priority
        syncQueue.setThreadPriority(Thread.NORM_PRIORITY);

        // Initialize our locals
        cloudProvider = new ArrayList<>();
        socialProvider = new ArrayList<>();
        storageDeviceProvider = new ArrayList<>();

        running = false;
        remoteChangesFound = false;
    }

    /**
     * Register the lifecycle listeners for this manager.
     */
    public static void registerLifecycleListener() {
        // Syncing stops on Pause, Logout and SessionExpiry and starts once Login completes.
        LifecycleEventManager.getInstance().addListener(new RemoteDataSyncLifecycleListener());
    }

    /**
     * Start, stop and the lifecycle listener all act on this one instance, so there is a single
     * sync chain per process.
     */
    public static RemoteDataSync getInstance() {
        return singleton.getInstance();
    }

    /**
     * Must run before the first pass, because syncStorageProviders passes this context to
     * ListStorageProviders; the singleton keeps it for its whole lifetime.
     */
    public void init(Context context) {
        this.context = context;
    }


    // endregion

    // region Thread functions

    /**
     * Start syncing.
     */
    private void start() {
        Timber.i("start():  Start syncing.");

        // running and generation are read and written under this lock by start, stop, sync and
        // syncOnce, so the check-and-set cannot interleave with the sync thread.
        synchronized (this) {
            if (running) {
                // A repeated start while running does nothing, so a second Login completion does
                // not queue another chain of passes.
                return;
            }
            running = true;
            // Bumping the generation makes a pass still in flight from before a stop/start pair
            // skip scheduling its successor, leaving only the chain begun here.
            generation++;
        }

        // The first pass runs as soon as the single sync thread is free; every later pass is
        // scheduled by sync itself.
        syncQueue.execute(runSync);
    }

    /**
     * The values go into the static fields before the restart, so the pass that start queues uses
     * them. Example: resetSync(0, 5) reschedules after 5 seconds until syncIndex has seen two
     * pages without changes in a row.
     */
    public void resetSync(int timeCount, int timeSync) {
        DEFAULT_GETINDEX_TIME = timeCount;
        DEFAULT_BACKOFF_PERIOD = timeSync;
        stop();
        start();
    }

    /**
     * Stop Syncing.
     */
    private void stop() {
        Timber.d("stop():  Stop syncing.");

        synchronized (this) {
            if (!running) {
                return;
            }

            running = false;

            // syncOnce clears nextSync when a pass begins, so this cancels only a pass still
            // waiting out its delay; a pass in progress sees running false at its next
            // cancellation point.
            if (nextSync != null) {
                nextSync.cancel(true);
                nextSync = null;
            }
        }
    }

    /**
     * Sync completed.
     */
    private void completed() {
        // The index completed

        if (remoteChangesFound) {
            // Cleared so the next pass accumulates removal results from scratch.
            remoteChangesFound = false;
        }

        // Reached only when neither cancellation point in syncOnce stopped the pass.
        Lifecycle.getInstance().lifecycleEvent(LifecycleEvent.Complete);
    }

    /**
     * Cancellation point.
     *
     * @return bool
     */
    private boolean cancellationPoint() {
        // A logout or lost connectivity calls stop, which also cancels any pending pass; returning
        // !running also catches a stop made from a lifecycle event on another thread.
        if (SessionManager.getInstance().isLoggedOut() ||
                !Connectivity.getInstance().hasInternetConnectivity()) {
            Timber.d("cancellationPoint():  Logged out/no connectivity; stopping syncing");
            stop();
        }

        return !running;
    }

    /**
     * Runs one sync pass unless the user is logged out.
     */
    private final Runnable runSync = new Runnable() {
        @Override
        public void run() {
            // Returning here skips sync and its finally block, so no successor is scheduled and
            // the chain of passes ends.
            if (
                    SessionManager.getInstance().isLoggedOut()) {
                return;
            }
            try {
                // Catching Throwable keeps the executor thread alive; sync's finally block has
                // already scheduled the next pass before control returns here.
                sync();
            } catch (Throwable t) {
                // There is no way to recover or propagate this; just log it.
                Timber.e(t, "Uncaught exception");
            }
        }
    };

    /**
     * Sync method.
     */
    private void sync() {
        DebugTimer timer = new DebugTimer();
        timer.start();

        // Captured at the start so the finally block can tell whether start ran during this pass.
        final int passGeneration;
        synchronized (this) {
            passGeneration = generation;
        }

        try {
            Timber.i("sync():  Index synchronization instance started.");
            syncOnce();

            // Emitted whenever syncOnce returns normally, including an early return at a
            // cancellation point; skipped if it threw.
            onRemoteUpdated.onNext(true);
        } finally {
            timer.stop();

            Timber.i("sync():  Indexing took %s; index sync instance finished.  Queuing next sync " +
                            "in %d seconds",
                    timer.toString(), DEFAULT_BACKOFF_PERIOD);

            // Schedule the next sync
            synchronized (this) {
                // Scheduling happens in finally, so the next pass is queued even when syncOnce()
                // throws, but only while running and not restarted since this pass began.
                // DEFAULT_BACKOFF_PERIOD is read now, after syncIndex() may have set it to 5 or 60.
                if (running && passGeneration == generation) {
                    // Kept in nextSync so that stop can cancel it before it runs.
                    nextSync = syncQueue.schedule(runSync, DEFAULT_BACKOFF_PERIOD, TimeUnit
                            .SECONDS);
                }
            }
        }
    }

    /**
     * Run only one time.
     */
    private void syncOnce() {

        // If syncing was stopped before this pass began, nothing is done. Clearing nextSync means
        // a later stop will not try to cancel the future that is running this very pass.
        synchronized (this) {
            if (!running) {
                return;
            }
            else
                nextSync = null;

        }

        // Providers are synced before the index, with a cancellation check after each step, so a
        // stop, logout or loss of connectivity between steps skips the rest of the pass.
        Timber.d("syncOnce():  Remote indexing started");

        // Sync storage providers
        syncStorageProviders();

        // Cancellation point.
        if (cancellationPoint()) {
            return;
        }

        // Sync list items
        syncIndex();

        // Cancellation point.
        if (cancellationPoint()) {
            return;
        }

        completed();
    }

    /**
     * Returns a MediaSource object from the given StorageProvider.
     *
     * @return MediaSource object
     */
    private MediaSource mediaSourceFromStorageProvider(StorageProvider storageProvider) {
        // Returns null when the ID, a known product for the class name or the account holder is
        // missing; syncStorageProviders skips null results, so such providers drop out of the
        // lookup.
        MediaSource newSource = new MediaSource();

        // Set the ID
        if (storageProvider.getId() == null) {
            // Grotesque error
            Timber.e("mediaSourceFromStorageProvider():  Invalid storage provider ID: %s",
                    storageProvider);

            return null;
        } else {
            // intValue keeps only the low 32 bits of the server's Long ID.
            newSource.setId(storageProvider.getId().intValue());
        }

        // Find matching product
        MediaSourceProduct product =
                MediaSourceProduct.getByClassName(storageProvider.getProductClass());
        if (product == null) {
            // Grotesque error
            Timber.e("mediaSourceFromStorageProvider():  Unknown storage provider " +
                    "product: %s", storageProvider);

            return null;
        } else {
            newSource.setProduct(product);
        }

        // Set the friendly name
        newSource.setFriendlyName(storageProvider.getFriendlyName());

        // Set the class name
        newSource.setClassName(storageProvider.getProductClass());

        // Set the account holder
        if (storageProvider.getAccountHolder() == null) {
            // Grotesque error
            Timber.e("mediaSourceFromStorageProvider():  NULL account holder: %s", storageProvider);

            return null;
        } else {
            newSource.setAccountHolder(storageProvider.getAccountHolder());
        }

        newSource.setServerCleared(storageProvider.getCleared());

        // Get the state
        String permanentStatus = storageProvider.getPermanentStatus();
        String temporaryStatus = storageProvider.getTemporaryStatus();

        // A permanent status takes precedence over a temporary one. Examples: permanent failedauth
        // gives FailedAuth; permanent null with temporary offline gives Offline; temporary
        // has_update keeps Ok but flags the update; both null keeps Ok; any other string gives
        // Unknown.
        MediaSourceState mediaSourceState = MediaSourceState.Ok;
        if (permanentStatus != null) {
            if (permanentStatus.equals("failedauth")) {
                mediaSourceState = MediaSourceState.FailedAuth;
            } else {
                mediaSourceState = MediaSourceState.Unknown;
            }
        } else if (temporaryStatus != null) {
            if (temporaryStatus.equals("offline")) {
                mediaSourceState = MediaSourceState.Offline;
            } else if (temporaryStatus.equals("has_update")) {
                newSource.setHasUpdate(true);
            } else {
                mediaSourceState = MediaSourceState.Unknown;
            }


        }
        newSource.setState(mediaSourceState);

        // Get the session
        newSource.setSession(storageProvider.getSession());

        newSource.setHasSDCardReader(storageProvider.isHasSdCardReader());

        // Any provider with an SD card reader turns the SD card menu preference on; this code
        // never turns it off.
        if (storageProvider.isHasSdCardReader() && !Preferences.getInstance().getShowSdCardMenu())
            Preferences.getInstance().setShowSdCardMenu(true);
        return newSource;
    }

    /**
     * Empties only the three provider ID lists, so the count accessors return 0; stored media
     * sources are not touched here.
     */
    void clearRemoteStorage() {
        Timber.d("clearRemoteStorage():  Entered");

        // Reset our locals
        cloudProvider = new ArrayList<>();
        socialProvider = new ArrayList<>();
        storageDeviceProvider = new ArrayList<>();
    }

    /**
     * Synchronize storage providers and their session data with Kwilt server.
     */
    public void syncStorageProviders() {
        Timber.d("syncStorageProviders():  Entered");

        // Built with the context from init.
        ListStorageProviders request = new ListStorageProviders(context);

        // A transaction exception or an error response ends the method before the lists or any
        // local data change, so the accessors keep the previous listing.
        try {
            request.run();
        } catch (KwiltServerTransactionException exception) {
            Timber.e(exception, "syncStorageProviders():  Exception, returning");
            return;
        }

        // Return on error
        if (request.returnedErrors()) {
            Timber.w("syncStorageProviders():  Storage providers returned errors, " +
                    "returning.  First error:  %s", request.getFirstError());
            return;
        }

        // The user event query runs on the io scheduler and delivers on the main thread, so its
        // message can arrive after this method returns.
        if (request.hasUserEvent) {
            Timber.i("syncStorageProviders():  List storage providers has user event, querying");
            // Grab the user event('s) messages
            ShoeboxService shoeboxService = RetrofitHelper.getRetrofit().create(ShoeboxService.class);
            shoeboxService.getUserEvent()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<GetSourceFileCountResponse<Event>>() {
                        @Override
                        public void call(final GetSourceFileCountResponse<Event> response) {
                            if (response.getData() != null && response.getData().events != null) {
                                List<String> events = response.getData().events;
                                if (events.size() > 0) {
                                    // Only the first event is parsed; a non-empty message is
                                    // pushed to onUserEventMessage, which replays the latest
                                    // message to new subscribers.
                                    String eventJson = events.get(0);
                                    Gson gson = new Gson();
                                    UserEvent userEvent = gson.fromJson(eventJson, UserEvent.class);
                                    if (userEvent.getMessage() != null && !userEvent.getMessage()
                                            .isEmpty())
                                        onUserEventMessage.onNext(userEvent.getMessage());
                                }
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {

                        }
                    });
        } else {
            Timber.i("syncStorageProviders():  List storage providers has no event");
        }
        // Reset our locals
        cloudProvider = new ArrayList<>();
        socialProvider = new ArrayList<>();
        storageDeviceProvider = new ArrayList<>();

        // Find all the MediaSources locally that match the storage providers returned by the
        // server
        LongSparseArray<MediaSource> remoteMediaSourcesById = new LongSparseArray<>();

        // The lists are filled from the fresh listing, so each successful call replaces the
        // previous IDs; a reference obtained earlier from the getters keeps the old list.
        for (StorageProvider storageProvider : request.getStorageProviders()) {
            MediaSource mediaSource = mediaSourceFromStorageProvider(storageProvider);
            if (mediaSource == null) {
                continue;
            }

            // Add to the remote media sources lookup
            remoteMediaSourcesById.put(mediaSource.getId(), mediaSource);

            // Add the media source to the relevant locals
            switch (storageProvider.getProductClass()) {
                // Product classes not named in any case still enter the lookup, and so take part
                // in the diff, but are counted in no list.
                case "facebook":
                case "twitter":
                case "instagram":
                case "flickr":
                case "googlePlus":
                case "photobucket":
                case "tumblr":
                case "petzi":
                    socialProvider.add(mediaSource.getId());
                    break;
                case "dropbox":
                case "dropboxV2":
                case "googleDrive":
                case "amazonCloudDrive":
                case "microsoft":
                    cloudProvider.add(mediaSource.getId());
                    break;
                case "mediaConnect":
                    storageDeviceProvider.add(mediaSource.getId());
                    break;
            }
        }

        // See what changed and apply the changes
        RemoteDataSource remoteDataSource = RemoteDataSource.getInstance();

        // The diff compares the two ID-keyed maps: an ID only on the server is new, an ID in both
        // maps whose two copies are not equal is changed, and an ID only on the device is removed.
        LongSparseArray<MediaSource> localMediaSourcesById =
                remoteDataSource.getAllMediaSourcesMap();
        ArrayList<MediaSource> newMediaSources = new ArrayList<>();
        ArrayList<MediaSource> changedMediaSources = new ArrayList<>();
        ArrayList<MediaSource> removedMediaSources = new ArrayList<>();

        // Find all the new media sources and update
        for (int sourceIndex = 0; sourceIndex < remoteMediaSourcesById.size(); sourceIndex++) {
            // Get the source
            MediaSource newMediaSource = remoteMediaSourcesById.get(
                    remoteMediaSourcesById.keyAt(sourceIndex));

            // A source with an entry in DataManager's failed photo stream list is marked enabled;
            // for a brand new source the assignment below overrides this.
            for (PhotoStreamItem photoStreamItem : DataManager.listPhotoStreamItemFailed) {
                if (photoStreamItem.getMediaSource().getId() == newMediaSource.getId()) {
                    newMediaSource.setEnabled(true);
                }
            }
            // Attempt to retrieve the local copy
            MediaSource oldMediaSource = localMediaSourcesById.get(newMediaSource.getId());

            // A new source starts enabled only when its state is Ok, so for example a FailedAuth
            // or Offline source arrives disabled.
            if (oldMediaSource == null) {
                // New media source
                newMediaSource.setEnabled(newMediaSource.getState() == MediaSourceState.Ok);
                newMediaSources.add(newMediaSource);
                continue;
            }

            // Sources that MediaSource.equals finds identical are left out, so
            // applyMediaSourceChanges receives only real differences.
            if (oldMediaSource.equals(newMediaSource)) {
                continue;
            }

            // The object built from the server record never sets the local cleared value, so it is
            // copied from the local copy before the update replaces it.
            newMediaSource.setLocalCleared(oldMediaSource.getLocalCleared());
            changedMediaSources.add(newMediaSource);
        }

        // Find any deleted sources
        for (int sourceIndex = 0; sourceIndex < localMediaSourcesById.size(); sourceIndex++) {
            // Get the source
            MediaSource oldMediaSource = localMediaSourcesById.get(
                    localMediaSourcesById.keyAt(sourceIndex));

            // Attempt to retrieve the remote counterpart
            MediaSource newMediaSource = remoteMediaSourcesById.get(oldMediaSource.getId());

            // Local sources the server no longer lists, or whose server record failed conversion,
            // are queued for removal.
            if (newMediaSource != null) {
                continue;
            }

            removedMediaSources.add(oldMediaSource);
        }

        // New, changed and removed sets are applied in one call; the items of removed sources are
        // deleted separately below.
        remoteDataSource.applyMediaSourceChanges(newMediaSources, changedMediaSources,
                removedMediaSources);

        // Remove deleted or cleared MediaSources now
        if (removedMediaSources.size() != 0) {
            // OR-ing with the previous value keeps the flag set once any step of the pass reports
            // a removal.
            remoteChangesFound =
                    remoteDataSource.removeMediaSourcesItems(removedMediaSources) || remoteChangesFound;
        }

        // Check for any local clears
        if (remoteMediaSourcesById.size() != 0) {
            // Runs whenever the server listed any source, passing the whole remote map so that
            // sources cleared on the server can have their items removed.
            remoteChangesFound =
                    remoteDataSource.removeClearedMediaSourcesItems(remoteMediaSourcesById)
                            || remoteChangesFound;

        }

        // Posted only after a successful listing, because both error paths return earlier.
        Lifecycle.getInstance().lifecycleEvent(LifecycleEvent.CompleteLoadSoure);

    }

    private void syncIndex() {
        // Pages through item changes, saves cursors so that an interrupted initial index can
        // resume, and sets the backoff for the next pass.
        RemoteDataSource remoteDataSource = RemoteDataSource.getInstance();

        // If we have no lastModifiedDate, get an index instead of an incremental change list (this
        // is a slower transaction)
        String lastModifiedDate = remoteDataSource.getLastModifiedDate();

        // Without a last modified date, the full index is requested from the saved initial cursor,
        // so an initial index that was interrupted resumes where it stopped.
        boolean incremental = lastModifiedDate != null;

        ChangesCursor lastChangesCursor = null;

        if (incremental) {
            lastChangesCursor = remoteDataSource.getIncrementalChangesCursor();
        } else {
            lastChangesCursor = remoteDataSource.getInitialChangesCursor();
        }

        Timber.d("syncIndex():  Entered, incremental=%b, pageSize=%d, lastModifiedDate=%s, " +
                        "lastChangesCursor=%s",
                incremental, KWILT_SERVER_CHANGES_PER_PAGE, lastModifiedDate, lastChangesCursor);

        // Perform paged list of changes.  Continue pagination while the cursor reports more
        // changes.
        while (true) {
            // Each loop turn fetches one page of up to 1000 changes, starting at
            // lastChangesCursor.
            final ListItemChanges listItemChanges = new ListItemChanges(
                    lastChangesCursor, lastModifiedDate, KWILT_SERVER_CHANGES_PER_PAGE,
                    !incremental);

            try {
                // An exception is only logged; the checks below decide how the page is handled.
                listItemChanges.run();
            } catch (KwiltServerTransactionException exception) {
                Timber.e(exception, "syncIndex():  Exception");
            }

            // Check for error condition
            if (listItemChanges.isNotModified() || listItemChanges.returnedErrors() ||
                    listItemChanges.threwException() || listItemChanges.getCursor() == null) {
                // A page that is unmodified, failed or has no cursor counts as having no changes:
                // the counter rises, and at 2 or more the backoff returns to 60 and the counter is
                // held at 2. Example: after resetSync(0, 5) the first such page takes the counter
                // to 1 and keeps 5 seconds, and the second takes it to 2 and sets 60.
                DEFAULT_GETINDEX_TIME += 1;
                if (DEFAULT_GETINDEX_TIME >= 2) {
                    DEFAULT_BACKOFF_PERIOD = 60;
                    DEFAULT_GETINDEX_TIME = 2;

                    Timber.d("syncIndex():  Loaded changes page, no changes. ResetData " +
                                    "DEFAULT_GETINDEX_TIME=%d DEFAULT_BACKOFF_PERIOD=%d ",
                            DEFAULT_GETINDEX_TIME, DEFAULT_BACKOFF_PERIOD);
                }
            } else {
                // Any page with changes makes the next pass run after 5 seconds.
                DEFAULT_BACKOFF_PERIOD = 5;
                Timber.d("syncIndex():  Loaded changes page, contains changes. SyncNow " +
                        "DEFAULT_BACKOFF_PERIOD=%d", DEFAULT_BACKOFF_PERIOD);

                // Update the cursor
                lastChangesCursor = listItemChanges.getCursor();
                Timber.d("syncIndex():  lastChangesCursor=%s", lastChangesCursor);

                // Update the data
                Realm.init(Lifecycle.getInstance().getApplicationContext());
                // Each page is written in its own Realm transaction, so a failed page is not
                // partly applied; the finally block closes the instance and posts a DataEvent even
                // if the transaction threw.
                Realm realm = Realm.getDefaultInstance();
                final DebugTimer debugTimer = new DebugTimer();
                try {
                    realm.executeTransaction(
                            new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    debugTimer.start();
                                    remoteDataSource.applyChanges(listItemChanges.getChanges(), realm);
                                    debugTimer.stop();
                                }

                            });
                } finally {
                    realm.close();
                    RxBus.getInstance().post(new DataEvent());

                    Timber.d("syncIndex():  Posted changes.  Inserting %d changes took %s",
                            listItemChanges.getChanges().size(),
                            debugTimer);
                }

                // During an initial index the incremental cursor is saved only on the last page,
                // so incremental sync never starts from a half-finished index; the initial cursor
                // is saved after every page so that a stopped index can resume.
                if (incremental || !lastChangesCursor.hasMore()) {
                    // Save the incremental cursor
                    remoteDataSource.setIncrementalChangesCursor(lastChangesCursor);
                }

                if (!incremental) {
                    remoteDataSource.setInitialChangesCursor(lastChangesCursor);
                }

                // Paging continues while the cursor reports more changes and syncing is still
                // running; otherwise control falls through to the end-of-sync steps.
                if (lastChangesCursor.hasMore() && running) {
                    // More changes to go
                    continue;
                }
            }

            // cancellation point
            if (!running) {
                // A stop during paging returns without saving the last modified date, so the next
                // pass goes on from the saved cursors.
                return;
            }

            // No more updates ==  done
            // Always update the last modified date.
            if ((lastChangesCursor != null && !lastChangesCursor.hasMore()) ||
                    (!listItemChanges.returnedErrors() && !listItemChanges.threwException() && listItemChanges
                            .getCursor() == null)) {
                // Stored when paging reached the end, or when the server answered without error
                // and without a cursor; once stored, later passes run in incremental mode.
                remoteDataSource.setLastModifiedDate(listItemChanges.getLastModifiedDate());
            }


            if (listItemChanges.returnedErrors()) {
                // When errors were returned, their first entry is assumed to be present.
                KwiltServerError firstError = listItemChanges.getFirstError();

                Timber.e("syncIndex():  Kwilt CS Returned error %s:\n  Details:%s",
                        firstError.message, firstError.details);
            }

            // Initial indexing finished successfully, so the initial cursor is no longer needed
            if (!incremental && !listItemChanges.returnedErrors() && !listItemChanges.threwException()) {
                // Once initial paging ends without an error or exception, the resume cursor is no
                // longer needed.
                remoteDataSource.clearInitialChangesCursor();
            }
            return;
        }
    }


    // endregion

    // region Accessors

    public int getCloudCount() {
        // The counts reflect the last successful provider listing, or zero after
        // clearRemoteStorage.
        return cloudProvider.size();
    }

    public int getSocialCount() {
        return socialProvider.size();
    }

    public int getStorageDeviceCount() {
        return storageDeviceProvider.size();
    }

    /**
     * Returns the live list rather than a copy; it is mutated while syncStorageProviders fills it.
     */
    public ArrayList<Long> getCloud() {
        return cloudProvider;
    }

    public ArrayList<Long> getSocial() {
        return socialProvider;
    }

    public ArrayList<Long> getStorageDevice() {
        return storageDeviceProvider;
    }


    // endregion

    private static class RemoteDataSyncLifecycleListener implements LifecycleListener {
        @Override
        public void lifecycleEvent(LifecycleEvent eventType) {
            // stop cancels any pending pass; a pass already running ends at its next cancellation
            // point.
            switch (eventType) {
                case Pause:
                case Logout:
                case SessionExpiry:
                    Timber.i("lifecycleEvent(): %s stopped syncing", eventType.name());
                    RemoteDataSync.getInstance().stop();
                    break;
            }
        }

        @Override
        public void lifecycleEventCompleted(LifecycleEvent eventType) {
            // Only a completed Login starts syncing; the running check in start keeps repeated
            // logins from starting a second chain.
            switch (eventType) {
                case Login:
                    Timber.i("lifecycleEvent(): %s starting syncing", eventType.name());
                    RemoteDataSync.getInstance().start();
                    break;
            }
        }
    }
}
