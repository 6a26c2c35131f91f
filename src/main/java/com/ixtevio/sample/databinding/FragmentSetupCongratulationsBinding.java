/*
 * Declares the binding type for the fragment_setup_congratulations layout. It holds final
 * references to nine views and the bindable view model field, while a subclass implements setVm.
 * Each static inflate overload ends in ViewDataBinding.inflateInternal with that layout id, and
 * each bind overload ends in the base bind with that id. Overloads without a component pass
 * DataBindingUtil's default component.
 */
package com.ixtevio.sample.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.ixtevio.sample.R;
import com.ixtevio.ui.setup_new_device.DeviceSetupViewModel;

public abstract class FragmentSetupCongratulationsBinding extends ViewDataBinding {

  @NonNull
  public final androidx.appcompat.widget.AppCompatTextView askGoPrefs;

  @NonNull
  public final androidx.appcompat.widget.AppCompatButton btnChooseWifi;

  @NonNull
  public final ImageView checkImage;

  @NonNull
  public final androidx.appcompat.widget.AppCompatTextView desc;

  @NonNull
  public final androidx.appcompat.widget.AppCompatButton exit;

  @NonNull
  public final androidx.appcompat.widget.AppCompatButton goToPrefs;

  @NonNull
  public final androidx.constraintlayout.widget.ConstraintLayout imageLayout;

  @NonNull
  public final ImageView kwiltDevice;

  @NonNull
  public final androidx.appcompat.widget.AppCompatTextView title;

  /**
   * Set only through a subclass's setVm and read by getVm. It stays null until a view model is
   * supplied.
   */
  @Bindable
  protected DeviceSetupViewModel mVm;

  /**
   * _localFieldCount tells the base class how many observable slots to reserve. The view arguments
   * are stored as given, in the order the subclass passes them from its mapped array.
   */
  protected FragmentSetupCongratulationsBinding(Object _bindingComponent, View _root,
      int _localFieldCount, androidx.appcompat.widget.AppCompatTextView askGoPrefs,
      androidx.appcompat.widget.AppCompatButton btnChooseWifi, ImageView checkImage,
      androidx.appcompat.widget.AppCompatTextView desc, androidx.appcompat.widget.AppCompatButton exit,
      androidx.appcompat.widget.AppCompatButton goToPrefs,
      androidx.constraintlayout.widget.ConstraintLayout imageLayout, ImageView kwiltDevice,
      androidx.appcompat.widget.AppCompatTextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.askGoPrefs = askGoPrefs;
    this.btnChooseWifi = btnChooseWifi;
    this.checkImage = checkImage;
    this.desc = desc;
    this.exit = exit;
    this.goToPrefs = goToPrefs;
    this.imageLayout = imageLayout;
    this.kwiltDevice = kwiltDevice;
    this.title = title;
  }

  /**
   * Implementations store the view model, mark it dirty and request a rebind, so views update on
   * the next binding pass.
   */
  public abstract void setVm(@Nullable DeviceSetupViewModel vm);

  @Nullable
  public DeviceSetupViewModel getVm() {
    return mVm;
  }

  @NonNull
  public static FragmentSetupCongratulationsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Passes root and attachToRoot unchanged. With attachToRoot true, the inflated root is added
    // to the given parent.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentSetupCongratulationsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentSetupCongratulationsBinding>inflateInternal(inflater, R.layout.fragment_setup_congratulations, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentSetupCongratulationsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, so the caller must add the returned root view
    // itself.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentSetupCongratulationsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragmentSetupCongratulationsBinding>inflateInternal(inflater, R.layout.fragment_setup_congratulations, null, false, component);
  }

  /**
   * Wraps a view that is already inflated from this layout instead of inflating a new one.
   */
  public static FragmentSetupCongratulationsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentSetupCongratulationsBinding bind(@NonNull View view,
      @Nullable Object component) {
    // Looks up the binding for the given view and layout id and casts the result to this type.
    return (FragmentSetupCongratulationsBinding)bind(component, view, R.layout.fragment_setup_congratulations);
  }
}
