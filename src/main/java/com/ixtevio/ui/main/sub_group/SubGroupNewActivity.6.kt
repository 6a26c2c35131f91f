package com.ixtevio.ui.main.sub_group

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Parcelable
import android.util.Base64
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSource
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSync
import com.ixtevio.kwiltkit.domain.RenameFolderRequest
import com.ixtevio.kwiltkit.domain.RenameFolderResponse
import com.ixtevio.kwiltkit.domain.RetrofitHelper
import com.ixtevio.kwiltkit.domain.ShoeboxFileData
import com.ixtevio.kwiltkit.domain.ShoeboxService
import com.ixtevio.kwiltkit.index.IndexItem
import com.ixtevio.kwiltkit.kwiltserver.KwiltServer
import com.ixtevio.kwiltkit.kwiltserver.providers.StorageProviderSession
import com.ixtevio.kwiltkit.lifecycle.LifecycleEventManager
import com.ixtevio.kwiltkit.lifecycle.LifecycleListener
import com.ixtevio.kwiltkit.mediasources.MediaSource
import com.ixtevio.kwiltkit.views.ItemSelectionListener
import com.ixtevio.kwiltkit.views.KeyViewAdapter
import com.ixtevio.kwiltkit.views.KwiltTextView
import com.ixtevio.kwiltkit.views.ShareCallBack
import com.ixtevio.sample.R
import com.ixtevio.services.ProgressRequestBody
import com.ixtevio.ui.main.base.BaseSettingsDrawerActivity
import com.ixtevio.utils.showMessageDialog
import java.io.Serializable
import java.util.regex.Pattern
import kwilt.goodiebag.carouselpicker.CarouselPicker
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers

