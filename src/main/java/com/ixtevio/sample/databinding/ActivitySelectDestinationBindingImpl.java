/*
 * Binds the default destination-selection layout and keeps one view in step with the view model's
 * showLoading flag. Slot 0 of the observer registrations holds vm.showLoading, so a change to that
 * ObservableBoolean sets flag 0x1 and triggers a rebind. Setting the view model sets 0x2, and
 * invalidateAll sets 0x4. Any of these three bits makes executeBindings read showLoading again,
 * show or hide the loading container, and pass the same value to the showLoading binding adapter
 * for the loading image.
 */
package com.ixtevio.sample.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.ixtevio.companion.R;

public class ActivitySelectDestinationBindingImpl extends ActivitySelectDestinationBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Slots 3 to 12 are found by id. Slot 0 is the root, and slots 1 and 2 are the tagged
        // loading container and loading image.
        sViewsWithIds.put(R.id.toolbar, 3);
        sViewsWithIds.put(com.ixtevio.sample.R.id.rl_toolbar, 4);
        sViewsWithIds.put(R.id.btn_browser_back, 5);
        sViewsWithIds.put(com.ixtevio.sample.R.id.txt_shoebox_access, 6);
        sViewsWithIds.put(R.id.cancel, 7);
        sViewsWithIds.put(R.id.txt_folder_title, 8);
        sViewsWithIds.put(R.id.iv_add_folder, 9);
        sViewsWithIds.put(R.id.rv_shoeboxes, 10);
        sViewsWithIds.put(R.id.layout_btn_done, 11);
        sViewsWithIds.put(R.id.btn_done, 12);
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout mboundView1;
    @NonNull
    private final android.widget.ImageView mboundView2;

    public ActivitySelectDestinationBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 13 is the highest slot (12) plus one.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 13, sIncludes, sViewsWithIds));
    }
    private ActivitySelectDestinationBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of 1 reserves the single registration slot that
        // updateRegistration(0, ...) uses for vm.showLoading.
        super(bindingComponent, root, 1
            , (android.widget.ImageView) bindings[5]
            , (android.widget.Button) bindings[12]
            , (android.widget.TextView) bindings[7]
            , (android.widget.ImageView) bindings[9]
            , (android.widget.FrameLayout) bindings[11]
            , (android.widget.RelativeLayout) bindings[4]
            , (android.view.View) bindings[0]
            , (androidx.recyclerview.widget.RecyclerView) bindings[10]
            , (androidx.appcompat.widget.Toolbar) bindings[3]
            , (android.widget.TextView) bindings[8]
            , (android.widget.TextView) bindings[6]
            );
        this.mboundView1 = (android.widget.RelativeLayout) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (android.widget.ImageView) bindings[2];
        this.mboundView2.setTag(null);
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 falls inside the 0x7 mask in executeBindings, so the first pass always reads
                // showLoading.
                mDirtyFlags = 0x4L;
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

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (1 == variableId) {
            setVm((com.ixtevio.ui.play_to_kwilt.DeviceListViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setVm(@Nullable com.ixtevio.ui.play_to_kwilt.DeviceListViewModel Vm) {
        this.mVm = Vm;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeVmShowLoading((androidx.databinding.ObservableBoolean) object, fieldId);
        }
        return false;
    }
    private boolean onChangeVmShowLoading(androidx.databinding.ObservableBoolean VmShowLoading, int fieldId) {
        // ObservableBoolean.set notifies with field id 0, so a value change sets flag 0x1.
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
        long dirtyFlags = 0;
        // Takes the flags and clears them under the lock. A change that arrives during the pass
        // then sets new bits and requests another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        androidx.databinding.ObservableBoolean vmShowLoading = null;
        com.ixtevio.ui.play_to_kwilt.DeviceListViewModel vm = mVm;
        boolean vmShowLoadingGet = false;

        // Example: setVm with showLoading true gives flags 0x2, so the block runs and the
        // container becomes VISIBLE. A later set(false) gives 0x1, and the next pass sets it to
        // GONE.
        if ((dirtyFlags & 0x7L) != 0) {



                // With a null view model, vmShowLoading stays null, the value stays false, and the
                // container is hidden.
                if (vm != null) {
                    // read vm.showLoading
                    vmShowLoading = vm.getShowLoading();
                }
                // Moves the slot 0 observer to the current ObservableBoolean, which drops the
                // listener on the previous model's one. With null, the slot is unregistered.
                updateRegistration(0, vmShowLoading);


                if (vmShowLoading != null) {
                    // read vm.showLoading.get()
                    vmShowLoadingGet = vmShowLoading.get();
                }
                if((dirtyFlags & 0x7L) != 0) {
                    if(vmShowLoadingGet) {
                            dirtyFlags |= 0x10L;
                    }
                    else {
                            dirtyFlags |= 0x8L;
                    }
                }
                    // read __self__.showLoading ? View.visible:View.gone
                    mboundView1.setVisibility(((vmShowLoadingGet) ? (View.VISIBLE) : (View.GONE)));
                // read BindingAdapter.showLoading(__self__.showLoading);
                com.ixtevio.utils.BindingAdaptersKt.showLoading(this.mboundView2, vmShowLoadingGet);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): vm.showLoading
        flag 1 (0x2L): vm
        flag 2 (0x4L): null
        flag 3 (0x8L): vm.showLoading ? View.visible:View.gone
        flag 4 (0x10L): vm.showLoading ? View.visible:View.gone
    flag mapping end*/
}
