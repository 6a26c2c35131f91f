/*
 * Base activity that hosts a settings drawer, restores a logged-out session and returns shared
 * images to whoever launched it. onCreate builds the drawer adapter and listeners, makes sure the
 * shared Lifecycle exists, and marks sharing mode from the launching intent's action. If the
 * session is logged out, it tries, in order, keychain credentials, a Facebook access token and a
 * silent Google sign-in; each ends in a login through LifecycleEventManager or Lifecycle. Colours
 * are reapplied on every resume and on each debounced colour-scheme change, and completed Login or
 * Logout events refresh the drawer items. Picking an image opens a bottom sheet; the chosen
 * version is saved off the main thread, and the activity then finishes with a share intent as its
 * result.
 */
package com.ixtevio.ui.main.base

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.app.ShareCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.exifinterface.media.ExifInterface
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.facebook.AccessToken
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.navigation.NavigationView
import com.ixtevio.kwiltkit.Helper.KeychainUtils
import com.ixtevio.kwiltkit.Helper.BannerConfigs
import com.ixtevio.kwiltkit.Helper.Helper
import com.ixtevio.kwiltkit.config.Preferences
import com.ixtevio.kwiltkit.index.IndexItem
import com.ixtevio.kwiltkit.lifecycle.Lifecycle
import com.ixtevio.kwiltkit.lifecycle.LifecycleEvent
import com.ixtevio.kwiltkit.lifecycle.LifecycleEventManager
import com.ixtevio.kwiltkit.lifecycle.LifecycleListener
import com.ixtevio.kwiltkit.session.SessionManager
import com.ixtevio.kwiltkit.util.BooleanPreference
import com.ixtevio.kwiltkit.views.ShareOperation
import com.ixtevio.kwiltkit.views.styles.ColorSchemeEvent
import com.ixtevio.kwiltkit.views.styles.ColorSchemeListener
import com.ixtevio.kwiltkit.views.styles.ColorSchemeManager
import com.ixtevio.sample.R
import com.ixtevio.ui.login.LoginActivity
import com.ixtevio.ui.main.MainActivity
import com.ixtevio.ui.main.sub_group.SubGroupActivity
import com.ixtevio.ui.main.sub_group.SubGroupNewActivity
import com.ixtevio.ui.main.sub_group.SubGroupTransferActivity
import com.ixtevio.ui.main_menu.Activity.AccountActivity
import com.ixtevio.ui.main_menu.Activity.AppearanceActivity
import com.ixtevio.ui.main_menu.Activity.GetTheDesktopAppActivity
import com.ixtevio.ui.main_menu.Activity.HelpActivity
import com.ixtevio.ui.main_menu.Activity.PhotoStreamFilterActivity
import com.ixtevio.ui.main_menu.Activity.ShareTheLoveActivity
import com.ixtevio.ui.main_menu.Activity.ShoeboxActivity
import com.ixtevio.ui.main_menu.Activity.Shoeboxes.ShoeboxExplorerActivity
import com.ixtevio.ui.main_menu.Activity.TutorialActivity
import com.ixtevio.ui.main_menu.transferpreferences.TransferSettingsActivity
import com.ixtevio.ui.setup_new_device.SetupNewDeviceActivity

import java.io.File
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException
import java.util.Date
import java.util.Properties
import java.util.concurrent.TimeUnit

import org.json.JSONObject

import rx.Emitter
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers

import timber.log.Timber

/**
 * This abstract class implements Lifecycle's LifecycleListener.  Classes that extend
 * this may declare themselves as a lifecycle listener and will be able to handle all
 * Lifecyle Events.
 *
 */
abstract class BaseSettingsDrawerActivity : AppCompatActivity(), LifecycleListener, ColorSchemeListener {
    /**
     * Built in initializeGoogle during onCreate. silentSignOn dereferences it with !!, so it must
     * not be called before onCreate has run.
     */
    private var mGoogleSigninClient: GoogleSignInClient? = null
    /**
     * Created in setupNavigationItemListener. updateNavigationMenu dereferences it with !!, so
     * that setup must run before any menu refresh.
     */
    private var drawerAdapter: SettingsDrawerAdapter? = null
    /**
     * True between onResume and onPause.
     */
    private var isActive = false
    /**
     * Kept so onDestroy can release the colour-scheme subscription made at the end of onCreate. It
     * stays null when ColorSchemeManager.updateColorSubject is null.
     */
    private var updateColorSubscription: Subscription? = null

    /**
     * Looked up in onCreateOptionsMenu and hidden there; both are null until the menu is inflated.
     * They are public so subclasses can make them visible.
     */
    var menuItemNavigation: MenuItem? = null
    var menuItemSearch: MenuItem? = null

