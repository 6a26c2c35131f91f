/*
 * Declares the typed binding for one item in a device list: final references to an image view and
 * a text view, plus two bindable variables, a DeviceListViewModel and a MediaSource device. The
 * concrete subclass implements both setters, and the getters return whatever was last stored, or
 * null before any set. The static inflate and bind overloads without a component argument pass
 * DataBindingUtil's default component on to twins that build the binding for layout
 * item_select_device.
 */
package com.ixtevio.sample.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.ixtevio.kwiltkit.mediasources.MediaSource;
import com.ixtevio.sample.R;
import com.ixtevio.ui.play_to_kwilt.DeviceListViewModel;

public abstract class ItemSelectDeviceBinding extends ViewDataBinding {
  @NonNull
  public final AppCompatImageView transferToShoeboxImage;

  @NonNull
  public final AppCompatTextView transferToShoeboxTv;

  @Bindable
  protected DeviceListViewModel mVm;

  @Bindable
  protected MediaSource mDevice;

  /**
   * Stores the two view references once and hands _localFieldCount to the base class.
   */
  protected ItemSelectDeviceBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppCompatImageView transferToShoeboxImage, AppCompatTextView transferToShoeboxTv) {
    super(_bindingComponent, _root, _localFieldCount);
    this.transferToShoeboxImage = transferToShoeboxImage;
    this.transferToShoeboxTv = transferToShoeboxTv;
  }

  public abstract void setVm(@Nullable DeviceListViewModel Vm);

  @Nullable
  public DeviceListViewModel getVm() {
    return mVm;
  }

  /**
   * Setting the device leaves mVm untouched, because each bindable variable has its own setter.
   */
  public abstract void setDevice(@Nullable MediaSource Device);

  @Nullable
  public MediaSource getDevice() {
    return mDevice;
  }

  @NonNull
  public static ItemSelectDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemSelectDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // attachToRoot decides whether the row is added to root or only takes its layout parameters.
    return ViewDataBinding.<ItemSelectDeviceBinding>inflateInternal(inflater, R.layout.item_select_device, root, attachToRoot, component);
  }

  @NonNull
  public static ItemSelectDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemSelectDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ItemSelectDeviceBinding>inflateInternal(inflater, R.layout.item_select_device, null, false, component);
  }

  public static ItemSelectDeviceBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemSelectDeviceBinding bind(@NonNull View view, @Nullable Object component) {
    // The layout id tells ViewDataBinding which binding to create for the given view.
    return (ItemSelectDeviceBinding)bind(component, view, R.layout.item_select_device);
  }
}
