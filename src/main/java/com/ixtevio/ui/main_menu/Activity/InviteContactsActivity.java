/*
 * Lets the user pick contacts that have email addresses and sends them, as blind copies, an HTML
 * email read from an app asset: either an invitation or a desktop-app link, depending on the
 * share-type extra. Contacts are read from the contacts provider into a map keyed by contact ID,
 * either in onCreate when READ_CONTACTS is already granted or in onRequestPermissionsResult after
 * the user grants it, and are handed to InviteContactAdapter, which holds selection and search
 * filtering. The action-bar search feeds the adapter's filter, and SearchFinish toggles the
 * no-results text. Any result from the email chooser shows a snackbar and then closes the screen.
 */
package com.ixtevio.ui.main_menu.Activity;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.snackbar.Snackbar;
import com.ixtevio.kwiltkit.Helper.Helper;
import com.ixtevio.kwiltkit.util.NewAndroidAPI;
import com.ixtevio.kwiltkit.views.ItemSearchListener;
import com.ixtevio.kwiltkit.views.KwiltTextView;
import com.ixtevio.kwiltkit.views.styles.ColorScheme;
import com.ixtevio.kwiltkit.views.styles.ColorSchemeManager;
import com.ixtevio.sample.R;
import com.ixtevio.ui.main_menu.Adapter.ContactItem;
import com.ixtevio.ui.main_menu.Adapter.InviteContactAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import timber.log.Timber;

public class InviteContactsActivity extends AppCompatActivity implements ItemSearchListener
{
	@BindView(R.id.inviteButton)            Button 					inviteButton;
	@BindView( R.id.inviteList )            ListView 				inviteList;
	@BindView(com.ixtevio.companion.R.id.root_layout)             RelativeLayout          rootLayout;
	@BindView(com.ixtevio.companion.R.id.toolbar)                 Toolbar                 toolbar;
	@BindView( R.id.text_no_results)        KwiltTextView           mTextNoResults;

	private InviteContactAdapter listAdapter;
	/**
	 * Keyed by contact ID so each contact appears once even when it has several email rows.
	 */
	private HashMap<String, ContactItem> contacts = new HashMap<String, ContactItem>();

	//Share type for this activity (can be share via Kwilt Email or via Desktop app)
	public static final String INVITE_CONTACTS_SHARE_TYPE = "share_type";
	public static final int INVITE_CONTACTS_SHARE_TYPE_KWILT = 0; //This is the default value
	public static final int INVITE_CONTACTS_SHARE_TYPE_DESKTOP_APP = 1;
	/**
	 * Read from the launching intent in onCreate; any value other than the desktop one sends the
	 * invitation email in sendMail.
	 */
	private int shareType = INVITE_CONTACTS_SHARE_TYPE_KWILT;


