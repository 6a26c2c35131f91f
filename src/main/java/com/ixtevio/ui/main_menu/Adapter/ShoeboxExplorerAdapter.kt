/*
 * Shows shoebox entries in a RecyclerView using one of two row layouts, picked by the
 * destination-selection flag, and loads thumbnails for image and video rows through a chain of
 * fallbacks. Image rows first try the server's web view URL through Glide. On failure they try a
 * JPEG in the thumbnail cache directory, and if none exists loadTiff downloads the file as TIFF on
 * a background thread, converts it to JPEG and posts the result back to the row. boundUrls and
 * ThumbnailManager.cachedTiffs are shared across these steps. setItems must supply the current
 * shoebox before any image row is bound, because loadThumbnail dereferences it with !!.
 */
package com.ixtevio.ui.main_menu.Adapter

import android.app.Activity
import android.graphics.drawable.Drawable
import android.os.Handler
import android.util.LongSparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.PopupMenu

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.ixtevio.kwiltkit.Helper.Hex
import com.ixtevio.kwiltkit.Helper.IndexItemSignature
import com.ixtevio.kwiltkit.Helper.KwiltGlideUrl
import com.ixtevio.kwiltkit.Helper.ThumbnailManager
import com.ixtevio.kwiltkit.domain.RetrofitHelper
import com.ixtevio.kwiltkit.domain.ShoeboxFileData
import com.ixtevio.kwiltkit.views.ShareOperation
import com.ixtevio.sample.R

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

import okhttp3.Request
import okhttp3.Response

import org.beyka.tiffbitmapfactory.IProgressListener
import org.beyka.tiffbitmapfactory.TiffConverter

