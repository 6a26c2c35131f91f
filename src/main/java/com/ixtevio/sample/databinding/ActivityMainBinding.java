/*
 * Gives typed access to the views of the activity_main layout and to a MainViewModel variable
 * named vm. The static inflate methods create the view tree and the binding together, and bind
 * wraps a tree that already exists. Both hand off to ViewDataBinding with R.layout.activity_main,
 * and the overloads without a component pass DataBindingUtil.getDefaultComponent(). A concrete
 * subclass implements setVm and passes the located views to the protected constructor, which
 * stores them in the public final fields. After construction those fields never change, and only
 * the vm reference can be replaced.
 */
package com.ixtevio.sample.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;
import com.ixtevio.kwiltkit.views.KwiltWidgetView;
import com.ixtevio.sample.R;
import com.ixtevio.ui.main.MainViewModel;

import kwilt.goodiebag.carouselpicker.CarouselPicker;

public abstract class ActivityMainBinding extends ViewDataBinding {

    @NonNull
    public final ImageButton fab;
    @NonNull
    public final AppBarLayout toolbarLayout;
    @NonNull
    public final RecyclerView drawerMenu;
    @NonNull
    public final ImageButton setting;

    /**
     * The subclass takes this button and its wrapper from neighbouring binding slots 36 and 35;
     * smallBtn and mediumBtn are paired with their wrappers in the same way (32 with 31, 34 with
     * 33).
     */
    @NonNull
    public final AppCompatTextView actualBtn;

    @NonNull
    public final RelativeLayout bottomRl;

    /**
     * Typed only as View, so callers can use View methods without a cast but need their own cast
     * for anything more specific.
     */
    @NonNull
    public final View drawerHeader;

    @NonNull
    public final CardView layoutUploadingImage;

    @NonNull
    public final AppCompatTextView mediumBtn;

    @NonNull
    public final LinearLayout actualBtnWrapper;

    @NonNull
    public final KwiltWidgetView keyView;

    @NonNull
    public final LinearLayout mediumBtnWrapper;

    @NonNull
    public final ImageButton camera;

    @NonNull
    public final FrameLayout layoutMenuFilterSource;

    @NonNull
    public final AppCompatButton buttonCancelSize;

    @NonNull
    public final FrameLayout layoutMenuFilter;

    @NonNull
    public final NavigationView navigationView;

    @NonNull
    public final RelativeLayout imageUploadingRelativeLL;

    @NonNull
    public final CarouselPicker imageCarousel;

    @NonNull
    public final RoundCornerProgressBar overAllprogressBar;

    @NonNull
    public final RelativeLayout layoutButtonsBottom;

    @NonNull
    public final AppCompatTextView smallBtn;

    @NonNull
    public final AppCompatTextView fileTrensferredTv;

    @NonNull
    public final RelativeLayout progressDialogLayout;

    @NonNull
    public final View btnFilterLeft;

    @NonNull
    public final AppCompatTextView fileConversionPercent;

    @NonNull
    public final View viewSpace;

    @NonNull
    public final AppCompatButton buttonCancelProgress;

    /**
     * Comes from binding slot 1, which has no entry in the subclass's id table, so mapBindings
     * finds this view by its tag rather than by an id.
     */
    @NonNull
    public final RelativeLayout rootLayout;

    @NonNull
    public final RelativeLayout rlError;

    @NonNull
    public final AppCompatTextView itemErrorCountText;

    @NonNull
    public final RelativeLayout sizeDialogLayout;

    @NonNull
    public final AppCompatTextView tvTitleShoebox;

    @NonNull
    public final AppCompatTextView fileCount;

    @NonNull
    public final RelativeLayout settingRl;

    @NonNull
    public final LinearLayout smallBtnWrapper;

    @NonNull
    public final ImageView uploadingImage;

    @NonNull
    public final RelativeLayout shareViewRl;

    /**
     * Filled from binding slot 0, the slot the data binding library uses for the layout's root
     * view.
     */
    @NonNull
    public final DrawerLayout drawerLayout;

    @NonNull
    public final View btnFilterRigth;

    @NonNull
    public final ImageView shareDialogeImg;

    @NonNull
    public final AppCompatTextView filesProcessedLabel;

    @NonNull
    public final FrameLayout overallPercentFrame;

    /**
     * Backing field for the vm variable. The subclass's setVm writes it and getVm reads it, and it
     * stays null until a view model is set.
     */
    @Bindable
    protected MainViewModel mVm;

