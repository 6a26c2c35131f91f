package com.ixtevio.ui.edit_image

/**
 * Told when the user taps the information icon of the edit screen, so the shown image's details
 * can be opened.
 */
interface OnImageInformationListener {
    fun onInformationIconClicked()
}
