/*
 * Shows the DeviceSetupViewModel's observable loadingDesc string in the desc text view of the
 * congratulations layout. The constructor maps ten view slots, clears the tags of the bound views
 * and marks everything dirty. setVm and changes to loadingDesc set bits in mDirtyFlags and request
 * a rebind, and executeBindings reads the current string and sets it as the text. The other views
 * are only stored, with no expressions or listeners attached here.
 */
package com.ixtevio.sample.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ly.kite.R;

public class FragmentSetupCongratulationsBindingImpl extends FragmentSetupCongratulationsBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // These ids have no binding tag and fill slots 2 to 9. Slots 0 and 1, the root and desc,
        // come from tagged views.
        sViewsWithIds.put(R.id.title, 2);
        sViewsWithIds.put(com.ixtevio.sample.R.id.image_layout, 3);
        sViewsWithIds.put(com.ixtevio.sample.R.id.kwilt_device, 4);
        sViewsWithIds.put(com.ixtevio.sample.R.id.check_image, 5);
        sViewsWithIds.put(com.ixtevio.sample.R.id.ask_go_prefs, 6);
        sViewsWithIds.put(com.ixtevio.sample.R.id.go_to_prefs, 7);
        sViewsWithIds.put(com.ixtevio.companion.R.id.btn_choose_wifi, 8);
        sViewsWithIds.put(com.ixtevio.sample.R.id.exit, 9);
    }
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    private long mDirtyFlags = -1L;

    public FragmentSetupCongratulationsBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Ten slots, indices 0 to 9, match the largest index in the id table.
        this(bindingComponent, root, androidx.databinding.ViewDataBinding.mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }
    private FragmentSetupCongratulationsBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // One observable slot, slot 0, is reserved for vm.loadingDesc. The casts place each slot
        // into its named field, for example slot 1 into desc and slot 2 into title.
        super(bindingComponent, root, 1
            , (androidx.appcompat.widget.AppCompatTextView) bindings[6]
            , (androidx.appcompat.widget.AppCompatButton) bindings[8]
            , (android.widget.ImageView) bindings[5]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[1]
            , (androidx.appcompat.widget.AppCompatButton) bindings[9]
            , (androidx.appcompat.widget.AppCompatButton) bindings[7]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[3]
            , (android.widget.ImageView) bindings[4]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[2]
            );
        // Only desc and the root carried binding tags, so only they are cleared.
        this.desc.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bits: 0x1 means loadingDesc changed, 0x2 means the view model was replaced and
                // 0x4 means a full refresh. All three fall inside the 0x7 mask used by
                // executeBindings.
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

    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Variable id 1 is the view model; any other id is reported as not set.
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
            // Marks the view model as replaced, notifies observers of property 1, then schedules a
            // rebind.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeVmLoadingDesc((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeVmLoadingDesc(androidx.databinding.ObservableField<java.lang.String> VmLoadingDesc, int fieldId) {
        // Field id 0 means the whole observable changed, so desc must be refreshed.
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
            // Copies and clears the flags in one locked step, so a change during binding triggers
            // another pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.ixtevio.ui.setup_new_device.DeviceSetupViewModel vm = mVm;
        androidx.databinding.ObservableField<java.lang.String> vmLoadingDesc = null;
        java.lang.String vmLoadingDescGet = null;


        // With a null vm, the observable stays null, slot 0 is unregistered and the text becomes
        // null.
        if ((dirtyFlags & 0x7L) != 0) {

                if (vm != null) {
                    // read vm.loadingDesc
                    vmLoadingDesc = vm.getLoadingDesc();
                }
                // Moves observer slot 0 to the current loadingDesc, so a later set() sets bit 0x1
                // through onChangeVmLoadingDesc.
                updateRegistration(0, vmLoadingDesc);

                if (vmLoadingDesc != null) {
                    // read vm.loadingDesc.get()
                    vmLoadingDescGet = vmLoadingDesc.get();
                }
        }
        if ((dirtyFlags & 0x7L) != 0) {

            // Example: loadingDesc.set("Done") sets bit 0x1, the next pass reads "Done" and desc
            // shows it. A null string leaves desc empty.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.desc, vmLoadingDescGet);
        }
    }
}
