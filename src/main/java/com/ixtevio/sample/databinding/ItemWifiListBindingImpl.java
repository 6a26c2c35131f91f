/*
 * Binds one Wi-Fi list row. It sets the row's name from the view model's list at the holder's
 * index and checks the radio button when that index equals the view model's selected index. Clicks
 * on the wrapper or the radio button both call onChooseWifiFromList with the holder number.
 * setHolder, setVm and changes to the selected-index observable set dirty bits and request a
 * rebind, and executeBindings recomputes only the expressions those bits cover.
 */
package com.ixtevio.sample.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixtevio.sample.R;

public class ItemWifiListBindingImpl extends ItemWifiListBinding implements com.ixtevio.sample.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Only the icon is found by id (slot 3). The wrapper (0), the name text (1) and the radio
        // button (2) are found through binding tags.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.icon, 3);
    }
    // views
    @NonNull
    private final androidx.appcompat.widget.AppCompatRadioButton mboundView2;
    // listeners
    @Nullable
    private final android.view.View.OnClickListener mCallback7;
    @Nullable
    private final android.view.View.OnClickListener mCallback6;

    public ItemWifiListBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private ItemWifiListBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The single local field slot holds vm.kwiltDeviceWifiListSelectedIndex.
        super(bindingComponent, root, 1
            , (android.widget.ImageView) bindings[3]
            , (android.widget.TextView) bindings[1]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            );
        this.mboundView2 = (androidx.appcompat.widget.AppCompatRadioButton) bindings[2];
        this.mboundView2.setTag(null);
        this.wifiNameText.setTag(null);
        this.wrapper.setTag(null);
        setRootTag(root);
        // listeners
        mCallback7 = new com.ixtevio.sample.generated.callback.OnClickListener(this, 2);
        mCallback6 = new com.ixtevio.sample.generated.callback.OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x8 replaces all bits, including the all-ones start value. It falls inside
                // both 0xe and 0xf, so a full invalidation recomputes the checked state, the text
                // and the listeners.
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

    @Override
    @SuppressWarnings("unchecked")
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Variable id 3 maps to the holder and id 1 to the view model. Other ids return false.
        if (3 == variableId) {
            setHolder((com.ixtevio.utils.IntWrapper) variable);
        }
        else if (1 == variableId) {
            setVm((com.ixtevio.ui.setup_new_device.DeviceSetupViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setHolder(@Nullable com.ixtevio.utils.IntWrapper Holder) {
        this.mHolder = Holder;
        synchronized(this) {
            // Bit 0x2 marks the holder as changed. It lies in masks 0xe and 0xf, so both the text
            // and the checked state are recomputed.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }
    @Override
    public void setVm(@Nullable com.ixtevio.ui.setup_new_device.DeviceSetupViewModel Vm) {
        this.mVm = Vm;
        synchronized(this) {
            // Bit 0x4 marks the view model as changed, which also re-reads the list and the
            // selected index.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                // Slot 0 is the selected-index observable registered in executeBindings.
                return onChangeVmKwiltDeviceWifiListSelectedIndex((androidx.databinding.ObservableInt) object, fieldId);
        }
        return false;
    }
    private boolean onChangeVmKwiltDeviceWifiListSelectedIndex(androidx.databinding.ObservableInt VmKwiltDeviceWifiListSelectedIndex, int fieldId) {
        // Only field id 0 sets bit 0x1 and returns true. Other ids return false and cause no
        // rebind.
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
            // The bits are taken and cleared under the lock, so a change during this pass sets new
            // bits for the next one.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.ixtevio.utils.IntWrapper holder = mHolder;
        boolean integerWrapperShouldShowCheckmarkInt0 = false;
        int integerWrapperShouldShowCheckmarkHolderNumber = 0;
        java.lang.String kwiltDeviceWifiListInteger0VmKwiltDeviceWifiListHolderNumber = null;
        com.ixtevio.ui.setup_new_device.DeviceSetupViewModel vm = mVm;
        java.util.List<java.lang.String> kwiltDeviceWifiList = null;
        androidx.databinding.ObservableInt vmKwiltDeviceWifiListSelectedIndex = null;
        int vmKwiltDeviceWifiListSelectedIndexGet = 0;

        if ((dirtyFlags & 0xfL) != 0) {


                // A null holder leaves the row index at 0.
                if (holder != null) {
                    // read holder.number
                    integerWrapperShouldShowCheckmarkHolderNumber = holder.getNumber();
                }
                // read vm.kwiltDeviceWifiListSelectedIndex
                vmKwiltDeviceWifiListSelectedIndex = vm != null ? vm.getKwiltDeviceWifiListSelectedIndex() : null;
                // Registering slot 0 routes later changes to this ObservableInt into
                // onFieldChange. A null vm registers null.
                updateRegistration(0, vmKwiltDeviceWifiListSelectedIndex);

                // Example: holder.number 2 with selected index 2 gives true. With a null holder
                // and a null vm, both sides default to 0, so the radio button ends up checked.
                integerWrapperShouldShowCheckmarkInt0 = integerWrapperShouldShowCheckmarkHolderNumber == (vmKwiltDeviceWifiListSelectedIndex != null ? vmKwiltDeviceWifiListSelectedIndex.get() : 0);
            // Mask 0xe leaves out bit 0x1, so a selected-index change alone updates only the radio
            // button, not the name. A holder number outside the list's range makes List.get throw.
            if ((dirtyFlags & 0xeL) != 0) {



                    // read vm.kwiltDeviceWifiList
                    kwiltDeviceWifiList = vm != null ? vm.getKwiltDeviceWifiList() : null;

                    // read vm.kwiltDeviceWifiList[holder.number]
                    kwiltDeviceWifiListInteger0VmKwiltDeviceWifiListHolderNumber = kwiltDeviceWifiList != null ? kwiltDeviceWifiList.get(integerWrapperShouldShowCheckmarkHolderNumber) : null;
            }
        }
        // The callbacks never change, so the listeners are attached only on full invalidation.
        if ((dirtyFlags & 0x8L) != 0) {

            this.mboundView2.setOnClickListener(mCallback7);
            this.wrapper.setOnClickListener(mCallback6);
        }
        if ((dirtyFlags & 0xfL) != 0) {

            // The checked state is written whenever any of the four bits is set.
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.mboundView2, integerWrapperShouldShowCheckmarkInt0);
        }
        if ((dirtyFlags & 0xeL) != 0) {

            // A null vm or null list leaves the text null.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.wifiNameText, kwiltDeviceWifiListInteger0VmKwiltDeviceWifiListHolderNumber);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // Any source id other than 1 or 2 does nothing.
        switch(sourceId) {
            case 1: {
                // localize variables for thread safety
                // vm
                com.ixtevio.ui.setup_new_device.DeviceSetupViewModel vm = mVm;
                // holder
                com.ixtevio.utils.IntWrapper holder = mHolder;
                // vmisNull
                boolean vmisNull = false;
                // holderisNull
                boolean holderisNull = false;



                // The click is forwarded only when both vm and holder are non-null. Otherwise it
                // is dropped.
                vmisNull = (vm) != (null);
                holderisNull = (holder) != (null);
                if (vmisNull) {
                    if (holderisNull) {



                        vm.onChooseWifiFromList(holder.getNumber());
                    }
                }
                break;
            }
            // The radio-button click runs the same call as the wrapper click, so both select the
            // same row index.
            case 2: {
                // localize variables for thread safety
                // vm
                com.ixtevio.ui.setup_new_device.DeviceSetupViewModel vm = mVm;
                // holder
                com.ixtevio.utils.IntWrapper holder = mHolder;
                // vmisNull
                boolean vmisNull = false;
                // holderisNull
                boolean holderisNull = false;



                vmisNull = (vm) != (null);
                holderisNull = (holder) != (null);
                if (vmisNull) {
                    if (holderisNull) {



                        vm.onChooseWifiFromList(holder.getNumber());
                    }
                }
                break;
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
