/*
 * Supplies a fixed share menu to an ExpandableListView: three groups, SOCIAL with Facebook and
 * Twitter, EMAIL with Invite contacts, and RATE THIS APP with a single row. getGroup and getChild
 * map positions to hard-coded labels. getGroupView and getChildView place those labels, plus an
 * icon chosen for each row, into shared cell layouts. The adapter keeps no state beyond its
 * context, and sets no click handling of its own.
 */
package com.ixtevio.ui.main_menu.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtevio.sample.R;

public class ShareTheloveAdapter extends BaseExpandableListAdapter
{
    /**
     * Used only to reach the layout inflater.
     */
    private Context _context;

    public ShareTheloveAdapter(Context context)
    {
        this._context = context;
    }

    @Override
    public int getGroupCount()
    {
        // Must agree with the three cases in getGroup and getChildrenCount.
        return 3;
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        int count = 0;

        // Group positions outside 0..2 report no children.
        switch (groupPosition) {
            case 0:
                count = 2;
                break;
            case 1:
                count = 1;
                break;
            case 2:
                count = 1;
                break;
        }

        return count;
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        String item = null;

        // Headers are upper-case literals; an unknown position yields null.
        switch (groupPosition) {
            case 0:
                item = "SOCIAL";
                break;
            case 1:
                item = "EMAIL";
                break;
            case 2:
                item = "RATE THIS APP";
                break;
        }

        return item;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        String item = null;

        // Labels for each group and row; any pair not listed returns null.
        switch (groupPosition) {
            case 0:
                switch (childPosition) {
                    case 0:
                        item = "Facebook";
                        break;
                    case 1:
                        item = "Twitter";
                        break;
                }
                break;
            case 1:
                switch (childPosition) {
                    case 0:
                        item = "Invite contacts";
                        break;
                }
                break;
            case 2:
                switch (childPosition) {
                    case 0:
                        item = "Rate this app";
                        break;
                }
                break;
        }

        return item;
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        // Ids repeat across groups, e.g. Facebook and Invite contacts both get 0; hasStableIds is
        // false, so the list does not treat them as unique.
        return childPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        String item = (String) getGroup(groupPosition);

        // Headers reuse the recycled view and only reset the text.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.media_source_group_text_cell, null);
        }

        TextView sectionHeader = (TextView) convertView.findViewById(R.id.ms_group_name);
        sectionHeader.setText(item);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        final String childText = (String) getChild(groupPosition, childPosition);

        LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        {
            // Every row uses the menu_cell layout, so a recycled view can be reused and only its
            // label and icon replaced.
            switch (groupPosition) {
                case 0:
                    switch (childPosition) {
                        case 0:
                            // The root is null, so the attach flag passed as true has no effect
                            // and the new view is returned on its own.
                            if (convertView == null) convertView = infalInflater.inflate(R.layout.menu_cell, null, true);

                            TextView simpletext = (TextView) convertView.findViewById(R.id.item);
                            simpletext.setText(childText);

                            // The icon id comes from another module's R class while the label id
                            // comes from this app's R, so menu_cell must contain both.
                            ImageView icon = (ImageView) convertView.findViewById(ly.kite.R.id.icon);
                            icon.setImageResource(R.drawable.stream_facebook);
                            break;
                        case 1:
                            if (convertView == null) convertView = infalInflater.inflate(R.layout.menu_cell, null, true);

                            simpletext = (TextView) convertView.findViewById(R.id.item);
                            simpletext.setText(childText);

                            icon = (ImageView) convertView.findViewById(ly.kite.R.id.icon);
                            icon.setImageResource(R.drawable.stream_twitter);
                    }
                    break;
                case 1:
                    switch (childPosition) {
                        case 0:
                            if (convertView == null) convertView = infalInflater.inflate(R.layout.menu_cell, null, true);

                            TextView simpletext = (TextView) convertView.findViewById(R.id.item);
                            simpletext.setText(childText);

                            ImageView icon = (ImageView) convertView.findViewById(ly.kite.R.id.icon);
                            icon.setImageResource(R.drawable.share_the_love);
                    }
                    break;
                case 2:
                    switch (childPosition) {
                        case 0:
                            if (convertView == null) convertView = infalInflater.inflate(R.layout.menu_cell, null, true);

                            TextView simpletext = (TextView) convertView.findViewById(R.id.item);
                            simpletext.setText(childText);

                            ImageView icon = (ImageView) convertView.findViewById(ly.kite.R.id.icon);
                            icon.setImageResource(R.drawable.ic_share_the_like);
                    }
                    break;
            }
        }

        // For a group or child position not handled above, the incoming convertView is returned
        // untouched.
        return convertView;
    }


    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        // All rows report selectable, so the list can deliver child clicks to an outside listener.
        return true;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

}
