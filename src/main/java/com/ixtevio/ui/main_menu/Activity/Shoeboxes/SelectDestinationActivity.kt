/*
 * Lets the user browse the storage devices of the current session, drill into a device's
 * partitions and folders, create folders, and choose one as a transfer destination, which the done
 * button hands to CustomTransferSettingsActivity as intent extras. When started by a share intent
 * it first puts the shared items in DataManager and, if no Lifecycle instance exists yet, logs in
 * from the keychain, a Facebook token or a silent Google sign-in, listing devices once the
 * Complete event arrives. Navigation is held in mStackFolders plus the root and path fields, and
 * each level is reloaded from the server. Requests run as RxJava observables on the io scheduler
 * and deliver on the main thread, with the loading overlay shown while they run.
 */
package com.ixtevio.ui.main_menu.Activity.Shoeboxes

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.util.LongSparseArray
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.facebook.AccessToken
import com.facebook.GraphRequest
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInResult
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Scope
import com.ixtevio.CustomPrinter.MySDKCustomiser
import com.ixtevio.kwiltkit.Helper.KeychainUtils
import com.ixtevio.kwiltkit.Helper.DataManager
import com.ixtevio.kwiltkit.datasources.PartitionsHolder
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSource
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSync
import com.ixtevio.kwiltkit.domain.RetrofitHelper
import com.ixtevio.kwiltkit.domain.ShoeboxExplorerResponse
import com.ixtevio.kwiltkit.domain.ShoeboxExplorerService
import com.ixtevio.kwiltkit.domain.ShoeboxFileData
import com.ixtevio.kwiltkit.domain.ShoeboxGetResponse
import com.ixtevio.kwiltkit.domain.ShoeboxService
import com.ixtevio.kwiltkit.domain.TransferMediaResponse
import com.ixtevio.kwiltkit.domain.TransferMediaService
import com.ixtevio.kwiltkit.index.IndexItem
import com.ixtevio.kwiltkit.kwiltserver.providers.StorageProviderSession
import com.ixtevio.kwiltkit.kwiltserver.providers.UpdateMediaSourceList
import com.ixtevio.kwiltkit.lifecycle.Lifecycle
import com.ixtevio.kwiltkit.lifecycle.LifecycleEvent
import com.ixtevio.kwiltkit.lifecycle.LifecycleEventManager
import com.ixtevio.kwiltkit.lifecycle.LifecycleListener
import com.ixtevio.kwiltkit.mediasources.MediaSource
import com.ixtevio.kwiltkit.mediasources.MediaSourceState
import com.ixtevio.sample.R
import com.ixtevio.sample.databinding.ActivitySelectDestinationBinding
import com.ixtevio.services.NewOffloadPhotosService
import com.ixtevio.services.ProgressRequestBody
import com.ixtevio.ui.main.MainActivity
import com.ixtevio.ui.main_menu.Adapter.ShoeboxExplorerAdapter
import com.ixtevio.ui.main_menu.transferpreferences.CustomTransferSettingsActivity
import com.ixtevio.ui.play_to_kwilt.DeviceListViewModel
import com.ixtevio.ui.single_image.SingleImageActivity
import com.ixtevio.utils.PathUtils
import com.ixtevio.utils.convertDpToPixel
import com.ixtevio.utils.isServiceRunning
import com.ixtevio.utils.showMessageDialog
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.ArrayList
import java.util.Collections
import java.util.Locale
import java.util.Properties
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlinx.android.synthetic.main.activity_select_destination.*
import ly.kite.KiteSDK
import ly.kite.util.Asset
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.koin.android.viewmodel.ext.android.viewModel
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action0
import rx.functions.Action1
import rx.schedulers.Schedulers
import timber.log.Timber

/**
 * Listens for lifecycle events so a login started here can trigger the device listing; the upload
 * callbacks receive the result of a folder creation, and the connection-failure listener is
 * required by the auto-managed Google client.
 */
class SelectDestinationActivity : AppCompatActivity(), LifecycleListener, GoogleApiClient.OnConnectionFailedListener, ProgressRequestBody.UploadCallbacks {
    private lateinit var mAdapter: ShoeboxExplorerAdapter
    private var mGoogleApiClient: GoogleApiClient? = null
    /**
     * The shoebox picked from the device list; it is set on the first click of a SHOEBOX row, and
     * every partition, folder and context-menu request reads its session, so those paths must not
     * run before a shoebox is chosen.
     */
    private lateinit var mCurrentShoebox: ShoeboxFileData
    /**
     * Stack of entered partitions and folders, with the current level at the front: push in
     * accessToFolder adds at the front, and backToParentFolder pops it and reads first as the new
     * current level. Size 0 means the partition list or the device list is showing, and size 1
     * means the current level is a partition.
     */
    private lateinit var mStackFolders: ArrayDeque<ShoeboxFileData>
    /**
     * Number of partition-listing retries made for the current shoebox; reset to 0 on each shoebox
     * click and compared against MAX_RETRY_TIMES in the error handler of
     * getCurrentShoeboxPartitions.
     */
    private var retryTimes = 0
    private var selectActive = false
    private lateinit var dialogNewFolder: Dialog
    /**
     * True while a share intent is being handled; onResume and onPause then add and remove this
     * activity as a lifecycle listener, and findExistingShoeboxes clears it once the devices are
     * listed.
     */
    private var unsubcriseLifecycleListener = false
    internal var dialog: AlertDialog? = null
    /**
     * nameRootFolder and idRootFolder name the first folder entered below a partition, and
     * pathFolder is the path below that root, "/" while at the root. Entering partition, then
     * Photos, then 2020, then May gives nameRootFolder "Photos" and pathFolder "2020/May".
     */
    private var nameRootFolder = ""
    private var idRootFolder = ""
    private var pathFolder = "/"
    /**
     * Path of the folder being created, built in handleNewFolder from pathFolder and the new name,
     * read by newFolder and cleared there.
     */
    private var pathNewFolder = ""
    /**
     * Account holder of the chosen shoebox; handleNewFolder uses it to find the matching media
     * source among the storage devices.
     */
    private var destinationShoebox: String = ""
    /**
     * The entered partition's customUploadDir; it is sent with the folder-creation upload and
     * passed on as "upload_dir".
     */
    private var uploadDir = ""
    private var nameShoebox: String = ""
    private var namePartition: String = ""
    /**
     * Id of the folder currently listed, used to reload it after a folder is created.
     */
    private var folderId: String = ""
    /**
     * Name of a folder that is being created; while it is non-empty, getShoeboxFolderFiles looks
     * for a child with this name and opens it instead of showing the list.
     */
    private var nameNewFolder = ""
    /**
     * Upper bound for retryTimes, so a failing partition request is retried up to three times
     * before the overlay is hidden.
     */
    private var MAX_RETRY_TIMES = 3
    /**
     * Set when the activity was started by ACTION_SEND or ACTION_SEND_MULTIPLE and forwarded as
     * "is_share_items" by the done button.
     */
    private var isShareItems: Boolean = false;

    private val viewModel: DeviceListViewModel by viewModel()
    private lateinit var binding: ActivitySelectDestinationBinding

