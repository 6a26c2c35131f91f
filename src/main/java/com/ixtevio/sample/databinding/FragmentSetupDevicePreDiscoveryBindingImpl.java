/*
 * Binds the pre-discovery layout to a DeviceSetupViewModel and drives the progress bar from the
 * model's wirelessDiscoveryScanProgress LiveData. The constructor collects seven views, keeps the
 * root and requests a first full rebind. setVm, the LiveData's value changes and invalidateAll
 * each set a bit in mDirtyFlags and ask for a rebind. executeBindings snapshots and clears those
 * bits under the lock, registers the LiveData again as observed field 0, unboxes its value and
 * writes it to the progress bar. Only the progress bar is bound; the other five views are just
 * exposed.
 */
package com.ixtevio.sample.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import ly.kite.R;

public class FragmentSetupDevicePreDiscoveryBindingImpl extends FragmentSetupDevicePreDiscoveryBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Slots 2 to 6 are found by view id, while slot 0 (the root) and slot 1 (progress) are
        // found by binding tag, for seven slots in all.
        sViewsWithIds.put(R.id.title, 2);
        sViewsWithIds.put(com.ixtevio.companion.R.id.desc, 3);
        sViewsWithIds.put(com.ixtevio.companion.R.id.throbber, 4);
        sViewsWithIds.put(com.ixtevio.sample.R.id.restart_automatic_scan, 5);
        sViewsWithIds.put(com.ixtevio.sample.R.id.try_manual_setup, 6);
    }
    // views
    @NonNull
    private final ConstraintLayout rootLayout;

    public FragmentSetupDevicePreDiscoveryBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private FragmentSetupDevicePreDiscoveryBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The arguments follow the parent constructor's order, not slot order: desc is slot 3,
        // progress 1, restartAutomaticScan 5, throbber 4, title 2 and tryManualSetup 6.
        super(bindingComponent, root, 1
            , (androidx.appcompat.widget.AppCompatTextView) bindings[3]
            , (android.widget.ProgressBar) bindings[1]
            , (androidx.appcompat.widget.AppCompatButton) bindings[5]
            , (android.widget.ProgressBar) bindings[4]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[2]
            , (androidx.appcompat.widget.AppCompatButton) bindings[6]
            );
        this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        // Only the root and progress held binding tags, so only those two are cleared.
        this.progress.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x4 stands for a full rebind, while 0x2 marks a new model and 0x1 a new
                // progress value.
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
        // Only variable id 1 is accepted, and any other id returns false without touching the
        // binding.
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
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                // Local field 0 is the LiveData registered in executeBindings, and any other local
                // id is ignored.
                return onChangeVmWirelessDiscoveryScanProgress((androidx.lifecycle.MutableLiveData<java.lang.Integer>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeVmWirelessDiscoveryScanProgress(androidx.lifecycle.MutableLiveData<java.lang.Integer> VmWirelessDiscoveryScanProgress, int fieldId) {
        // Only field id 0 sets the progress bit and returns true, so a rebind is scheduled.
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
            dirtyFlags = mDirtyFlags;
            // Clearing inside the lock lets updates that arrive during binding set fresh bits for
            // the next pass.
            mDirtyFlags = 0;
        }
        // localize variables for thread safety
        int vmWirelessDiscoveryScanProgressGetValueInt0 = 0;
        androidx.lifecycle.MutableLiveData<java.lang.Integer> vmWirelessDiscoveryScanProgress = null;
        java.lang.Integer vmWirelessDiscoveryScanProgressGetValue = null;
        com.ixtevio.ui.setup_new_device.DeviceSetupViewModel vm = mVm;

        if ((dirtyFlags & 0x7L) != 0) {



                if (vm != null) {
                    // read vm.wirelessDiscoveryScanProgress
                    vmWirelessDiscoveryScanProgress = vm.getWirelessDiscoveryScanProgress();
                }
                // Registers the current LiveData, or null when there is no model, as field 0, so
                // value changes arrive as onFieldChange calls.
                updateLiveDataRegistration(0, vmWirelessDiscoveryScanProgress);


                if (vmWirelessDiscoveryScanProgress != null) {
                    // read vm.wirelessDiscoveryScanProgress.getValue()
                    vmWirelessDiscoveryScanProgressGetValue = vmWirelessDiscoveryScanProgress.getValue();
                }


                // safeUnbox maps null to 0, so a missing model, a missing LiveData or an unset
                // value all show 0. A value of 42 becomes setProgress(42).
                vmWirelessDiscoveryScanProgressGetValueInt0 = androidx.databinding.ViewDataBinding.safeUnbox(vmWirelessDiscoveryScanProgressGetValue);
        }
        // batch finished
        if ((dirtyFlags & 0x7L) != 0) {

            // Runs whenever any of the three bits was set, which includes the first pass after
            // construction.
            this.progress.setProgress(vmWirelessDiscoveryScanProgressGetValueInt0);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): vm.wirelessDiscoveryScanProgress
        flag 1 (0x2L): vm
        flag 2 (0x4L): null
    flag mapping end*/
}
