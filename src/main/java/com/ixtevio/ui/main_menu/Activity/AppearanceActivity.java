/*
 * Shows the appearance settings as an expandable list whose first three groups stay open and
 * cannot be collapsed. Tapping the first item of group 0 opens ThemeActivity. Tapping the second
 * opens a bottom sheet for picking a column count from 1 to 5, which is saved to Preferences. The
 * adapter is rebuilt on every resume and after each column choice, so returning from another
 * screen or saving a count shows current values. The background, action bar and status bar are
 * painted dark grey. The account callback only refreshes the list.
 */
package com.ixtevio.ui.main_menu.Activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.ixtevio.kwiltkit.Helper.Helper;
import com.ixtevio.kwiltkit.config.Preferences;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerError;
import com.ixtevio.kwiltkit.kwiltserver.accounts.AccountCallBack;
import com.ixtevio.kwiltkit.views.styles.ColorScheme;
import com.ixtevio.kwiltkit.views.styles.ColorSchemeManager;
import com.ixtevio.sample.R;
import com.ixtevio.ui.main_menu.Adapter.PreferenceAdapter;

public class AppearanceActivity extends AppCompatActivity implements AccountCallBack {

    @BindView(com.ixtevio.companion.R.id.root_layout)
    RelativeLayout rootLayout;
    @BindView(com.ixtevio.companion.R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.preference_list)
    ExpandableListView preferenceList;
    /**
     * Replaced with a new instance in onResume and in the column dialog, and never reused across
     * rebuilds.
     */
    private PreferenceAdapter listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preference);
        // Must follow setContentView so the bound ids exist, and must come before
        // setSupportActionBar, which needs the bound toolbar.
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilt on each resume rather than in onCreate, so settings changed in ThemeActivity
        // appear when the user comes back.
        listAdapter = new PreferenceAdapter(this);
        preferenceList.setAdapter(listAdapter);
        // Expands group positions 0, 1 and 2; the list starts collapsed after each new adapter is
        // set.
        for (int i = 0; i < 3; i++) {
            preferenceList.expandGroup(i);
        }
        preferenceList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                // Returning true consumes every group click, so the expanded groups cannot be
                // collapsed by tapping their headers.
                return true;
            }
        });

        preferenceList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                // Items are picked by position: (0,0) opens the theme screen and (0,1) opens the
                // column picker. Any other position does nothing.
                if (groupPosition == 0 && childPosition == 0) {
                    openTheme();
                } else if (groupPosition == 0 && childPosition == 1) {

                    showColumnNumberDialog();
                    return true;

                }
                // Reached after openTheme as well, so the theme tap is reported as not handled
                // even though it started an activity.
                return false;
            }

            private void openTheme() {
                Intent intent = new Intent(getApplicationContext(), ThemeActivity.class);
                startActivity(intent);
            }
        });


        // Used only to colour the recent-apps entry below; the screen itself is always painted
        // dark grey.
        ColorScheme colorScheme = ColorSchemeManager.INSTANCE.getCurrentScheme(this);


        // Status bar colouring needs API 21, and the window must draw system bar backgrounds for
        // setStatusBarColor to take effect.
        if (Build.VERSION.SDK_INT >= 21) {
            final Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.color_dark_grey));
        }
        rootLayout.setBackgroundColor(getResources().getColor(R.color.color_dark_grey));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.color_dark_grey)));
        }
        // Paints only the root layout's direct children; deeper views keep their own backgrounds.
        for (int i = 0; i < rootLayout.getChildCount(); i++) {
            rootLayout.getChildAt(i).setBackgroundColor(getResources().getColor(R.color.color_dark_grey));
        }
        Helper.changeColorRecentAppsTitle(colorScheme, this, BitmapFactory.decodeResource(getResources(), R.mipmap.kwilt_launcher_icon));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow closes this screen and returns to the previous one.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    @Override
    public void accountCallback(KwiltServerError serviceError) {
        // Redraws the rows with the adapter built on the last resume or column change.
        listAdapter.notifyDataSetChanged();
    }

    private void showColumnNumberDialog() {
        final BottomSheetDialog dialog = new BottomSheetDialog(this);
        View view = getLayoutInflater().inflate(R.layout.columns_number_chooser, null);

        final NumberPicker numberPicker = (NumberPicker) view.findViewById(R.id.numberPicker);
        // Limits the choice to 1 through 5 and starts at the stored column count.
        numberPicker.setMaxValue(5);
        numberPicker.setMinValue(1);
        numberPicker.setValue(Preferences.getInstance().getColumnNumber());
        numberPicker.setWrapSelectorWheel(false);
        view.findViewById(com.ixtevio.companion.R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After saving, rebuilds and re-expands the list exactly as onResume does, so rows
                // that depend on the column count show the new value.
                Preferences.getInstance().setColumnsNumber(numberPicker.getValue());
                listAdapter = new PreferenceAdapter(AppearanceActivity.this);
                preferenceList.setAdapter(listAdapter);
                for (int i = 0; i < 3; i++) {
                    preferenceList.expandGroup(i);
                }
                // The sheet closes only through Done; dismissing it any other way leaves the
                // stored count unchanged.
                dialog.dismiss();
            }
        });
        dialog.setContentView(view);
        dialog.show();
    }
}