    companion object {
        /**
         * onActivityResult forwards a RESULT_OK result for this request code to this activity's
         * own caller and finishes.
         */
        const val REQUEST_CODE_GET_CONTENT = 100
        //Google
        const val SERVER_ID =
            "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com"
        /**
         * Requested as a Google sign-in scope in initializeGoogle.
         */
        const val SCOPE_DRIVE_READ_ONLY =
            "https://www.googleapis.com/auth/drive.readonly"
        const val SCOPE_GOOGLE_PHOTOS = "https://picasaweb.google.com/data/"

        /**
         * This is a utility method to copy Exif Data from one file image to another
         * file image file.
         *
         * @param oldExif the exif the existing image file.
         * @param newPath the path of the new image file.
         */
        @Throws(IOException::class)
        fun copyExif(oldExif: ExifInterface, newPath: String) {
            // Only these tag names are copied; any other tags already in the new file are left as
            // they are.
            val attributes = arrayOf(
                "FNumber",
                "DateTime",
                "ExposureTime",
                "Flash",
                "FocalLength",
                "GPSAltitude",
                "GPSAltitudeRef",
                "GPSDateStamp",
                "GPSLatitude",
                "GPSLatitudeRef",
                "GPSLongitude",
                "GPSLongitudeRef",
                "GPSProcessingMethod",
                "GPSTimeStamp",
                "ImageLength",
                "ImageWidth",
                "ISOSpeedRatings",
                "Make",
                "Model",
                "Orientation",
                "WhiteBalance"
            )

            // Reads the target file's existing EXIF. If the file cannot be read, the IOException
            // reaches the caller, as declared by @Throws.
            val newExif = ExifInterface(newPath)

            for (attribute in attributes) {
                val value = oldExif.getAttribute(attribute)
                // A tag missing from the source returns null and is skipped, so the target keeps
                // its own value for that tag.
                if (value != null) newExif.setAttribute(attribute, value)
            }

            // Nothing is written to the new file until this call; setAttribute only changes the
            // in-memory copy.
            newExif.saveAttributes()
        }
    }

    /**
     * Only checks that a current Facebook access token is present.
     */
    private fun isFacebookLogin(): Boolean {
        return AccessToken.getCurrentAccessToken() != null
    }

    /**
     * Gathers the account keys used for a background login from the keychain. A missing entry
     * becomes "INVALID", except the e-mail opt-in, which falls back to "0".
     */
    private fun getKeychainConfiguration(): Properties {
        val properties = Properties()
        properties.setProperty(
            "account.type", KeychainUtils.getFromKeychain(
                this, "account.type",
                "INVALID"
            )
        )
        properties.setProperty(
            "account.emailOptIn", KeychainUtils.getFromKeychain(
                this,
                "account.emailOptIn", "0"
            )
        )
        properties.setProperty(
            "account.identifier", KeychainUtils.getFromKeychain(
                this,
                "account.identifier",
                "INVALID"
            )
        )
        properties.setProperty(
            "account.coordinates.username", KeychainUtils.getFromKeychain(
                this,
                "account.coordinates.username", "INVALID"
            )
        )
        properties.setProperty(
            "account.coordinates.password", KeychainUtils.getFromKeychain(
                this,
                "account.coordinates.password", "INVALID"
            )
        )
        properties.setProperty(
            "kwilt.theme.color", KeychainUtils.getFromKeychain(
                this,
                "kwilt.theme.color", "INVALID"
            )
        )
        properties.setProperty(
            "account.userId", KeychainUtils.getFromKeychain(
                this,
                "account.userId",
                "INVALID"
            )
        )
        properties.setProperty(
            "account.coordinates.accesstoken", KeychainUtils.getFromKeychain(
                this,
                "account.coordinates.accesstoken",
                "INVALID"
            )
        )

        return properties
    }

