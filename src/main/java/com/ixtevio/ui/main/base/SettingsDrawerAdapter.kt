/*
 * Shows the navigation drawer's rows in a RecyclerView and reports taps by each row's icon
 * resource id. updateItems rebuilds the whole row list from the login state and account name,
 * redraws it, then starts a background count of photo streams whose media source is not Ok. That
 * count is written into the first row on the main thread and the list is redrawn again.
 * SettingHolder keeps the bound DrawerItem both to style the row and to decide in its click
 * handler whether a tap is passed on.
 */
package com.ixtevio.ui.main.base

import android.graphics.Color
import android.graphics.PorterDuff
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixtevio.kwiltkit.domain.GetPhotoStreamViewItems
import com.ixtevio.kwiltkit.domain.PhotoStreamItem
import com.ixtevio.kwiltkit.mediasources.MediaSourceState
import com.ixtevio.kwiltkit.session.SessionManager
import com.ixtevio.sample.R

import java.util.ArrayList

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Taps are reported by drawable resource id, not by position, so every row here uses a distinct
 * icon to stay distinguishable.
 */
class SettingsDrawerAdapter(val clickListener: DrawerItemClickListener) : RecyclerView.Adapter<SettingsDrawerAdapter.SettingHolder>() {

    /**
     * List order sets adapter positions; index 0 is the photo streams row, which is the one that
     * receives the error count.
     */
    private val menuItems = ArrayList<DrawerItem>()

    /**
     * Holds the latest error-count query so the next updateItems can cancel it before starting
     * another.
     */
    private var errorCountSubscription: Subscription? = null

    /**
     * Always produces ten rows: nine fixed ones plus either Log in or Log out. With loggedOut true
     * the Account row is disabled and Log in is last; with false, Log out carries the account name
     * as its subtitle.
     */
    fun updateItems(loggedOut: Boolean, account: String) {
        menuItems.clear()

        menuItems.add(DrawerItem(R.drawable.photo_stream, R.string.drawer_photo_streams, true))
        menuItems.add(DrawerItem(R.drawable.ic_copy_preferences, R.string.lbl_transfer_preferences, true))
        menuItems.add(DrawerItem(R.drawable.ic_kwilt_device, R.string.title_setup_device, true, false))
        menuItems.add(DrawerItem(R.drawable.ic_search_white, R.string.browse_my_shoebox, true))
        menuItems.add(DrawerItem(R.drawable.appearance, R.string.appearance, true))
        menuItems.add(DrawerItem(R.drawable.account, R.string.account, !loggedOut, false))
        menuItems.add(DrawerItem(R.drawable.ic_computer_white_24dp, R.string.get_the_desktop_app, true, false))
        menuItems.add(DrawerItem(R.drawable.share_the_love, R.string.drawer_share_the_love, true, false))
        menuItems.add(DrawerItem(R.drawable.help, R.string.help, true, false))
        if (loggedOut) {
            menuItems.add(DrawerItem(R.drawable.login, R.string.drawer_log_in, true, false))
        } else {
            // The account string becomes the subtitle, which bind shows only on the log_out row
            // and only when it is non-empty.
            menuItems.add(DrawerItem(R.drawable.logout, R.string.log_out, account, true, false))
        }

        notifyDataSetChanged()

        // Runs after the redraw, so rows appear at once with an error count of 0 and the badge is
        // filled in later.
        updateMediaSourceErrorCount()
    }

