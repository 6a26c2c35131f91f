/*
 * Binds the large-screen variant of the main activity layout to ActivityMainBinding by filling a
 * 45-slot array of views in one walk of the inflated tree and passing those views to the
 * superclass constructor. Views with ids are placed through the static id-to-slot table, and the
 * rest are placed through their binding tags. The constructor then clears those tags and links the
 * root to this binding. A view model can be set, but nothing in the layout reads it, so a binding
 * pass only clears the dirty flags and never writes to a view.
 */
package com.ixtevio.sample.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.ixtevio.sample.R;

public class ActivityMainBindingSw600dpImpl extends ActivityMainBinding {

    /**
     * Null because the layout has no include tags, so mapBindings only has to walk plain views.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Maps each layout id to its slot in the bindings array. Slots 6 to 44 are found by id here,
     * and slots 0 to 5 are found by binding tag.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.drawer_header, 6);
        sViewsWithIds.put(R.id.view_space, 7);
        // Keys come from three different R classes, and each slot number must match the index that
        // the private constructor casts, or the constructor throws ClassCastException.
        sViewsWithIds.put(com.ixtevio.companion.R.id.imageUploadingRelativeLL, 8);
        sViewsWithIds.put(R.id.layout_uploadingImage, 9);
        sViewsWithIds.put(com.ixtevio.companion.R.id.uploadingImage, 10);
        sViewsWithIds.put(R.id.overallPercent_frame, 11);
        sViewsWithIds.put(com.ixtevio.companion.R.id.tv_title_shoebox, 12);
        sViewsWithIds.put(com.ixtevio.companion.R.id.file_trensferred_tv, 13);
        sViewsWithIds.put(com.ixtevio.companion.R.id.overAllprogressBar, 14);
        sViewsWithIds.put(com.ixtevio.companion.R.id.keyView, 15);
        sViewsWithIds.put(com.ixtevio.companion.R.id.layout_buttons_bottom, 16);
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
    @NonNull
    private final android.widget.RelativeLayout mboundView5;

    /**
     * 45 is the array length, which is the highest slot (44) plus one. It has to grow if a slot
     * above 44 is added to the table.
     */
    public ActivityMainBindingSw600dpImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 45, sIncludes, sViewsWithIds));
    }
    private ActivityMainBindingSw600dpImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Casts each slot in the exact order of the superclass constructor's parameters. A local
        // field count of 0 means no observable objects are watched.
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
        // Clears the binding tags that mapBindings used to find the tagged views, so no leftover
        // tag strings stay on them.
        this.drawerLayout.setTag(null);
        this.mboundView2 = (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView5 = (android.widget.RelativeLayout) bindings[5];
        this.mboundView5.setTag(null);
        this.rootLayout.setTag(null);
        this.shareViewRl.setTag(null);
        this.toolbarLayout.setTag(null);
        // Stores this binding on the root so that later lookups of the root view's binding return
        // this object.
        setRootTag(root);
        // Schedules the first binding pass. In this class that pass only resets the flags.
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
            setVm((com.ixtevio.ui.main.MainViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setVm(@Nullable com.ixtevio.ui.main.MainViewModel Vm) {
        this.mVm = Vm;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): vm
        flag 1 (0x2L): null
    flag mapping end*/
}
