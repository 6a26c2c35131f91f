/*
 * Implements the transfer-screen binding. Views are located once, and afterwards a
 * RelativeLayout's visibility and the throbber animation follow the model's showLoading
 * observable. Each change sets a bit in mDirtyFlags and is followed by a rebind request: 0x1 for
 * showLoading, 0x2 for a new model and 0x4 for a full refresh. Because every bit lies inside the
 * 0x7 mask, any change makes executeBindings re-read showLoading and rewrite both views.
 */
package com.ixtevio.sample.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.ixtevio.companion.R;

public class ActivitySingleImageTransferBindingImpl extends ActivitySingleImageTransferBinding {

    /**
     * There are no included layouts. View ids map to slots 4 through 14 of the bindings array, and
     * slots 0 to 3 are the views found by their tags.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.puller, 4);
        sViewsWithIds.put(R.id.vpImages, 5);
        sViewsWithIds.put(R.id.bottomGradient, 6);
        sViewsWithIds.put(R.id.btnShare, 7);
        sViewsWithIds.put(R.id.space, 8);
        sViewsWithIds.put(R.id.toolbar_info, 9);
        sViewsWithIds.put(R.id.info_btn_hide, 10);
        sViewsWithIds.put(com.ixtevio.kwiltkit.R.id.progress_dialog_layout, 11);
        sViewsWithIds.put(com.ixtevio.kwiltkit.R.id.file_conversion_percent, 12);
        sViewsWithIds.put(com.ixtevio.kwiltkit.R.id.file_count, 13);
        sViewsWithIds.put(com.ixtevio.kwiltkit.R.id.button_cancel_progress, 14);
    }
    // views
    @NonNull
    private final androidx.coordinatorlayout.widget.CoordinatorLayout mboundView1;
    /**
     * Has no id, so it is kept privately from tag slot 2. Its visibility tracks showLoading.
     */
    @NonNull
    private final android.widget.RelativeLayout mboundView2;

    /**
     * mapBindings fills a 15-slot array, and the private constructor casts the slots into fields.
     */
    public ActivitySingleImageTransferBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 15, sIncludes, sViewsWithIds));
    }
    /**
     * A local field count of 1 gives a single listener slot, 0, which holds showLoading.
     */
    private ActivitySingleImageTransferBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1
            , (android.view.View) bindings[6]
            , (android.widget.ImageView) bindings[7]
            , (androidx.appcompat.widget.AppCompatButton) bindings[14]
            , (android.widget.TextView) bindings[12]
            , (android.widget.TextView) bindings[13]
            , (android.widget.ImageButton) bindings[10]
            , (android.widget.LinearLayout) bindings[11]
            , (ooo.oxo.library.widget.PullBackLayout) bindings[4]
            , (android.widget.FrameLayout) bindings[0]
            , (android.view.View) bindings[8]
            , (android.widget.ImageView) bindings[3]
            , (android.widget.FrameLayout) bindings[9]
            , (com.ixtevio.kwiltkit.views.HackyViewPager) bindings[5]
            );
        this.mboundView1 = (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (android.widget.RelativeLayout) bindings[2];
        this.mboundView2.setTag(null);
        this.rootLayout.setTag(null);
        this.throbberImg.setTag(null);
        // The root view records this binding, and invalidateAll queues the first full pass.
        setRootTag(root);
        invalidateAll();
    }

    /**
     * 0x4 replaces whatever was pending and, being inside 0x7, forces both views to be rewritten.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    /**
     * True while any bit set by a setter or listener is still waiting for executeBindings.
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
     * Returns false, changing nothing, for any id other than deviceList's.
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
     * Sets 0x2, then notifies listeners on this binding and schedules a rebind. A null model binds
     * as loading false.
     */
    public void setDeviceList(@Nullable com.ixtevio.ui.play_to_kwilt.DeviceListViewModel DeviceList) {
        this.mDeviceList = DeviceList;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    /**
     * Only slot 0 is registered, so any other localFieldId is ignored and reported as unchanged.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeDeviceListShowLoading((androidx.databinding.ObservableBoolean) object, fieldId);
        }
        return false;
    }
    /**
     * Example: showLoading set to true reports fieldId 0, which marks 0x1. The next pass reads
     * true, so the RelativeLayout becomes View.VISIBLE and showLoading(throbberImg, true) is
     * called.
     */
    private boolean onChangeDeviceListShowLoading(androidx.databinding.ObservableBoolean DeviceListShowLoading, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Copying and clearing under the lock keeps changes made during this pass for the next
        // one.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.ixtevio.ui.play_to_kwilt.DeviceListViewModel deviceList = mDeviceList;
        androidx.databinding.ObservableBoolean deviceListShowLoading = null;
        int deviceListShowLoadingViewGoneViewVisible = 0;
        boolean deviceListShowLoadingGet = false;

        if ((dirtyFlags & 0x7L) != 0) {



                if (deviceList != null) {
                    // read deviceList.showLoading
                    deviceListShowLoading = deviceList.getShowLoading();
                }
                // The listener in slot 0 follows the current model's observable, and passing null
                // removes the old one.
                updateRegistration(0, deviceListShowLoading);


                if ((dirtyFlags & 0x7L) != 0) {

                        if (deviceListShowLoading != null) {
                            // read deviceList.showLoading.get()
                            deviceListShowLoadingGet = deviceListShowLoading.get();
                        }


                    if((dirtyFlags & 0x7L) != 0) {
                        if(deviceListShowLoadingGet) {
                                dirtyFlags |= 0x10L;
                        }
                        else {
                                dirtyFlags |= 0x8L;
                        }
                    }
                    // read deviceList.showLoading.get() ? View.VISIBLE : View.GONE
                    deviceListShowLoadingViewGoneViewVisible = ((deviceListShowLoadingGet) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
                }
        }
        // With a null model or observable the value read stays false, so the layout is set to
        // View.GONE and the throbber is told to stop loading.
        if ((dirtyFlags & 0x7L) != 0) {

            this.mboundView2.setVisibility(deviceListShowLoadingViewGoneViewVisible);
            com.ixtevio.utils.BindingAdaptersKt.showLoading(this.throbberImg, deviceListShowLoadingGet);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
