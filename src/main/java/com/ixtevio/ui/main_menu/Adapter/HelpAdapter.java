/*
 * Supplies a fixed help menu for an expandable list: a "Support" group with two rows and an
 * "About" group with three. getChildrenCount, getGroup and getChild each switch on the same
 * positions, so adding or moving a row means changing all three together. getChildView inflates a
 * fresh view on every call and gives the "Version" row its own layout, which adds the version
 * text. getGroupView reuses recycled header views and only sets their text.
 */
package com.ixtevio.ui.main_menu.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.ixtevio.sample.R;

public class HelpAdapter extends BaseExpandableListAdapter {
    private Context _context;

    public HelpAdapter(Context context) {
        this._context = context;
    }

    @Override
    public int getGroupCount() {
        // Two groups, matching cases 0 and 1 in getChildrenCount and getGroup.
        return 2;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Starts at 0, so any position outside the two known groups has no rows.
        int count = 0;
        switch (groupPosition) {
            case 0:
                count = 2;
                break;
            case 1:
                count = 3;
                break;
            default:
                break;
        }

        return count;
    }

    @Override
    public Object getGroup(int groupPosition) {
        Object object = null;
        switch (groupPosition) {
            case 0:
                object = "Support";
                break;
            case 1:
                object = "About";
                break;
            default:
                break;
        }
        return object;

    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Stays null for any group and row pair outside the fixed table; getChildView would then
        // set null text.
        Object object = null;
        switch (groupPosition) {
            case 0: {
                switch (childPosition) {
                    case 0: {
                        object = "Tutorials";
                        break;
                    }
                    case 1: {
                        object = "Email Support";
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 1: {

                switch (childPosition) {
                    case 0: {
                        object = "Privacy Policy";
                        break;
                    }
                    case 1: {
                        object = "Terms of Use";
                        break;
                    }
                    case 2: {
                        object = "Version";
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
        }
        return object;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is the child position only, so "Tutorials" and "Privacy Policy" share id 0;
        // hasStableIds reports false.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getChildView(
            int groupPosition, final int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
        String childText = (String) getChild(groupPosition, childPosition);
        LayoutInflater infalInflater = (LayoutInflater) this._context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View ret;
        // Group 1, row 2 is the "Version" row, which alone uses the layout carrying an extra
        // version field.
        if (groupPosition == 1 && childPosition == 2) {
            ret = infalInflater.inflate(R.layout.simple_text_version_cell, null);
            TextView version = ret.findViewById(R.id.versionText);
            // The version shown comes from this literal alone.
            version.setText("5.0.7 (1)");
        } else {
            ret = infalInflater.inflate(R.layout.simple_text_cell, null);
        }
        // Both layouts must contain the simpleText view, because it is looked up here whichever
        // one was inflated.
        TextView text = ret.findViewById(R.id.simpleText);
        text.setText(childText);
        return ret;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        String groupText = (String) getGroup(groupPosition);
        // Headers share one layout, so a recycled view only needs its text replaced.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.media_source_group_text_cell, null);
        }

        TextView textView = (TextView) convertView.findViewById(R.id.ms_group_name);
        textView.setText(groupText);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
