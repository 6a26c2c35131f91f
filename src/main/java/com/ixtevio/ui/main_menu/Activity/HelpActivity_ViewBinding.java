/*
 * Looks up the three views HelpActivity binds, casts each to its field type and stores it in the
 * activity, and clears those fields again on unbind.
 */
package com.ixtevio.ui.main_menu.Activity;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtevio.companion.R;

public class HelpActivity_ViewBinding implements Unbinder
{
    private HelpActivity target;

    /**
     * Uses the window's decor view as the search root, so the content view must already be set.
     */
    public HelpActivity_ViewBinding( HelpActivity target )
    {
        this( target, target.getWindow().getDecorView() );
    }

    public HelpActivity_ViewBinding( HelpActivity target, View source )
    {
        this.target = target;

        target.rootLayout = Utils.findRequiredViewAsType( source, R.id.root_layout, "field 'rootLayout'", RelativeLayout.class );
        target.toolbar = Utils.findRequiredViewAsType( source, R.id.toolbar, "field 'toolbar'", Toolbar.class );
        target.helpList = Utils.findRequiredViewAsType( source, com.ixtevio.sample.R.id.helpList, "field 'helpList'", ExpandableListView.class );
    }

    @Override
    public void unbind()
    {
        HelpActivity target = this.target;
        // The first unbind clears target, so a second call finds it null and throws.
        if ( target == null ) throw new IllegalStateException( "Bindings already cleared." );
        this.target = null;

        target.rootLayout = null;
        target.toolbar = null;
        target.helpList = null;
    }
}
