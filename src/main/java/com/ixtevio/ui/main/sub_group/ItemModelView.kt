package com.ixtevio.ui.main.sub_group

import com.ixtevio.kwiltkit.index.IndexItem

/**
 * A screen that lists item models: its layout, showing or hiding its content, and a click on one
 * model together with the items it stands for.
 */
interface ItemModelView {
    val resourceId: Int
    fun showView(show: Boolean)
    fun itemClicked(items: List<IndexItem>, model: ItemModel)
}
