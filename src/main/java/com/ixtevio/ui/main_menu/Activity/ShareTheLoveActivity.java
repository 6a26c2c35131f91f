/*
 * Shows an expandable list of sharing actions and routes taps on its children by group and child
 * position: post a link through the Facebook share dialog, post text to Twitter, invite contacts,
 * or open the store listing. For Facebook, a tap creates the CallbackManager that both the login
 * callback and the share dialog register with. Results of the login and share screens come back
 * through onActivityResult, which forwards them to that manager. A progress dialog covers the
 * share when the Facebook app package is absent. onResume repaints the status bar, action bar and
 * root layout in dark grey each time the screen returns.
 */
package com.ixtevio.ui.main_menu.Activity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.material.snackbar.Snackbar;
import com.ixtevio.companion.R;
import com.ixtevio.kwiltkit.Helper.Helper;
import com.ixtevio.kwiltkit.views.styles.ColorScheme;
import com.ixtevio.kwiltkit.views.styles.ColorSchemeManager;
import com.ixtevio.ui.main_menu.Adapter.ShareTheloveAdapter;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class ShareTheLoveActivity extends AppCompatActivity {
    /**
     * Shared text and link used by the Twitter intent, its web fallback and the Facebook share
     * content.
     */
    public static final String SHARE_MSG = "I love Kwilt, try it out for yourself...  All your photos at your fingertips! @photodeckapp";
    public static final String SHARE_LINK = "http://photodeck.example";
    public static final String FACEBOOK_SHARE_MSG = "All your photos at your fingertips!  Kwilt " +
            "brings all your photos from Facebook, Instagram, etc. and you can share them back to" +
            " all of your favourite apps (Messenger, Email, WhatsApp, Kik, etc.)! @photodeckapp";


    /**
     * Filled by ShareTheLoveActivity_ViewBinding when ButterKnife.bind runs.
     */
    @BindView(R.id.root_layout)
    RelativeLayout rootLayout;
    @BindView(R.id.shareList)
    ExpandableListView shareList;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    private ShareTheloveAdapter listAdapter;
    /**
     * Created by setupProgressDialog at the end of onCreate and shown or hidden only through
     * showDialog and dismissDialog.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_the_love);
        // Binding must follow setContentView, because the lookup searches the window's decor view.
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);

        listAdapter=new ShareTheloveAdapter(this);
        shareList.setAdapter(listAdapter);

        // Groups 0 to 2 start expanded, and because group clicks are consumed below they cannot be
        // collapsed.
        shareList.expandGroup(0);
        shareList.expandGroup(1);
        shareList.expandGroup(2);

        shareList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                if(groupPosition==0 && childPosition==0){
                    // A new manager is made on every Facebook tap, and onActivityResult forwards
                    // to whichever one was made last.
                    callbackManager = CallbackManager.Factory.create();
                    LoginManager.getInstance().registerCallback(callbackManager,
                            new FacebookCallback<LoginResult>() {
                                @Override
                                public void onSuccess(LoginResult loginResult) {
                                    // The test looks at the string form of the granted set, so for
                                    // example a set printed as [public_profile] passes and leads
                                    // straight to the share.
                                    if(loginResult.getRecentlyGrantedPermissions().toString().contains("email") ||
                                            loginResult.getRecentlyGrantedPermissions().toString().contains("public_profile")||
                                            loginResult.getRecentlyGrantedPermissions().toString().contains("user_photos")) {
                                        ShareToFacebook();
                                    } else {
                                        Snackbar.make(shareList, "Permission required to share to Facebook.", Snackbar.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onCancel() {

                                }

                                @Override
                                public void onError(FacebookException error) {

                                }
                            });
                    // If the current token already holds one of the three permissions, the share
                    // opens directly; otherwise a login is started, and its onSuccess callback
                    // above triggers the share.
                    AccessToken accessToken = AccessToken.getCurrentAccessToken();

                    if(accessToken!=null){
                        Set<String> permissions = accessToken.getPermissions();
                        //validating the permission which are required for share
                        if(permissions.toString().contains("email") ||
                                permissions.toString().contains("public_profile")||
                                permissions.toString().contains("user_photos")){
                            ShareToFacebook();
                        }
                        else{
                            LoginManager.getInstance().logInWithPublishPermissions(ShareTheLoveActivity.this, Arrays.asList("publish_actions"));
                        }
                    }else{
                        LoginManager.getInstance().logInWithPublishPermissions(ShareTheLoveActivity.this, Arrays.asList("publish_actions"));
                    }
                } else if(groupPosition==0 && childPosition==1){
                    // Twitter option: builds a plain-text send intent and looks for a matching
                    // Twitter activity on the device.
                    Intent intentShareable = new Intent(android.content.Intent.ACTION_SEND);
                    intentShareable.setType("text/plain");
                    intentShareable.putExtra(android.content.Intent.EXTRA_SUBJECT, SHARE_MSG);
                    intentShareable.putExtra(android.content.Intent.EXTRA_STREAM, SHARE_LINK);
                    Boolean isTwitterInstalled=false;
                    // Lists every activity that accepts this text/plain send intent.
                    List<ResolveInfo> resInfo = v.getContext().getPackageManager().queryIntentActivities(intentShareable, 0);
                    if (resInfo.size() > 0) {
                        for (ResolveInfo ri : resInfo) {
                            // The first activity whose class name contains this string is launched
                            // explicitly by package and class name, and the loop stops there.
                            if (ri.activityInfo.name.contains("com.twitter.android.PostActivity")) {
                                String packageName =
                                        ri.activityInfo.applicationInfo.packageName;
                                String ActivityName = ri.activityInfo.name;
                                ComponentName componentName = new ComponentName(packageName,
                                        ActivityName);
                                intentShareable.addCategory(Intent.CATEGORY_LAUNCHER);
                                intentShareable.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                intentShareable.setComponent(componentName);
                                startActivity(intentShareable);
                                isTwitterInstalled=true;
                                break;
                            }
                        }
                    }
                    // With no matching activity, a tweet web intent URL built from SHARE_MSG and
                    // SHARE_LINK is opened instead.
                    if(!isTwitterInstalled){
                        String tweetMessage = "https://twitter.com/intent/tweet?text="+SHARE_MSG+"&url="+ SHARE_LINK;
                        Uri webUrl = Uri.parse(tweetMessage);

                        Intent tweetAppIntent =
                                new Intent(Intent.ACTION_VIEW,webUrl);
                        startActivity(tweetAppIntent);
                    }
                } else if(groupPosition==1 && childPosition==0){
                    openInviteContact();
                } else if(groupPosition==2 && childPosition==0){
                    rateThisApp();
                }
                // Returns false for every child, including those with no matching branch, so the
                // click is reported as not handled.
                return false;
            }

            private void openInviteContact() {
                Intent intent =new Intent(getApplicationContext(), InviteContactsActivity.class);
                // Passes share_type 0 to InviteContactsActivity.
                intent.putExtra("share_type",0);
                startActivity(intent);
            }
        });
        shareList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Consuming every group click stops the list from collapsing the groups expanded
                // above.
                return true;
            }
        });
        // Must run in onCreate so that mProgressDialog exists before any share can call
        // showDialog.
        setupProgressDialog();
    }

    /**
     * Null until the first Facebook tap; onActivityResult skips forwarding while it is null.
     */
    private CallbackManager callbackManager;
    /**
     * Shows the progress dialog, builds link content from SHARE_LINK and FACEBOOK_SHARE_MSG, and
     * opens the share dialog. Its callback is registered on the current callbackManager, so
     * onActivityResult can deliver the result. Success, cancel and error each dismiss the progress
     * dialog.
     */
    private void ShareToFacebook() {
        showDialog();
        ShareLinkContent shareLinkContent = null;
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        accessToken.getPermissions();

        shareLinkContent = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(SHARE_LINK))
                .setQuote(FACEBOOK_SHARE_MSG)
                .build();

        final ShareDialog shareDialog= new ShareDialog(this);
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                dismissDialog();
                // After a successful share, the string resource is toasted only when Helper
                // reports the named package as not installed.
                if(!Helper.isAppInstalled(ShareTheLoveActivity.this,"com.facebook")){
                    Toast.makeText(ShareTheLoveActivity.this,getResources().getString(R.string.facebook_post), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCancel() {
                dismissDialog();
            }

            @Override
            public void onError(FacebookException error) {
                dismissDialog();
            }
        });
        shareDialog.show(shareLinkContent);
    }
    /**
     * Opens the app's page through the market: scheme, and falls back to the store's web page when
     * no activity handles that scheme.
     */
    public void rateThisApp()
    {
        final String rateThisApp = "market://details?id=" + "com.ixtevio.companion";

        Intent rateApp = new Intent(Intent.ACTION_VIEW, Uri.parse(rateThisApp));
        // Opens the store as a separate document and task that is kept out of history, so
        // returning leaves this screen on top.
        rateApp.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        try
        {
            startActivity(rateApp);
        }
        catch (ActivityNotFoundException e)
        {
            Intent goPlayStore = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + "com.ixtevio.companion"));
            startActivity(goPlayStore);
        }
    }

    private void showDialog() {
        // The progress dialog is used only when the Facebook app package is absent; dismissDialog
        // applies the same check, so show and dismiss always pair up.
        if(!Helper.isAppInstalled(this,"com.facebook.katana")){
            mProgressDialog.show();
        }
    }
    private void dismissDialog(){
        if(!Helper.isAppInstalled(this,"com.facebook.katana")){
            mProgressDialog.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home :
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The scheme is used only for the recent-apps title; every colour below is the fixed dark
        // grey resource.
        ColorScheme currentScheme = ColorSchemeManager.INSTANCE.getCurrentScheme(this);
        // Status bar colouring needs API 21 or higher, so older devices keep their default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // let the window draw the system bar backgrounds:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(getResources().getColor(R.color.color_dark_grey));
        }
        rootLayout.setBackgroundColor(getResources().getColor(R.color.color_dark_grey));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.color_dark_grey)));
        }
        // Each direct child of the root layout is painted as well, covering backgrounds set in the
        // layout.
        for(int i=0;i<rootLayout.getChildCount();i++){
            rootLayout.getChildAt(i).setBackgroundColor(getResources().getColor(R.color.color_dark_grey));
        }
        Helper.changeColorRecentAppsTitle(currentScheme, this, BitmapFactory.decodeResource(getResources(), R.mipmap.kwilt_launcher_icon));

    }
    /**
     * Bound to the overlay view through ShareTheLoveActivity_ViewBinding; taps on the overlay only
     * show a snackbar.
     */
    @OnClick(R.id.disabled_overlay)
    public void onOverlayClicked() {
        Snackbar.make(shareList, "Sharing is disabled in beta.", Snackbar.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (callbackManager != null) {
            // Forwarding lets the Facebook login and share callbacks registered on this manager
            // receive their results.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void setupProgressDialog() {
        mProgressDialog = new ProgressDialog(this, R.style.MyProgressDialogTheme);
        mProgressDialog.setMessage(getString(R.string.sending));
        // A tap outside cannot dismiss the dialog, but cancelling it, for example with back,
        // finishes the whole activity.
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
    }
}
