/*
 * Shows a ViewPager of full-screen image and video pages for a list of IndexItem records, reusing
 * page layouts from a pool and loading each page's bitmap with Glide. instantiateItem takes a free
 * layout or inflates one, refreshes the item from Realm by id, sets up the info container and tap
 * handling, then calls loadImage; destroyItem clears the page and returns its layout to the pool.
 * loadImage goes straight to loadTiff when a converted TIFF is cached. Otherwise it requests the
 * full image with a thumbnail preview and falls back to loadTiff on failure. pageTargets links
 * each image view to its current Glide target, so a reused view's old load is cleared before a new
 * one starts. Info-panel visibility and pause/resume reach every attached page through
 * activeViews.
 */
package com.ixtevio.ui.single_image

import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.target.SizeReadyCallback
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.ixtevio.kwiltkit.Helper.Hex
import com.ixtevio.kwiltkit.Helper.IndexItemSignature
import com.ixtevio.kwiltkit.Helper.KwiltGlideUrl
import com.ixtevio.kwiltkit.Helper.RotateTransformation
import com.ixtevio.kwiltkit.Helper.ThumbnailManager
import com.ixtevio.kwiltkit.index.IndexItem
import com.ixtevio.kwiltkit.views.Placeholder
import com.ixtevio.kwiltkit.views.ShareOperation
import com.ixtevio.kwiltkit.views.TouchImageView
import com.ixtevio.sample.R
import io.realm.Realm
import java.io.File
import timber.log.Timber

/**
 * Also listens to InfoContainer updates, so a change in one page's info refreshes the containers
 * of all attached pages.
 */
class ImagesPagerAdapter(private val activity: AppCompatActivity, private val hideTags: Boolean) : PagerAdapter(), InfoContainer.OnUpdateListener {

    /**
     * Byte limit above which a decoded bitmap is shrunk with getResizedBitmap before display:
     * 104,857,600 bytes, so a 6000x5000 bitmap at 4 bytes per pixel (120,000,000 bytes) is shrunk.
     */
    val MAX_BITMAP_SIZE = 100 * 1024 * 1024

    /**
     * The adapter's own copy of the list, null until setIndexItems; getCount reports 0 while null,
     * but removeIndexItem and addIndexItems dereference it with !! and need setIndexItems first.
     */
    private var items: MutableList<IndexItem>? = null
    /**
     * One flag for the whole pager, not one per page: each tap on a non-video image sends its
     * current value inverted to onImageClick and then flips it.
     */
    private var isFullView: Boolean = false
    /**
     * Opened in init and closed on the activity's ON_DESTROY; getIndexItemById reads from it, so
     * pages must not be created after that event.
     */
    private val realm: Realm
    private val layoutInflater: LayoutInflater
    /**
     * Applied only to the full-size request, capping its decoded size at MAXIMUM_TEXTURE_SIZE per
     * side.
     */
    private val maximumClampDownsampleStrategy = MaximumClampDownsampleStrategy()
    /**
     * Layouts currently attached to the pager: added at the end of instantiateItem, removed in
     * destroyItem; info updates and pause/resume walk this list.
     */
    private val activeViews = ArrayList<View>()
    /**
     * Detached layouts waiting for reuse; instantiateItem takes the oldest one first.
     */
    private val freeViews = ArrayList<View>()
    /**
     * Current Glide target for each image view; loadImage and loadTiff clear the old entry before
     * starting a load, and the failure handler compares against it to detect a view that has moved
     * on.
     */
    private val pageTargets = HashMap<View, Target<Bitmap>>()
    /**
     * Only the page at this position starts the activity's postponed enter transition once its
     * image is ready.
     */
    private var selectedPosition: Int = 0
    private var mapListener: OnMapClickListener? = null
    /**
     * Reassigned by every instantiateItem to the page being built, so it names the newest page,
     * not the selected one; loadImage copies it at call time.
     */
    internal lateinit var container: InfoContainer
    var isInfoVisible: Boolean = false
        private set

