package com.ixtevio.ui.main

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.exifinterface.media.ExifInterface
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.ixtevio.kwiltkit.Helper.DataManager
import com.ixtevio.kwiltkit.domain.GetSearchIndexItems
import com.ixtevio.kwiltkit.lifecycle.LifecycleListener
import com.ixtevio.kwiltkit.views.BadgeView
import com.ixtevio.kwiltkit.views.ItemSelectionListener
import com.ixtevio.kwiltkit.views.KwiltTextView
import com.ixtevio.kwiltkit.views.KwiltWidgetView
import com.ixtevio.kwiltkit.views.LoadingDataListener
import com.ixtevio.kwiltkit.views.OpenOperation
import com.ixtevio.kwiltkit.views.PhotoStreamFragment
import com.ixtevio.kwiltkit.views.ShareCallBack
import com.ixtevio.kwiltkit.views.styles.ColorSchemeEvent
import com.ixtevio.ui.main.base.BaseSettingsDrawerActivity
import com.ixtevio.ui.main.sub_group.DeletionProcessor
import com.ixtevio.ui.main_menu.Activity.PhotoStreamFilterActivity
import com.ixtevio.ui.play_to_kwilt.DeviceListFragment
import com.ixtevio.ui.top_sheet.TopSheetBehavior
import com.ixtevio.sample.R
import java.io.IOException
import kwilt.goodiebag.carouselpicker.CarouselPicker
import timber.log.Timber

