/*
 * Declares the views of the destination-selection layout as public final fields, plus a protected,
 * bindable DeviceListViewModel. Subclasses fill these fields by casting slots of their mapped
 * bindings array. The static inflate and bind methods all send the layout id
 * activity_select_destination to ViewDataBinding's inflateInternal or bind, and the deprecated
 * overloads accept an explicit binding component.
 */
package com.ixtevio.sample.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtevio.sample.R;
import com.ixtevio.ui.play_to_kwilt.DeviceListViewModel;

public abstract class ActivitySelectDestinationBinding extends ViewDataBinding {

    @NonNull
    public final ImageView btnBrowserBack;

    @NonNull
    public final Button btnDone;

    @NonNull
    public final TextView cancel;

    @NonNull
    public final ImageView ivAddFolder;

    @NonNull
    public final FrameLayout layoutBtnDone;

    @NonNull
    public final RelativeLayout rlToolbar;

    /**
     * Typed as a plain View, so the root can be any view type in either layout variant.
     */
    @NonNull
    public final View rootLayout;

    @NonNull
    public final RecyclerView rvShoeboxes;

    @NonNull
    public final Toolbar toolbar;

    @NonNull
    public final TextView txtFolderTitle;

    @NonNull
    public final TextView txtShoeboxAccess;

    @Bindable
    protected DeviceListViewModel mVm;

    /**
     * _localFieldCount tells the base class how many observable registration slots to reserve.
     * Both subclasses pass 1.
     */
    protected ActivitySelectDestinationBinding(Object _bindingComponent, View _root, int _localFieldCount,
        ImageView btnBrowserBack, Button btnDone, TextView cancel, ImageView ivAddFolder,
        FrameLayout layoutBtnDone, RelativeLayout rlToolbar, View rootLayout, RecyclerView rvShoeboxes,
        Toolbar toolbar, TextView txtFolderTitle, TextView txtShoeboxAccess) {
        super(_bindingComponent, _root, _localFieldCount);
        this.btnBrowserBack = btnBrowserBack;
        this.btnDone = btnDone;
        this.cancel = cancel;
        this.ivAddFolder = ivAddFolder;
        this.layoutBtnDone = layoutBtnDone;
        this.rlToolbar = rlToolbar;
        this.rootLayout = rootLayout;
        this.rvShoeboxes = rvShoeboxes;
        this.toolbar = toolbar;
        this.txtFolderTitle = txtFolderTitle;
        this.txtShoeboxAccess = txtShoeboxAccess;
    }

    /**
     * Subclasses decide whether changing the view model marks the layout dirty and requests a
     * rebind.
     */
    public abstract void setVm(@Nullable DeviceListViewModel vm);

    @Nullable
    public DeviceListViewModel getVm() {
        return mVm;
    }

    /**
     * Uses the default binding component, so custom binding adapters come from DataBindingUtil's
     * global setting.
     */
    @NonNull
    public static ActivitySelectDestinationBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ActivitySelectDestinationBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // The cast holds only if activity_select_destination is a data-binding layout whose
        // binding is this class or one of its subclasses.
        return (ActivitySelectDestinationBinding)ViewDataBinding.<ActivitySelectDestinationBinding>inflateInternal(inflater, R.layout.activity_select_destination, root, attachToRoot, component);
    }
    @NonNull
    public static ActivitySelectDestinationBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ActivitySelectDestinationBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        return (ActivitySelectDestinationBinding)ViewDataBinding.<ActivitySelectDestinationBinding>inflateInternal(inflater, R.layout.activity_select_destination, null, false, component);
    }
    /**
     * Wraps an already-inflated view, which must be the root of activity_select_destination.
     */
    public static ActivitySelectDestinationBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static ActivitySelectDestinationBinding bind(@NonNull View view,
            @Nullable Object component) {
        return (ActivitySelectDestinationBinding)bind(component, view, R.layout.activity_select_destination);
    }
}
