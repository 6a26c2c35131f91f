/*
 * Implements the single-image binding. It locates every view once, then keeps three things in step
 * with the DeviceListViewModel: the slideshow icon on infoHdmiPlay, the visibility of a
 * RelativeLayout, and the throbber animation. Setting the model, or a change to its isShowing or
 * showLoading observable, sets a bit in mDirtyFlags and leads to a rebind. The bits are 0x1 for
 * isShowing, 0x2 for showLoading, 0x4 for the model itself and 0x8 for a full refresh.
 * executeBindings then takes and clears those bits and rewrites only the views whose inputs
 * changed.
 */
package com.ixtevio.sample.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.ixtevio.companion.R;

public class ActivitySingleImageNewBindingImpl extends ActivitySingleImageNewBinding {

    /**
     * There are no included layouts. sViewsWithIds maps view ids to slots 5 through 16 of the
     * array mapBindings fills; slots 0 to 4 hold the views found by their binding tags.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.puller, 5);
        sViewsWithIds.put(R.id.vpImages, 6);
        sViewsWithIds.put(R.id.bottomGradient, 7);
        sViewsWithIds.put(R.id.btnShare, 8);
        sViewsWithIds.put(R.id.space, 9);
        sViewsWithIds.put(R.id.toolbar_info, 10);
        sViewsWithIds.put(R.id.info_btn_hide, 11);
        sViewsWithIds.put(R.id.shareMenu, 12);
        sViewsWithIds.put(com.ixtevio.kwiltkit.R.id.progress_dialog_layout, 13);
        sViewsWithIds.put(com.ixtevio.kwiltkit.R.id.file_conversion_percent, 14);
        sViewsWithIds.put(com.ixtevio.kwiltkit.R.id.file_count, 15);
        sViewsWithIds.put(com.ixtevio.kwiltkit.R.id.button_cancel_progress, 16);
    }
    // views
    @NonNull
    private final androidx.coordinatorlayout.widget.CoordinatorLayout mboundView1;
    /**
     * Reached only through its tag, not an id, so it gets a private field. executeBindings sets
     * its visibility from showLoading.
     */
    @NonNull
    private final android.widget.RelativeLayout mboundView3;

