/*
 * Browses remote storage devices that appear as shoebox media sources and acts on the files found
 * there. The first screen lists the shoebox sources. Tapping one refreshes its session and loads
 * its partitions, which are relabelled from drive data. Tapping a folder pushes it on
 * mStackFolders and loads its children. The back button pops that stack level by level. Network
 * calls go through ShoeboxExplorerService and related services, running on the RxJava io scheduler
 * with results handled on the main thread. Items can be shared as a link or a file, printed
 * through KiteSDK, opened in another app or played as a slideshow, and mCurrentShoebox must be set
 * before any folder or file action.
 */
package com.ixtevio.ui.main_menu.Activity.Shoeboxes

import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.util.LongSparseArray
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.webkit.MimeTypeMap
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.ixtevio.CustomPrinter.MySDKCustomiser
import com.ixtevio.kwiltkit.Helper.DataManager
import com.ixtevio.kwiltkit.Helper.Helper
import com.ixtevio.kwiltkit.datasources.PartitionsHolder
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSource
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSync
import com.ixtevio.kwiltkit.domain.CreateSharedLink
import com.ixtevio.kwiltkit.domain.ShoeboxExplorerService
import com.ixtevio.kwiltkit.domain.ShoeboxFileData
import com.ixtevio.kwiltkit.domain.TransferMediaService
import com.ixtevio.kwiltkit.index.IndexItem
import com.ixtevio.kwiltkit.kwiltserver.providers.StorageProviderSession
import com.ixtevio.kwiltkit.kwiltserver.providers.UpdateMediaSourceList
import com.ixtevio.kwiltkit.mediasources.MediaSource
import com.ixtevio.kwiltkit.mediasources.MediaSourceState
import com.ixtevio.sample.R
import com.ixtevio.sample.databinding.ActivityShoeboxExplorerBinding
import com.ixtevio.ui.main_menu.Adapter.ShoeboxExplorerAdapter
import com.ixtevio.ui.play_to_kwilt.DeviceListViewModel
import com.ixtevio.ui.single_image.SingleImageActivity

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern

import kotlinx.android.synthetic.main.activity_shoebox_explorer.*

import ly.kite.KiteSDK
import ly.kite.util.Asset

import org.koin.android.viewmodel.ext.android.viewModel

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