class MainActivity : BaseSettingsDrawerActivity(), LifecycleListener, ItemSelectionListener, ShareCallBack,
    KwiltWidgetView.SourceSelectedListener, PhotoStreamFragment.AddPhotoSourceListener,
    PhotoStreamFragment.FilterTypeChecker, PhotoStreamFragment.SearchSourceListener, LoadingDataListener,
    DeletionProcessor.DeletionParent, OpenOperation.OpenOperationListener {

    private var currentLatitude: Double = 0.0
    private var currentLongitude: Double = 0.0
    private var query: String? = null
    private lateinit var imageItems: ArrayList<CarouselPicker.DrawableItem>
    private lateinit var imageAdapter: CarouselPicker.CarouselViewAdapter
    private var isUpdateImage = false
    private var msConn: MediaScannerConnection? = null
    private lateinit var topSheetBehavior: TopSheetBehavior<View>

    private fun setContactSearch(query: String) {
        this.query = query
        if (query.isEmpty()) {
            findViewById<EditText>(R.id.search).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_gray_24dp, 0, 0, 0)
        } else {
            findViewById<EditText>(R.id.search).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_white_24dp, 0, R.drawable.ic_cancel_white_24dp, 0)
        }

        // The index cache is dropped only when a previous key exists and differs from the new one
        // ignoring case, so retyping the same query in another case keeps cached results.
        if (DataManager.searchKeySubject.value != null && !query.equals(DataManager.searchKeySubject.value, ignoreCase = true))
            GetSearchIndexItems.getInstance().clearCache()

        // Set before emitting so anything reacting synchronously to onNext already sees the search
        // marked as manual.
        DataManager.isDoSearchManual = true
        DataManager.searchKeySubject.onNext(query)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // When both update-image flags are set, the screen finishes before any request code is
        // handled.
        if (isUpdateImage && DataManager.isUpdateImage) {
            DataManager.setCheckChoosePrinter(false)
            // RESULT_OK is reported only when the printer list grew beyond the asset list;
            // otherwise the caller gets the default result.
            if (DataManager.getListImagePrinter().size > DataManager.getListAsset().size) {
                setResult(Activity.RESULT_OK)
            }
            finish()
            return
        }

        // There is no else here, so the request-code branches below still run after finish() is
        // called.
        if ((requestCode == 8888) && (resultCode == Activity.RESULT_OK)) {
            val intent = Intent()
            intent.putExtra("deletePhotoTransfer", true)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
        if (100 == requestCode) {
            if ((resultCode == RESULT_CANCELED) && (data != null)) {
                findViewById<KwiltWidgetView>(R.id.keyView).setCurrentFilter(data.getIntExtra("filterIndex", 0))
            }
            if ((resultCode == RESULT_OK) && (data != null) && data.getBooleanExtra("SHARE_IMAGE", false)) {
                setResult(Activity.RESULT_OK, data)
                finish()
            }
        } else if ((101 == requestCode)) {
            val drawer: DrawerLayout? = findViewById(R.id.drawer_layout)
            drawer?.openDrawer(GravityCompat.END)
        } else if (1234 == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // Stays 0 when no data came back, so the first filter is applied.
                var filterNumber: Int = 0
                if (data != null) {
                    var hasPosition = data.getBooleanExtra("positionimage", false)
                    if (hasPosition) {
                        val selectPosition = data.getIntExtra("selectedPosition", 0)
                        val currentPosition = data.getIntExtra("currentPosition", 0)
                        findViewById<KwiltWidgetView>(R.id.keyView).onActivityReenter(selectPosition, currentPosition)
                    }
                    filterNumber = data.getIntExtra("filterIndex", 0)
                }

                // Filter index 7 opens search instead of rebuilding the carousel from LIST_MENU.
                if (filterNumber == 7)
                    openSearch(true)
                else if (data != null && data.getParcelableArrayListExtra<CarouselPicker.DrawableItem?>("LIST_MENU") != null) {
                    imageItems = data.getParcelableArrayListExtra<CarouselPicker.DrawableItem>("LIST_MENU") as ArrayList<CarouselPicker.DrawableItem>
                    imageAdapter = CarouselPicker.CarouselViewAdapter(this, imageItems, 0)
                    findViewById<CarouselPicker>(R.id.imageCarousel).adapter = imageAdapter
                    findViewById<CarouselPicker>(R.id.imageCarousel).currentItem = filterNumber
                    imageAdapter.notifyDataSetChanged()
                }

                // A negative index from the caller leaves the current filter unchanged.
                if (filterNumber >= 0)
                    findViewById<KwiltWidgetView>(R.id.keyView).setCurrentFilter(filterNumber)

                findViewById<KwiltWidgetView>(R.id.keyView).onResumeData()

                if (DataManager.isCheckPrinter()) {
                    addNumberImagePrinter()
                }
                val menuHomeItem = menuItemNavigation
                menuHomeItem?.isVisible = false
            }
        } else if (102 == requestCode) {
            findViewById<KwiltWidgetView>(R.id.keyView).notifyDataSetChanged()
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.getBooleanExtra("deletePhotoTransfer", false)) {
                    findViewById<KwiltWidgetView>(R.id.keyView).onResumeData()
                }
                addNumberImagePrinter()
            }
        }

        if (resultCode == RESULT_OK && requestCode == 131) {
            // A missing extra becomes an empty path, which is still passed to moveFile.
            val filePath = data?.getStringExtra("io.memfis19.annca.camera_video_file_path") ?: ""
            moveFile(filePath)
        }
    }

    /**
     * Uses the last stored coordinates, which are 0.0 until set.
     */
    private fun saveExifData(filePath: String) {

        val latitude = currentLatitude
        val longitude = currentLongitude
        try {
            val exif = ExifInterface(filePath)

            // Set GPS latitude; its sign is carried by the reference tag
            val absLatitude = Math.abs(latitude)
            var deg = Math.floor(absLatitude).toInt()
            var min = Math.floor((absLatitude - deg) * 60).toInt()
            // sec is in thousandths of a second, hence the /1000 denominator. For 37.7749: deg 37,
            // min floor(0.7749 * 60) = 46, sec ≈ (37.7749 - 37.76667) * 3600000 ≈ 29640, i.e.
            // about 29.64 seconds.
            var sec = (absLatitude - (deg + min / 60.0)) * 3600000

            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "$deg/1,$min/1,$sec/1000")

            // Set GPS longitude; its sign is carried by the reference tag
            val absLongitude = Math.abs(longitude)
            deg = Math.floor(absLongitude).toInt()
            min = Math.floor((absLongitude - deg) * 60).toInt()
            sec = (absLongitude - (deg + min / 60.0)) * 3600000
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "$deg/1,$min/1,$sec/1000")

            // Set GPS latitude reference (N/S)
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, if (latitude > 0) "N" else "S")

            // Set GPS longitude reference (E/W)
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, if (longitude > 0) "E" else "W")
            // Tags are written to the file before the scan so the media store reads the updated
            // location.
            exif.saveAttributes()

            scanPhoto(filePath)
        } catch (e: IOException) {
            Timber.e(e)
        }

    }

    /**
     * The connection is kept in msConn so the callbacks can reach it; it disconnects itself once
     * the scan completes.
     */
    private fun scanPhoto(imageFileName: String) {
        msConn = MediaScannerConnection(this, object : MediaScannerConnection.MediaScannerConnectionClient {
            override fun onMediaScannerConnected() {
                msConn?.scanFile(imageFileName, null)
                Timber.d("connection established")
            }

            override fun onScanCompleted(path: String, uri: Uri) {
                msConn?.disconnect()
            }
        })
        msConn?.connect()
    }

    private fun addNumberImagePrinter() {
        val isSelect = DataManager.getListImagePrinter().size > 0
        if (isSelect) {
            // Picks the singular string for exactly one item and the plural string otherwise.
            findViewById<TextView>(R.id.txt_title).text = if (DataManager.getListImagePrinter().size == 1)
                getString(R.string.selected_item_transfer, "1")
            else
                getString(R.string.selected_items_transfer, DataManager.getListImagePrinter().size.toString())
        } else {
            findViewById<TextView>(R.id.txt_title).visibility = View.VISIBLE
            findViewById<TextView>(R.id.txt_title).text = getString(R.string.lbl_select_items)
        }
        findViewById<RelativeLayout>(R.id.ll_number_image).visibility = if (isSelect) View.VISIBLE else View.GONE
        findViewById<ImageView>(R.id.share_dialoge_img).setBackgroundResource(if (isSelect) R.drawable.func_options_on else R.drawable.func_options_off)
        // The badge count is updated even when its container is hidden, so it is current when
        // shown again.
        findViewById<BadgeView>(R.id.txt_number_image).text = DataManager.getListImagePrinter().size.toString()
        findViewById<KwiltTextView>(R.id.select_All_tv).text = getString(R.string.lbl_select_all)
    }

    /**
     * Back closes one layer per press, in this order: device list, end drawer, selection mode,
     * option dialog, expanded top sheet, loading overlay. The activity closes only when none of
     * these is showing.
     */
    @SuppressLint("BackPress")
    public override fun onBackPressed() {
        val fm = supportFragmentManager
        val mPrinterFragment = fm.findFragmentByTag("DeviceListFragment")
        if (mPrinterFragment != null) {
            fm.beginTransaction().remove(mPrinterFragment).commit()
        } else if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.END)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
        } else if (findViewById<KwiltTextView>(R.id.cancel_tv).text.toString().equals("Cancel", ignoreCase = true)) {
            setupUncheck()
        } else if (findViewById<RelativeLayout>(R.id.dialog_layout_select_option).visibility == View.VISIBLE) {
            handleDialogOption(false)
        } else if (topSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
            topSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        } else {
            if (findViewById<RelativeLayout>(R.id.loading_overlay).visibility == View.VISIBLE) {
                findViewById<RelativeLayout>(R.id.loading_overlay).visibility = View.GONE
            } else {
                super.onBackPressed()
            }
        }
    }

    fun clearSearch() {
        findViewById<ImageView>(R.id.share_dialoge_img).visibility = View.GONE
        // The printer selection is cleared before the search text is emptied.
        DataManager.setCheckPrinter(false)
        DataManager.clearListImage()
        findViewById<EditText>(R.id.search).setText("")
    }

    private fun playOnKwiltClick() {
        cancelDialog()
        supportFragmentManager.beginTransaction()
                .add(com.ixtevio.companion.R.id.root_layout, DeviceListFragment(), "DeviceListFragment").commit()
    }

    override fun colorSchemeEvent(event: ColorSchemeEvent) {
        super.colorSchemeEvent(event)
        findViewById<KwiltWidgetView>(R.id.keyView).updateColorScheme()
    }

    override fun onAddPhotoSourceClicked() {
        // Without read permission, the filter screen is not opened on this click; the request goes
        // out under code 255.
        if (ContextCompat.checkSelfPermission(this@MainActivity,
                        Manifest.permission.READ_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Android M Permission check
            ActivityCompat.requestPermissions(this@MainActivity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                    255)

            ActivityCompat.shouldShowRequestPermissionRationale(this@MainActivity,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
        } else {
            startActivity(Intent(this@MainActivity, PhotoStreamFilterActivity::class.java))
        }
    }

    private fun scaleImage(bitmap: Bitmap?): Bitmap? {
        try {
            if (bitmap == null) return null

            val length = 400
            val bitmapWidth = bitmap.width
            val bitmapHeight = bitmap.height
            var scaleWidth = bitmapWidth
            var scaleHeight = bitmapHeight

            //if width or height is 400, the original bitmap is kept
            //otherwise the shorter side is scaled to 400, keeping the aspect ratio
            if (bitmapWidth != length && bitmapHeight != length) {
                if (bitmapWidth > bitmapHeight) {
                    scaleWidth = length * bitmapWidth / bitmapHeight
                    scaleHeight = length
                } else {
                    scaleHeight = length * bitmapHeight / bitmapWidth
                    scaleWidth = length
                }

                val scaleBitmap = Bitmap.createScaledBitmap(bitmap, scaleWidth, scaleHeight, true)
                // Recycled only when a new bitmap was returned, since createScaledBitmap can hand
                // back the same instance.
                if (bitmap != scaleBitmap) {
                    bitmap.recycle()
                }
                return scaleBitmap
            }

        } catch (ex: Exception) {
            // Any failure while scaling yields null, the same as a null input.
            return null
        }

        return bitmap
    }

}