class SubGroupNewActivity : BaseSettingsDrawerActivity(), LifecycleListener, ItemSelectionListener,
    ShareCallBack, KeyViewAdapter.BindAnimationListener, ProgressRequestBody.UploadCallbacks, DeletionProcessor.DeletionParent {

    override fun onGroupSelected(indexItem: IndexItem, view: View) {
        val tvCancelCurved = findViewById<KwiltTextView>(R.id.tv_cancel_curved)
        // Navigation only happens while the curved cancel view is hidden.
        if (tvCancelCurved.visibility == View.GONE) {
            // The receiver is unregistered before the child activity of the same class starts.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(offloadPhotoReceiver)
            val intent = Intent(this, SubGroupNewActivity::class.java)
            intent.putExtra("IS_SHOEBOX", isShoebox)
            intent.putExtra("groupingType", indexItem.queryParameters as Parcelable?)
            if (isShoebox) {
                if (mediaSourceShoeBox != null) {
                    intent.putExtra("MEDIA_SOURCE_SHOEBOX", mediaSourceShoeBox as Serializable?)
                }
                intent.putExtra("ID_INDEX_ITEM", indexItem.idShoeboxFile)
                intent.putExtra("MOUNT_POINT_BASE_NAME",
                        if (mountPointBaseName.isEmpty()) indexItem.mountPointBaseName else mountPointBaseName)
                intent.putExtra("UPLOAD_DIR",
                        if (indexItem.uploadDir != null && indexItem.uploadDir.isNotEmpty()) indexItem.uploadDir else uploadDir)
                intent.putExtra("PATH_FOLDER",
                        if (mountPointBaseName.isEmpty()) "" else pathFolder + "/" + indexItem.title)
            }
            intent.putExtra("UPDATE_IMAGE", isUpdateImage)
            val txtTitle = findViewById<TextView>(R.id.txt_title_curved)
            intent.putExtra("ROOT_TTILE", txtTitle.text.toString())

            intent.putExtra("HINT_TITLE", indexItem.title)
            intent.putExtra("LIST_MENU", imageItems as Serializable?)
            intent.putExtra("CURRENT_POSITION", selectedIndexFab)
            startActivityForResult(intent,
                    if (LifecycleEventManager.getInstance().isSharing) 100 else 1234)
        }
    }

    private fun initDialogOption() {
        val btnCancel = findViewById<AppCompatButton>(R.id.button_cancel_dialog_option)
        btnCancel.setOnClickListener { handleDialogOption(false) }
        val btnDelete = findViewById<AppCompatTextView>(R.id.btn_delete)
        btnDelete.setOnClickListener {
            // Delete hides the option panel before it runs; rename opens its dialog first.
            handleDialogOption(false)
            deletionProcessor.onDelete()
        }
        val btnRename = findViewById<AppCompatTextView>(R.id.btn_rename)
        btnRename.setOnClickListener {
            showDialogRenameFolder(true)
            handleDialogOption(false)
        }
        val btnCopy = findViewById<AppCompatTextView>(R.id.btn_share_folder)
        btnCopy.setOnClickListener(ShareFolderClickListener(this))
    }

    private fun convertShoeboxFileDataToIndexItem(shoeboxFileData: ShoeboxFileData): IndexItem {
        val indexItem = IndexItem()
        indexItem.isRaw = true
        indexItem.rawId = shoeboxFileData.id
        // The numeric id is the hash of the string id and can collide; rawId keeps the original.
        indexItem.id = shoeboxFileData.id.hashCode().toLong()
        indexItem.thumbnailUrl = convertThumbnailUrl(shoeboxFileData)
        val isCollection = shoeboxFileData.type == ShoeboxFileData.Type.SHOEBOX ||
                shoeboxFileData.type == ShoeboxFileData.Type.PARTITION ||
                shoeboxFileData.type == ShoeboxFileData.Type.FOLDER
        indexItem.isCollection = isCollection
        if (indexItem.thumbnailUrl != null) {
            indexItem.sourceUrl = indexItem.thumbnailUrl.replace("/webview", "/src")
        }
        if (shoeboxFileData.sourceUrl == null) {
            // Throws if mediaSourceShoeBox is null; the source URL is built from its session when
            // absent.
            shoeboxFileData.buildSourceURL(mediaSourceShoeBox!!.session)
        }
        indexItem.sourceUrl = shoeboxFileData.sourceUrl
        // The placeholder thumbnail is set only after the source URL is taken.
        if (indexItem.thumbnailUrl == null) {
            indexItem.thumbnailUrl = "file:///android_asset/video_icon.png"
        }
        indexItem.mimeType = shoeboxFileData.mimeType
        indexItem.mediaSourceId = mediaSourceShoeBox!!.id
        // -1 marks the item as belonging to no collection.
        indexItem.collectionId = -1
        return indexItem
    }

    private fun renameFolder(session: StorageProviderSession, pathHashCode: String, pathNewHashCode: String) {
        val url: String
        if (session.scheme.equals("https", ignoreCase = true) && session.port == 443) {
            url = String.format("%s://%s/", session.scheme, session.host)
        } else {
            url = String.format("%s://%s:%s/", session.scheme, session.host, session.port)
        }
        val retrofit = Retrofit.Builder()
                .client(RetrofitHelper.getOkHttpClient())
                .baseUrl(url)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        val shoeboxService = retrofit.create<ShoeboxService>(ShoeboxService::class.java)

        val lsFileIds = ArrayList<RenameFolderRequest.FileRenameId>(1)
        lsFileIds.add(RenameFolderRequest().FileRenameId(pathHashCode, pathNewHashCode))

        /*
         * cookie
         */
        val lsCookie = ArrayList<RenameFolderRequest.Cookie>()
        val cookieStore = KwiltServer.getActiveServer().cookieStore
        val cookies = cookieStore.cookies
        // Only the first cookie named HIPPLAYCSID is sent; the list stays empty when the store has
        // none.
        for (cookie in cookies) {
            if (cookie.name == "HIPPLAYCSID") {
                lsCookie.add(RenameFolderRequest().Cookie(cookie.name, cookie.value))
                break
            }
        }
        // End cookie

        val renameFolderRequest = RenameFolderRequest()
        renameFolderRequest.setCookies(lsCookie)
        renameFolderRequest.setFileIds(lsFileIds)
        // On success the item list is reloaded; on error the loading state is only cleared and no
        // message is shown.
        shoeboxService.renameFolder(session.refreshToken, renameFolderRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action1<RenameFolderResponse> { attachIndexItemsSubscription() }) { throwable -> setLoading(false) }

    }

    private lateinit var dialogRenameFolder: Dialog
    private var newName = ""
    private fun handlerRenameFolder(nameFolder: String) {
        this.newName = nameFolder
        // The lookahead matches if any of ? / : * { | } < > or a double quote appears anywhere; a
        // backslash is checked separately below.
        val regex = Pattern.compile("(?=.*[\\?/:*{|}<>\"])")
        var isExistedName = false
        // The duplicate check is exact and case-sensitive against the items now in the adapter,
        // and it runs before the trailing space is trimmed.
        for (indexItem in keyViewAdapter!!.indexItems) {
            if (indexItem.title == nameFolder) {
                isExistedName = true
                break
            }
        }
        if (isExistedName) {
            showDialogValidateError(getString(R.string.folder_name_exists))
        } else {
            if (nameFolder.isEmpty() || nameFolder == " " ||
                    regex.matcher(nameFolder).find() || nameFolder.contains("\\")) {
                showDialogValidateError(getString(R.string.message_create_folder_error))
            } else {
                // Only one trailing space is removed, so "Trips " becomes "Trips" but "Trips  "
                // becomes "Trips ".
                if (nameFolder.lastIndexOf(" ") == nameFolder.length - 1) {
                    newName = nameFolder.substring(0, nameFolder.lastIndexOf(" "))
                }
                // Paths take the form base:folder/name, or base:name at the mount root; with base
                // "Disk", folder "Trips" and item "Rome" this gives "Disk:Trips/Rome".
                val path = StringBuilder()
                path.append(mountPointBaseName).append(':')
                if (pathFolder.isNotEmpty()) {
                    path.append(pathFolder).append('/')
                }
                var currentName = indexItemSelectedOption!!.getTitle()
                path.append(currentName)
                currentName = path.toString()
                var newPath = ""
                if (pathFolder.isNotEmpty()) {
                    newPath = "$mountPointBaseName:$pathFolder/$newName"
                } else {
                    newPath = "$mountPointBaseName:" + newName
                }
                val data = currentName.toByteArray(charset("UTF-8"))
                val data1 = newPath.toByteArray(charset("UTF-8"))
                // Base64.DEFAULT output ends with a line break and wraps at 76 characters.
                val base64path = Base64.encodeToString(data, Base64.DEFAULT)
                val base641path = Base64.encodeToString(data1, Base64.DEFAULT)

                val idStorageDevices = RemoteDataSync.getInstance().storageDevice
                var mediaSource: MediaSource? = null
                // The first shoebox device whose account holder matches the current shoebox
                // supplies the session; if none matches, an error is shown instead.
                for (idStorageDevice in idStorageDevices) {
                    val mediaSourceCustom = RemoteDataSource.getInstance().getMediaSourceById(idStorageDevice)
                    if (mediaSourceCustom!!.isShoebox && mediaSourceCustom.accountHolder == mediaSourceShoeBox!!.accountHolder) {
                        mediaSource = mediaSourceCustom
                        break
                    }
                }
                if (mediaSource != null) {
                    val session = mediaSource.session
                    renameFolder(session, base64path, base641path)
                } else {
                    showMessageDialog(getString(R.string.message_create_folder_error), this)
                }
                // The rename dialog closes once validation passes, whether or not a session was
                // found.
                dialogRenameFolder.dismiss()
            }
        }
    }

    private fun showDialogValidateError(textError: String) {
        setLoading(false)
        showMessageDialog(textError, this)
    }


    var indexItemSelectedOption: IndexItem? = null

    private var selectedIndexFab = 0
    private val deletionProcessor = DeletionProcessor(this)
    private var pathFolder = ""
    private var mountPointBaseName = ""

    internal fun handleDialogOption(isShow: Boolean) {
        // The option panel and the bottom buttons are never shown together; the toolbar overlay
        // follows the panel.
        findViewById<RelativeLayout>(R.id.dialog_layout_select_option).visibility = if (isShow) View.VISIBLE else View.GONE
        findViewById<RelativeLayout>(R.id.layout_buttons_bottom).visibility = if (isShow) View.GONE else View.VISIBLE
        findViewById<FrameLayout>(R.id.layout_disable_toolbar).visibility = if (isShow) View.VISIBLE else View.GONE
    }

    private fun handleShowDialogCopy(isShow: Boolean) {
        findViewById<RelativeLayout>(R.id.dialog_layout_select_copy).visibility = if (isShow) View.VISIBLE else View.GONE
        findViewById<RelativeLayout>(R.id.layout_buttons_bottom).visibility = if (isShow) View.GONE else View.VISIBLE
        findViewById<FrameLayout>(R.id.layout_disable_toolbar).visibility = if (isShow) View.VISIBLE else View.GONE
    }

    private var isShoebox: Boolean = false
    private var isUpdateImage: Boolean = false
    private var keyViewAdapter: KeyViewAdapter? = null
    private var uploadDir = ""
    private val offloadPhotoReceiver = OffloadPhotoReceiver(this)
    private var imageItems: ArrayList<CarouselPicker.DrawableItem>? = null
    var mediaSourceShoeBox: MediaSource? = null

    override fun onSelectOption(item: IndexItem?) {
        // Options open only for a shoebox inside a mount point, over a backdrop of black at about
        // 45% opacity.
        if (isShoebox && mountPointBaseName.length > 0) {
            findViewById<RelativeLayout>(R.id.dialog_layout_select_option).setBackgroundColor(Color.parseColor("#73000000"))
            handleDialogOption(true)
            indexItemSelectedOption = item
        }
    }
}
