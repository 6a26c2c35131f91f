/*
 * Holds typed references to the views of the activity_single_image layout, with a final field for
 * each view that has an id, plus a deviceList variable of type DeviceListViewModel. Instances come
 * from the static inflate or bind methods, which defer to ViewDataBinding with this layout's
 * resource id. The concrete subclass implements setDeviceList and the updates driven by the model.
 * The view fields never change after construction, while mDeviceList changes on each setDeviceList
 * call.
 */
package com.ixtevio.sample.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.ixtevio.kwiltkit.views.BadgeView;
import com.ixtevio.kwiltkit.views.HackyViewPager;
import com.ixtevio.kwiltkit.views.KwiltTextView;
import com.ixtevio.sample.R;
import com.ixtevio.ui.play_to_kwilt.DeviceListViewModel;
import com.ixtevio.ui.single_image.ShareMenu;

import ooo.oxo.library.widget.PullBackLayout;

/**
 * The variable here is named deviceList and uses variable id 2 in the subclass. The shoebox
 * binding uses vm and id 1, even though both take the same view model type.
 */
public abstract class ActivitySingleImageBinding extends ViewDataBinding {
  /**
   * Typed as a plain View, so only View methods are available without a cast.
   */
  @NonNull
  public final View bottomGradient;

  @NonNull
  public final AppCompatImageView btnCheck;

  @NonNull
  public final AppCompatImageView btnOpenMenu;

  @NonNull
  public final ImageView btnShare;

  @NonNull
  public final AppCompatImageView btnUncheck;

  @NonNull
  public final AppCompatButton buttonCancelProgress;

  @NonNull
  public final TextView fileConversionPercent;

  @NonNull
  public final TextView fileCount;

  /**
   * The subclass also sets the slideshow on or off drawable on this button. Any image set on it
   * elsewhere is replaced on the next rebind of deviceList.isShowing.
   */
  @NonNull
  public final ImageButton hdmiPlay;

  @NonNull
  public final ImageButton infoBtn;

  @NonNull
  public final RelativeLayout llNumberImage;

  @NonNull
  public final RelativeLayout llPrinter;

  @NonNull
  public final LinearLayout progressDialogLayout;

  @NonNull
  public final PullBackLayout puller;

  @NonNull
  public final RelativeLayout rlToolbar;

  @NonNull
  public final FrameLayout rootLayout;

  @NonNull
  public final ShareMenu shareMenu;

  /**
   * The subclass's showLoading binding adapter drives this view on every rebind of
   * deviceList.showLoading.
   */
  @NonNull
  public final ImageView throbberImg;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final BadgeView txtNumberImage;

  @NonNull
  public final KwiltTextView txtTitle;

  @NonNull
  public final HackyViewPager vpImages;

  /**
   * Backing store for getDeviceList. Only setDeviceList writes it, and that method marks the
   * binding dirty and reports property 2.
   */
  @Bindable
  protected DeviceListViewModel mDeviceList;

  /**
   * The subclass passes 2 for _localFieldCount, one slot for the isShowing observable and one for
   * showLoading. The view arguments arrive already cast from the mapped bindings array.
   */
  protected ActivitySingleImageBinding(Object _bindingComponent, View _root, int _localFieldCount,
      View bottomGradient, AppCompatImageView btnCheck, AppCompatImageView btnOpenMenu, ImageView btnShare,
      AppCompatImageView btnUncheck, AppCompatButton buttonCancelProgress, TextView fileConversionPercent,
      TextView fileCount, ImageButton hdmiPlay, ImageButton infoBtn, RelativeLayout llNumberImage,
      RelativeLayout llPrinter, LinearLayout progressDialogLayout, PullBackLayout puller, RelativeLayout rlToolbar,
      FrameLayout rootLayout, ShareMenu shareMenu, ImageView throbberImg, Toolbar toolbar, BadgeView txtNumberImage,
      KwiltTextView txtTitle, HackyViewPager vpImages) {
    super(_bindingComponent, _root, _localFieldCount);
    this.bottomGradient = bottomGradient;
    this.btnCheck = btnCheck;
    this.btnOpenMenu = btnOpenMenu;
    this.btnShare = btnShare;
    this.btnUncheck = btnUncheck;
    this.buttonCancelProgress = buttonCancelProgress;
    this.fileConversionPercent = fileConversionPercent;
    this.fileCount = fileCount;
    this.hdmiPlay = hdmiPlay;
    this.infoBtn = infoBtn;
    this.llNumberImage = llNumberImage;
    this.llPrinter = llPrinter;
    this.progressDialogLayout = progressDialogLayout;
    this.puller = puller;
    this.rlToolbar = rlToolbar;
    this.rootLayout = rootLayout;
    this.shareMenu = shareMenu;
    this.throbberImg = throbberImg;
    this.toolbar = toolbar;
    this.txtNumberImage = txtNumberImage;
    this.txtTitle = txtTitle;
    this.vpImages = vpImages;
  }

  /**
   * Implementations store the model and schedule a rebind of both observables. Passing null resets
   * hdmiPlay to the off drawable and hides the loading container.
   */
  public abstract void setDeviceList(@Nullable DeviceListViewModel deviceList);

  @Nullable
  public DeviceListViewModel getDeviceList() {
    return mDeviceList;
  }

  @NonNull
  public static ActivitySingleImageBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    // Uses the app-wide default binding component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivitySingleImageBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates R.layout.activity_single_image and returns the binding for its
    // root. With attachToRoot true, the views are also added to root.
    return ViewDataBinding.<ActivitySingleImageBinding>inflateInternal(inflater, R.layout.activity_single_image, root, attachToRoot, component);
  }

  @NonNull
  public static ActivitySingleImageBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent, so the caller must attach getRoot() itself.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivitySingleImageBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // The root is null and attachToRoot is false, so no parent layout params apply at inflation
    // time.
    return ViewDataBinding.<ActivitySingleImageBinding>inflateInternal(inflater, R.layout.activity_single_image, null, false, component);
  }

  public static ActivitySingleImageBinding bind(@NonNull View view) {
    // Attaches to views already inflated from this layout instead of inflating new ones.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivitySingleImageBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast relies on this layout id resolving to this binding type.
    return (ActivitySingleImageBinding)bind(component, view, R.layout.activity_single_image);
  }
}
