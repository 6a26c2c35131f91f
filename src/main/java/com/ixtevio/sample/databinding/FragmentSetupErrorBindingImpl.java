/*
 * Binds the setup error layout to a DeviceSetupViewModel and shows the model's terminalErrorText
 * LiveData in the desc view. Construction maps five views, clears their binding tags and marks
 * everything dirty. Model changes and LiveData value changes set bits in mDirtyFlags and request a
 * rebind. executeBindings takes and clears the bits under the lock, registers the LiveData again,
 * reads its current value and sets it as the desc text. The next, progress and title views are
 * exposed but not bound.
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

public class FragmentSetupErrorBindingImpl extends FragmentSetupErrorBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.title, 2);
        sViewsWithIds.put(com.ixtevio.companion.R.id.next, 3);
        // Title, next and progress (slots 2 to 4) are found by id, while the root (slot 0) and
        // desc (slot 1) are found by binding tag, for five slots.
        sViewsWithIds.put(com.ixtevio.kwiltkit.R.id.progress, 4);
    }
    // views
    @NonNull
    private final ConstraintLayout rootLayout;

    public FragmentSetupErrorBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private FragmentSetupErrorBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1
            , (androidx.appcompat.widget.AppCompatTextView) bindings[1]
            , (androidx.appcompat.widget.AppCompatButton) bindings[3]
            , (android.widget.ProgressBar) bindings[4]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[2]
            );
        // desc and the root held tags only for lookup, and clearing them frees the views' tags for
        // the app.
        this.desc.setTag(null);
        this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        // Bit 0x4 makes the first pass fill desc even when no model has been set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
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
        // Id 1 is the vm variable, and any other id returns false.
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
        // Notifies listeners of the vm property right away, while the text update waits for the
        // scheduled rebind.
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeVmTerminalErrorText((androidx.lifecycle.MutableLiveData<java.lang.String>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeVmTerminalErrorText(androidx.lifecycle.MutableLiveData<java.lang.String> VmTerminalErrorText, int fieldId) {
        // Only field id 0 sets the error-text bit 0x1 and asks for a rebind.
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
            // Taking and zeroing the flags together under the lock keeps a concurrent LiveData
            // update from being lost between the read and the reset.
            mDirtyFlags = 0;
        }
        // localize variables for thread safety
        java.lang.String vmTerminalErrorTextGetValue = null;
        androidx.lifecycle.MutableLiveData<java.lang.String> vmTerminalErrorText = null;
        com.ixtevio.ui.setup_new_device.DeviceSetupViewModel vm = mVm;

        // Any of the bits 0x1, 0x2 or 0x4 triggers a full re-read, so a new model and a new value
        // together still cost one pass.
        if ((dirtyFlags & 0x7L) != 0) {



                if (vm != null) {
                    // read vm.terminalErrorText
                    vmTerminalErrorText = vm.getTerminalErrorText();
                }
                // Registers the current LiveData, or null, as field 0, so its updates reach
                // onFieldChange.
                updateLiveDataRegistration(0, vmTerminalErrorText);


                if (vmTerminalErrorText != null) {
                    // read vm.terminalErrorText.getValue()
                    vmTerminalErrorTextGetValue = vmTerminalErrorText.getValue();
                }
        }
        // batch finished
        if ((dirtyFlags & 0x7L) != 0) {

            // With no model, no LiveData or no value set, null is passed to the adapter as the
            // desc text.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.desc, vmTerminalErrorTextGetValue);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): vm.terminalErrorText
        flag 1 (0x2L): vm
        flag 2 (0x4L): null
    flag mapping end*/
}