    val indexItems: MutableList<IndexItem>?
        get() = items

    /**
     * Image taps skip a null listener, but video taps use !!, so it must be set before any video
     * page is tapped.
     */
    private var tapListner: OnImageTapListner? = null

    /**
     * The Realm and inflater must exist before the pager asks for its first page.
     */
    init {
        this.realm = Realm.getDefaultInstance()
        this.layoutInflater = LayoutInflater.from(activity)
        // The Realm instance is this adapter's own, so it closes with the activity.
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) realm.close()
        })
    }

    override fun getCount(): Int {
        return if (items == null) 0 else items!!.size
    }

    /**
     * instantiateItem returns the page layout itself as the page key, so identity of view and key
     * is enough.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    /**
     * Builds or reuses a page for position; items must be non-null and position in range.
     */
    override fun instantiateItem(view: ViewGroup, position: Int): Any {
        var layout: View
        if (freeViews.size > 0) {
            layout = freeViews[0]
            freeViews.removeAt(0)
            Timber.d("Using cached view")
        } else {
            layout = layoutInflater.inflate(R.layout.single_image_item, view, false)
            Timber.d("Using new view")
        }

        assert(layout != null)

        val imageView = layout.findViewById(R.id.pvImage) as TouchImageView
        var item: IndexItem
        // Prefers a fresh detached copy from Realm; falls back to the list entry when no stored
        // record has that id.
        item = getIndexItemById(items!![position].id) ?: items!![position]

        val playView = layout.findViewById<View>(R.id.ivPlay)

        if (item.isVideo) {
            playView.visibility = View.VISIBLE
        } else {
            playView.visibility = View.GONE
        }

        // Must be set before loadImage, which captures this field as the page's container for its
        // callbacks.
        container = layout.findViewById(R.id.infoContainer)
        if (mapListener != null) {
            container.setMapListener(mapListener!!)
        }
        container.setUpdateListener(this)
        container.setIndexItem(item)
        if (hideTags) {
            container.hideTags()
            container.setBlockTags(true)
        }
        // A page created while info is showing shows it too; the flag passed to updateInfo is true
        // only with more than two items and more than two already attached pages, since this
        // layout joins activeViews only at the end.
        if (isInfoVisible) {
            container.visibility = View.VISIBLE
            container.updateInfo((items!!.size > 2 && activeViews.size > 2), container.item!!)
        } else {
            container.visibility = View.GONE
        }

        view.addView(layout, 0)


        // update(position) finds the page by this tag, e.g. "item3" for position 3.
        layout.tag = "item" + position
        loadImage(imageView, item, position == selectedPosition)

        // The listener captures the item read for this instantiation, so a reused layout gets a
        // new listener each time.
        imageView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (item.isVideo) {
                    tapListner!!.onVideoClick(item)
                } else if (isFullView) {
                    tapListner?.onImageClick(item, false)
                    isFullView = false
                } else {
                    tapListner?.onImageClick(item, true)
                    isFullView = true
                }
            }
        })

        activeViews.add(layout)
        return layout
    }

    /**
     * Cleanup runs inside try so that a failed lookup still lets finally detach the layout and
     * move it from activeViews to freeViews.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        try {

            val infoContainer = (obj as View).findViewById(R.id.infoContainer) as InfoContainer
            infoContainer.destroy()
            val imageView = obj.findViewById(R.id.pvImage) as TouchImageView
            imageView.setImageBitmap(null)
        } catch (e: Exception) {

        } finally {
            container.removeView(obj as View)
            activeViews.remove(obj)
            freeViews.add(obj)
        }

    }

    /**
     * Returns null when the list is unset or empty; otherwise position must be in range, and the
     * Realm copy is preferred as in instantiateItem.
     */
    fun getItem(position: Int): IndexItem? {
        if (items != null) {
            if (!items!!.isEmpty()) {
                return getIndexItemById(items!![position].id) ?: items!![position]
            }
        }
        return null
    }

    fun setTapListner(listner: OnImageTapListner) {
        this.tapListner = listner
    }

    fun setMapListener(listener: OnMapClickListener) {
        this.mapListener = listener
    }

    /**
     * Copies the given list, so later changes by the caller do not reach the adapter, and resets
     * which page starts the enter transition.
     */
    fun setIndexItems(indexItems: List<IndexItem>, selectedPosition: Int) {
        this.items = ArrayList(indexItems)
        this.selectedPosition = selectedPosition
        this.notifyDataSetChanged()
        Timber.i("PagerAdapter new item set")
    }

    /**
     * Removes the first entry equal to an IndexItem built from the given value; requires
     * setIndexItems to have been called.
     */
    fun removeIndexItem(selectedPosition: Long) {
        items!!.remove(IndexItem(selectedPosition))
        notifyDataSetChanged()
    }

    /**
     * Only asks the pager to recheck its pages; the list itself is unchanged.
     */
    fun resetData() {
        notifyDataSetChanged()
    }

    /**
     * Appends after the current entries; requires setIndexItems to have been called.
     */
    fun addIndexItems(indexItems: List<IndexItem>) {
        items!!.addAll(ArrayList(indexItems))
        this.notifyDataSetChanged()
    }

    /**
     * Starts the Glide loads for one page; isFirstPosition decides whether the postponed enter
     * transition is started when the image arrives.
     */
    private fun loadImage(imageView: TouchImageView, item: IndexItem, isFirstPosition: Boolean) {
        // Captured now because container moves on to later pages before this page's callbacks run.
        val pageContainer = container
        // Cancels whatever this reused image view was still loading, so an old page's bitmap
        // cannot land on the new one.
        pageTargets.remove(imageView)?.let { Glide.with(imageView).clear(it) }

        val url = ShareOperation.url(item.sourceUrl)

        // Items with no usable source URL show the invalid-item placeholder and load nothing.
        if (url != null) {
            if (Build.VERSION.SDK_INT >= 21) {
                // The item id becomes the shared-element transition name.
                imageView.transitionName = item.id.toString()
            }

            val i: Int
            val cachedTiffs = ThumbnailManager.cachedTiffs
            // Locks the shared set while checking for a cached conversion keyed by id and
            // collectionId; items with both ids zero are never checked.
            synchronized(cachedTiffs) {
                // 1 when a converted TIFF for this item is already cached
                i = if (item.id != 0L || item.collectionId != 0L) {
                    if (ThumbnailManager.cachedTiffs.contains(Hex.fromLongLong(item.id, item.collectionId))) 1 else 0
                } else {
                    0
                }
            }

            // Options for the full-size request: keyed by item id, software bitmaps, clamped
            // downsampling.
            var requestOptions = RequestOptions()
                    .signature(IndexItemSignature(item.id))
                    .disallowHardwareConfig()
                    .fitCenter()
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .downsample(maximumClampDownsampleStrategy)

            // Options for the preview request: highest priority and a placeholder while it loads.
            val options = RequestOptions()
                    .disallowHardwareConfig()
                    .fitCenter()
                    .priority(Priority.IMMEDIATE)
                    .placeholder(Placeholder())
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .signature(IndexItemSignature(item.id))

            // Rotation is applied only to remote items whose orientation is non-zero.
            if (item.orientation != 0 && !item.isLocal) {
                requestOptions = requestOptions.transform(RotateTransformation(item.id, item.orientation.toFloat()))
            }

            //use thumbnail
            val errorBuilder = Glide.with(imageView)
                    .asBitmap()
                    .apply(options)
            // Preview request: local items or file: thumbnails load url directly, otherwise it is
            // wrapped for the "thumb" variant; both branches load url, which comes from sourceUrl.
            val loadBuilder = errorBuilder.load(if (item.isLocal || item.thumbnailUrl.startsWith("file:")) url else KwiltGlideUrl(url, item.id, "thumb"))
            imageView.setMaxZoom(12f)
            imageView.scaleType = ImageView.ScaleType.FIT_CENTER

            // A cached conversion skips the full-size request entirely.
            if (i != 0) {
                loadTiff(imageView, item, loadBuilder, isFirstPosition)
            } else {

                // Use raw images
                val sourceUrl = ShareOperation.url(if (item.isVideo) item.thumbnailUrl else item.sourceUrl)


                // Full-size request: local items or file: sources load url directly, otherwise it
                // is wrapped for the "full" variant.
                val downloadOnlyTarget = Glide.with(imageView)
                        .asBitmap().load(
                                if (item.isLocal || !TextUtils.isEmpty(item.sourceUrl) && item.sourceUrl.startsWith("file:"))
                                    url
                                else
                                    KwiltGlideUrl(url, item.id, "full")
                        )
                        .apply(requestOptions)
                        .listener(object : RequestListener<Bitmap> {
                            // Retries through loadTiff on a posted message, outside the failing
                            // callback; returning true keeps Glide from calling the target's
                            // failure callback.
                            override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Bitmap>, isFirstResource: Boolean): Boolean {
                                Timber.e(e)
                                val handler = Handler()
                                handler.post(object : Runnable {
                                    override fun run() {
                                        // Only if the view still belongs to the load that failed.
                                        if (pageTargets[imageView] === target) {
                                            loadTiff(imageView, item, loadBuilder, isFirstPosition)
                                        }
                                    }
                                })
                                return true
                            }

                            // Shows the full image, shrinking it past MAX_BITMAP_SIZE, and records
                            // its byte count as the size on both the page container's item and
                            // this item.
                            override fun onResourceReady(resource: Bitmap, model: Any, target: Target<Bitmap>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                                if (resource.byteCount > MAX_BITMAP_SIZE) {
                                    val bitmap = getResizedBitmap(resource, 500)
                                    imageView.setImageBitmap(bitmap)
                                } else {
                                    imageView.setImageBitmap(resource)
                                }
                                pageContainer.item!!.setSize(resource.byteCount.toString() + "")
                                item.setSize(resource.byteCount.toString() + "")
                                // Only the first resource delivered resets zoom to just above 1.
                                if (isFirstResource) {
                                    imageView.setZoom(1.001f)
                                }
                                // Returning false lets Glide also deliver to the target, which
                                // sets the bitmap again and may start the transition.
                                return false
                            }
                        })

                // When preview and source are the same URL, a 0.1 size-multiplier thumbnail of the
                // same request replaces the separate preview request.
                if (item.thumbnailUrl == item.sourceUrl) {
                    pageTargets[imageView] = downloadOnlyTarget.thumbnail(.1f)
                            .into(object : SimpleTarget<Bitmap>() {
                                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                    if (resource.byteCount > MAX_BITMAP_SIZE) {
                                        val bitmap = getResizedBitmap(resource, 500)
                                        imageView.setImageBitmap(bitmap)
                                    } else {
                                        imageView.setImageBitmap(resource)
                                    }
                                    // Only the selected page starts the postponed enter
                                    // transition.
                                    if (isFirstPosition) {
                                        scheduleStartPostponedTransition(imageView)
                                    }
                                }
                            })

                } else {
                    // Otherwise the separate preview request shows until the full image arrives.
                    pageTargets[imageView] = downloadOnlyTarget.thumbnail(loadBuilder)
                            .into(object : SimpleTarget<Bitmap>() {
                                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {

                                    if (resource.byteCount > MAX_BITMAP_SIZE) {
                                        val bitmap = getResizedBitmap(resource, 500)
                                        imageView.setImageBitmap(bitmap)
                                    } else {
                                        imageView.setImageBitmap(resource)
                                    }


                                    if (isFirstPosition) {
                                        scheduleStartPostponedTransition(imageView)
                                    }
                                }
                            })
                }
            }
        } else {
            imageView.setImageDrawable(Placeholder.INVALID_ITEM)
        }
    }

    /**
     * Scales so the longer side equals maxSize, keeping the ratio: 4000x3000 with 500 gives
     * 500x375, 3000x4000 gives 375x500, and a square gives 500x500; smaller images are scaled up
     * too.
     */
    fun getResizedBitmap(image: Bitmap, maxSize: Int): Bitmap {
        var width = image.width
        var height = image.height
        val bitmapRatio = width.toFloat() / height.toFloat()
        if (bitmapRatio > 1) {
            width = maxSize
            height = (width / bitmapRatio).toInt()
        } else {
            height = maxSize
            width = (height * bitmapRatio).toInt()
        }
        return Bitmap.createScaledBitmap(image, width, height, true)
    }

    /**
     * Loads the cached JPEG named from the item's id and collectionId in the thumbnail cache
     * directory, with loadBuilder as both preview and error fallback.
     */
    internal fun loadTiff(imageView: TouchImageView, item: IndexItem, loadBuilder: RequestBuilder<Bitmap>, isFistPosition: Boolean) {
        // Use cached TIFFs
        val imageName = Hex.fromLongLong(item.id, item.collectionId)
        val imageFile = File(ThumbnailManager.getCacheDirectory(imageView.context), "$imageName.jpg")

        val requestOptions = RequestOptions()
                .signature(IndexItemSignature(item.id))
                .disallowHardwareConfig()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)

        // Clears this view's previous target, including a failed full-size load that led here.
        pageTargets.remove(imageView)?.let { Glide.with(imageView).clear(it) }
        val tiffTarget = Glide.with(imageView)
                .asBitmap()
                .load(imageFile)
                .apply(requestOptions)
                .listener(object : RequestListener<Bitmap> {
                    // Logs and returns true so the target's failure callback is not called.
                    override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Bitmap>, isFirstResource: Boolean): Boolean {
                        Timber.e(e)
                        return true
                    }

                    // Returns false so the target receives the bitmap and shows it.
                    override fun onResourceReady(resource: Bitmap, model: Any, target: Target<Bitmap>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                        return false
                    }
                })
                .thumbnail(loadBuilder)
                .error(loadBuilder)
                .into(object : SimpleTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        imageView.setImageBitmap(resource)
                    }
                })
        // Recorded so the failure handler in loadImage and the next load on this view can
        // recognise it.
        pageTargets[imageView] = tiffTarget
        // The transition is scheduled once the target reports its size, not when the bitmap
        // arrives.
        tiffTarget.getSize(object : SizeReadyCallback {
                    override fun onSizeReady(width: Int, height: Int) {
                        if (isFistPosition) {
                            scheduleStartPostponedTransition(imageView)
                        }
                    }
                })
    }

    /**
     * Waits for the next pre-draw of the view, then lets the activity run its postponed enter
     * transition.
     */
    private fun scheduleStartPostponedTransition(sharedElement: View) {
        sharedElement.viewTreeObserver.addOnPreDrawListener(
                object : ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        // Removed first so the transition is started only once, however many
                        // frames follow.
                        sharedElement.viewTreeObserver.removeOnPreDrawListener(this)
                        activity.supportStartPostponedEnterTransition()
                        return true
                    }
                })
    }

    /**
     * Makes every attached page show its info and marks new pages to show it.
     */
    fun showInfo() {
        isInfoVisible = true
        updateInfoForActiveViews()
    }

    /**
     * Hides info on every attached page and on pages created later.
     */
    fun hideInfo() {
        isInfoVisible = false
        updateInfoForActiveViews()
    }

    /**
     * Applies isInfoVisible to each attached page using the same rule as instantiateItem, then
     * asks the pager to recheck its pages.
     */
    private fun updateInfoForActiveViews() {
        for (view in activeViews) {
            val container = view.findViewById(R.id.infoContainer) as InfoContainer
            if (isInfoVisible) {
                container.visibility = View.VISIBLE
                container.updateInfo((items!!.size > 2 && activeViews.size > 2), container.item!!)
            } else {
                container.visibility = View.GONE
            }
        }
        notifyDataSetChanged()
    }

    interface OnImageTapListner {
        fun onImageClick(item: IndexItem, visibility: Boolean)
        fun onVideoClick(item: IndexItem)
    }

    interface OnMapClickListener {
        fun onMapClick(lat: Double, lng: Double)
    }

    /**
     * Called by an InfoContainer; refreshes the containers of all attached pages, not just the
     * caller.
     */
    override fun onUpdate() {
        for (view in activeViews) {
            val container = view.findViewById(R.id.infoContainer) as InfoContainer
            container.updateContainers()
        }
        notifyDataSetChanged()
    }

    /**
     * Resumes the container of the page tagged for position and pauses every other attached page;
     * does nothing if no attached page has that tag.
     */
    fun update(position: Int) {
        val tagName = "item$position"
        for (view in activeViews) {
            val container = view.findViewById(R.id.infoContainer) as InfoContainer

            if (tagName != view.tag) {
                container.pause()
            } else {
                container.resume()
            }
        }
    }

    /**
     * Returns a detached copy of the stored record with that id, or null; location fields are
     * copied only when mediaSourceId is -1, otherwise they keep IndexItem's defaults.
     */
    private fun getIndexItemById(id: Long): IndexItem? {
        val indexItems = realm
                .where(IndexItem::class.java)
                .`in`("id", arrayOf(id)).findFirst()
        if (indexItems == null) {
            return null
        }
        val indexItem = IndexItem()
        indexItem.id = indexItems.id
        indexItem.sortingTime = indexItems.sortingTime
        indexItem.thumbnailUrl = indexItems.thumbnailUrl
        indexItem.sourceUrl = indexItems.sourceUrl
        indexItem.mimeType = indexItems.mimeType
        indexItem.mediaSourceId = indexItems.mediaSourceId
        indexItem.collectionId = indexItems.collectionId
        indexItem.orientation = indexItems.orientation
        if (indexItems.mediaSourceId == -1L) {
            indexItem.country = indexItems.country
            indexItem.city = indexItems.city
            indexItem.latitude = indexItems.latitude
            indexItem.longitude = indexItems.longitude
        }
        return indexItem
    }

    companion object {

        /**
         * Largest decoded width or height the full-size request may ask for.
         */
        const val MAXIMUM_TEXTURE_SIZE = 2048
    }

    inner class MaximumClampDownsampleStrategy : DownsampleStrategy() {
        override fun getSampleSizeRounding(sourceWidth: Int, sourceHeight: Int, requestedWidth: Int, requestedHeight: Int): SampleSizeRounding {
            // MEMORY rounding lets Glide favour a smaller decode over exactness.
            return SampleSizeRounding.MEMORY
        }

        /**
         * Example: an 8000x6000 source with 4000x3000 requested is clamped to 2048x2048, giving
         * min(0.256, 0.341) = 0.256, about 2048x1536; a source within the clamped size returns 1,
         * so it is never enlarged.
         */
        override fun getScaleFactor(sourceWidth: Int, sourceHeight: Int, requestedWidth: Int, requestedHeight: Int): Float {
            var requestedWidth = requestedWidth
            var requestedHeight = requestedHeight
            requestedWidth = if (requestedWidth >= MAXIMUM_TEXTURE_SIZE) MAXIMUM_TEXTURE_SIZE else requestedWidth
            requestedHeight = if (requestedHeight >= MAXIMUM_TEXTURE_SIZE) MAXIMUM_TEXTURE_SIZE else requestedHeight
            var `val` = 1f
            if (sourceWidth > requestedWidth || sourceHeight > requestedHeight) {
                `val` = (requestedWidth.toDouble() / sourceWidth.toDouble()).coerceAtMost(requestedHeight.toDouble() / sourceHeight.toDouble()).toFloat()
                Timber.d("getScaleFactor():  Computed scale factor of %f for %d x %d to %d x %d", `val`, sourceWidth, sourceHeight, requestedWidth, requestedHeight)
            }

            return `val`
        }
    }
}
