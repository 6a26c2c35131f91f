/*
 * Gives typed access to the views of the activity_single_image_transfer layout and to its
 * DeviceListViewModel variable. It has no HDMI play button or share menu field. A concrete
 * subclass returned by inflate or bind hands the located views to the protected constructor, which
 * stores them in public final fields. setDeviceList is left to that subclass, and getDeviceList
 * returns mDeviceList as it stands.
 */
package com.ixtevio.sample.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.ixtevio.kwiltkit.views.HackyViewPager;
import com.ixtevio.sample.R;
import com.ixtevio.ui.play_to_kwilt.DeviceListViewModel;

import ooo.oxo.library.widget.PullBackLayout;

public abstract class ActivitySingleImageTransferBinding extends ViewDataBinding {

    /**
     * Null until a model is assigned. The subclass's setter stores it here before asking for a
     * rebind.
     */
    @Bindable
    protected DeviceListViewModel mDeviceList;

    /**
     * Each argument after the first three is a view already found in the inflated tree.
     * _localFieldCount tells ViewDataBinding how many observables may be watched.
     */
    protected ActivitySingleImageTransferBinding(Object _bindingComponent, View _root, int _localFieldCount,
            View bottomGradient, ImageView btnShare, AppCompatButton buttonCancelProgress,
            TextView fileConversionPercent, TextView fileCount, ImageButton infoBtnHide,
            LinearLayout progressDialogLayout, PullBackLayout puller, FrameLayout rootLayout,
            View space, ImageView throbberImg, FrameLayout toolbarInfo, HackyViewPager vpImages) {
        super(_bindingComponent, _root, _localFieldCount);
        this.bottomGradient = bottomGradient;
        this.btnShare = btnShare;
        this.buttonCancelProgress = buttonCancelProgress;
        this.fileConversionPercent = fileConversionPercent;
        this.fileCount = fileCount;
        this.infoBtnHide = infoBtnHide;
        this.progressDialogLayout = progressDialogLayout;
        this.puller = puller;
        this.rootLayout = rootLayout;
        this.space = space;
        this.throbberImg = throbberImg;
        this.toolbarInfo = toolbarInfo;
        this.vpImages = vpImages;
    }

    /**
     * The subclass implements this; calling it stores the model, marks it dirty and schedules
     * executeBindings.
     */
    public abstract void setDeviceList(DeviceListViewModel deviceList);

    public DeviceListViewModel getDeviceList() {
        return mDeviceList;
    }

    /**
     * Every view field is final and set once by the constructor, so it refers to the same view for
     * the life of the binding.
     */
    public final View bottomGradient;

    public final ImageView btnShare;

    public final AppCompatButton buttonCancelProgress;

    public final TextView fileConversionPercent;

    public final TextView fileCount;

    public final ImageButton infoBtnHide;

    public final LinearLayout progressDialogLayout;

    public final PullBackLayout puller;

    public final FrameLayout rootLayout;

    public final View space;

    public final ImageView throbberImg;

    public final FrameLayout toolbarInfo;

    public final HackyViewPager vpImages;

    /**
     * Uses the default binding component. With attachToRoot false, the parent only supplies layout
     * parameters.
     */
    @NonNull
    public static ActivitySingleImageTransferBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Passes this layout's id and the component to ViewDataBinding.inflateInternal and returns the
     * result typed as this binding.
     */
    @NonNull
    @Deprecated
    public static ActivitySingleImageTransferBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<ActivitySingleImageTransferBinding>inflateInternal(inflater, R.layout.activity_single_image_transfer, root, attachToRoot, component);
    }

    /**
     * Inflates without a parent, so the caller must attach the root view itself.
     */
    @NonNull
    public static ActivitySingleImageTransferBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ActivitySingleImageTransferBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        return ViewDataBinding.<ActivitySingleImageTransferBinding>inflateInternal(inflater, R.layout.activity_single_image_transfer, null, false, component);
    }

    /**
     * Builds the binding around a view that was already inflated from this layout.
     */
    public static ActivitySingleImageTransferBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ActivitySingleImageTransferBinding bind(@NonNull View view,
            @Nullable Object component) {
        // The layout id tells ViewDataBinding.bind which binding to create for the view; the
        // result is cast to this type.
        return (ActivitySingleImageTransferBinding)bind(component, view, R.layout.activity_single_image_transfer);
    }
}
