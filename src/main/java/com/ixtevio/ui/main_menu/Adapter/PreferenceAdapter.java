/*
 * Feeds an ExpandableListView with a settings screen of two fixed groups: four general rows (theme
 * colour, thumbnail column count, show photo source, clear cache) and one email notification row.
 * getGroup and getChild map positions to labels. getGroupView and getChildView inflate a layout
 * for each row and bind it to the Preferences singleton or to the SessionManager account. Tapping
 * the clear cache row starts a ClearDiskCacheTask, which clears the disk caches on a background
 * thread and then calls back into the adapter to re-enable the row and show a toast.
 * clearCacheView is the state shared between that click handler and the callback.
 */
package com.ixtevio.ui.main_menu.Adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.bumptech.glide.Glide;
import com.ixtevio.kwiltkit.Helper.ThumbnailManager;
import com.ixtevio.kwiltkit.config.Preferences;
import com.ixtevio.kwiltkit.kwiltserver.accounts.EmailOptInOperation;
import com.ixtevio.kwiltkit.session.SessionManager;
import com.ixtevio.sample.R;
import com.ixtevio.ui.main_menu.Activity.AppearanceActivity;

import java.lang.ref.WeakReference;

import timber.log.Timber;

public class PreferenceAdapter extends BaseExpandableListAdapter
{
    /**
     * Used for inflating, resource strings and toasts, and cast to AppearanceActivity when the
     * email switch is toggled, so toggling it from a context of any other type throws
     * ClassCastException.
     */
    private Context _context;

    /**
     * Preferences singleton captured once at construction; the show-source switch reads and writes
     * it directly.
     */
    private Preferences prefs;

    /**
     * The last clear cache row inflated, kept so clearCache can disable it while the task runs and
     * the completion callback can enable it again; null until that row is first shown.
     */
    private View clearCacheView;

    public PreferenceAdapter(Context context)
    {
        this._context = context;
        prefs = Preferences.getInstance();

    }

    @Override
    public int getGroupCount()
    {
        // Fixed count matching the two cases in getGroup: 0 is General, 1 is Notifications.
        return 2;
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        int count = 0;

        // Row counts must match the child cases in getChild and getChildView; any other group
        // position gets 0 rows.
        switch (groupPosition) {
            case 0:
                count = 4;
                break;
            case 1:
                count = 1;
                break;
        }

        return count;
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        String item = null;

        // A group position outside 0..1 returns null.
        switch (groupPosition) {
            case 0:
                item = "General";
                break;
            case 1:
                item = "Notifications";
                break;
        }

        return item;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        String item = null;

        // TODO Localise

        switch (groupPosition) {
            // General rows come from string resources in display order; a child position outside
            // 0..3 leaves item null.
            case 0:
                switch (childPosition) {
                    case 0:
                        item = _context.getResources().getString(R.string.change_theme_colour);
                        break;
                    case 1:
                        item = _context.getResources().getString(R.string.number_of_thumbnail_columns);
                        break;
                    case 2:
                        item = _context.getResources().getString(R.string.show_source_of_photos);
                        break;
                    case 3:
                        item = _context.getResources().getString(R.string.clear_cache);
                        break;
                }
                break;
            case 1:
                switch (childPosition) {
                    case 0:
                        item = "Email notifications";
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
        // Ids are the child position alone, so row 0 of each group has id 0; hasStableIds reports
        // false, so the list does not rely on these ids.
        return childPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        String item = (String) getGroup(groupPosition);

        // All group headers share one layout, so a recycled header is reused and only its text is
        // reset.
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
        // Label for this row; null for any position not handled in getChild.
        final String childText = (String) getChild(groupPosition, childPosition);

        LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Rows differ in layout, text, state and listeners, so each row is inflated and bound
        // afresh rather than reusing a recycled view.
        convertView = null;

        if (convertView == null) {
            switch (groupPosition) {
                case 0:
                    switch (childPosition) {
                        case 0: {
                            // Theme colour row: a plain text cell with no listener of its own.
                            convertView = infalInflater.inflate(R.layout.simple_text_cell, null);

                            TextView simpletext = (TextView) convertView.findViewById(R.id.simpleText);
                            simpletext.setText(childText);
                            break;
                        }

                        case 1: {
                            convertView = infalInflater.inflate(R.layout.simple_text_version_cell, null);

                            TextView simpletext = (TextView) convertView.findViewById(R.id.simpleText);
                            TextView versiontext = (TextView) convertView.findViewById(R.id.versionText);
                            simpletext.setText(childText);
                            // Shows the current column count read from Preferences, e.g. a stored
                            // 3 displays "3"; it is read on every bind, so a change appears once
                            // the list redraws.
                            versiontext.setText(Integer.toString(Preferences.getInstance().getColumnNumber()));
                            break;
                        }

                        case 2: {
                            convertView = infalInflater.inflate(R.layout.simple_text_switch_cell, null);

                            // This row does not use the switch cell's extra text line.
                            convertView.findViewById(R.id.additionalText).setVisibility(View.GONE);

                            SwitchCompat simpleSwitch = (SwitchCompat) convertView.findViewById(R.id.simple_switch);
                            simpleSwitch.setText(childText);
                            // The state is set before the listener is attached, so binding the row
                            // does not write the preference back.
                            simpleSwitch.setChecked(prefs.getShowItemSource());
                            simpleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                            {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                                {
                                    // Each toggle is written straight to Preferences.
                                    prefs.setShowItemSource(isChecked);
                                }
                            });
                            break;
                        }

                        case 3: {
                            convertView = infalInflater.inflate(R.layout.simple_text_cell, null);

                            TextView simpletext = (TextView) convertView.findViewById(R.id.simpleText);
                            simpletext.setText(childText);

                            View arrow = convertView.findViewById(R.id.arrow_icon);
                            // The arrow is hidden because a tap on this row runs clearCache in
                            // place rather than opening anything.
                            arrow.setVisibility(View.GONE);

                            // Remembered so clearCache and onClearDiskCacheTaskComplete can switch
                            // this row's enabled state.
                            clearCacheView = convertView;
                            // While clearCacheView is disabled it does not fire this listener, so
                            // a second clear cannot start until the first one reports back.
                            convertView.setOnClickListener(v -> {
                                clearCache();
                            });
                        }
                    }
                    break;
                case 1:
                    switch (childPosition) {
                        case 0: {
                            convertView = infalInflater.inflate(R.layout.simple_text_switch_cell, null);

                            SwitchCompat simpleSwitch = (SwitchCompat) convertView.findViewById(R.id.simple_switch);

                            // A logged-out user has no account to read, so the switch is shown off
                            // and held there.
                            if (SessionManager.getInstance().isLoggedOut()) {
                                // Not logged in users ... a switch that you can't change
                                simpleSwitch.setChecked(false);
                                simpleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                                {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                                    {
                                        // Any flip to on is undone at once; setChecked(false)
                                        // calls the listener again only if the state actually
                                        // changes, so this does not loop.
                                        simpleSwitch.setChecked(false);
                                    }
                                });
                            }
                            else {
                                // A normal switch for those logged in.
                                simpleSwitch.setChecked(SessionManager.getInstance().getAccount().getEmailOptIn());
                                // The listener is attached after setChecked, so showing the
                                // current opt-in does not start an EmailOptInOperation.
                                simpleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                                {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                                    {
                                        // Each toggle starts a new EmailOptInOperation carrying
                                        // the new value.
                                        new EmailOptInOperation(isChecked, (AppearanceActivity) _context).execute();
                                    }
                                });
                            }

                            simpleSwitch.setText(childText);
                            break;
                        }
                    }
                    break;
            }
        }