    private fun updateMediaSourceErrorCount() {
        // Cancels a count still running from an earlier call, so its result cannot land on the
        // newly built rows.
        if (errorCountSubscription?.isUnsubscribed == false) {
            errorCountSubscription?.unsubscribe()
        }
        // Counts the photo streams whose media source is not in the Ok state
        errorCountSubscription = GetPhotoStreamViewItems().executeOnce()
                .flatMapIterable { it }
                .filter { it is PhotoStreamItem }
                .map { if ((it as PhotoStreamItem).mediaSource != null && it.mediaSource!!.state != MediaSourceState.Ok) 1 else 0 }
                .reduce { a, b -> a + b }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { errorCount ->
                            if (menuItems.size > 0 && errorCount > 0) {
                                // A zero count writes nothing, which is enough because updateItems
                                // just created fresh rows with errorCount 0. Example: three
                                // streams, one in a non-Ok state and one with no media source, map
                                // to 1, 0, 0 and reduce to 1. With no PhotoStreamItem at all,
                                // reduce has nothing to fold, the error handler runs and the row
                                // keeps 0.
                                val didLoadAccountInfoItem = menuItems[0]
                                didLoadAccountInfoItem.errorCount = errorCount
                                notifyDataSetChanged()
                            }
                        },
                        { e -> e.printStackTrace() }
                )
    }

    /**
     * Inflated with attachToRoot false because RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.drawer_item, parent, false)
        return SettingHolder(view)
    }

    override fun onBindViewHolder(holder: SettingHolder, position: Int) {
        holder.bind(menuItems[position])
    }

    override fun getItemCount() = menuItems.size

    inner class SettingHolder(val view: View): RecyclerView.ViewHolder(view) {
        var drawerItem: DrawerItem? = null

        init {
            // Set once per holder and reads drawerItem at tap time, so a recycled holder reports
            // whichever item it currently shows; taps on disabled rows are ignored.
            itemView.setOnClickListener({
                val item = drawerItem
                if (item != null && item.isEnabled) {
                    clickListener.onDrawerItemClick(item.drawableResId)
                }
            })
        }

        fun bind(drawerItem: DrawerItem) {
            this.drawerItem = drawerItem

            view.findViewById<ImageView>(R.id.item_icon_image).setImageResource(drawerItem.drawableResId)
            view.findViewById<TextView>(R.id.item_title_text).setText(drawerItem.stringResId)
            // The else branch hides the subtitle, so a recycled holder does not keep one from a
            // previous log_out row.
            if (R.string.log_out == drawerItem.stringResId && !TextUtils.isEmpty(drawerItem.stringSubResId)) {
                view.findViewById<TextView>(R.id.item_sub_text).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.item_sub_text).setText(drawerItem.stringSubResId)
                view.findViewById<TextView>(R.id.item_sub_text).isSelected = true
            } else {
                view.findViewById<TextView>(R.id.item_sub_text).visibility = View.GONE
            }

            itemView.isEnabled = drawerItem.isEnabled
            // INVISIBLE keeps the badge's space in the layout; the badge is hidden when the count
            // is 0 or the session is logged out, even if a count exists.
            view.findViewById<TextView>(R.id.item_error_count_text).visibility = if (drawerItem.errorCount != 0 && !SessionManager.getInstance().isLoggedOut) View.VISIBLE else View.INVISIBLE
            view.findViewById<TextView>(R.id.item_error_count_text).text = drawerItem.errorCount.toString()

            // Both branches set every colour because holders are reused between enabled and
            // disabled rows.
            if (drawerItem.isEnabled) {
                view.findViewById<ImageView>(R.id.item_icon_image).clearColorFilter()
                view.findViewById<ImageView>(R.id.item_chevron_image).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
                view.findViewById<TextView>(R.id.item_title_text).setTextColor(Color.WHITE)
                view.findViewById<TextView>(R.id.item_sub_text).setTextColor(Color.WHITE)
            } else {
                view.findViewById<ImageView>(R.id.item_icon_image).setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN)
                view.findViewById<ImageView>(R.id.item_chevron_image).setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN)
                view.findViewById<TextView>(R.id.item_title_text).setTextColor(Color.LTGRAY)
                view.findViewById<TextView>(R.id.item_sub_text).setTextColor(Color.LTGRAY)
            }

            view.findViewById<View>(R.id.list_separator).visibility = if (drawerItem.showSeparator) View.VISIBLE else View.GONE
        }
    }

    /**
     * Only errorCount can be changed from outside; the other fields are fixed by the constructors.
     */
    inner class DrawerItem {
        var drawableResId: Int
            private set
        var stringResId: Int
            private set
        var stringSubResId: String? = null
            private set
        var errorCount: Int = 0
        var isEnabled: Boolean = false
            private set
        var showSeparator = true
            private set

        /**
         * Rows built this way have no subtitle.
         */
        constructor(drawableResId: Int, stringResId: Int, isEnabled: Boolean, showSeparator: Boolean = true) {
            this.drawableResId = drawableResId
            this.stringResId = stringResId
            this.isEnabled = isEnabled
            this.stringSubResId = null
            this.showSeparator = showSeparator
        }

        constructor(drawableResId: Int, stringResId: Int, stringSubResId: String, isEnabled: Boolean, showSeparator: Boolean = true) {
            this.drawableResId = drawableResId
            this.stringResId = stringResId
            this.stringSubResId = stringSubResId
            this.isEnabled = isEnabled
            this.showSeparator = showSeparator
        }
    }

    /**
     * Receives the drawable resource id of an enabled row that was tapped.
     */
    interface DrawerItemClickListener {
        fun onDrawerItemClick(drawableResId: Int)
    }
}
