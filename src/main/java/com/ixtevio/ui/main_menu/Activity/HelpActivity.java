/*
 * Shows a help screen whose expandable list is held fully open, and turns taps on its entries into
 * a tutorial screen, a web view of one of two documents, or a support email. The email body is
 * built by getMailText from the static helpers getNetworkStatus and getBatteryStatus, the private
 * memory reader, and account, theme and media-source data read from shared singletons. sendMail
 * starts the chooser with request code 1, and onActivityResult checks for that code to show a
 * snackbar about the outcome. onResume repaints the status bar, action bar, root layout and its
 * direct children in dark grey each time the screen comes back.
 */
package com.ixtevio.ui.main_menu.Activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.snackbar.Snackbar;
import com.ixtevio.kwiltkit.Helper.Helper;
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSource;
import com.ixtevio.kwiltkit.lifecycle.Lifecycle;
import com.ixtevio.kwiltkit.mediasources.MediaSource;
import com.ixtevio.kwiltkit.views.styles.ColorScheme;
import com.ixtevio.kwiltkit.views.styles.ColorSchemeManager;
import com.ixtevio.sample.R;
import com.ixtevio.ui.main_menu.Adapter.HelpAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;

public class HelpActivity extends AppCompatActivity
{
    /**
     * Filled by ButterKnife.bind in onCreate; the root layout and toolbar ids come from the
     * companion R class while the list id comes from the sample R class.
     */
    @BindView( R.id.helpList )                                  ExpandableListView helpList;
    @BindView( com.ixtevio.companion.R.id.root_layout )        RelativeLayout     rootLayout;
    @BindView( com.ixtevio.companion.R.id.toolbar )            Toolbar            toolbar;

    /**
     * Connection codes used inside getNetworkStatus to map the active network type before it is
     * turned into text.
     */
    public static int     TYPE_WIFI          = 1;
    public static int     TYPE_MOBILE        = 2;
    public static int     TYPE_NOT_CONNECTED = 0;

