/*
 * Implements the item_setup_device_list binding by mapping the root RelativeLayout and three views
 * found by id into the fields of ItemSetupDeviceListBinding. It has no observable fields and no
 * click callbacks. setVm and setHolder only store the reference, and executeBindings only clears
 * the dirty bits without writing any view, so the views keep whatever the layout or outside code
 * gives them.
 */
package com.ixtevio.sample.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixtevio.sample.R;

public class ItemSetupDeviceListBindingImpl extends ItemSetupDeviceListBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // These entries tell mapBindings to find the views by id and place them in slots 1 (icon),
        // 2 (name text) and 3 (check icon). Slot 0 is the root.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.iv_icon, 1);
        sViewsWithIds.put(R.id.txt_name, 2);
        sViewsWithIds.put(R.id.iv_check_icon, 3);
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout mboundView0;

    public ItemSetupDeviceListBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Four slots cover the root plus the three id-mapped views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private ItemSetupDeviceListBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of 0 means no observable is ever registered, which is why
        // onFieldChange always returns false.
        super(bindingComponent, root, 0
            , (com.ixtevio.kwiltkit.views.SquaredImageView) bindings[3]
            , (com.ixtevio.kwiltkit.views.SquaredImageView) bindings[1]
            , (com.ixtevio.kwiltkit.views.KwiltTextView) bindings[2]
            );
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x4 is the only bit set. Since executeBindings reads no bits, this only
                // makes hasPendingBindings true until the next pass.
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
    @SuppressWarnings("unchecked")
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Variable id 1 maps to the view model and id 3 to the holder. Other ids return false.
        if (1 == variableId) {
            setVm((com.ixtevio.ui.setup_new_device.DeviceSetupViewModel) variable);
        }
        else if (3 == variableId) {
            setHolder((com.ixtevio.utils.IntWrapper) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setVm(@Nullable com.ixtevio.ui.setup_new_device.DeviceSetupViewModel Vm) {
        // Unlike setVm in the other row bindings, this sets no dirty bit and calls neither
        // notifyPropertyChanged nor requestRebind.
        this.mVm = Vm;
    }
    @Override
    public void setHolder(@Nullable com.ixtevio.utils.IntWrapper Holder) {
        this.mHolder = Holder;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The bits are consumed and cleared, so hasPendingBindings turns false after a pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