    /**
     * True whenever the Facebook SDK holds a current access token; initLifeCycle checks it only
     * after a non-Google keychain login has been ruled out.
     */
    private val isFacebookLogin: Boolean
        get() {
            return AccessToken.getCurrentAccessToken() != null
        }

    /**
     * The order matters: initBindingView sets the content view before initListShoebox reaches
     * rv_shoeboxes, and mStackFolders must exist before getSendingIntent, because the listing it
     * may start clears the stack.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setColorStatusBar()
        initBindingView()
        initListShoebox()
        mStackFolders = ArrayDeque()
        handlButtonsClick()
        getSendingIntent()
    }

    /**
     * setIntent makes getSendingIntent read the new intent's action and extras. The view, adapter
     * and folder stack are rebuilt, while fields such as pathFolder, nameRootFolder and retryTimes
     * keep their values.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        setColorStatusBar()
        initBindingView()
        initListShoebox()
        mStackFolders = ArrayDeque()
        handlButtonsClick()
        getSendingIntent()
    }

    /**
     * With no action the device listing is started directly. With an action, the method stops at a
     * dialog if NewOffloadPhotosService is running. Otherwise it lists devices at once when a
     * session exists, or starts a login, and then copies the shared URIs into DataManager.
     */
    private fun getSendingIntent() {
        //Handle send photo to print
        val receivedAction = intent.action
        if (receivedAction != null) {
            val ctx = this

            // While an offload is running, nothing is imported; the dialog's button returns to
            // MainActivity, and cancelling the dialog leaves this screen showing with an empty
            // list.
            if (isServiceRunning(ctx, NewOffloadPhotosService::class.java)) {
                AlertDialog.Builder(ctx)
                        .setMessage(R.string.already_transfer_progress)
                        .setPositiveButton(R.string.done, object : DialogInterface.OnClickListener {
                            override fun onClick(dialogInterface: DialogInterface?, i: Int) {
                                backToMain()
                            }
                        }
                        )
                        .setCancelable(true)
                        .show()

                return
            }
            // Set before initLifeCycle registers the listener, so onResume and onPause keep the
            // registration in step until findExistingShoeboxes clears the flag.
            unsubcriseLifecycleListener = true
            //check for session
            try {
                // Used as a probe: getInstance throws when no Lifecycle has been created, and the
                // catch starts a login whose Complete event lists the devices later.
                Lifecycle.getInstance()
                initData()
            } catch (e: Exception) {
                //not logged in
                initLifeCycle()
            }

            when (receivedAction) {
                Intent.ACTION_SEND -> {
                    // Handle sending a single item
                    isShareItems = true
                    // Single item was shared, use getParcelableExtra()
                    val imageUri = getIntent().getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                    // With no EXTRA_STREAM nothing happens and DataManager keeps its earlier list;
                    // an unresolvable URI shows a toast and also leaves the list untouched.
                    if (imageUri != null) {
                        val item = uriToIndexItem(imageUri)
                        if (item != null) {
                            // A single share replaces the list and goes through
                            // addImageSingerPrinter, while a multiple share clears once and adds
                            // each item through addImagePrinter.
                            DataManager.clearListImage()
                            DataManager.addImageSingerPrinter(item)
                        } else {
                            val formattedMessage = String.format(getString(R.string.unable_to_extract_a_path_from_the_shared_file_uri), imageUri)
                            Toast.makeText(ctx, formattedMessage, Toast.LENGTH_LONG).show()
                        }
                    }
                }
                Intent.ACTION_SEND_MULTIPLE -> {
                    // Handle sending multiple items
                    isShareItems = true
                    // Multiple items were shared, use getParcelableArrayListExtra()
                    val extra = getIntent().getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)

                    if (extra != null) {
                        DataManager.clearListImage()
                        val failedUrls = ArrayList<Uri>()
                        for (uri in extra) {
                            val item = uriToIndexItem(uri)
                            if (item != null) {
                                DataManager.addImagePrinter(item)
                            } else {
                                failedUrls.add(uri)
                            }
                        }

                        // The failed URIs are joined after a leading newline, one per line, so two
                        // failures give "\nuri1,\nuri2" in the toast message; the URIs that
                        // resolved are still imported.
                        if (failedUrls.size > 0) {
                            var str = StringBuilder("\n")
                            for (i in failedUrls.indices) {
                                str.append(failedUrls[i].toString())
                                if(i != failedUrls.size - 1) {
                                    str.append(",\n")
                                }
                            }
                            var formattedMessage = String.format(getString(R.string.unable_to_extract_a_path_from_the_shared_file_uri), str)
                            Toast.makeText(ctx, formattedMessage, Toast.LENGTH_LONG).show()
                        }
                    }

                }
            }
        }

