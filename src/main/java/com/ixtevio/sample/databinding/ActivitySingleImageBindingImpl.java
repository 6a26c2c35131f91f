/*
 * Implements the single image binding. After mapping the layout's views once, it drives three
 * views from two ObservableBoolean fields of the deviceList model. isShowing picks the on or off
 * slideshow drawable for hdmiPlay, and showLoading sets the visibility of one container and the
 * loading state of throbberImg. Each source has its own listener slot and dirty bit, and each
 * output block has its own mask, so a change to one flag recomputes only the views that depend on
 * it. Setting deviceList or invalidating marks both blocks.
 */
package com.ixtevio.sample.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.ixtevio.companion.R;

public class ActivitySingleImageBindingImpl extends ActivitySingleImageBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Slots 0 to 3 are absent here. The root at 0, hdmiPlay at 1, the container at 2 and
        // throbberImg at 3 are located by their binding tags. Every other slot number must match
        // the cast at that index in the private constructor.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.puller, 4);
        sViewsWithIds.put(R.id.vpImages, 5);
        sViewsWithIds.put(R.id.toolbar, 6);
        sViewsWithIds.put(com.ixtevio.sample.R.id.rl_toolbar, 7);
        sViewsWithIds.put(R.id.txt_title, 8);
        sViewsWithIds.put(com.ixtevio.kwiltkit.R.id.info_btn, 9);
        sViewsWithIds.put(R.id.btn_uncheck, 10);
        sViewsWithIds.put(R.id.btn_open_menu, 11);
        sViewsWithIds.put(R.id.ll_printer, 12);
        sViewsWithIds.put(R.id.btn_check, 13);
        sViewsWithIds.put(R.id.ll_number_image, 14);
        sViewsWithIds.put(R.id.txt_number_image, 15);
        sViewsWithIds.put(R.id.bottomGradient, 16);
        sViewsWithIds.put(R.id.btnShare, 17);
        sViewsWithIds.put(R.id.shareMenu, 18);
        sViewsWithIds.put(com.ixtevio.kwiltkit.R.id.progress_dialog_layout, 19);
        sViewsWithIds.put(com.ixtevio.kwiltkit.R.id.file_conversion_percent, 20);
        sViewsWithIds.put(com.ixtevio.kwiltkit.R.id.file_count, 21);
        sViewsWithIds.put(com.ixtevio.kwiltkit.R.id.button_cancel_progress, 22);
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout mboundView2;

    public ActivitySingleImageBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 23 is the size of the bindings array, covering indices 0 to 22.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 23, sIncludes, sViewsWithIds));
    }
    private ActivitySingleImageBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 2 is the observable slot count: slot 0 holds isShowing and slot 1 holds showLoading.
        super(bindingComponent, root, 2
            , (android.view.View) bindings[16]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[13]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[11]
            , (android.widget.ImageView) bindings[17]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[10]
            , (androidx.appcompat.widget.AppCompatButton) bindings[22]
            , (android.widget.TextView) bindings[20]
            , (android.widget.TextView) bindings[21]
            , (android.widget.ImageButton) bindings[1]
            , (android.widget.ImageButton) bindings[9]
            , (android.widget.RelativeLayout) bindings[14]
            , (android.widget.RelativeLayout) bindings[12]
            , (android.widget.LinearLayout) bindings[19]
            , (ooo.oxo.library.widget.PullBackLayout) bindings[4]
            , (android.widget.RelativeLayout) bindings[7]
            , (android.widget.FrameLayout) bindings[0]
            , (com.ixtevio.ui.single_image.ShareMenu) bindings[18]
            , (android.widget.ImageView) bindings[3]
            , (androidx.appcompat.widget.Toolbar) bindings[6]
            , (com.ixtevio.kwiltkit.views.BadgeView) bindings[15]
            , (com.ixtevio.kwiltkit.views.KwiltTextView) bindings[8]
            , (com.ixtevio.kwiltkit.views.HackyViewPager) bindings[5]
            );
        // Clears the binding tags on the four views that were found by tag, which frees their tags
        // for other code.
        this.hdmiPlay.setTag(null);
        this.mboundView2 = (android.widget.RelativeLayout) bindings[2];
        this.mboundView2.setTag(null);
        this.rootLayout.setTag(null);
        this.throbberImg.setTag(null);
        // Stores this binding on the root view so that DataBindingUtil can find it again from the
        // view.
        setRootTag(root);
        // Forces the first pass to compute both the drawable and the loading state.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x8 is the full-refresh bit and lies inside both block masks, 0xd and 0xe.
                // Assigning the value also drops the all-ones starting value.
                mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only variable id 2 is recognised, and any other id returns false. A wrong type fails the
        // cast.
        if (2 == variableId) {
            setDeviceList((com.ixtevio.ui.play_to_kwilt.DeviceListViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setDeviceList(@Nullable com.ixtevio.ui.play_to_kwilt.DeviceListViewModel DeviceList) {
        this.mDeviceList = DeviceList;
        synchronized(this) {
            // 0x4 marks deviceList itself. It is part of both masks because a new model can change
            // both observables.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The slot numbers match the updateRegistration calls in executeBindings: 0 is isShowing
        // and 1 is showLoading. Any other slot is ignored.
        switch (localFieldId) {
            case 0 :
                return onChangeDeviceListIsShowing((androidx.databinding.ObservableBoolean) object, fieldId);
            case 1 :
                return onChangeDeviceListShowLoading((androidx.databinding.ObservableBoolean) object, fieldId);
        }
        return false;
    }
    private boolean onChangeDeviceListIsShowing(androidx.databinding.ObservableBoolean DeviceListIsShowing, int fieldId) {
        // fieldId 0 means the ObservableBoolean's value was set. Bit 0x1 feeds only the 0xd block,
        // so only hdmiPlay is redrawn.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeDeviceListShowLoading(androidx.databinding.ObservableBoolean DeviceListShowLoading, int fieldId) {
        // Bit 0x2 feeds only the 0xe block, so only the loading views are updated.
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
        long dirtyFlags = 0;
        // Takes and clears the flags as one step under the lock, so a change during the view
        // updates sets new bits and triggers another pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        androidx.databinding.ObservableBoolean deviceListIsShowing = null;
        com.ixtevio.ui.play_to_kwilt.DeviceListViewModel deviceList = mDeviceList;
        boolean deviceListIsShowingGet = false;
        android.graphics.drawable.Drawable androidxDatabindingViewDataBindingSafeUnboxDeviceListIsShowingHdmiPlayAndroidDrawableFuncSlideshowOff = null;
        androidx.databinding.ObservableBoolean deviceListShowLoading = null;
        boolean deviceListShowLoadingGet = false;
        int androidxDatabindingViewDataBindingSafeUnboxDeviceListShowLoadingViewGONEViewVISIBLE = 0;

        // 0xf covers all four input bits. If none is set, nothing is recomputed and no view is
        // touched.
        if ((dirtyFlags & 0xfL) != 0) {


            // 0xd is 0x1, 0x4 and 0x8 combined: isShowing, deviceList and full refresh.
            if ((dirtyFlags & 0xdL) != 0) {



                    if (deviceList != null) {
                        // read deviceList.isShowing
                        deviceListIsShowing = deviceList.isShowing();
                    }
                    // Moves the slot 0 listener to the current isShowing observable. If deviceList
                    // is null, this only removes the old listener, and the value stays false.
                    updateRegistration(0, deviceListIsShowing);


                    if (deviceListIsShowing != null) {
                        // read deviceList.isShowing.get()
                        deviceListIsShowingGet = deviceListIsShowing.get();
                    }
                // 0x40 and 0x80 record the ternary branch in this local copy only, and nothing
                // reads them later.
                if((dirtyFlags & 0xdL) != 0) {
                    if(deviceListIsShowingGet) {
                            dirtyFlags |= 0x80L;
                    }
                    else {
                            dirtyFlags |= 0x40L;
                    }
                }


                    // read deviceList.isShowing.get() ? @drawable/func_slideshow_on : @drawable/func_slideshow_off
                    androidxDatabindingViewDataBindingSafeUnboxDeviceListIsShowingHdmiPlayAndroidDrawableFuncSlideshowOff = deviceListIsShowingGet ? getDrawableFromResource(hdmiPlay, com.ixtevio.sample.R.drawable.func_slideshow_on) : getDrawableFromResource(hdmiPlay, com.ixtevio.sample.R.drawable.func_slideshow_off);
            }
            // 0xe is 0x2, 0x4 and 0x8 combined: showLoading, deviceList and full refresh.
            if ((dirtyFlags & 0xeL) != 0) {



                    if (deviceList != null) {
                        // read deviceList.showLoading
                        deviceListShowLoading = deviceList.getShowLoading();
                    }
                    // Moves the slot 1 listener to the current showLoading observable. If either
                    // showLoading or deviceList is null, only the old listener is removed, and the
                    // value stays false.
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


                    // read androidx.databinding.ViewDataBinding.safeUnbox(deviceList.showLoading.get())
                    androidxDatabindingViewDataBindingSafeUnboxDeviceListShowLoadingViewGONEViewVISIBLE = androidx.databinding.ViewDataBinding.safeUnbox(deviceListShowLoadingGet) ? android.view.View.VISIBLE : android.view.View.GONE;
            }
        }
        // Example: a showLoading change sets only 0x2. Since 0x2 & 0xd is 0, this block is
        // skipped, while 0x2 & 0xe is 2, so the loading views below are updated.
        if ((dirtyFlags & 0xdL) != 0) {

            // The drawable was loaded from hdmiPlay's context in the 0xd block above. If isShowing
            // is false or deviceList is null, the off drawable is used.
            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.hdmiPlay, androidxDatabindingViewDataBindingSafeUnboxDeviceListIsShowingHdmiPlayAndroidDrawableFuncSlideshowOff);
        }
        if ((dirtyFlags & 0xeL) != 0) {

            // Example: if showLoading is true, the container becomes VISIBLE and throbberImg
            // receives true. If it is false or missing, the container becomes GONE and throbberImg
            // receives false.
            this.mboundView2.setVisibility(androidxDatabindingViewDataBindingSafeUnboxDeviceListShowLoadingViewGONEViewVISIBLE);
            com.ixtevio.utils.BindingAdaptersKt.showLoading(this.throbberImg, deviceListShowLoadingGet);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): deviceList.isShowing
        flag 1 (0x2L): deviceList.showLoading
        flag 2 (0x4L): deviceList
        flag 3 (0x8L): null
        flag 4 (0x10L): androidx.databinding.ViewDataBinding.safeUnbox(deviceList.showLoading.get()) ? View.VISIBLE : View.GONE
        flag 5 (0x20L): androidx.databinding.ViewDataBinding.safeUnbox(deviceList.showLoading.get()) ? View.VISIBLE : View.GONE
        flag 6 (0x40L): androidx.databinding.ViewDataBinding.safeUnbox(deviceList.isShowing.get()) ? @drawable/func_slideshow_on : @drawable/func_slideshow_off
        flag 7 (0x80L): androidx.databinding.ViewDataBinding.safeUnbox(deviceList.isShowing.get()) ? @drawable/func_slideshow_on : @drawable/func_slideshow_off
    flag mapping end*/
}