    /**
     * Sets up the drawer and Google client first, then the lifecycle and sharing flags, then
     * session restoration, the tutorial and the colour subscription.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // setupNavigationItemListener casts drawer_layout without a null check, so the layout that
        // contains it must already be in place when this runs.
        setupNavigationItemListener()
        // The client must exist before the silent Google sign-in branch below can use it.
        initializeGoogle()

        // Create the lifecycle if it does not exist yet.
        try {
            // Any exception thrown here is taken to mean that no instance exists yet. The catch
            // block creates one and fires Initialize exactly once.
            Lifecycle.getInstance()
        } catch (e: Exception) {
            Lifecycle.createInstance(applicationContext).lifecycleEvent(LifecycleEvent.Initialize)
        }

        // Registers this activity as the host messenger of the event manager.
        LifecycleEventManager.getInstance().setHostMessenger(this)

        val intent = intent
        val action = intent.action
        // A PICK intent sets both the messenger-return and sharing flags, and GET_CONTENT sets
        // sharing only. Any other action, including a null one, changes neither flag.
        when {
            "android.intent.action.PICK" == action -> {
                LifecycleEventManager.getInstance().setMessengerReturn(true)
                LifecycleEventManager.getInstance().setSharing(true)
            }
            "android.intent.action.GET_CONTENT" == action -> {
                LifecycleEventManager.getInstance().setSharing(true)
            }
        }
        // When logged out, restore the session from the keychain, from Facebook
        // or, for Google accounts, with a silent Google sign-in.
        val sessionManager = SessionManager.getInstance()
        // Branch order matters. Keychain credentials for a non-Google account win first; then a
        // Facebook token; then a keychain Google account. If none of these match, the session
        // stays logged out.
        if (sessionManager.isLoggedOut) {
            if (hasKeychainLogin() && KeychainUtils.getFromKeychain(
                    this,
                    "account.type",
                    "INVALID"
                ) != "com.google"
            ) {
                // Log in in the background with the credentials stored in the keychain.
                val properties = getKeychainConfiguration()

                // The keychain values go straight into a background login; no provider call is
                // made.
                LifecycleEventManager.getInstance().doBackgroundLogin(properties)
            } else if (isFacebookLogin()) {
                val request = GraphRequest.newMeRequest(
                    AccessToken.getCurrentAccessToken(),
                    object : GraphRequest.GraphJSONObjectCallback {
                        // The token is read when the callback object is built, before the request
                        // runs, and is then used as the password.
                        private val accessToken: String =
                            AccessToken.getCurrentAccessToken().token

                        override fun onCompleted(me: JSONObject, response: GraphResponse) {
                            // On a request error nothing is stored and the session stays logged
                            // out.
                            if (response.error != null) {
                                println("facebook login get result failed")
                            } else {
                                val email = me.optString("email")
                                val id = me.optString("id")

                                val properties = Properties()
                                properties.setProperty(
                                    "account.type",
                                    "com.facebook"
                                )
                                properties.setProperty(
                                    "account.emailOptIn",
                                    "0"
                                )
                                properties.setProperty("account.identifier", id)
                                properties.setProperty(
                                    "account.coordinates.username",
                                    email
                                )
                                properties.setProperty(
                                    "account.coordinates.password",
                                    accessToken
                                )
                                // Facebook logins always start with the pink theme.
                                properties.setProperty("kwilt.theme.color", "pink")

                                LifecycleEventManager.getInstance().doBackgroundLogin(properties)
                            }
                        }
                    })

                // Request the id, name and email fields.
                val parameters = Bundle()
                parameters.putString("fields", "id,name,email")
                request.parameters = parameters
                // The request runs asynchronously, so the menu refresh below happens before the
                // login completes. The completed Login event later refreshes the menu again
                // through lifecycleEventCompleted.
                request.executeAsync()
            } else if (hasKeychainLogin() && KeychainUtils.getFromKeychain(
                    this,
                    "account.type",
                    "INVALID"
                ) == "com.google"
            ) {
                silentSignOn()
            }
            updateNavigationMenu()
        }
        // Runs whatever the login state is, so the drawer items always match the session when the
        // activity is created.
        updateNavigationMenu()

        if (intent.hasExtra("displayTutorial") && Preferences.getInstance()
                .isTutorial("kwilt.tutorial")
        ) {
            // The tutorial flag is cleared before the tutorial starts, so an intent carrying
            // displayTutorial shows the tutorial only once.
            Preferences.getInstance().setTutorial("kwilt.tutorial", false)
            startActivity(Intent(this, TutorialActivity::class.java))
        }

        // Refresh the colours whenever the colour scheme changes.
        updateColorSubscription = ColorSchemeManager.updateColorSubject
            ?.onBackpressureLatest()
            ?.debounce(100, TimeUnit.MILLISECONDS)
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(Action1 { updateColorScheme() })
    }

    /**
     * The colour subscription drops all but the newest update under backpressure and debounces for
     * 100 ms, so a burst of scheme changes calls updateColorScheme once. Unsubscribing here stops
     * those calls from reaching a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (updateColorSubscription != null) {
            if (!updateColorSubscription!!.isUnsubscribed) {
                updateColorSubscription!!.unsubscribe()
            }
        }
    }

    private fun initializeGoogle() {
        // Asks for a server auth code for the id_token string resource, two read-only scopes and
        // the e-mail address. loginWithGoogle later uses the auth code as the password.
        val gso = GoogleSignInOptions
            .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestServerAuthCode(resources.getString(R.string.id_token))
            .requestScopes(
                Scope(SCOPE_DRIVE_READ_ONLY),
                Scope("https://www.googleapis.com/auth/photoslibrary.readonly")
            )
            .requestEmail()
            .build()
        mGoogleSigninClient = GoogleSignIn.getClient(this, gso)
    }

    /**
     * silentSignIn may return a task that has already completed from cached credentials, or one
     * that finishes later. Both paths end in loginWithGoogle.
     */
    fun silentSignOn() {
        // Silent login with Google.
        val pendingResult = mGoogleSigninClient!!.silentSignIn()
        if (pendingResult.isComplete) {
            loginWithGoogle(pendingResult)
        } else {
            pendingResult.addOnCompleteListener { task ->
                loginWithGoogle(
                    task
                )
            }
        }
    }

