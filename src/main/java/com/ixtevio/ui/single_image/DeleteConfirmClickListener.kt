/*
 * Deletes the shown media item when the user confirms the dialog, by one of two paths. A local
 * item is removed from disk, then from the MediaStore, then local data is reloaded and the
 * activity is told which pager page went. A remote item is identified by a file id taken from its
 * thumbnail URL and deleted through SdCardCopyService on an IO thread, with the reply handled by
 * DeleteResponseAction on the main thread. Each failure ends in a toast or in onUnableToDelete.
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

//TODO:  is private more efficient than an internal class?
internal class DeleteConfirmClickListener(val item: IndexItem, val activity: SingleImageNewActivity): DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        val delShareItem: IndexItem = item
        if (delShareItem.isLocal) {
            try {
                // Strips each "file:/" occurrence from the source URL to get a filesystem path.
                val oldImagePath = delShareItem.sourceUrl.replace("file:/", "")
                val fileDelete = File(oldImagePath)
                // The MediaStore row is only touched after the file delete succeeds, so a failed
                // delete leaves both the file and the index as they were.
                if (fileDelete.delete()) {
                    val rows: Int
                    val uri = ContentUris
                        .withAppendedId(MediaStore.Files.getContentUri("external"), delShareItem.id)
                    rows = activity.getContentResolver().delete(uri, null, null)
                    if (rows > 0) {
                        val fileDeleted = fileDelete.toString()
                        activity.notifyDeleteBroadCast(fileDeleted)
                        // Local data is reloaded before the activity is given the pager's current
                        // position, so it can drop that page.
                        LocalDataSource.getInstance().loadDataLocal()
                        val viewPager =
                            activity.findViewById<HackyViewPager>(R.id.vpImages)
                        activity.onDeletedImage(delShareItem, viewPager.currentItem)
                    } else {
                        Toast.makeText(
                            activity, if (!delShareItem.isVideo) R.string.error_delete_image else R.string.error_delete_video,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    Toast.makeText(
                        activity,
                        if (!delShareItem.isVideo) R.string.error_delete_image else R.string.error_delete_video,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } catch (e: Exception) {
                // Any failure in this branch is logged and reported to the user.
                Timber.e(e)
                Toast.makeText(
                    activity, if (!delShareItem.isVideo) R.string.error_delete_image else R.string.error_delete_video,
                    Toast.LENGTH_SHORT
                ).show()
            }
        } else {
            try {
                val pieces: Array<String>
                val thumbnailUrl = delShareItem.thumbnailUrl
                val url = URL(thumbnailUrl)
                val urlPath = url.path
                // Example: the path /a/files/abc/thumb splits into "", a, files, abc, thumb;
                // trailing empty pieces are dropped, so a trailing slash gives the same result.
                pieces = urlPath.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (pieces.size < 2) {
                    Toast.makeText(
                        activity,
                        if (!delShareItem.isVideo) R.string.error_delete_image else R.string.error_delete_video,
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                // The second-to-last path segment is taken as the file id, abc in the example
                // above.
                val fileId = pieces[pieces.size - 2]
                val shoeboxFileData = ShoeboxFileData()
                shoeboxFileData.id = fileId
                val files = ArrayList<ShoeboxFileData>()
                files.add(shoeboxFileData)

                val mediaSource = RemoteDataSource.getInstance().getMediaSourceById(delShareItem.mediaSourceId)

                // Deleting needs a live session with the media source; without one the source is
                // reported offline and no request is sent.
                if (mediaSource != null && mediaSource.getSession() != null) {
                    Timber.d("onDelete():  Calling sdCardDelete to perform deletion")
                    activity.loading(true)
                    // The request runs on an IO thread, and both the success handler and the error
                    // handler run on the main thread, where they can clear the loading indicator.
                    SdCardCopyService().sdCardDelete(mediaSource.getSession(), files)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(DeleteResponseAction(this), object: Action1<Throwable> { override fun call(error: Throwable) {
                            Timber.e(error, "onDelete():  Exception")
                            activity.loading(false)
                            activity.onUnableToDelete(activity.getString(R.string.kwilt_unexpected_exception_error))
                        } } )
                } else {
                    Timber.w("onDelete():  Media source is null or media source session is null")
                    activity.onUnableToDelete(activity.getString(R.string.shoebox_is_offline))
                }
            } catch (e: MalformedURLException) {
                activity.loading(false)
                Timber.e(e, "onDelete():  Malformed URL exception")
                activity.onUnableToDelete(activity.getString(R.string.kwilt_unexpected_exception_error))
            }
        }
    }
}
