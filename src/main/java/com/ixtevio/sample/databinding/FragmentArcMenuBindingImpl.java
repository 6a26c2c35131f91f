/*
 * Connects an arc-menu fragment layout to an ArcMenuViewModel. The public constructor maps the
 * inflated view tree into an array, and the private one hands those views to the superclass and
 * creates two click callbacks. A long of dirty bits records what needs rebinding. executeBindings
 * attaches the listeners only on a full invalidation, and each click reads the current view model
 * at click time and calls its onClickMenu.
 */
package com.ixtevio.sample.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.ixtevio.companion.R;
import com.ixtevio.sample.generated.callback.OnClickListener;

public class FragmentArcMenuBindingImpl extends FragmentArcMenuBinding implements com.ixtevio.sample.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps view ids to slots 3 to 10 of the bindings array. Slots 0 to 2 hold the root
        // FrameLayout, the fab Button and the ArcLayout, and are not listed here.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.camera, 3);
        sViewsWithIds.put(R.id.setting, 4);
        sViewsWithIds.put(R.id.share_dialoge_img, 5);
        sViewsWithIds.put(R.id.mosaic_fab_btn, 6);
        sViewsWithIds.put(R.id.timeline_fab_btn, 7);
        sViewsWithIds.put(R.id.location_fab_btn, 8);
        sViewsWithIds.put(R.id.source_fab_btn, 9);
        sViewsWithIds.put(R.id.search_fab_btn, 10);
    }
    // listeners
    private final android.view.View.OnClickListener mCallback5;
    private final android.view.View.OnClickListener mCallback4;
    // dirty flags
    private long mDirtyFlags = 0xffffffffffffffffL;

    public FragmentArcMenuBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 11 is the size of the bindings array, one slot for each view index from 0 to 10.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }
    private FragmentArcMenuBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero local observable fields: nothing in the view model is watched, so onFieldChange
        // never marks anything dirty.
        super(bindingComponent, root, 0
            , (com.ogaclejapan.arclayout.ArcLayout) bindings[2]
            , (android.widget.ImageView) bindings[3]
            , (android.widget.Button) bindings[1]
            , (androidx.appcompat.widget.AppCompatButton) bindings[8]
            , (android.widget.FrameLayout) bindings[0]
            , (androidx.appcompat.widget.AppCompatButton) bindings[6]
            , (androidx.appcompat.widget.AppCompatButton) bindings[10]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.ImageView) bindings[5]
            , (androidx.appcompat.widget.AppCompatButton) bindings[9]
            , (androidx.appcompat.widget.AppCompatButton) bindings[7]
            );
        // Clears the tags these three views carried from the layout, leaving them free for other
        // use.
        this.arcLayout.setTag(null);
        this.fab.setTag(null);
        this.menuLayout.setTag(null);
        setRootTag(root);
        // listeners
        mCallback5 = new OnClickListener(this, 2);
        mCallback4 = new OnClickListener(this, 1);
        // Sets the full-rebind bit so the first executeBindings attaches both click listeners.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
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
            setVm((com.ixtevio.ui.main.arc_menu.ArcMenuViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setVm(@Nullable com.ixtevio.ui.main.arc_menu.ArcMenuViewModel Vm) {
        this.mVm = Vm;
        synchronized(this) {
            // Bit 0x1 marks the view model as changed. executeBindings does not test it, because
            // both callbacks read mVm when clicked rather than at bind time.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // The flags are taken and cleared under the lock, so a change that arrives mid-pass sets
        // fresh bits and schedules another pass instead of being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.ixtevio.ui.main.arc_menu.ArcMenuViewModel vm = mVm;
        // Only a full invalidation (0x2) attaches the listeners; a setVm alone (0x1) leaves them
        // as they are.
        if ((dirtyFlags & 0x2L) != 0) {
            this.arcLayout.setOnClickListener(mCallback5);
            this.fab.setOnClickListener(mCallback4);
        }
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // sourceId 1 comes from the fab and 2 from the arc layout. Both call onClickMenu, and a
        // click with no view model set does nothing.
        switch(sourceId) {
            case 1: {
                // localize variables for thread safety
                com.ixtevio.ui.main.arc_menu.ArcMenuViewModel vm = mVm;
                boolean vmJavaLangObjectNull = false;

                vmJavaLangObjectNull = (vm) != (null);
                if (vmJavaLangObjectNull) {
                    vm.onClickMenu();
                }
                break;
            }
            case 2: {
                // localize variables for thread safety
                com.ixtevio.ui.main.arc_menu.ArcMenuViewModel vm = mVm;
                boolean vmJavaLangObjectNull = false;

                vmJavaLangObjectNull = (vm) != (null);
                if (vmJavaLangObjectNull) {
                    vm.onClickMenu();
                }
                break;
            }
        }
    }
}
