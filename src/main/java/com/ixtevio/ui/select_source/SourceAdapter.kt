/*
 * Backs a RecyclerView of photo stream sources that are checked or unchecked by tapping a row.
 * Selection is held as a set of list positions. setItems seeds it from each item's isChecked, both
 * holders read it when binding, and itemClicked flips it. When isNew is false, itemClicked also
 * enables or disables the item's local or remote stream, then rebinds the row and notifies the
 * listener. isNew picks both the row layout and the holder type, and onBindViewHolder dispatches
 * on that holder type.
 */
package com.ixtevio.ui.select_source

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSource
import com.ixtevio.kwiltkit.domain.PhotoStreamItem
import com.ixtevio.kwiltkit.mediasources.MediaSourceToIconMapper
import com.ixtevio.sample.R

class SourceAdapter(private val context: Context, private val isNew: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var onItemClickedListener: OnItemClicked? = null
    private val itemList: ArrayList<PhotoStreamItem> = ArrayList()
    /**
     * Positions are stored rather than items, so an entry refers to whatever item sits at that
     * index in itemList.
     */
    val selectedItems // positions of the selected items
            : HashSet<Int> = HashSet()

    /**
     * Existing entries in selectedItems are kept, and only positions whose item reports isChecked
     * are added.
     */
    fun setItems(items: List<PhotoStreamItem>) {
        itemList.clear()
        itemList.addAll(items)
        for (i in items.indices) {
            if (items[i].isChecked(context)) {
                selectedItems.add(i)
            }
        }
        notifyDataSetChanged()
    }

    val items: List<PhotoStreamItem>
        get() = itemList

    /**
     * Only itemList is emptied; selectedItems stays as it is and no change is notified.
     */
    fun clear() {
        itemList.clear()
    }

    fun setOnItemClickedListener(onItemClickedListener: OnItemClicked) {
        this.onItemClickedListener = onItemClickedListener
    }

    interface OnItemClicked {
        fun onItemClicked(item: PhotoStreamItem, position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // isNew true gives the filter layout with SourceNewHolder, otherwise the plain layout with
        // SourceHolder.
        val view = LayoutInflater.from(context).inflate(if (isNew) R.layout.item_source_filter else R.layout.item_source, parent, false)
        return if (isNew) SourceNewHolder(view) else SourceHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is SourceHolder) {
            holder.bind(itemList[position], position)
        } else if (holder is SourceNewHolder) {
            holder.bindNew(itemList[position], position)
        }
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    inner class SourceHolder(val sourceView: View) : RecyclerView.ViewHolder(sourceView) {
        fun bind(item: PhotoStreamItem, position: Int) {
            sourceView.setOnClickListener { itemClicked(item, position) }
            val mediaSourceClassname: String
            // A negative media source id marks a local source and maps to the "local" icon. Any
            // other id is looked up in RemoteDataSource, and the !! throws if no source comes
            // back.
            if (item.getMediaSource().getId() < 0) mediaSourceClassname = "local" else mediaSourceClassname = RemoteDataSource.getInstance().getMediaSourceById(item.getMediaSource().getId())!!.className
            val iconBitmap = MediaSourceToIconMapper.getInverted(context, mediaSourceClassname)
            (sourceView.findViewById<View>(R.id.source_icon) as ImageView).setImageBitmap(iconBitmap)
            val checked = selectedItems.contains(position)
            val checkBox = sourceView.findViewById<View>(R.id.check) as RadioButton
            checkBox.isChecked = checked
            val background = sourceView.findViewById<View>(R.id.i_background) as LinearLayout
            // Unchecked rows are dimmed to 0.7 alpha, checked rows are fully opaque.
            background.alpha = if (checked) 1f else 0.7f
            val sourceName = sourceView.findViewById<View>(R.id.source_name) as TextView
            sourceName.text = item.title
            val divider = sourceView.findViewById<View>(R.id.divider)
            // The divider is hidden only under the last row, for example position 4 when there are
            // 5 items.
            divider.visibility = if (position == itemList.size - 1) View.GONE else View.VISIBLE
        }

    }

    inner class SourceNewHolder(val sourceNewView: View) : RecyclerView.ViewHolder(sourceNewView) {
        fun bindNew(item: PhotoStreamItem, position: Int) {
            sourceNewView.setOnClickListener { itemClicked(item, position) }
            // This row only shows the check state through the icon and text colour; the enabling
            // happens in itemClicked.
            val checked = selectedItems.contains(position)
            sourceNewView.findViewById<View>(R.id.iv_check).also {
                (it as ImageView).setImageResource(
                    if (checked) R.drawable.ic_checkbox_on else ly.kite.R.drawable.ic_check_off
                )
            }
            sourceNewView.findViewById<View>(R.id.txt_source_name).also {
                (it as TextView).text = item.title
            }
            sourceNewView.findViewById<TextView>(R.id.txt_source_name).setTextColor(
                    sourceNewView.resources.getColor(if (checked) R.color.color_white else R.color.color_text_gray))
        }

    }

    fun itemClicked(item: PhotoStreamItem, position: Int) {
        // Toggles membership: a tap on position 2 adds it if absent and removes it if present.
        if (selectedItems.contains(position)) {
            selectedItems.remove(position)
        } else {
            selectedItems.add(position)
        }
        // Only when isNew is false is the new state written to the stream; in isNew mode only the
        // selection set and the listener see the change.
        if (!isNew) {
            if (item.isLocalSource) {
                item.enableLocalPhotoStream(context, selectedItems.contains(position))
            } else {
                item.enableRemotePhotoStream(selectedItems.contains(position))
            }
        }
        // Rebinds just this row so its check mark, alpha or text colour follows the new state.
        notifyItemChanged(position)
        if (onItemClickedListener != null) onItemClickedListener!!.onItemClicked(item, position)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        // Clearing the click listener on recycle drops the old row's captured item and position
        // until the holder is bound again.
        if (holder is SourceHolder) {
            holder.sourceView.setOnClickListener(null)
        } else if (holder is SourceNewHolder) {
            holder.sourceNewView.setOnClickListener(null)
        }
    }
}