    /**
     * The first three arguments go to ViewDataBinding: the component, the root view and the number
     * of observable fields to track. The remaining 43 views arrive in ASCII order of their names
     * and are copied one for one into the fields. Many share a type, such as the several
     * AppCompatTextViews, so swapping two arguments still compiles but wires the wrong view to a
     * field.
     */
    protected ActivityMainBinding(Object _bindingComponent, View _root, int _localFieldCount, AppCompatTextView actualBtn, LinearLayout actualBtnWrapper, RelativeLayout bottomRl, View btnFilterLeft, View btnFilterRigth, AppCompatButton buttonCancelProgress, AppCompatButton buttonCancelSize, ImageButton camera, View drawerHeader, DrawerLayout drawerLayout, RecyclerView drawerMenu, ImageButton fab, AppCompatTextView fileConversionPercent, AppCompatTextView fileCount, AppCompatTextView fileTrensferredTv, AppCompatTextView filesProcessedLabel, CarouselPicker imageCarousel, RelativeLayout imageUploadingRelativeLL, AppCompatTextView itemErrorCountText, KwiltWidgetView keyView, RelativeLayout layoutButtonsBottom, FrameLayout layoutMenuFilter, FrameLayout layoutMenuFilterSource, CardView layoutUploadingImage, AppCompatTextView mediumBtn, LinearLayout mediumBtnWrapper, NavigationView navigationView, RoundCornerProgressBar overAllprogressBar, FrameLayout overallPercentFrame, RelativeLayout progressDialogLayout, RelativeLayout rlError, RelativeLayout rootLayout, ImageButton setting, RelativeLayout settingRl, ImageView shareDialogeImg, RelativeLayout shareViewRl, RelativeLayout sizeDialogLayout, AppCompatTextView smallBtn, LinearLayout smallBtnWrapper, AppBarLayout toolbarLayout, AppCompatTextView tvTitleShoebox, ImageView uploadingImage, View viewSpace) {
        super(_bindingComponent, _root, _localFieldCount);
        this.actualBtn = actualBtn;
        this.actualBtnWrapper = actualBtnWrapper;
        this.bottomRl = bottomRl;
        this.btnFilterLeft = btnFilterLeft;
        this.btnFilterRigth = btnFilterRigth;
        this.buttonCancelProgress = buttonCancelProgress;
        this.buttonCancelSize = buttonCancelSize;
        this.camera = camera;
        this.drawerHeader = drawerHeader;
        this.drawerLayout = drawerLayout;
        this.drawerMenu = drawerMenu;
        this.fab = fab;
        this.fileConversionPercent = fileConversionPercent;
        this.fileCount = fileCount;
        this.fileTrensferredTv = fileTrensferredTv;
        this.filesProcessedLabel = filesProcessedLabel;
        this.imageCarousel = imageCarousel;
        this.imageUploadingRelativeLL = imageUploadingRelativeLL;
        this.itemErrorCountText = itemErrorCountText;
        this.keyView = keyView;
        this.layoutButtonsBottom = layoutButtonsBottom;
        this.layoutMenuFilter = layoutMenuFilter;
        this.layoutMenuFilterSource = layoutMenuFilterSource;
        this.layoutUploadingImage = layoutUploadingImage;
        this.mediumBtn = mediumBtn;
        this.mediumBtnWrapper = mediumBtnWrapper;
        this.navigationView = navigationView;
        this.overAllprogressBar = overAllprogressBar;
        this.overallPercentFrame = overallPercentFrame;
        this.progressDialogLayout = progressDialogLayout;
        this.rlError = rlError;
        this.rootLayout = rootLayout;
        this.setting = setting;
        this.settingRl = settingRl;
        this.shareDialogeImg = shareDialogeImg;
        this.shareViewRl = shareViewRl;
        this.sizeDialogLayout = sizeDialogLayout;
        this.smallBtn = smallBtn;
        this.smallBtnWrapper = smallBtnWrapper;
        this.toolbarLayout = toolbarLayout;
        this.tvTitleShoebox = tvTitleShoebox;
        this.uploadingImage = uploadingImage;
        this.viewSpace = viewSpace;
    }

    /**
     * Implemented by the subclass. The generic setVariable path with variable id 1 also ends up
     * here.
     */
    public abstract void setVm(@Nullable MainViewModel vm);

    /**
     * Returns whatever setVm last stored, or null before the first call or after setVm(null).
     */
    @Nullable
    public MainViewModel getVm() {
        return mVm;
    }

    /**
     * Inflates activity_main with the default component. With attachToRoot true the new tree is
     * added to root; with false, root only supplies layout parameters.
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Same as the three-argument form, but the caller chooses the component that is handed to
     * inflateInternal.
     */
    @Deprecated
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<ActivityMainBinding>inflateInternal(inflater, R.layout.activity_main, root, attachToRoot, component);
    }

    /**
     * Inflates without a parent by way of the two-argument overload, which supplies the default
     * component.
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // With a null root and attachToRoot false, the layout root's own layout_ attributes are
        // not applied until the caller adds the view to a parent.
        return ViewDataBinding.<ActivityMainBinding>inflateInternal(inflater, R.layout.activity_main, null, false, component);
    }

    /**
     * Wraps an activity_main tree that is already inflated instead of creating a new one, again
     * with the default component.
     */
    public static ActivityMainBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ActivityMainBinding bind(@NonNull View view, @Nullable Object component) {
        // The inherited bind returns a plain ViewDataBinding, so the result is cast to this type.
        return (ActivityMainBinding)bind(component, view, R.layout.activity_main);
    }
}
