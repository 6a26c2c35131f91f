package com.ixtevio.ui.main.sub_group

/**
 * One entry of an item list: its kind, IMAGE for a photo or video, COLLECTION for a folder-like
 * group of items.
 */
class ItemModel(val modelType: Int) {
    companion object {
        const val IMAGE = 0
        const val COLLECTION = 1
    }
}
