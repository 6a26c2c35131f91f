/*
 * Binds the device-selection layout to a DeviceListViewModel and turns its click events into calls
 * on the view model. The constructor maps the view tree, builds two click callbacks and marks
 * everything dirty. After that, setVm and changes to the observable showLoading set bits in
 * mDirtyFlags and request a rebind. executeBindings then takes and clears those bits and applies
 * showLoading to a container's visibility and to the throbber image. Both click callbacks end in
 * _internalCallbackOnClick, which calls the view model's dismiss function.
 */
package com.ixtevio.sample.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixtevio.companion.R;

public class FragmentSelectDeviceBindingImpl extends FragmentSelectDeviceBinding implements com.ixtevio.sample.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // device_list has no binding tag, so its view is found by id and placed in slot 4, which
        // the constructor passes on as the RecyclerView.
        sViewsWithIds.put(R.id.device_list, 4);
    }
    @NonNull
    private final android.widget.RelativeLayout mboundView2;
    @NonNull
    private final android.view.View.OnClickListener mCallback3;
    @NonNull
    private final android.view.View.OnClickListener mCallback2;
    private long mDirtyFlags = -1L;

    public FragmentSelectDeviceBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The array has five slots: indices 0 to 3 come from tagged views and index 4 from the id
        // table above.
        this(bindingComponent, root, androidx.databinding.ViewDataBinding.mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private FragmentSelectDeviceBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of 1 reserves one observable slot, slot 0, which onFieldChange
        // treats as vm.showLoading.
        super(bindingComponent, root, 1
            , (android.widget.TextView) bindings[1]
            , (androidx.recyclerview.widget.RecyclerView) bindings[4]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (android.widget.ImageView) bindings[3]
            );
        // Clears the tags these views carried for mapping, so the tags are free after binding.
        this.cancel.setTag(null);
        this.dismissLayout.setTag(null);
        this.mboundView2 = (android.widget.RelativeLayout) bindings[2];
        this.mboundView2.setTag(null);
        this.throbberImg.setTag(null);
        // Ties the root view to this binding so the binding can later be looked up from the view.
        setRootTag(root);
        // listeners
        mCallback3 = new com.ixtevio.sample.generated.callback.OnClickListener(this, 2);
        mCallback2 = new com.ixtevio.sample.generated.callback.OnClickListener(this, 1);
        // Must run after both callbacks exist, because the first executeBindings attaches them to
        // their views.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bits in mDirtyFlags: 0x1 means showLoading changed, 0x2 means the view model was
                // replaced and 0x4 means a full refresh. Setting 0x4 alone is enough, since every
                // check in executeBindings tests either 0x4 or the 0x7 mask that contains it.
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
        // Only variable id 1, the view model, is accepted; any other id returns false so the
        // caller knows it was not handled.
        if (1 == variableId) {
            setVm((com.ixtevio.ui.play_to_kwilt.DeviceListViewModel) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setVm(@Nullable com.ixtevio.ui.play_to_kwilt.DeviceListViewModel Vm) {
        this.mVm = Vm;
        synchronized(this) {
            // Marks the view model as replaced, tells this binding's own observers that property 1
            // changed, then schedules executeBindings.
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
        // A field id of 0 means the whole observable changed, as ObservableBoolean.set reports it.
        // The 0x1 bit then forces showLoading to be read again.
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
            // Copies the flags and clears them in one locked step. A change that arrives while
            // binding runs sets new bits and causes another pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        boolean vmShowLoadingGetValue = false;
        com.ixtevio.ui.play_to_kwilt.DeviceListViewModel vm = mVm;
        int vmShowLoadingJavaLangObjectNullViewVISIBLEViewGONE = 0;
        androidx.databinding.ObservableBoolean vmShowLoading = null;

        // Runs for any of bits 0x1, 0x2 or 0x4. With a null vm, vmShowLoading stays null, so the
        // value stays false and the container becomes GONE.
        if ((dirtyFlags & 0x7L) != 0) {

                if (vm != null) {
                    // read vm.showLoading
                    vmShowLoading = vm.getShowLoading();
                }
                // Moves observer slot 0 to the current observable, or clears it when null, so
                // later set() calls reach onFieldChange.
                updateRegistration(0, vmShowLoading);

                if (vmShowLoading != null) {
                    // read vm.showLoading.get()
                    vmShowLoadingGetValue = vmShowLoading.get();
                }
            if((dirtyFlags & 0x7L) != 0) {
                if(vmShowLoadingGetValue) {
                        dirtyFlags |= 0x10L;
                }
                else {
                        dirtyFlags |= 0x8L;
                }
            }

                // read vm.showLoading.get() ? View.VISIBLE : View.GONE
                vmShowLoadingJavaLangObjectNullViewVISIBLEViewGONE = ((vmShowLoadingGetValue) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
        }
        // Listeners are attached only when 0x4 is set, which happens in the constructor and on any
        // later invalidateAll.
        if ((dirtyFlags & 0x4L) != 0) {

            this.cancel.setOnClickListener(mCallback3);
            this.dismissLayout.setOnClickListener(mCallback2);
        }
        if ((dirtyFlags & 0x7L) != 0) {

            // Example: showLoading set to true gives VISIBLE for mboundView2 and
            // showLoading(throbberImg, true); false gives GONE and false.
            this.mboundView2.setVisibility(vmShowLoadingJavaLangObjectNullViewVISIBLEViewGONE);
            com.ixtevio.utils.BindingAdaptersKt.showLoading(this.throbberImg, vmShowLoadingGetValue);
        }
    }
    /**
     * The view model's dismiss function is read at click time, so a later setVm takes effect
     * without a rebind. A null vm or a null dismiss makes the click do nothing.
     */
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // vm.dismiss != null
        boolean vmDismissJavaLangObjectNull = false;
        // vm.dismiss
        kotlin.jvm.functions.Function0<kotlin.Unit> vmDismiss = null;
        // vm
        com.ixtevio.ui.play_to_kwilt.DeviceListViewModel vm = mVm;

        switch(sourceId) {
            case 1: {
                // vm != null
                vmDismissJavaLangObjectNull = (vm) != (null);
                if (vmDismissJavaLangObjectNull) {


                    vmDismiss = vm.getDismiss();


                    vmDismissJavaLangObjectNull = (vmDismiss) != (null);
                    if (vmDismissJavaLangObjectNull) {


                        vmDismiss.invoke();
                    }
                }
                break;
            }
            case 2: {
                // vm != null
                vmDismissJavaLangObjectNull = (vm) != (null);
                if (vmDismissJavaLangObjectNull) {


                    vmDismiss = vm.getDismiss();


                    vmDismissJavaLangObjectNull = (vmDismiss) != (null);
                    if (vmDismissJavaLangObjectNull) {


                        vmDismiss.invoke();
                    }
                }
                break;
            }
        }
    }
}
