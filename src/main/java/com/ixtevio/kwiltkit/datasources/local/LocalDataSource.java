/*
 * Indexes the device's MediaStore images and videos into Realm as IndexItem rows with
 * mediaSourceId -1 and keeps that index in step with later MediaStore changes. Creating the
 * instance runs index() once; index() runs a full or incremental job on the io scheduler and then
 * registers contentObserver. The observer unregisters itself on its first change and pushes into
 * contentUpdateSubject, which is debounced by two seconds and then calls index() again; that call
 * registers the observer anew, so each burst of changes gives one re-index. A SharedPreferences
 * flag, true by default, decides whether the observer is registered, and setLocalEnabled changes
 * it.
 */
package com.ixtevio.kwiltkit.datasources.local;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import com.ixtevio.kwiltkit.Singleton;
import com.ixtevio.kwiltkit.domain.QueryParameters;
import com.ixtevio.kwiltkit.domain.events.DataEvent;
import com.ixtevio.kwiltkit.domain.events.RxBus;
import com.ixtevio.kwiltkit.index.IndexItem;
import com.ixtevio.kwiltkit.lifecycle.Lifecycle;

import io.realm.Realm;
import io.realm.Sort;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Emitter;
import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

import timber.log.Timber;

public class LocalDataSource {

    /**
     * Supplies the instance returned by getInstance(); creating it starts an index run from the
     * constructor.
     */
    private static Singleton<LocalDataSource> singleton = new Singleton<LocalDataSource>(){
        @Override
        protected LocalDataSource createInstance() {
            return new LocalDataSource();
        }
    };

    /**
     * Receives one value per MediaStore change seen by contentObserver. Only the debounced stream
     * in handleContentUpdate consumes it.
     */
    private PublishSubject<Boolean> contentUpdateSubject = PublishSubject.create();

    /**
     * Emits null, not a list, after each index job that returns without throwing, as a signal that
     * local items changed. Subscribers must not read the value.
     */
    public PublishSubject<List<com.ixtevio.kwiltkit.index.IndexItem>> onUpdateItems = PublishSubject.create();

    /**
     * index() returns before its job finishes because the job runs on the io scheduler, so the
     * constructor does not wait for indexing.
     */
    private LocalDataSource() {
        index();

        handleContentUpdate();
    }


