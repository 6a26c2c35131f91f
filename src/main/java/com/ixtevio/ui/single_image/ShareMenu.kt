/*
 * A LinearLayout that inflates its menu layout into itself and turns taps on its views into
 * MenuItem values for a single registered listener. The layout has three containers (normal, SD
 * card, size), and each mode setter makes exactly one of them visible; construction starts in
 * normal mode. Every wired tap reports its item, then hides the whole menu and resets it to normal
 * mode, so the next show() opens the normal page. Callers can toggle individual action rows with
 * the show/hide button methods, which act on the wrapper views rather than on the text views.
 */
package com.ixtevio.ui.single_image

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView

import com.ixtevio.sample.R
import com.ixtevio.ui.single_image.ShareMenu.MenuItem.*

class ShareMenu @JvmOverloads constructor(context: Context,
                                          attrs: AttributeSet? = null,
                                          defStyleAttr: Int = 0)
    : LinearLayout(context, attrs, defStyleAttr) {

    // With attachToRoot true, the inflated children are added to this layout, and the return value
    // is this ShareMenu itself. Every findViewById below therefore searches those children.
    private val view = LayoutInflater.from(context).inflate(R.layout.single_image_menu, this, true)
    // Each action has a wrapper and an inner text view: click listeners go on the inner view,
    // while the show/hide methods toggle the wrapper so the whole row is added or removed.
    private val transferBtnWrapper = view.findViewById<LinearLayout>(R.id.transfer_btn_wrapper)
    private val transferBtn = view.findViewById<AppCompatTextView>(R.id.transfer_btn)
    private val saveDeviceBtnWrapper = view.findViewById<LinearLayout>(R.id.save_device_btn_wrapper)
    private val saveDeviceBtn = view.findViewById<AppCompatTextView>(R.id.save_device_btn)
    private val orderPrintBtnWrapper = view.findViewById<LinearLayout>(R.id.order_print_btn_wrapper)
    private val printBtn = view.findViewById<AppCompatTextView>(R.id.print_btn)
    private val playSlideshowWrapper = view.findViewById<LinearLayout>(R.id.play_slide_show_wrapper)
    private val playSlideshowBtn = view.findViewById<AppCompatTextView>(R.id.play_slide_show_btn)
    private val editBtnWrapper = view.findViewById<LinearLayout>(R.id.edit_btn_wrapper)
    private val editBtn = view.findViewById<AppCompatTextView>(R.id.edit_btn)
    private val shareBtn = view.findViewById<AppCompatTextView>(R.id.share_btn)
    private val deleteBtnWrapper = view.findViewById<LinearLayout>(R.id.delete_btn_wrapper)
    private val deleteBtn = view.findViewById<AppCompatTextView>(R.id.delete_btn)
    private val cancelBtn = view.findViewById<AppCompatButton>(R.id.button_cancel)
    private val sharedLinkBtnWrapper = view.findViewById<LinearLayout>(R.id.shared_link_wrapper)
    private val sharedLinkBtn = view.findViewById<AppCompatTextView>(R.id.shared_link)
    private val sdCardBtnWrapper = view.findViewById<LinearLayout>(R.id.sd_card_copy_btn_wrapper)
    private val sdCardBtn = view.findViewById<AppCompatTextView>(R.id.sd_card_copy_btn)
    // The three size entries have no separate button field, so the click listener sits on the
    // wrapper and the whole wrapper area is the tap target.
    private val smallBtnWrapper = view.findViewById<LinearLayout>(R.id.small_btn_wrapper)
    private val mediumBtnWrapper = view.findViewById<LinearLayout>(R.id.medium_btn_wrapper)
    private val actualBtnWraper = view.findViewById<LinearLayout>(R.id.actual_btn_wrapper)

    init {
        transferBtn.setOnClickListener { notifyListener(TRANSFER) }
        saveDeviceBtn.setOnClickListener { notifyListener(SAVE) }
        printBtn.setOnClickListener { notifyListener(ORDER) }
        playSlideshowBtn.setOnClickListener { notifyListener(PLAY) }
        editBtn.setOnClickListener { notifyListener(EDIT) }
        shareBtn.setOnClickListener { notifyListener(SHARE) }
        deleteBtn.setOnClickListener { notifyListener(DELETE) }
        cancelBtn.setOnClickListener { notifyListener(CANCEL) }
        sharedLinkBtn.setOnClickListener {notifyListener(SHARED_LINK)}
        smallBtnWrapper.setOnClickListener{notifyListener(SIZE_SMALL)}
        mediumBtnWrapper.setOnClickListener{notifyListener(SIZE_MEDIUM)}
        actualBtnWraper.setOnClickListener{notifyListener(SIZE_ACTUAL)}
        sdCardBtn.setOnClickListener{notifyListener(SD_CARD_COPY)}
        // Forces the normal page at construction, whatever visibility the layout file gives the
        // three containers.
        setNormalMode()
    }

    // Each mode setter assigns all three containers, so the result never depends on the previous
    // mode. The containers are looked up on every call instead of being cached.
    fun setNormalMode(){
        view.findViewById<LinearLayout>(R.id.normalMenuContainer).visibility = View.VISIBLE
        view.findViewById<LinearLayout>(R.id.sdCardMenuContainer).visibility = View.GONE
        view.findViewById<LinearLayout>(R.id.sizeMenuContainer).visibility = View.GONE
    }

    fun setSizeMode(){
        view.findViewById<LinearLayout>(R.id.normalMenuContainer).visibility = View.GONE
        view.findViewById<LinearLayout>(R.id.sdCardMenuContainer).visibility = View.GONE
        view.findViewById<LinearLayout>(R.id.sizeMenuContainer).visibility = View.VISIBLE
    }

    fun setSdCardMode(){
        view.findViewById<LinearLayout>(R.id.normalMenuContainer).visibility = View.GONE
        view.findViewById<LinearLayout>(R.id.sdCardMenuContainer).visibility = View.VISIBLE
        view.findViewById<LinearLayout>(R.id.sizeMenuContainer).visibility = View.GONE
    }

    // show and hide change only this view's own visibility. The current mode and the per-row
    // visibility are kept, and GONE frees the menu's layout space.
    fun show() {
        visibility = View.VISIBLE
    }

    fun hide() {
        visibility = View.GONE
    }

    interface OnMenuItemClickListener {
        fun onMenuItem(item: MenuItem)
    }

    // Only one listener is held, and setting a new one replaces the old. Until one is set, taps
    // still hide and reset the menu but report to nobody.
    private var listener: OnMenuItemClickListener? = null

    fun setMenuClickListener(listener: OnMenuItemClickListener) {
        this.listener = listener
    }

    // The listener runs before the hide and reset, while the menu is still visible. Any change it
    // makes is then overwritten: a listener that answers SHARE by calling setSizeMode() and show()
    // finds the menu hidden and back in normal mode once this method returns.
    private fun notifyListener(item: MenuItem) {
        this.listener?.onMenuItem(item)
        hide()
        setNormalMode()
    }

    // CANCEL is delivered just like the actions, so listeners also learn when the menu was
    // dismissed.
    enum class MenuItem {
        TRANSFER, SAVE, ORDER, PLAY, EDIT, SHARE, SHARED_LINK, DELETE, CANCEL, SD_CARD_COPY, SIZE_SMALL, SIZE_MEDIUM, SIZE_ACTUAL
    }

    // Row toggles are independent of the mode setters and of notifyListener, so a row shown or
    // hidden here stays that way across hide/show cycles. The share button has no wrapper field
    // and cannot be toggled this way.
    fun showTransferButton() {
        transferBtnWrapper.visibility = View.VISIBLE
    }

    fun showSharedLinkButton() {
        sharedLinkBtnWrapper.visibility = View.VISIBLE
    }

    fun showSaveDeviceButton() {
        saveDeviceBtnWrapper.visibility = View.VISIBLE
    }

    fun showPrintButton() {
        orderPrintBtnWrapper.visibility = View.VISIBLE
    }

    fun showPlaySlideshowButton() {
        playSlideshowWrapper.visibility = View.VISIBLE
    }

    fun showEditButton() {
        editBtnWrapper.visibility = View.VISIBLE
    }

    fun showDeleteButton() {
        deleteBtnWrapper.visibility = View.VISIBLE
    }

    // GONE rather than INVISIBLE, so a hidden row takes no space.
    fun hideTransferButton() {
        transferBtnWrapper.visibility = View.GONE
    }

    fun hideSharedLinkButton() {
        sharedLinkBtnWrapper.visibility = View.GONE
    }

    fun hideSaveDeviceButton() {
        saveDeviceBtnWrapper.visibility = View.GONE
    }

    fun hidePrintButton() {
        orderPrintBtnWrapper.visibility = View.GONE
    }

    fun hidePlaySlideshowButton() {
        playSlideshowWrapper.visibility = View.GONE
    }

    fun hideEditButton() {
        editBtnWrapper.visibility = View.GONE
    }

    fun hideDeleteButton() {
        deleteBtnWrapper.visibility = View.GONE
    }

}
