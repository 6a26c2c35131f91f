package com.ixtevio.ui.main.sub_group

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.tabs.TabLayout
import com.ixtevio.kwiltkit.Helper.DataManager
import com.ixtevio.kwiltkit.domain.QueryParameters
import com.ixtevio.kwiltkit.index.IndexItem
import com.ixtevio.kwiltkit.lifecycle.LifecycleListener
import com.ixtevio.kwiltkit.views.ItemSelectionListener
import com.ixtevio.kwiltkit.views.KeyViewAdapter
import com.ixtevio.kwiltkit.views.KwiltTextView
import com.ixtevio.kwiltkit.views.ShareCallBack
import com.ixtevio.sample.R
import com.ixtevio.ui.main.base.BaseSettingsDrawerActivity
import com.ixtevio.ui.printer_list.ListPrinterActivity

/**
 * Screen for one sub group. It switches between a normal view and a selection mode in which picked
 * items are collected in DataManager for printing or sharing.
 */
class SubGroupActivity : BaseSettingsDrawerActivity(),
	LifecycleListener, KeyViewAdapter.BindAnimationListener, ShareCallBack, ItemSelectionListener {

	companion object {
		/**
		 * Shared by every instance. Each screen removes its own query parameters here when it is
		 * left with the back button.
		 */
		private val parentCallsList = ArrayList<QueryParameters>()
	}

	private var isUpdateImage: Boolean = false
	private var queryParameters: QueryParameters? = null

	// Switches the screen between selection mode and normal mode, based on the cancel_tv label
	public fun setupUncheck() {
		// The current mode is read from the cancel_tv label. When it shows the "select" string the
		// screen enters selection mode, otherwise it leaves it.
		if (findViewById<KwiltTextView>(R.id_2.cancel_tv).getText().toString().equals(getString(R.string.select), ignoreCase = true)) {
			findViewById<KwiltTextView>(R.id_2.cancel_tv).setText(getString(R.string.cancel))
			// When started to update an image, entering selection mode instead returns RESULT_OK
			// to the caller and closes, so none of the selection views below are set up.
			if(isUpdateImage)
			{
				DataManager.isUpdateImage = true;
				val cancel = Intent();
				setResult(Activity.RESULT_OK, cancel);
				finish();
				return;
			}
			adapter!!.setShowCheck(DataManager.setCheckPrinter());
			val rightItem: MenuItem? = menuItemNavigation;
			if (rightItem != null) {
				rightItem.setVisible(false);
			}
			findViewById<RelativeLayout>(R.id_2.ll_printer).setVisibility(View.GONE);
			findViewById<AppCompatImageView>(R.id_2.btn_uncheck).setVisibility(View.GONE);
			findViewById<KwiltTextView>(R.id_2.select_All_tv).setVisibility(View.GONE);
			findViewById<ImageView>(R.id_2.share_dialoge_img).setVisibility(View.GONE);
			findViewById<RelativeLayout>(R.id_2.dialog_layout).setVisibility(View.GONE);
			findViewById<KwiltTextView>(R.id_2.txt_title).setVisibility(View.VISIBLE);
			findViewById<KwiltTextView>(R.id_2.header_text).setVisibility(View.GONE);
			findViewById<KwiltTextView>(R.id_2.txt_title).setText(getString(R.string.lbl_select_items));

			// to Clear printer list image Array list data.
			DataManager.clearListImage();
			findViewById<ImageView>(R.id_2.share_dialoge_img).setVisibility(View.VISIBLE);
			findViewById<Button>(R.id_2.fab).setVisibility(View.GONE);
			findViewById<ImageView>(R.id_2.setting).setVisibility(View.GONE);
			findViewById<ImageView>(R.id_2.camera).setVisibility(View.GONE);
			findViewById<KwiltTextView>(R.id_2.select_All_tv).setVisibility(View.VISIBLE);

		} else {
			findViewById<KwiltTextView>(R.id_2.cancel_tv).setText(getString(R.string.select));
			findViewById<KwiltTextView>(R.id_2.txt_title).setText(queryParameters?.getTitle());
			findViewById<KwiltTextView>(R.id_2.select_All_tv).setText(getString(R.string.lbl_select_all));
			adapter?.setShowCheck(DataManager.setCheckPrinter());
			val rightItem: MenuItem? = menuItemNavigation;
			if (rightItem != null) {
				rightItem.setVisible(false);
			}
			if (DataManager.isCheckPrinter()) {
				addNumberImagePrinter();
				findViewById<KwiltTextView>(R.id_2.cancel_tv).setVisibility(View.VISIBLE);
				findViewById<KwiltTextView>(R.id_2.select_All_tv).setVisibility(View.VISIBLE);
				findViewById<KwiltTextView>(R.id_2.txt_title).setVisibility(View.GONE);
				findViewById<KwiltTextView>(R.id_2.header_text).setVisibility(View.VISIBLE);
				findViewById<KwiltTextView>(R.id_2.header_text).setText(getString(R.string.lbl_select_items));
				findViewById<ImageView>(R.id_2.share_dialoge_img).setVisibility(View.VISIBLE);

				findViewById<TabLayout>(R.id_2.tab_bar).visibility = View.GONE
				// The header shows the count, e.g. three picked items pass 3 to
				// lbl_selected_items, and the share icon turns on.
				if (DataManager.getListImagePrinter().size > 0) {
					findViewById<KwiltTextView>(R.id_2.header_text).setText(getString(R.string.lbl_selected_items, DataManager.getListImagePrinter().size));
					findViewById<ImageView>(R.id_2.share_dialoge_img).setBackgroundResource(R.drawable.func_action_on);
				} else {
					findViewById<KwiltTextView>(R.id_2.txt_title).setText(getString(R.string.lbl_select_items));
					findViewById<ImageView>(R.id_2.share_dialoge_img).setBackgroundResource(R.drawable.func_action_off);
				}

				findViewById<RelativeLayout>(R.id_2.bottom_rl).setVisibility(View.VISIBLE);

			} else {
				findViewById<KwiltTextView>(R.id_2.select_All_tv).setVisibility(View.GONE);
				findViewById<KwiltTextView>(R.id_2.txt_title).setVisibility(View.VISIBLE);
				findViewById<KwiltTextView>(R.id_2.header_text).setVisibility(View.GONE);
				// to Clear printer list image Array list data.
				DataManager.clearListImage();
				findViewById<KwiltTextView>(R.id_2.header_text).setText(getString(R.string.lbl_select_items));
				findViewById<ImageView>(R.id_2.share_dialoge_img).setVisibility(View.GONE);
				findViewById<ImageView>(R.id_2.share_dialoge_img).setBackgroundResource(R.drawable.func_action_off);
			}
			findViewById<ImageView>(R.id_2.share_dialoge_img).setVisibility(View.GONE);
			findViewById<Button>(R.id_2.fab).setVisibility(View.VISIBLE);
			findViewById<ImageView>(R.id_2.setting).setVisibility(View.VISIBLE);
			findViewById<ImageView>(R.id_2.camera).setVisibility(View.VISIBLE);
			findViewById<KwiltTextView>(R.id_2.select_All_tv).setVisibility(View.GONE);

		}

	}

	fun comePrinterList() {
		// Opens the printer list only when at least one item is selected. The result comes back
		// with request code 103.
		if (DataManager.getListImagePrinter().size > 0) {
			val intent = Intent(this, ListPrinterActivity::class.java)
			intent.putExtra("UPDATE_IMAGE",isUpdateImage)
			startActivityForResult(intent, 103)
		}
	}

	override fun onBackPressed() {
		if (findViewById<DrawerLayout>(R.id_2.drawer_layout).isDrawerOpen(GravityCompat.END)) {
			findViewById<DrawerLayout>(R.id_2.drawer_layout).closeDrawers()
		} else {
			// While the label reads "Cancel", back leaves selection mode and the screen stays
			// open.
			if (findViewById<KwiltTextView>(R.id_2.cancel_tv).getText().toString().equals("Cancel", ignoreCase = true)) {
				setupUncheck();
			} else {
				// Drop this screen's entry from the shared list before the activity finishes.
				parentCallsList.remove(queryParameters)
				super.onBackPressed()
			}
		}
	}

	/**
	 * Used to post mRunnable one second after the selection has been toggled
	 */
	private val handler = Handler()

	fun selectAllItem() {
		val indexItems = adapter?.getIndexItems()
		// Nothing happens when the adapter is missing, has no items, or its first item is a
		// collection.
		if (indexItems != null && indexItems.isEmpty()) {
			return;
		}
		if (indexItems == null || indexItems.get(0) == null || indexItems.get(0).isCollection()) {
			return;
		}
			// The label is trimmed of spaces and control characters, then compared
			// case-insensitively with the literal "Select All".
			if (findViewById<KwiltTextView>(R.id_2.select_All_tv).getText().toString().trim { it <= ' ' }.equals("Select All", ignoreCase = true)) {
				findViewById<KwiltTextView>(R.id_2.select_All_tv).setText(getString(R.string.lbl_deselect_all));
				// With no query parameters the filter type falls back to 0.
				adapter?.selectAllItem(queryParameters?.getFilterType() ?: 0, false);
				findViewById<ImageView>(R.id_2.share_dialoge_img).setBackgroundResource(R.drawable.func_action_on);
			} else {
				adapter?.DeselectAllItem(queryParameters?.getFilterType() ?: 0);
				findViewById<KwiltTextView>(R.id_2.select_All_tv).setText(getString(R.string.lbl_select_all));
				findViewById<ImageView>(R.id_2.share_dialoge_img).setBackgroundResource(R.drawable.func_action_off);
			}
			// Every toggle posts mRunnable one second later.
			handler.postDelayed(this.mRunnable, 1000)
	}


	var adapter: KeyViewAdapter? = null
	private var selectedPhotos: List<IndexItem>? = null
	fun showSharingDialog() {
		//Shows the share and order printer layout
		findViewById<RelativeLayout>(R.id_2.dialog_layout).setBackgroundColor(resources.getColor(R.color.dialog_bg));
		// With an empty selection the dialog layout keeps its previous visibility.
		if (DataManager.getListImagePrinter().size > 0) {
			checkAbleToTransferPhotos()
			findViewById<RelativeLayout>(R.id_2.dialog_layout).setVisibility(View.VISIBLE);
			findViewById<LinearLayout>(R.id_2.order_print_btn_wrapper).setVisibility(View.VISIBLE);
			selectedPhotos = java.util.ArrayList()
			findViewById<LinearLayout>(R.id_2.edit_btn_wrapper).visibility = View.GONE
			// For one item, a video hides the print order button. The shared link shows only if
			// its media source id is not -1.
			if (DataManager.getListImagePrinter().size == 1) {
				val indexItem: IndexItem = DataManager.getListImagePrinter().get(0)
				if (indexItem.isVideo) {
					findViewById<LinearLayout>(R.id_2.order_print_btn_wrapper).setVisibility(View.GONE);

				} else {
					findViewById<LinearLayout>(R.id_2.edit_btn_wrapper).visibility = View.GONE
				}
				if (indexItem.getMediaSourceId() == -1L) {
					findViewById<LinearLayout>(R.id_2.shared_link_wrapper).setVisibility(View.GONE);
				} else {
					findViewById<LinearLayout>(R.id_2.shared_link_wrapper).setVisibility(View.VISIBLE);
				}
			} else {
				// For several items, a single video hides the print order button.
				for (indexItem in DataManager.getListImagePrinter()) {
					if (indexItem.isVideo) {
						findViewById<LinearLayout>(R.id_2.order_print_btn_wrapper).setVisibility(View.GONE);
						break
					}
				}
				findViewById<LinearLayout>(R.id_2.shared_link_wrapper).setVisibility(View.GONE);
				// The shared link shows if at least one item has a media source id other than -1.
				for (indexItem in DataManager.getListImagePrinter()) {
					if (indexItem.mediaSourceId != -1L) {
						findViewById<LinearLayout>(R.id_2.shared_link_wrapper).setVisibility(View.VISIBLE);
						break;
					}
				}
			}
		}
	}
}
