/*
 * A collapsible info panel for an image with three sections: tags, location and camera. Opening
 * one section closes the other two, and each header's end arrow points up while its section is
 * open. The open section is stored in a companion field, so every instance shares it and a newly
 * built panel reapplies it through updateContainers. The layout choice and the updater's mode also
 * come from companion flags, which must be set before inflation or before the first updateInfo
 * call. Filling in content is handed to an ImageInfoUpdater that is created on first use, and
 * pause and resume forward to it while destroy drops it.
 */
package com.ixtevio.ui.single_image

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.ixtevio.kwiltkit.index.IndexItem
import com.ixtevio.kwiltkit.util.NewAndroidAPI
import com.ixtevio.sample.R

class InfoContainer : LinearLayout {
    private var view: View
    private lateinit var tagsLayout: LinearLayout
    private lateinit var tagsSwitch: TextView
    private lateinit var tagsContainer: LinearLayout
    private lateinit var geoSwitch: TextView
    private lateinit var geoContainer: LinearLayout
    private lateinit var cameraSwitch: TextView
    private lateinit var cameraContainer: LinearLayout
    private var blockTags: Boolean = false
    private var mapListener: ImagesPagerAdapter.OnMapClickListener? = null
    private var infoUpdater: ImageInfoUpdater? = null
    private var updateListener: OnUpdateListener? = null

    /**
     * Set through setIndexItem, which also decides whether the tags section is shown.
     */
    var item: IndexItem? = null

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val inflater = LayoutInflater.from(context)

        // transfer is read only here, so changing it affects only panels built afterwards. With
        // attachToRoot true, inflate returns this container, so view.findViewById and findViewById
        // search the same tree.
        view = inflater.inflate(
                if (transfer) R.layout.info_container_transfer else R.layout.info_container,
                this,
                true
        )

        tagsLayout = view.findViewById(R.id.tagsLayout)
        tagsSwitch = findViewById(R.id.tagsSwitch)
        tagsContainer = findViewById(R.id.tagsContainer)
        geoSwitch = findViewById(R.id.geoSwitch)
        geoContainer = findViewById(R.id.geoContainer)
        cameraSwitch = findViewById(R.id.cameraSwitch)
        cameraContainer = findViewById(R.id.cameraContainer)


        tagsSwitch.setOnClickListener { switchTags() }
        geoSwitch.setOnClickListener { switchGeo() }
        cameraSwitch.setOnClickListener { switchCamera() }

