package com.ixtevio.ui.main

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.FileProvider
import androidx.drawerlayout.widget.DrawerLayout
import com.github.tcking.giraffecompressor.GiraffeCompressor
import com.ixtevio.data.remote.ScanNewDevice
import com.ixtevio.kwiltkit.Helper.DataManager
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSync
import com.ixtevio.kwiltkit.index.IndexItem
import com.ixtevio.kwiltkit.lifecycle.LifecycleListener
import com.ixtevio.kwiltkit.views.ItemSelectionListener
import com.ixtevio.kwiltkit.views.KwiltWidgetView
import com.ixtevio.kwiltkit.views.LoadingDataListener
import com.ixtevio.kwiltkit.views.OpenOperation
import com.ixtevio.kwiltkit.views.PhotoStreamFragment
import com.ixtevio.kwiltkit.views.ShareCallBack
import com.ixtevio.kwiltkit.views.ShareOperation
import com.ixtevio.sample.R
import com.ixtevio.ui.main.base.BaseSettingsDrawerActivity
import com.ixtevio.ui.main.sub_group.DeletionProcessor
import com.ixtevio.ui.select_source.SelectSourceActivity
import com.ixtevio.ui.setup_new_device.SetupNewDeviceActivity
import id.zelory.compressor.Compressor
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber

class MainActivity : BaseSettingsDrawerActivity(), LifecycleListener, ItemSelectionListener, ShareCallBack, KwiltWidgetView.SourceSelectedListener, PhotoStreamFragment.AddPhotoSourceListener, PhotoStreamFragment.FilterTypeChecker,
        PhotoStreamFragment.SearchSourceListener, LoadingDataListener, DeletionProcessor.DeletionParent, OpenOperation.OpenOperationListener {

    private val scanNewDevice: ScanNewDevice by lazy { ScanNewDevice(this) }


    private var totalMediaShare = 0
    private var loadedMediaShare = 0
    private var loadAllMediaShare = false

    private var uris: ArrayList<Uri> = ArrayList()

    private var selectedIndexFab: Int = 0



    /**
     * Prepares every item in DataManager.listImagePrinter for sharing at the size chosen by
     * selectioncriteria. 1 bounds images to 400x400 at quality 30 and scales videos by 0.9. 2
     * bounds images to 1000x1000 at quality 60 and keeps the video scale at 1. Any other value
     * shares the original file.
     */
    private fun sizeSelectionDialog(selectioncriteria: Int) {
        findViewById<RelativeLayout>(R.id.progress_dialog_layout).visibility = View.VISIBLE
        findViewById<AppCompatTextView>(R.id.files_processed_label).text = getString(R.string.files_processed)
        findViewById<AppCompatTextView>(R.id.file_count).text = getString(R.string.fraction_one, DataManager.listImagePrinter.size)

        // Counters and collected uris are zeroed before the loop, so totals from an earlier run
        // never mix with this one.
        cancelDialog()
        resetSharing()
        totalMediaShare = 0
        loadedMediaShare = 0
        loadAllMediaShare = false
        ShareOperation.total = 0L
        ShareOperation.totalFileSize = 0
        ShareOperation.fileDownloadingPercent = 0
        uris.clear()

        if (DataManager.listImagePrinter.size > 0) {
            var foundVideo = false;
            for (i in DataManager.listImagePrinter.indices) {
                var item = DataManager.listImagePrinter[i]
                var shareUri = ShareOperation.url(item!!.thumbnailUrl)

                // An empty thumbnail url stops the whole method, not just this item. Items already
                // dispatched stay dispatched, and loadAllMediaShare stays false.
                if (TextUtils.isEmpty(shareUri)) {
                    return
                }


                // Items whose mediaSourceId is not -1 go through shareSelectedImage. If the wanted
                // url is null, the thumbnail-based shareUri is kept.
                if (item!!.mediaSourceId != -1L) {
                    totalMediaShare++
                    if (item.mimeType == null) {
                        item.mimeType = ""
                    }
                    if (item.isVideo == false) {
                        if (selectioncriteria == 1) {
                            if (item.thumbnailUrl != null) {
                                shareUri = ShareOperation.url(item.thumbnailUrl)
                            }
                            shareSelectedImage(item.title, shareUri, item.isVideo, item.mimeType, selectioncriteria)
                        } else {
                            if (item.sourceUrl != null) {
                                shareUri = ShareOperation.url(item.sourceUrl)
                            }
                            shareSelectedImage(item.title, shareUri, item.isVideo, item.mimeType, selectioncriteria)
                        }
                    } else {
                        if (item.sourceUrl != null) {
                            shareUri = ShareOperation.url(item.sourceUrl)
                        }
                        shareSelectedImage(item.title, shareUri, item.isVideo, item.mimeType, selectioncriteria)
                    }
                    // foundVideo is set for every item with a source id, whether or not it is a
                    // video. Local videos never set it.
                    foundVideo = true;
                } else if (item!!.isVideo) {
                    totalMediaShare++
                    when (selectioncriteria) {
                        1 -> {
                            val outputLow = File(item.sourceUrl.replace("file:/", ""))

                            // The compressed copy keeps the source file name inside
                            // kwiltTempFolder. The bit rate is 1920 * 1080 = 2,073,600.
                            GiraffeCompressor.create()
                                    .input(item.sourceUrl.replace("file:/", ""))
                                    .output(Environment.getExternalStorageDirectory().path + "/kwiltTempFolder/" + outputLow.name)
                                    .bitRate(1920 * 1080)
                                    .resizeFactor(0.9f)
                                    .ready()
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(object : Subscriber<GiraffeCompressor.Result>() {
                                        override fun onCompleted() {
                                        }

                                        // A failed compression is only logged, so that item never
                                        // reaches loadedMediaCallback.
                                        override fun onError(e: Throwable) {
                                            Timber.e(e, "sizeSelectionDialog():  Exception caught")
                                        }

                                        // The copy is scanned so it gets a media store uri, which
                                        // is handed to loadedMediaCallback once the scan finishes.
                                        override fun onNext(result: GiraffeCompressor.Result) {
                                            // Register the compressed copy with the media store before sharing it
                                            MediaScannerConnection.scanFile(
                                                    this@MainActivity,
                                                    arrayOf(Environment.getExternalStorageDirectory().path + "/kwiltTempFolder/" + outputLow.name),
                                                    null,
                                                    { _, uri -> loadedMediaCallback(uri) }
                                            )
                                        }
                                    })


                        }
                        2 -> {
                            val outputLow = File(item.sourceUrl.replace("file:/", ""))
                            GiraffeCompressor.create()
                                    .input(item.sourceUrl.replace("file:/", ""))
                                    .output(Environment.getExternalStorageDirectory().path + "/kwiltTempFolder/" + outputLow.name)
                                    .bitRate(1920 * 1080)
                                    .resizeFactor(1f)
                                    .ready()
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(object : Subscriber<GiraffeCompressor.Result>() {
                                        override fun onCompleted() {
                                        }

                                        override fun onError(e: Throwable) {
                                            Timber.e(e, "sizeSelectionDialog():  Exception caught")
                                        }

                                        override fun onNext(result: GiraffeCompressor.Result) {
                                            // Register the compressed copy with the media store before sharing it
                                            MediaScannerConnection.scanFile(
                                                    this@MainActivity,
                                                    arrayOf(Environment.getExternalStorageDirectory().path + "/kwiltTempFolder/" + outputLow.name),
                                                    null,
                                                    { _, uri -> loadedMediaCallback(uri) }
                                            )
                                        }
                                    })
                        }
                        else -> {
                            // At original size, the video is scanned in place and no copy is
                            // written.
                            val originVideo = File(item.sourceUrl.replace("file:/", ""))
                            MediaScannerConnection.scanFile(
                                    this,
                                    arrayOf(originVideo.toString()),
                                    null,
                                    { _, uri -> loadedMediaCallback(uri) }
                            )
                        }
                    }
                } else if (selectioncriteria == 1) {
                    val outputLow = File(shareUri!!.replace("file:/", ""))
                    val thumb_bitmap: File
                    try {
                        // The compressed image goes to kwiltTempFolder. An IOException skips only
                        // this item.
                        thumb_bitmap = Compressor(this).setMaxWidth(400).setMaxHeight(400).setQuality(30)
                                .setDestinationDirectoryPath(Environment.getExternalStorageDirectory().path + "/kwiltTempFolder").compressToFile(outputLow)
                        // getImageContentUri can return null, and that null is passed on as is.
                        loadedMediaCallback(getImageContentUri(this, thumb_bitmap))
                    } catch (e: IOException) {
                        Timber.e(e, "sizeSelectionDialog():  Exception caught")
                    }
                } else if (selectioncriteria == 2) {
                    val outputLow = File(shareUri!!.replace("file:/", ""))
                    val photo_bitmap: File
                    try {
                        photo_bitmap = Compressor(this).setMaxWidth(1000).setMaxHeight(1000).setQuality(60)
                                .setDestinationDirectoryPath(Environment.getExternalStorageDirectory().path + "/kwiltTempFolder").compressToFile(outputLow)
                        loadedMediaCallback(getImageContentUri(this, photo_bitmap))
                    } catch (e: IOException) {
                        Timber.e(e, "sizeSelectionDialog():  Exception caught")
                    }

                } else {
                    shareUri = ShareOperation.url(item.sourceUrl)
                    // The authority must match a FileProvider declared as package name plus
                    // ".share". Otherwise getUriForFile throws for the path.
                    loadedMediaCallback(FileProvider.getUriForFile(this, this.getPackageName() + ".share", File(shareUri!!.replace("file:/", ""))))
                }
            }

            // Results from compressions and scans arrive later on the main thread. This flag marks
            // that every item has at least been dispatched.
            loadAllMediaShare = true
            // Loading is only ended here when no item had a source id and some uris were already
            // collected synchronously.
            if (!foundVideo && uris.size > 0) {
                loading(false)
            }
        }
    }

    /**
     * Deletes only the direct children of kwiltTempFolder. A child that is a non-empty directory
     * is left, because File.delete fails on it.
     */
    private fun removeFile() {
        val dir = File(Environment.getExternalStorageDirectory().path + "/kwiltTempFolder")
        if (dir.isDirectory) {
            val children = dir.list()
            if (children != null) {
                for (i in children!!.indices) {
                    File(dir, children!![i]).delete()
                }
            }
        }
    }


     fun fabButtonClick(position: Int) {
         // Runs 500 ms later. Position 7 still changes the tab but does not replace
         // selectedIndexFab.
         Handler().postDelayed({
             if (position != 7) {
                 selectedIndexFab = position
             }
             setMediaSources()
             findViewById<KwiltWidgetView>(R.id.keyView)!!.changeTabSelection(position)
         },500)
     }



    private fun drawerClick() {
        hideKwiltMenu()
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(Gravity.END)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
        } else findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(Gravity.END)
    }

    override fun shareImage(item: IndexItem) {

    }

    override fun shareMessengerImage(item: IndexItem) {

    }


    /**
     * Copies the file into DCIM/Camera under the same name and deletes the input afterwards. Any
     * path containing ".mp4" is scanned; all others go to saveExifData.
     */
    private fun moveFile(inputPath: String?) {

        var `in`: InputStream? = null
        var out: OutputStream? = null

        try {

            //create output directory if it doesn't exist
            val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + File.separator + "Camera")


            // mkdirs creates DCIM/Camera along with any missing parent folders.
            if (!dir.exists()) {
                dir.mkdirs()
            }

            val inFile = File(inputPath)
            if (!inFile.exists()) {
                inFile.mkdirs()
            }


            val outFile = File(dir, inFile.name)


            `in` = FileInputStream(inFile)
            `in` = BufferedInputStream(`in`)
            out = FileOutputStream(outFile)


            val buffer = ByteArray(1024)
            var read: Int = 0
            while (`in`.available() > 0) {

                read = `in`.read(buffer);
                out.write(buffer, 0, read);

            }

            `in`.close()
            out.flush()
            out.close()

            File(inputPath).delete()

            // contains() matches ".mp4" anywhere in the path, not only at the end.
            if (outFile.toString().contains(".mp4")) {
                scanPhoto(outFile.toString())
            } else {
                saveExifData(outFile.toString())
            }

        } catch (e: FileNotFoundException) {
            Timber.e(e, "moveFile():  Exception caught")
        } catch (e: IOException) {
            Timber.e(e, "moveFile():  Exception caught")
        }

    }

    private fun showUserEventMessage(message: String) {
        AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .setCancelable(true)
                .show()
        RemoteDataSync.onUserEventMessage.onNext(null)
    }


    private fun showFindShoeboxDialog() {
        AlertDialog.Builder(this)
                .setMessage(R.string.detected_new_device)
                .setPositiveButton(R.string.yes) { dialog, id ->
                    addExistingShoebox()
                }
                .setNegativeButton(R.string.no, null)
                .setCancelable(false)
                .show()
    }

    private fun addExistingShoebox() {
        val intent = Intent(this, SetupNewDeviceActivity::class.java)
        // Passes "addExisting" with the value "add" to SetupNewDeviceActivity.
        intent.putExtra("addExisting", "add")
        startActivity(intent)
    }


    override fun onSelectOption(item: IndexItem?) {


    }

    override fun onDeleteImage(indexItem: IndexItem) {

    }

    override fun onFinishDelete() {

    }

    override fun percentageCount(percentage: Int?) {

    }

    private fun onTitleClick() {
        hideKwiltMenu()
        // Filter values above 3 ignore the title tap and do not open the source picker.
        val isAllMediaSource = findViewById<KwiltWidgetView>(R.id.keyView).getCurrentFilter() > 3
        if (isAllMediaSource) return
        startActivity(Intent(this, SelectSourceActivity::class.java))
    }



    /**
     * Finds the media store id for imageFile by its DATA path and returns a content uri built from
     * that id. If there is no row, a new one is inserted when the file exists, and the insert
     * result is returned. A missing file gives null.
     */
    private fun getImageContentUri(context: Context, imageFile: File): Uri? {
        val filePath = imageFile.absolutePath
        val cursor = context.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media._ID),
                MediaStore.Images.Media.DATA + "=? ",
                arrayOf<String>(filePath), null)

        // The cursor is closed only on this branch.
        return if (cursor != null && cursor!!.moveToFirst()) {
            val id = cursor!!.getInt(cursor!!.getColumnIndex(MediaStore.MediaColumns._ID))
            cursor!!.close()
            Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id)
        } else {
            if (imageFile.exists()) {
                val values = ContentValues()
                values.put(MediaStore.Images.Media.DATA, filePath)
                context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            } else {
                null
            }
        }
    }

    override fun shareCallBack(success: Boolean?) {
    }

    companion object

}
