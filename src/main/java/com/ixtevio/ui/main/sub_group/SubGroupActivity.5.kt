package com.ixtevio.ui.main.sub_group

import android.app.Activity
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.ixtevio.kwiltkit.Helper.DataManager
import com.ixtevio.kwiltkit.domain.QueryParameters
import com.ixtevio.kwiltkit.index.IndexItem
import com.ixtevio.kwiltkit.lifecycle.LifecycleListener
import com.ixtevio.kwiltkit.views.BadgeView
import com.ixtevio.kwiltkit.views.ItemSelectionListener
import com.ixtevio.kwiltkit.views.KeyViewAdapter
import com.ixtevio.kwiltkit.views.KwiltTextView
import com.ixtevio.kwiltkit.views.ShareCallBack
import com.ixtevio.kwiltkit.views.recyclerview_fastscroll.views.FastScrollRecyclerView
import com.ixtevio.sample.R
import com.ixtevio.ui.main.base.BaseSettingsDrawerActivity
import timber.log.Timber

class SubGroupActivity : BaseSettingsDrawerActivity(), LifecycleListener, ItemSelectionListener, ShareCallBack,
    KeyViewAdapter.BindAnimationListener {

    private var adapter: KeyViewAdapter? = null
    var queryParameters: QueryParameters? = null
    private var isUpdateImage = false
    override fun onLongImageSelectedImage(indexItem: IndexItem) {
        // The adapter's check mode comes from DataManager.setCheckPrinter(), and isCheckPrinter()
        // then picks the branch. Leaving selection mode clears the selected images.
        adapter!!.showCheck = DataManager.setCheckPrinter()
        if (DataManager.isCheckPrinter()) {
            addNumberImagePrinter()
            menuItemNavigation?.setVisible(false)
            findViewById<KwiltTextView>(R.id.cancel_tv).visibility = View.VISIBLE
            findViewById<KwiltTextView>(R.id.select_All_tv).visibility = View.VISIBLE
            findViewById<KwiltTextView>(R.id.txt_title).visibility = View.GONE
            findViewById<KwiltTextView>(R.id.header_text).visibility = View.VISIBLE
            findViewById<KwiltTextView>(R.id.header_text).text = getString(R.string.lbl_select_items)
            findViewById<ImageView>(R.id.share_dialoge_img).visibility = View.VISIBLE
            findViewById<TabLayout>(R.id.tab_bar).visibility = View.GONE
            // A non-empty selection shows its count and the active share icon. An empty one shows
            // the prompt and the inactive icon.
            if (DataManager.getListImagePrinter().size > 0){
                findViewById<KwiltTextView>(R.id.header_text).text = getString(R.string.lbl_selected_items, DataManager.getListImagePrinter().size)
                findViewById<ImageView>(R.id.share_dialoge_img).setBackgroundResource(R.drawable.func_action_on)
            }else{
                findViewById<KwiltTextView>(R.id.txt_title).text = getString(R.string.lbl_select_items)
                findViewById<ImageView>(R.id.share_dialoge_img).setBackgroundResource(R.drawable.func_action_off)
            }
            findViewById<RelativeLayout>(R.id.bottom_rl).visibility = View.VISIBLE
        } else {
            menuItemNavigation?.setVisible(false)
            findViewById<KwiltTextView>(R.id.select_All_tv).visibility = View.GONE
            findViewById<KwiltTextView>(R.id.txt_title).visibility = View.VISIBLE
            findViewById<KwiltTextView>(R.id.header_text).visibility = View.GONE
            DataManager.clearListImage()
            findViewById<KwiltTextView>(R.id.header_text).text = getString(R.string.lbl_select_items)
            findViewById<ImageView>(R.id.share_dialoge_img).visibility = View.GONE
            findViewById<ImageView>(R.id.share_dialoge_img).setBackgroundResource(R.drawable.func_action_off)
        }
    }

    /**
     * This syncs the header, share icon, title and badge with the size of the selected list. At
     * zero the badge is hidden but its text is still set to "0".
     */
    fun addNumberImagePrinter(){
        if (DataManager.getListImagePrinter().size > 0){
            findViewById<KwiltTextView>(R.id.header_text).text = getString(R.string.lbl_selected_items, DataManager.getListImagePrinter().size)
            findViewById<ImageView>(R.id.share_dialoge_img).setBackgroundResource(R.drawable.func_action_on)
        }else{
            findViewById<KwiltTextView>(R.id.header_text).text = getString(R.string.lbl_select_items)
            findViewById<ImageView>(R.id.share_dialoge_img).setBackgroundResource(R.drawable.func_action_off)
        }
        findViewById<RelativeLayout>(R.id.bottom_rl).visibility = View.VISIBLE
        if (DataManager.getListImagePrinter().size > 0){
            findViewById<RelativeLayout>(R.id.ll_number_image).visibility = View.VISIBLE
            findViewById<BadgeView>(R.id.txt_number_image).text = DataManager.getListImagePrinter().size.toString()
            findViewById<KwiltTextView>(R.id.txt_title).text = getString(R.string.lbl_selected_items, DataManager.getListImagePrinter().size)
        }else{
            findViewById<KwiltTextView>(R.id.txt_title).text = getString(R.string.lbl_select_items)
            findViewById<BadgeView>(R.id.txt_number_image).text = DataManager.getListImagePrinter().size.toString()
            findViewById<RelativeLayout>(R.id.ll_number_image).visibility = View.GONE
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_drawer -> {
                findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.END)
                return true
            }
            // This goes through finish() so the shared list entry is removed.
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Every exit path in this class goes through here, so this screen's query parameters are
     * always dropped from the shared list of open screens. A null queryParameters removes nothing.
     */
    override fun finish() {
        (parentCallsList as MutableCollection<QueryParameters?>).remove(queryParameters)
        super.finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // This is checked before any request code. When both flags are set, every returning result
        // closes this screen with RESULT_OK.
        if (isUpdateImage && DataManager.isUpdateImage) {
            setResult(Activity.RESULT_OK);
            finish();
            return
        } else if (100 == requestCode) {
            // A cancel that carries data passes its filterIndex (default 0) up and closes this
            // screen too.
            if (resultCode == Activity.RESULT_CANCELED && data != null) {
                val returnIntent = Intent()
                returnIntent.putExtra("filterIndex", data.getIntExtra("filterIndex", 0))
                setResult(Activity.RESULT_CANCELED, returnIntent)
                finish();
            }
            if (resultCode == Activity.RESULT_OK && data != null) {
                // This local shadows the isUpdateImage field. It reads the SHARE_IMAGE extra only.
                val isUpdateImage = data.getBooleanExtra("SHARE_IMAGE", false)
                if (isUpdateImage) {
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }
            }
        } else if (500 == requestCode
            && resultCode == Activity.RESULT_OK
        ) {
            // re-attach the subscription
            attachIndexItemsSubscription()
        } else if (1234 == requestCode
            && Activity.RESULT_OK == resultCode
        ) {
            val returnIntent = Intent()
            // This throws if the child returns RESULT_OK without an intent.
            returnIntent.putExtra("filterIndex", data!!.getIntExtra("filterIndex", 0))
            setResult(Activity.RESULT_OK, returnIntent)
            finish()
        }else if (103 == requestCode) {
            // The list is refreshed on any result for 103, but the selection counts are updated
            // only on RESULT_OK.
            adapter!!.notifyDataSetChanged()
            if (resultCode == Activity.RESULT_OK){
               addNumberImagePrinter()
            }
        }else if (104 == requestCode
            && resultCode == Activity.RESULT_OK
        ) {
            // CHANGE_TAB takes precedence. The scroll position is restored only when the tab is
            // unchanged.
            val positionImage : Boolean =data!!.getBooleanExtra("positionimage",false)
            val isChangeTab = data.getBooleanExtra("CHANGE_TAB", false)
            if (isChangeTab) {
                val returnIntent = Intent()
                returnIntent.putExtra("filterIndex", data.getIntExtra("filterIndex", 0))
                setResult(Activity.RESULT_OK, returnIntent)
                finish()
            } else {
                if(positionImage){
                    var selectedPosition :Int = data.getIntExtra("selectedPosition",0)
                    var currentPosition :Int = data.getIntExtra("currentPosition",0)
                    // Scroll only when the child screen ended on a different item than the one
                    // opened.
                    if(selectedPosition != currentPosition){
                        findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).scrollToPosition(currentPosition);
                    }
                    // The enter transition waits until the list has laid out the restored
                    // position. The pre-draw listener removes itself, so it runs once, and
                    // returning true lets that frame draw.
                    supportPostponeEnterTransition()
                    findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).viewTreeObserver
                        .addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                            override fun onPreDraw(): Boolean {
                                findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).viewTreeObserver.removeOnPreDrawListener(this)
                                findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).requestLayout()
                                try {
                                    supportStartPostponedEnterTransition()
                                }catch (e:NullPointerException){
                                    e.printStackTrace()
                                }
                                return true
                            }
                        })
                }
            }
        }
        // This is a separate if, not part of the chain above, so it also runs after an earlier
        // branch has called finish(). Only the first branch returns early. Both !! throw if the
        // capture result carries no file path.
        if (resultCode == RESULT_OK  && requestCode == 131) {
            val imageFileName: String =
                data!!.getStringExtra("io.memfis19.annca.camera_video_file_path")!!
            // Paths containing ".mp4" go to the media scanner, and everything else goes to
            // saveExifData.
            if (imageFileName.contains(".mp4")){
                scanPhoto(imageFileName)
            }else{
                saveExifData(imageFileName)
            }
        }
    }
    private fun scanPhoto(imageFileName: String) {
        // connect() is asynchronous. The file is scanned only once the connection is up, and the
        // connection is closed after the scan completes.
        msConn = MediaScannerConnection(
            this, object : MediaScannerConnection.MediaScannerConnectionClient {
                override fun onMediaScannerConnected() {
                    msConn?.scanFile(imageFileName, null)
                    Timber.d("connection established")
                }

                override fun onScanCompleted(path: String, uri: Uri) {
                    msConn?.disconnect()
                    Timber.d("scan completed")
                }
            })
        msConn?.connect()
    }

    private var msConn: MediaScannerConnection? = null

    /**
     * This returns true while the list is being dragged or settling. If the view is missing, both
     * comparisons are false.
     */
    override fun onHolderBound(): Boolean {
        return findViewById<FastScrollRecyclerView?>(R.id.photo_recycler_view)?.scrollState == RecyclerView.SCROLL_STATE_DRAGGING
                || findViewById<FastScrollRecyclerView?>(R.id.photo_recycler_view)?.scrollState == RecyclerView.SCROLL_STATE_SETTLING
    }

    companion object {
        // query parameters of the sub-group screens that are currently open
        private val parentCallsList = ArrayList<QueryParameters>()

    }
}
