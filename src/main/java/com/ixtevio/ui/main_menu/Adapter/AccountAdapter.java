/*
 * Fills an expandable list with one group, headed by the localized "logged in as" string, whose
 * rows describe the signed-in account. Every method that needs the account type reads it again
 * from the Lifecycle singleton instead of caching it. getChildrenCount uses it to decide how many
 * rows exist, getChild maps each row to a label, and getChildView uses it to pick an icon. Views
 * built after the stored account changes therefore follow the new account. Headers reuse recycled
 * views; rows are inflated anew each time.
 */
package com.ixtevio.ui.main_menu.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.ixtevio.kwiltkit.lifecycle.Lifecycle;
import com.ixtevio.sample.R;

public class AccountAdapter extends BaseExpandableListAdapter {
    /**
     * Context used both for the header string resource and for the layout inflater service.
     */
    private Context _context;

    public AccountAdapter(Context context) {
        this._context = context;
    }

    @Override
    public int getGroupCount() {
        // Always a single group; getGroup and getChildrenCount only return content for position 0.
        return 1;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Row counts per account type. "com.ixtevio" gets two rows: the account row and the
        // password row. The four listed sign-in types get only the account row. Any other type, or
        // any group other than 0, gets no rows.
        if (groupPosition == 0) {
            String accountType = Lifecycle.getInstance().getAccountType();
            if (accountType.equals("com.ixtevio")) {
                return 2;
            } else {
                if (accountType.equals("com.facebook") ||
                        "com.google".equals(accountType) ||
                        "com.microsoft".equals(accountType) ||
                        "com.kik".equals(accountType)
                ) {
                    return 1;
                } else {
                    return 0;
                }
            }
        } else {
            return 0;
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Only position 0 has a header text; any other position yields null, which getGroupView
        // would pass straight to setText.
        Object object = null;
        switch (groupPosition) {
            case 0:
                object = this._context.getString(R.string.logged_in_as);
                break;
            default:
                break;
        }
        return object;

    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        Object object = null;
        switch (groupPosition) {
            case 0: {
                switch (childPosition) {
                    case 0: {
                        // A type outside these five leaves the label null, but getChildrenCount
                        // gives such types no rows, so this row is not asked for them.
                        if (Lifecycle.getInstance().getAccountType().equals("com.ixtevio")) {
                            object = "Email";
                        } else if (Lifecycle.getInstance().getAccountType().equals("com.facebook")) {
                            object = "Facebook";
                        } else if (Lifecycle.getInstance().getAccountType().equals("com.google")) {
                            object = "Google";
                        } else if (Lifecycle.getInstance().getAccountType().equals("com.microsoft")) {
                            object = "Microsoft";
                        } else if (Lifecycle.getInstance().getAccountType().equals("com.kik")) {
                            object = "KIK";
                        }
                        break;
                    }
                    // This row is only requested for "com.ixtevio", because that is the only type
                    // with two rows.
                    case 1: {
                        object = "Password";
                        break;
                    }
                }
                break;
            }
            default:
                break;
        }
        return object;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, and hasStableIds reports false, so the list does not rely on
        // them staying tied to an item across data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child id is the child position alone; with only one group, ids still cannot collide.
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
        // The label comes from getChild, so row 0 shows the provider name and row 1 shows
        // "Password".
        String childText = (String) getChild(groupPosition, childPosition);
        LayoutInflater infalInflater = (LayoutInflater) this._context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Rows are built fresh on every call. A recycled view may belong to the other row or
        // show an earlier account, so it is not reused.
        {
            // Row 0 reuses the media-source switch cell but hides its control area, settings icon
            // and switch, leaving only the icon, label and user name. Row 1 is a plain text cell.
            switch (childPosition) {
                case 0:
                    // Inflating with a null root gives the row no parent layout params from this
                    // list at inflation time.
                    convertView = infalInflater.inflate(R.layout.media_source_switch_cell, null);
                    ImageView img = (ImageView) convertView.findViewById(R.id.ms_cell_image);
                    if (Lifecycle.getInstance().getAccountType().equals("com.ixtevio")){
                        img.setImageResource(R.drawable.ic_kwilt_device);
                    }else if (Lifecycle.getInstance().getAccountType().equals("com.facebook")){
                        img.setImageResource(R.drawable.stream_facebook);
                    }else if (Lifecycle.getInstance().getAccountType().equals("com.google")){
                        img.setImageResource(R.drawable.stream_google_photos);
                    }else if (Lifecycle.getInstance().getAccountType().equals("com.microsoft")){
                        img.setImageResource(R.drawable.ic_icon_microsoft);
                    }else if (Lifecycle.getInstance().getAccountType().equals("com.kik")){
                        img.setImageResource(R.drawable.kik_logo);
                    }

                    RelativeLayout rel = (RelativeLayout) convertView.findViewById(R.id.swipeable_content);
                    // The fixed background colour set here overrides whatever the layout declares
                    // for this cell.
                    rel.setBackgroundColor(Color.parseColor("#282828"));

                    RelativeLayout controlLayout = convertView.findViewById(R.id.control_layout);
                    controlLayout.setVisibility(View.GONE);

                    TextView nameText = (TextView) convertView.findViewById(R.id.ms_name_text);
                    nameText.setText(childText);

                    TextView infoText = (TextView) convertView.findViewById(R.id.ms_info_text);
                    Lifecycle lifecycle = Lifecycle.getInstance();

                    // With an empty user name the secondary text is hidden instead of shown blank,
                    // so the row collapses to icon and label.
                    if (!lifecycle.getUserName().isEmpty()) {
                        infoText.setText(lifecycle.getUserName());
                    } else {
                        infoText.setVisibility(View.GONE);
                    }

                    ImageView settingsIcon = (ImageView) convertView.findViewById(R.id.device_settings);
                    settingsIcon.setVisibility(View.GONE);

                    SwitchCompat sw = convertView.findViewById(R.id.ms_switch);
                    sw.setVisibility(View.GONE);
                    break;
                case 1:
                    convertView = infalInflater.inflate(R.layout.simple_text_cell, null);
                    TextView text = (TextView) convertView.findViewById(R.id.simpleText);
                    text.setText(childText);
                    break;
            }
        }
        return convertView;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        String groupText = (String) getGroup(groupPosition);
        // Unlike rows, headers reuse the recycled view, because every header uses the same layout
        // and only its text changes.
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
        // Every row reports selectable, so the list's child-click callbacks fire for both the
        // account row and the password row.
        return true;
    }

}
