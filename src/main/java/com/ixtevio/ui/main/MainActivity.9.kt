package com.ixtevio.ui.main

import android.app.Dialog
import android.content.Intent
import android.os.Parcelable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import com.ixtevio.CustomPrinter.MySDKCustomiser
import com.ixtevio.kwiltkit.Helper.BannerConfigs
import com.ixtevio.kwiltkit.Helper.DataManager
import com.ixtevio.kwiltkit.Helper.Helper
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSource
import com.ixtevio.kwiltkit.domain.GetLocationIndexItems
import com.ixtevio.kwiltkit.domain.GetSearchIndexItems
import com.ixtevio.kwiltkit.domain.QueryParameters
import com.ixtevio.kwiltkit.geocode.GeocodeLocation
import com.ixtevio.kwiltkit.index.IndexItem
import com.ixtevio.kwiltkit.lifecycle.LifecycleEventManager
import com.ixtevio.kwiltkit.lifecycle.LifecycleListener
import com.ixtevio.kwiltkit.mediasources.MediaSourceState
import com.ixtevio.kwiltkit.session.SessionManager
import com.ixtevio.kwiltkit.views.ItemSelectionListener
import com.ixtevio.kwiltkit.views.KwiltTextView
import com.ixtevio.kwiltkit.views.KwiltWidgetView
import com.ixtevio.kwiltkit.views.LoadingDataListener
import com.ixtevio.kwiltkit.views.OpenOperation
import com.ixtevio.kwiltkit.views.PhotoStreamFragment
import com.ixtevio.kwiltkit.views.ShareCallBack
import com.ixtevio.sample.R
import com.ixtevio.services.NewOffloadPhotosService
import com.ixtevio.ui.main.base.BaseSettingsDrawerActivity
import com.ixtevio.ui.main.sub_group.DeletionProcessor
import com.ixtevio.ui.main.sub_group.SubGroupNewActivity
import com.ixtevio.ui.main_menu.Activity.PhotoStreamFilterActivity
import com.ixtevio.ui.main_menu.Activity.StoreUserPreferences
import com.ixtevio.utils.convertDpToPixel
import com.ixtevio.utils.isServiceRunning
import java.io.Serializable
import kwilt.goodiebag.carouselpicker.CarouselPicker
import ly.kite.KiteSDK
import ly.kite.util.Asset