        // Without an action this is a normal launch, and the listing assumes a session already
        // exists.
        if (receivedAction == null) {
            getListMediaSource()
        }

    }

    /**
     * finishAffinity closes this activity and the activities below it in the same affinity, so
     * MainActivity becomes the new root.
     */
    private fun backToMain() {
        startActivity(Intent(this, MainActivity::class.java))
        finishAffinity()
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }


    /**
     * Creates the Lifecycle, sends Initialize and registers this listener so the later Complete
     * event lists the devices. Logins are tried in order: keychain credentials of any non-Google
     * type, then a Facebook token, then keychain Google credentials through silent sign-in; with
     * none the overlay is hidden and nothing is listed. initializeGoogle must run first because
     * the Google branch dereferences mGoogleApiClient.
     */
    private fun initLifeCycle() {
        Lifecycle.createInstance(applicationContext).lifecycleEvent(LifecycleEvent.Initialize)
        LifecycleEventManager.getInstance().addListener(this)

        initializeGoogle()
        showLoading(true)
        // A keychain login whose account.type is anything but "com.google" is replayed as a
        // background login with all stored properties.
        if (hasKeychainLogin() && KeychainUtils.getFromKeychain(this, "account.type", "INVALID") != "com.google") {
            //get config
            val prop = getKeychainConfiguration()
            LifecycleEventManager.getInstance().doBackgroundLogin(prop)
        } else if (isFacebookLogin) {
            // The Graph callback builds the configuration from the returned profile; a null
            // profile sends no events, so the overlay shown above stays up.
            val request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken()) { jsonObject, _ ->
                if (jsonObject != null) {
                    val prop = Properties()
                    prop.setProperty("account.type", "com.facebook")
                    prop.setProperty("account.emailOptIn", "0")
                    prop.setProperty("account.identifier", jsonObject.optString("id"))
                    // optString returns an empty string for a missing field, so an account without
                    // a shared email is configured with an empty username.
                    prop.setProperty("account.coordinates.username", jsonObject.optString("email"))
                    prop.setProperty("account.coordinates.accesstoken", AccessToken.getCurrentAccessToken()?.token ?: "")
                    prop.setProperty("kwilt.theme.color", "pink")
                    Lifecycle.getInstance().setConfiguration(prop)

                    // setConfiguration must come first, then Create, Start and Resume in this
                    // order; the Complete event that lists devices follows from these.
                    Lifecycle.getInstance().lifecycleEvent(LifecycleEvent.Create)
                    Lifecycle.getInstance().lifecycleEvent(LifecycleEvent.Start)
                    Lifecycle.getInstance().lifecycleEvent(LifecycleEvent.Resume)
                }
            }

            val parameters = Bundle()
            // Asks the Graph API for only the id, name and email fields; the code reads id and
            // email.
            parameters.putString("fields", "id,name,email")
            request.parameters = parameters
            request.executeAsync()
        } else if (hasKeychainLogin() && KeychainUtils.getFromKeychain(this, "account.type", "INVALID") == "com.google") {
            // If the auto-managed client is already connected, sign-on runs now; otherwise it
            // waits for the onConnected callback, and a suspension does nothing.
            if (mGoogleApiClient!!.isConnected) {
                silentSignOn()
            } else {
                mGoogleApiClient!!.registerConnectionCallbacks(object : GoogleApiClient.ConnectionCallbacks {
                    override fun onConnected(bundle: Bundle?) {
                        this@SelectDestinationActivity.silentSignOn()
                    }

                    override fun onConnectionSuspended(i: Int) {}
                })
            }
        } else {
            showLoading(false)
        }
    }

    /**
     * Requests a server auth code for the client id in resources, two read scopes and the email
     * address. enableAutoManage ties connect and disconnect to this activity's start and stop and
     * reports failures to onConnectionFailed.
     */
    private fun initializeGoogle() {
        val gso = GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode(resources.getString(R.string.id_token))
                .requestScopes(
                        Scope("https://www.googleapis.com/auth/drive.readonly"),
                        Scope("https://picasaweb.google.com/data/")
                )
                .requestEmail().build()

        // Build a GoogleApiClient with access to GoogleSignIn.API and the options above.
        mGoogleApiClient = GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build()
    }

    /**
     * Failures are ignored, so the Google branch of initLifeCycle then never signs in.
     */
    override fun onConnectionFailed(connectionResult: ConnectionResult) {

    }

    /**
     * silentSignIn returns a result at once when a cached sign-in is usable; otherwise the
     * callback delivers it later on the main thread. Both paths end in loginWithGoogle.
     */
    fun silentSignOn() {
        val opr = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient!!)
        if (opr.isDone) {
            val result = opr.get()
            loginWithGoogle(result)
        } else {
            opr.setResultCallback(object : ResultCallback<GoogleSignInResult> {
                override fun onResult(googleSignInResult: GoogleSignInResult) {
                    this@SelectDestinationActivity.loginWithGoogle(googleSignInResult)
                }
            })
        }
    }

    /**
     * Only a successful result configures the Lifecycle, with the server auth code stored as the
     * password; a failed result does nothing, so the overlay stays shown.
     */
    private fun loginWithGoogle(result: GoogleSignInResult) {
        if (result.isSuccess) {
            val acct = result.signInAccount

            Log.d(javaClass.simpleName, acct!!.email)
            Log.d(javaClass.simpleName, "Google server authCode received")
            val prop = Properties()
            prop.setProperty("account.type", "com.google")
            prop.setProperty("account.emailOptIn", "0")
            prop.setProperty("account.identifier", acct.getId())
            prop.setProperty("account.coordinates.username", acct.getEmail())
            prop.setProperty("account.coordinates.password", acct.serverAuthCode)
            prop.setProperty("kwilt.theme.color", "pink")
            Lifecycle.getInstance().setConfiguration(prop)

            Lifecycle.getInstance().lifecycleEvent(LifecycleEvent.Create)
            Lifecycle.getInstance().lifecycleEvent(LifecycleEvent.Start)
            Lifecycle.getInstance().lifecycleEvent(LifecycleEvent.Resume)

        }
    }


    /**
     * Only Complete acts, which the login and lifecycle events started in this activity lead to;
     * it triggers the delayed device listing.
     */
    override fun lifecycleEvent(event: LifecycleEvent?) {
        if (event == LifecycleEvent.Complete) {
            getListMediaSource()
        }
    }

    override fun lifecycleEventCompleted(event: LifecycleEvent) {

    }

    /**
     * Rebuilds the stored login as properties; every key defaults to "INVALID" except emailOptIn,
     * which defaults to "0".
     */
    private fun getKeychainConfiguration(): Properties {
        val prop = Properties()
        val ctx: Context = this
        prop.setProperty("account.type", KeychainUtils.getFromKeychain(ctx, "account.type", "INVALID"))
        prop.setProperty("account.emailOptIn", KeychainUtils.getFromKeychain(ctx, "account.emailOptIn", "0"))
        prop.setProperty("account.identifier", KeychainUtils.getFromKeychain(ctx, "account.identifier", "INVALID"))
        prop.setProperty("account.coordinates.username", KeychainUtils.getFromKeychain(ctx, "account.coordinates.username", "INVALID"))
        prop.setProperty("account.coordinates.password", KeychainUtils.getFromKeychain(ctx, "account.coordinates.password", "INVALID"))
        prop.setProperty("kwilt.theme.color", KeychainUtils.getFromKeychain(ctx, "kwilt.theme.color", "INVALID"))
        prop.setProperty("account.userId", KeychainUtils.getFromKeychain(ctx, "account.userId", "INVALID"))
        prop.setProperty("account.coordinates.accesstoken", KeychainUtils.getFromKeychain(ctx, "account.coordinates.accesstoken", "INVALID"))
        return prop
    }

    /**
     * True only when username, password, type and identifier are all stored; theme, userId and
     * access token are not checked.
     */
    private fun hasKeychainLogin(): Boolean {
        val ctx: Context = this
        return KeychainUtils.getFromKeychain(ctx, "account.coordinates.username", "INVALID") != "INVALID" && KeychainUtils.getFromKeychain(ctx, "account.coordinates.password", "INVALID") != "INVALID" && KeychainUtils.getFromKeychain(ctx, "account.type", "INVALID") != "INVALID" && KeychainUtils.getFromKeychain(ctx, "account.identifier", "INVALID") != "INVALID"
    }

    /**
     * Waits 500 ms on the io scheduler, then calls initData on the main thread; the subscription
     * is not kept, so it cannot be cancelled from here.
     */
    private fun getListMediaSource() {
        Observable.just(true)
                .delay(500, TimeUnit.MILLISECONDS)
                .doOnNext { Timber.d("getListMediaSource():  loading media sources") }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Action1<Boolean> {
                    override fun call(s: Boolean) {
                        this@SelectDestinationActivity.initData()
                    }
                })
    }


    /**
     * Only 100 acts, and newFolder sends 100 when the upload succeeds. The adapter gets the new
     * name, and reloading the current folder lets getShoeboxFolderFiles find the new child and
     * enter it.
     */
    override fun onProgressUpdate(percentage: Int) {
        if (percentage == 100) {
            mAdapter.nameNewfolder = nameNewFolder
            var session = mCurrentShoebox.session
            getShoeboxFolderFiles(session, folderId)
        }
    }

    /**
     * Clearing nameNewFolder stops the next listing from trying to open the folder that failed.
     */
    override fun onError() {
        showLoading(false)
        nameNewFolder = ""
        showMessageDialog(getString(R.string.message_create_folder_error), this)
    }

    override fun onFinish() {

    }

    /**
     * The MIME type comes from the content resolver and may be null; a URI that PathUtils cannot
     * map to a path yields null, which the callers report in a toast.
     */
    private fun uriToIndexItem(uri: Uri) : IndexItem? {
        var type: String? = contentResolver.getType(uri)
        var imagePath = PathUtils.getPathFromUri(this, uri)
        if (imagePath != null) {
            Timber.d("uriToIndexItem():  Resolved %s of type %s to %s", uri, type, imagePath)
            return IndexItem(imagePath, type)
        } else {
            Timber.w("uriToIndexItem():  Resolved %s of type %s to null, returning null.", uri, type)
            return null
        }
    }


    private fun setColorStatusBar() {
        // statusBarColor exists only from API 21, and the system-bar-background flag is needed for
        // the color to be drawn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.color_bg_toolbar)
        }
    }

    private fun initListShoebox() {
        val ctx: Context = this
        val mLayoutManager = LinearLayoutManager(ctx)
        rv_shoeboxes.layoutManager = mLayoutManager
        // No item animator, so clearing and refilling the list on each level change shows no
        // change animations.
        rv_shoeboxes.itemAnimator = null
        rv_shoeboxes.addItemDecoration(DividerItemDecoration(ctx, DividerItemDecoration.VERTICAL))
        initAdapterShoebox()
        rv_shoeboxes.adapter = mAdapter
    }

    /**
     * Row clicks are dispatched by kind: a SHOEBOX row selects that device, resets the retries,
     * refreshes its session and then lists its partitions; a container is entered; a photo or
     * video opens the viewer; any other row disables selection.
     */
    private fun initAdapterShoebox() {
        mAdapter = ShoeboxExplorerAdapter(this)
        mAdapter.setIsSelectDestination(true)
        mAdapter.itemClickListener = object : ShoeboxExplorerAdapter.OnItemClickListener {
            override fun onClick(view: View, pos: Int) {
                val data = mAdapter.getItem(pos)!!
                if (data.type === ShoeboxFileData.Type.SHOEBOX) {
                    showShoeboxesList(false)
                    // Must be assigned before refreshSessionShoebox, whose delayed runnable reads
                    // and updates this shoebox.
                    mCurrentShoebox = data
                    retryTimes = 0
                    refreshSessionShoebox()
                    enableSelectButton(true)
                    destinationShoebox = data.accountHolder
                    nameShoebox = data.name
                    mAdapter.setShoeboxName(data.name)
                } else if (data.isContainer) {
                    accessToFolder(data)
                    enableSelectButton(true)
                } else if (data.isPhotoOrVideo) {
                    openPhotoOrVideo(data)
                    enableSelectButton(true)
                } else {
                    enableSelectButton(false)
                }
            }
        }
        // Menu codes 1 to 5 map to print, slideshow, share file, open with and share link; any
        // other code is ignored.
        mAdapter.contextMenuListener = object : ShoeboxExplorerAdapter.OnContextMenuItemClickListener {
            override fun onClick(action: Int, data: ShoeboxFileData) {
                when (action) {
                    1 -> orderPrint(data)
                    2 -> playItemSlide(data)
                    3 -> shareContentByType(data)
                    4 -> openWith(data)
                    5 -> openUrlWith(data)
                }
            }
        }
    }

    /**
     * Data binding sets the content view here; the synthetic view references used elsewhere
     * resolve against it, so this must run before the list and buttons are set up.
     */
    private fun initBindingView() {
        binding = DataBindingUtil.setContentView(this, R.layout.activity_select_destination)
        binding.vm = viewModel
    }

    /**
     * cancel leaves the screen, while btn_browser_back walks up one level; the done button passes
     * the current destination on to CustomTransferSettingsActivity.
     */
    private fun handlButtonsClick() {
        cancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onBackPressed()
            }
        })
        btn_browser_back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                browserBack()
            }
        })
        btn_done.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The extra keys must match what CustomTransferSettingsActivity reads. With root
                // Photos and subfolder 2020, it receives root_folder "Photos" and path_folder
                // "2020".
                val intent = Intent(this@SelectDestinationActivity, CustomTransferSettingsActivity::class.java)
                intent.putExtra("custom_folder", true)
                intent.putExtra("root_folder", nameRootFolder)
                intent.putExtra("path_folder", pathFolder)
                intent.putExtra("DESTINATION_SHOEBOX", destinationShoebox)
                intent.putExtra("upload_dir", uploadDir)
                intent.putExtra("name_shoebox", nameShoebox)
                intent.putExtra("name_partition", namePartition)
                intent.putExtra("name_partition", namePartition)
                intent.putExtra("is_share_items", isShareItems)
                startActivity(intent)
            }
        })
        iv_add_folder.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                this@SelectDestinationActivity.showDialogAddFolder()
            }
        })
    }

    /**
     * The shared list is cleared first and gets only the tapped item; for a non-media item the
     * list is left empty and no slideshow starts. An unknown media source id is only logged.
     */
    fun playItemSlide(data: ShoeboxFileData) {
        DataManager.clearListImage()
        if (data.isPhotoOrVideo) {
            val clickItem = convertShoeboxFileDataToIndexItem(data)
            DataManager.addImagePrinter(clickItem)
            var mediaSource = RemoteDataSource.getInstance().getMediaSourceById(clickItem.mediaSourceId)
            if (mediaSource == null) {
                Timber.e("playSlideItem():  Unknown media source: %d", clickItem.mediaSourceId)
            } else {
                viewModel.startSlideShow(mediaSource)
            }
        }
    }

    /**
     * Records the state that onResume reapplies; only false acts on the adapter, so enabling
     * leaves its selection mode as it was.
     */
    private fun enableSelectButton(isEnable: Boolean) {
        selectActive = isEnable
        if (!selectActive) {
            mAdapter.setSelectionEnabled(false)
        }
    }

    /**
     * While a share intent is handled, the listener is removed before it is added again, pairing
     * with the removal in onPause.
     */
    override fun onResume() {
        super.onResume()
        if (unsubcriseLifecycleListener) {
            LifecycleEventManager.getInstance().removeListener(this)
            LifecycleEventManager.getInstance().addListener(this)
        }
        enableSelectButton(selectActive)
    }

    /**
     * The dialog cannot be cancelled by back or an outside touch; it closes through Cancel, or
     * through handleNewFolder once the name is free.
     */
    private fun showDialogAddFolder() {
        val ctx: Context = this

        dialogNewFolder = Dialog(ctx)
        dialogNewFolder.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogNewFolder.setCancelable(false)
        dialogNewFolder.setContentView(R.layout.dialog_add_folder)
        val layoutParams = WindowManager.LayoutParams()

        layoutParams.copyFrom(dialogNewFolder.window?.attributes)
        layoutParams.width = convertDpToPixel(300f, ctx).toInt()
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        layoutParams.gravity = Gravity.CENTER

        var window = dialogNewFolder.window
        // Sets the dialog window to 300 dp wide, wrapping its height and centered, and opens the
        // soft keyboard for the name field.
        if (window != null) {
            val layoutParams = WindowManager.LayoutParams()
            layoutParams.copyFrom(window!!.attributes)
            layoutParams.width = convertDpToPixel(300f, ctx).toInt()
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
            layoutParams.gravity = Gravity.CENTER
            window!!.attributes = layoutParams
            window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        }
        val btnCancel = dialogNewFolder.findViewById<View>(R.id.btn_cancel) as Button
        val btnCreate = dialogNewFolder.findViewById<View>(R.id.btn_create) as Button
        val edInputName = dialogNewFolder.findViewById<View>(R.id.ed_name_folder) as EditText
        edInputName.requestFocus()
        btnCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(actionButton: View) {
                this@SelectDestinationActivity.dialogNewFolder.dismiss()
            }
        })
        btnCreate.setOnClickListener(object : View.OnClickListener {
            override fun onClick(actionButton: View) {
                // Only an empty field is rejected here; names made of spaces are passed on.
                if (edInputName.text.toString().length > 0) {
                    this@SelectDestinationActivity.handleNewFolder(edInputName.text.toString())
                }
            }
        })
        dialogNewFolder.show()
    }

    /**
     * Drops one trailing space, so "Trips " becomes "Trips" but "Trips  " becomes "Trips ". It
     * refuses a name that equals any listed item's name, compared case-sensitively, and otherwise
     * creates the folder through the media source whose account holder is destinationShoebox.
     */
    private fun handleNewFolder(nameFolder: String) {
        var isExistItemNamed = false
        if (nameFolder.lastIndexOf(" ") == nameFolder.length - 1) {
            val index = nameFolder.lastIndexOf(" ")
            nameNewFolder = nameFolder.substring(0, index)
        } else {
            nameNewFolder = nameFolder
        }
        // The loop stops at the first equal name, so the else branch only ever keeps the flag
        // false.
        for (item in mAdapter.items) {
            if (item.name == nameNewFolder) {
                isExistItemNamed = true
                break
            } else {
                isExistItemNamed = false
            }
        }

        if (!isExistItemNamed) {
            showLoading(true)

            // The path is relative to the root folder: at the root "Trips" stays "Trips", and
            // inside "2020" it becomes "2020/Trips".
            pathNewFolder = if (pathFolder == "/") nameNewFolder else "$pathFolder/$nameNewFolder"
            var selectedMediaSource: MediaSource? = null
            for (sourceId in RemoteDataSync.getInstance().storageDevice) {
                val mediaSource = RemoteDataSource.getInstance().getMediaSourceById(sourceId)
                // Every storage-device id is expected to resolve to a media source.
                if (mediaSource!!.isShoebox && mediaSource.accountHolder == destinationShoebox) {
                    selectedMediaSource = mediaSource
                    break
                }
            }
            if (selectedMediaSource != null) {
                newFolder(selectedMediaSource.session)
            } else {
                showMessageDialog(getString(R.string.message_create_folder_error), this)
            }
            // The dialog closes whether or not a matching media source was found.
            dialogNewFolder.dismiss()
        } else {
            showMessageDialog(resources.getString(R.string.folder_name_exists), this)
            showLoading(false)
        }
    }

    /**
     * Sorts in place. Two yyyy-MM-dd names are ordered newest first, so "2020-05-01" comes before
     * "2019-12-31"; they come before the other names, which are compared by name, ignoring case.
     */
    private fun sortList(list: List<ShoeboxFileData>) {
        // One parser and pattern serve the whole sort, which runs on the calling thread.
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        // The pattern accepts months 00 to 19 and any two-digit day, and the default lenient
        // parser rolls such values over instead of failing.
        val datePattern = "\\d{4}-[0-1][0-9]-\\d{2}"
        // Collections.sort reorders the passed list itself, so the caller must pass a mutable list
        // such as the ArrayList built in getShoeboxFolderFiles; null names sort as "".
        Collections.sort(list, Comparator<ShoeboxFileData> { first, second ->
            val firstName = first.name ?: ""
            val secondName = second.name ?: ""
            val firstIsDate = firstName.matches(datePattern.toRegex())
            val secondIsDate = secondName.matches(datePattern.toRegex())
            // Date-named folders come first, newest first, then the rest by name; mixing the two
            // rules per pair is not transitive and can make the sort throw
            if (firstIsDate && secondIsDate) {
                sdf.parse(secondName).compareTo(sdf.parse(firstName))
            } else if (firstIsDate != secondIsDate) {
                if (firstIsDate) -1 else 1
            } else {
                firstName.compareTo(secondName, ignoreCase = true)
            }
        })
    }


    /** Hides the overlay and says that no drive was found. */
    private fun showDriveNotFound() {
        showLoading(false)
        AlertDialog.Builder(this)
                .setMessage(R.string.error_drive_not_found)
                .setPositiveButton(R.string.OK, DialogInterface.OnClickListener { dialogInterface, _ -> dialogInterface.dismiss() })
                .setCancelable(true)
                .show()
    }

    /**
     * The on-screen back button only moves up one level, while onBackPressed leaves the activity.
     */
    private fun browserBack() {
        backToParentFolder()
    }

    /**
     * The default back action finishes this activity whatever folder is shown; the reverse slide
     * plays afterwards.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }


    /**
     * Starts UpdateMediaSourceList, then after a fixed 1000 ms copies the session of the media
     * source matching the current shoebox into mCurrentShoebox and lists its partitions. The
     * task's completion is not observed, only the delay.
     */
    private fun refreshSessionShoebox() {
        val task = UpdateMediaSourceList()
        task.execute()
        Handler().postDelayed(object : Runnable {
            override fun run() {
                for (sourceid in RemoteDataSync.getInstance().storageDevice) {
                    // Storage ids are converted with toLong to be compared with the shoebox's
                    // mediaSourceId.
                    if (sourceid != null && sourceid!!.toLong() == mCurrentShoebox.mediaSourceId) {
                        val mediasource = RemoteDataSource.getInstance().getMediaSourceById(sourceid)
                        mCurrentShoebox.session = mediasource!!.session
                    }
                }
                getCurrentShoeboxPartitions()
            }
        }, 1000)
    }

    private fun initData() {
        findExistingShoeboxes()
    }

    /**
     * The throbber's background must be an AnimationDrawable for the cast to work; repeated calls
     * with the same value only set the same state again.
     */
    private fun showLoading(isShow: Boolean) {
        val layoutLoading = findViewById<RelativeLayout>(R.id.loading_overlay)
        layoutLoading.visibility = if (isShow) View.VISIBLE else View.GONE
        val icThrobber = findViewById<ImageView>(R.id.throbber_img)
        val background = icThrobber.background as AnimationDrawable
        if (isShow) {
            background.start()
        } else {
            background.stop()
        }
    }

    private fun newFolder(session: StorageProviderSession) {
        var baseUrl : String
        val scheme = session.scheme
        val port = session.port
        if (scheme.equals("https", ignoreCase = true) && port != null && port == 443) {
            baseUrl = String.format("%s://%s/", session.scheme, session.host)
        } else {
            baseUrl = String.format("%s://%s:%s/", session.scheme, session.host, session.port)
        }
        // The folder is created by uploading a small placeholder file into the new path
        val file = createFileTemp()

        // The request body reports back to this activity's upload callbacks.
        val fileBody = ProgressRequestBody(file, this)
        val mediaFile = MultipartBody.Part.createFormData("file", ".temp", fileBody)
        // At the partition root the upload path is "/" and the name sent is the new folder itself,
        // "Trips". Inside root Photos, creating "May" sends the path "May" with the name "Photos".
        val uploadpath = RequestBody.create(MediaType.parse("text/plain"), if (nameRootFolder.length == 0) "/" else pathNewFolder)
        val customName = RequestBody.create(MediaType.parse("text/plain"), if (nameRootFolder.length == 0) pathNewFolder else nameRootFolder)
        val client = RetrofitHelper.getOkHttpClient(15000.toLong())
        val retrofit = Retrofit.Builder()
                .client(client)
                .baseUrl(baseUrl)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()

        val service = retrofit.create(ShoeboxService::class.java)
        // uploadDir selects the partition, and the refresh token from the session authorizes the
        // call.
        service.uploadMedia(uploadDir, session.refreshToken, mediaFile, uploadpath, customName, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Action1<TransferMediaResponse> {
                    override fun call(response: TransferMediaResponse) {
                        this@SelectDestinationActivity.onProgressUpdate(100)
                    }
                }, object : Action1<Throwable> {
                    override fun call(throwable: Throwable) {
                        this@SelectDestinationActivity.onError()
                    }
                })
        // Cleared right after subscribing; the request bodies built above already hold the path,
        // so the in-flight upload is unaffected.
        pathNewFolder = ""
    }

    /**
     * Writes a one-byte file to the cache directory, marked for deletion on exit; a write failure
     * shows the error dialog, but the file is still returned and uploaded.
     */
    private fun createFileTemp(): File {
        val tempFile : File;
        tempFile = File.createTempFile("temp-", null, cacheDir)
        tempFile.deleteOnExit()
        var output: FileOutputStream? = null
        try {
            output = FileOutputStream(tempFile, true)
            output!!.write(1)
        } catch (e: IOException) {
            showMessageDialog(getString(R.string.message_create_folder_error), this)
        } finally {
            if (output != null) {
                output!!.close()
            }
        }
        return tempFile
    }


    /**
     * The back button is hidden only on the device list, the top level.
     */
    private fun showShoeboxesList(isShow: Boolean) {
        btn_browser_back.visibility = if (isShow) View.GONE else View.VISIBLE
    }

    /**
     * Pushes the level, records its id and loads its children. The first folder below a partition
     * becomes the root and shows the done button, and later folders extend pathFolder. Entering a
     * partition shows the add-folder icon and records its upload dir and name, with done still
     * hidden. A level with a null id is pushed but not loaded.
     */
    private fun accessToFolder(data: ShoeboxFileData) {
        txt_folder_title.text = data.name
        if (data.isFolder) {
            layout_btn_done.visibility = View.VISIBLE
            if (nameRootFolder.length == 0) {
                idRootFolder = data.id
                nameRootFolder = data.name
            } else {
                handlePathFolder(data.name, false)
            }
        } else if (data.type === ShoeboxFileData.Type.PARTITION) {
            txt_folder_title.text = data.name
            iv_add_folder.visibility = View.VISIBLE
            // A missing upload dir or partition name is logged and stored as an empty string.
            uploadDir = if (data.uploadDir == null) { Timber.e("accessToFolder():  folder.uploadDir is null"); "" } else data.uploadDir
            namePartition = if (data.name == null) { Timber.e("accessToFolder():  folder.name is null"); "" } else data.name
        }

        mStackFolders.push(data)
        folderId = if (data.id == null) {Timber.e("accessToFolder():  folder.name is null"); "" } else data.id
        if (data.id != null) {
            val session = mCurrentShoebox.session
            getShoeboxFolderFiles(session, data.id)
        }
    }

    /**
     * Going forward, "/" plus "2020" gives "2020" and "2020" plus "May" gives "2020/May". Going
     * back cuts at the last occurrence of the name: "2020/May" minus "/May" gives "2020", and
     * "2020" minus "2020" gives "", which becomes "/".
     */
    private fun handlePathFolder(name: String, isBack: Boolean) {
        if (isBack) {
            if (pathFolder.contains(name)) {
                var index = pathFolder.lastIndexOf(name)
                pathFolder = pathFolder.substring(0, index)
                if (pathFolder.length == 0) {
                    pathFolder = "/"
                }
            }
        } else {
            if (pathFolder == "/") {
                pathFolder = ""
                pathFolder += name
            } else {
                pathFolder += "/" + name
            }
        }
    }

    /**
     * With more than one level, the current one is popped and its parent reloaded: leaving the
     * root folder resets the root and path and hides done, and leaving a subfolder trims its name
     * off pathFolder. With one level the partition is popped and the partitions are listed again;
     * with none the device list is rebuilt.
     */
    private fun backToParentFolder() {
        if (mStackFolders.size > 1) {
            if (idRootFolder == mStackFolders.first.id) {
                idRootFolder = ""
                nameRootFolder = ""
                pathFolder = "/"
                layout_btn_done.visibility = View.GONE
            } else {
                var folderName: String
                if (pathFolder.contains("/")) {
                    // When the path has several parts, the leaf is cut together with its
                    // separator, so top "May" with path "2020/May" leaves "2020".
                    folderName = "/" + mStackFolders.first.name
                } else {
                    folderName = mStackFolders.first.name
                }
                handlePathFolder(folderName, true)
            }

            mStackFolders.pop()
            val back = mStackFolders.first
            txt_folder_title.text = back.name
            folderId = back.id
            getShoeboxFolderFiles(mCurrentShoebox.session, back.id)
        } else {
            if (mStackFolders.size == 1) {
                mStackFolders.pop()
                iv_add_folder.visibility = View.GONE
                getCurrentShoeboxPartitions()
            } else {
                findExistingShoeboxes()
            }
        }
    }

    /**
     * Rebuilds the top level from the storage devices of the current session, keeping only shoebox
     * sources; every id is expected to resolve. lastSource tracks any resolved source, so the
     * toast appears only when there are no storage devices at all, and devices without a shoebox
     * give an empty list without a toast.
     */
    private fun findExistingShoeboxes() {
        mAdapter.clear()
        mStackFolders.clear()
        showShoeboxesList(true)
        showLoading(true)
        txt_folder_title.text = resources.getString(R.string.devices)
        var lastSource: MediaSource? = null
        //go through all storage devices of the current session and add the shoeboxes among them
        for (id in RemoteDataSync.getInstance().storageDevice) {
            lastSource = RemoteDataSource.getInstance().getMediaSourceById(id)
            if (lastSource!!.isShoebox) {
                val data = ShoeboxFileData()
                data.mediaSourceId = lastSource!!.getId()
                data.name = lastSource!!.getFriendlyName()
                data.type = ShoeboxFileData.Type.SHOEBOX
                data.accountHolder = lastSource!!.getAccountHolder()
                data.session = lastSource!!.getSession()
                data.state = lastSource!!.getState()
                mAdapter.addItem(data)
            }
        }
        showLoading(false)
        if (lastSource == null) {
            Toast.makeText(this, R.string.havent_add_shoebox, Toast.LENGTH_SHORT).show()
        }
        // After the first listing the share-time listener is removed and the flag cleared, so
        // later resumes and pauses no longer touch it.
        if (unsubcriseLifecycleListener) {
            LifecycleEventManager.getInstance().removeListener(this)
            unsubcriseLifecycleListener = false
        }
    }

    private fun getCurrentShoeboxPartitions() {
        // The state is the one copied when the device list was built; an offline shoebox only
        // shows a dialog, and the back button is hidden.
        if (mCurrentShoebox.state === MediaSourceState.Offline) {
            btn_browser_back.visibility = View.GONE
            AlertDialog.Builder(this)
                    .setMessage(getString(R.string.shoebox_is_offline))
                    .setPositiveButton(getString(R.string.OK), null)
                    .setCancelable(true)
                    .show()
        } else {
            val loading = findViewById<RelativeLayout>(R.id.loading_overlay)
            if (loading.visibility != View.VISIBLE) {
                showLoading(true)
            }
            val service = ShoeboxExplorerService()
            service.getShoeboxPartitions(mCurrentShoebox.session)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Action1<ShoeboxExplorerResponse> {
                        @SuppressLint("CheckResult")
                        override fun call(response: ShoeboxExplorerResponse) {
                            try {
                                if (response.data.children != null && response.data.children.size > 0) {
                                    this@SelectDestinationActivity.getFriendlyNames(response.data.children)
                                } else {
                                    this@SelectDestinationActivity.showDriveNotFound()
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                                this@SelectDestinationActivity.showDriveNotFound()
                            }
                        }
                    }, object : Action1<Throwable> {
                        override fun call(throwable: Throwable) {
                            // Each failure refreshes the session and tries again after its
                            // one-second delay: retryTimes goes 0, 1, 2, 3, and the fourth failure
                            // only hides the overlay.
                            if (this@SelectDestinationActivity.retryTimes < this@SelectDestinationActivity.MAX_RETRY_TIMES) {
                                this@SelectDestinationActivity.retryTimes = this@SelectDestinationActivity.retryTimes + 1
                                this@SelectDestinationActivity.refreshSessionShoebox()
                            } else {
                                this@SelectDestinationActivity.showLoading(false)
                            }
                        }
                    }, Action0 { })
        }
    }

    @SuppressLint("CheckResult")
    private fun getFriendlyNames(dataIn: ArrayList<ShoeboxFileData>) {
        val service = TransferMediaService()
        service.getListDriveShoebox(mCurrentShoebox.session)
                .doOnNext(object : Action1<ShoeboxGetResponse> {
                    override fun call(shoeboxGetResponse: ShoeboxGetResponse) {
                        PartitionsHolder.getInstance().updateCache(this@SelectDestinationActivity.mCurrentShoebox.mediaSourceId, shoeboxGetResponse)
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Action1<ShoeboxGetResponse> {
                    override fun call(response: ShoeboxGetResponse) {
                        var fileName: String?
                        val data = java.util.ArrayList<ShoeboxFileData>()
                        if (response.isSuccess) {
                            var usagePercent: Float
                            for (folder in dataIn) {
                                if (!(folder.type === ShoeboxFileData.Type.IMAGE || folder.type === ShoeboxFileData.Type.VIDEO || folder.type === ShoeboxFileData.Type.DOCUMENT || folder.type === ShoeboxFileData.Type.AUDIO)) {
                                    data.add(folder)
                                    // fileName is reset per child but not per device, so once one
                                    // device supplies a name, later devices change it only through
                                    // a matching partition.
                                    fileName = null
                                    for (device in response.data) {
                                        for (p in device.partitions) {
                                            if (p.customUploadDir.contains(folder.name)) {
                                                // Usage is the used share of the partition: 100 GB
                                                // total with 25 GB free gives 0.75.
                                                usagePercent = (p.bytesTotal - p.bytesFree).toFloat() / p.bytesTotal
                                                fileName = p.fileSystemLabel
                                                if (fileName == null || fileName.length == 0) {
                                                    fileName = p.paritionLabel
                                                }
                                                folder.usagePercent = usagePercent
                                                folder.uploadDir = p.customUploadDir
                                            }
                                        }
                                        if (fileName == null || fileName.length == 0) {
                                            fileName = device.vendor
                                        }
                                        if (fileName == null || fileName.length == 0) {
                                            fileName = device.product
                                        }
                                    }
                                    folder.name = fileName.toString()
                                }
                            }
                        }
                        txt_folder_title.text = this@SelectDestinationActivity.mCurrentShoebox.name
                        this@SelectDestinationActivity.mAdapter.clear()
                        this@SelectDestinationActivity.mAdapter.setItems(data, this@SelectDestinationActivity.mCurrentShoebox)
                        this@SelectDestinationActivity.showLoading(false)
                    }
                }, object : Action1<Throwable> {
                    override fun call(throwable: Throwable) {
                        this@SelectDestinationActivity.showLoading(false)
                    }
                })
    }

    /**
     * Clears the list and loads the folder's children, keeping only partitions, shoeboxes and
     * folders, so files never appear in this picker. Exceptions while building the list are
     * printed and the overlay is hidden in every case.
     */
    private fun getShoeboxFolderFiles(session: StorageProviderSession, folderId: String?) {
        mAdapter.clear()
        showLoading(true)

        val service = ShoeboxExplorerService()
        service.getShoeboxFolderFiles(folderId, session)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Action1<ShoeboxExplorerResponse> {
                    override fun call(response: ShoeboxExplorerResponse) {
                        try {
                            val data = java.util.ArrayList<ShoeboxFileData>()
                            var newFolder: ShoeboxFileData? = null
                            if (response.data != null) {
                                for (item in response.data!!.children!!) {
                                    // A child matching the folder just created is entered at once,
                                    // and the name is cleared first so that listing does not loop
                                    // on it again.
                                    if (item.name == this@SelectDestinationActivity.nameNewFolder) {
                                        newFolder = item
                                        break;
                                    }
                                    if (item.type === ShoeboxFileData.Type.PARTITION || item.type === ShoeboxFileData.Type.SHOEBOX || item.type === ShoeboxFileData.Type.FOLDER) {
                                        data.add(item)
                                    }
                                }
                            }
                            if (newFolder != null) {
                                this@SelectDestinationActivity.nameNewFolder = ""
                                this@SelectDestinationActivity.accessToFolder(newFolder)
                            } else {
                                this@SelectDestinationActivity.sortList(data)
                                this@SelectDestinationActivity.mAdapter.setItems(data, mCurrentShoebox)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        showLoading(false)
                    }
                }, object : Action1<Throwable> {
                    override fun call(throwable: Throwable) {
                        showLoading(false)
                    }
                })
    }

    /**
     * Downloads the file through the current session and offers it to a chooser; the FileProvider
     * authority is the package name plus ".share", which must match the provider declared for the
     * app.
     */
    private fun shareContentByType(data: ShoeboxFileData) {
        showLoading(true)
        println("line no-- 396")
        val service = ShoeboxExplorerService()
        service.getShoeboxFileSource(this, data, mCurrentShoebox.session)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Action1<File> {
                    override fun call(file: File) {
                        val shareIntent = Intent(Intent.ACTION_SEND)
                        val contentUri = FileProvider.getUriForFile(this@SelectDestinationActivity, packageName + ".share", file)
                        shareIntent.type = "*/*"
                        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri)
                        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_chooser_title)))
                        showLoading(false)
                    }
                }, object : Action1<Throwable> {
                    override fun call(throwable: Throwable) {
                        showLoading(false)
                    }
                }, Action0 { })
    }


    /**
     * Downloads the file and starts the print shopping flow with its local path as the only asset.
     */
    private fun orderPrint(data: ShoeboxFileData) {
        showLoading(true)
        println("line no-- 417")
        val service = ShoeboxExplorerService()
        service.getShoeboxFileSource(this, data, mCurrentShoebox.session)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Action1<File> {
                    override fun call(file: File) {

                        var assetUris = ArrayList<Asset>()
                        var filePath = file!!.getAbsolutePath()
                        var uri = filePath.replace("file:/", "")
                        assetUris.add(Asset(uri))

                        fullJourney(assetUris)
                        showLoading(false)
                    }
                }, object : Action1<Throwable> {
                    override fun call(throwable: Throwable) {
                        showLoading(false)
                    }
                }, Action0 { })
    }


    private fun openWith(data: ShoeboxFileData) {
        showLoading(true)
        println("line no-- 436")
        val service = ShoeboxExplorerService()
        service.getShoeboxFileSource(this, data, mCurrentShoebox.session)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Action1<File> {
                    override fun call(file: File) {
                        val shareIntent = Intent(Intent.ACTION_VIEW)
                        val contentUri = FileProvider.getUriForFile(this@SelectDestinationActivity, packageName + ".share", file)
                        val array = file.name.split(Pattern.quote(".").toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        val extension = array.get(array.size - 1)
                        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                        shareIntent.setDataAndType(contentUri, if (mimeType != null) mimeType else "*/*")
                        shareIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                        startActivity(shareIntent)
                        showLoading(false)
                    }
                }, object : Action1<Throwable> {
                    override fun call(throwable: Throwable) {
                        showLoading(false)
                    }
                }, Action0 { })
    }

    /**
     * Shares the file's link as text rather than the file; a missing sourceUrl is built from the
     * session, and when that is still null nothing happens.
     */
    private fun openUrlWith(data: ShoeboxFileData) {
        val loIntent = Intent(Intent.ACTION_SEND)
        var localText = data.sourceUrl
        if (localText == null) {
            localText = data.buildSourceURL(mCurrentShoebox.session)
        }
        if (localText == null) {
            return
        }
        val uri = Uri.parse(localText)
        if (uri != null) {
            loIntent.putExtra(Intent.EXTRA_TEXT, localText)
            loIntent.type = "text/plain"
            startActivity(Intent.createChooser(loIntent, resources.getText(R.string.openurl)))
        }
    }

    /**
     * The viewer gets only the photos and videos of the current list, in list order, together with
     * the tapped item's index among them.
     */
    private fun openPhotoOrVideo(data: ShoeboxFileData) {
        val indexList = java.util.ArrayList<IndexItem>()
        val files = mAdapter.items

        val clickPosition = convertShoeboxListToIndexList(files, indexList, data)
        SingleImageActivity.startActivity(this, data.name, false, clickPosition, indexList, 1234, 0, null, true, false)
    }

    /**
     * Items are keyed by the hash of their string id. For a list of a folder, a.jpg and b.mp4,
     * tapping b.mp4 gives position 1, because the folder is skipped; if two ids hash alike, the
     * later position wins.
     */
    private fun convertShoeboxListToIndexList(inList: List<ShoeboxFileData>, outList: MutableList<IndexItem>, selectedItem: ShoeboxFileData): Int {
        var clickPosition: Int
        var pos = 0
        var clickItemId = selectedItem.id.hashCode().toLong()
        val idMap = LongSparseArray<Int>()
        for (file in inList) {
            if (file.isPhotoOrVideo) {
                val item = convertShoeboxFileDataToIndexItem(file)
                outList.add(item)
                idMap.put(item.id, pos++)
            }
        }
        clickPosition = idMap.get(clickItemId)
        return clickPosition
    }

    /**
     * Opens the print SDK in its live environment with the key held in resources.
     */
    private fun configureSDK(): KiteSDK? {
        return KiteSDK.getInstance(this, getString(R.string.id_printer), KiteSDK.DefaultEnvironment.LIVE)
    }

    private fun fullJourney(assetList: ArrayList<Asset>) {
        // With a null SDK the safe calls skip the customiser and the shopping flow.
        configureSDK()?.setCustomiser(MySDKCustomiser::class.java)?.startShopping(this@SelectDestinationActivity, assetList)

    }

    /**
     * The thumbnail comes from the adapter map under the hashed id. file.sourceUrl, built from the
     * session when missing, is set last, so it overrides the URL derived from the thumbnail.
     * Containers get "text/directory"; files without a MIME type get one from their type, and
     * unknown types get "application/octet-stream".
     */
    private fun convertShoeboxFileDataToIndexItem(file: ShoeboxFileData): IndexItem {
        var item = IndexItem()
        item.setRaw(true)
        item.setRawId(file.id)
        item.setIdShoeboxFile(file.id)
        item.setTitle(file.name)
        item.setId(file.id.hashCode().toLong())
        item.setThumbnailUrl(mAdapter.thumbnailUrls.get(file.id.hashCode().toLong()))
        if (item.getThumbnailUrl() != null) {
            item.setSourceUrl(item.getThumbnailUrl().replace("/webview", "/src"))
        }
        if (file.sourceUrl == null) {
            file.buildSourceURL(mCurrentShoebox.session)
        }
        item.setSourceUrl(file.sourceUrl)
        if (item.getThumbnailUrl() == null)
            item.setThumbnailUrl("file:///android_asset/video_icon.png")

        if (file.isContainer)
            item.setMimeType("text/directory")
        else if (TextUtils.isEmpty(file.mimeType)) {
            if (file.type != null) {
                when (file.type) {
                    ShoeboxFileData.Type.IMAGE -> item.setMimeType("image/jpeg")
                    ShoeboxFileData.Type.VIDEO -> item.setMimeType("video/quicktime")
                    ShoeboxFileData.Type.AUDIO -> item.setMimeType("audio/mp3")
                    else -> item.setMimeType("application/octet-stream")
                }
            } else {
                item.setMimeType("application/octet-stream")
            }
        } else {
            item.setMimeType(file.mimeType)
        }
        item.setMediaSourceId(mCurrentShoebox.mediaSourceId)
        item.setCollectionId(-1)

        return item
    }

    /**
     * Paired with onResume: while a share intent is handled, the listener is only registered while
     * the activity is in the foreground.
     */
    override fun onPause() {
        if (unsubcriseLifecycleListener) {
            LifecycleEventManager.getInstance().removeListener(this)
        }
        super.onPause()
    }
}
