package com.ixtevio.ui.main

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityOptionsCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.ixtevio.kwiltkit.Helper.DataManager
import com.ixtevio.kwiltkit.datasources.local.LocalDataSource
import com.ixtevio.kwiltkit.domain.GetMosaicIndexItems
import com.ixtevio.kwiltkit.index.IndexItem
import com.ixtevio.kwiltkit.lifecycle.LifecycleEvent
import com.ixtevio.kwiltkit.lifecycle.LifecycleEventManager
import com.ixtevio.kwiltkit.lifecycle.LifecycleListener
import com.ixtevio.kwiltkit.views.ItemSelectionListener
import com.ixtevio.kwiltkit.views.KwiltTextView
import com.ixtevio.kwiltkit.views.KwiltView
import com.ixtevio.kwiltkit.views.KwiltWidgetView
import com.ixtevio.kwiltkit.views.LoadingDataListener
import com.ixtevio.kwiltkit.views.OpenOperation
import com.ixtevio.kwiltkit.views.PhotoStreamFragment
import com.ixtevio.kwiltkit.views.ShareCallBack
import com.ixtevio.sample.R
import com.ixtevio.ui.edit_image.EditImageActivity
import com.ixtevio.ui.kwilt_menu.KwiltMenuFragment
import com.ixtevio.ui.main.base.BaseSettingsDrawerActivity
import com.ixtevio.ui.main.sub_group.DeletionProcessor
import com.ixtevio.ui.single_image.SingleImageNewActivity
import io.github.memfis19.annca.Annca
import io.github.memfis19.annca.internal.configuration.AnncaConfiguration
import timber.log.Timber

