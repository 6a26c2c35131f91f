/*
 * Concrete binding for activity_main. A static table maps view ids to slots in a 45-entry array;
 * mapBindings fills that array from the inflated tree, and the constructor passes the slots to the
 * base class as typed views. Slots 0 to 5 have no table entry and are found by tag, and slots 2
 * and 5 are kept in private fields instead of being exposed. The vm variable is only stored and
 * executeBindings only clears the dirty flags, so no view is ever updated from data. After
 * construction, mDirtyFlags is shared by invalidateAll, hasPendingBindings and executeBindings,
 * and each of them reads or writes it under this object's lock.
 */
package com.ixtevio.sample.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.ixtevio.sample.R;

public class ActivityMainBindingImpl extends ActivityMainBinding  {

    /**
     * Null tells mapBindings there are no included layouts to bind.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Each entry maps a view id to its slot in the bindings array. Ids come from this module's
        // R class and from the companion and kwiltkit R classes. Numbering starts at 6 because
        // slots 0 to 5 belong to the tagged views that are found without an id.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.drawer_header, 6);
        sViewsWithIds.put(R.id.view_space, 7);
        sViewsWithIds.put(com.ixtevio.companion.R.id.imageUploadingRelativeLL, 8);
        sViewsWithIds.put(R.id.layout_uploadingImage, 9);
        sViewsWithIds.put(com.ixtevio.companion.R.id.uploadingImage, 10);
        sViewsWithIds.put(R.id.overallPercent_frame, 11);
        sViewsWithIds.put(com.ixtevio.companion.R.id.tv_title_shoebox, 12);
        sViewsWithIds.put(com.ixtevio.companion.R.id.file_trensferred_tv, 13);
        sViewsWithIds.put(com.ixtevio.companion.R.id.overAllprogressBar, 14);
        sViewsWithIds.put(com.ixtevio.companion.R.id.keyView, 15);
        sViewsWithIds.put(com.ixtevio.companion.R.id.layout_buttons_bottom, 16);
        // For example, the view with id bottom_rl lands in slot 17; the constructor casts that
        // slot to RelativeLayout and passes it as bottomRl.
        sViewsWithIds.put(com.ixtevio.kwiltkit.R.id.bottom_rl, 17);
        sViewsWithIds.put(com.ixtevio.companion.R.id.layout_menu_filter, 18);
        sViewsWithIds.put(R.id.layout_menu_filter_source, 19);
        sViewsWithIds.put(com.ixtevio.companion.R.id.fab, 20);
        sViewsWithIds.put(com.ixtevio.companion.R.id.imageCarousel, 21);
        sViewsWithIds.put(R.id.btn_filter_left, 22);
        sViewsWithIds.put(R.id.btn_filter_rigth, 23);
        sViewsWithIds.put(com.ixtevio.companion.R.id.camera, 24);
        sViewsWithIds.put(R.id.setting_rl, 25);
        sViewsWithIds.put(com.ixtevio.companion.R.id.setting, 26);
        sViewsWithIds.put(com.ixtevio.kwiltkit.R.id.rlError, 27);
        sViewsWithIds.put(com.ixtevio.companion.R.id.item_error_count_text, 28);
        sViewsWithIds.put(com.ixtevio.companion.R.id.share_dialoge_img, 29);
        sViewsWithIds.put(com.ixtevio.kwiltkit.R.id.size_dialog_layout, 30);
        sViewsWithIds.put(com.ixtevio.kwiltkit.R.id.small_btn_wrapper, 31);
        sViewsWithIds.put(R.id.small_btn, 32);
        sViewsWithIds.put(com.ixtevio.kwiltkit.R.id.medium_btn_wrapper, 33);
        sViewsWithIds.put(R.id.medium_btn, 34);
        sViewsWithIds.put(com.ixtevio.kwiltkit.R.id.actual_btn_wrapper, 35);
        sViewsWithIds.put(R.id.actual_btn, 36);
        sViewsWithIds.put(com.ixtevio.kwiltkit.R.id.button_cancel_size, 37);
        sViewsWithIds.put(com.ixtevio.kwiltkit.R.id.progress_dialog_layout, 38);
        sViewsWithIds.put(com.ixtevio.kwiltkit.R.id.file_conversion_percent, 39);
        sViewsWithIds.put(com.ixtevio.kwiltkit.R.id.file_count, 40);
        sViewsWithIds.put(com.ixtevio.companion.R.id.files_processed_label, 41);
        sViewsWithIds.put(com.ixtevio.kwiltkit.R.id.button_cancel_progress, 42);
        sViewsWithIds.put(com.ixtevio.companion.R.id.navigation_view, 43);
        sViewsWithIds.put(com.ixtevio.companion.R.id.drawer_menu, 44);
    }
    // views
    @NonNull
    private final androidx.coordinatorlayout.widget.CoordinatorLayout mboundView2;
    /**
     * mboundView2 and mboundView5 hold slots 2 and 5, a CoordinatorLayout and a RelativeLayout
     * that were found by tag but have no public field in the base class.
     */
    @NonNull
    private final android.widget.RelativeLayout mboundView5;

