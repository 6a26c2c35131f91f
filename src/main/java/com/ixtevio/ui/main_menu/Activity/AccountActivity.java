/*
 * Shows an account settings screen as an expandable list backed by AccountAdapter. The first group
 * is opened at start, and group headers are made unclickable so it stays open. onCreate binds the
 * views, makes the toolbar the action bar and gives the list its adapter. A tap on child 1 of
 * group 0 opens AccountChangePassword. Each resume paints the status bar, root layout, its direct
 * children and the action bar dark grey, and the toolbar's home item closes the screen.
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
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixtevio.kwiltkit.Helper.Helper;
import com.ixtevio.kwiltkit.views.styles.ColorScheme;
import com.ixtevio.kwiltkit.views.styles.ColorSchemeManager;
import com.ixtevio.sample.R;
import com.ixtevio.ui.main_menu.Adapter.AccountAdapter;

public class AccountActivity extends AppCompatActivity {

  @BindView(R.id.accountList) ExpandableListView accountList;
  @BindView(com.ixtevio.companion.R.id.root_layout) RelativeLayout rootLayout;
  @BindView(com.ixtevio.companion.R.id.toolbar) Toolbar toolbar;
  private AccountAdapter listAdapter;


  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_account);
    // ButterKnife.bind must run after setContentView because it looks up the bound views in the
    // inflated layout; until then accountList, rootLayout and toolbar are null.
    ButterKnife.bind(this);
    setSupportActionBar(toolbar);
    listAdapter = new AccountAdapter(this);
    accountList.setAdapter(listAdapter);

    // Group 0 is expanded here, and since onGroupClick below consumes every group tap, the user
    // cannot collapse it.
    accountList.expandGroup(0);
    accountList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
      @Override public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
          int childPosition, long id) {
        // TODO: remove hard coded index
        if (groupPosition == 0 && childPosition == 1) {
          openChangePassword();
        }
        // Returning false reports the click as not handled, so the list's default child-click
        // handling still runs.
        return false;
      }

      private void openChangePassword() {
        Intent intent = new Intent(AccountActivity.this, AccountChangePassword.class);
        startActivity(intent);
      }
    });

    accountList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
      @Override public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
          long id) {
        // Returning true consumes group clicks, which keeps the list from expanding or collapsing
        // groups on tap.
        return true;
      }
    });
  }

  @Override protected void onResume() {
    super.onResume();
    ColorScheme mainColorScheme = ColorSchemeManager.INSTANCE.getCurrentScheme(this);
    // setStatusBarColor and the system-bar background flag exist only from API 21, so older
    // devices keep their default status bar.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      Window window = getWindow();
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.setStatusBarColor(getResources().getColor(R.color.color_dark_grey));
    }
    rootLayout.setBackgroundColor(getResources().getColor(R.color.color_dark_grey));
    if (getSupportActionBar() != null) {
      getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.color_dark_grey)));
    }

    // Only direct children of the root layout are recoloured; views nested deeper keep their own
    // backgrounds.
    for (int i = 0; i < rootLayout.getChildCount(); i++) {
      rootLayout.getChildAt(i).setBackgroundColor(getResources().getColor(R.color.color_dark_grey));
    }
    // mainColorScheme is used only here, handed to Helper together with the decoded launcher icon
    // bitmap.
    Helper.changeColorRecentAppsTitle(mainColorScheme, this,
        BitmapFactory.decodeResource(getResources(), R.mipmap.kwilt_launcher_icon));

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // The toolbar's home item closes this screen; any other item falls through to the default
      // handling.
      case android.R.id.home:
        finish();
        return true;
    }

    return super.onOptionsItemSelected(item);
  }

}
