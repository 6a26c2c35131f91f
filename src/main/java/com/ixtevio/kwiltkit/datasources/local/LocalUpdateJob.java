/*
 * Brings an existing local index up to date with MediaStore in two passes, run in order.
 * detectAdditions upserts images and videos added or modified after the newest modifiedTime among
 * local items, and detectDeletions removes local items whose ids no longer appear in the files
 * table. Local items are those with mediaSourceId -1. Each pass opens and closes its own Realm
 * instance and does its writes in a single transaction. A DataEvent is posted on RxBus only when a
 * pass may have changed the index, and additions do nothing until some local item exists to supply
 * the starting date.
 */
package com.ixtevio.kwiltkit.datasources.local;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.ixtevio.kwiltkit.domain.events.DataEvent;
import com.ixtevio.kwiltkit.domain.events.RxBus;
import com.ixtevio.kwiltkit.index.IndexCollection;
import com.ixtevio.kwiltkit.index.IndexItem;
import com.ixtevio.kwiltkit.lifecycle.Lifecycle;
import com.ixtevio.kwiltkit.views.ShareOperation;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Date;

class LocalUpdateJob extends LocalIndexJob implements Runnable {

    @Override
    public void run() {
        final Uri queryUri = MediaStore.Files.getContentUri("external");
        final Context context = Lifecycle.getInstance().getApplicationContext();

        detectAdditions(queryUri, context);
        detectDeletions(queryUri, context);
    }

    private void detectAdditions(final Uri queryUri, final Context context) {
        final Realm realm = Realm.getDefaultInstance();
        // The newest modifiedTime among local items is the starting mark; null means no local item
        // exists yet, so the pass returns without querying.
        Date maxModifiedDate = realm.where(IndexItem.class)
                .equalTo("mediaSourceId", -1l)
                .maximumDate("modifiedTime");
        if (maxModifiedDate == null) {
            realm.close();
            return;
        }
        // Selects rows that are an image or a video and whose DATE_ADDED or DATE_MODIFIED is
        // greater than maxModifiedDate.getTime(). The parentheses keep the OR of the type test
        // separate from the OR of the date test.
        String filterCriteria = "("
                + MediaStore.Files.FileColumns.MEDIA_TYPE
                + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                + " OR "
                + MediaStore.Files.FileColumns.MEDIA_TYPE
                + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                + ")"
                + " AND ("
                + MediaStore.Files.FileColumns.DATE_ADDED
                + ">" + maxModifiedDate.getTime()
                + " OR "
                + MediaStore.Files.FileColumns.DATE_MODIFIED
                + ">" + maxModifiedDate.getTime()
                + ")";

        final Cursor cursor = context.getContentResolver().query(queryUri, MEDIA_PROPERTIES, filterCriteria, null, IMAGE_SORT_ORDER);
        // One timestamp is shared by everything written in this pass.
        final Date updatedTime = new Date();
        if (cursor == null) {
            if (cursor!=null) {
                if (cursor.getCount()>0) {
                    Log.d(LocalUpdateJob.class.getSimpleName(), "Posting changes");
                    RxBus.getInstance().post(new DataEvent());
                }
                cursor.close();
            }
            realm.close();
            return;
        }
        try {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    long rootCollectionId = getRootCollectionId(realm);
                    while (cursor.moveToNext()) {
                        int dataIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                        String path = cursor.getString(dataIndex);
                        // Same skip rule as the initial index: files in the app's shared-image
                        // folder and files with a size of zero are not indexed.
                        if (path.contains("Documents/Kwilt/kwilt_shared_image") || ShareOperation.getFileSize(path) == 0) {
                            Log.d(LocalUpdateJob.class.getSimpleName(), "delete_share_image");
                            continue;
                        }
                        // Upserting by primary key means re-modified media overwrite their earlier
                        // collection and item instead of duplicating them.
                        IndexCollection collection = indexCollection(cursor, rootCollectionId, updatedTime);
                        realm.copyToRealmOrUpdate(collection);
                        IndexItem newItem = indexItem(cursor, collection.getId(), updatedTime);
                        realm.copyToRealmOrUpdate(newItem);
                    }
                }
            });
        } finally {
            if (cursor!=null) {
                // The event is posted whenever the query returned rows, even if every row was
                // skipped.
                if (cursor.getCount()>0) {
                    Log.d(LocalUpdateJob.class.getSimpleName(), "Posting changes");
                    RxBus.getInstance().post(new DataEvent());
                }
                cursor.close();
            }
            realm.close();
        }
    }

    private void detectDeletions(final Uri queryUri, final Context context) {
        final Realm realm = Realm.getDefaultInstance();
        // A one-element array lets the anonymous transaction set a flag that the finally block
        // reads, since captured locals must be effectively final.
        final boolean[] eventNeedsPosted = {false};

        // No selection is given, so every row of the files table counts as present, not only
        // images and videos; only the _ID column is fetched.
        final Cursor cursor = context.getContentResolver().query(queryUri, new String[]{MediaStore.Files.FileColumns._ID}, null, null, IMAGE_SORT_ORDER);
        if (cursor == null) {
            if (cursor!=null) {
                cursor.close();
            }
            if (eventNeedsPosted[0]) {
                Log.d(LocalUpdateJob.class.getSimpleName(), "Posting changes");
                RxBus.getInstance().post(new DataEvent());
            }
            realm.close();
            return;
        }

        try {

            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    // The array is sized from getCount, so each id read fills one slot and no slot
                    // stays null.
                    Long[] mediaIds = new Long[cursor.getCount()];
                    int i = 0;
                    while (cursor.moveToNext()) {
                        int idColumnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
                        mediaIds[i++] = cursor.getLong(idColumnIndex);
                    }

                    if (mediaIds.length == 0) {
                        // an empty id list would otherwise delete every local item

                    } else {
                        // Deletes local items whose id is not among the MediaStore ids, leaving
                        // items of remote sources untouched. For example, MediaStore ids {4, 7}
                        // with local items 4, 7 and 9 delete only item 9.
                        RealmResults<IndexItem> deleteItems = realm.where(IndexItem.class)
                                .equalTo("mediaSourceId", -1l)
                                .not()
                                .in("id", mediaIds)
                                .findAll();
                        if (deleteItems.size() > 0) {
                            deleteItems.deleteAllFromRealm();
                            eventNeedsPosted[0] = true;
                        }
                    }
                }
            });
        } finally {
            if (cursor!=null) {
                cursor.close();
            }
            // Listeners are notified only when at least one item was deleted.
            if (eventNeedsPosted[0]) {
                Log.d(LocalUpdateJob.class.getSimpleName(), "Posting changes");
                RxBus.getInstance().post(new DataEvent());
            }
            realm.close();
        }
    }
}
