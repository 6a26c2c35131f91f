/*
 * Declares the typed binding for the pre-discovery setup screen: public references to its six
 * views plus a bindable DeviceSetupViewModel slot, with static inflate and bind entry points. Each
 * inflate or bind overload without a component argument forwards to its twin with
 * DataBindingUtil's default component. Those twins ask ViewDataBinding to build the binding for
 * layout fragment_setup_device_pre_discovery. A subclass stores the model in setVm and schedules
 * the view update.
 */
package com.ixtevio.sample.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.ixtevio.sample.R;
import com.ixtevio.ui.setup_new_device.DeviceSetupViewModel;

public abstract class FragmentSetupDevicePreDiscoveryBinding extends ViewDataBinding {
  @NonNull
  public final AppCompatTextView desc;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final AppCompatButton restartAutomaticScan;

  @NonNull
  public final ProgressBar throbber;

  @NonNull
  public final AppCompatTextView title;

  @NonNull
  public final AppCompatButton tryManualSetup;

  @Bindable
  protected DeviceSetupViewModel mVm;

  /**
   * _localFieldCount tells the base class how many observable slots to track, and the final view
   * references are set only here.
   */
  protected FragmentSetupDevicePreDiscoveryBinding(Object _bindingComponent, View _root,
      int _localFieldCount, AppCompatTextView desc, ProgressBar progress,
      AppCompatButton restartAutomaticScan, ProgressBar throbber, AppCompatTextView title,
      AppCompatButton tryManualSetup) {
    super(_bindingComponent, _root, _localFieldCount);
    this.desc = desc;
    this.progress = progress;
    this.restartAutomaticScan = restartAutomaticScan;
    this.throbber = throbber;
    this.title = title;
    this.tryManualSetup = tryManualSetup;
  }

  /**
   * Implemented by the concrete binding, which also marks the model dirty and requests a rebind.
   * getVm just returns the stored reference, which is null until a model is set.
   */
  public abstract void setVm(@Nullable DeviceSetupViewModel Vm);

  @Nullable
  public DeviceSetupViewModel getVm() {
    return mVm;
  }

  @NonNull
  public static FragmentSetupDevicePreDiscoveryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentSetupDevicePreDiscoveryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // When attachToRoot is false, root only supplies layout parameters and the returned view is
    // not added to it.
    return ViewDataBinding.<FragmentSetupDevicePreDiscoveryBinding>inflateInternal(inflater, R.layout.fragment_setup_device_pre_discovery, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentSetupDevicePreDiscoveryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentSetupDevicePreDiscoveryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With no parent and attachToRoot false, the inflated view comes back detached and without
    // parent layout parameters.
    return ViewDataBinding.<FragmentSetupDevicePreDiscoveryBinding>inflateInternal(inflater, R.layout.fragment_setup_device_pre_discovery, null, false, component);
  }

  public static FragmentSetupDevicePreDiscoveryBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentSetupDevicePreDiscoveryBinding bind(@NonNull View view,
      @Nullable Object component) {
    // Binds a view that is already inflated, and the layout id tells ViewDataBinding which binding
    // to build for it.
    return (FragmentSetupDevicePreDiscoveryBinding)bind(component, view, R.layout.fragment_setup_device_pre_discovery);
  }
}
