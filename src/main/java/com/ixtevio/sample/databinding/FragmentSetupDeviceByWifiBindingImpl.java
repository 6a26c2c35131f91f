/*
 * Binds two observable strings of a DeviceSetupViewModel, loadingTitle and loadingDesc, to the
 * title and desc text views. Each string has its own observer slot and dirty bit, so a change to
 * one refreshes only its own view. setVm and full invalidation refresh both. executeBindings takes
 * and clears the flags, then reads and sets only the strings whose masks match.
 */
package com.ixtevio.sample.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixtevio.kwiltkit.R;

public class FragmentSetupDeviceByWifiBindingImpl extends FragmentSetupDeviceByWifiBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // progress has no binding tag, so it is found by id and put in slot 3.
        sViewsWithIds.put(R.id.progress, 3);
    }
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    private long mDirtyFlags = -1L;

    public FragmentSetupDeviceByWifiBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Four slots: the root at 0, title at 1, desc at 2 and progress at 3.
        this(bindingComponent, root, androidx.databinding.ViewDataBinding.mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private FragmentSetupDeviceByWifiBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Two observable slots: slot 0 for loadingTitle and slot 1 for loadingDesc.
        super(bindingComponent, root, 2
            , (androidx.appcompat.widget.AppCompatTextView) bindings[2]
            , (android.widget.ProgressBar) bindings[3]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[1]
            );
        // The tagged views (desc, root and title) have their tags cleared; progress was found by
        // id and needs none.
        this.desc.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.title.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bits: 0x1 means the title changed, 0x2 the description changed, 0x4 the view
                // model was replaced and 0x8 a full refresh.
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
        if (1 == variableId) {
            setVm((com.ixtevio.ui.setup_new_device.DeviceSetupViewModel) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setVm(@Nullable com.ixtevio.ui.setup_new_device.DeviceSetupViewModel Vm) {
        this.mVm = Vm;
        synchronized(this) {
            // Bit 0x4 lies in both masks 0xd and 0xe, so a new view model refreshes both texts.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local field id picks the observable: 0 is loadingTitle and 1 is loadingDesc. Any other
        // id returns false.
        switch (localFieldId) {
            case 0 :
                return onChangeVmLoadingTitle((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 1 :
                return onChangeVmLoadingDesc((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeVmLoadingTitle(androidx.databinding.ObservableField<java.lang.String> VmLoadingTitle, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeVmLoadingDesc(androidx.databinding.ObservableField<java.lang.String> VmLoadingDesc, int fieldId) {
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
        synchronized(this) {
            // Copies and clears the flags under the lock, so changes during this pass are kept for
            // the next one.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String vmLoadingTitleGet = null;
        androidx.databinding.ObservableField<java.lang.String> vmLoadingTitle = null;
        com.ixtevio.ui.setup_new_device.DeviceSetupViewModel vm = mVm;
        androidx.databinding.ObservableField<java.lang.String> vmLoadingDesc = null;
        java.lang.String vmLoadingDescGet = null;

        if ((dirtyFlags & 0xfL) != 0) {


            // The mask 0xd is 0x1, 0x4 and 0x8. For example, a description-only change sets 0x2,
            // so this block is skipped and the title keeps its old text.
            if ((dirtyFlags & 0xdL) != 0) {

                    if (vm != null) {
                        // read vm.loadingTitle
                        vmLoadingTitle = vm.getLoadingTitle();
                    }
                    // Registers or clears observer slot 0; a null vm unregisters it and leaves the
                    // title text null.
                    updateRegistration(0, vmLoadingTitle);

                    if (vmLoadingTitle != null) {
                        // read vm.loadingTitle.get()
                        vmLoadingTitleGet = vmLoadingTitle.get();
                    }
            }
            // The mask 0xe is 0x2, 0x4 and 0x8, so a title-only change (0x1) does not re-read the
            // description.
            if ((dirtyFlags & 0xeL) != 0) {

                    if (vm != null) {
                        // read vm.loadingDesc
                        vmLoadingDesc = vm.getLoadingDesc();
                    }
                    // Observer slot 1 must match the case 1 branch in onFieldChange so that
                    // description changes set bit 0x2.
                    updateRegistration(1, vmLoadingDesc);

                    if (vmLoadingDesc != null) {
                        // read vm.loadingDesc.get()
                        vmLoadingDescGet = vmLoadingDesc.get();
                    }
            }
        }
        // Uses the same mask as the read above, so the text is set only when the value was
        // re-read.
        if ((dirtyFlags & 0xeL) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.desc, vmLoadingDescGet);
        }
        if ((dirtyFlags & 0xdL) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.title, vmLoadingTitleGet);
        }
    }
}
