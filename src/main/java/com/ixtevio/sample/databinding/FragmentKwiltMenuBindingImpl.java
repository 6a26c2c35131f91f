/*
 * Binds the kwilt menu layout to a KwiltMenuViewModel. The view model's device count decides the
 * text and icon of two menu entries, its show-SD-card flag decides whether the SD card entry and
 * its divider are visible, and three rows forward clicks to the view model. Both values are
 * observables watched through local fields 0 and 1. Their changes, setVm and invalidateAll each
 * set a bit in mDirtyFlags, and executeBindings reads those bits to redo only the affected views.
 */
package com.ixtevio.sample.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.ixtevio.sample.R;
import com.ixtevio.sample.generated.callback.OnClickListener;

public class FragmentKwiltMenuBindingImpl extends FragmentKwiltMenuBinding implements com.ixtevio.sample.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps ids to slots 9 to 11 for views that no binding expression sets. Slots 0 to 8 hold
        // the root and the views whose tags the constructor clears.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.copy_sd_card_image, 9);
        sViewsWithIds.put(R.id.copy_sd_card_text, 10);
        sViewsWithIds.put(R.id.browse_my_shoebox_view_line, 11);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    // listeners
    private final android.view.View.OnClickListener mCallback8;
    private final android.view.View.OnClickListener mCallback10;
    private final android.view.View.OnClickListener mCallback9;
    // dirty flags
    private long mDirtyFlags = 0xffffffffffffffffL;

    public FragmentKwiltMenuBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }
    private FragmentKwiltMenuBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Two local fields: field 0 watches the device count ObservableInt and field 1 the
        // show-SD-card ObservableBoolean, matching the cases in onFieldChange.
        super(bindingComponent, root, 2
            , (android.widget.ImageView) bindings[7]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[8]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[6]
            , (android.view.View) bindings[11]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[5]
            , (android.view.View) bindings[4]
            , (android.widget.ImageView) bindings[9]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[10]
            , (android.widget.ImageView) bindings[2]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[3]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[1]
            );
        this.browseMyShoeboxImage.setTag(null);
        this.browseMyShoeboxTv.setTag(null);
        this.browseMyShoeboxView.setTag(null);
        this.copySdCardContainer.setTag(null);
        this.copySdCardContainerLine.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.transferToShoeboxImage.setTag(null);
        this.transferToShoeboxTv.setTag(null);
        this.transferToShoeboxView.setTag(null);
        setRootTag(root);
        // listeners
        mCallback8 = new OnClickListener(this, 1);
        mCallback10 = new OnClickListener(this, 3);
        mCallback9 = new OnClickListener(this, 2);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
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
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (1 == variableId) {
            setVm((com.ixtevio.ui.kwilt_menu.KwiltMenuViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setVm(@Nullable com.ixtevio.ui.kwilt_menu.KwiltMenuViewModel Vm) {
        this.mVm = Vm;
        synchronized(this) {
            // 0x4 falls inside both 0xd and 0xe, so a new view model redoes the texts, icons and
            // SD card visibility but leaves the click listeners alone.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the index given to updateRegistration in executeBindings. Returning true
        // tells the superclass a rebind is needed.
        switch (localFieldId) {
            case 0 :
                return onChangeVmMDeviceCount((androidx.databinding.ObservableInt) object, fieldId);
            case 1 :
                return onChangeVmMShowSdCard((androidx.databinding.ObservableBoolean) object, fieldId);
        }
        return false;
    }
    private boolean onChangeVmMDeviceCount(androidx.databinding.ObservableInt MDeviceCount, int fieldId) {
        // fieldId 0 means the observable's value itself changed; any other id is ignored and
        // returns false.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeVmMShowSdCard(androidx.databinding.ObservableBoolean MShowSdCard, int fieldId) {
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
        // The flags are taken and cleared under the lock, so a change that arrives during this
        // pass sets new bits and triggers another pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        androidx.databinding.ObservableInt vmMDeviceCount = null;
        androidx.databinding.ObservableBoolean vmMShowSdCard = null;
        java.lang.String transferToShoeboxText = null;
        java.lang.String browseMyShoeboxText = null;
        boolean vmMDeviceCountPrimInt0 = false;
        boolean vmMShowSdCardGet = false;
        int vmMShowSdCardViewGONE = 0;
        android.graphics.drawable.Drawable transferToShoeboxDrawable = null;
        android.graphics.drawable.Drawable browseMyShoeboxDrawable = null;

        com.ixtevio.ui.kwilt_menu.KwiltMenuViewModel vm = mVm;

        // 0xf is any of the four tracked bits; with none set, no values are recomputed.
        if ((dirtyFlags & 0xfL) != 0) {

                // 0xd covers device count (0x1), view model (0x4) or full rebind (0x8). Example: a
                // count of 3 gives browse_my_shoebox with ic_search and transfer_to_shoebox with
                // ic_image. A count of 0, or no view model, gives get_shoebox_now with
                // ic_shopping_cart and lbl_setup_new_device with ic_gear.
                if ((dirtyFlags & 0xdL) != 0) {

                    if (vm != null) {
                        // read vm.MDeviceCount
                        vmMDeviceCount = vm.getMDeviceCount();
                    }
                    // Points local field 0 at the current counter, replacing any earlier one, so
                    // the next change to it comes back through onFieldChange. The counter is null
                    // when there is no view model.
                    updateRegistration(0, vmMDeviceCount);

                    // read vm.MDeviceCount.get() > 0, a missing counter counts as 0
                    vmMDeviceCountPrimInt0 = ((vmMDeviceCount != null ? vmMDeviceCount.get() : 0)) > (0);
                    if (vmMDeviceCountPrimInt0) {
                            dirtyFlags |= 0x20L;
                            dirtyFlags |= 0x80L;
                            dirtyFlags |= 0x200L;
                            dirtyFlags |= 0x800L;
                    }
                    else {
                            dirtyFlags |= 0x10L;
                            dirtyFlags |= 0x40L;
                            dirtyFlags |= 0x100L;
                            dirtyFlags |= 0x400L;
                    }

                        // devices present ? R.string.browse_my_shoebox : R.string.get_shoebox_now
                        browseMyShoeboxText = ((vmMDeviceCountPrimInt0) ? (browseMyShoeboxTv.getResources().getString(R.string.browse_my_shoebox)) : (browseMyShoeboxTv.getResources().getString(R.string.get_shoebox_now)));
                        // devices present ? R.string.transfer_to_shoebox : R.string.lbl_setup_new_device
                        transferToShoeboxText = ((vmMDeviceCountPrimInt0) ? (transferToShoeboxTv.getResources().getString(R.string.transfer_to_shoebox)) : (transferToShoeboxTv.getResources().getString(R.string.lbl_setup_new_device)));
                        // devices present ? R.drawable.ic_image : R.drawable.ic_gear
                        transferToShoeboxDrawable = ((vmMDeviceCountPrimInt0) ? (getDrawableFromResource(transferToShoeboxImage, R.drawable.ic_image)) : (getDrawableFromResource(transferToShoeboxImage, R.drawable.ic_gear)));
                        // devices present ? R.drawable.ic_search : R.drawable.ic_shopping_cart
                        browseMyShoeboxDrawable = ((vmMDeviceCountPrimInt0) ? (getDrawableFromResource(browseMyShoeboxImage, R.drawable.ic_search)) : (getDrawableFromResource(browseMyShoeboxImage, R.drawable.ic_shopping_cart)));
                }
                // 0xe covers SD card flag (0x2), view model (0x4) or full rebind (0x8). A missing
                // flag or view model counts as false, so the entry is hidden.
                if ((dirtyFlags & 0xeL) != 0) {

                    if (vm != null) {
                        // read vm.MShowSdCard
                        vmMShowSdCard = vm.getMShowSdCard();
                    }
                    // Works like field 0: watches the current flag so that its changes set bit
                    // 0x2.
                    updateRegistration(1, vmMShowSdCard);

                        // read (vm.MShowSdCard) != (null) ? vm.MShowSdCard.get() : false
                        vmMShowSdCardGet = (vmMShowSdCard != null) ? vmMShowSdCard.get() : false;
                    if(vmMShowSdCardGet) {
                            dirtyFlags |= 0x2000L;
                    }
                    else {
                            dirtyFlags |= 0x1000L;
                    }
                    // hide the SD card entry unless it should be shown
                    vmMShowSdCardViewGONE = ((vmMShowSdCardGet) ? (View.VISIBLE) : (View.GONE));
                }
            }
        // Views are written only under the same masks their values were computed under. A pass
        // with only 0x2 set therefore never writes the still-null locals here over the current
        // texts and icons.
        if ((dirtyFlags & 0xdL) != 0) {
            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.browseMyShoeboxImage, browseMyShoeboxDrawable);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.browseMyShoeboxTv, browseMyShoeboxText);
            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.transferToShoeboxImage, transferToShoeboxDrawable);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.transferToShoeboxTv, transferToShoeboxText);
        }
        // Only a full rebind attaches listeners. Because clicks read mVm when they happen, a new
        // view model needs no reattachment.
        if ((dirtyFlags & 0x8L) != 0) {
            this.browseMyShoeboxView.setOnClickListener(mCallback10);
            this.copySdCardContainer.setOnClickListener(mCallback9);
            this.transferToShoeboxView.setOnClickListener(mCallback8);
        }
        if ((dirtyFlags & 0xeL) != 0) {
            // The divider line follows the container, so both show or hide together; GONE also
            // frees their layout space.
            this.copySdCardContainer.setVisibility(vmMShowSdCardViewGONE);
            this.copySdCardContainerLine.setVisibility(vmMShowSdCardViewGONE);
        }
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // Each case passes the clicked view to the view model; with no view model set, the click
        // is dropped.
        switch(sourceId) {
            case 1: {
                // localize variables for thread safety
                com.ixtevio.ui.kwilt_menu.KwiltMenuViewModel vm = mVm;
                boolean vmJavaLangObjectNull = false;

                vmJavaLangObjectNull = (vm) != (null);
                if (vmJavaLangObjectNull) {
                    vm.transferToShoebox(callbackArg_0);
                }
                break;
            }
            case 2: {
                // localize variables for thread safety
                com.ixtevio.ui.kwilt_menu.KwiltMenuViewModel vm = mVm;
                boolean vmJavaLangObjectNull = false;

                vmJavaLangObjectNull = (vm) != (null);
                if (vmJavaLangObjectNull) {
                    vm.copySdCard(callbackArg_0);
                }
                break;
            }
            case 3: {
                // localize variables for thread safety
                com.ixtevio.ui.kwilt_menu.KwiltMenuViewModel vm = mVm;
                boolean vmJavaLangObjectNull = false;

                vmJavaLangObjectNull = (vm) != (null);
                if (vmJavaLangObjectNull) {
                    vm.browseMyShoebox(callbackArg_0);
                }
                break;
            }
        }
    }
}
