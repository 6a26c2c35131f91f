/*
 * Inflates one simple_text_cell row for each string in items, puts the string in the row's title
 * and passes taps on to the ItemClick callback.
 */
package com.ixtevio.ui.main_menu.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.ixtevio.sample.R

class TutorialAdapter(val context: Context, val items: Array<String>, val itemClick: ItemClick) : RecyclerView.Adapter<ViewHolder>() {

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.simple_text_cell, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.title.text = items[position]
        holder.itemView.setOnClickListener {
            // The listener keeps the position given at bind time, so the callback gets the index
            // the row was last bound to.
            itemClick.onItemClick(position)
        }
    }
}
