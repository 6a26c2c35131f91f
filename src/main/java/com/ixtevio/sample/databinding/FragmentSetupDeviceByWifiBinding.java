/*
 * Declares the binding type for the fragment_setup_device_by_wifi layout, holding the desc and
 * title text views, the progress bar and the bindable view model. A subclass implements setVm. The
 * static inflate and bind overloads all pass this layout id to ViewDataBinding, using
 * DataBindingUtil's default component when none is given.
 */
package com.ixtevio.sample.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.ixtevio.sample.R;
import com.ixtevio.ui.setup_new_device.DeviceSetupViewModel;

public abstract class FragmentSetupDeviceByWifiBinding extends ViewDataBinding {

  @NonNull
  public final androidx.appcompat.widget.AppCompatTextView desc;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final androidx.appcompat.widget.AppCompatTextView title;

  /**
   * Written by the subclass's setVm and returned by getVm; it is null until set.
   */
  @Bindable
  protected DeviceSetupViewModel mVm;

  /**
   * _localFieldCount sets how many observables the base class can track; the three views are
   * stored as passed.
   */
  protected FragmentSetupDeviceByWifiBinding(Object _bindingComponent, View _root,
      int _localFieldCount, androidx.appcompat.widget.AppCompatTextView desc, ProgressBar progress,
      androidx.appcompat.widget.AppCompatTextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.desc = desc;
    this.progress = progress;
    this.title = title;
  }

  /**
   * Implementations store the view model and request a rebind so both text views refresh.
   */
  public abstract void setVm(@Nullable DeviceSetupViewModel vm);

  @Nullable
  public DeviceSetupViewModel getVm() {
    return mVm;
  }

  @NonNull
  public static FragmentSetupDeviceByWifiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Keeps root and attachToRoot and supplies the default component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentSetupDeviceByWifiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentSetupDeviceByWifiBinding>inflateInternal(inflater, R.layout.fragment_setup_device_by_wifi, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentSetupDeviceByWifiBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the returned root is not attached anywhere.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentSetupDeviceByWifiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragmentSetupDeviceByWifiBinding>inflateInternal(inflater, R.layout.fragment_setup_device_by_wifi, null, false, component);
  }

  public static FragmentSetupDeviceByWifiBinding bind(@NonNull View view) {
    // Binds a view already inflated from this layout.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentSetupDeviceByWifiBinding bind(@NonNull View view,
      @Nullable Object component) {
    // Casts the binding found for the view and this layout id to this type.
    return (FragmentSetupDeviceByWifiBinding)bind(component, view, R.layout.fragment_setup_device_by_wifi);
  }
}
