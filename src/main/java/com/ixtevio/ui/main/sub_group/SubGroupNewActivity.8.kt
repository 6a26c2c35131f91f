package com.ixtevio.ui.main.sub_group

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Parcelable
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.ixtevio.kwiltkit.Helper.DataManager
import com.ixtevio.kwiltkit.domain.QueryParameters
import com.ixtevio.kwiltkit.domain.RetrofitHelper
import com.ixtevio.kwiltkit.domain.ShoeboxService
import com.ixtevio.kwiltkit.kwiltserver.providers.StorageProviderSession
import com.ixtevio.kwiltkit.lifecycle.LifecycleListener
import com.ixtevio.kwiltkit.views.ItemSelectionListener
import com.ixtevio.kwiltkit.views.KeyViewAdapter
import com.ixtevio.kwiltkit.views.KwiltTextView
import com.ixtevio.kwiltkit.views.ShareCallBack
import com.ixtevio.kwiltkit.views.recyclerview_fastscroll.views.FastScrollRecyclerView
import com.ixtevio.sample.R
import com.ixtevio.services.ProgressRequestBody
import com.ixtevio.ui.main.base.BaseSettingsDrawerActivity
import com.ixtevio.utils.showMessageDialog

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.Serializable

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

class SubGroupNewActivity : BaseSettingsDrawerActivity(), LifecycleListener, ItemSelectionListener, ShareCallBack, KeyViewAdapter.BindAnimationListener, ProgressRequestBody.UploadCallbacks, DeletionProcessor.DeletionParent {
    private var queryParameters: QueryParameters? = null

    private var isUpdateImage: Boolean = false
    private var pathNewFolder: String? = ""
    private var nameRootFolder: String? = ""
    private var uploadDir: String? = ""
    private val WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST = 0
    private var msConn: MediaScannerConnection? = null

    private var keyViewAdapter: KeyViewAdapter? = null