    private HelpAdapter listAdapter;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_help );
        // Binding must follow setContentView so the views exist, and must come before
        // setSupportActionBar, which needs toolbar to be non-null.
        ButterKnife.bind( this );

        setSupportActionBar( toolbar );

        //Init resources for list
        helpList = (ExpandableListView) findViewById( R.id.helpList );
        listAdapter = new HelpAdapter( HelpActivity.this );
        // The adapter must be attached before the groups are expanded just below, which opens
        // group indices 0, 1 and 2.
        helpList.setAdapter( listAdapter );

        //Expand all
        for ( int i = 0; i < 3; i++ )
            helpList.expandGroup( i );

        // Only four group/child pairs act: (0,0) opens the tutorial, (0,1) the support mail, (1,0)
        // the privacy policy and (1,1) the terms of use; a tap on any other child does nothing.
        helpList.setOnChildClickListener( new ExpandableListView.OnChildClickListener()
        {
            @Override
            public boolean onChildClick( ExpandableListView expandableListView, View view, int group_pos, int child_pos, long l )
            {
                if ( group_pos == 0 && child_pos == 0 )                                 // Tutorial
                    loadTutorial();
                else if ( group_pos == 0 && child_pos == 1 )                            // Support mail
                    sendMail();
                else if ( group_pos == 1 && child_pos == 0 )                            // Privacy policy
                    loadPrivacyPolicy();
                else if ( group_pos == 1 && child_pos == 1 )                            // Term of use
                    loadTermOfUSE();

                // Returning false leaves the click unconsumed, so the list's default child-click
                // handling still runs.
                return false;
            }

            void loadTutorial()
            {
                Intent tutorial_screen = new Intent( getApplicationContext(), TutorialListActivity.class );
                HelpActivity.this.startActivity( tutorial_screen );
            }

            // Both document screens go to the same WebViewActivity and differ only in the integer
            // "loadFile" extra: 0 here for the privacy policy, 1 in loadTermOfUSE.
            void loadPrivacyPolicy()
            {
                Intent webView_screen = new Intent( getApplicationContext(), WebViewActivity.class );
                webView_screen.putExtra( "loadFile", 0 );
                HelpActivity.this.startActivity( webView_screen );
            }

            void loadTermOfUSE()
            {
                Intent webView_screen = new Intent( getApplicationContext(), WebViewActivity.class );
                webView_screen.putExtra( "loadFile", 1 );
                HelpActivity.this.startActivity( webView_screen );
            }
        } );

        // Returning true consumes every group tap, so the groups expanded above can never be
        // collapsed by the user.
        helpList.setOnGroupClickListener( new ExpandableListView.OnGroupClickListener()
        {

            @Override
            public boolean onGroupClick( ExpandableListView parent, View v, int groupPosition,
                                         long id )
            {
                // Prevent group expand / collapse
                return true;
            }
        } );

    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // colorTheme is only passed on for the recent-apps title below; every color set in this
        // method is the fixed dark grey resource.
        ColorScheme colorTheme = ColorSchemeManager.INSTANCE.getCurrentScheme( this );

        //Change the status bar color
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
        {
            // setStatusBarColor exists only from Lollipop on, hence the version check; the flag
            // lets the window draw the status bar background so the color takes effect.
            Window window = this.getWindow();
            window.addFlags( WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS );
            window.setStatusBarColor( this.getResources().getColor( R.color.color_dark_grey ) );
        }

        //Change background root layout
        rootLayout.setBackgroundColor( this.getResources().getColor( R.color.color_dark_grey ) );

        //Change the action bar header and background
        if( getSupportActionBar() != null )
            getSupportActionBar().setBackgroundDrawable( new ColorDrawable( this.getResources().getColor( R.color.color_dark_grey ) ) );

        // Only direct children are repainted, so views nested deeper keep their own background.
        for ( int i = 0; i < rootLayout.getChildCount(); i++ )
        {
            View child = rootLayout.getChildAt( i );
            child.setBackgroundColor( this.getResources().getColor( R.color.color_dark_grey ) );
        }

        Helper.changeColorRecentAppsTitle( colorTheme, this, BitmapFactory.decodeResource( getResources(), R.mipmap.kwilt_launcher_icon ) );
    }


    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // The toolbar's up arrow arrives as android.R.id.home and simply closes this screen; any
        // other item goes to the base class.
        if ( item.getItemId() == android.R.id.home )
        {
            this.finish();
            return true;
        }
        else
            return super.onOptionsItemSelected( item );
    }

    void sendMail()
    {
        // The body is built synchronously by getMailText before the chooser opens, and the
        // "message/rfc822" type limits the chooser to apps that handle email messages.
        Intent emailIntent = new Intent( android.content.Intent.ACTION_SEND );
        emailIntent.putExtra( Intent.EXTRA_EMAIL, new String[]{ "support@app.example" } );
        emailIntent.putExtra( Intent.EXTRA_SUBJECT, "KwiltKeys " + "5.0.7 (1)" + " Support & Feedback" );
        emailIntent.putExtra( Intent.EXTRA_TEXT, getMailText() );
        emailIntent.setType( "message/rfc822" );
        // Request code 1 is what onActivityResult checks to report the mail outcome.
        startActivityForResult( Intent.createChooser( emailIntent, "Choose an Email client:" ), 1 );
    }

    /**
     * Joins fixed labelled sections for device, network, battery, app, user, settings and photo
     * sources; every value is read at call time, so it reflects the state when the user tapped the
     * support entry.
     */
    protected String getMailText()
    {
        //Get device info
        String deviceModel = Build.MODEL;
        int deviceOSVersion = Build.VERSION.SDK_INT;
        String deviceCPU = ReadCPUinfo();

        //Get Network info
        String networkStatus = getNetworkStatus( this );

        //Get Battery info
        String batteryStatus = getBatteryStatus( this );

        //Get App info
        String appVersion = "5.0.7 (1)";

        //Get user info
        String accountID = RemoteDataSource.getInstance().getAccountIdentifier();
        String accountType = Lifecycle.getInstance().getAccountType();

        //Get settings info
        String themeColor = ColorSchemeManager.INSTANCE.getCurrentScheme( this ).getName();
        int backgroundColor = ColorSchemeManager.INSTANCE.getCurrentScheme( this ).getBackgroundColor();

        //Get sources
        String sources = "";
        // Each source name is appended with a leading space, so sources named A and B give " A B",
        // and no sources leave the label with nothing after it.
        for ( MediaSource media : RemoteDataSource.getInstance().getAllMediaSources() )
            sources += " " + media.getFriendlyName();

        // backgroundColor is an int, so it is printed in decimal rather than as a hex color.
        return "Device Information:" + "\n"
                       + "Model: " + deviceModel + "\n"
                       + "OS Version: " + deviceOSVersion + "\n"
                       + deviceCPU + "\n"
                       + "\n\n" +
                       "Network Status: " + networkStatus + "\n"
                       + "Battery State:" + batteryStatus + "\n"
                       + "\n\n" +
                       "App Information: " + "\n"
                       + "App Version:" + appVersion + "\n"
                       + "\n\n" +
                       "User Information:" + "\n"
                       + "Account ID: " + accountID + "\n"
                       + "Account Type: " + accountType + "\n"
                       + "\n\n" +
                       "Settings Information:" + "\n"
                       + "Theme Color: " + themeColor + "\n"
                       + "Background Color: " + backgroundColor + "\n"
                       + "\n\n" +
                       "Photo Sources:" + sources;
    }

    /**
     * Returns an available-memory line followed by the raw text printed by running cat on
     * /proc/meminfo.
     */
    private String ReadCPUinfo()
    {
        String result = "";
        ProcessBuilder cmd;
        String[] args = { "/system/bin/cat", "/proc/meminfo" };

        ActivityManager mActivityManager = (ActivityManager) this.getSystemService( ACTIVITY_SERVICE );
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();

        ActivityManager activityManager = (ActivityManager) getSystemService( Context.ACTIVITY_SERVICE );
        activityManager.getMemoryInfo( mi );
        // Dividing by 1048576 (1024 × 1024) turns bytes into whole megabytes, truncated:
        // 1,610,612,736 bytes gives 1536.
        long availableMegs = mi.availMem / 1048576L;
        result = "Available Memory : " + availableMegs + "\n\n";

        Process process = null;
        try
        {
            // If starting the process or reading its output throws, the exception is only printed
            // and the result keeps just the memory line.
            cmd = new ProcessBuilder( args );
            process = cmd.start();
            InputStream in = process.getInputStream();
            result += getStringFromInputStream( in );

            in.close();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            // Both process streams are closed and the process destroyed whether or not reading
            // succeeded; a failure while closing is printed and destroy still runs.
            if ( process != null )
            {
                try
                {
                    process.getInputStream().close();
                    process.getErrorStream().close();
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }
                process.destroy();
            }
        }
        return result;
    }

    /**
     * Reads the whole stream as UTF-8 in 4096-char chunks until read returns -1; 10,000 chars take
     * reads of 4096, 4096 and 1808. It does not close the stream, which ReadCPUinfo does itself.
     */
    public static String getStringFromInputStream( InputStream stream ) throws IOException
    {
        int n = 0;
        char[] buffer = new char[1024 * 4];
        InputStreamReader reader = new InputStreamReader( stream, "UTF8" );
        StringWriter writer = new StringWriter();
        while ( -1 != (n = reader.read( buffer )) )
            writer.write( buffer, 0, n );
        return writer.toString();
    }

    public static String getNetworkStatus( Context context )
    {
        int conn_stat = TYPE_NOT_CONNECTED;
        ConnectivityManager conn_manager = (ConnectivityManager) context
                                                                        .getSystemService( Context.CONNECTIVITY_SERVICE );

        // With no active network, or one that is neither mobile nor Wi-Fi, conn_stat stays
        // TYPE_NOT_CONNECTED and the result is "No connection".
        NetworkInfo activeNetwork = conn_manager.getActiveNetworkInfo();
        if ( activeNetwork != null )
        {
            if ( activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE )
                conn_stat = TYPE_MOBILE;
            else if ( activeNetwork.getType() == ConnectivityManager.TYPE_WIFI )
                conn_stat = TYPE_WIFI;
        }

        String status = null;
        if ( conn_stat == TYPE_WIFI )
            status = "Wifi enabled";
        else if ( conn_stat == TYPE_MOBILE )
            status = "Mobile enabled";
        else if ( conn_stat == TYPE_NOT_CONNECTED )
            status = "No connection";

        return status;
    }

    public static String getBatteryStatus( Context context )
    {
        //Get Battery info
        String batteryStatus = "None";
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns the
        // last battery intent without leaving a receiver registered.
        Intent batteryIntent = context.registerReceiver( null, new IntentFilter( Intent.ACTION_BATTERY_CHANGED ) );
        int status = batteryIntent.getIntExtra( BatteryManager.EXTRA_STATUS, -1 );
        // A full battery counts as charging, so only the other states reach the percentage branch.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                                     status == BatteryManager.BATTERY_STATUS_FULL;
        if ( isCharging )
            batteryStatus = "charging";
        else
        {
            int level = batteryIntent.getIntExtra( BatteryManager.EXTRA_LEVEL, -1 );
            int scale = batteryIntent.getIntExtra( BatteryManager.EXTRA_SCALE, -1 );
            // level is divided by scale as a float before multiplying, so level 45 and scale 100
            // give "charged 45.0%"; integer division would give 0.
            batteryStatus = "charged " + (level / (float) scale) * 100 + "%";
        }

        return batteryStatus;
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // Only the chooser started by sendMail uses request code 1; every snackbar is anchored to
        // helpList.
        if ( requestCode == 1 )
        {
            if ( resultCode == RESULT_OK )
            {
                Snackbar.make( helpList, "Mail sent.", Snackbar.LENGTH_SHORT ).show();
            }
            else if ( resultCode == RESULT_CANCELED )
            {
                Snackbar.make( helpList, "Mail cancelled.", Snackbar.LENGTH_SHORT ).show();
            }
            else
            {
                // Error
                Snackbar.make( helpList, "Please try again.", Snackbar.LENGTH_SHORT ).show();
            }
        }

    }
}