    /**
     * mapBindings walks the tree under root into a 17-slot array, one slot per index used below,
     * and the private constructor casts each slot into its field.
     */
    public ActivitySingleImageNewBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 17, sIncludes, sViewsWithIds));
    }
    /**
     * A local field count of 2 reserves listener slot 0 for isShowing and slot 1 for showLoading.
     * These slot numbers must match the ones used in updateRegistration and onFieldChange.
     */
    private ActivitySingleImageNewBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 2
            , (android.view.View) bindings[7]
            , (android.widget.ImageView) bindings[8]
            , (androidx.appcompat.widget.AppCompatButton) bindings[16]
            , (android.widget.TextView) bindings[14]
            , (android.widget.TextView) bindings[15]
            , (android.widget.ImageButton) bindings[11]
            , (android.widget.ImageButton) bindings[2]
            , (android.widget.LinearLayout) bindings[13]
            , (ooo.oxo.library.widget.PullBackLayout) bindings[5]
            , (android.widget.FrameLayout) bindings[0]
            , (com.ixtevio.ui.single_image.ShareMenu) bindings[12]
            , (android.view.View) bindings[9]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.FrameLayout) bindings[10]
            , (com.ixtevio.kwiltkit.views.HackyViewPager) bindings[6]
            );
        // The tags that marked these views for mapBindings are cleared once the views have been
        // captured.
        this.infoHdmiPlay.setTag(null);
        this.mboundView1 = (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView3 = (android.widget.RelativeLayout) bindings[3];
        this.mboundView3.setTag(null);
        this.rootLayout.setTag(null);
        this.throbberImg.setTag(null);
        // setRootTag records this binding on the root view so it can be found from that view
        // later. invalidateAll then schedules the first full evaluation.
        setRootTag(root);
        invalidateAll();
    }

    /**
     * Assigning 0x8 instead of OR-ing it marks a full refresh. Because 0x8 falls inside both 0xd
     * and 0xe, the next pass re-reads both observables and rewrites every bound view.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    /**
     * Returns true while any dirty bit is still waiting for executeBindings. It checks under the
     * same lock the writers use.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any id other than deviceList's leaves the binding unchanged and returns false.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 2 is the variable id of deviceList
        if (2 == variableId) {
            setDeviceList((com.ixtevio.ui.play_to_kwilt.DeviceListViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Sets bit 0x4, which lies in both 0xd and 0xe, so a new model refreshes the icon and the
     * loading views together. notifyPropertyChanged(2) tells listeners on this binding that
     * deviceList changed. A null model is accepted and binds as if both observables were false.
     */
    public void setDeviceList(@Nullable com.ixtevio.ui.play_to_kwilt.DeviceListViewModel DeviceList) {
        this.mDeviceList = DeviceList;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    /**
     * Called when an observable registered through updateRegistration changes; localFieldId is the
     * slot it was registered in. Returning true reports that the change affects the views.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeDeviceListIsShowing((androidx.databinding.ObservableBoolean) object, fieldId);
            case 1 :
                return onChangeDeviceListShowLoading((androidx.databinding.ObservableBoolean) object, fieldId);
        }
        return false;
    }
    /**
     * Only fieldId 0, the id an ObservableBoolean reports when set, marks 0x1. Example: isShowing
     * flips to true, so the next pass sees dirtyFlags 0x1. That passes 0xd but not 0xe, so only
     * the infoHdmiPlay drawable is recomputed and set, here func_slideshow_on.
     */
    private boolean onChangeDeviceListIsShowing(androidx.databinding.ObservableBoolean DeviceListIsShowing, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    /**
     * Marks 0x2 under the same fieldId rule. 0x2 passes only the 0xe test, so only the
     * RelativeLayout visibility and the throbber are refreshed.
     */
    private boolean onChangeDeviceListShowLoading(androidx.databinding.ObservableBoolean DeviceListShowLoading, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // The flags are copied and zeroed under the lock. A change that arrives while this pass
        // runs then sets fresh bits for the next pass instead of being cleared unseen.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.ixtevio.ui.play_to_kwilt.DeviceListViewModel deviceList = mDeviceList;
        androidx.databinding.ObservableBoolean deviceListIsShowing = null;
        boolean deviceListIsShowingGet = false;
        android.graphics.drawable.Drawable deviceListIsShowingInfoHdmiPlayAndroidDrawableInfoHdmiPlayFuncSlideshowOnInfoHdmiPlayFuncSlideshowOffJavaLangObjectNull = null;
        androidx.databinding.ObservableBoolean deviceListShowLoading = null;
        boolean deviceListShowLoadingGet = false;
        int deviceListShowLoadingViewGoneViewVisible = 0;

        if ((dirtyFlags & 0xfL) != 0) {


                // 0xd combines the isShowing bit with the model and full-refresh bits.
                if ((dirtyFlags & 0xdL) != 0) {

                        if (deviceList != null) {
                            // read deviceList.isShowing
                            deviceListIsShowing = deviceList.isShowing();
                        }
                        // Registering again on every pass moves listener slot 0 to the current
                        // model's observable. With a null model the null value drops the old
                        // listener, and deviceListIsShowingGet stays false, which selects
                        // func_slideshow_off.
                        updateRegistration(0, deviceListIsShowing);

                        if (deviceListIsShowing != null) {
                            // read deviceList.isShowing.get()
                            deviceListIsShowingGet = deviceListIsShowing.get();
                        }
                    if((dirtyFlags & 0xdL) != 0) {
                        if(deviceListIsShowingGet) {
                                dirtyFlags |= 0x80L;
                        }
                        else {
                                dirtyFlags |= 0x40L;
                        }
                    }
                        // read deviceList.isShowing.get() ? @drawable/func_slideshow_on : @drawable/func_slideshow_off
                        deviceListIsShowingInfoHdmiPlayAndroidDrawableInfoHdmiPlayFuncSlideshowOnInfoHdmiPlayFuncSlideshowOffJavaLangObjectNull = ((deviceListIsShowingGet) ? (getDrawableFromResource(infoHdmiPlay, com.ixtevio.sample.R.drawable.func_slideshow_on)) : (getDrawableFromResource(infoHdmiPlay, com.ixtevio.sample.R.drawable.func_slideshow_off)));
                }
                // 0xe combines the showLoading bit with the model and full-refresh bits. If the
                // model or its observable is null, deviceListShowLoadingGet stays false, which
                // gives View.GONE.
                if ((dirtyFlags & 0xeL) != 0) {

                        if (deviceList != null) {
                            // read deviceList.showLoading
                            deviceListShowLoading = deviceList.getShowLoading();
                        }
                        updateRegistration(1, deviceListShowLoading);

                        if (deviceListShowLoading != null) {
                            // read deviceList.showLoading.get()
                            deviceListShowLoadingGet = deviceListShowLoading.get();
                        }


                        if((dirtyFlags & 0xeL) != 0) {
                            if(deviceListShowLoadingGet) {
                                    dirtyFlags |= 0x20L;
                            }
                            else {
                                    dirtyFlags |= 0x10L;
                            }
                        }
                    // read deviceList.showLoading.get() ? View.VISIBLE : View.GONE
                    deviceListShowLoadingViewGoneViewVisible = ((deviceListShowLoadingGet) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
                }
        }
        // Views are written only after every value is computed, and each write is guarded by the
        // same mask that decided whether its value was read.
        if ((dirtyFlags & 0xdL) != 0) {

            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.infoHdmiPlay, deviceListIsShowingInfoHdmiPlayAndroidDrawableInfoHdmiPlayFuncSlideshowOnInfoHdmiPlayFuncSlideshowOffJavaLangObjectNull);
        }
        if ((dirtyFlags & 0xeL) != 0) {

            this.mboundView3.setVisibility(deviceListShowLoadingViewGoneViewVisible);
            // The throbber receives the raw boolean through the showLoading binding adapter, while
            // its container gets View.VISIBLE or View.GONE.
            com.ixtevio.utils.BindingAdaptersKt.showLoading(this.throbberImg, deviceListShowLoadingGet);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