    /**
     * Starts at -1 (all bits set), so the binding counts as pending from the moment it is created;
     * the constructor then replaces this with 0x2 through invalidateAll.
     */
    private long mDirtyFlags = -1L;

    public ActivityMainBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 45 is the size of the bindings array, one slot for each index from 0 to 44 used below.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 45, sIncludes, sViewsWithIds));
    }
    /**
     * The 0 tells the base class there are no observable fields to watch, which matches
     * onFieldChange always returning false. Each cast must match the view type in the layout, or
     * construction fails with a ClassCastException.
     */
    private ActivityMainBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (androidx.appcompat.widget.AppCompatTextView) bindings[36]
            , (android.widget.LinearLayout) bindings[35]
            , (android.widget.RelativeLayout) bindings[17]
            , (android.view.View) bindings[22]
            , (android.view.View) bindings[23]
            , (androidx.appcompat.widget.AppCompatButton) bindings[42]
            , (androidx.appcompat.widget.AppCompatButton) bindings[37]
            , (android.widget.ImageButton) bindings[24]
            , (android.view.View) bindings[6]
            , (androidx.drawerlayout.widget.DrawerLayout) bindings[0]
            , (androidx.recyclerview.widget.RecyclerView) bindings[44]
            , (android.widget.ImageButton) bindings[20]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[39]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[40]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[13]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[41]
            , (kwilt.goodiebag.carouselpicker.CarouselPicker) bindings[21]
            , (android.widget.RelativeLayout) bindings[8]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[28]
            , (com.ixtevio.kwiltkit.views.KwiltWidgetView) bindings[15]
            , (android.widget.RelativeLayout) bindings[16]
            , (android.widget.FrameLayout) bindings[18]
            , (android.widget.FrameLayout) bindings[19]
            , (androidx.cardview.widget.CardView) bindings[9]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[34]
            , (android.widget.LinearLayout) bindings[33]
            , (com.google.android.material.navigation.NavigationView) bindings[43]
            , (com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar) bindings[14]
            , (android.widget.FrameLayout) bindings[11]
            , (android.widget.RelativeLayout) bindings[38]
            , (android.widget.RelativeLayout) bindings[27]
            , (android.widget.RelativeLayout) bindings[1]
            , (android.widget.ImageButton) bindings[26]
            , (android.widget.RelativeLayout) bindings[25]
            , (android.widget.ImageView) bindings[29]
            , (android.widget.RelativeLayout) bindings[4]
            , (android.widget.RelativeLayout) bindings[30]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[32]
            , (android.widget.LinearLayout) bindings[31]
            , (com.google.android.material.appbar.AppBarLayout) bindings[3]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[12]
            , (android.widget.ImageView) bindings[10]
            , (android.view.View) bindings[7]
            );
        // mapBindings located slots 0 to 5 through their tags, and those tags are cleared here.
        // setRootTag then records this binding on root so that a later lookup from the root view
        // can find it.
        this.drawerLayout.setTag(null);
        this.mboundView2 = (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView5 = (android.widget.RelativeLayout) bindings[5];
        this.mboundView5.setTag(null);
        this.rootLayout.setTag(null);
        this.shareViewRl.setTag(null);
        this.toolbarLayout.setTag(null);
        setRootTag(root);
        // Marks the binding dirty and requests the first rebind.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // Assigns 0x2 instead of OR-ing it in, so any earlier bits are replaced. requestRebind
        // then schedules executeBindings, which zeroes the flags again.
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }
    @Override
    public boolean hasPendingBindings() {
        // Any nonzero flag means a rebind is due, so this returns true from invalidateAll until
        // the next executeBindings runs.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Variable id 1 goes to setVm. The cast throws ClassCastException for a non-null value of
        // any other type, while null passes through and clears vm. Any other id returns false and
        // changes nothing.
        boolean variableSet = true;
        // variable id 1 is the "vm" variable
        if (1 == variableId) {
            setVm((com.ixtevio.ui.main.MainViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setVm(@Nullable com.ixtevio.ui.main.MainViewModel Vm) {
        // Only the reference is stored. mDirtyFlags is left unchanged and requestRebind is not
        // called, so setting vm on its own schedules no rebind.
        this.mVm = Vm;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so there is never a field change to react to, and
        // false tells the base class that no rebind is needed.
        return false;
    }

    @Override
    protected void executeBindings() {
        // The flags are copied and zeroed under the lock, so a concurrent invalidateAll either
        // happens before this read or leaves its flags for the next pass. The copy is not used for
        // any view update.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
}