class ShoeboxExplorerActivity : AppCompatActivity() {
    private lateinit var mAdapter: ShoeboxExplorerAdapter
    /**
     * Counts failed partition fetches for the current shoebox; reset to 0 when a shoebox is tapped
     * and compared with MAX_RETRY_TIMES in the error handler of getCurrentShoeboxPartitions.
     */
    private var retryTimes = 0
    /**
     * Whether the select button responds; selectClicked returns early while this is false, and
     * enableSelectButton is the only place that changes it.
     */
    private var selectActive: Boolean = false
    /**
     * Holds the shared-link dialog so its button listeners can dismiss it; it is assigned before
     * show(), so the listeners' !! finds it set.
     */
    internal var dialog: AlertDialog? = null
    private val viewModel: DeviceListViewModel by viewModel()
    private lateinit var binding: ActivityShoeboxExplorerBinding
    private var MAX_RETRY_TIMES = 3
    /**
     * Top of the deque (first) is the folder currently shown; an empty deque means the partition
     * level or the shoebox list, and backToParentFolder decides from its size which level to
     * reload.
     */
    private lateinit var mStackFolders: ArrayDeque<ShoeboxFileData>
    /**
     * Set when a shoebox row is tapped; refreshSessionShoebox, getCurrentShoeboxPartitions, folder
     * access and item conversion read it, so calling them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mCurrentShoebox: ShoeboxFileData
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_shoebox_explorer)
        binding.vm = viewModel

        btn_exit_shoebox.setOnClickListener { exit() }
        select.setOnClickListener { selectClicked() }
        button_menu.setOnClickListener { menuClicked() }
        button_cancel.setOnClickListener { cancelClicked() }
        play_on_kwilt.setOnClickListener { onPlayKwiltClicked() }
        button_share.setOnClickListener { onShareClicked() }

        btn_browser_back.setOnClickListener { browserBack() }
        val layoutManager = LinearLayoutManager(this)
        rv_shoeboxes.layoutManager = layoutManager
        // With no item animator, replacing the adapter contents redraws rows without change
        // animations.
        rv_shoeboxes.itemAnimator = null
        rv_shoeboxes.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        mAdapter = ShoeboxExplorerAdapter(this)
        mAdapter.itemClickListener = object : ShoeboxExplorerAdapter.OnItemClickListener {
            override fun onClick(view: View, pos: Int) {
                val item = mAdapter.getItem(pos)!!


                // A shoebox row swaps the shoebox list for the browser, resets the retry count and
                // loads that shoebox's partitions after a session refresh; a container is opened;
                // a photo or video opens the viewer; any other row turns the select button off.
                if (item.type == ShoeboxFileData.Type.SHOEBOX) {
                    showShoeboxesList(false)
                    mCurrentShoebox = item
                    retryTimes = 0
                    refreshSessionShoebox()
                    enableSelectButton(true)
                } else if (item.isContainer) {
                    accessToFolder(item)
                    enableSelectButton(true)
                } else if (item.isPhotoOrVideo) {
                    openPhotoOrVideo(item)
                    enableSelectButton(true)
                } else {
                    enableSelectButton(false)
                }
            }
        }
        mAdapter.contextMenuListener = object : ShoeboxExplorerAdapter.OnContextMenuItemClickListener {
            override fun onClick(type: Int, item: ShoeboxFileData) {
                // Context menu codes map 1 print, 2 slideshow, 3 share file, 4 open with, 5 share
                // URL; any other code does nothing.
                when (type) {
                    1 -> orderPrint(item)
                    2 -> playItemSlide(item)
                    3 -> shareContentByType(item)
                    4 -> openWith(item)
                    5 -> openUrlWith(item)
                }
            }
        }
        rv_shoeboxes.adapter = mAdapter


        // The deque must exist before initData, because findExistingShoeboxes clears it.
        mStackFolders = ArrayDeque()
        initData()
    }

    /**
     * Replaces the shared DataManager image list with this one item and starts a slideshow on its
     * media source; for an item that is not a photo or video, the list is left empty and nothing
     * starts.
     */
    fun playItemSlide(item: ShoeboxFileData) {
        DataManager.clearListImage()
        if (item.isPhotoOrVideo) {
            val index = convertShoeboxFileDataToIndexItem(item)
            DataManager.addImagePrinter(index)
            val source = RemoteDataSource.getInstance().getMediaSourceById(index.mediaSourceId)
            if (source == null) {
                Timber.e("playSlideItem():  Unknown media source: %d", index.mediaSourceId)
            } else {
                viewModel.startSlideShow(source)
            }
        }
    }


    /**
     * Turning the button off also leaves adapter selection mode; turning it on only lets
     * selectClicked react and does not start selection.
     */
    private fun enableSelectButton(enable: Boolean) {
        selectActive = enable
        select.setTextColor(
            if (selectActive) resources.getColor(android.R.color.white)
            else resources.getColor(R.color.grwhite)
        )
        if (!selectActive)
            mAdapter.setSelectionEnabled(false)
    }

    override fun onResume() {
        super.onResume()
        // Reapplies the colour for the stored state after the activity returns to the foreground.
        enableSelectButton(selectActive)
    }

    private fun menuClicked() {
        // The play entry shows only when at least one selected item is a photo or video.
        play_on_kwilt.visibility = if (checkForPlayable()) VISIBLE else GONE
        transfer_menu.visibility = VISIBLE
    }

    private fun cancelClicked() {
        transfer_menu.visibility = GONE
        viewModel.stopDevices()
    }

    private fun checkForPlayable(): Boolean {
        // Returns true at the first photo or video in the selection; an empty selection or one
        // with no media gives false.
        val selectedItems = mAdapter.selectedItems
        if (selectedItems.isEmpty())
            return false
        selectedItems.forEach {
            if (it.isPhotoOrVideo)
                return true
        }
        return false
    }

