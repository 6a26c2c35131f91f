/*
 * Declares the binding contract for the item_setup_device_list layout. It exposes three views (two
 * squared images and a text view) and two bindable variables, a DeviceSetupViewModel and an
 * IntWrapper. The static inflate and bind methods create or attach an instance through
 * ViewDataBinding using that layout id, and the overloads without a component argument pass
 * DataBindingUtil's default component. Subclasses decide what setVm and setHolder do with the
 * stored values.
 */
package com.ixtevio.sample.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.ixtevio.kwiltkit.views.KwiltTextView;
import com.ixtevio.kwiltkit.views.SquaredImageView;
import com.ixtevio.sample.R;
import com.ixtevio.ui.setup_new_device.DeviceSetupViewModel;
import com.ixtevio.utils.IntWrapper;

public abstract class ItemSetupDeviceListBinding extends ViewDataBinding {
    /**
     * Both variables are left null until a caller sets them through the abstract setters.
     */
    @Bindable
    protected DeviceSetupViewModel mVm;
    @Nullable
    @Bindable
    protected IntWrapper mHolder;

    /**
     * The views arrive already located and are stored in final fields. The local field count is
     * passed straight on to ViewDataBinding.
     */
    protected ItemSetupDeviceListBinding(Object _bindingComponent, View _root,
        int _localFieldCount, SquaredImageView ivCheckIcon,
        SquaredImageView ivIcon, KwiltTextView txtName) {
  super(_bindingComponent, _root, _localFieldCount);
  this.ivCheckIcon = ivCheckIcon;
  this.ivIcon = ivIcon;
  this.txtName = txtName;
  }
    /**
     * The contract ends at assigning mVm or mHolder; whether a set value triggers a rebind is
     * decided by the implementation.
     */
    public abstract void setVm(@Nullable DeviceSetupViewModel Vm);
    public abstract void setHolder(@Nullable IntWrapper Holder);
    @Nullable
    public DeviceSetupViewModel getVm() {
        return mVm;
    }

    @Nullable
    public IntWrapper getHolder() {
        return mHolder;
    }

  @NonNull
  public final KwiltTextView txtName;

  @NonNull
  public final SquaredImageView ivIcon;

  @NonNull
  public final SquaredImageView ivCheckIcon;

  @NonNull
    public static ItemSetupDeviceListBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent, so the row's root layout parameters are not resolved against
        // any container.
        return inflate(inflater, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ItemSetupDeviceListBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // Passing a null root with attachToRoot false returns the inflated view detached.
        return androidx.databinding.ViewDataBinding.<ItemSetupDeviceListBinding>inflateInternal(inflater, R.layout.item_setup_device_list, null, false, component);
    }

  @NonNull
    public static ItemSetupDeviceListBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ItemSetupDeviceListBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return androidx.databinding.ViewDataBinding.<ItemSetupDeviceListBinding>inflateInternal(inflater, R.layout.item_setup_device_list, root, attachToRoot, component);
    }

  @NonNull
    public static ItemSetupDeviceListBinding bind(@NonNull View view) {
        return bind(view, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ItemSetupDeviceListBinding bind(@NonNull View view, @Nullable Object component) {
        // The result is cast to this type, so it only fits a view inflated from
        // item_setup_device_list.
        return (ItemSetupDeviceListBinding)bind(component, view, R.layout.item_setup_device_list);
    }
}
