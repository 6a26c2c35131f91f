/*
 * Binds the device-setup finish layout to a DeviceSetupViewModel and shows the model's
 * loading-title text in the title view. The constructor maps the inflated views into a three-slot
 * array and marks everything dirty. setVm and changes to the observable title set bits in
 * mDirtyFlags and request a rebind. executeBindings later takes and clears those bits under the
 * object lock, re-reads the title and writes it to the view. The observable is registered again on
 * every pass, so swapping the model moves the change listener to the new model's field.
 */
package com.ixtevio.sample.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.ixtevio.kwiltkit.R;

public class FragmentSetupDeviceFinishBindingImpl extends FragmentSetupDeviceFinishBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Slot 2 is found by view id, while slot 0 (the root) and slot 1 (the title) are found
        // through their binding tags, which is why mapBindings is given a count of 3.
        sViewsWithIds.put(R.id.progress, 2);
    }
    // views
    @NonNull
    private final ConstraintLayout rootLayout;

    public FragmentSetupDeviceFinishBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private FragmentSetupDeviceFinishBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1
            , (android.widget.ProgressBar) bindings[2]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[1]
            );
        this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        // The root and title carried binding tags used only for that lookup, and clearing them
        // hands the views' tags back to the app.
        this.rootLayout.setTag(null);
        this.title.setTag(null);
        setRootTag(root);
        // Starts with the full-rebind bit set, so the first executeBindings fills the title even
        // if no model is ever set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, but any earlier bit would trigger the same single
                // update, so nothing is lost.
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
        // Variable id 1 is the vm variable. Any other id is reported as unhandled by returning
        // false, and an argument of another type fails the cast with ClassCastException.
        if (1 == variableId) {
            setVm((com.ixtevio.ui.setup_new_device.DeviceSetupViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setVm(@Nullable com.ixtevio.ui.setup_new_device.DeviceSetupViewModel Vm) {
        this.mVm = Vm;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        // Notifies listeners of the vm property at once, while the view update itself waits for
        // the scheduled rebind.
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeVmLoadingTitle((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeVmLoadingTitle(androidx.databinding.ObservableField<java.lang.String> VmLoadingTitle, int fieldId) {
        // Only field id 0 marks the loading-title bit 0x1 and returns true to schedule a rebind.
        // Other ids return false and change nothing.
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
        synchronized(this) {
            // Copying and clearing under the lock means a change that arrives while views are
            // being updated sets fresh bits and gets its own pass, instead of being wiped.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // localize variables for thread safety
        java.lang.String vmLoadingTitleGet = null;
        androidx.databinding.ObservableField<java.lang.String> vmLoadingTitle = null;
        com.ixtevio.ui.setup_new_device.DeviceSetupViewModel vm = mVm;

        // The mask 0x7 covers all three bits. For example, setVm after a title change leaves 0x3,
        // and 0x3 & 0x7 is non-zero, so one re-read serves both.
        if ((dirtyFlags & 0x7L) != 0) {



                if (vm != null) {
                    // read vm.loadingTitle
                    vmLoadingTitle = vm.getLoadingTitle();
                }
                // Registers the current observable, or null when there is no model, as local field
                // 0, so its later changes come back through onFieldChange.
                updateRegistration(0, vmLoadingTitle);


                if (vmLoadingTitle != null) {
                    // read vm.loadingTitle.get()
                    vmLoadingTitleGet = vmLoadingTitle.get();
                }
        }
        // batch finished
        if ((dirtyFlags & 0x7L) != 0) {

            // A null model or a null field leaves vmLoadingTitleGet null, and that null is passed
            // straight to the adapter.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.title, vmLoadingTitleGet);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): vm.loadingTitle
        flag 1 (0x2L): vm
        flag 2 (0x4L): null
    flag mapping end*/
}