    private fun onPlayKwiltClicked() {
        val selectedItems = mAdapter.selectedItems
        if (selectedItems.isEmpty())
            return
        DataManager.clearListImage()
        // Ends as the media source id of the last photo or video converted; conversion takes that
        // id from mCurrentShoebox, so it is the same for every selected item.
        var msId: Long = 0
        selectedItems.forEach {
            if (it.isPhotoOrVideo) {
                val index = convertShoeboxFileDataToIndexItem(it)
                msId = index.mediaSourceId
                DataManager.addImagePrinter(index)
            }
        }
        // A selection with no photo or video leaves the list empty, and no slideshow starts.
        if (DataManager.getListImagePrinter().isNotEmpty()) {
            val source = RemoteDataSource.getInstance().getMediaSourceById(msId)
            if (source == null) {
                Timber.e("onPlayKwiltClicked():  Unknown media source: %d", msId)
            } else {
                viewModel.startSlideShow(source)
            }
        }
    }

    private fun onShareClicked() {
        val selectedItems = mAdapter.selectedItems
        if (selectedItems.isEmpty())
            return

        // The menu is closed and selection mode ends before the request, so the selection is
        // already read into a local list.
        transfer_menu.visibility = GONE
        updateSelectButton(false)
        showLoading(true)

        val indexItems = ArrayList<IndexItem>(1)
        selectedItems.forEach {
            indexItems.add(convertShoeboxFileDataToIndexItem(it))
        }

        // The link is created on the io scheduler and handled on the main thread; the spinner is
        // hidden on both the success and the error path, and a failed response and a thrown error
        // show the same message.
        CreateSharedLink().create(indexItems)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                showLoading(false)
                if (it.isSuccess) {
                    Log.i("CreateSharedLink", "url: " + it.url)
                    showSharedLinkResultDialog(it.url, false)
                } else {
                    showSharedLinkErrorDialog()
                }
            }, {
                showLoading(false)
                showSharedLinkErrorDialog()
            })
    }

    private fun showSharedLinkErrorDialog() {
        Helper.showMessageDialog(
            this, null, "Unable to create shared link",
            "Ok", null,
            DialogInterface.OnClickListener { _, _ -> }, null
        )
    }

    /**
     * hasLocal shows or hides the notification line; the only caller here passes false.
     */
    private fun showSharedLinkResultDialog(link: String, hasLocal: Boolean) {
        val dialogBuilder = AlertDialog.Builder(this)
        val inflater = this.layoutInflater
        val dialogLayout = inflater.inflate(R.layout.shared_dialog_layout, null)
        if (hasLocal) {
            dialogLayout.findViewById<View>(R.id.tv_notification).visibility = View.VISIBLE
        } else {
            dialogLayout.findViewById<View>(R.id.tv_notification).visibility = View.GONE
        }
        val et_link = dialogLayout.findViewById<View>(R.id.et_link) as TextView
        et_link.text = link

        // Copy link to device clipboard
        dialogLayout.findViewById<View>(R.id.btn_copy_link).setOnClickListener {
            val clipboard = getSystemService(
                CLIPBOARD_SERVICE
            ) as ClipboardManager
            val clip = ClipData.newPlainText("shared link", link)
            // The clip is copied only when ClipData produced one; the dialog closes either way.
            if (clip != null) {
                clipboard.setPrimaryClip(clip)
            }
            dialog!!.dismiss()
        }

        // Share link to another app
        dialogLayout.findViewById<View>(R.id.btn_share_link).setOnClickListener {
            // The dialog is dismissed before the chooser starts, so it is not left behind the
            // other app.
            dialog!!.dismiss()
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.type = "text/html"
            sendIntent.putExtra(Intent.EXTRA_TEXT, link)
            startActivity(Intent.createChooser(sendIntent, "Share using"))
        }
        // Close
        dialogLayout.findViewById<View>(com.ixtevio.companion.R.id.btn_cancel).setOnClickListener { dialog!!.dismiss() }
        dialogBuilder.setView(dialogLayout)
        // Not cancelable, so only the copy, share and cancel buttons close it.
        dialogBuilder.setCancelable(false)
        dialog = dialogBuilder.create()
        // A transparent window background lets the inflated layout's own shape show instead of the
        // default dialog frame.
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog!!.show()
    }

    fun selectClicked() {
        if (!selectActive)
            return
        // Toggles adapter selection mode; each tap flips between select and cancel.
        updateSelectButton(!mAdapter.isSelectionEnabled())
    }

    /**
     * Selection mode relabels the button as cancel, swaps the exit button for the menu button and
     * turns on row selection in the adapter; false restores all three.
     */
    private fun updateSelectButton(selectionMode: Boolean) {
        select.text = if (selectionMode) resources.getText(R.string.cancel) else resources.getText(R.string.select)
        btn_exit_shoebox.visibility = if (selectionMode) View.GONE else View.VISIBLE
        button_menu.visibility = if (selectionMode) View.VISIBLE else View.GONE
        mAdapter.setSelectionEnabled(selectionMode)
    }

    /**
     * Only pairs where both names match yyyy-MM-dd and both are folders are ordered, newest first.
     * For example, "2021-03-05" comes before "2020-12-31". All other items keep their server
     * positions.
     */
    private fun sortList(list: MutableList<ShoeboxFileData>) {
        // The regex allows months 00 to 19 and any two-digit day, and a default SimpleDateFormat
        // parses leniently, so "2021-13-05" is ordered as 2022-01-05.
        val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val regexp = "\\d{4}-[0-1][0-9]-\\d{2}"
        // Example: names [a.jpg, 2020-12-31, notes, 2021-03-05] give slots [1, 3]; the two dated
        // folders are sorted to [2021-03-05, 2020-12-31] and written back into positions 1 and 3,
        // leaving the others in place.
        val slots = list.indices.filter { list[it].isFolder && list[it].getName().matches(regexp.toRegex()) }
        val dated = slots.map { list[it] }.toMutableList()
        // Collections.sort is stable, so folders whose dates are equal, or whose names fail to
        // parse (the comparator then returns 0), keep their server order.
        Collections.sort(dated, Comparator { item, item1 ->
            val s = item.getName()
            val s1 = item1.getName()
            var date: Date
            var date1: Date
            if (s.matches(regexp.toRegex()) && s1.matches(regexp.toRegex())) {
                if (item.isFolder && item1.isFolder) {
                    try {
                        date = formatter.parse(item.getName())
                        date1 = formatter.parse(item1.getName())
                        // descending
                        return@Comparator date1.compareTo(date)
                    } catch (e: ParseException) {

                    }

                }
            }
            0
        })
        slots.forEachIndexed { i, slot -> list[slot] = dated[i] }
    }

    fun browserBack() {
        backToParentFolder()
    }

    fun exit() {
        onBackPressed()
    }

    /**
     * Back first closes the transfer menu, then leaves selection mode, and only then finishes with
     * the slide animation; folder navigation is done by the separate browser back button.
     */
    override fun onBackPressed() {
        if (transfer_menu.visibility == VISIBLE)
            transfer_menu.visibility = GONE
        else if (mAdapter.isSelectionEnabled())
            updateSelectButton(false)
        else {
            super.onBackPressed()
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        }
    }

    /**
     * Asks for an updated media source list, then after one second on this thread's looper copies
     * the session of the matching storage device into mCurrentShoebox and loads its partitions.
     */
    private fun refreshSessionShoebox() {
        UpdateMediaSourceList().execute()
        Handler().postDelayed({
            RemoteDataSync.getInstance().getStorageDevice().forEach {
                // The current shoebox is matched by media source id; the !! throws if
                // RemoteDataSource has no source for an id listed as a storage device.
                if (it == mCurrentShoebox.mediaSourceId) {
                    val source = RemoteDataSource.getInstance().getMediaSourceById(it)
                    mCurrentShoebox.session = source!!.session
                }
            }

            getCurrentShoeboxPartitions()
        }, 1000)
    }

    private fun initData() {
        findExistingShoeboxes()
    }

    private fun showLoading(isLoading: Boolean) {
        loading_overlay.visibility = if (isLoading) View.VISIBLE else View.GONE
        // The throbber's background must be an AnimationDrawable, since the cast is unchecked
        // against other drawables.
        val spinner = throbber_img.background as AnimationDrawable
        if (isLoading) spinner.start() else spinner.stop()
    }

    private fun showShoeboxesList(isShown: Boolean) {
        // true shows the shoebox list prompt and hides the folder browser; false does the reverse.
        txt_select_source.visibility = if (isShown) View.VISIBLE else View.GONE
        ll_browser_container.visibility = if (isShown) View.GONE else View.VISIBLE
    }

    /**
     * Pushes the folder before loading it, so the deque's first element is the folder whose
     * children are on screen.
     */
    private fun accessToFolder(folder: ShoeboxFileData) {
        val name = folder.name
        txt_folder_title.text = (name)
        mStackFolders.push(folder)

        val session = mCurrentShoebox.session
        val id = folder.id
        getShoeboxFolderFiles(session, id)
    }

    /**
     * Example: after opening partition P and then folder F, the deque is [F, P]; back pops F and
     * reloads P, back again pops P and reloads the partition list, and back once more relists the
     * shoeboxes. Exceptions from these steps are swallowed.
     */
    private fun backToParentFolder() {
        try {
            if (mStackFolders.size > 1) {
                mStackFolders.pop()
                val folder = mStackFolders.first!!
                val name = folder.name
                txt_folder_title.text = (name)
                val session = mCurrentShoebox.session
                val id = folder.id
                getShoeboxFolderFiles(session, id)
            } else if (mStackFolders.size == 1) {
                mStackFolders.pop()
                getCurrentShoeboxPartitions()
            } else {
                findExistingShoeboxes()
            }
        } catch (e: Exception) {
        }

    }

    /**
     * Resets the adapter and the folder deque, then lists each storage device whose media source
     * is a shoebox, copying its id, name, account holder, session and state into a SHOEBOX row.
     */
    private fun findExistingShoeboxes() {
        mAdapter.clear()
        mStackFolders.clear()
        showShoeboxesList(true)
        showLoading(true)
        val shoeboxDevices = RemoteDataSync.getInstance().getStorageDevice()
        var source: MediaSource? = null
        for (id in shoeboxDevices) {
            source = RemoteDataSource.getInstance().getMediaSourceById(id)
            if (source == null) {
                // A storage device id with no media source throws out of this method, and the
                // remaining devices are not listed.
                throw NullPointerException()
            }
            if (source.isShoebox()) {
                val shoeboxFile = ShoeboxFileData()
                shoeboxFile.mediaSourceId = source.id
                shoeboxFile.name = source.friendlyName
                shoeboxFile.type = ShoeboxFileData.Type.SHOEBOX
                shoeboxFile.accountHolder = source.accountHolder
                shoeboxFile.session = source.session
                shoeboxFile.state = source.state
                mAdapter.addItem(shoeboxFile)
            }
        }
        showLoading(false)
        // Because a null source throws inside the loop, source is null here only when there were
        // no storage devices; a list holding only non-shoebox sources shows no toast.
        if (source == null) {
            Toast.makeText(this, R.string.havent_add_shoebox, Toast.LENGTH_SHORT).show()
        }
    }

    private fun getCurrentShoeboxPartitions() {
        // An offline shoebox shows a message and returns before any request or spinner.
        if (mCurrentShoebox.state == MediaSourceState.Offline) {
            AlertDialog.Builder(this)
                .setMessage(this.getString(R.string.shoebox_is_offline))
                .setPositiveButton(this.getString(R.string.OK), null)
                .setCancelable(true)
                .show()
            return
        }
        // The spinner is left running if a retry arrives while it is already showing.
        if (loading_overlay.visibility != View.VISIBLE)
            showLoading(true)

        ShoeboxExplorerService().getShoeboxPartitions(mCurrentShoebox.session)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                try {
                    // Partitions found go on to be renamed by getFriendlyNames, which hides the
                    // spinner; an empty or missing list shows the drive-not-found message instead.
                    val dataIn = response.data.children
                    if (dataIn != null && dataIn.size > 0) {
                        getFriendlyNames(response.data.children)
                    } else {
                        showLoading(false)
                        AlertDialog.Builder(this)
                            .setMessage(R.string.error_drive_not_found)
                            .setPositiveButton(R.string.OK, { _, _ -> })
                            .setCancelable(true)
                            .show()
                    }
                } catch (npe: Exception) {
                    npe.printStackTrace()
                }
            }, { error ->
                if (retryTimes < MAX_RETRY_TIMES) {
                    retryTimes ++
                    refreshSessionShoebox()
                } else showLoading(false)
            }, {
            })
    }

    /**
     * Fetches the drive list for the shoebox, stores it in PartitionsHolder in doOnNext (upstream
     * of observeOn, so off the main thread), then relabels the partition entries and shows them;
     * an unsuccessful response still shows the entries under their original names.
     */
    private fun getFriendlyNames(dataIn: ArrayList<ShoeboxFileData>) {
        TransferMediaService().getListDriveShoebox(mCurrentShoebox.session)
            .doOnNext { partitionsList ->
                PartitionsHolder.getInstance().updateCache(mCurrentShoebox.mediaSourceId, partitionsList)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                if (response.isSuccess) {
                    // For each partition entry, every device is scanned: a partition whose upload
                    // dir contains the entry name supplies the size and the file system label, or
                    // the partition label if that is empty. A device that leaves the text empty
                    // supplies its vendor, then its product.
                    for (selectedHDD in dataIn) {
                        // Declared per entry but not reset per device, so text picked from an
                        // earlier device stays unless a later matching partition overwrites it;
                        // e.g. device one with vendor "X" and no match, then a 500 GB partition
                        // labelled "Photos" matching, gives "Photos 512 GB".
                        var friendlyText: String? = null
                        var bytes = ""
                        for (deviceHolder in response.data) {
                            for (partition in deviceHolder.partitions) {
                                val udir = partition.customUploadDir
                                if (udir.contains(selectedHDD.name)) { // mount root folder is case sensitive
                                    bytes = getRoundedVolume(partition.bytesTotal)
                                    friendlyText = partition.fileSystemLabel
                                    if (friendlyText == null || friendlyText.isEmpty())
                                        friendlyText = partition.paritionLabel
                                }
                            }
                            if (friendlyText == null || friendlyText.isEmpty())
                                friendlyText = deviceHolder.vendor
                            if (friendlyText == null || friendlyText.isEmpty())
                                friendlyText = deviceHolder.product
                        }
                        selectedHDD.name = "$friendlyText $bytes"
                    }
                }
                // The adapter is given the current shoebox along with the rows, replacing the
                // shoebox list.
                mAdapter.clear()
                txt_folder_title.text = (mCurrentShoebox.name)
                mAdapter.setItems(dataIn, mCurrentShoebox)
                showLoading(false)
            }, {
                error ->
                    showLoading(false)
                    Log.e("SEA", "", error)
                })
    }

    /**
     * Example: 3 TB of bytes is about 2794 GB, which rounds up to 4096 and shows as "4 TB"; 250 GB
     * is about 233 GB, which shows as "256 GB".
     */
    private fun getRoundedVolume(valueInBytes: Long): String {
        val byGB = getRoundedGigabyte(valueInBytes)
        return if (byGB >= 1024)
            "${byGB / 1024} TB"
        else
            "$byGB GB"
    }

    /**
     * Clears the list and loads a folder's children; dated subfolders are reordered by sortList
     * before display, and the spinner is hidden after success or error.
     */
    private fun getShoeboxFolderFiles(session: StorageProviderSession, folderId: String) {
        mAdapter.clear()
        showLoading(true)
        ShoeboxExplorerService().getShoeboxFolderFiles(folderId, session)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                try {
                    val dataIn = response.data.children
                    sortList(dataIn)
                    mAdapter.setItems(dataIn, mCurrentShoebox)
                } catch (npe: Exception) {
                    npe.printStackTrace()
                }
                showLoading(false)
            }, {
                error ->
                showLoading(false)
            }, {
            })
    }

    private fun shareContentByType(item: ShoeboxFileData) {
        showLoading(true)
        println("line no-- 396")
        ShoeboxExplorerService().getShoeboxFileSource(this, item, mCurrentShoebox.session)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ file ->
                val shareIntent = Intent(Intent.ACTION_SEND)
                val contentUri = FileProvider.getUriForFile(this,
                    packageName + ".share",
                    file)

                shareIntent.type = "*/*"
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri)
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share_chooser_title)))
                showLoading(false)
            }, {
                error ->
                showLoading(false)
            }, {
            })
    }

    /**
     * The fetched file's absolute path, with any "file:/" text removed, becomes a single Kite
     * Asset for the print journey.
     */
    private fun orderPrint(item: ShoeboxFileData) {
        showLoading(true)
        println("line no-- 417")
        ShoeboxExplorerService().getShoeboxFileSource(this, item, mCurrentShoebox.session)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ file ->

                val assets = ArrayList<Asset>()
                var str = file.absolutePath
                str = str.replace("file:/", "")
                assets.add(Asset(str))

                fullJourney(assets)
                showLoading(false)
            }, {
                error ->
                showLoading(false)
            }, {
            })

    }

    /**
     * Opens the fetched file in a viewer chosen from its extension, passing a FileProvider URI
     * with a read grant so the receiving app can open it.
     */
    private fun openWith(item: ShoeboxFileData) {
        showLoading(true)
        println("line no-- 436")
        ShoeboxExplorerService().getShoeboxFileSource(this, item, mCurrentShoebox.session)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ file ->
                val intent = Intent(Intent.ACTION_VIEW)
                val apkURI = FileProvider.getUriForFile(this,
                    packageName + ".share",
                    file)

                val names = file.name.split(Pattern.quote(".").toRegex()).dropLastWhile(String::isEmpty).toTypedArray()
                val extension = names[names.size - 1]
                var type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                if (type == null) type = "*/*"

                intent.setDataAndType(apkURI, type)
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                startActivity(intent)
                showLoading(false)
            }, {
                error ->
                showLoading(false)
            }, {
            })
    }

    /**
     * Shares the item's source URL as plain text, building it from the current shoebox session
     * when it is not stored; with no URL at all, nothing is shared.
     */
    private fun openUrlWith(item: ShoeboxFileData) {
        val share = Intent(Intent.ACTION_SEND)
        var url = item.sourceUrl
        if (url == null)
            url = item.buildSourceURL(mCurrentShoebox.session)
        if (url == null)
            return
        val urls = Uri.parse(url)

        if (urls != null) {
            share.putExtra(Intent.EXTRA_TEXT, url)
            share.type = "text/plain"
            startActivity(Intent.createChooser(share, resources.getText(R.string.openurl)))
        }
    }

    /**
     * Converts the photos and videos currently in the adapter into the viewer's list and starts at
     * the tapped item; e.g. rows [folder, A.jpg, doc, B.jpg] with B tapped give [A, B] and start
     * position 1.
     */
    private fun openPhotoOrVideo(item: ShoeboxFileData) {
        val indexList = ArrayList<IndexItem>()
        val startPosition = convertShoeboxListToIndexList(mAdapter.items, indexList, item)
        SingleImageActivity.startActivity(
            this,
            item.getName(),
            false,
            startPosition,
            indexList,
            1234,
            0,
            null,
            true,
            false
        )
    }

    private fun convertShoeboxListToIndexList(
        inList: List<ShoeboxFileData>,
        outList: MutableList<IndexItem>,
        selectedItem: ShoeboxFileData
    ): Int {
        // IndexItem ids are the hashCode of the string id, as in
        // convertShoeboxFileDataToIndexItem, so the tapped item is found by that same key.
        val selectedObjectId = selectedItem.id.hashCode().toLong()
        var index = 0
        val selectedIndexes = LongSparseArray<Int>()
        for (item in inList) {
            if (item.isPhotoOrVideo) {
                val indexItem = convertShoeboxFileDataToIndexItem(item)
                outList.add(indexItem)
                selectedIndexes.put(indexItem.id, index++)
            }
        }

        return selectedIndexes.get(selectedObjectId)
    }


    /**
     * Gets the Kite SDK instance for the printer id string resource in the LIVE environment.
     */
    private fun configureSDK(): KiteSDK {
        val printerId = getString(R.string.id_printer)
        val environment = KiteSDK.DefaultEnvironment.LIVE
        return KiteSDK.getInstance(this, printerId, environment)
    }

    /**
     * Starts the print shopping journey for the given image assets.
     */
    private fun fullJourney(assetList: ArrayList<Asset>) {
        // Configure the SDK
        val sdk = configureSDK()

        if (sdk == null) {
            return
        }

        // Start the shopping journey
        sdk
            .setCustomiser(MySDKCustomiser::class.java)
            ?.startShopping(this, assetList)
    }

    /**
     * Builds a viewer and player IndexItem from a shoebox file: its numeric id is the hashCode of
     * the string id, which is also the key into the adapter's thumbnailUrls, and its media source
     * id comes from mCurrentShoebox rather than the item.
     */
    private fun convertShoeboxFileDataToIndexItem(item: ShoeboxFileData): IndexItem {
        val shot: IndexItem = IndexItem()

        shot.setRaw(true)
        shot.setRawId(item.id)
        shot.idShoeboxFile = item.id
        shot.title = item.name
        shot.id = item.id.hashCode().toLong()

        shot.thumbnailUrl = mAdapter.thumbnailUrls[item.id.hashCode().toLong()]
        if (shot.thumbnailUrl != null) {
            shot.sourceUrl = shot.thumbnailUrl.replace("/webview", "/src")
        }

        // Builds the URL from the current session when the item has none, before item.sourceUrl is
        // read below.
        if (item.sourceUrl == null)
            item.buildSourceURL(mCurrentShoebox.session)

        shot.sourceUrl = item.sourceUrl

        // Items with no cached thumbnail get a bundled icon asset as their thumbnail.
        if (shot.thumbnailUrl == null)
            shot.setThumbnailUrl("file:///android_asset/video_icon.png")

        // Containers are marked text/directory; other items keep their own MIME type, or get one
        // by type (audio, image, video), with application/octet-stream for the rest.
        if (item.isContainer) {
            shot.mimeType = "text/directory"
        } else {
            if (TextUtils.isEmpty(item.mimeType)) {
                if (item.type == ShoeboxFileData.Type.AUDIO) {
                    shot.mimeType = "audio/mp3"
                } else if (item.type == ShoeboxFileData.Type.IMAGE) {
                    shot.mimeType = "image/jpeg"
                } else if (item.type == ShoeboxFileData.Type.VIDEO) {
                    shot.mimeType = "video/quicktime"
                } else {
                    shot.mimeType = "application/octet-stream"
                }
            } else
                shot.mimeType = item.mimeType
        }

        shot.mediaSourceId = mCurrentShoebox.mediaSourceId
        // A collection id of -1 is set on every converted item.
        shot.setCollectionId(-1)

        return shot
    }

    /**
     * Returns the smallest power of two not below the size in GiB (1073741824 bytes), with 1 as
     * the minimum; e.g. 0 bytes gives 1, and 1.5 GiB gives 2.
     */
    private fun getRoundedGigabyte(valueInBytes: Long): Int {
        val gb: Float = valueInBytes.toFloat() / 1073741824L
        var s: Int = 1
        while (gb > s)
            s *= 2
        return s
    }
}
