/*
 * Finds the five views InviteContactsActivity binds, casts each to its field type and assigns it,
 * and on unbind drops those references so the activity no longer holds its views.
 */
package com.ixtevio.ui.main_menu.Activity;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtevio.companion.R;
import com.ixtevio.kwiltkit.views.KwiltTextView;

public class InviteContactsActivity_ViewBinding implements Unbinder
{
    private InviteContactsActivity target;

    /**
     * Searches from the window's decor view, so the activity's content view must be set first.
     */
    public InviteContactsActivity_ViewBinding( InviteContactsActivity target )
    {
        this( target, target.getWindow().getDecorView() );
    }

    public InviteContactsActivity_ViewBinding( InviteContactsActivity target, View source )
    {
        this.target = target;

        // Root layout and toolbar ids come from the companion R class and the rest from the sample
        // R class, matching the field annotations; a missing or wrongly typed view makes the
        // lookup throw.
        target.rootLayout = Utils.findRequiredViewAsType( source, R.id.root_layout, "field 'rootLayout'", RelativeLayout.class );
        target.toolbar = Utils.findRequiredViewAsType( source, R.id.toolbar, "field 'toolbar'", Toolbar.class );
        target.inviteList = Utils.findRequiredViewAsType( source, com.ixtevio.sample.R.id.inviteList, "field 'inviteList'", ListView.class );
        target.mTextNoResults = Utils.findRequiredViewAsType( source, com.ixtevio.sample.R.id.text_no_results, "field 'mTextNoResults'", KwiltTextView.class );
        target.inviteButton = Utils.findRequiredViewAsType( source, com.ixtevio.sample.R.id.inviteButton, "field 'inviteButton'", Button.class );
    }

    @Override
    public void unbind()
    {
        InviteContactsActivity target = this.target;
        // Clearing target before the fields makes any second unbind throw instead of running
        // again.
        if ( target == null ) {
            throw new IllegalStateException( "Bindings already cleared." );
        }
        this.target = null;

        target.rootLayout = null;
        target.toolbar = null;
        target.inviteList = null;
        target.mTextNoResults = null;
        target.inviteButton = null;
    }
}