    /**
     * Turns a finished Google sign-in task into a login. A null task or a null account returns
     * without logging in.
     */
    fun loginWithGoogle(completedTask: Task<GoogleSignInAccount>?) {
        Timber.d("handleSignInResult:  Called.  Task: %s", completedTask)

        if (completedTask == null) {
            Timber.e("loginWithGoogle():  completedTask is null")
            return
        }

        try {
            // getResult throws ApiException when the sign-in failed, which sends control to the
            // catch block below.
            val account = completedTask.getResult(ApiException::class.java)
            if (account == null) {
                Timber.e("loginWithGoogle():  Account is null")
                return
            }
            Log.d(javaClass.simpleName, account.email)
            Log.d(javaClass.simpleName, "Google server authCode received")

            // Uses the same keys as the keychain and Facebook paths. The server auth code stands
            // in the password slot, and the theme is fixed to pink.
            val properties = Properties()
            properties.setProperty(
                "account.type",
                "com.google"
            )
            properties.setProperty("account.emailOptIn", "0")
            properties.setProperty("account.identifier", account.id)
            properties.setProperty("account.coordinates.username", account.email)
            properties.setProperty("account.coordinates.password", account.serverAuthCode)
            properties.setProperty("kwilt.theme.color", "pink")

            // Unlike the other two paths, which call doBackgroundLogin, this sets the
            // configuration directly and then fires Create, Start and Resume in that order.
            val lifecycle = Lifecycle.getInstance()
            lifecycle.setConfiguration(properties)
            Lifecycle.getInstance()
                .lifecycleEvent(LifecycleEvent.Create)
            Lifecycle.getInstance().lifecycleEvent(LifecycleEvent.Start)
            Lifecycle.getInstance().lifecycleEvent(LifecycleEvent.Resume)
        } catch (e: ApiException) {
            Timber.w(e, "signInResult:  Failed.  Code: %s", e.statusCode)
            // A cancelled sign-in stays silent. Any other failure shows a toast naming the status
            // code.
            if (e.statusCode != GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                val errorString = GoogleSignInStatusCodes.getStatusCodeString(e.statusCode)
                Toast.makeText(
                    this,
                    String.format(getString(R.string.google_login_error_occurred), errorString),
                    Toast.LENGTH_LONG
                ).show()
            }
        }

    }

    private fun browseMyShoebox() {
        startActivity(Intent(this, ShoeboxExplorerActivity::class.java))
    }

    private fun setupNavigationItemListener() {

        // The adapter reports the clicked item's drawable resource id, which serves as the item's
        // key. Most ids map to an activity intent, and a few run an action directly.
        drawerAdapter = SettingsDrawerAdapter(object : SettingsDrawerAdapter.DrawerItemClickListener {
            override fun onDrawerItemClick(drawableResId: Int) {
                var intent: Intent? = null
                when (drawableResId) {
                    R.drawable.account -> intent = Intent(this@BaseSettingsDrawerActivity, AccountActivity::class.java)
                    R.drawable.appearance -> intent = Intent(this@BaseSettingsDrawerActivity, AppearanceActivity::class.java)
                    R.drawable.help -> intent = Intent(this@BaseSettingsDrawerActivity, HelpActivity::class.java)
                    R.drawable.ic_computer_white_24dp -> intent = Intent(this@BaseSettingsDrawerActivity, GetTheDesktopAppActivity::class.java)
                    R.drawable.ic_copy_preferences -> intent = Intent(this@BaseSettingsDrawerActivity, TransferSettingsActivity::class.java)
                    R.drawable.ic_icon_shoebox -> intent = Intent(this@BaseSettingsDrawerActivity, ShoeboxActivity::class.java)
                    R.drawable.ic_kwilt_device -> intent = Intent(this@BaseSettingsDrawerActivity, SetupNewDeviceActivity::class.java)
                    // These two entries start their own activity, so intent stays null and nothing
                    // is launched below.
                    R.drawable.ic_search_white -> browseMyShoebox()
                    R.drawable.ic_share_the_like -> rateThisApp()
                    R.drawable.login -> {
                        intent = Intent(this@BaseSettingsDrawerActivity, LoginActivity::class.java)
                        // NEW_TASK together with CLEAR_TASK clears the current task, so the login
                        // screen becomes the only activity in the new task.
                        intent!!.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        if (this@BaseSettingsDrawerActivity is MainActivity) {
                            this@BaseSettingsDrawerActivity.clearSearch()
                        }
                    }
                    R.drawable.logout -> {
                        // The banner configuration is reset at once, but logOut runs only if the
                        // user confirms the dialog.
                        BannerConfigs.resetX(this@BaseSettingsDrawerActivity)
                        showMessageDialog(resources.getString(R.string.show_log_out))
                    }
                    R.drawable.photo_stream -> intent = Intent(this@BaseSettingsDrawerActivity, PhotoStreamFilterActivity::class.java)
                    R.drawable.share_the_love -> intent = Intent(this@BaseSettingsDrawerActivity, ShareTheLoveActivity::class.java)
                }

                if (intent != null) {
                    // Every drawer screen starts with request code 500. onActivityResult acts only
                    // on REQUEST_CODE_GET_CONTENT, so these results go only to super.
                    this@BaseSettingsDrawerActivity.startActivityForResult(intent, 500)
                }
                // On tablets, close the open drawer after a selection.
                if ((this@BaseSettingsDrawerActivity.findViewById<View>(R.id.drawer_layout) as DrawerLayout).isDrawerOpen(
                        GravityCompat.END
                    ) && this@BaseSettingsDrawerActivity.resources.getBoolean(R.bool.isTablet)
                ) {
                    (this@BaseSettingsDrawerActivity.findViewById<View>(R.id.drawer_layout) as DrawerLayout).closeDrawers()
                }
            }
        })

        // Unlock the drawer and hide the keyboard while it is open; lock it closed again afterwards.
        (findViewById<View>(R.id.drawer_layout) as DrawerLayout).addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            // The drawer is otherwise kept LOCKED_CLOSED, so swiping cannot open it;
            // onOptionsItemSelected opens it programmatically. Unlocking it here lets the user
            // swipe it shut again.
            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)

