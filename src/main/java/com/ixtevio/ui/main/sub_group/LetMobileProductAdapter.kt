package com.ixtevio.ui.main.sub_group

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Lists the albums sent to the product service, one line each with its outcome: the size sent, or
 * a failure. A later outcome for the same album replaces its line.
 */
class LetMobileProductAdapter : RecyclerView.Adapter<LetMobileProductAdapter.Holder>() {
    private val rows = LinkedHashMap<String?, String>()

    fun updateSuccess(albumName: String?, size: String?) = update(albumName, "$albumName: ${size ?: ""}")

    fun updateFailure(albumName: String?) = update(albumName, "$albumName: failed")

    private fun update(albumName: String?, text: String) {
        rows[albumName] = text
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(TextView(parent.context))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.text.text = rows.values.elementAt(position)
    }

    override fun getItemCount() = rows.size

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)
}
