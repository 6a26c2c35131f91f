/*
 * Builds the first full index of the device's images and videos. It queries the MediaStore files
 * table for both media types, then, inside one Realm write transaction, upserts a collection and
 * an item for each row using helpers inherited from LocalIndexJob. Rows in the app's shared-image
 * folder, and rows whose file size is zero, are skipped. Partial results are committed and
 * announced on RxBus in batches while the loop runs. A final DataEvent is posted on both exit
 * paths, including a null cursor.
 */
package com.ixtevio.kwiltkit.datasources.local;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.ixtevio.kwiltkit.domain.events.DataEvent;
import com.ixtevio.kwiltkit.domain.events.RxBus;
import com.ixtevio.kwiltkit.index.IndexCollection;
import com.ixtevio.kwiltkit.index.IndexItem;
import com.ixtevio.kwiltkit.lifecycle.Lifecycle;
import com.ixtevio.kwiltkit.views.ShareOperation;

import io.realm.Realm;

import java.util.Date;

import timber.log.Timber;

class LocalInitialIndexJob extends LocalIndexJob implements Runnable {

    @Override
    public void run() {
        final Uri queryUri = MediaStore.Files.getContentUri("external");
        final Cursor cursor = Lifecycle.getInstance().getApplicationContext().getContentResolver().query(queryUri,
                MEDIA_PROPERTIES,
                MediaStore.Files.FileColumns.MEDIA_TYPE
                        + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR "
                        + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO,
                null,
                IMAGE_SORT_ORDER);

        Timber.d("run():  cursor %s", cursor);

        // Realm must be initialised with the application context before getDefaultInstance can be
        // used on this worker thread.
        Realm.init(Lifecycle.getInstance().getApplicationContext());
        final Realm realm = Realm.getDefaultInstance();
        // One timestamp is stamped on every collection and item written by this run.
        final Date updatedTime = new Date();
        // A null cursor still closes the Realm and posts a DataEvent, so listeners refresh even
        // though nothing was indexed.
        if (cursor == null) {
            if (cursor!=null) {
                cursor.close();
            }
            realm.close();

            Timber.d("execute():  Finally Posting changes");
            RxBus.getInstance().post(new DataEvent());
            return;
        }

        try {

            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    long rootCollectionId = getRootCollectionId(realm);
                    int i = 0;
                    while (cursor.moveToNext()) {

                        int dataIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                        String path = cursor.getString(dataIndex);
                        if (path.contains("Documents/Kwilt/kwilt_shared_image") || ShareOperation.getFileSize(path) == 0) {
                            Timber.d("execute():  delete_share_image %s", path);
                            continue;
                        }
                        // Committing and reopening keeps a transaction open for
                        // executeTransaction's own final commit while publishing the rows written
                        // so far. Skipped rows do not advance i, so with 120 indexed rows commits
                        // happen at i = 0, 10, 20, 30, 40, 50 and 100.
                        if (i<50&&i%10==0||i%50==0) {
                            realm.commitTransaction();
                            realm.beginTransaction();
                            // update screen every 10 items for the first 50 items and thereafter every 50 items
                            RxBus.getInstance().post(new DataEvent());
                            Timber.d("execute():  Posting changes");
                        }
                        // The collection is written before its item because the item is built with
                        // the collection's id.
                        IndexCollection collection = indexCollection(cursor, rootCollectionId, updatedTime);
                        realm.copyToRealmOrUpdate(collection);
                        IndexItem newItem = indexItem(cursor, collection.getId(), updatedTime);
                        realm.copyToRealmOrUpdate(newItem);
                        i++;
                    }
                }
            });

        } finally {
            if (cursor!=null) {
                cursor.close();
            }
            realm.close();

            Timber.d("execute():  Finally Posting changes");
            RxBus.getInstance().post(new DataEvent());
        }

    }

}
