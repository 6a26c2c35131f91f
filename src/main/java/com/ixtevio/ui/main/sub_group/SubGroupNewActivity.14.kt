package com.ixtevio.ui.main.sub_group

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.exifinterface.media.ExifInterface
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.ixtevio.kwiltkit.config.Preferences
import com.ixtevio.kwiltkit.geocode.GeocodeLocation
import com.ixtevio.kwiltkit.index.IndexItem
import com.ixtevio.kwiltkit.lifecycle.LifecycleListener
import com.ixtevio.kwiltkit.views.ItemSelectionListener
import com.ixtevio.kwiltkit.views.KeyViewAdapter
import com.ixtevio.kwiltkit.views.ShareCallBack
import com.ixtevio.kwiltkit.views.recyclerview_fastscroll.views.FastScrollRecyclerView
import com.ixtevio.sample.R
import com.ixtevio.services.ProgressRequestBody
import com.ixtevio.ui.main.base.BaseSettingsDrawerActivity
import com.ixtevio.utils.showMessageDialog

import java.io.File
import java.io.IOException
import java.util.Collections

import timber.log.Timber

class SubGroupNewActivity : BaseSettingsDrawerActivity(), LifecycleListener,
    ItemSelectionListener, ShareCallBack, KeyViewAdapter.BindAnimationListener, ProgressRequestBody.UploadCallbacks, DeletionProcessor.DeletionParent {

    private var sortBy = "az"
    private var showListView = false
    private lateinit var gridLayoutManager: GridLayoutManager
    private lateinit var linearLayoutManager: LinearLayoutManager

    private var keyViewAdapter: KeyViewAdapter? = null

    private var currentLatitude: Double = 0.0
    private var currentLongitude: Double = 0.0

    /**
     * Writes the current coordinates into the file's GPS tags. A failed read or save is only
     * logged, and then the rescan is skipped.
     */
    private fun saveExifData(filePath: String) {
        val latitude = currentLatitude
        val longitude = currentLongitude
        try {
            val exif = ExifInterface(filePath)

            // EXIF keeps the magnitude here; the hemisphere goes into the ref tags
            val absLatitude = Math.abs(latitude)
            val absLongitude = Math.abs(longitude)

            // convert to degrees, minutes and seconds
            var num1Lat = Math.floor(absLatitude).toInt()
            // Worked example for 37.7749: degrees 37, minutes floor(0.7749 × 60) = 46, seconds
            // (37.7749 − 37.76667) × 3600 ≈ 29.64.
            val num2Lat = Math.floor((absLatitude - num1Lat) * 60).toInt()
            // Seconds are scaled by 1000 to match the "/1000" denominator, so 29.64 s is written
            // as 29640/1000.
            val num3Lat = (absLatitude - (num1Lat + num2Lat / 60.0)) * (60 * 60 * 1000)

            var num1Lon = Math.floor(absLongitude).toInt()
            val num2Lon = Math.floor((absLongitude - num1Lon) * 60).toInt()
            val num3Lon = (absLongitude - (num1Lon + num2Lon / 60.0)) * (60 * 60 * 1000)

            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "$num1Lat/1,$num2Lat/1,$num3Lat/1000")
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "$num1Lon/1,$num2Lon/1,$num3Lon/1000")

            // Only strictly positive values count as north, so a latitude of exactly 0 gets "S".
            if (latitude > 0) {
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N")
            } else {
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S")
            }

            // Likewise, a longitude of exactly 0 gets "W".
            if (longitude > 0) {
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E")
            } else {
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W")
            }

            exif.saveAttributes()

            // rescan the photo after saving the new EXIF data
            scanPhoto(filePath)

        } catch (e: IOException) {
            Timber.e(e)
        }
    }

    private fun showListColumn(isShow: Boolean) {
        // Passing true hides the column-count controls, and false shows them.
        findViewById<TextView>(R.id.txt_title_number_column).visibility = if (isShow) View.GONE else View.VISIBLE
        findViewById<LinearLayout>(R.id.layout_number_of_column).visibility = if (isShow) View.GONE else View.VISIBLE
    }

    private fun changeTabSelection(selectedIndex: Int) {
        changeTab(selectedIndex)
    }

    private fun updateLayoutManager() {
        updateColorScheme()
        val preferences = Preferences.getInstance()
        if (preferences.showListView) {
            // The toolbar background is applied only when not showing all folders.
            if (!keyViewAdapter!!.isShowAllFolder) {
                findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).setBackgroundResource(R.color.color_bg_toolbar)
            }
            findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).layoutManager = linearLayoutManager
        } else {
            findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).layoutManager = gridLayoutManager
            val numberOfColumn = Preferences.getInstance().columnNumber
            gridLayoutManager.spanCount = numberOfColumn
            // Null entries and collections span the whole row, acting as headers; other items take
            // one column. The column count is captured when the lookup is created.
            gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    val item = keyViewAdapter!!.indexItems[position]
                    return if (item == null) {
                        numberOfColumn
                    } else {
                        if (item.isCollection) {
                            return numberOfColumn
                        }
                        return 1
                    }
                }
            }
        }

        var isNeedReSort = false
        if (keyViewAdapter?.showListView != Preferences.getInstance().showListView) {
            keyViewAdapter?.showListView = Preferences.getInstance().showListView
            isNeedReSort = true
        }

        if (keyViewAdapter?.sortBy != Preferences.getInstance().sortBy) {
            keyViewAdapter?.sortBy = Preferences.getInstance().sortBy
            isNeedReSort = true
            // This branches on this activity's sortBy field, not on the adapter value that was
            // just updated.
            when (sortBy) {
                "az" -> sortByAz(keyViewAdapter!!.indexItems)
                "za" -> {
                    // Descending order is the ascending sort reversed in place. The comparator has
                    // already put collections last, so the reverse brings them back to the top.
                    sortByAz(keyViewAdapter!!.indexItems)
                    keyViewAdapter!!.indexItems.reverse()
                }
                "nd" -> {
                    sortByDate(keyViewAdapter!!.indexItems)
                    keyViewAdapter!!.indexItems.reverse()
                }
                "od" -> sortByDate(keyViewAdapter!!.indexItems)
                else -> {
                }
            }
        }
        // Setting the adapter again makes the list rebind all rows after a view-mode or sort
        // change.
        if (isNeedReSort)
            findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).adapter = keyViewAdapter

        keyViewAdapter?.notifyDataSetChanged()
        findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).invalidate()
    }


    private fun handleSort(indexItems: List<IndexItem>): List<IndexItem> {
        when (keyViewAdapter?.sortBy) {
            "az" -> {
                sortByAz(indexItems)
                return indexItems
            }
            "za" -> {
                sortByAz(indexItems)
                // asReversed returns a reversed view of the sorted list, not a copy.
                return indexItems.asReversed()
            }

            "nd" -> {
                sortByDate(indexItems)
                return indexItems.asReversed()
            }
            "od" -> {
                sortByDate(indexItems)
                return indexItems
            }
            else -> return indexItems
        }
    }

    /**
     * Sorts in place, so the list must be mutable or Collections.sort throws. Titles compare
     * case-insensitively under the default locale. Null titles go after non-null ones, which puts
     * them first once "za" reverses the list.
     */
    private fun sortByAz(indexItems: List<IndexItem>) {
        Collections.sort(indexItems) { indexItem1, indexItem2 ->
            if (indexItem1.isCollection || indexItem2.isCollection) {
                if (indexItem1.isCollection && !indexItem2.isCollection) {
                    // For "za", collections are ordered after items here because the caller
                    // reverses the list afterwards.
                    return@sort if (keyViewAdapter?.sortBy == "za") 1 else -1
                } else if (!indexItem1.isCollection && indexItem2.isCollection) {
                    return@sort if (keyViewAdapter?.sortBy == "za") -1 else 1
                }
            }
            if (indexItem1.title == null) {
                return@sort if (indexItem2.title == null) 0 else 1
            } else if (indexItem2.title == null) {
                return@sort -1
            }
            val a = indexItem1.title!!.toLowerCase()
            val b = indexItem2.title!!.toLowerCase()
            a.compareTo(b)
        }
    }

    /**
     * Same rules as sortByAz, but by recentTime. For "nd", collections are placed last before the
     * caller's reverse.
     */
    private fun sortByDate(indexItems: List<IndexItem>) {
        Collections.sort(indexItems) { indexItem1, indexItem2 ->
            if (indexItem1.isCollection || indexItem2.isCollection) {
                if (indexItem1.isCollection && !indexItem2.isCollection) {
                    return@sort if (keyViewAdapter?.sortBy == "nd") 1 else -1
                } else if (!indexItem1.isCollection && indexItem2.isCollection) {
                    return@sort if (keyViewAdapter?.sortBy == "nd") -1 else 1
                }
            }
            if (indexItem1.recentTime == null) {
                return@sort if (indexItem2.recentTime == null) 0 else 1
            } else if (indexItem2.recentTime == null) {
                return@sort -1
            }
            indexItem1.recentTime.compareTo(indexItem2.recentTime)
        }
    }

    private fun enableView(view: View) {
        view.isClickable = true
        view.isEnabled = true
    }

    override fun onProgressUpdate(percentage: Int) {
        // Progress below 100 is ignored. Only completion reloads the items and clears the loading
        // state.
        if (percentage == 100) {
            attachIndexItemsSubscription()
            setLoading(false)
        }
    }

    override fun onError() {
        showMessageDialog(getString(R.string.message_create_folder_error), this)
        setLoading(false)
    }

    override fun onFinish() {

    }

    /**
     * Rounds the size in GiB up to a power of two, with a minimum of 1. For example, 3 GiB gives
     * 4, exactly 8 GiB gives 8, and 0 bytes gives 1.
     */
    private fun getRoundedGigabyte(valueInBytes: Long): Int {
        var value = valueInBytes.toFloat() / (1024 * 1024 * 1024)
        var i = 1
        while (value > i) {
            i *= 2
        }
        return i
    }

    override fun percentageCount(percentage: Int?) {

    }

    override fun onBannerSelected(filterType: Int, geocodeLocation: GeocodeLocation) {
    }

    override fun shareCallBack(success: Boolean?) {

    }

    override fun onDeleteImage(indexItem: IndexItem) {
    }

    override fun shareImage(item: IndexItem) {

    }

    override fun shareMessengerImage(item: IndexItem) {

    }

    override fun onFinishDelete() {

    }

    companion object {
        /**
         * Finds the MediaStore row whose DATA column equals the file path. If there is none and
         * the file exists, a new row is inserted. Returns null when the file is missing or the
         * insert yields nothing.
         */
        fun getImageContentUri(context: Context, imageFile: File): Uri? {
            val filePath = imageFile.absolutePath
            val cursor = context.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Images.Media._ID),
                MediaStore.Images.Media.DATA + "=? ",
                arrayOf(filePath), null)
            if (cursor != null && cursor.moveToFirst()) {
                val id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID))
                // The cursor is closed on both branches before returning.
                cursor.close()
                return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.toString(id))
            } else {
                cursor?.close()
                if (imageFile.exists()) {
                    val values = ContentValues()
                    values.put(MediaStore.Images.Media.DATA, filePath)
                    return context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                } else {
                    return null
                }
            }
        }
    }
}
