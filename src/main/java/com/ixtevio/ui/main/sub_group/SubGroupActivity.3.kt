package com.ixtevio.ui.main.sub_group

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.drawerlayout.widget.DrawerLayout
import com.ixtevio.kwiltkit.Helper.DataManager
import com.ixtevio.kwiltkit.Helper.Helper
import com.ixtevio.kwiltkit.Helper.ThumbnailManager
import com.ixtevio.kwiltkit.datasources.local.LocalDataSource
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSource
import com.ixtevio.kwiltkit.domain.CreateSharedLink
import com.ixtevio.kwiltkit.domain.GetIndexItemsForFilterType
import com.ixtevio.kwiltkit.domain.QueryParameters
import com.ixtevio.kwiltkit.index.IndexItem
import com.ixtevio.kwiltkit.lifecycle.LifecycleListener
import com.ixtevio.kwiltkit.session.SessionManager
import com.ixtevio.kwiltkit.views.ItemSelectionListener
import com.ixtevio.kwiltkit.views.KeyViewAdapter
import com.ixtevio.kwiltkit.views.ShareCallBack
import com.ixtevio.kwiltkit.views.recyclerview_fastscroll.views.FastScrollRecyclerView
import com.ixtevio.kwiltkit.views.styles.ColorSchemeManager
import com.ixtevio.sample.R
import com.ixtevio.ui.main.base.BaseSettingsDrawerActivity
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

/**
 * Shows the items of a sub group, lets the user share a link to the selected
 * printer images and restores the list position when returning from a transition.
 */
