/*
 * Implements the shoebox explorer binding. It maps the inflated views into an array once, then
 * keeps one loading indicator in step with the view model's showLoading flag. setVm and changes to
 * the observed ObservableBoolean both set bits in mDirtyFlags and request a rebind.
 * executeBindings later takes and clears those bits, re-reads vm.showLoading, moves its listener
 * to the current observable and updates the two bound views. The dirty bits are read and written
 * under the instance lock, while the view updates run outside it.
 */
package com.ixtevio.sample.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.ixtevio.companion.R;

public class ActivityShoeboxExplorerBindingImpl extends ActivityShoeboxExplorerBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps each view id to its slot in the bindings array. Slots 0 to 2 are absent because
        // those views are located by their binding tags. Each slot number must match the cast at
        // that index in the private constructor.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.toolbar, 3);
        sViewsWithIds.put(com.ixtevio.sample.R.id.rl_toolbar, 4);
        sViewsWithIds.put(R.id.btn_shoebox_explorer, 5);
        sViewsWithIds.put(com.ixtevio.sample.R.id.txt_shoebox_access, 6);
        sViewsWithIds.put(R.id.select, 7);
        sViewsWithIds.put(R.id.txt_select_source, 8);
        sViewsWithIds.put(R.id.ll_browser_container, 9);
        sViewsWithIds.put(R.id.btn_browser_back, 10);
        sViewsWithIds.put(R.id.txt_folder_title, 11);
        sViewsWithIds.put(R.id.rv_shoeboxes, 12);
        sViewsWithIds.put(R.id.btn_exit_shoebox, 13);
        sViewsWithIds.put(R.id.button_menu, 14);
        sViewsWithIds.put(R.id.transfer_menu, 15);
        sViewsWithIds.put(R.id.normalMenuContainer, 16);
        sViewsWithIds.put(R.id.play_on_kwilt, 17);
        sViewsWithIds.put(R.id.button_share, 18);
        sViewsWithIds.put(com.ixtevio.kwiltkit.R.id.button_cancel, 19);
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout mboundView1;
    @NonNull
    private final android.widget.ImageView mboundView2;

    public ActivityShoeboxExplorerBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 20 is the size of the bindings array, giving one slot for each index from 0 to 19.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 20, sIncludes, sViewsWithIds));
    }
    private ActivityShoeboxExplorerBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Each cast must match the view class at that slot, so a change of view type in the layout
        // fails here with ClassCastException. The 1 is the observable slot count; slot 0 is the
        // only slot and holds vm.showLoading.
        super(bindingComponent, root, 1
            , (androidx.appcompat.widget.AppCompatImageView) bindings[10]
            , (android.widget.Button) bindings[13]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[5]
            , (androidx.appcompat.widget.AppCompatButton) bindings[19]
            , (android.widget.ImageView) bindings[14]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[18]
            , (android.widget.LinearLayout) bindings[9]
            , (android.widget.LinearLayout) bindings[16]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[17]
            , (android.widget.RelativeLayout) bindings[4]
            , (android.widget.RelativeLayout) bindings[0]
            , (androidx.recyclerview.widget.RecyclerView) bindings[12]
            , (com.ixtevio.kwiltkit.views.KwiltTextView) bindings[7]
            , (androidx.appcompat.widget.Toolbar) bindings[3]
            , (android.widget.LinearLayout) bindings[15]
            , (com.ixtevio.kwiltkit.views.KwiltTextView) bindings[11]
            , (com.ixtevio.kwiltkit.views.KwiltTextView) bindings[8]
            , (com.ixtevio.kwiltkit.views.KwiltTextView) bindings[6]
            );
        this.mboundView1 = (android.widget.RelativeLayout) bindings[1];
        // Clears the binding tag that was used to find this view during mapping, which leaves the
        // view's tag free for other code.
        this.mboundView1.setTag(null);
        this.mboundView2 = (android.widget.ImageView) bindings[2];
        this.mboundView2.setTag(null);
        this.rootLayout.setTag(null);
        // Stores this binding on the root view so that DataBindingUtil can find it again from the
        // view.
        setRootTag(root);
        // Forces the first pass to push an initial state. While vm is null, that state is GONE and
        // not loading.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 is the full-refresh bit and lies inside the 0x7 mask used by
                // executeBindings. Assigning the value instead of or-ing it also clears the
                // all-ones starting value.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit, whether from setVm, the observable or invalidateAll, counts as a
            // pending binding.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only variable id 1 is recognised, and any other id returns false. A value of the wrong
        // type fails the cast with ClassCastException.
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
            // 0x2 marks vm itself as changed. Because executeBindings tests 0x7, any of the three
            // input bits leads to the same full re-read.
            mDirtyFlags |= 0x2L;
        }
        // Reports property 1, the same id that setVariable accepts, to listeners registered on
        // this binding.
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slot 0 is the one slot that updateRegistration fills in executeBindings, so calls for
        // any other slot return false.
        switch (localFieldId) {
            case 0 :
                return onChangeVmShowLoading((androidx.databinding.ObservableBoolean) object, fieldId);
        }
        return false;
    }
    private boolean onChangeVmShowLoading(androidx.databinding.ObservableBoolean VmShowLoading, int fieldId) {
        // fieldId 0 is what ObservableBoolean reports when its value is set. Returning true makes
        // the base class schedule a rebind.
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
        // Takes the flags and clears them as one step under the lock. A change that arrives while
        // the views are updating then sets fresh bits and triggers another pass instead of being
        // lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        androidx.databinding.ObservableBoolean vmShowLoading = null;
        com.ixtevio.ui.play_to_kwilt.DeviceListViewModel vm = mVm;
        boolean vmShowLoadingGet = false;
        int androidxDatabindingViewDataBindingSafeUnboxVmShowLoadingViewGONEViewVISIBLE = 0;

        // Any of 0x1, 0x2 or 0x4 recomputes the single expression, so no finer split is needed.
        if ((dirtyFlags & 0x7L) != 0) {



                if (vm != null) {
                    // read vm.showLoading
                    vmShowLoading = vm.getShowLoading();
                }
                // Moves the slot 0 listener to the current observable. If vm or showLoading is
                // null, this only removes the old listener, and the value stays false.
                updateRegistration(0, vmShowLoading);


                if (vmShowLoading != null) {
                    // read vm.showLoading.get()
                    vmShowLoadingGet = vmShowLoading.get();
                }
            // 0x8 and 0x10 record which branch of the ternary was taken. They exist only in this
            // local copy, and nothing below reads them.
            if((dirtyFlags & 0x7L) != 0) {
                if(vmShowLoadingGet) {
                        dirtyFlags |= 0x10L;
                }
                else {
                        dirtyFlags |= 0x8L;
                }
            }


                // read androidx.databinding.ViewDataBinding.safeUnbox(vm.showLoading.get())
                androidxDatabindingViewDataBindingSafeUnboxVmShowLoadingViewGONEViewVISIBLE = androidx.databinding.ViewDataBinding.safeUnbox(vmShowLoadingGet) ? android.view.View.VISIBLE : android.view.View.GONE;
        }
        // Example: if vm.showLoading is true, mboundView1 becomes VISIBLE and showLoading receives
        // true. Setting the flag to false later sets 0x1, and the next pass gives GONE and false.
        if ((dirtyFlags & 0x7L) != 0) {

            this.mboundView1.setVisibility(androidxDatabindingViewDataBindingSafeUnboxVmShowLoadingViewGONEViewVISIBLE);
            com.ixtevio.utils.BindingAdaptersKt.showLoading(this.mboundView2, vmShowLoadingGet);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): vm.showLoading
        flag 1 (0x2L): vm
        flag 2 (0x4L): null
        flag 3 (0x8L): androidx.databinding.ViewDataBinding.safeUnbox(vm.showLoading.get()) ? View.VISIBLE : View.GONE
        flag 4 (0x10L): androidx.databinding.ViewDataBinding.safeUnbox(vm.showLoading.get()) ? View.VISIBLE : View.GONE
    flag mapping end*/
}