class ShoeboxExplorerAdapter(val activity: Activity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Rows in display order; getItemCount reads its size, and clear, addItem and setItems mutate
     * it in place and notify the adapter.
     */
    var items = ArrayList<ShoeboxFileData>()
    /**
     * Keyed by the widened hashCode of an item id; loadThumbnail overwrites the entry with the URL
     * it last built for that item.
     */
    var thumbnailUrls = LongSparseArray<String>()
    /** The url each thumbnail view was last bound to, so a late TIFF result for an earlier row is not shown. */
    private val boundUrls = java.util.WeakHashMap<ImageView, String>()
    var nameNewfolder: String = ""
    /**
     * Called on row click with the holder's current adapter position, but only while selection
     * mode is off.
     */
    var itemClickListener: OnItemClickListener? = null
    /**
     * Receives one of the OnContextMenuItemClickListener codes plus the item whose popup menu was
     * used.
     */
    var contextMenuListener: OnContextMenuItemClickListener? = null

    /**
     * Source of the session (scheme, host, port, refresh token) used to build every thumbnail URL.
     */
    private var mCurrentShoebox: ShoeboxFileData? = null

    private val mIntegers = ArrayList<Int>()

    /**
     * Read in onCreateViewHolder and getIconResourceIdByType, so it must be set before holders are
     * created; onBindViewHolder casts each holder to the type matching the current value.
     */
    private var isSelectDestination: Boolean = false

    /**
     * When true, row clicks are not forwarded and the explorer layout shows a checkbox instead of
     * the menu icon.
     */
    private var isSelectionEnabled = false

    /**
     * Shown in the rootName view of destination rows that are neither shoeboxes nor partitions.
     */
    private var shoeboxName = ""

    fun setShoeboxName(shoeboxName: String) {
        this.shoeboxName = shoeboxName
    }

    fun setIsSelectDestination(selectDestination: Boolean) {
        isSelectDestination = selectDestination
    }

    fun isSelectionEnabled(): Boolean {
        return isSelectionEnabled
    }

    /**
     * Turning selection off resets every item's isSelected first, so re-enabling starts with
     * nothing checked.
     */
    fun setSelectionEnabled(selectionEnabled: Boolean) {
        isSelectionEnabled = selectionEnabled
        if (!selectionEnabled) clearSelection()
        notifyDataSetChanged()
    }

    /**
     * Builds a new list on each read, in row order; an item whose isSelected is null throws on the
     * !!.
     */
    val selectedItems: List<ShoeboxFileData>
        get() {
            val selectedItem = ArrayList<ShoeboxFileData>()
            for (item in items) {
                if (item.isSelected!!) selectedItem.add(item)
            }
            return selectedItem
        }

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    /**
     * The new item is always appended, so only the last position is reported as inserted.
     */
    fun addItem(item: ShoeboxFileData) {
        items.add(item)
        notifyItemInserted(items.size - 1)
    }

    private fun clearSelection() {
        for (item in items) {
            item.isSelected = false
        }
    }

    /**
     * Copies the given items into the existing list rather than keeping the caller's list, and
     * records the shoebox whose session loadThumbnail uses.
     */
    fun setItems(mItems: ArrayList<ShoeboxFileData>, mCurrentShoebox: ShoeboxFileData) {
        mIntegers.clear()
        items.clear()
        items.addAll(mItems)
        this.mCurrentShoebox = mCurrentShoebox
        notifyDataSetChanged()
    }

    /**
     * viewType is ignored; the layout and holder class depend only on isSelectDestination at
     * creation time.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(activity)
        val view = if (isSelectDestination) inflater.inflate(R.layout.item_select_shoebox, parent, false) else inflater.inflate(R.layout.item_shoebox_explorer, parent, false)
        return if (isSelectDestination) SelectShoeboxItemViewHolder(view) else ShoeboxExplorerItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {
        if (isSelectDestination) {
            onBindViewSelectShoebox(holder as SelectShoeboxItemViewHolder, pos)
        } else {
            onBindViewShoeboxExplorer(holder as ShoeboxExplorerItemViewHolder, pos)
        }
    }

    /**
     * Binds a destination-picker row: thumbnail or static icon, a usage bar for partitions, and
     * name and subtitle text chosen by type.
     */
    private fun onBindViewSelectShoebox(holder: SelectShoeboxItemViewHolder, pos: Int) {
        val data = items[pos]
        holder.setIsRecyclable(false)
        // The click reads holder.adapterPosition when it happens, not the pos captured at bind
        // time, so later insertions do not shift the reported index.
        holder.itemView.setOnClickListener(View.OnClickListener {
            if (null != itemClickListener && !isSelectionEnabled)
                itemClickListener!!.onClick(it, holder.adapterPosition)
        })

        // Image and video rows fetch a thumbnail; for any other type the view's boundUrls entry is
        // removed, so a TIFF conversion still running for an earlier binding of this view is
        // dropped.
        if (data.type === ShoeboxFileData.Type.IMAGE || data.type === ShoeboxFileData.Type.VIDEO) {
            loadThumbnail(data, holder.icon, getIconResourceIdByType(data.type))
        } else {
            if (data.type === ShoeboxFileData.Type.PARTITION) {
                holder.layoutProgess.visibility = View.VISIBLE
                // Colour bands by usage: 0.3 gives green, 0.6 gives yellow, and 0.8 or more gives
                // orange.
                if (data.usagePercent < 0.5f) {
                    holder.vPercentage.setBackgroundResource(R.drawable.drive_volume_green_background)
                } else if (data.usagePercent < 0.75f) {
                    holder.vPercentage.setBackgroundResource(R.drawable.drive_volume_yellow_background)
                } else {
                    holder.vPercentage.setBackgroundResource(R.drawable.drive_volume_orange_background)
                }
                // The parent's width is only known after layout, so the bar is sized in a one-shot
                // global layout listener that removes itself; e.g. a 400 px parent at 0.6 usage
                // gives a 240 px bar.
                holder.vPercentage.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        holder.vPercentage.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        val parentLayout = holder.vPercentage.parent as ViewGroup
                        val width = (parentLayout.width * data.usagePercent).toInt()
                        val lp = holder.vPercentage.layoutParams
                        lp.width = width
                        holder.vPercentage.layoutParams = lp
                    }
                })

                // toInt truncates, so a usage of 0.456 is shown as "45 %".
                holder.tvUsagePercent.text = "${(data.usagePercent * 100).toInt()} %"
            }
            boundUrls.remove(holder.icon)
            holder.icon.setImageResource(getIconResourceIdByType(data.type))
        }
        holder.name.text = data.name
        holder.type.text = getTypeName(data.type)
        // Replaces the generic type name: shoeboxes show the account holder, partitions show their
        // own name in both fields, and other types also reveal the shoebox root name.
        when (data.type) {
            ShoeboxFileData.Type.SHOEBOX -> holder.type.text = data.accountHolder
            ShoeboxFileData.Type.PARTITION -> {
                holder.name.text = data.name
                holder.type.text = data.name
            }
            else -> {
                holder.rootName.visibility = View.VISIBLE
                holder.rootName.text = shoeboxName
                getTypeName(data.type)
            }
        }
        // Only file types get a popup; getContextMenuResourceIdByType has menus for IMAGE, VIDEO,
        // DOCUMENT and AUDIO.
        if (data.type !== ShoeboxFileData.Type.SHOEBOX
                && data.type !== ShoeboxFileData.Type.PARTITION
                && data.type !== ShoeboxFileData.Type.FOLDER) {
            holder.moreIcon!!.setOnClickListener(View.OnClickListener {
                val popup = PopupMenu(activity, holder.moreIcon)
                popup.menuInflater.inflate(getContextMenuResourceIdByType(data.type), popup.menu)
                // Each known menu id maps to one listener code; the lambda returns false, so the
                // click is reported as not consumed.
                popup.setOnMenuItemClickListener {
                    if (contextMenuListener != null) {
                        when (it.itemId) {
                            R.id.order_prints -> contextMenuListener!!.onClick(OnContextMenuItemClickListener.ORDER_PRINT, data)
                            R.id.play_kwilt -> contextMenuListener!!.onClick(OnContextMenuItemClickListener.PLAY_ON_KWILT, data)
                            R.id.share -> contextMenuListener!!.onClick(OnContextMenuItemClickListener.SHARE, data)
                            R.id.open_with -> contextMenuListener!!.onClick(OnContextMenuItemClickListener.OPEN_WITH, data)
                            R.id.open_url -> contextMenuListener!!.onClick(OnContextMenuItemClickListener.OPEN_URL, data)
                        }
                    }
                    false
                }
                popup.show()
            })
        }
    }

    /**
     * Binds an explorer row; in selection mode a checkbox replaces the menu icon for every type
     * except shoeboxes.
     */
    private fun onBindViewShoeboxExplorer(holder: ShoeboxExplorerItemViewHolder, pos: Int) {
        val data = items[pos]
        holder.setIsRecyclable(false)
        holder.itemView.setOnClickListener(View.OnClickListener {
            if (null != itemClickListener && !isSelectionEnabled)
                itemClickListener!!.onClick(it, holder.adapterPosition)
        })
        if (data.type === ShoeboxFileData.Type.IMAGE || data.type === ShoeboxFileData.Type.VIDEO) {
            loadThumbnail(data, holder.icon, getIconResourceIdByType(data.type))
        } else {
            boundUrls.remove(holder.icon)
            holder.icon.setImageResource(getIconResourceIdByType(data.type))
        }
        holder.name.text = data.name
        holder.type.text = if (data.type === ShoeboxFileData.Type.SHOEBOX) data.accountHolder else getTypeName(data.type)
        holder.moreIcon.setImageResource(R.drawable.ic_icon_expand)
        // Shoebox rows never show a checkbox; clearing the checkbox listener keeps an earlier
        // binding from writing into items when the row is hidden.
        if (data.type === ShoeboxFileData.Type.SHOEBOX || !isSelectionEnabled) {
            holder.cbSelected.visibility = View.GONE
            holder.cbSelected.setOnCheckedChangeListener(null)
            if (data.type !== ShoeboxFileData.Type.SHOEBOX
                    && data.type !== ShoeboxFileData.Type.PARTITION
                    && data.type !== ShoeboxFileData.Type.FOLDER) {
                holder.moreIcon!!.visibility = View.VISIBLE
                holder.moreIcon!!.setOnClickListener(View.OnClickListener {
                    val popup = PopupMenu(activity, holder.moreIcon)
                    popup.menuInflater.inflate(getContextMenuResourceIdByType(data.type), popup.menu)
                    popup.setOnMenuItemClickListener {
                        if (contextMenuListener != null) {
                            when (it.itemId) {
                                R.id.order_prints -> contextMenuListener!!.onClick(OnContextMenuItemClickListener.ORDER_PRINT, data)
                                R.id.play_kwilt -> contextMenuListener!!.onClick(OnContextMenuItemClickListener.PLAY_ON_KWILT, data)
                                R.id.share -> contextMenuListener!!.onClick(OnContextMenuItemClickListener.SHARE, data)
                                R.id.open_with -> contextMenuListener!!.onClick(OnContextMenuItemClickListener.OPEN_WITH, data)
                                R.id.open_url -> contextMenuListener!!.onClick(OnContextMenuItemClickListener.OPEN_URL, data)
                            }
                        }
                        false
                    }
                    popup.show()
                })
            } else {
                holder.moreIcon!!.visibility = View.GONE
            }
        } else {
            holder.cbSelected.visibility = View.VISIBLE
            holder.cbSelected.isChecked = data.isSelected!!
            // Writes the checkbox state back to the item at the bind-time position, which
            // selectedItems later reads.
            holder.cbSelected.setOnCheckedChangeListener { compoundButton, b -> items[pos].isSelected = b }
            holder.moreIcon.visibility = View.GONE
        }
    }

    /**
     * Returns null instead of throwing for an out-of-range index; any exception from the lookup is
     * swallowed.
     */
    fun getItem(pos: Int): ShoeboxFileData? {
        try {
            return items.get(pos)
        } catch (ex: Exception) {

        }

        return null
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Resolves a localized label per type; a type with no branch yields an empty string.
     */
    private fun getTypeName(type: ShoeboxFileData.Type): String {
        var typeString = ""
        when (type) {
            ShoeboxFileData.Type.SHOEBOX -> typeString = activity.getString(R.string.kwilt_shoebox)
            ShoeboxFileData.Type.PARTITION -> typeString = activity.getString(R.string.partition)
            ShoeboxFileData.Type.FOLDER -> typeString = activity.getString(R.string.folder)
            ShoeboxFileData.Type.DOCUMENT -> typeString = activity.getString(R.string.document)
            ShoeboxFileData.Type.IMAGE -> typeString = activity.getString(R.string.image)
            ShoeboxFileData.Type.AUDIO -> typeString = activity.getString(R.string.audio)
            ShoeboxFileData.Type.VIDEO -> typeString = activity.getString(R.string.video)

        }
        return typeString
    }

    /**
     * Partitions and folders use different drawables in destination mode; any type without a
     * branch, such as SHOEBOX, gets the shoebox icon.
     */
    private fun getIconResourceIdByType(type: ShoeboxFileData.Type): Int {
        return when (type) {
            ShoeboxFileData.Type.PARTITION -> if (isSelectDestination) R.drawable.ic_usb_drive_big else R.drawable.partition_icon
            ShoeboxFileData.Type.FOLDER -> if (isSelectDestination) R.drawable.ic_folder else R.drawable.folder_icon
            ShoeboxFileData.Type.DOCUMENT -> R.drawable.document_icon
            ShoeboxFileData.Type.AUDIO -> R.drawable.music_icon
            ShoeboxFileData.Type.VIDEO -> R.drawable.video_icon
            ShoeboxFileData.Type.IMAGE -> R.drawable.image_icon
            else -> R.drawable.ic_icon_shoebox_on
        }
    }

    /**
     * Returns -1 for types without a menu; both bind paths only call it for types other than
     * shoebox, partition and folder.
     */
    internal fun getContextMenuResourceIdByType(type: ShoeboxFileData.Type): Int {
        return when (type) {
            ShoeboxFileData.Type.IMAGE -> R.menu.menu_shoebox_explorer_image
            ShoeboxFileData.Type.VIDEO -> R.menu.menu_shoebox_explorer_video
            ShoeboxFileData.Type.DOCUMENT, ShoeboxFileData.Type.AUDIO -> R.menu.menu_shoebox_explorer_other
            else -> -1
        }
    }

    /**
     * Builds the item's web view URL and loads it via Glide unless the item is already known to
     * have a converted JPEG, in which case loadCachedTiff is used directly.
     */
    private fun loadThumbnail(item: ShoeboxFileData, draweeView: ImageView, placeholderResId: Int) {
        // The Long form of the id's hashCode is the key for Glide signatures, the URL map and the
        // cache file names; a value of 0 is never treated as cached.
        val itemHash = item.id.hashCode().toLong()
        val session = mCurrentShoebox!!.session
        val protocol: String
        if (session.scheme.equals("https", ignoreCase = true) && session.port != null && session.port == 443) {
            protocol = String.format("%s://%s/", session.scheme, session.host)
        } else {
            protocol = String.format("%s://%s:%s/", session.scheme, session.host, session.port)
        }
        val apiRoot = "api/2.0/rest/"
        val imageUrl = protocol + apiRoot + "files/" + item.id + "/webview?token=" + session.refreshToken
        this.thumbnailUrls.put(itemHash, imageUrl)
        // Recorded before any load starts, so a TIFF conversion finishing later can tell whether
        // this view still shows the same item.
        boundUrls[draweeView] = imageUrl

        // Items already converted from TIFF are loaded from the local JPEG cache
        var cached: Boolean
        // Every read and write of cachedTiffs in this adapter holds the set's own monitor.
        synchronized(ThumbnailManager.cachedTiffs) {
            cached = itemHash != 0L && ThumbnailManager.cachedTiffs.contains(Hex.fromLongLong(itemHash, -1))
        }
        if (cached) {
            loadCachedTiff(itemHash, imageUrl, draweeView, placeholderResId)
        } else {
            // Software bitmaps, a 500x500 center crop, and a signature keyed by itemHash, so Glide
            // cache entries are separated per item.
            val options = RequestOptions()
                    .disallowHardwareConfig()
                    .centerCrop()
                    .override(500, 500)
                    .priority(Priority.IMMEDIATE)
                    .placeholder(placeholderResId)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .signature(IndexItemSignature(itemHash))

            Glide.with(draweeView)
                    .load(KwiltGlideUrl(imageUrl, itemHash, "thumb"))
                    .apply(options)
                    .listener(object : RequestListener<Drawable> {
                        // The fallback is posted to a Handler on the callback thread's looper
                        // rather than run inside Glide's callback; returning false leaves the
                        // placeholder handling to Glide.
                        override fun onLoadFailed(
                                glideException: GlideException?,
                                o: Any,
                                target: Target<Drawable>,
                                b: Boolean
                        ): Boolean {
                            val h = Handler()
                            h.post(object : Runnable {
                                override fun run() {
                                    loadCachedTiff(itemHash, imageUrl, draweeView, placeholderResId)
                                }
                            })
                            return false
                        }

                        override fun onResourceReady(
                                drawable: Drawable,
                                o: Any,
                                target: Target<Drawable>,
                                dataSource: DataSource,
                                b: Boolean
                        ): Boolean {
                            return false
                        }
                    }).into(draweeView)
        }
    }

    /**
     * Uses the converted JPEG if it exists on disk, otherwise downloads and converts the TIFF; a
     * failed JPEG load also falls back to the download.
     */
    internal fun loadCachedTiff(itemHash: Long, imageUrl: String, draweeView: ImageView, placeholderResId: Int) {
        val itemHashHex = Hex.fromLongLong(itemHash, -1)
        val jpgFile = File(ThumbnailManager.getCacheDirectory(activity), "$itemHashHex.jpg")
        if (!jpgFile.exists()) {
            loadTiff(itemHash, imageUrl, draweeView)
        } else {
            // Marks the item as converted so the next bind skips the network attempt and comes
            // straight here.
            synchronized(ThumbnailManager.cachedTiffs) { ThumbnailManager.cachedTiffs.add(Hex.fromLongLong(itemHash, -1)) }
            val options = RequestOptions()
                    .disallowHardwareConfig()
                    .centerCrop()
                    .override(500, 500)
                    .priority(Priority.IMMEDIATE)
                    .placeholder(placeholderResId)
                    .signature(IndexItemSignature(itemHash))

            // No Glide request is started once the activity is finishing.
            if (!activity.isFinishing) {
                Glide.with(draweeView)
                        .load(KwiltGlideUrl(jpgFile.absolutePath, itemHash, "thumb"))
                        .apply(options)
                        .listener(object : RequestListener<Drawable> {
                            override fun onLoadFailed(
                                    glideException: GlideException?,
                                    o: Any,
                                    target: Target<Drawable>,
                                    b: Boolean
                            ): Boolean {
                                val h = Handler()
                                h.post(object : Runnable {
                                    override fun run() {
                                        loadTiff(itemHash, imageUrl, draweeView)
                                    }
                                })
                                return false
                            }

                            override fun onResourceReady(
                                    drawable: Drawable,
                                    o: Any,
                                    target: Target<Drawable>,
                                    dataSource: DataSource,
                                    b: Boolean
                            ): Boolean {
                                return false
                            }
                        }).into(draweeView)
            }
        }
    }

    /**
     * Runs on a new thread: downloads the file to "<hex>.tiff" in the cache directory, converts it
     * to "<hex>.jpg", then loads the JPEG on the view's thread.
     */
    internal fun loadTiff(itemHash: Long, imageUrl: String, draweeView: ImageView) {
        object : Thread() {
            override fun run() {
                try {
                    val itemHashHex = Hex.fromLongLong(itemHash, -1)
                    // The cache directory is created before the TIFF is written into it.
                    ThumbnailManager.getCacheDirectory(activity)!!.mkdirs()
                    val tiffFile = File(ThumbnailManager.getCacheDirectory(activity), "$itemHashHex.tiff")
                    val okClient = RetrofitHelper.getOkHttpClient()
                    // If ShareOperation.url returns null, the thread ends without downloading
                    // anything.
                    val newUrl = ShareOperation.url(imageUrl) ?: return
                    val call = okClient.newCall(Request.Builder().url(newUrl).get().build())
                    var `is`: InputStream? = null
                    var response: Response? = null
                    var success = false
                    try {
                        response = call.execute()

                        // Only 200 and 201 bodies are saved; any other status leaves success false
                        // and nothing is converted.
                        if (response.code() == 200 || response.code() == 201) {

                            `is` = response.body()!!.byteStream()
                            val buffer = ByteArray(16384)
                            var totalBytes: Long = 0
                            val contentLen = response.body()!!.contentLength()
                            // Copies the body in 16 KiB chunks; use closes the file even if a read
                            // throws.
                            FileOutputStream(tiffFile).use { fout ->
                                while (true) {
                                    val w = `is`!!.read(buffer)
                                    if (w == -1) break
                                    fout.write(buffer, 0, w)
                                    totalBytes += w.toLong()
                                }
                                fout.flush()
                            }
                            // Only a complete download is converted
                            success = contentLen == -1L || totalBytes == contentLen
                        }
                    } catch (ex: IOException) {
                    } finally {
                        try {
                            // When execute threw, response is still null and the resulting
                            // NullPointerException is caught so the stream can still be closed.
                            response!!.body()!!.close()
                        } catch (ex: NullPointerException) {
                        }

                        `is`?.close()
                    }
                    val jpgFile = File(ThumbnailManager.getCacheDirectory(activity), "$itemHashHex.jpg")
                    if (success) {
                        val tiffOptions = TiffConverter.ConverterOptions()
                        // The listener acts only on the final progress report, where the bytes
                        // read equal the full size.
                        TiffConverter.convertTiffJpg(
                                tiffFile.path,
                                jpgFile.path,
                                tiffOptions,
                                IProgressListener { readedSize, fullSize ->
                                    if (readedSize == fullSize) {
                                        draweeView.post(object : Runnable {
                                            override fun run() {
                                                // Drops the result if the view has since been bound
                                                // to another URL, or to a non-image row whose entry
                                                // was removed, so a recycled row does not show the
                                                // wrong picture.
                                                if (imageUrl != boundUrls[draweeView]) return

                                                val options = RequestOptions()
                                                        .disallowHardwareConfig()
                                                        .centerCrop()
                                                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                                        .priority(Priority.IMMEDIATE)
                                                        .signature(IndexItemSignature(itemHash))

                                                Glide.with(draweeView)
                                                        .load(jpgFile)
                                                        .apply(options)
                                                        .into(draweeView)
                                                // Marked as cached only after the JPEG was handed to
                                                // Glide for a still-matching view.
                                                synchronized(ThumbnailManager.cachedTiffs) { ThumbnailManager.cachedTiffs.add(Hex.fromLongLong(itemHash, -1)) }
                                            }
                                        })
                                        // The TIFF is deleted after the load is posted; the JPEG
                                        // stays as the cached copy.
                                        tiffFile.delete()
                                    }
                                }
                        )
                    }
                } catch (ex: Exception) {
                    // Any failure on this thread is only printed, so the row keeps whatever the
                    // earlier Glide request left.
                    ex.printStackTrace()
                }
            }
        }.start()
    }

    /**
     * Receives the clicked row view and its adapter position.
     */
    interface OnItemClickListener {
        fun onClick(view: View, pos: Int)
    }

    /**
     * Codes 1 to 5 identify which popup menu entry was chosen and are passed with the row's item.
     */
    interface OnContextMenuItemClickListener {
        companion object {
            const val ORDER_PRINT = 1
            const val PLAY_ON_KWILT = 2
            const val SHARE = 3
            const val OPEN_WITH = 4
            const val OPEN_URL = 5
        }

        fun onClick(type: Int, item: ShoeboxFileData)
    }

}
