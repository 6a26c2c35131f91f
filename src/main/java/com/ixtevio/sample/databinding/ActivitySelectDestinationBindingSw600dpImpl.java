/*
 * Binds the large-screen destination-selection layout. It works the same way as the default
 * variant, except that the tree holds one more tagged view. Slot 1 is a FrameLayout that only has
 * its tag cleared, slot 2 is the loading container whose visibility follows vm.showLoading, and
 * slot 3 is the image passed to the showLoading binding adapter. Flags 0x1 (showLoading changed),
 * 0x2 (view model replaced) and 0x4 (invalidateAll) each trigger one read of showLoading in
 * executeBindings, which updates both views.
 */
package com.ixtevio.sample.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.ixtevio.companion.R;

public class ActivitySelectDestinationBindingSw600dpImpl extends ActivitySelectDestinationBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Each id-found view sits one slot higher than in the default variant, because slots 1 to
        // 3 are taken by tagged views.
        sViewsWithIds.put(R.id.toolbar, 4);
        sViewsWithIds.put(com.ixtevio.sample.R.id.rl_toolbar, 5);
        sViewsWithIds.put(R.id.btn_browser_back, 6);
        sViewsWithIds.put(com.ixtevio.sample.R.id.txt_shoebox_access, 7);
        sViewsWithIds.put(R.id.cancel, 8);
        sViewsWithIds.put(R.id.txt_folder_title, 9);
        sViewsWithIds.put(R.id.iv_add_folder, 10);
        sViewsWithIds.put(R.id.rv_shoeboxes, 11);
        sViewsWithIds.put(R.id.layout_btn_done, 12);
        sViewsWithIds.put(R.id.btn_done, 13);
    }
    // views
    @NonNull
    private final android.widget.FrameLayout mboundView1;
    @NonNull
    private final android.widget.RelativeLayout mboundView2;
    @NonNull
    private final android.widget.ImageView mboundView3;

    public ActivitySelectDestinationBindingSw600dpImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 14 is the highest slot (13) plus one.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 14, sIncludes, sViewsWithIds));
    }
    private ActivitySelectDestinationBindingSw600dpImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The argument order must match the base constructor. Registration count 1 covers
        // vm.showLoading.
        super(bindingComponent, root, 1
            , (android.widget.ImageView) bindings[6]
            , (android.widget.Button) bindings[13]
            , (android.widget.TextView) bindings[8]
            , (android.widget.ImageView) bindings[10]
            , (android.widget.FrameLayout) bindings[12]
            , (android.widget.RelativeLayout) bindings[5]
            , (android.view.View) bindings[0]
            , (androidx.recyclerview.widget.RecyclerView) bindings[11]
            , (androidx.appcompat.widget.Toolbar) bindings[4]
            , (android.widget.TextView) bindings[9]
            , (android.widget.TextView) bindings[7]
            );
        // Only its tag is cleared here. executeBindings never writes to this view.
        this.mboundView1 = (android.widget.FrameLayout) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (android.widget.RelativeLayout) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView3 = (android.widget.ImageView) bindings[3];
        this.mboundView3.setTag(null);
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Sets only 0x4, which is enough to pass the 0x7 test in executeBindings.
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
        // Field id 0 is what ObservableBoolean.set reports, and it sets flag 0x1.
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
        // The snapshot is cleared before the views are touched, so flags set during the pass
        // schedule another one.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        androidx.databinding.ObservableBoolean vmShowLoading = null;
        com.ixtevio.ui.play_to_kwilt.DeviceListViewModel vm = mVm;
        boolean vmShowLoadingGet = false;

        // For example, after invalidateAll the flags are 0x4. If the model's showLoading is false,
        // the container becomes GONE and the adapter receives false.
        if ((dirtyFlags & 0x7L) != 0) {



                // A missing view model leaves the value false, which hides the container.
                if (vm != null) {
                    // read vm.showLoading
                    vmShowLoading = vm.getShowLoading();
                }
                // Re-registers slot 0 on the current ObservableBoolean, or unregisters it when
                // that value is null.
                updateRegistration(0, vmShowLoading);


                // Reads the current value. It stays false when there is no ObservableBoolean.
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
                    mboundView2.setVisibility(((vmShowLoadingGet) ? (View.VISIBLE) : (View.GONE)));
                // read BindingAdapter.showLoading(__self__.showLoading);
                com.ixtevio.utils.BindingAdaptersKt.showLoading(this.mboundView3, vmShowLoadingGet);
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
