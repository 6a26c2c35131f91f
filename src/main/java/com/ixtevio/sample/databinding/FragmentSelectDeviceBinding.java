/*
 * Abstract binding for the select-device layout. It keeps final references to the cancel text, the
 * device RecyclerView, the dismiss ConstraintLayout and the throbber image, plus the bound
 * DeviceListViewModel. Static inflate and bind factories resolve against
 * R.layout.fragment_select_device and return this type, while a subclass implements setVm and the
 * binding itself.
 */
package com.ixtevio.sample.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtevio.sample.R;
import com.ixtevio.ui.play_to_kwilt.DeviceListViewModel;

public abstract class FragmentSelectDeviceBinding extends ViewDataBinding {
  @NonNull
  public final TextView cancel;

  @NonNull
  public final RecyclerView deviceList;

  @NonNull
  public final ConstraintLayout dismissLayout;

  @NonNull
  public final ImageView throbberImg;

  /**
   * Holds the view model set through the subclass's setVm. It is null until one is set, and getVm
   * returns it unchanged.
   */
  @Bindable
  protected DeviceListViewModel mVm;

  /**
   * Views are stored in parameter order, so callers must pass cancel, deviceList, dismissLayout
   * and throbberImg in that order. _localFieldCount goes to the superclass unchanged.
   */
  protected FragmentSelectDeviceBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView cancel, RecyclerView deviceList, ConstraintLayout dismissLayout,
      ImageView throbberImg) {
    super(_bindingComponent, _root, _localFieldCount);
    this.cancel = cancel;
    this.deviceList = deviceList;
    this.dismissLayout = dismissLayout;
    this.throbberImg = throbberImg;
  }

  public abstract void setVm(@Nullable DeviceListViewModel vm);

  @Nullable
  public DeviceListViewModel getVm() {
    return mVm;
  }

  @NonNull
  public static FragmentSelectDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates with the default binding component; attachToRoot controls whether the new root is
    // added to root.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentSelectDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentSelectDeviceBinding>inflateInternal(inflater, R.layout.fragment_select_device, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentSelectDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentSelectDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and unattached, leaving placement of the root view to the caller.
    return ViewDataBinding.<FragmentSelectDeviceBinding>inflateInternal(inflater, R.layout.fragment_select_device, null, false, component);
  }

  @NonNull
  public static FragmentSelectDeviceBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentSelectDeviceBinding bind(@NonNull View view, @Nullable Object component) {
    // Binds a view tree already inflated from fragment_select_device and casts the result to this
    // type.
    return (FragmentSelectDeviceBinding)bind(component, view, R.layout.fragment_select_device);
  }
}
