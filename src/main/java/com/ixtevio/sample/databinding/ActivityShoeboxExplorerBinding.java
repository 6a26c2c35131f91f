/*
 * Holds typed references to the views of the activity_shoebox_explorer layout, with one final
 * field for each view that has an id, plus the DeviceListViewModel variable the layout binds to.
 * The static inflate and bind methods create or attach an instance through ViewDataBinding, using
 * this layout's resource id. The concrete subclass supplies setVm and the view updates. Callers
 * inflate or bind first and then call setVm; until then getVm returns null.
 */
package com.ixtevio.sample.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtevio.kwiltkit.views.KwiltTextView;
import com.ixtevio.sample.R;
import com.ixtevio.ui.play_to_kwilt.DeviceListViewModel;

/**
 * Each view field is assigned once in the constructor and never replaced. Views that are bound by
 * expression but have no id, such as the two private ones in the subclass, get no field here.
 */
public abstract class ActivityShoeboxExplorerBinding extends ViewDataBinding {
  @NonNull
  public final AppCompatImageView btnBrowserBack;

  @NonNull
  public final Button btnExitShoebox;

  @NonNull
  public final AppCompatImageView btnShoeboxExplorer;

  @NonNull
  public final AppCompatButton buttonCancel;

  @NonNull
  public final ImageView buttonMenu;

  @NonNull
  public final AppCompatTextView buttonShare;

  @NonNull
  public final LinearLayout llBrowserContainer;

  @NonNull
  public final LinearLayout normalMenuContainer;

  @NonNull
  public final AppCompatTextView playOnKwilt;

  @NonNull
  public final RelativeLayout rlToolbar;

  @NonNull
  public final RelativeLayout rootLayout;

  @NonNull
  public final RecyclerView rvShoeboxes;

  @NonNull
  public final KwiltTextView select;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final LinearLayout transferMenu;

  @NonNull
  public final KwiltTextView txtFolderTitle;

  @NonNull
  public final KwiltTextView txtSelectSource;

  @NonNull
  public final KwiltTextView txtShoeboxAccess;

  @Bindable
  protected DeviceListViewModel mVm;

  /**
   * _localFieldCount is the number of observable listener slots the subclass uses; the subclass
   * passes 1. Every view argument has already been resolved and cast from the subclass's mapped
   * bindings array.
   */
  protected ActivityShoeboxExplorerBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppCompatImageView btnBrowserBack, Button btnExitShoebox, AppCompatImageView btnShoeboxExplorer,
      AppCompatButton buttonCancel, ImageView buttonMenu, AppCompatTextView buttonShare,
      LinearLayout llBrowserContainer, LinearLayout normalMenuContainer, AppCompatTextView playOnKwilt,
      RelativeLayout rlToolbar, RelativeLayout rootLayout, RecyclerView rvShoeboxes, KwiltTextView select,
      Toolbar toolbar, LinearLayout transferMenu, KwiltTextView txtFolderTitle, KwiltTextView txtSelectSource,
      KwiltTextView txtShoeboxAccess) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btnBrowserBack = btnBrowserBack;
    this.btnExitShoebox = btnExitShoebox;
    this.btnShoeboxExplorer = btnShoeboxExplorer;
    this.buttonCancel = buttonCancel;
    this.buttonMenu = buttonMenu;
    this.buttonShare = buttonShare;
    this.llBrowserContainer = llBrowserContainer;
    this.normalMenuContainer = normalMenuContainer;
    this.playOnKwilt = playOnKwilt;
    this.rlToolbar = rlToolbar;
    this.rootLayout = rootLayout;
    this.rvShoeboxes = rvShoeboxes;
    this.select = select;
    this.toolbar = toolbar;
    this.transferMenu = transferMenu;
    this.txtFolderTitle = txtFolderTitle;
    this.txtSelectSource = txtSelectSource;
    this.txtShoeboxAccess = txtShoeboxAccess;
  }

  /**
   * Implementations store the model and schedule a rebind. Passing null makes the loading views
   * fall back to their not-loading state.
   */
  public abstract void setVm(@Nullable DeviceListViewModel vm);

  @Nullable
  public DeviceListViewModel getVm() {
    return mVm;
  }

  @NonNull
  public static ActivityShoeboxExplorerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    // Uses the app-wide default binding component, so callers don't need to supply one.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityShoeboxExplorerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates R.layout.activity_shoebox_explorer and returns the binding for its
    // root view. With attachToRoot true, the new views are also added to root.
    return ViewDataBinding.<ActivityShoeboxExplorerBinding>inflateInternal(inflater, R.layout.activity_shoebox_explorer, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityShoeboxExplorerBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent, so the caller must add getRoot() to a hierarchy itself.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityShoeboxExplorerBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // The root is null and attachToRoot is false, so no parent layout params are applied at
    // inflation time.
    return ViewDataBinding.<ActivityShoeboxExplorerBinding>inflateInternal(inflater, R.layout.activity_shoebox_explorer, null, false, component);
  }

  public static ActivityShoeboxExplorerBinding bind(@NonNull View view) {
    // Attaches to a view tree that was already inflated from this layout instead of inflating a
    // new one.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityShoeboxExplorerBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast relies on this layout id resolving to this binding type.
    return (ActivityShoeboxExplorerBinding)bind(component, view, R.layout.activity_shoebox_explorer);
  }
}