	 @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_invite_contacts );
        ButterKnife.bind( this );

		//we need to get the intended share type
		Intent intent = getIntent();
		// A missing extra defaults to 0, the invitation type. Title and button text change before
		// setSupportActionBar, so the toolbar already has its title when it becomes the action
		// bar.
		shareType = intent.getIntExtra( INVITE_CONTACTS_SHARE_TYPE, 0 );
		//if the share type is for desktop than use a little different strings
		if ( shareType == INVITE_CONTACTS_SHARE_TYPE_DESKTOP_APP )
		{
			inviteButton.setText( R.string.send );
			toolbar.setTitle( R.string.send_the_link );
		}

        setSupportActionBar( toolbar );

        // Request code 255 ties this request to onRequestPermissionsResult, which loads the
        // contacts once granted; until then the map is empty and the adapter starts with no rows.
        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.READ_CONTACTS ) != PackageManager.PERMISSION_GRANTED )
        {
            // Permission is not granted - request permission!
            ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.READ_CONTACTS }, 255 );

            ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.READ_CONTACTS );
        }
        else
        {
            //Get All the contacts
            getAllContacts(getContentResolver());
        }

        //init resources for ListView
        inviteList = (ListView) findViewById( R.id.inviteList );

		// The adapter gets a snapshot of the map's values; when contacts were loaded above,
		// listAdapter was still null so getAllContacts skipped initializeUsers, and this
		// constructor is what delivers them.
		listAdapter = new InviteContactAdapter(InviteContactsActivity.this, new ArrayList<ContactItem>(contacts.values()), this);
		inviteList.setAdapter( listAdapter );
		inviteList.setOnItemClickListener( new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick( AdapterView<?> adapterView, View view, int i, long l )
            {
                // Selection state lives in the adapter; notifyDataSetChanged redraws the rows to
                // show the change.
                listAdapter.selectItem( i );
                listAdapter.notifyDataSetChanged();
            }
        } );

    }

    @Override
    protected void onResume()
	{
		super.onResume();

        ColorScheme colorTheme = ColorSchemeManager.INSTANCE.getCurrentScheme( this );

		//Change the status bar color
	    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
		{
	        Window window = this.getWindow();
	        window.addFlags( WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS );
	        window.setStatusBarColor( this.getResources().getColor( R.color.color_dark_grey ) );
		}

        //Change background root layout
	    rootLayout.setBackgroundColor( this.getResources().getColor( R.color.color_dark_grey ) );

	    //Change the action bar header and background
		if( getSupportActionBar() != null )
			getSupportActionBar().setBackgroundDrawable( new ColorDrawable( this.getResources().getColor( R.color.color_dark_grey ) ) );

	    for ( int i = 0; i < rootLayout.getChildCount(); i++ )
		{
	       View child =  rootLayout.getChildAt( i );
	       child.setBackgroundColor( this.getResources().getColor( R.color.color_dark_grey ) );
	    }

        Helper.changeColorRecentAppsTitle( colorTheme, this, BitmapFactory.decodeResource( getResources(), R.mipmap.kwilt_launcher_icon ) );
	}

	/**
	 * Each cursor row is one email address, so a contact with two addresses yields two rows; only
	 * the first row seen for each contact ID is kept, with that row's address. The map is cleared
	 * first, so a reload replaces the old entries instead of merging.
	 */
	public void getAllContacts(ContentResolver cr)
    {
        contacts.clear();
        Cursor emails = cr.query( ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                null,
                null,
                null,
                null);
        while(emails.moveToNext())
        {
            String  contactId    = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID));
            String name = emails.getString(emails.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            String emailAddress = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
            String photo = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.PHOTO_URI));

			// Rows without a photo keep a null Uri.
			Uri photo_uri = null;
			if ( photo != null )
            	photo_uri = Uri.parse( photo );

			ContactItem contact = new ContactItem(contactId, name, emailAddress, photo_uri);
            if( contacts.get(contactId) == null )
                contacts.put( contactId, contact );
        }

        // Pushes the fresh list into an existing adapter, which is the path taken when permission
        // is granted after onCreate.
        if ( listAdapter != null )
        	listAdapter.initializeUsers( new ArrayList<ContactItem>( contacts.values() ) );

        emails.close();
    }

	@Override
	public void onBackPressed()
	{
		// Back does the same as goBack and just finishes the screen.
		goBack( null );
	}

	public void goBack(View w)
	{
		this.finish();
	}

	/**
	 * These take a View so they fit the click-handler signature; each changes adapter state and
	 * then redraws the list.
	 */
	public void selectAll( View view )
	{
		listAdapter.selectAll();
		listAdapter.notifyDataSetChanged();
	}

	public void clearAll( View view )
	{
		listAdapter.clearAll();
		listAdapter.notifyDataSetChanged();
	}

	public void invite( View view )
	{
		sendMail();
	}

	void sendMail()
	{
		if ( shareType == INVITE_CONTACTS_SHARE_TYPE_DESKTOP_APP )
		{
			sendDesktopLinkEmail();
		}
		else
		{
			sendKwiltEmail();
		}
	}

	void sendDesktopLinkEmail()
	{
		sendEmailImplementation( getString( R.string.get_desktop_app_link_title ), "invitedesktop.html" );
	}

	void sendKwiltEmail()
	{
		sendEmailImplementation( getString( R.string.get_kwilt_invite_title ), "invitemail.html" );
	}

	/**
	 * Selected addresses go into BCC so recipients don't see each other. The whole asset is read
	 * into a buffer sized by available(), decoded with the platform charset and passed through
	 * NewAndroidAPI.fromHtml; if opening or reading fails, an error toast shows and no chooser
	 * opens.
	 */
	void sendEmailImplementation( String mailSubject, String assetName )
	{
		Intent winnie = new Intent( Intent.ACTION_SEND );
		winnie.setData( Uri.parse( "mailto:" ) );
		winnie.putExtra( Intent.EXTRA_BCC, listAdapter.getAllSelectedEmail() );
		winnie.putExtra( Intent.EXTRA_SUBJECT, mailSubject);
		String body = "";
		try
		{
			InputStream stream = getAssets().open( assetName );
			int size = stream.available();
			byte[] buffer = new byte[size];
			stream.read( buffer );
			stream.close();
			body = new String( buffer );
		}
		catch (IOException e)
		{
			Timber.e( e,"sendEmailImplementation():  Exception on email body " );
			Toast.makeText( this, "An error occurred while preparing the email", Toast.LENGTH_LONG ).show();
			return;
		}

		winnie.putExtra( Intent.EXTRA_TEXT, NewAndroidAPI.fromHtml( body ) );
		winnie.setType( "text/html" );
		// Request code 1 is the one onActivityResult reacts to.
		startActivityForResult( Intent.createChooser( winnie, "Choose an Email client:" ), 1 );
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// The snackbar text depends on the chooser result, but finish runs after any result, so
		// the screen closes once the email flow returns.
		if ( requestCode == 1 )// EMAIL ACTIVITY
		{
			if ( resultCode == RESULT_OK )
			{
				Snackbar.make( inviteList, "Mail sent.", Snackbar.LENGTH_SHORT).show();
	    	}
	    	else if ( resultCode == RESULT_CANCELED )
			{
	    		Snackbar.make( inviteList, "Mail cancelled.", Snackbar.LENGTH_SHORT).show();
	    	}
	    	else
			{
	    		// Error
	    		Snackbar.make( inviteList, "Please try again.", Snackbar.LENGTH_SHORT).show();
	    	}
	    }

	    finish();
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
	{
		super.onRequestPermissionsResult( requestCode, permissions, grantResults );

		// Contacts load only for request 255 with the first result granted; a denial leaves the
		// list empty and nothing asks again.
		if ( (requestCode == 255) && grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
		{
			//Get All the contacts
			getAllContacts( getContentResolver() );
		}
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		getMenuInflater().inflate( R.menu.menu_search, menu );

        MenuItem searchMenuItem = menu.findItem( R.id.action_search );
        SearchView searchView = (SearchView) MenuItemCompat.getActionView( searchMenuItem );

        searchView.setOnQueryTextFocusChangeListener( new View.OnFocusChangeListener()
		{
            @Override
            public void onFocusChange( View v, boolean hasFocus )
            {

            }
        } );

        // Each keystroke filters the adapter by the trimmed query; submit returns false so the
        // default submit handling still applies.
        searchView.setOnQueryTextListener( new SearchView.OnQueryTextListener()
		{
            @Override
            public boolean onQueryTextSubmit( String s )
            {
                return false;
            }

            @Override
            public boolean onQueryTextChange( String s )
            {
                listAdapter.filter( s.toString().trim() );
                inviteList.invalidate();
                return true;
            }
        } );

        // Both callbacks return true so the search view is allowed to expand and collapse.
        MenuItemCompat.setOnActionExpandListener( searchMenuItem, new MenuItemCompat.OnActionExpandListener()
		{
            @Override
            public boolean onMenuItemActionExpand( MenuItem item )
            {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse( MenuItem item )
            {
                return true;
            }
        } );

		return true;
	}

    /**
     * Called back through ItemSearchListener: true hides the no-results text, false shows it.
     */
    @Override
    public void SearchFinish( boolean finished )
    {
        if ( finished )
            mTextNoResults.setVisibility( View.GONE );
        else
			mTextNoResults.setVisibility( View.VISIBLE );
    }
}