    private void handleContentUpdate(){
        // Changes closer together than two seconds collapse into one index() call: changes at 0 s,
        // 1 s and 1.5 s give a single run at about 3.5 s. If index() throws here, the observer is
        // registered again, since it unregistered itself on the change and index() did not reach
        // its own registration.
        contentUpdateSubject.debounce(2, TimeUnit.SECONDS).map(new Func1<Boolean, Object>() {
            @Override
            public Object call(Boolean aBoolean) {
                try {
                    index();
                } catch (RuntimeException e) {
                    Timber.e(e, "index() failed");
                    registerContentObservers();
                }
                // map needs a return value; the empty subscriber below discards it.
                return new Object();
            }
        }).subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {

            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {

            }
        });
    }


    /**
     * Without READ_EXTERNAL_STORAGE it only logs, so an observer that unregistered itself stays
     * off. With permission it counts the rows stored with mediaSourceId -1 on the calling thread.
     * A count of zero runs LocalInitialIndexJob and any other count runs LocalUpdateJob, on the io
     * scheduler.
     */
    private void index() {
        if (ContextCompat.checkSelfPermission(Lifecycle.getInstance().getApplicationContext(),
                android.Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            Realm.init(Lifecycle.getInstance().getApplicationContext());
            Realm realm = Realm.getDefaultInstance();
            // Final so the anonymous emitter action can capture it.
            final long indexItemCount;
            try {
                indexItemCount = realm.where(IndexItem.class)
                        .equalTo("mediaSourceId", -1L)
                        .count();
            } finally {
                // Closed on this thread before the job starts, because a Realm instance belongs to
                // the thread that opened it.
                realm.close();
            }
            // The emitter never emits a value and only completes, so the empty onNext handler
            // below never runs.
            Observable.create(new Action1<Emitter<Boolean>>() {
                @Override
                public void call(Emitter<Boolean> booleanEmitter) {
                    try {
                        // Full index on first run, incremental update afterwards
                        (indexItemCount == 0
                                ? new LocalInitialIndexJob()
                                : new LocalUpdateJob()).run();
                        onUpdateItems.onNext(null);

                        booleanEmitter.onCompleted();
                    } finally {
                        // In finally so the observer is registered again even when the job throws,
                        // which keeps change tracking alive after a failed run.
                        registerContentObservers();
                    }
                }
            }, Emitter.BackpressureMode.BUFFER).subscribeOn(Schedulers.io()).subscribe(new Action1<Boolean>() {
                @Override
                public void call(Boolean aBoolean) {

                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    // Job exceptions arrive here after the finally block above has already
                    // registered the observer.
                    throwable.printStackTrace();
                }
            });
        }else {
            Timber.w("index():  READ_EXTERNAL_STORAGE denied");

        }
    }

    /**
     * Registers the one shared observer for image and video content, including descendant URIs,
     * but only while the local flag is set.
     */
    private void registerContentObservers() {
        Context context = Lifecycle.getInstance().getApplicationContext();
        if (getLocalAccount(context)) {
            context.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, contentObserver);
            context.getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, contentObserver);
        }
    }

    /**
     * Same value as getLocalAccount.
     */
    public Boolean getLocalEnabled(Context context) {


        return getLocalAccount(context);
    }

    /**
     * Enabling starts an index run, which registers the observer when its job ends. Disabling
     * unregisters the observer so changes no longer trigger indexing. The flag is then saved and a
     * DataEvent posted in that order, so listeners that read the flag see the new value.
     */
    public void setLocalEnabled(Boolean active, Context context) {


        if (active) {
            index();
        }else {
            Lifecycle.getInstance().getApplicationContext().
                    getContentResolver().unregisterContentObserver(contentObserver);
        }

        saveLocalAccount(context, active);

        RxBus.getInstance().post(new DataEvent());
    }


    private static final String MY_PREFS_NAME = "local_data";
    private static final String LOCAL_DATA = "local_name";
    private static final String MEDIA_SOURCE_ID = "mediaSourceId";
    private static final String SORTING_TIME = "sortingTime";

    /**
     * commit() writes synchronously before returning; its boolean result is ignored.
     */
    public void saveLocalAccount(Context context, boolean active) {
        SharedPreferences.Editor editor = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(LOCAL_DATA, active);
        editor.commit();
    }


    /**
     * Defaults to true, so the local source counts as enabled until it is turned off.
     */
    public boolean getLocalAccount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(LOCAL_DATA, true);
    }


    public void loadDataLocal(){
        index();
    }

    public static LocalDataSource getInstance() {
        return singleton.getInstance();
    }


    /**
     * Returns live Realm results sorted newest sortingTime first, for all ids from
     * QueryParameters.getStorageProviderIds(). The Realm instance is left open because live
     * results read through it and are tied to the calling thread.
     */
    public List<IndexItem> getAllLocalIndexItems(){
        Long[] sourceIds = QueryParameters.getStorageProviderIds();
        return  Realm.getDefaultInstance().where(IndexItem.class)
                .in("mediaSourceId", sourceIds)
                .findAllSorted("sortingTime", Sort.DESCENDING);
    }

    /**
     * Copies the rows out of Realm so the list stays usable after close() and on other threads.
     * This covers only mediaSourceId -1, newest sortingTime first.
     */
    public List<IndexItem> getAllLocalIndexItemsAsCopy(){
        Long[] sourceIds = {-1L};
        Realm realmInstance = Realm.getDefaultInstance();
        try {
            return realmInstance.copyFromRealm(realmInstance.where(IndexItem.class)
                    .in("mediaSourceId", sourceIds)
                    .findAllSorted("sortingTime", Sort.DESCENDING));
        } finally {
            realmInstance.close();
        }
    }


    /**
     * Runs on the main thread. On a change it unregisters itself, and it stays unregistered until
     * index() finishes its next job and registers it again.
     */
    private final ContentObserver contentObserver = new ContentObserver(
            new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            Lifecycle.getInstance()
                    .getApplicationContext()
                    .getContentResolver()
                    .unregisterContentObserver(this);
            contentUpdateSubject.onNext(true);
            Timber.d("Content change");
        }
    };



}
