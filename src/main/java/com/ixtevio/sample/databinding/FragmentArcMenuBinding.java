/*
 * Holds typed references to the views of the fragment_arc_menu layout, among them an ArcLayout,
 * several AppCompatButtons and ImageViews, and exposes its ArcMenuViewModel variable as vm. The
 * static inflate and bind methods produce a concrete subclass, whose views go to the protected
 * constructor and are fixed in public final fields. That subclass implements setVm, while getVm
 * returns mVm as it stands.
 */
package com.ixtevio.sample.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.ixtevio.sample.R;
import com.ixtevio.ui.main.arc_menu.ArcMenuViewModel;
import com.ogaclejapan.arclayout.ArcLayout;

public abstract class FragmentArcMenuBinding extends ViewDataBinding {

    /**
     * Null until set. It is bindable, so its setter in the subclass can notify listeners when the
     * model changes.
     */
    @Bindable
    protected ArcMenuViewModel mVm;

    /**
     * Takes every view already located in the inflated tree. The first three arguments go to
     * ViewDataBinding, where _localFieldCount bounds the observables that can be watched.
     */
    protected FragmentArcMenuBinding(Object _bindingComponent, View _root, int _localFieldCount,
            ArcLayout arcLayout, ImageView camera, Button fab, AppCompatButton locationFabBtn,
            FrameLayout menuLayout, AppCompatButton mosaicFabBtn, AppCompatButton searchFabBtn,
            ImageView setting, ImageView shareDialogeImg, AppCompatButton sourceFabBtn,
            AppCompatButton timelineFabBtn) {
        super(_bindingComponent, _root, _localFieldCount);
        this.arcLayout = arcLayout;
        this.camera = camera;
        this.fab = fab;
        this.locationFabBtn = locationFabBtn;
        this.menuLayout = menuLayout;
        this.mosaicFabBtn = mosaicFabBtn;
        this.searchFabBtn = searchFabBtn;
        this.setting = setting;
        this.shareDialogeImg = shareDialogeImg;
        this.sourceFabBtn = sourceFabBtn;
        this.timelineFabBtn = timelineFabBtn;
    }

    /**
     * Left to the subclass, which decides how assigning the model triggers a rebind.
     */
    public abstract void setVm(ArcMenuViewModel vm);

    public ArcMenuViewModel getVm() {
        return mVm;
    }

    /**
     * Like the other view fields, this is final and assigned only in the constructor, so it keeps
     * the same view for the life of the binding.
     */
    public final ArcLayout arcLayout;

    public final ImageView camera;

    public final Button fab;

    public final AppCompatButton locationFabBtn;

    public final FrameLayout menuLayout;

    public final AppCompatButton mosaicFabBtn;

    public final AppCompatButton searchFabBtn;

    public final ImageView setting;

    public final ImageView shareDialogeImg;

    public final AppCompatButton sourceFabBtn;

    public final AppCompatButton timelineFabBtn;

    /**
     * Uses the default component. When attachToRoot is false, the parent only provides layout
     * parameters.
     */
    @NonNull
    public static FragmentArcMenuBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Hands this layout's id and the component to ViewDataBinding.inflateInternal and returns the
     * result typed as this binding.
     */
    @NonNull
    @Deprecated
    public static FragmentArcMenuBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<FragmentArcMenuBinding>inflateInternal(inflater, R.layout.fragment_arc_menu, root, attachToRoot, component);
    }

    /**
     * Inflates with no parent, so the caller adds the root view where needed.
     */
    @NonNull
    public static FragmentArcMenuBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static FragmentArcMenuBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        return ViewDataBinding.<FragmentArcMenuBinding>inflateInternal(inflater, R.layout.fragment_arc_menu, null, false, component);
    }

    /**
     * Wraps a view already inflated from fragment_arc_menu instead of inflating again.
     */
    public static FragmentArcMenuBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static FragmentArcMenuBinding bind(@NonNull View view, @Nullable Object component) {
        // The layout id lets ViewDataBinding.bind choose the binding for the view; the result is
        // cast to this type.
        return (FragmentArcMenuBinding)bind(component, view, R.layout.fragment_arc_menu);
    }
}