        // Reapplies the section shared by all panels. When openedContainer is 0, nothing changes
        // and the sections keep their layout visibility.
        updateContainers()
    }

    interface OnUpdateListener {
        fun onUpdate()
    }

    fun setMapListener(listener: ImagesPagerAdapter.OnMapClickListener) {
        mapListener = listener
    }

    fun setUpdateListener(listener: OnUpdateListener) {
        updateListener = listener
    }

    /**
     * Null-tolerant. It keeps the header's start drawable and replaces only the end drawable with
     * an arrow that matches the new visibility, and it ignores any exception thrown while setting
     * visibility.
     */
    private fun updateContainer(containerLayout: View?, switchView: TextView?, newVisibility: Int) {
        if (containerLayout != null) {
            try {
                containerLayout.visibility = newVisibility
            } catch (e: Exception) {
            }
        }

        if (switchView != null) {
            val s = switchView.compoundDrawablesRelative[0]
            switchView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    s, null, getArrowDrawable(newVisibility), null
            )
        }
    }

    /**
     * Returns the up arrow only for VISIBLE. INVISIBLE and GONE both get the down arrow.
     */
    private fun getArrowDrawable(visibility: Int): Drawable {
        return NewAndroidAPI.getDrawable(
                context,
                if (visibility == View.VISIBLE) R.drawable.func_arrow_up else R.drawable.func_arrow_down
        )
    }

    /**
     * While true, hideTags and showTags do nothing, so the tags layout keeps whatever visibility
     * it last had.
     */
    fun setBlockTags(value: Boolean) {
        blockTags = value
    }

    fun hideTags() {
        if (!blockTags)
            tagsLayout.visibility = View.GONE
    }

    fun showTags() {
        if (!blockTags)
            tagsLayout.visibility = View.VISIBLE
    }

    /**
     * Toggles the section. Opening tags collapses location and camera and records TAGS_OPENED,
     * while closing it touches only tags and records 0. The listener is told in both cases.
     */
    fun switchTags() {
        if (tagsContainer.visibility != View.VISIBLE) {
            updateContainer(tagsContainer, tagsSwitch, View.VISIBLE)
            updateContainer(geoContainer, geoSwitch, View.GONE)
            updateContainer(cameraContainer, cameraSwitch, View.GONE)
            openedContainer = TAGS_OPENED
        } else {
            updateContainer(tagsContainer, tagsSwitch, View.GONE)
            openedContainer = 0
        }

        updateListener?.onUpdate()
    }

    fun switchGeo() {
        // The same toggle for the location section, recording GEO_OPENED when it opens.
        if (geoContainer.visibility != View.VISIBLE) {
            openedContainer =
                    GEO_OPENED
            updateContainer(tagsContainer, tagsSwitch, View.GONE)
            updateContainer(geoContainer, geoSwitch, View.VISIBLE)
            updateContainer(cameraContainer, cameraSwitch, View.GONE)
        } else {
            updateContainer(geoContainer, geoSwitch, View.GONE)
            openedContainer =
                    0
        }

        updateListener?.onUpdate()
    }

    fun switchCamera() {
        // The same toggle for the camera section, recording CAMERA_OPENED when it opens.
        if (cameraContainer.visibility != View.VISIBLE) {
            openedContainer = CAMERA_OPENED
            updateContainer(tagsContainer, tagsSwitch, View.GONE)
            updateContainer(geoContainer, geoSwitch, View.GONE)
            updateContainer(cameraContainer, cameraSwitch, View.VISIBLE)
        } else {
            updateContainer(cameraContainer, cameraSwitch, View.GONE)
            openedContainer = 0
        }

        updateListener?.onUpdate()
    }

    /**
     * Local items hide the tags section and other items show it, both subject to blockTags.
     */
    fun setIndexItem(item: IndexItem) {
        this.item = item
        if (item.isLocal)
            hideTags()
        else
            showTags()
    }

    /**
     * The updater is built on the first call with the mapListener and isShoebox values of that
     * moment, and later calls reuse it.
     */
    fun updateInfo(init_map: Boolean, indexItem: IndexItem) {
        if (infoUpdater == null)
            infoUpdater = ImageInfoUpdater(context, this, mapListener, isShoebox)

        infoUpdater?.update(init_map, indexItem)
    }

    fun updateContainers() {
        // The value 0 or any other unmatched value leaves all three sections as they are.
        when (openedContainer) {
            CAMERA_OPENED -> {
                updateContainer(tagsContainer, tagsSwitch, View.GONE)
                updateContainer(geoContainer, geoSwitch, View.GONE)
                updateContainer(cameraContainer, cameraSwitch, View.VISIBLE)
            }
            GEO_OPENED -> {
                updateContainer(tagsContainer, tagsSwitch, View.GONE)
                updateContainer(geoContainer, geoSwitch, View.VISIBLE)
                updateContainer(cameraContainer, cameraSwitch, View.GONE)
            }
            TAGS_OPENED -> {
                updateContainer(tagsContainer, tagsSwitch, View.VISIBLE)
                updateContainer(geoContainer, geoSwitch, View.GONE)
                updateContainer(cameraContainer, cameraSwitch, View.GONE)
            }
        }
    }

    /**
     * Does nothing and returns null before the first updateInfo call or after destroy.
     */
    fun pause() = infoUpdater?.pause()

    fun resume() = infoUpdater?.resume()

    /**
     * Only drops the reference, so a later updateInfo builds a fresh updater.
     */
    fun destroy() {
        infoUpdater = null
    }

    companion object {
        /**
         * Codes for the open section, where 0 means no section is open.
         */
        const val CAMERA_OPENED = 3
        const val GEO_OPENED = 2
        const val TAGS_OPENED = 1

        /**
         * Lives in the companion object, so it is shared by every panel in the process and is not
         * saved anywhere.
         */
        var openedContainer = 0

        var isShoebox = false
        var transfer = false
    }
}
