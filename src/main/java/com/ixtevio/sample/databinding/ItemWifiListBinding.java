/*
 * Declares the binding contract for the item_wifi_list layout, a Wi-Fi list row with an icon, a
 * name text view and a ConstraintLayout wrapper. The bindable variables are a DeviceSetupViewModel
 * and an IntWrapper holder, whose number selects the row's entry. The static inflate and bind
 * methods go through ViewDataBinding with R.layout.item_wifi_list, and the overloads without a
 * component use DataBindingUtil's default component.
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
import androidx.databinding.ViewDataBinding;

import com.ixtevio.sample.R;
import com.ixtevio.ui.setup_new_device.DeviceSetupViewModel;
import com.ixtevio.utils.IntWrapper;

public abstract class ItemWifiListBinding extends ViewDataBinding {
    /**
     * Both variables start null and are assigned only through the abstract setters.
     */
    @Bindable
    protected DeviceSetupViewModel mVm;
    @Nullable
    @Bindable
    protected IntWrapper mHolder;

    /**
     * The wrapper passed here is the layout's root view, as the implementation maps it from slot
     * 0.
     */
    protected ItemWifiListBinding(Object _bindingComponent, View _root, int _localFieldCount,
        ImageView icon, TextView wifiNameText, ConstraintLayout wrapper) {
  super(_bindingComponent, _root, _localFieldCount);
  this.icon = icon;
  this.wifiNameText = wifiNameText;
  this.wrapper = wrapper;
  }
    /**
     * Implementations decide whether setting a variable marks the binding dirty and schedules a
     * rebind.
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
  public final ImageView icon;

  @NonNull
  public final TextView wifiNameText;

  @NonNull
  public final ConstraintLayout wrapper;

  @NonNull
    public static ItemWifiListBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ItemWifiListBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // With a null root and attachToRoot false, the inflated row is returned unattached.
        return androidx.databinding.ViewDataBinding.<ItemWifiListBinding>inflateInternal(inflater, R.layout.item_wifi_list, null, false, component);
    }

  @NonNull
    public static ItemWifiListBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ItemWifiListBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // When attachToRoot is true, the row is added to root during inflation.
        return androidx.databinding.ViewDataBinding.<ItemWifiListBinding>inflateInternal(inflater, R.layout.item_wifi_list, root, attachToRoot, component);
    }

  @NonNull
    public static ItemWifiListBinding bind(@NonNull View view) {
        return bind(view, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ItemWifiListBinding bind(@NonNull View view, @Nullable Object component) {
        // The cast means the view must come from item_wifi_list for the returned type to match.
        return (ItemWifiListBinding)bind(component, view, R.layout.item_wifi_list);
    }
}
