/*
 * Declares the typed binding for the setup error screen: final references to the desc, next,
 * progress and title views and a bindable DeviceSetupViewModel slot. The static inflate and bind
 * methods without a component argument pass DataBindingUtil's default component to their twins.
 * Those twins build the binding for layout fragment_setup_error through ViewDataBinding. The
 * concrete subclass implements setVm and performs the view updates.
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

public abstract class FragmentSetupErrorBinding extends ViewDataBinding {
  @NonNull
  public final AppCompatTextView desc;

  @NonNull
  public final AppCompatButton next;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final AppCompatTextView title;

  @Bindable
  protected DeviceSetupViewModel mVm;

  /**
   * The views are set once here, and _localFieldCount is the number of observables the base class
   * tracks.
   */
  protected FragmentSetupErrorBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppCompatTextView desc, AppCompatButton next, ProgressBar progress,
      AppCompatTextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.desc = desc;
    this.next = next;
    this.progress = progress;
    this.title = title;
  }

  /**
   * Implemented by the concrete subclass, which stores the model and schedules a rebind. getVm
   * returns null until a model is set.
   */
  public abstract void setVm(@Nullable DeviceSetupViewModel Vm);

  @Nullable
  public DeviceSetupViewModel getVm() {
    return mVm;
  }

  @NonNull
  public static FragmentSetupErrorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentSetupErrorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // attachToRoot chooses whether the inflated tree is added to root or only takes its layout
    // parameters.
    return ViewDataBinding.<FragmentSetupErrorBinding>inflateInternal(inflater, R.layout.fragment_setup_error, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentSetupErrorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentSetupErrorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragmentSetupErrorBinding>inflateInternal(inflater, R.layout.fragment_setup_error, null, false, component);
  }

  public static FragmentSetupErrorBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentSetupErrorBinding bind(@NonNull View view, @Nullable Object component) {
    // The layout id tells ViewDataBinding which binding to create for an already inflated view.
    return (FragmentSetupErrorBinding)bind(component, view, R.layout.fragment_setup_error);
  }
}