        return convertView;
    }

    /**
     * Clear the cache, disabling the Clear Cache cell and enabling it again when done
     */
    private void clearCache()
    {
        if (clearCacheView != null) {
            clearCacheView.setEnabled(false);
        }

        // Passes the application context so the background work does not depend on the activity;
        // the result comes back through onClearDiskCacheTaskComplete.
        new ClearDiskCacheTask(this).execute(_context.getApplicationContext());
    }

    /**
     * Callback after the clear cache task is complete
     * @param success true if the cache was cleared
     */
    private void onClearDiskCacheTaskComplete(boolean success)
    {
        if (clearCacheView != null) {
            clearCacheView.setEnabled(true);
        }

        String message;

        // A false result covers both a failed clear and a task that received no context.
        if (success) {
            message = _context.getResources().getString(R.string.cache_successfully_cleared);
        }
        else {
            message = _context.getResources().getString(R.string.cache_unsuccessfully_cleared);
        }

        Toast.makeText(_context, message, Toast.LENGTH_SHORT).show();
    }


    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        // Every row reports selectable, so the list can pass child clicks on to listeners.
        return true;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    /**
     * Clears the Glide and thumbnail disk caches off the UI thread
     */
    private static class ClearDiskCacheTask extends AsyncTask<Context, Object, Boolean>
    {
        /**
         * Weak, so the adapter and its screen can be garbage collected while the clear runs;
         * onPostExecute checks for that case.
         */
        WeakReference<PreferenceAdapter> parent;


        /**
         * Constructor
         * @param parent the parent preference adapter (this is only weak-referenced)
         */
        public ClearDiskCacheTask(PreferenceAdapter parent)
        {
            // Rejecting null here means that a null from the weak reference later can only mean
            // the adapter was collected.
            if (parent == null) {
                throw new NullPointerException("Parent may not be null");
            }

            this.parent = new WeakReference<>(parent);
        }


        @Override
        protected Boolean doInBackground(Context... contexts)
        {
            boolean success = false;

            // With no context, false is returned and the user sees the failure toast.
            if (contexts == null || contexts.length == 0 || contexts[0] == null) {
                Timber.w("doInBackground():  No context provided");
                return false;
            }

            try {
                // Glide's disk cache must be cleared off the main thread, which is why this runs
                // in doInBackground; if Glide throws, the thumbnail cache is not cleared either.
                Glide.get(contexts[0]).clearDiskCache();
                ThumbnailManager.getInstance().clearCache();
                success = true;
            }
            catch (Exception exception) {
                Timber.e(exception, "doInBackground():  Glide threw exception");
            }

            return success;
        }


        @Override
        protected void onPostExecute(Boolean result)
        {
            // Runs on the main thread, so the callback can touch views and show the toast.
            PreferenceAdapter parent = this.parent.get();

            if (parent == null) {
                Timber.i("onPostExecute():  Parent has been collected");
                return;
            }

            parent.onClearDiskCacheTaskComplete(result);
        }
    }

}
