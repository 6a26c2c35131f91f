/*
 * Gives typed access to the views of the activity_single_image_new layout and to its one layout
 * variable, a DeviceListViewModel. The static inflate and bind methods return a concrete subclass,
 * which passes every view it finds to the protected constructor; the constructor stores them in
 * public final fields. The subclass also implements setDeviceList, so assigning the model
 * schedules a rebind of the views. Callers inflate or bind first and then set the model, and
 * getDeviceList returns mDeviceList exactly as it stands.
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
import com.ixtevio.ui.single_image.ShareMenu;

import ooo.oxo.library.widget.PullBackLayout;

public abstract class ActivitySingleImageNewBinding extends ViewDataBinding {

    /**
     * Starts out null. The subclass's setDeviceList assigns it before asking for a rebind, and
     * getDeviceList hands it back unchanged.
     */
    @Bindable
    protected DeviceListViewModel mDeviceList;

    /**
     * Receives each view already located in the inflated hierarchy. The first three arguments go
     * to ViewDataBinding, where _localFieldCount sets how many observables the subclass can listen
     * to at once.
     */
    protected ActivitySingleImageNewBinding(Object _bindingComponent, View _root, int _localFieldCount,
            View bottomGradient, ImageView btnShare, AppCompatButton buttonCancelProgress,
            TextView fileConversionPercent, TextView fileCount, ImageButton infoBtnHide,
            ImageButton infoHdmiPlay, LinearLayout progressDialogLayout, PullBackLayout puller,
            FrameLayout rootLayout, ShareMenu shareMenu, View space, ImageView throbberImg,
            FrameLayout toolbarInfo, HackyViewPager vpImages) {
        super(_bindingComponent, _root, _localFieldCount);
        this.bottomGradient = bottomGradient;
        this.btnShare = btnShare;
        this.buttonCancelProgress = buttonCancelProgress;
        this.fileConversionPercent = fileConversionPercent;
        this.fileCount = fileCount;
        this.infoBtnHide = infoBtnHide;
        this.infoHdmiPlay = infoHdmiPlay;
        this.progressDialogLayout = progressDialogLayout;
        this.puller = puller;
        this.rootLayout = rootLayout;
        this.shareMenu = shareMenu;
        this.space = space;
        this.throbberImg = throbberImg;
        this.toolbarInfo = toolbarInfo;
        this.vpImages = vpImages;
    }

    /**
     * The subclass implements this by storing the model, marking the bindings dirty and requesting
     * a rebind, so callers only need this abstract type.
     */
    public abstract void setDeviceList(DeviceListViewModel deviceList);

    public DeviceListViewModel getDeviceList() {
        return mDeviceList;
    }

    /**
     * Each view field is final and assigned once in the constructor, so a rebind changes the
     * views' state but never which view objects the fields point to.
     */
    public final View bottomGradient;

    public final ImageView btnShare;

    public final AppCompatButton buttonCancelProgress;

    public final TextView fileConversionPercent;

    public final TextView fileCount;

    public final ImageButton infoBtnHide;

    public final ImageButton infoHdmiPlay;

    public final LinearLayout progressDialogLayout;

    public final PullBackLayout puller;

    public final FrameLayout rootLayout;

    public final ShareMenu shareMenu;

    public final View space;

    public final ImageView throbberImg;

    public final FrameLayout toolbarInfo;

    public final HackyViewPager vpImages;

    /**
     * Inflates under an optional parent with the default binding component. When attachToRoot is
     * false, the parent only supplies layout parameters and the caller adds the root view itself.
     */
    @NonNull
    public static ActivitySingleImageNewBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Does the actual inflation for the three-argument overload. It passes this layout's id and
     * the given component to ViewDataBinding.inflateInternal and returns the result typed as this
     * binding.
     */
    @NonNull
    @Deprecated
    public static ActivitySingleImageNewBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<ActivitySingleImageNewBinding>inflateInternal(inflater, R.layout.activity_single_image_new, root, attachToRoot, component);
    }

    /**
     * Inflates with no parent and no attachment, for callers that place the root view themselves.
     */
    @NonNull
    public static ActivitySingleImageNewBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ActivitySingleImageNewBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        return ViewDataBinding.<ActivitySingleImageNewBinding>inflateInternal(inflater, R.layout.activity_single_image_new, null, false, component);
    }

    /**
     * Wraps a view already inflated from this layout instead of inflating a new one, using the
     * default component.
     */
    public static ActivitySingleImageNewBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ActivitySingleImageNewBinding bind(@NonNull View view,
            @Nullable Object component) {
        // The layout id tells ViewDataBinding.bind which binding to build for the view; the result
        // is cast to this type.
        return (ActivitySingleImageNewBinding)bind(component, view, R.layout.activity_single_image_new);
    }
}
