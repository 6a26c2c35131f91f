/*
 * Deletes the item shown on the single-image screen when the user confirms, by one of two paths. A
 * local item is deleted from disk and then from the MediaStore by its id. Then a broadcast goes
 * out, local data reloads and the activity gets the pager's current page. A remote item is deleted
 * on its SD card media source through SdCardCopyService. On success its Realm rows are removed,
 * index listeners are signalled and the activity finishes.
 */
package com.ixtevio.ui.single_image

import android.content.ContentUris
import android.content.DialogInterface
import android.provider.MediaStore
import android.widget.Toast

import com.ixtevio.kwiltkit.datasources.local.LocalDataSource
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSource
import com.ixtevio.kwiltkit.domain.GetIndexItemsForFilterType
import com.ixtevio.kwiltkit.domain.ShoeboxFileData
import com.ixtevio.kwiltkit.index.IndexItem
import com.ixtevio.kwiltkit.views.HackyViewPager
import com.ixtevio.sample.R
import com.ixtevio.ui.main_menu.sdcard.SdCardCopyService

import java.io.File
import java.net.MalformedURLException
import java.net.URL

import io.realm.Realm

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

internal class DeleteConfirmListener(private val item: IndexItem, private val activity: SingleImageTransferActivity): DialogInterface.OnClickListener {
    /**
     * Neither dialog nor which is read, so any button this listener is attached to starts the
     * deletion.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        if (item.isLocal) {
            try {
                // Every "file:" occurrence is removed, e.g. "file:/sdcard/DCIM/a.jpg" becomes
                // "/sdcard/DCIM/a.jpg".
                val filePath = item.sourceUrl.replace("file:", "")
                val file = File(filePath)
                // The MediaStore row is only touched once the file itself is gone; File.delete
                // signals failure by returning false rather than throwing.
                if (file.delete()) {
                    val contentResolver = activity.contentResolver
                    val uri = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), item.id.toLong())
                    // The returned count is the number of rows removed; zero leads to the error
                    // toast below.
                    val dCount = contentResolver.delete(uri, null, null)
                    if (dCount > 0) {
                        val path = file.toString()
                        activity.notifyDeleteBroadCast(path)
                        LocalDataSource.getInstance().loadDataLocal()
                        // The pager's current index is read after the reload and passed to
                        // onDeletedImage together with the item.
                        val viewPager = activity.findViewById(R.id.vpImages) as HackyViewPager
                        activity.onDeletedImage(item, viewPager.currentItem)
                    } else {
                        Toast.makeText(activity, if (!item.isVideo) R.string.error_delete_image else R.string.error_delete_video, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(activity, if (!item.isVideo) R.string.error_delete_image else R.string.error_delete_video, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Any exception here is logged and reported to the user.
                Timber.e(e)
                Toast.makeText(activity, if (!item.isVideo) R.string.error_delete_image else R.string.error_delete_video, Toast.LENGTH_SHORT).show()
            }
        } else {
            try {
                val path = URL(item.thumbnailUrl).path
                // dropLastWhile strips the empty segments that a trailing slash would add.
                val paths = path.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (paths.size < 2) {
                    Toast.makeText(activity, if (!item.isVideo) R.string.error_delete_image else R.string.error_delete_video, Toast.LENGTH_SHORT).show()
                    return
                }
                // The second-to-last path segment identifies the file on the SD card
                val fileName = paths[paths.size -2]
                val shoeboxFileData = ShoeboxFileData()
                shoeboxFileData.id = fileName
                val shoeboxFileDatum: ArrayList<ShoeboxFileData> = ArrayList()
                shoeboxFileDatum.add(shoeboxFileData)
                val ms = RemoteDataSource.getInstance().getMediaSourceById(item.mediaSourceId)
                // Without a session no request is sent and the delete is reported as failed at
                // once.
                if (ms != null && ms.session != null) {
                    activity.loading(true)
                    // The request runs on an IO thread while both callbacks run on the main
                    // thread, where the activity's UI is updated.
                    SdCardCopyService().sdCardDelete(ms.session, shoeboxFileDatum).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ sdCardDeleteResponse ->
                                activity.loading(false)
                                if (sdCardDeleteResponse.isSuccess) {
                                    val realm = Realm.getDefaultInstance()
                                    // Removes every IndexItem row with this id in one transaction;
                                    // the Realm instance is closed right after.
                                    realm.executeTransaction { realm.where(IndexItem::class.java).equalTo("id", item.id).findAll().deleteAllFromRealm() }
                                    realm.close()
                                    // Emitting true tells subscribers of updateIndexItems that
                                    // stored items changed.
                                    GetIndexItemsForFilterType.updateIndexItems.onNext(true)
                                    activity.finish()
                                } else {
                                    activity.loading(false)
                                    activity.onUnableToDelete()
                                }
                            }) { throwable ->
                                activity.loading(false)
                                activity.onUnableToDelete()
                            }
                } else {
                    activity.onUnableToDelete()
                }
            } catch (e: MalformedURLException) {
                activity.loading(false)
                Timber.e(e)
                activity.onUnableToDelete()
            }
        }
    }
}
