/*
 * Handles the confirming click of a delete dialog for one IndexItem, and takes one of two paths.
 * For a local item, the file is deleted from storage first and then its MediaStore row; on success
 * the activity broadcasts the deletion, reloads local data and drops the current page, and any
 * failure shows a toast. For any other item, the delete is sent to the SD card through
 * SdCardCopyService on the io scheduler. The response arrives on the main thread in
 * SdCardDeleteHandler, which reads this listener's item and activity.
 */
package com.ixtevio.ui.single_image

import android.content.ContentUris
import android.content.DialogInterface
import android.provider.MediaStore
import android.widget.Toast

import com.ixtevio.kwiltkit.datasources.local.LocalDataSource
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSource
import com.ixtevio.kwiltkit.domain.ShoeboxFileData
import com.ixtevio.kwiltkit.index.IndexItem
import com.ixtevio.kwiltkit.views.HackyViewPager
import com.ixtevio.sample.R
import com.ixtevio.ui.main_menu.sdcard.SdCardCopyService

import java.io.File
import java.net.MalformedURLException
import java.net.URL

import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers

import timber.log.Timber

internal class DeleteClickListener(val item: IndexItem, val activity: SingleImageActivity) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        if (item.isLocal) {
            try {
                val temp = item.sourceUrl.replace("file:/", "")
                val mediaFile = File(temp)
                // The MediaStore row is touched only after the file itself is gone, so a failed
                // file delete leaves the media index unchanged.
                if (mediaFile.delete()) {
                    // Builds the row URI from item.id in the external files table, so this relies
                    // on item.id being the MediaStore row id.
                    val contentUri = ContentUris.withAppendedId(
                            MediaStore.Files.getContentUri("external"), item.id)
                    val rows = activity.contentResolver.delete(contentUri, null, null)
                    if (rows > 0) {
                        activity.notifyDeleteBroadCast(mediaFile.toString())
                        LocalDataSource.getInstance().loadDataLocal()
                        // The pager's current page index is passed along with the item so the
                        // activity can update its pages.
                        val currentPosition = activity.findViewById<HackyViewPager>(R.id.vpImages).currentItem
                        activity.onDeletedImage(item, currentPosition)
                    } else {
                        Toast.makeText(activity, if (!item.isVideo) R.string.error_delete_image else R.string.error_delete_video, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(activity, if (!item.isVideo) R.string.error_delete_image else R.string.error_delete_video, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Any exception from the file system or the content resolver ends here: it is
                // logged and shown with the same toast as the failure branches.
                Timber.e(e)
                Toast.makeText(activity, if (!item.isVideo) R.string.error_delete_image else R.string.error_delete_video, Toast.LENGTH_SHORT).show()
            }

        } else {
            try {
                // Splits the thumbnail URL's path and drops trailing empty pieces; for example
                // "/thumbs/abc123/small.jpg" gives ["", "thumbs", "abc123", "small.jpg"], and the
                // second-to-last piece, "abc123", becomes the SD card image id.
                val thumbnailPieces = URL(item.thumbnailUrl).path.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                // With fewer than two pieces there is no segment before the last one to use as the
                // id.
                if (thumbnailPieces.size < 2) {
                    Toast.makeText(activity, if (!item.isVideo) R.string.error_delete_image else R.string.error_delete_video, Toast.LENGTH_SHORT).show()
                    return
                }
                val sdCardImageId = thumbnailPieces[thumbnailPieces.size - 2]

                val shoeboxFilesData = ShoeboxFileData()
                shoeboxFilesData.id = sdCardImageId
                val imagesToDelete = ArrayList<com.ixtevio.kwiltkit.domain.ShoeboxFileData>()
                imagesToDelete.add(shoeboxFilesData)

                val sdCardMediaSource = RemoteDataSource.getInstance().getMediaSourceById(item.mediaSourceId)
                // Without a media source or a session the request cannot be sent, so failure is
                // reported without ever showing the loading state.
                if (sdCardMediaSource != null && sdCardMediaSource!!.session != null) {
                    // Loading is cleared either by SdCardDeleteHandler or by the error action
                    // below.
                    activity.loading(true)
                    SdCardCopyService().sdCardDelete(sdCardMediaSource!!.session, imagesToDelete)!!
                            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                            .subscribe(SdCardDeleteHandler<Any>(this), Action1<Throwable> {
                                activity.loading(false)
                                activity.onUnableToDelete()
                            })
                } else {
                    activity.onUnableToDelete()
                }
            } catch (e: MalformedURLException) {
                // Reached when thumbnailUrl cannot be parsed as a URL; other exceptions on this
                // path are not caught here.
                activity.loading(false)
                Timber.e(e)
                activity.onUnableToDelete()
            }

        }
    }
}