class SubGroupActivity : BaseSettingsDrawerActivity(), LifecycleListener,
        ItemSelectionListener, ShareCallBack, KeyViewAdapter.BindAnimationListener {
	companion object {
		/**
		 * Queries whose results are reloaded each time the screen resumes.
		 */
		private val parentCallsList: ArrayList<QueryParameters> = ArrayList()
	}
	private var getIndexItemsForFilterType: GetIndexItemsForFilterType? = null
	private var dialog: AlertDialog? = null
	private val activities = ArrayList<ResolveInfo>()
	private var hasLocal: Boolean = false
	/**
	 * The adapter holding the key views of the photo list.
	 */
	var adapter: KeyViewAdapter? = null

	/**
	 * Set to true once the activity has resumed.
	 */
	@Volatile
	private var isRunning: Boolean = false
	fun createSharedLink() {
		// With no selected images, this returns before any dialog is closed or loading is shown.
		if (DataManager.getListImagePrinter().isEmpty()) return
		cancelDialog()
		loading(true)
		// hasLocal is a field, so it must be reset on every call or an earlier local item would
		// still show the notice.
		hasLocal = false
		val mediaSourceIds = ArrayList<IndexItem>(1)
		// Items without a media source are local and are left out of the link.
		for ( id in DataManager.getListImagePrinter()){
			if(id.mediaSourceId != -1L){
				mediaSourceIds.add(id)
			}else{
				hasLocal = true
			}
		}
		CreateSharedLink().create(mediaSourceIds)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe({ response ->
					loading(false)
					// A failed response only clears loading; no dialog is shown and nothing is
					// logged.
					if (response.isSuccess) {
						Timber.d("url: %s", response.url)
						showSharedLinkResultDialog(response.url, hasLocal)
					}
				}, { err ->
					loading(false)
					Timber.e(err)
				})

	}

	private fun showSharedLinkResultDialog(link: String, hasLocal: Boolean) {
		val dialogBuilder = AlertDialog.Builder(this)
		val dialogView = android.view.View.inflate(this, R.layout.shared_dialog_layout, null)
		// The notice is shown only when some selected items were left out of the link for being
		// local.
		if (hasLocal){
			dialogView.findViewById<android.view.View>(R.id.tv_notification).visibility = android.view.View.VISIBLE
		}else{
			dialogView.findViewById<android.view.View>(R.id.tv_notification).visibility = android.view.View.GONE
		}
		dialogView.findViewById<TextView>(R.id.et_link).text = link

		dialogView.findViewById<android.view.View>(R.id.btn_copy_link).setOnClickListener(object : android.view.View.OnClickListener {
			override fun onClick(v: android.view.View?) {
				val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
				val clip = android.content.ClipData.newPlainText("shared link", link)
				if (clip != null) {
					clipboard.setPrimaryClip(clip)
				}
				dialog?.dismiss()
			}
		})
		dialogView.findViewById<android.view.View>(R.id.btn_share_link).setOnClickListener(object : android.view.View.OnClickListener {
			override fun onClick(v: android.view.View?) {
				dialog?.dismiss()
				val intent = android.content.Intent(android.content.Intent.ACTION_SEND)
				intent.type = "text/html"
				intent.putExtra(android.content.Intent.EXTRA_TEXT, link)
				startActivity(android.content.Intent.createChooser(intent, "Share using"))
			}
		})
		dialogView.findViewById<android.view.View>(com.ixtevio.companion.R.id.btn_cancel).setOnClickListener(object : android.view.View.OnClickListener {
			override fun onClick(v: android.view.View?) {
				dialog!!.dismiss()
			}
		})

		// The dialog cannot be cancelled by back or an outside touch, so only the three buttons
		// close it.
		dialogBuilder.setView(dialogView).setCancelable(false)
		// The dialog is kept in a field so the button handlers and cancelDialog can dismiss it.
		dialog = dialogBuilder.create()
		// The window background is made transparent so that only the inflated layout's own
		// background shows.
		dialog?.getWindow()?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
		dialog?.show()
	}

	// Adds every app that can receive images, once per package.
	private fun getListOfSharingSource() {
		val intent = Intent(Intent.ACTION_SEND)
		val type = "image/*"
		intent.setType(type)
		val resInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
		// Only the first match per package is kept, and package names are compared ignoring case.
		// Because activities is never cleared, repeated calls add only packages not seen before.
		for (info in resInfo.indices) {
			var isActivityExisted = false
			for (value in activities.indices) {
				if (activities[value].activityInfo.packageName.equals(resInfo[info].activityInfo.packageName, true)) {
					isActivityExisted = true
				}
			}
			if (!isActivityExisted) activities.add(resInfo[info])
		}
	}

	private var mTmpReenterState: Bundle? = null

	override fun onActivityReenter(resultCode: Int, data: Intent) {
		super.onActivityReenter(resultCode, data)
		// The extras are copied into a new Bundle so the positions can be read after the intent is
		// gone.
		mTmpReenterState = Bundle(data.extras)
		val startingPosition = mTmpReenterState!!.getInt("selectedPosition")
		val currentPosition = mTmpReenterState!!.getInt("currentPosition")
		// The list scrolls only when the user moved to another item while away; missing keys read
		// as 0 from getInt.
		if (startingPosition != currentPosition) {
			findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).scrollToPosition(currentPosition)
		}
		// The returning transition stays postponed until the pre-draw listener below starts it; if
		// that listener never runs, the enter transition does not start.
		supportPostponeEnterTransition()
		// The listener removes itself first so it runs for one frame only; starting the postponed
		// transition here makes it wait until the list has been laid out at the restored position.
		findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).viewTreeObserver.addOnPreDrawListener(
				object : ViewTreeObserver.OnPreDrawListener {
					override fun onPreDraw(): Boolean {
						findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).viewTreeObserver.removeOnPreDrawListener(this)
						findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).requestLayout()
						supportStartPostponedEnterTransition()
						return true
					}
				})
	}
	override fun onResume() {
		super.onResume()
		isRunning = true
		// concatMap runs the stored queries one after another in list order, and each emitted
		// result reattaches the index items on the main thread. An empty list makes no calls.
		// getIndexItemsForFilterType must be set before resume whenever the list has entries, or
		// the !! throws.
		Observable.from(parentCallsList)
				.concatMap { parameter ->
					getIndexItemsForFilterType!!.executeAsync(parameter, null)
				}
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
						{ this.attachIndexItemsSubscription() },
						{ error -> Timber.e(error) }
				)
		// This counter goes up once on every resume.
		ThumbnailManager.allowedBySubGroupActivity.incrementAndGet()

		// The empty-state prompt replaces the list only when local photos are off and no remote
		// media source is active.
		if (!LocalDataSource.getInstance().getLocalEnabled(this)
				&& RemoteDataSource.getInstance().activeMediaSources.size == 0){
			if(SessionManager.getInstance().isLoggedOut){
				findViewById<TextView>(R.id.add_photo_stream_txt).text = getString(R.string.local_photos_access_msg)
				findViewById<AppCompatButton>(R.id.add_photo_stream_btn).text = getString(R.string.btn_enable_local_photos)
			}else{
				findViewById<TextView>(R.id.add_photo_stream_txt).text = getString(R.string.no_photos_msg)
				findViewById<AppCompatButton>(R.id.add_photo_stream_btn).text = getString(R.string.btn_add_photo_streams)
			}
			findViewById<AppCompatButton>(R.id.add_photo_stream_btn).visibility = View.VISIBLE
			findViewById<TextView>(R.id.add_photo_stream_txt).visibility = View.VISIBLE
			findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).visibility = View.GONE
		} else {
			findViewById<AppCompatButton>(R.id.add_photo_stream_btn).visibility = View.GONE
			findViewById<TextView>(R.id.add_photo_stream_txt).visibility = View.GONE
			findViewById<FastScrollRecyclerView>(R.id.photo_recycler_view).visibility = View.VISIBLE
		}
		val currentScheme = ColorSchemeManager.getCurrentScheme(this)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			val window = window
			// This flag exists from Lollipop on, hence the version check.
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
			window.setBackgroundDrawable(ColorDrawable(Color.BLACK))
		}
		findViewById<DrawerLayout>(R.id.drawer_layout).setBackgroundColor(currentScheme.mainColor)
		// Every direct child of the drawer is given the scheme color too, not only the drawer
		// itself.
		for (i in 0 until findViewById<DrawerLayout>(R.id.drawer_layout).childCount) {
			findViewById<DrawerLayout>(R.id.drawer_layout).getChildAt(i).setBackgroundColor(currentScheme.mainColor)
		}

		// Refresh the adapter and reattach its listeners.
		adapter?.update()
		adapter?.listner = this
		adapter?.bindListener = this
		adapter?.setShowCheck(DataManager.isCheckPrinter())
		if (DataManager.isCheckPrinter()) {
			addNumberImagePrinter()
			menuItemNavigation?.isVisible = false
			findViewById<RelativeLayout>(R.id.ll_printer).visibility = android.view.View.GONE
			findViewById<AppCompatImageView>(R.id.btn_uncheck).visibility = View.GONE
		} else {
			menuItemNavigation?.isVisible = false
			findViewById<RelativeLayout>(R.id.ll_printer).visibility = android.view.View.GONE
			findViewById<AppCompatImageView>(R.id.btn_uncheck).visibility = View.GONE
		}

		adapter?.notifyDataSetChanged()
		Helper.changeColorRecentAppsTitle(currentScheme, this, BitmapFactory.decodeResource(resources, R.mipmap.kwilt_launcher_icon))
		getCurrentLocation()
		updateLayoutManager()
	}


}
