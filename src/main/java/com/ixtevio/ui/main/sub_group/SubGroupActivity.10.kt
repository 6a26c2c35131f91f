package com.ixtevio.ui.main.sub_group

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.ContentValues
import android.content.Context
import android.graphics.Color
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.app.ActivityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.exifinterface.media.ExifInterface
import androidx.recyclerview.widget.GridLayoutManager
import com.google.android.material.tabs.TabLayout
import com.ixtevio.kwiltkit.config.Preferences
import com.ixtevio.kwiltkit.geocode.GeocodeLocation
import com.ixtevio.kwiltkit.index.IndexItem
import com.ixtevio.kwiltkit.lifecycle.LifecycleListener
import com.ixtevio.kwiltkit.views.ItemSelectionListener
import com.ixtevio.kwiltkit.views.KeyViewAdapter
import com.ixtevio.kwiltkit.views.KwiltTextView
import com.ixtevio.kwiltkit.views.ShareCallBack
import com.ixtevio.kwiltkit.views.recyclerview_fastscroll.views.FastScrollRecyclerView
import com.ixtevio.sample.R
import com.ixtevio.ui.main.base.BaseSettingsDrawerActivity
import com.ixtevio.utils.AnimatorUtils
import com.ixtevio.utils.convertDrawableToColor
import com.ixtevio.utils.hasPermissions
import com.ogaclejapan.arclayout.ArcLayout
import io.github.memfis19.annca.Annca
import io.github.memfis19.annca.internal.configuration.AnncaConfiguration
import io.nlopez.smartlocation.OnLocationUpdatedListener
import io.nlopez.smartlocation.SmartLocation
import java.io.File
import java.io.IOException
import timber.log.Timber

class SubGroupActivity : BaseSettingsDrawerActivity(), LifecycleListener, ItemSelectionListener, KeyViewAdapter.BindAnimationListener, ShareCallBack {
    var adapter: KeyViewAdapter? = null

    private lateinit var layoutManager: GridLayoutManager
    private var selectedIndexFab: Int = 0

    private var currentLongitude: Double = 0.0
    private var currentLatitude: Double = 0.0

    private fun getCurrentLocation() {
        // oneFix delivers a single update. The coordinates are not tracked after that.
        SmartLocation.with(this).location().oneFix().start(object : OnLocationUpdatedListener {
            override fun onLocationUpdated(location: Location) {
                currentLatitude = location.latitude
                currentLongitude = location.longitude
            }
        })
    }