                (findViewById<View>(R.id.drawer_layout) as DrawerLayout).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
                Helper.hideKeyBorad(this@BaseSettingsDrawerActivity, drawerView)

                if (this@BaseSettingsDrawerActivity is MainActivity) {
                    this@BaseSettingsDrawerActivity.clearSearchFocus()
                }
            }

            override fun onDrawerClosed(drawerView: View) {
                super.onDrawerClosed(drawerView)
                val drawerLayout = findViewById<View>(R.id.drawer_layout) as DrawerLayout
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

            }
        })

        // The drawer starts locked closed, matching what onDrawerClosed restores.
        val drawerLayout = findViewById<View>(R.id.drawer_layout) as DrawerLayout?

        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        }

        // The drawer list is optional. Without it the adapter is never attached and only a log
        // line is written.
        if (findViewById<View>(R.id.drawer_menu) as RecyclerView? != null) {
            (findViewById<View>(R.id.drawer_menu) as RecyclerView).layoutManager = LinearLayoutManager(this)
            (findViewById<View>(R.id.drawer_menu) as RecyclerView).adapter = drawerAdapter
        } else {
            Timber.i("setupNavigationItemListener():  Drawer_menu binding is null")
        }
    }

    /**
     * Runs only from the Yes button of the logout dialog. It stores colour preferences, ends the
     * session, clears stored credentials and signs out of both providers.
     */
    private fun logOut() {
        // Save the current background and theme colours to the kit keychain before logging out.
        com.ixtevio.kwiltkit.Helper.KeychainUtils.saveToKeychain(
            this, "kwilt.preferences.background.color", Preferences.getInstance().getGlobalPreference(
                "kwilt.preferences.background.color", ColorSchemeManager.WHITE.name
            )
        )
        com.ixtevio.kwiltkit.Helper.KeychainUtils.saveToKeychain(
            this, "kwilt.preferences.theme.color", Preferences.getInstance().getGlobalPreference(
                "kwilt.preferences.theme.color",
                ColorSchemeManager.PINK.name
            )
        )
        // Makes the banner show again after the next login.
        val shouldDisplayBanner = BooleanPreference("should_display_banner", this)
        shouldDisplayBanner.saveBooleanValue(true)

        // The listener is attached only while the Logout event and the configuration clear run, so
        // any colour-scheme event they raise reaches colorSchemeEvent. It is removed again below.
        ColorSchemeManager.addListener(this)

        // The Logout event fires while the configuration is still set; clearConfiguration follows
        // it.
        Lifecycle.getInstance().lifecycleEvent(LifecycleEvent.Logout)
        Lifecycle.getInstance().clearConfiguration()

        KeychainUtils.clearKeychain(this)
        // Clears the Facebook access token, so isFacebookLogin returns false on the next onCreate.
        LoginManager.getInstance().logOut()

        updateNavigationMenu()
        ColorSchemeManager.removeListener(this)
        if (mGoogleSigninClient != null) {
            // Signs out of Google so a later silentSignOn does not restore this account.
            mGoogleSigninClient!!.signOut()
        }

        if (this@BaseSettingsDrawerActivity is MainActivity) {
            this@BaseSettingsDrawerActivity.clearSearch()
        }
    }

    /**
     * Whatever message is passed in, Yes always calls logOut and No only cancels the dialog.
     */
    fun showMessageDialog(messageDialog: String) {
        Helper.showMessageDialog(
            this,
            resources.getString(R.string.app_name),
            messageDialog,
            "Yes",
            "No",
            DialogInterface.OnClickListener { _, _ ->
                logOut()
            },
            DialogInterface.OnClickListener { dialog, _ ->
                dialog.cancel()
            }
        )

    }

    /**
     * Colours and drawer items may have changed while another activity was in front, so both are
     * refreshed on every resume.
     */
    override fun onResume() {
        super.onResume()
        isActive = true

        updateColorScheme()
        updateNavigationMenu()
    }

    /**
     * Paints the window, action bar, root layout children and drawer in the current scheme, then
     * registers for lifecycle events. MainActivity and the three SubGroup activities count as
     * sub-groups: their status bar and action bar are left alone, and their plain children go
     * transparent.
     */
    private fun updateColorScheme() {
        val colorScheme = ColorSchemeManager.getCurrentScheme(this)
        var isSubGroup = false

        if (this is MainActivity || this is SubGroupActivity || this is SubGroupTransferActivity || this is SubGroupNewActivity) {
            isSubGroup = true
        }
        if (Build.VERSION.SDK_INT >= 21) {
            val window = window

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            if (!isSubGroup) {
                // The status bar uses the main colour at 75 % opacity.
                window.statusBarColor = ColorSchemeManager.adjustAlpha(colorScheme.mainColor, 0.75f)
            }
        }

        if (supportActionBar != null && !isSubGroup) {
            supportActionBar!!
                .setBackgroundDrawable(ColorDrawable(colorScheme.mainColor))
        }
        // root_layout is looked up without a null check, so every subclass layout must contain it.
        findViewById<RelativeLayout>(R.id.root_layout).setBackgroundColor(colorScheme.mainColor)

        for (i in 0 until findViewById<RelativeLayout>(R.id.root_layout).childCount) {
            val child = findViewById<RelativeLayout>(R.id.root_layout).getChildAt(i)
            // The loading overlay and transfer button keep their own backgrounds, and the banner
            // is skipped below. For example, a TextView child becomes transparent in
            // SubGroupActivity but takes the main colour in AccountActivity, while a RecyclerView
            // gets the background colour in both.
            if (child.id != com.ixtevio.kwiltkit.R.id.loading_overlay
                && child.id != R.id.button_transfer
            ) {
                if (child is RecyclerView) {
                    child.setBackgroundColor(colorScheme.backgroundColor)
                } else if (child.id != R.id.banner) {
                    child.setBackgroundColor(if (isSubGroup) Color.TRANSPARENT else colorScheme.mainColor)
                }
            }
        }

        (findViewById<View>(R.id.drawer_layout) as DrawerLayout).setBackgroundColor(
            Color.parseColor(
                "#282828"
            )
        )
        for (i in 0 until (findViewById<View>(R.id.drawer_layout) as DrawerLayout).childCount) {
            // On tablets the drawer children are transparent over the dark drawer background; on
            // phones each child is painted the same fixed dark colour.
            if (this.resources.getBoolean(R.bool.isTablet)) {
                (findViewById<View>(R.id.drawer_layout) as DrawerLayout).getChildAt(i)
                    .setBackgroundColor(Color.TRANSPARENT)
            } else {
                (findViewById<View>(R.id.drawer_layout) as DrawerLayout).getChildAt(i)
                    .setBackgroundColor(
                        Color.parseColor("#282828")
                    )
            }
        }

        // Registration happens here instead of in onResume, so each call adds this activity again.
        // onPause removes it.
        LifecycleEventManager.getInstance().addListener(this)
        // Sets the recent-apps entry's colour and icon from the scheme and the launcher bitmap.
        Helper.changeColorRecentAppsTitle(
            colorScheme, this,
            BitmapFactory.decodeResource(resources, R.mipmap.kwilt_launcher_icon)
        )
    }

    override fun onPause() {
        isActive = false
        super.onPause()
        // Pairs with the addListener in updateColorScheme, so completed lifecycle events are
        // delivered only while the activity is resumed.
        LifecycleEventManager.getInstance().removeListener(this)
    }

    /**
     * Does nothing unless navigation_view exists. When logged in, it passes the account's e-mail,
     * or an empty label if the account or its e-mail is null.
     */
    fun updateNavigationMenu() {
        if (findViewById<View>(R.id.navigation_view) as NavigationView? != null) {
            drawerAdapter!!.updateItems(
                SessionManager.getInstance().isLoggedOut,
                if (SessionManager.getInstance().isLoggedOut) "" else {
                    val account = SessionManager.getInstance().account
                    if (account != null && account.email != null) account.email else ""
                }
            )
        }
    }

    /**
     * Both items are hidden by default; subclasses turn them on through the public properties.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_browse, menu)

        menuItemNavigation = menu.findItem(R.id.action_drawer)
        menuItemSearch = menu.findItem(R.id.action_search)

        if (menuItemNavigation != null) {
            menuItemNavigation!!.isVisible = false
        }
        if (menuItemSearch != null) {
            menuItemSearch!!.isVisible = false
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (R.id.action_drawer == id) {
            val drawerLayout = findViewById<View>(R.id.drawer_layout) as DrawerLayout

            // openDrawer works even though the drawer is locked closed, because the lock mode only
            // blocks user gestures.
            drawerLayout.openDrawer(GravityCompat.END)
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun lifecycleEventCompleted(event: LifecycleEvent) {
        if (event == LifecycleEvent.Login || event == LifecycleEvent.Logout) {
            // runOnUiThread posts the refresh to the main thread, so it is valid whichever thread
            // delivers the event.
            runOnUiThread { this@BaseSettingsDrawerActivity.updateNavigationMenu() }
        }
    }

    /**
     * All four keys must differ from the "INVALID" default; the theme colour is not checked. For
     * example, a stored username, password and type with no identifier gives false, and no
     * keychain login is tried.
     */
    private fun hasKeychainLogin(): Boolean {
        return (KeychainUtils.getFromKeychain(
            this,
            "account.coordinates.username",
            "INVALID"
        ) != "INVALID"
                && KeychainUtils.getFromKeychain(
            this,
            "account.coordinates.password",
            "INVALID"
        ) != "INVALID" && KeychainUtils.getFromKeychain(
            this,
            "account.type",
            "INVALID"
        ) != "INVALID" && KeychainUtils.getFromKeychain(
            this,
            "account.identifier",
            "INVALID"
        ) != "INVALID")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards the picked content to this activity's own caller, so a chain of pick screens
        // ends in one result.
        if (REQUEST_CODE_GET_CONTENT == requestCode && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, data)
            finish()
        }
    }

    /**
     * Repaints in the same way as updateColorScheme, with these differences: the window background
     * is black, only the loading overlay is skipped, drawer children always get the dark colour
     * even on tablets, and the recent-apps entry is not updated. It also re-registers the
     * lifecycle listener.
     */
    override fun colorSchemeEvent(event: ColorSchemeEvent) {
        val colorScheme = ColorSchemeManager.getCurrentScheme(this)
        var isSubGroup = false

        if (this is MainActivity || this is SubGroupActivity || this is SubGroupTransferActivity || this is SubGroupNewActivity) {
            isSubGroup = true
        }

        if (Build.VERSION.SDK_INT >= 21) {
            val window = window

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.setBackgroundDrawable(ColorDrawable(Color.BLACK))
            if (!isSubGroup) {
                window.statusBarColor = ColorSchemeManager.adjustAlpha(colorScheme.mainColor, 0.75f)
            }
        }

        if (supportActionBar != null && !isSubGroup) {
            supportActionBar!!.setBackgroundDrawable(ColorDrawable(colorScheme.mainColor))
        }
        (findViewById<View>(R.id.root_layout) as RelativeLayout).setBackgroundColor(colorScheme.mainColor)

        for (i in 0 until (findViewById<View>(R.id.root_layout) as RelativeLayout).childCount) {
            val child = (findViewById<View>(R.id.root_layout) as RelativeLayout).getChildAt(i)
            if (child.id != com.ixtevio.kwiltkit.R.id.loading_overlay) {
                if (child is RecyclerView) {
                    child.setBackgroundColor(colorScheme.backgroundColor)
                } else {
                    child.setBackgroundColor(if (isSubGroup) Color.TRANSPARENT else colorScheme.mainColor)
                }
            }
        }

        (findViewById<View>(R.id.drawer_layout) as DrawerLayout).setBackgroundColor(
            Color.parseColor(
                "#282828"
            )
        )
        for (i in 0 until (findViewById<View>(R.id.drawer_layout) as DrawerLayout).childCount) {
            (findViewById<View>(R.id.drawer_layout) as DrawerLayout).getChildAt(i)
                .setBackgroundColor(Color.parseColor("#282828"))
        }

        LifecycleEventManager.getInstance().addListener(this)
    }

    /**
     * Opens the share sheet for the selected item.
     */
    fun onImageSelected(indexItem: IndexItem) {
        val thumbnailUrl = indexItem.thumbnailUrl
        val id = indexItem.id
        val sourceUrl = indexItem.sourceUrl
        shareImage(thumbnailUrl, id, sourceUrl)
    }

    /**
     * Shows a bottom sheet with two buttons tinted in the main colour. Each button starts the
     * loading overlay, clears the sharing flag and dismisses the sheet; the save itself then runs
     * asynchronously in shareSelectedImage.
     */
    private fun shareImage(thumbnailUrl: String, imageId: Long, sourceUrl: String?) {
        val context = this
        val bottomSheetDialog = BottomSheetDialog(context)
        val bottomSheetView = LayoutInflater.from(context).inflate(R.layout.bottom_sheet, null, false)
        bottomSheetDialog.setContentView(bottomSheetView)
        (bottomSheetView.findViewById<View>(R.id.share_high_res_btn) as AppCompatButton).supportBackgroundTintList =
            ColorStateList.valueOf(ColorSchemeManager.getCurrentScheme(context).mainColor)
        (bottomSheetView.findViewById<View>(R.id.share_high_res_btn) as AppCompatButton).setOnClickListener {
            loading(true)
            // Shares the thumbnail when there is no source URL; otherwise it shares whatever
            // ShareOperation.url derives from the source URL.
            val fileUrl = if (sourceUrl == null) thumbnailUrl else ShareOperation.url(sourceUrl)
            shareSelectedImage(fileUrl)
            LifecycleEventManager.getInstance().setSharing(false)
            bottomSheetDialog.dismiss()
        }
        (bottomSheetView.findViewById<View>(R.id.share_low_res_btn) as AppCompatButton).supportBackgroundTintList =
            ColorStateList.valueOf(ColorSchemeManager.getCurrentScheme(context).mainColor)
        (bottomSheetView.findViewById<View>(R.id.share_low_res_btn) as AppCompatButton).setOnClickListener {
            loading(true)

            var exif: ExifInterface? = null
            var shareUrl: String = thumbnailUrl
            // Only items without a source URL get EXIF data and a MediaStore lookup. Other items
            // share the thumbnail URL with a null EXIF.
            if (sourceUrl == null) {
                try {
                    // A malformed URI or an unreadable file only prints the stack trace and leaves
                    // exif null; sharing still goes ahead.
                    exif = ExifInterface(File(URI(shareUrl)).absolutePath)
                } catch (e: IOException) {
                    e.printStackTrace()
                } catch (e: URISyntaxException) {
                    e.printStackTrace()
                }
                val cursor =
                    MediaStore.Images.Thumbnails.queryMiniThumbnail(
                        contentResolver,
                        imageId, MediaStore.Images.Thumbnails.MINI_KIND, null
                    )
                // A null cursor counts as zero rows, so it skips the replacement and shareUrl
                // stays the thumbnail URL. With one or more rows, the first row's file path,
                // prefixed with "file:", is shared instead.
                if (cursor?.count ?: 0 > 0) {
                    cursor!!.moveToFirst()
                    val uriString: String =
                        "file:" + cursor.getString(cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA))
                    shareUrl = uriString
                }
                cursor?.close()
            }

            // Passes the EXIF read from the original, or null if it could not be read.
            shareSelectedImage(shareUrl, exif)
            LifecycleEventManager.getInstance().setSharing(false)
            bottomSheetDialog.dismiss()
        }
        bottomSheetDialog.show()
    }

    @JvmOverloads
    fun shareSelectedImage(imageUrl: String?, oldExif: ExifInterface? = null) {
        Observable.create<Uri?>(Action1 { emitter ->
            try {
                // The name ends with the current time in milliseconds plus ".jpg", so repeated
                // shares do not reuse a file name.
                val imageFileName = String.format("kwilt_shared_image%s.jpg", Date().time)
                val imageUri = ShareOperation.saveImageFile(
                    this@BaseSettingsDrawerActivity,
                    imageFileName, imageUrl, oldExif, false, ""
                )
                if (imageUri != null) {
                    emitter.onNext(imageUri)
                } else {
                    // A null URI is turned into an error, so the success path only ever gets a
                    // saved image.
                    emitter.onError(IOException("No URI for the saved image"))
                }
            } catch (e: IOException) {
                e.printStackTrace()
                emitter.onError(e)
            }
        }, Emitter.BackpressureMode.BUFFER)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Action1<Uri?> { uri ->
                loading(false)
                // On success the overlay is hidden and the activity finishes with the share
                // intent. On error the overlay is hidden and the activity stays open.
                finishWithIntent(uri!!)
            }, Action1<Throwable?> {
                loading(false)
            })
    }

    private fun finishWithIntent(resultUri: Uri) {
        // The URI is set as the stream, the data, and EXTRA_OUTPUT, and SHARE_IMAGE is set to
        // true, so callers can read it from any of these.
        val shareIntent =
            ShareCompat.IntentBuilder.from(this).setStream(resultUri)
                .intent
        shareIntent.putExtra(MediaStore.EXTRA_OUTPUT, resultUri)
        shareIntent.data = resultUri
        shareIntent.putExtra("SHARE_IMAGE", true)
        // Assigning flags replaces any flags set by the builder with the read-URI grant, which
        // lets the receiver open the file.
        shareIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        // Returns the intent to whoever started this activity for a result, such as a PICK or
        // GET_CONTENT caller.
        setResult(Activity.RESULT_OK, shareIntent)
        finish()
    }

    /**
     * Open so subclasses can change how loading is shown. loading_overlay must exist, and
     * throbber_img's background must be an AnimationDrawable, or the casts fail.
     */
    open fun loading(isLoading: Boolean) {
        (findViewById<View>(R.id.loading_overlay) as RelativeLayout).visibility = if (isLoading) View.VISIBLE else View.GONE
        (findViewById<View>(R.id.loading_overlay) as RelativeLayout).setBackgroundColor(Color.BLACK)
        (findViewById<View>(R.id.loading_overlay) as RelativeLayout).alpha = 0.7f
        if (isLoading) {
            val frameAnimation = (findViewById<View>(R.id.throbber_img) as ImageView).background as AnimationDrawable
            frameAnimation.start()
        } else {
            val frameAnimation = (findViewById<View>(R.id.throbber_img) as ImageView).background as AnimationDrawable
            frameAnimation.stop()
        }
    }

    /**
     * Opens the store listing for the fixed package name. If no app handles the market scheme, it
     * falls back to the web listing; that second start is not wrapped in a try, so its failure
     * propagates.
     */
    fun rateThisApp() {
        val packageName = "com.ixtevio.companion"

        val uri = Uri.parse("market://details?id=$packageName")
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        // NO_HISTORY keeps the store out of the back stack, and NEW_DOCUMENT with MULTIPLE_TASK
        // opens it as a separate recent-apps entry.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
        try {
            startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=$packageName")
                )
            )
        }

    }

    /**
     * Left empty because this class reacts only to completed events, in lifecycleEventCompleted.
     * Subclasses can override it again.
     */
    override fun lifecycleEvent(event: LifecycleEvent) {
    }
}
