/*
 * Abstract binding for the kwilt menu layout. It holds final references to the menu's image, text,
 * container and divider views, plus the bound KwiltMenuViewModel. Static inflate and bind
 * factories all resolve against R.layout.fragment_kwilt_menu and return an instance typed as this
 * class. A subclass supplies setVm and the binding logic.
 */
package com.ixtevio.sample.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.ixtevio.sample.R;
import com.ixtevio.ui.kwilt_menu.KwiltMenuViewModel;

public abstract class FragmentKwiltMenuBinding extends ViewDataBinding {
  @NonNull
  public final ImageView browseMyShoeboxImage;

  @NonNull
  public final AppCompatTextView browseMyShoeboxTv;

  @NonNull
  public final ConstraintLayout browseMyShoeboxView;

  @NonNull
  public final View browseMyShoeboxViewLine;

  @NonNull
  public final ConstraintLayout copySdCardContainer;

  @NonNull
  public final View copySdCardContainerLine;

  @NonNull
  public final ImageView copySdCardImage;

  @NonNull
  public final AppCompatTextView copySdCardText;

  @NonNull
  public final ImageView transferToShoeboxImage;

  @NonNull
  public final AppCompatTextView transferToShoeboxTv;

  @NonNull
  public final ConstraintLayout transferToShoeboxView;

  /**
   * Written by the subclass's setVm. It stays null until a view model is set, and getVm returns it
   * as is.
   */
  @Bindable
  protected KwiltMenuViewModel mVm;

  /**
   * _localFieldCount tells the superclass how many observables the subclass tracks. The views are
   * stored in the order given, so callers must pass them in exactly this order.
   */
  protected FragmentKwiltMenuBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView browseMyShoeboxImage, AppCompatTextView browseMyShoeboxTv,
      ConstraintLayout browseMyShoeboxView, View browseMyShoeboxViewLine,
      ConstraintLayout copySdCardContainer, View copySdCardContainerLine, ImageView copySdCardImage,
      AppCompatTextView copySdCardText, ImageView transferToShoeboxImage,
      AppCompatTextView transferToShoeboxTv, ConstraintLayout transferToShoeboxView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.browseMyShoeboxImage = browseMyShoeboxImage;
    this.browseMyShoeboxTv = browseMyShoeboxTv;
    this.browseMyShoeboxView = browseMyShoeboxView;
    this.browseMyShoeboxViewLine = browseMyShoeboxViewLine;
    this.copySdCardContainer = copySdCardContainer;
    this.copySdCardContainerLine = copySdCardContainerLine;
    this.copySdCardImage = copySdCardImage;
    this.copySdCardText = copySdCardText;
    this.transferToShoeboxImage = transferToShoeboxImage;
    this.transferToShoeboxTv = transferToShoeboxTv;
    this.transferToShoeboxView = transferToShoeboxView;
  }

  public abstract void setVm(@Nullable KwiltMenuViewModel vm);

  @Nullable
  public KwiltMenuViewModel getVm() {
    return mVm;
  }

  @NonNull
  public static FragmentKwiltMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the default binding component; attachToRoot decides whether the inflated root is added
    // to root.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentKwiltMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Every inflate path ends here or in the no-parent overload, so the layout id is fixed in one
    // place for each parent case.
    return ViewDataBinding.<FragmentKwiltMenuBinding>inflateInternal(inflater, R.layout.fragment_kwilt_menu, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentKwiltMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentKwiltMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and without attaching, so the caller must add the root view itself.
    return ViewDataBinding.<FragmentKwiltMenuBinding>inflateInternal(inflater, R.layout.fragment_kwilt_menu, null, false, component);
  }

  @NonNull
  public static FragmentKwiltMenuBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentKwiltMenuBinding bind(@NonNull View view, @Nullable Object component) {
    // Binds a view tree already inflated from fragment_kwilt_menu and casts the result to this
    // type.
    return (FragmentKwiltMenuBinding)bind(component, view, R.layout.fragment_kwilt_menu);
  }
}