    private fun saveExifData(filePath: String) {
        // These stay 0.0 until the one location fix arrives, so a photo saved earlier is tagged
        // with 0,0.
        var latitude = currentLatitude
        var longitude = currentLongitude
        val exifInterface: ExifInterface

        // If the file can't be opened, nothing is written and no scan happens.
        try {
            exifInterface = ExifInterface(filePath)
        } catch (e: IOException) {
            Timber.e(e)
            return
        }

        // EXIF stores the coordinate magnitude; the hemisphere goes into the Ref tags
        val absLatitude = Math.abs(latitude)
        val absLongitude = Math.abs(longitude)

        // Degrees, whole minutes, then seconds times 1000 over a /1000 denominator. For 37.7749
        // this gives 37/1, 46/1 and about 29640/1000 (29.64 seconds).
        val num1 = Math.floor(absLatitude).toInt()
        val num2 = Math.floor((absLatitude - num1) * 60).toInt()
        val num3 = (absLatitude - ((num1).toDouble() + ((num2).toDouble() / 60))) * 3600000
        val latitudeRef: String?
        val longitudeRef: String?

        val num4 = Math.floor(absLongitude).toInt()
        val num5 = Math.floor((absLongitude - num4) * 60).toInt()
        val num6 = (absLongitude - ((num4).toDouble() + ((num5).toDouble() / 60))) * 3600000

        try {
            exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE, num1.toString() + "/1," + num2 + "/1," + num3 + "/1000")
            exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, num4.toString() + "/1," + num5 + "/1," + num6 + "/1000")
            // An exact 0 is written as "S", and in the same way as "W" below.
            if (latitude > 0) {
                latitudeRef = "N"
            } else {
                latitudeRef = "S"
            }
            exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitudeRef)
            if (longitude > 0) {
                longitudeRef = "E"
            } else {
                longitudeRef = "W"
            }

            exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitudeRef)

            // The scan runs only after the save succeeds. An IOException while setting or saving
            // skips it.
            exifInterface.saveAttributes()
            scanPhoto(filePath)
        } catch (e: IOException) {
            Timber.e(e)
        }

    }

    private fun showMenu() {
        findViewById<ImageView>(R.id.camera).background = convertDrawableToColor(findViewById<ImageView>(R.id.camera).background, resources.getColor(R.color.color_grey_tinted))
        findViewById<ImageView>(R.id.setting).background = convertDrawableToColor(findViewById<ImageView>(R.id.setting).background, resources.getColor(R.color.color_grey_tinted))
        findViewById<KwiltTextView>(R.id.cancel_tv).setTextColor(resources.getColor(R.color.color_grey_tinted))
        findViewById<KwiltTextView>(R.id.txt_title).setTextColor(resources.getColor(R.color.color_grey_tinted))
        // The top-bar controls are greyed and disabled while the menu is open, so only the arc
        // items respond.
        findViewById<ImageView>(R.id.camera).disableView()
        findViewById<ImageView>(R.id.setting).disableView()
        findViewById<KwiltTextView>(R.id.cancel_tv).disableView()
        findViewById<KwiltTextView>(R.id.txt_title).disableView()
        findViewById<FrameLayout>(R.id.menu_layout).visibility = View.VISIBLE
        // This is a black overlay at alpha 0x73.
        findViewById<FrameLayout>(R.id.menu_layout).setBackgroundColor(Color.parseColor("#73000000"))
        val items = ArrayList<Animator>()
        for (i in 0 until findViewById<ArcLayout>(R.id.arc_layout).childCount) {
            val item = findViewById<ArcLayout>(R.id.arc_layout).getChildAt(i)
            items.add(createShowItemAnimator(item))
        }
        val animSet = AnimatorSet()
        animSet.setDuration(400)
        animSet.setInterpolator(OvershootInterpolator())
        animSet.playTogether(items)
        animSet.start()
        changeTabButtonBackground()

    }

    /**
     * The item is moved onto the fab before the animation starts, then slides back to its arc
     * position. dx reads item.x, which includes translation, so it assumes the item rests at zero
     * translation.
     */
    private fun createShowItemAnimator(item: View): Animator {

        val dx = findViewById<Button>(R.id.fab).x - item.x
        val dy = findViewById<Button>(R.id.fab).y - item.y

        item.rotation = 0.0f
        item.translationX = dx
        item.translationY = dy

        val anim = ObjectAnimator.ofPropertyValuesHolder(
                item,
                AnimatorUtils.rotation(0.0f, 0.0f),
                AnimatorUtils.translationX(dx, 0f),
                AnimatorUtils.translationY(dy, 0f)
        )

        return anim
    }

    private fun createHideItemAnimator(item: View): Animator {
        val dx = findViewById<Button>(R.id.fab).x - item.x
        val dy = findViewById<Button>(R.id.fab).y - item.y

        val anim = ObjectAnimator.ofPropertyValuesHolder(
                item,
                AnimatorUtils.rotation(0.0f, 0.0f),
                AnimatorUtils.translationX(0f, dx),
                AnimatorUtils.translationY(0f, dy)
        )

        anim.addListener(HideItemAnimatorListener(item))

        return anim
    }

    private inner class HideItemAnimatorListener(private val mItem: View) : Animator.AnimatorListener {

        override fun onAnimationStart(animation: Animator) {

        }

        /**
         * Translation is reset so the next show animation measures its offset from the layout
         * position, not the fab.
         */
        override fun onAnimationEnd(animation: Animator) {
            mItem.translationX = 0f
            mItem.translationY = 0f
        }

        override fun onAnimationCancel(animation: Animator) {

        }

        override fun onAnimationRepeat(animation: Animator) {

        }
    }

    // Click handlers

    fun cameraClick() {
        // From M onward, camera and audio are runtime permissions. When they are missing, this
        // only requests them, and the camera is not launched until the next click.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!hasPermissions(this, *arrayOf("android.permission.CAMERA", Manifest.permission.RECORD_AUDIO))){
                // This code identifies this request when the permission result comes back.
                val PERMISSIONS_MULTIPLE_REQUEST = 225
                ActivityCompat.requestPermissions(this,
                        arrayOf("android.permission.CAMERA", Manifest.permission.RECORD_AUDIO),
                        PERMISSIONS_MULTIPLE_REQUEST)
            }else {
                val builder1 = AnncaConfiguration.Builder(this, 131)
                try {
                    Annca(builder1.build()).launchCamera()
                } catch (e: SecurityException) {
                    Timber.e(e)
                }
            }
        }else {
            val builder = AnncaConfiguration.Builder(this, 131)
            try {
                Annca(builder.build()).launchCamera()
            } catch (e: SecurityException) {
                Timber.e(e)
            }
        }

    }

    fun drawerClick() {
        // Toggles the end-side drawer.
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(Gravity.END)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
        } else {
            findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(Gravity.END)
        }
    }

    /**
     * The tab switch and fab icon change run 500 ms after hideMenu. Button-to-tab mapping: mosaic
     * 0, timeline 1, location 2, source 3, search 4. selectedIndexFab tracks the same index.
     */
    fun fabButtonClick(mButton: View) {
        hideMenu()
        Handler().postDelayed({
            when (mButton.id) {
                R.id.timeline_fab_btn -> {
                    selectedIndexFab = 1
                    changeTabSelection(1)
                    findViewById<Button>(R.id.fab).background = resources.getDrawable(R.drawable.button_timeline_on)
                }
                R.id.location_fab_btn -> {
                    selectedIndexFab = 2
                    changeTabSelection(2)
                    findViewById<Button>(R.id.fab).background = resources.getDrawable(R.drawable.button_location_on)
                }
                R.id.source_fab_btn -> {
                    selectedIndexFab = 3
                    changeTabSelection(3)
                    findViewById<Button>(R.id.fab).background = resources.getDrawable(R.drawable.button_source_on)
                }
                R.id.search_fab_btn -> {
                    selectedIndexFab = 4
                    changeTabSelection(4)
                    findViewById<Button>(R.id.fab).background = resources.getDrawable(R.drawable.button_search_on)
                }
                R.id.mosaic_fab_btn -> {
                    selectedIndexFab = 0
                    findViewById<Button>(R.id.fab).background = resources.getDrawable(R.drawable.button_mosaic_on)
                    changeTabSelection(0)
                }
            }
        }, 500)
    }

    fun hideView() {
        onFabClick()
    }

    private fun changeTabSelection(selectedIndex: Int) {
        val tab = findViewById<TabLayout>(R.id.tab_bar).getTabAt(selectedIndex)
        // This throws if the tab bar has no tab at this index, so it needs at least five tabs.
        tab!!.select()
    }

    private fun updateLayoutManager() {
        val numberOfColumn = Preferences.getInstance().columnNumber

        // A collection entry, or a null entry, spans the whole row, and a plain item takes one
        // column. With 3 columns, a collection uses 3 spans and photos fill 3 per row.
        val spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // The adapter must be set before the grid asks for span sizes, or this throws.
                val indexItem = adapter!!.indexItems[position]
                if (indexItem != null) {
                    if (indexItem.isCollection) {
                        return numberOfColumn
                    } else {
                        return 1;
                    }
                } else {
                    return numberOfColumn
                }
            }

        }
        layoutManager.spanCount = numberOfColumn
        layoutManager.spanSizeLookup = spanSizeLookup
        // Rebinding is needed so the existing items are laid out again with the new span count.
        adapter?.notifyDataSetChanged()
        findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).invalidate()
    }

    private fun View.disableView() {
        this.isClickable = false
        this.isEnabled = false
    }

    private fun View.enableView() {
        this.isClickable = true
        this.isEnabled = true
    }

    override fun onSelectOption(item: IndexItem?) {
    }

    override fun onDeleteImage(indexItem: IndexItem) {

    }

    override fun onFinishDelete() {

    }

    override fun onBannerSelected(filterType: Int, geocodeLocation: GeocodeLocation) {
    }

    override fun percentageCount(percentage: Int?) {
    }

    override fun shareCallBack(success: Boolean?) {
    }

    override fun shareImage(item: IndexItem) {

    }

    override fun shareMessengerImage(item: IndexItem) {

    }

    companion object {

        /**
         * Returns the existing MediaStore row for this path. If there is none, a new row is
         * inserted, but only when the file exists. A missing file gives null.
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
                cursor.close()
                // The row id is appended to the images collection URI to form the content URI.
                return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id)
            } else {
                if (imageFile.exists()) {
                    val values = ContentValues()
                    values.put(MediaStore.Images.Media.DATA, filePath)
                    return context.contentResolver.insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                } else {
                    return null
                }
            }
        }
    }
}