class MainActivity : BaseSettingsDrawerActivity(), LifecycleListener,
    ItemSelectionListener,
    ShareCallBack,
    KwiltWidgetView.SourceSelectedListener,
    PhotoStreamFragment.AddPhotoSourceListener,
    PhotoStreamFragment.FilterTypeChecker,
    PhotoStreamFragment.SearchSourceListener,
    LoadingDataListener,
    DeletionProcessor.DeletionParent, OpenOperation.OpenOperationListener {

    /**
     * This holds the index from the previous onSourceSelected call until the re-selection check
     * below has run.
     */
    private var mTabSelected = 0

    private var currentIndex: Int = 0
    private var selectedIndexFab: Int = 0
    private var currentPosition = 0

    private val mPrinterLive = false

    private var sourceName: String? = null
    private var query: String = ""
    private var isSearchFragment = false
    private var isUpdateImage = false
    private var imageItems: ArrayList<CarouselPicker.DrawableItem>? = null
    private lateinit var dialogRenameFolder: Dialog

    private fun initDialogOption() {
        findViewById<AppCompatButton>(R.id.button_cancel_dialog_option)
            .setOnClickListener { handleDialogOption(false) }

        // The rename dialog is shown first, then the option overlay is hidden.
        findViewById<AppCompatTextView>(R.id.btn_rename).setOnClickListener {
            showDialogRenameFolder()
            handleDialogOption(false)
        }
    }

    /**
     * The option overlay and the bottom buttons always take opposite visibilities; the toolbar
     * blocker follows the overlay.
     */
    private fun handleDialogOption(isShow: Boolean) {
        findViewById<RelativeLayout>(R.id.dialog_layout_select_option).visibility =
            if (isShow) View.VISIBLE else View.GONE
        findViewById<RelativeLayout>(R.id.layout_buttons_bottom).visibility =
            if (isShow) View.GONE else View.VISIBLE
        findViewById<FrameLayout>(R.id.layout_disable_toolbar).visibility =
            if (isShow) View.VISIBLE else View.GONE
    }

    private fun showDialogRenameFolder() {
        dialogRenameFolder = Dialog(this)
        dialogRenameFolder.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Back presses do not dismiss the dialog; btn_cancel is the only dismiss path set here.
        dialogRenameFolder.setCancelable(false)
        dialogRenameFolder.setContentView(R.layout.dialog_add_folder)
        val layoutParams = WindowManager.LayoutParams()
        // The window's current attributes are copied so that only width, height and gravity are
        // overridden.
        layoutParams.copyFrom(dialogRenameFolder.window?.attributes)
        // The width is 300dp in pixels, for example 600px at a density of 2.0. The height wraps
        // the content.
        layoutParams.width = 300f.convertDpToPixel(this).toInt()
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        layoutParams.gravity = Gravity.CENTER
        dialogRenameFolder.window?.attributes = layoutParams
        val btnCancel: Button = dialogRenameFolder.findViewById(com.ixtevio.companion.R.id.btn_cancel)
        val btnRenameFolder: Button = dialogRenameFolder.findViewById(R.id.btn_create)
        val txtTitleDialog: TextView = dialogRenameFolder.findViewById(R.id.txt_title_dialog)
        val edNameFolder: EditText = dialogRenameFolder.findViewById(R.id.ed_name_folder)
        txtTitleDialog.text = resources.getString(R.string.title_rename_folder)
        btnRenameFolder.text = resources.getString(R.string.rename)
        btnCancel.setOnClickListener { dialogRenameFolder.dismiss() }
        btnRenameFolder.setOnClickListener { }
        dialogRenameFolder.show()
    }

    override fun onGroupSelected(indexItem: IndexItem, view: View) {
        // Group taps do nothing while select_All_tv is visible.
        if (findViewById<KwiltTextView>(R.id.select_All_tv).visibility != View.VISIBLE) {
            hideKwiltMenu()

            val mediaSourceById =
                RemoteDataSource.getInstance().getMediaSourceById(indexItem.mediaSourceId)
            // A null media source is not treated as offline, so the group still opens.
            if (mediaSourceById?.state == MediaSourceState.Offline) {
                AlertDialog.Builder(this).setMessage(getString(R.string.shoebox_is_offline))
                    .setPositiveButton(getString(R.string.OK), null).setCancelable(true).show()
            } else {
                val intent = Intent(this, SubGroupNewActivity::class.java)
                intent.putExtra("UPDATE_IMAGE", isUpdateImage)
                intent.putExtra("ROOT_TTILE", findViewById<TextView>(R.id.txt_title).text.toString())
                intent.putExtra("HINT_TITLE", indexItem.queryParameters.title)
                intent.putExtra("LIST_MENU", imageItems as Serializable?)
                intent.putExtra("CURRENT_POSITION", currentPosition)
                intent.putExtra("groupingType", indexItem.queryParameters as Parcelable?)
                // The shoebox extra is added only when sourceName matches "Media Sources" exactly,
                // case-sensitive.
                if (mediaSourceById != null && sourceName == "Media Sources") {
                    intent.putExtra(
                        "MEDIA_SOURCE_SHOEBOX", mediaSourceById as Serializable
                    )
                }
                // The request code depends on the sharing state: 100 while sharing, 1234
                // otherwise. onBannerSelected uses the same pair.
                if (LifecycleEventManager.getInstance().isSharing) {
                    startActivityForResult(intent, 100)

                } else {
                    startActivityForResult(intent, 1234)
                }

            }
        }

    }

    /**
     * Both branches read the same printer id; only the environment differs. mPrinterLive is a val
     * set to false, so TEST is always used.
     */
    private fun configureSDK(): KiteSDK? {
        val printerId: String
        val environment: KiteSDK.IEnvironment
        if (mPrinterLive) {
            printerId = resources.getString(R.string.id_printer)
            environment = KiteSDK.DefaultEnvironment.LIVE
        } else {
            printerId = resources.getString(R.string.id_printer)
            environment = KiteSDK.DefaultEnvironment.TEST
        }
        return KiteSDK.getInstance(this, printerId, environment)
    }
    /**
     * Nothing happens when configureSDK returns null. Otherwise the assets are stored in
     * DataManager before shopping starts.
     */
    private fun fullJourney(assetList: ArrayList<Asset>) {
        val sdk = configureSDK()
        if (sdk != null) {
            DataManager.addAllOldAsset(assetList)

            sdk.setCustomiser(MySDKCustomiser::class.java)

            sdk.startShopping(this, assetList)
        }
    }
    override fun onBannerSelected(filterType: Int, geocodeLocation: GeocodeLocation) {
        when (filterType) {
            0 -> {
                val intent = Intent(this, SubGroupNewActivity::class.java)
                intent.putExtra("UPDATE_IMAGE", isUpdateImage)
                intent.putExtra("ROOT_TTILE", findViewById<TextView>(R.id.txt_title).text.toString())
                // Both the hint title and the grouping type come from the root parameters for
                // filter type 9.
                intent.putExtra("HINT_TITLE", QueryParameters.buildRootParametersForFilterType(9).title)
                intent.putExtra("LIST_MENU", imageItems as Serializable?)
                intent.putExtra("CURRENT_POSITION", currentPosition)
                intent.putExtra("groupingType", QueryParameters.buildRootParametersForFilterType(9) as Parcelable?)
                if (LifecycleEventManager.getInstance().isSharing) {
                    startActivityForResult(intent, 100)
                } else {
                    startActivityForResult(intent, 1234)
                }
            }
            1 -> {

                // Logged-out users get a message instead of the add-source screen.
                if (SessionManager.getInstance().isLoggedOut) {
                    Helper.showMessageDialog(this, resources.getString(R.string.app_name), resources.getString(R.string.login_before_add_photo_source),
                        getString(R.string.ok), null, null, null)
                } else {
                    updateAddSource()
                    val intent = Intent(this, PhotoStreamFilterActivity::class.java)
                    intent.putExtra("ADD_SOURCE", true)
                    startActivityForResult(intent, 101)
                }
            }
            2 -> {
                val intent = Intent(this, SubGroupNewActivity::class.java)
                intent.putExtra("UPDATE_IMAGE", isUpdateImage)
                intent.putExtra("ROOT_TTILE", findViewById<TextView>(R.id.txt_title).text.toString())
                intent.putExtra("HINT_TITLE", GetLocationIndexItems.buildBannerQueryParameters(geocodeLocation).title)
                intent.putExtra("LIST_MENU", imageItems as Serializable?)
                intent.putExtra("CURRENT_POSITION", currentPosition)
                intent.putExtra(
                    "groupingType",
                    GetLocationIndexItems.buildBannerQueryParameters(geocodeLocation) as Parcelable?
                )
                if (LifecycleEventManager.getInstance().isSharing) {
                    startActivityForResult(intent, 100)

                } else {
                    startActivityForResult(intent, 1234)
                }            }
            // Reports the banner click, then starts shopping with an empty asset list.
            10 ->{
                    BannerConfigs.clickOnBanner(applicationContext)
                    fullJourney(arrayListOf<Asset>())
                }

        }
    }

    /**
     * All three subscriber callbacks are empty, so completion and errors are ignored here.
     */
    private fun updateAddSource() {
        StoreUserPreferences().executeAddSource(this, false)
            .subscribe({ }, { }, { })
    }

    override fun onCheck(indexItem: IndexItem) {
        addNumberImagePrinter()
    }

    override fun onSourceSelected(name: String, index: Int) {
        sourceName = name
        findViewById<KwiltTextView>(R.id.select_All_tv).text = getString(R.string.lbl_select_all)
        // Index 7 sets isSearchFragment and leaves selectedIndexFab unchanged; any other index
        // becomes selectedIndexFab.
        when (index) {
            7 -> isSearchFragment = true
            else -> selectedIndexFab = index
        }
        findViewById<TextView>(R.id.txt_title).text = name
        currentIndex = index
        // The uploading row is shown only when the title equals "Kwilt" ignoring case,
        // isSearchFragment is false and NewOffloadPhotosService is running. If the service is not
        // running, the row keeps whatever visibility it had.
        if(findViewById<TextView>(R.id.txt_title).text.toString().equals("Kwilt",true) && !isSearchFragment){
                if (isServiceRunning(
                        this,
                        NewOffloadPhotosService::class.java
                    )
                ) {
                    findViewById<RelativeLayout>(R.id.imageUploadingRelativeLL).visibility =
                        View.VISIBLE
                }

        }else{
            findViewById<RelativeLayout>(R.id.imageUploadingRelativeLL).visibility =
                View.GONE
            findViewById<KwiltTextView>(R.id.select_All_tv).visibility =
                View.GONE
            findViewById<ImageView>(R.id.share_dialoge_img).visibility =
                View.GONE

        }

        // cancel_tv is visible for indexes 1, 4, 5, 6 and 7 only.
        findViewById<KwiltTextView>(R.id.cancel_tv).visibility =
            if (index == 7 || index == 1 || index == 4 || index == 5|| index == 6) View.VISIBLE else View.GONE
        // The keyboard is hidden for every index except 7.
        if (index != 7) {
            Helper.hideKeyBorad(this@MainActivity, findViewById<KwiltWidgetView>(R.id.keyView))
        }
        // The search key is re-pushed only when index 7 is picked again while it is already
        // selected and the query is non-empty. The cache is cleared first only if a stored key
        // exists and differs from the query ignoring case; a null stored key skips the clear.
        if (mTabSelected == index && index == 7 && query.isNotEmpty()) {
            if (DataManager.searchKeySubject.value != null && !DataManager.searchKeySubject.value.equals(query, true)) {
                GetSearchIndexItems.getInstance().clearCache()
            }
            DataManager.searchKeySubject.onNext(query)
        }
        // This must stay after the check above, which compares against the previously selected
        // index.
        mTabSelected = index
        findViewById<KwiltWidgetView>(R.id.keyView).updateData(index)
    }

    /**
     * Only IME_ACTION_DONE is consumed, which runs setContactSearch with the current text. Other
     * actions return false so the default handling runs.
     */
    private fun setRxSearchItemIndex(editText: EditText) {
            editText.setOnEditorActionListener { v, actionId, event ->
                return@setOnEditorActionListener when (actionId) {
                    EditorInfo.IME_ACTION_DONE -> {
                        setContactSearch(editText.text.toString())
                        true
                    }
                    else -> {

                        false
                    }
                }
            }
    }

}