class MainActivity : BaseSettingsDrawerActivity(),
    LifecycleListener,
    ItemSelectionListener,
    ShareCallBack,
    KwiltWidgetView.SourceSelectedListener,
    PhotoStreamFragment.AddPhotoSourceListener,
    PhotoStreamFragment.FilterTypeChecker,
    PhotoStreamFragment.SearchSourceListener,
    LoadingDataListener,
    DeletionProcessor.DeletionParent,
    OpenOperation.OpenOperationListener {


    private var isClick = false
    private var selectedIndexFab: Int = 0
    private var sourceName: String? = null
    private var isUpdateImage = false
    private var openOperation: OpenOperation? = null
    private var mTmpReenterState: Bundle? = null
    private val onSwipeOutListener: KwiltView.OnSwipeOutListener


    override fun onActivityReenter(resultCode: Int, data: Intent) {
        super.onActivityReenter(resultCode, data)
        // Copies the returned extras and keeps the copy in mTmpReenterState. getInt returns 0 when
        // a key is missing, so absent positions fall back to 0.
        val bundle = Bundle(data.extras)
        mTmpReenterState = bundle
        val selectedImagePosition = if (bundle != null) {
            bundle.getInt("selectedPosition")
        } else {
            0
        }
        val currentPosition = if (bundle != null) {
            bundle.getInt("currentPosition")
        } else {
            0
        }
        findViewById<KwiltWidgetView>(R.id.keyView).onActivityReenter(selectedImagePosition, currentPosition)
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        //Android Storage Permission
        if (requestCode == 255) {
            // An empty grantResults means the request was interrupted, and that is treated as a
            // denial. Only the first result is checked. The widget is initialized before local
            // data is enabled.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //Enable the local source
                findViewById<KwiltWidgetView>(R.id.keyView).initialize(this@MainActivity, onSwipeOutListener)
                LocalDataSource.getInstance().setLocalEnabled(true, this@MainActivity)

            } else {
                //Failure on acquiring permissions. Disable the local source
                LocalDataSource.getInstance().setLocalEnabled(false, this@MainActivity)
            }
        }
        //Permissions needed by the in-app camera
        if (requestCode == 225) {
            // The camera needs both requested permissions, so the first two results must both be
            // granted. If either is refused, nothing is launched.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                val builder = AnncaConfiguration.Builder(this, 131)
                // A SecurityException from the launch is logged and the camera simply does not
                // open.
                try {
                    //Launch the in-app camera
                    Annca(builder.build()).launchCamera()
                } catch (ex: SecurityException) {
                    Timber.e(ex, "onRequestPermissionsResult():  Exception caught")
                }
            }
        }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (R.id.action_drawer == id) {
            val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
            // The settings drawer is attached to the END edge.
            drawerLayout?.openDrawer(GravityCompat.END)

            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun lifecycleEventCompleted(event: LifecycleEvent) {
        // Callbacks may arrive off the main thread, so view work is posted to the UI thread. On
        // Logout both blocks run, queued in order: the menu and source refresh, then the
        // logged-out handling.
        if (event === LifecycleEvent.Login || event === LifecycleEvent.Logout || event === LifecycleEvent.CompleteLoadSoure) {
            runOnUiThread {
                updateNavigationMenu()
                findViewById<KwiltWidgetView>(R.id.keyView).onResumeLoadSource()
            }
        }

        if (event === LifecycleEvent.Logout) {
            runOnUiThread {
                findViewById<KwiltWidgetView>(R.id.keyView).onLoggedOut()
                //Hide the shoebox explorer button once logged out
                findViewById<RelativeLayout>(R.id.btn_shoebox_explorer_rl).visibility = View.GONE
            }
        }
    }

    /**
     * Called when the user selects an image
     */
    override fun onImageSelected(
        indexItems: List<IndexItem?>,
        indexItem: IndexItem,
        layoutPosition: Int,
        view: View
    ) {
        try {
            if (indexItem.isOther) {
                // Only one open operation may run at a time. cancelOpenOperation clears it on
                // completion or error, and until then further taps on "other" items are ignored
                // with a warning.
                if (openOperation == null) {
                    openOperation = OpenOperation(indexItem, this, this)
                    openOperation?.open()
                } else {
                    Timber.w("onImageSelected():  Open operation already running!")
                }
            } else {
                //Hide the kwilt menu
                hideKwiltMenu()

                // Guards against a double tap starting the single-image screen twice. This branch
                // sets the flag and does not clear it after starting.
                if (isClick) return
                isClick = true
                if (!LifecycleEventManager.getInstance().isSharing) {
                    val imageView =
                        view.findViewById<View>(R.id.thumbnail)
                    var activityOptions: ActivityOptionsCompat? = null
                    // Shared-element transitions need API 21. Below that, activityOptions stays
                    // null and the screen opens without the animation.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        activityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(
                            this, imageView, imageView.transitionName
                        )
                    }
                    val txt_title = findViewById<TextView>(R.id.txt_title)
                    SingleImageNewActivity.startActivity(
                        this,
                        txt_title.text.toString(),
                        "",
                        isUpdateImage,
                        layoutPosition,
                        indexItems,
                        1234,
                        selectedIndexFab,
                        activityOptions, false, false, false
                    )
                } else {
                    // The flag is cleared before delegating while sharing, so later taps are not
                    // blocked.
                    isClick = false
                    onImageSelected(indexItem)
                }
            }
        } catch (ex: Exception) {
            Timber.e(ex, "onImageSelected():  Caught exception")
        }
    }

    /**
     * Called when we encounter an error during opening a file or folder.
     */
    override fun onOpenOperationError(ex: Throwable) {

        runOnUiThread {
            Toast.makeText(
                this@MainActivity,
                R.string.unable_to_open_file,
                Toast.LENGTH_SHORT
            ).show()

            //Hide the progress dialog
            val progressDialog = findViewById<RelativeLayout>(R.id.progress_dialog_layout)
            // The dialog is hidden before the operation is destroyed, so the UI is reset even if
            // cleanup fails to notify.
            progressDialog.visibility = View.GONE

            //Cleanup the open operation
            cancelOpenOperation()
        }
    }

    /**
     * Called when the download operation is starting.
     */
    override fun onOpenOperationDownloadStarting() {

        runOnUiThread {
            //Show the progress dialog
            val progressDialog = findViewById<RelativeLayout>(R.id.progress_dialog_layout)
            progressDialog.visibility = View.VISIBLE

            val progressLabel = findViewById<AppCompatTextView>(R.id.files_processed_label)
            progressLabel.text = getString(R.string.downloading)

            val txtCount = findViewById<AppCompatTextView>(R.id.file_count)
            // An open operation handles a single item, so the count is fixed at 1.
            txtCount.text = "1"

            val txtProgress = findViewById<AppCompatTextView>(R.id.file_conversion_percent)
            txtProgress.text = "0%"
        }
    }

    /**
     * Called as the download operation makes progress.
     *
     * @param percentage The progress in percent
     */
    override fun onOpenOperationProgressPercentage(percentage: Double) {

        runOnUiThread {
            val txtProgress = findViewById<AppCompatTextView>(R.id.file_conversion_percent)
            // Rounds to a whole percent, e.g. 42.6 becomes "43%".
            txtProgress.text = String.format("%.0f%%", percentage)
        }
    }

    /**
     * Called when the operation has been completed successfully.
     */
    override fun onOpenOperationComplete() {

        runOnUiThread {
            //Hide the progress dialog
            val progressDialog = findViewById<RelativeLayout>(R.id.progress_dialog_layout)
            progressDialog.visibility = View.GONE

            val progressLabel = findViewById<AppCompatTextView>(R.id.files_processed_label)
            progressLabel.text = getString(R.string.files_processed)

            //Cleanup the open operation
            cancelOpenOperation()
        }
    }

    /**
     * Cancels an open operation and cleans up the open operation.
     */
    private fun cancelOpenOperation() {

        // Destroying and then nulling the operation lets the next onImageSelected start a new one.
        openOperation?.destroy()
        openOperation = null
    }


    private fun editView() {
        Timber.d("editView")
        try {
            if (isClick) return
            isClick = true
            // Only the first selected item is edited. If the list is empty, this indexing throws
            // and the catch below only logs it.
            val indexItem = DataManager.getListImagePrinter()[0]
            val indexItemsEdit: MutableList<IndexItem?> = ArrayList()
            indexItemsEdit.add(indexItem)


            if (!LifecycleEventManager.getInstance().isSharing) {
                // Items without their own query parameters fall back to the root query, whose
                // filter type is passed on.
                val queryParameters = indexItem.getQueryParameters()
                    ?: GetMosaicIndexItems.buildRootQueryParameters()

                val imageView =
                    findViewById<View>(R.id.thumbnail)
                var activityOptions: ActivityOptionsCompat? = null
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    activityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        this, imageView, imageView.transitionName
                    )
                }
                val txt_title = findViewById<TextView>(R.id.txt_title)
                EditImageActivity.startActivity(
                    this,
                    txt_title.text.toString(),
                    isUpdateImage,
                    0,
                    indexItemsEdit,
                    1234,
                    queryParameters.getFilterType(),
                    activityOptions
                )
                isClick = false
            } else {
                isClick = false
                onImageSelected(indexItem)
            }
            // The selection dialog is closed and the selection cleared on both the edit and the
            // sharing path.
            val dialogLayout = findViewById<RelativeLayout>(R.id.dialog_layout)
            dialogLayout.visibility = View.GONE
            removeSelection(false)
        } catch (ex: Exception) {
            Timber.e(ex, "editView():  Caught exception")
        }
    }

    private fun handleUIChecked() {
        addNumberImagePrinter()
        // Any selected item switches the title to the selected count and the options icon to its
        // "on" state.
        val isChecked = DataManager.getListImagePrinter().size > 0

        val txtTitle = findViewById<TextView>(R.id.txt_title)
        val text = if (isChecked) getString(
            R.string.lbl_selected_items, DataManager.getListImagePrinter().size
        )
        else getString(R.string.lbl_select_items)
        val imgoption = findViewById<ImageView>(R.id.share_dialoge_img)

        txtTitle.text = text
        imgoption.setBackgroundResource(
            if (isChecked) R.drawable.func_options_on
            else R.drawable.func_options_off
        )
    }

    override fun onLongImageSelectedImage(indexItem: IndexItem) {

        val rlView = findViewById<RelativeLayout>(R.id.share_view_rl)
        rlView.setBackgroundColor(Color.TRANSPARENT)

        val isCheckItem = DataManager.isCheckPrinter()
        if (isCheckItem) {
            val menuItem = menuItemNavigation
            menuItem?.isVisible = false
            findViewById<KwiltWidgetView>(R.id.keyView).hideBottomView()
            val txtTitle = findViewById<TextView>(R.id.txt_title)
            // The selection header is only set up while the title still reads "Kwilt" (case
            // ignored), so later selections leave the title as it is here.
            if (txtTitle.text.toString().equals("Kwilt", ignoreCase = true)) {
                handleUIChecked()
            }
        } else {
            findViewById<KwiltWidgetView>(R.id.keyView).visibleBottomView()
            val txtTitle = findViewById<TextView>(R.id.txt_title)
            txtTitle.text = sourceName
        }
        findViewById<KwiltWidgetView>(R.id.keyView).onResumeData()

        // Selection mode shows select-all and the options button and hides the shoebox explorer
        // button. Leaving selection mode reverses all three.
        findViewById<KwiltTextView>(R.id.select_All_tv).visibility =
            if (isCheckItem) View.VISIBLE else View.GONE
        findViewById<ImageView>(R.id.share_dialoge_img).visibility =
            if (isCheckItem) View.VISIBLE else View.GONE
        findViewById<RelativeLayout>(R.id.btn_shoebox_explorer_rl).visibility =
            if (isCheckItem) View.GONE else View.VISIBLE
    }

    /**
     * Removes the kwilt menu if it is showing,
     * e.g. when an image is tapped while the kwilt menu is open
     */
    private fun hideKwiltMenu() {
        val fragment = supportFragmentManager
            .findFragmentByTag(KwiltMenuFragment::class.java.simpleName)
        // The menu is looked up by the fragment's simple class name. If it isn't showing, nothing
        // happens. commit() schedules the removal rather than running it immediately.
        if (fragment != null) {
            supportFragmentManager.beginTransaction().remove(fragment).commit()
        }
    }
}
