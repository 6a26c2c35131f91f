/*
 * Callback the list adapter calls with a tapped row's position.
 */
package com.ixtevio.ui.main_menu.Adapter

interface ItemClick {
    fun onItemClick(position: Int)
}
