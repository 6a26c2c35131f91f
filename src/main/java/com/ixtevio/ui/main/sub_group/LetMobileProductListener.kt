package com.ixtevio.ui.main.sub_group

/**
 * Callbacks from the product list (LetMobileProductAdapter) to the screen showing it: a quantity
 * step down or up for the product with the given tag, and the upload result of one album.
 */
interface LetMobileProductListener {
    fun minus(tag: String)
    fun increase(tag: String)
    fun success(albumName: String?, size: String?)
    fun failure(albumName: String?)
}