    private fun newFolder(storageProviderSession: StorageProviderSession) {
        val url: String
        val port = storageProviderSession.port
        url = if (storageProviderSession.scheme.equals("https", ignoreCase = true) && port != null && port == 443) {
            String.format("%s://%s/", storageProviderSession.scheme, storageProviderSession.host)
        } else {
            String.format("%s://%s:%s/", storageProviderSession.scheme, storageProviderSession.host, storageProviderSession.port)
        }
        val file = createFileTemp()
        val fileBody = ProgressRequestBody(file, this)
        // The folder is created by uploading the placeholder under the form field "file" with the
        // file name ".temp".
        val body = MultipartBody.Part.createFormData("file", ".temp", fileBody)
        val pathParams = RequestBody.create(MediaType.parse("text/plain"), pathNewFolder)
        val albumName = RequestBody.create(MediaType.parse("text/plain"), nameRootFolder)

        val mediaListWebService = Retrofit.Builder()
                .baseUrl(url)
                .client(RetrofitHelper.getOkHttpClient(15 * 1000))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ShoeboxService::class.java)
        mediaListWebService.uploadMedia(uploadDir, storageProviderSession.refreshToken,
                body, pathParams, albumName, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Success is reported as progress 100, so the same callback handles both
                    // progress and completion.
                    onProgressUpdate(100)
                }, {
                    onError()
                })
        // Safe to clear here because pathParams already holds the old value, but this runs as soon
        // as the call is subscribed, not when the upload finishes.
        pathNewFolder = ""

    }

    // One-byte placeholder file sent as the upload payload when creating a folder
    private fun createFileTemp(): File {
        val file = File.createTempFile("temp-", null, cacheDir)
        file.deleteOnExit()
        var outStream: FileOutputStream? = null
        try {
            // Append mode on a freshly created empty file, so it ends up holding one byte. If the
            // write fails, the dialog is shown and the file is still returned.
            outStream = FileOutputStream(file, true)
            outStream.write(1)
        } catch (e: FileNotFoundException) {
            val message = getString(R.string.message_create_folder_error)
            showMessageDialog(message, this)
        } catch (e: IOException) {
            val message = getString(R.string.message_create_folder_error)
            showMessageDialog(message, this)
        } finally {
            if (outStream != null) {
                outStream.close()
            }
        }
        return file
    }


    private fun addNumberImagePrinter() {
        handleTitleSelected()
        val bottomRl = findViewById<RelativeLayout>(R.id.bottom_rl)
        bottomRl.visibility = View.VISIBLE
        val dataList = DataManager.getListImagePrinter()
        val sizeData = dataList.size
        // Every item is selected when the printer list is as long as the adapter, so the button
        // offers to deselect; with no adapter it offers select all.
        if (keyViewAdapter != null && sizeData == keyViewAdapter!!.itemCount) {
            val txt = findViewById<KwiltTextView>(R.id.tv_select_all_curved)
            txt.text = getString(R.string.lbl_deselect_all)
        } else {
            val txt = findViewById<KwiltTextView>(R.id.tv_select_all_curved)
            txt.text = getString(R.string.lbl_select_all)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.action_drawer -> {
                val dl = findViewById<DrawerLayout>(R.id.drawer_layout)
                dl.openDrawer(Gravity.END)
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun finish() {
        queryParameters?.let {
            // The list is shared by all instances, so this entry must be removed here or it stays
            // in the list after the screen closes.
            parentCallsList.remove(it)
        }
        super.finish()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // This check comes before any request code is handled, so a pending image update always
        // closes the screen with RESULT_OK.
        if (isUpdateImage && DataManager.isUpdateImage) {
            setResult(RESULT_OK)
            finish()
            return
        }
        if (100 == requestCode) {
            if (resultCode == Activity.RESULT_CANCELED && data != null) {
                val intent = Intent()
                intent.putExtra("filterIndex", data.getIntExtra("filterIndex", 0))
                setResult(Activity.RESULT_CANCELED, intent)
                finish()
            }
            if (resultCode == Activity.RESULT_OK && data != null && data.getBooleanExtra("SHARE_IMAGE", false)) {
                setResult(Activity.RESULT_OK, data)
                finish()
            }
        } else if (500 == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                attachIndexItemsSubscription()
            }
        } else if (1234 == requestCode && Activity.RESULT_OK == resultCode) {
            val intent = Intent()
            intent.putExtra("LIST_MENU", data?.getParcelableArrayListExtra<Parcelable>("LIST_MENU") as Serializable?)
            intent.putExtra("filterIndex", data?.getIntExtra("filterIndex", 0) as Serializable?)
            setResult(Activity.RESULT_OK, intent)
            finish()
        } else if (103 == requestCode) {
            // Refreshed for any result code; the adapter must already exist.
            keyViewAdapter!!.notifyDataSetChanged()
            if (resultCode == Activity.RESULT_OK) {
                addNumberImagePrinter()
            }
        } else if (104 == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // RESULT_OK for 104 requires result data; a missing Intent throws here.
                val bundle = data ?: throw NullPointerException()
                if (bundle.getBooleanExtra("CHANGE_TAB", false)) {
                    val intent = Intent()
                    intent.putExtra("filterIndex", bundle.getIntExtra("filterIndex", 0))
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                } else if (bundle.getBooleanExtra("positionimage", false)) {
                    val selectedPosition = bundle.getIntExtra("selectedPosition", 0)
                    val currentPosition = bundle.getIntExtra("currentPosition", 0)
                    if (selectedPosition != currentPosition) {
                        val recyclerView = findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view)
                        recyclerView.scrollToPosition(currentPosition)
                    }

                    // Holds the enter transition until the recycler view has scrolled to
                    // currentPosition and is about to draw, so the transition starts from the
                    // laid-out item.
                    supportPostponeEnterTransition()
                    val vto = findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).viewTreeObserver
                    vto.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                        override fun onPreDraw(): Boolean {
                            // The listener removes itself first so it runs for one frame only.
                            findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).viewTreeObserver.removeOnPreDrawListener(this)

                            findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).requestLayout()
                            try {
                                supportStartPostponedEnterTransition()
                            } catch (e: NullPointerException) {
                                e.printStackTrace()
                            }

                            // Returning true lets this frame draw.
                            return true
                        }
                    })

                    updateLayoutManager()
                }
            }
        } else if (131 == requestCode && resultCode == Activity.RESULT_OK) {
            val bundle = data ?: throw NullPointerException()
            val urlPath = bundle.getStringExtra("io.memfis19.annca.camera_video_file_path")
            // Any path containing ".mp4" is treated as video and only media-scanned; every other
            // path gets EXIF data saved instead.
            if (urlPath.contains(".mp4")) {
                scanPhoto(urlPath)
            } else {
                saveExifData(urlPath)
            }
        }

        // Checked after the chain above and not part of it. The request code is 0.
        if (resultCode == Activity.RESULT_OK && requestCode == WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST) {
            defaultShareDialog()
        }
    }

    private fun scanPhoto(imageFileName: String) {
        // msConn is assigned before connect(), so both callbacks can reach it through the field.
        msConn = MediaScannerConnection(this, object : MediaScannerConnection.MediaScannerConnectionClient {
            override fun onMediaScannerConnected() {
                msConn?.scanFile(imageFileName, null)
                Timber.d("connection established")
            }

            override fun onScanCompleted(path: String, uri: Uri) {
                // Disconnects once the single scan has finished.
                msConn?.disconnect()
                Timber.d("scan completed")
            }
        })
        msConn?.connect()
    }

    override fun onHolderBound(): Boolean {
        // True while the list is being dragged or is still settling after a fling.
        return findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view)?.scrollState == RecyclerView.SCROLL_STATE_DRAGGING ||
                findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view)?.scrollState == RecyclerView.SCROLL_STATE_SETTLING
    }

    override fun getContext(): Context? {
        return this
    }

    companion object {
        /**
         * Static, so it outlives single activity instances; entries are removed only in finish().
         */
        private val parentCallsList = ArrayList<QueryParameters>()
    }


}
