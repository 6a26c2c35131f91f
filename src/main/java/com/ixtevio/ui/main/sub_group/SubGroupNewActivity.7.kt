package com.ixtevio.ui.main.sub_group

import android.app.Dialog
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.ixtevio.kwiltkit.Helper.DataManager
import com.ixtevio.kwiltkit.index.IndexItem
import com.ixtevio.kwiltkit.lifecycle.LifecycleListener
import com.ixtevio.kwiltkit.mediasources.MediaSource
import com.ixtevio.kwiltkit.views.ItemSelectionListener
import com.ixtevio.kwiltkit.views.KeyViewAdapter
import com.ixtevio.kwiltkit.views.KwiltTextView
import com.ixtevio.kwiltkit.views.ShareCallBack
import com.ixtevio.sample.R
import com.ixtevio.services.ProgressRequestBody
import com.ixtevio.ui.main.base.BaseSettingsDrawerActivity
import com.ixtevio.utils.convertDpToPixel
import com.ixtevio.utils.showMessageDialog

class SubGroupNewActivity : BaseSettingsDrawerActivity(), LifecycleListener,
    ItemSelectionListener, ShareCallBack,
    KeyViewAdapter.BindAnimationListener, ProgressRequestBody.UploadCallbacks,
    DeletionProcessor.DeletionParent  {

    private lateinit var dialogRenameFolder: Dialog

    private var keyViewAdapter: KeyViewAdapter? = null
    private var pathFolder = ""
    private var pathNewFolder = ""
    private var nameRootFolder = ""
    private var nameNewFolder = ""

    private var indexItemSelectedOption: IndexItem? = null
    private var mediaSourceShoeBox: MediaSource? = null

    private fun showDialogRenameFolder(isRename: Boolean) {
        dialogRenameFolder = Dialog(this)
        dialogRenameFolder.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Back and outside taps won't close the dialog. Only Cancel or Create dismiss it.
        dialogRenameFolder.setCancelable(false)
        dialogRenameFolder.setContentView(R.layout.dialog_add_folder)
        val window = dialogRenameFolder.window
        val params = WindowManager.LayoutParams()
        window?.let {
            params.copyFrom(it.attributes)
            params.width = convertDpToPixel(300f, this).toInt()
            params.height = WindowManager.LayoutParams.WRAP_CONTENT
            params.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER
            window.attributes = params
            // The keyboard opens with the dialog, together with requestFocus after show().
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        }

        val btnCancel = dialogRenameFolder.findViewById<Button>(com.ixtevio.companion.R.id.btn_cancel)
        val btnCreate = dialogRenameFolder.findViewById<Button>(R.id.btn_create)
        val txtTitle = dialogRenameFolder.findViewById<TextView>(R.id.txt_title_dialog)
        val edInputFolder = dialogRenameFolder.findViewById<EditText>(R.id.ed_name_folder)
        if (isRename) {
            // Rename mode requires indexItemSelectedOption to be set before the dialog is shown.
            val name = indexItemSelectedOption!!.title
            edInputFolder.setText(name)
            // This puts the cursor after the existing name so the user can edit from the end.
            edInputFolder.setSelection(name.length)
        }
        txtTitle.text = resources.getString(if (isRename) R.string.title_rename_folder else R.string.title_create_folder)
        btnCreate.text =  resources.getString(if (isRename) R.string.rename else R.string.create)
        btnCancel.setOnClickListener { dialogRenameFolder.dismiss() }
        btnCreate.setOnClickListener {
            // Blank input is ignored and the dialog stays open. This also guarantees
            // handleNewFolder never receives an empty string.
            if (edInputFolder.text.toString().isNotEmpty()) {
                dialogRenameFolder.dismiss()
                setLoading(true)
                if (isRename) {
                    handlerRenameFolder(edInputFolder.text.toString())
                } else {
                    handleNewFolder(edInputFolder.text.toString())
                }
            }
        }
        dialogRenameFolder.show()
        edInputFolder.requestFocus()
    }

    private fun setTitleToolbar() {
            // statusBarColor exists only from API 21, so older devices keep the default status
            // bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.color_bg_toolbar)
        }
        val editorToolbarCurved = findViewById<CurvedBottomToolbarView>(R.id.toolbar_layout_curved)
        editorToolbarCurved.visibility = View.VISIBLE

        val space = findViewById<View>(R.id.space)
        space.visibility = View.VISIBLE
        val addButton = findViewById<AppCompatImageView>(R.id.btn_add_curved)
        addButton.visibility = View.VISIBLE

        val titleToolbar = findViewById<TextView>(R.id.txt_title_curved)
        titleToolbar.text = intent.getStringExtra("ROOT_TTILE")

        val layoutHint = findViewById<LinearLayout>(R.id.layout_toolbar_title_hint_curved)
        layoutHint.visibility = View.VISIBLE

        val txtHint = findViewById<TextView>(R.id.tv_toolbar_hint_curved)
        txtHint.text = intent.getStringExtra("HINT_TITLE")

    }

    override fun onCheck(indexItem: IndexItem) {
        addNumberImagePrinter()
    }

    override fun onLongImageSelectedImage(indexItem: IndexItem) {
        // The new check state returned by DataManager decides which branch runs. Each long press
        // toggles selection mode on or off.
        keyViewAdapter!!.setShowCheck(DataManager.setCheckPrinter())
        if (DataManager.isCheckPrinter()) {
            addNumberImagePrinter()
            menuItemNavigation?.isVisible = false
            val tvCancel = findViewById<KwiltTextView>(R.id.tv_cancel_curved)
            tvCancel.visibility = View.VISIBLE

            val tvSelectAll = findViewById<KwiltTextView>(R.id.tv_select_all_curved)
            tvSelectAll.visibility = View.VISIBLE
            val titleToolbar = findViewById<TextView>(R.id.txt_title_curved)
            titleToolbar.visibility = View.GONE
            val editorToolbarCurved = findViewById<ImageView>(R.id.share_dialoge_img)
            editorToolbarCurved.visibility = View.VISIBLE
            // The title shows the count and the options icon is enabled only while at least one
            // item is selected.
            if (DataManager.getListImagePrinter().size > 0) {
                val editorToolbarCurved = findViewById<TextView>(R.id.txt_title_curved)
                editorToolbarCurved.text = getString(R.string.lbl_selected_items, DataManager.getListImagePrinter().size )
                findViewById<ImageView>(R.id.share_dialoge_img).setBackgroundResource(R.drawable.func_options_on)
            } else {
                val editorToolbarCurved = findViewById<TextView>(R.id.txt_title_curved)
                editorToolbarCurved.text = getString(R.string.lbl_select_items)
                findViewById<ImageView>(R.id.share_dialoge_img).setBackgroundResource(R.drawable.func_options_off)
            }
            findViewById<RelativeLayout>(R.id.bottom_rl).visibility = View.VISIBLE
        } else {
            menuItemNavigation?.isVisible = false
            val tvSelectAll = findViewById<KwiltTextView>(R.id.tv_select_all_curved)
            tvSelectAll.visibility = View.GONE
            val titleToolbar = findViewById<TextView>(R.id.txt_title_curved)
            titleToolbar.visibility = View.VISIBLE
            // Leaving selection mode drops every selected item, so the counts start from zero next
            // time.
            DataManager.clearListImage()
            val editorToolbarCurved = findViewById<TextView>(R.id.txt_title_curved)
            editorToolbarCurved.text = getString(R.string.lbl_select_items)
            val buttonTransfer = findViewById<ImageView>(R.id.share_dialoge_img)
            buttonTransfer.visibility = View.GONE
            findViewById<ImageView>(R.id.share_dialoge_img).setBackgroundResource(R.drawable.func_options_off)
        }

    }

    private fun handleTitleSelected() {
        if (DataManager.getListImagePrinter().size > 0) {

            // The singular and plural strings differ, so a count of 1 gets its own message.
            if (DataManager.getListImagePrinter().size == 1) {
                val titleToolbar = findViewById<TextView>(R.id.txt_title_curved)
                titleToolbar.text = getString(R.string.selected_item_transfer, 1.toString())
            } else {
                val titleToolbar = findViewById<TextView>(R.id.txt_title_curved)
                titleToolbar.text = getString(R.string.selected_items_transfer, DataManager.getListImagePrinter().size.toString())
            }
            findViewById<ImageView>(R.id.share_dialoge_img).setBackgroundResource(R.drawable.func_options_on)
        }else{
            val editorToolbarCurved = findViewById<TextView>(R.id.txt_title_curved)
            editorToolbarCurved.text = getString(R.string.lbl_select_items)
            findViewById<ImageView>(R.id.share_dialoge_img).setBackgroundResource(R.drawable.func_options_off)
        }
    }

    private fun handleNewFolder(nameFolder: String) {
        // Drop a single trailing space from the entered name
        nameNewFolder = if (nameFolder.lastIndexOf(" ") == nameFolder.length - 1) {
            val index = nameFolder.lastIndexOf(" ")
            nameFolder.substring(0, index)
        } else {
            nameFolder
        }
        var isSameFolderName = false
        // The duplicate check is an exact, case-sensitive title match against the items currently
        // in the adapter.
        for (item in keyViewAdapter!!.indexItems) {
            if (item.title == nameNewFolder) {
                isSameFolderName = true
                break
            }
        }
        if (isSameFolderName) {
            val message = resources.getString(R.string.folder_name_exists)
            showMessageDialog(message, this)
            // This undoes the setLoading(true) made when Create was tapped, since no request is
            // sent.
            setLoading(false)
        } else {
            setLoading(true)
            // An empty pathFolder means we are at the top level, so the new folder is itself the
            // root and its path inside that root is "/".
            if (pathFolder.isEmpty()) {
                nameRootFolder = nameNewFolder
                pathNewFolder = "/"
            } else {
                // The path is "/<root>/<rest>". The first segment becomes nameRootFolder and the
                // rest is kept relative to it. For "/Trips/2020" and name "Beach": root "Trips",
                // pathNewFolder "/2020/Beach". For "/Trips": pathNewFolder "/Beach".
                nameRootFolder = pathFolder.substring(1, pathFolder.length)
                if (nameRootFolder.contains("/")) {
                    nameRootFolder =
                        nameRootFolder.substring(0, nameRootFolder.indexOf("/"))
                }
                pathNewFolder = "${pathFolder.substring((nameRootFolder.length + 1), pathFolder.length)}/${nameNewFolder}"
            }
            // Without a media source session there is nothing to create the folder in, so an error
            // is shown. Loading stays on in that case.
            if(mediaSourceShoeBox != null){
                newFolder(mediaSourceShoeBox!!.session)
            }else{
                showMessageDialog(getString(R.string.message_create_folder_error), this)
            }
            dialogRenameFolder.dismiss()
        }
    }

}
