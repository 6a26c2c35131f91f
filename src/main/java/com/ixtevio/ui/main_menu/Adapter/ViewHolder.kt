/*
 * Holds a simple_text_cell row's text view, looked up once when the holder is created.
 */
package com.ixtevio.ui.main_menu.Adapter

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixtevio.sample.R

class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val title: TextView = view.findViewById(R.id.simpleText)
}
