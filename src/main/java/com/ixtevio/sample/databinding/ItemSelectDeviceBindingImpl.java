/*
 * Binds one device row in a device list: it shows the device's friendly name, shows a play or stop
 * drawable, and forwards root clicks to the view model. setDevice, setVm and changes to
 * vm.showLoading each set a bit in mDirtyFlags and request a rebind. executeBindings then reads
 * and clears those bits, recomputes only the expressions the bits touch, and writes the views. The
 * stop drawable is shown only when the view model is not loading and its selected-device list
 * contains this row's device.
 */
package com.ixtevio.sample.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixtevio.sample.R;

public class ItemSelectDeviceBindingImpl extends ItemSelectDeviceBinding implements com.ixtevio.sample.generated.callback.OnClickListener.Listener {

    /**
     * Both tables are null, so there are no included layouts and every bound view is found through
     * its binding tag rather than through a view id.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = null;
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    // listeners
    @Nullable
    private final android.view.View.OnClickListener mCallback1;

    /**
     * mapBindings fills three slots: index 0 is the root ConstraintLayout, 1 the image view and 2
     * the text view, which the private constructor casts in that order.
     */
    public ItemSelectDeviceBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private ItemSelectDeviceBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The local field count of 1 reserves one observable slot, which holds vm.showLoading
        // (slot 0).
        super(bindingComponent, root, 1
            , (androidx.appcompat.widget.AppCompatImageView) bindings[1]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[2]
            );
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        // Clearing the binding tags after mapping keeps them from being read again as binding
        // markers.
        this.mboundView0.setTag(null);
        this.transferToShoeboxImage.setTag(null);
        this.transferToShoeboxTv.setTag(null);
        setRootTag(root);
        // listeners
        mCallback1 = new com.ixtevio.sample.generated.callback.OnClickListener(this, 1);
        // invalidateAll must come after mCallback1 is created, because the pass it schedules
        // attaches that listener to the root.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x8 replaces every bit, including the all-ones start value. Because 0x8
                // falls inside both masks 0xa and 0xf, a full invalidation recomputes the text,
                // the drawable and the listener.
                mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit means a scheduled executeBindings has not yet consumed the changes.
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
        // Variable id 4 maps to the device and id 1 to the view model. Any other id is ignored and
        // reported as not set by returning false.
        if (4 == variableId) {
            setDevice((com.ixtevio.kwiltkit.mediasources.MediaSource) variable);
        }
        else if (1 == variableId) {
            setVm((com.ixtevio.ui.play_to_kwilt.DeviceListViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setDevice(@Nullable com.ixtevio.kwiltkit.mediasources.MediaSource Device) {
        this.mDevice = Device;
        synchronized(this) {
            // Bit 0x2 marks the device as changed. notifyPropertyChanged(4) tells observers of
            // this binding, and requestRebind schedules executeBindings.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }
    @Override
    public void setVm(@Nullable com.ixtevio.ui.play_to_kwilt.DeviceListViewModel Vm) {
        this.mVm = Vm;
        synchronized(this) {
            // Bit 0x4 marks the view model as changed. It dirties only the 0xf expressions, not
            // the name text, which uses mask 0xa.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                // Local field 0 is the vm.showLoading observable registered in executeBindings.
                // Any other slot reports no change.
                return onChangeVmShowLoading((androidx.databinding.ObservableBoolean) object, fieldId);
        }
        return false;
    }
    private boolean onChangeVmShowLoading(androidx.databinding.ObservableBoolean VmShowLoading, int fieldId) {
        // Only field id 0 sets bit 0x1 and returns true. Any other id returns false and causes no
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
            // The bits are copied and cleared under the lock, so a change that arrives during this
            // pass sets fresh bits for the next pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.ixtevio.kwiltkit.mediasources.MediaSource device = mDevice;
        boolean isSelectedDevice = false;
        com.ixtevio.ui.play_to_kwilt.DeviceListViewModel vm = mVm;
        boolean isConnected = false;
        androidx.databinding.ObservableBoolean vmShowLoading = null;
        boolean vmShowLoadingGet = false;
        java.lang.String deviceFriendlyName = null;
        android.graphics.drawable.Drawable drawableFromTransferToShoeboxImageGetContextGetDrawableFuncSlideshowPlayTransferToShoeboxImageGetContextGetDrawableFuncSlideshowStop = null;

        // Mask 0xa is device (0x2) or full invalidation (0x8). A view-model or loading change
        // alone leaves the name untouched.
        if ((dirtyFlags & 0xaL) != 0) {



                if (device != null) {
                    // read device.friendlyName
                    deviceFriendlyName = device.getFriendlyName();
                }
        }
        if ((dirtyFlags & 0xfL) != 0) {



                // read vm.showLoading
                vmShowLoading = vm != null ? vm.getShowLoading() : null;
                // Registering slot 0 makes later changes to this ObservableBoolean reach
                // onFieldChange. With a null vm, the slot is registered with null and showLoading
                // counts as false.
                updateRegistration(0, vmShowLoading);
                // read vm.showLoading.get()
                vmShowLoadingGet = vmShowLoading != null ? vmShowLoading.get() : false;


                // read !vm.showLoading.get()
                isConnected = !vmShowLoadingGet;
            // Bit 0x20 (not loading) is what enables the selected-devices lookup below. Bit 0x10
            // marks the loading case.
            if((dirtyFlags & 0xfL) != 0) {
                if(isConnected) {
                        dirtyFlags |= 0x20L;
                }
                else {
                        dirtyFlags |= 0x10L;
                }
            }
        }
        if ((dirtyFlags & 0x20L) != 0) {


                // A null vm or null list leaves isSelectedDevice false, so the play drawable is
                // chosen.
                if (vm != null) {
                    // read vm.selectedDevices
                    java.util.ArrayList<com.ixtevio.kwiltkit.mediasources.MediaSource> vmSelectedDevices = vm.getSelectedDevices();


                    if (vmSelectedDevices != null) {
                        // read vm.selectedDevices.contains(device)
                        isSelectedDevice = vmSelectedDevices.contains(device);
                    }
                }
        }

        if ((dirtyFlags & 0xfL) != 0) {

                // Example: if vm.showLoading is true, then isConnected is false and the play
                // drawable is shown even when the device is in the selected list.
                if(!isConnected) {
                    isSelectedDevice = false;
                }
            if((dirtyFlags & 0xfL) != 0) {
                if(isSelectedDevice) {
                        dirtyFlags |= 0x80L;
                }
                else {
                        dirtyFlags |= 0x40L;
                }
            }


                // read isSelectedDevice ? @drawable/func_slideshow_stop : @drawable/func_slideshow_play
                drawableFromTransferToShoeboxImageGetContextGetDrawableFuncSlideshowPlayTransferToShoeboxImageGetContextGetDrawableFuncSlideshowStop = isSelectedDevice ? getDrawableFromResource(transferToShoeboxImage, R.drawable.func_slideshow_stop) : getDrawableFromResource(transferToShoeboxImage, R.drawable.func_slideshow_play);
        }
        // mCallback1 never changes, so the listener is attached only on full invalidation.
        if ((dirtyFlags & 0x8L) != 0) {

            this.mboundView0.setOnClickListener(mCallback1);
        }
        if ((dirtyFlags & 0xfL) != 0) {

            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.transferToShoeboxImage, drawableFromTransferToShoeboxImageGetContextGetDrawableFuncSlideshowPlayTransferToShoeboxImageGetContextGetDrawableFuncSlideshowStop);
        }
        if ((dirtyFlags & 0xaL) != 0) {

            // A null device leaves deviceFriendlyName null, which is passed to the text view as
            // is.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.transferToShoeboxTv, deviceFriendlyName);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // vm
        com.ixtevio.ui.play_to_kwilt.DeviceListViewModel vm = mVm;
        // vmisNull
        boolean vmisNull = false;
        // device
        com.ixtevio.kwiltkit.mediasources.MediaSource device = mDevice;



        // sourceId is not checked because this row has one callback. A null vm turns the click
        // into a no-op, while a null device is passed to onDeviceClick unchanged.
        vmisNull = (vm) != (null);
        if (vmisNull) {


            vm.onDeviceClick(device);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
