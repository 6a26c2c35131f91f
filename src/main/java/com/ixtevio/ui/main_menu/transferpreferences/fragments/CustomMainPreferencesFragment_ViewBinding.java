/*
 * Connects a CustomMainPreferencesFragment to its inflated layout. The constructor looks up each
 * required view in source, stores it in the fragment's fields, and attaches click listeners that
 * forward to the fragment's handler methods. unbind reverses all of this. Views that carry a click
 * handler are also kept in this object's own view fields, so unbind can later detach exactly those
 * listeners. The constructor needs the layout holding every listed id to be inflated already, and
 * unbind may run only once per binding.
 */
package com.ixtevio.ui.main_menu.transferpreferences.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixtevio.sample.R;

public class CustomMainPreferencesFragment_ViewBinding implements Unbinder {
  /**
   * Set from construction until unbind; a null value marks the binding as already cleared.
   */
  private CustomMainPreferencesFragment target;

  /**
   * Each view field keeps a view whose listener was set here, so unbind can remove that listener;
   * none of them is reassigned between the constructor and unbind.
   */
  private View view7f0a026a;

  private View view7f0a0268;

  private View view7f0a0269;

  private View view7f0a0267;

  private View view7f0a026b;

  private View view7f0a02cb;

  private View view7f0a02d4;

  private View view7f0a02d2;

  private View view7f0a02d5;

  private View view7f0a02dc;

  private View view7f0a00b8;

  /**
   * Utils throws as soon as any listed id is missing from source or has the wrong view type. A
   * layout change that drops one of these ids therefore breaks binding at once rather than leaving
   * a null field.
   */
  public CustomMainPreferencesFragment_ViewBinding(final CustomMainPreferencesFragment target,
      View source) {
    this.target = target;

    View view;
    // The description string is used only in the error message if the lookup fails; it names both
    // the field and the handler tied to this id.
    view = Utils.findRequiredView(source, R.id.iv_sw_on_off_skip_previous, "field 'swSkipPrevious' and method 'onSkipPreviousChanged'");
    target.swSkipPrevious = Utils.castView(view, R.id.iv_sw_on_off_skip_previous, "field 'swSkipPrevious'", ImageView.class);
    view7f0a026a = view;
    // DebouncingOnClickListener drops a repeat click that arrives before the previous one has been
    // handled, so a quick double tap calls onSkipPreviousChanged once instead of toggling twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSkipPreviousChanged();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_sw_offload_photos, "field 'swOffloadPhotos' and method 'onOffloadPhotosChanged'");
    target.swOffloadPhotos = Utils.castView(view, R.id.iv_sw_offload_photos, "field 'swOffloadPhotos'", ImageView.class);
    view7f0a0268 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOffloadPhotosChanged();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_sw_offload_videos, "field 'swOffloadVideos' and method 'onOffloadVideosChanged'");
    target.swOffloadVideos = Utils.castView(view, R.id.iv_sw_offload_videos, "field 'swOffloadVideos'", ImageView.class);
    view7f0a0269 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOffloadVideosChanged();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_sw_offload_others, "field 'swOffloadOthers' and method 'onOffloadOthersChanged'");
    target.swOffloadOthers = Utils.castView(view, R.id.iv_sw_offload_others, "field 'swOffloadOthers'", ImageView.class);
    view7f0a0267 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOffloadOthersChanged();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_sw_use_cellular, "field 'swUseCellular' and method 'onUseCellularChanged'");
    target.swUseCellular = Utils.castView(view, R.id.iv_sw_use_cellular, "field 'swUseCellular'", ImageView.class);
    view7f0a026b = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onUseCellularChanged();
      }
    });
    // These views are only assigned to fragment fields. They get no listener, so they have no
    // stored view field here and nothing to detach in unbind.
    target.vDefaultShoebox = Utils.findRequiredView(source, R.id.default_shoebox, "field 'vDefaultShoebox'");
    target.vAttachUSBStorage = Utils.findRequiredView(source, R.id.attach_usb_storage, "field 'vAttachUSBStorage'");
    target.groups = Utils.findRequiredViewAsType(source, R.id.rv_groups, "field 'groups'", RecyclerView.class);
    // The destination row is both a fragment field and a click target, so it is held twice: once
    // in vDestination and once in this object's own field.
    view = Utils.findRequiredView(source, R.id.ll_destination, "field 'vDestination' and method 'onDestinationClick'");
    target.vDestination = view;
    view7f0a02cb = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDestinationClick();
      }
    });
    target.layoutFolder = Utils.findRequiredViewAsType(source, R.id.layout_folder, "field 'layoutFolder'", LinearLayout.class);
    target.editFolder = Utils.findRequiredViewAsType(source, R.id.edit_folder, "field 'editFolder'", TextView.class);
    target.offloadOthersSeparator = Utils.findRequiredView(source, R.id.ll_offload_others_separator, "field 'offloadOthersSeparator'");
    view = Utils.findRequiredView(source, R.id.ll_offload_others, "field 'offloadOthers' and method 'onOffloadOthersClick'");
    target.offloadOthers = view;
    view7f0a02d2 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOffloadOthersClick();
      }
    });
    // The photos, videos and cellular rows have a click handler but no fragment field, so the
    // fragment reaches them only through these callbacks.
    view = Utils.findRequiredView(source, R.id.ll_offload_photos, "method 'onOffloadPhotosClick'");
    view7f0a02d4 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOffloadPhotosClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_offload_videos, "method 'onOffloadVideosClick'");
    view7f0a02d5 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOffloadVideosClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_use_cellular, "method 'onUseCellularClick'");
    view7f0a02dc = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onUseCellularClick();
      }
    });
    // The done button id is taken from the com.ixtevio.companion R class rather than the one used
    // for every other id here, but it must still name a view inside source.
    view = Utils.findRequiredView(source, com.ixtevio.companion.R.id.btn_done, "method 'onDone'");
    view7f0a00b8 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDone();
      }
    });
  }

  @Override
  public void unbind() {
    // Copying to a local and nulling this.target first makes a second unbind call throw, instead
    // of clearing the fields twice.
    CustomMainPreferencesFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Once these fields are cleared, the fragment must not touch these views again.
    target.swSkipPrevious = null;
    target.swOffloadPhotos = null;
    target.swOffloadVideos = null;
    target.swOffloadOthers = null;
    target.swUseCellular = null;
    target.vDefaultShoebox = null;
    target.vAttachUSBStorage = null;
    target.groups = null;
    target.vDestination = null;
    target.layoutFolder = null;
    target.editFolder = null;
    target.offloadOthersSeparator = null;
    target.offloadOthers = null;

    // Removing each listener drops the anonymous listener objects that hold the final target
    // reference, so the views no longer keep the fragment reachable.
    view7f0a026a.setOnClickListener(null);
    view7f0a026a = null;
    view7f0a0268.setOnClickListener(null);
    view7f0a0268 = null;
    view7f0a0269.setOnClickListener(null);
    view7f0a0269 = null;
    view7f0a0267.setOnClickListener(null);
    view7f0a0267 = null;
    view7f0a026b.setOnClickListener(null);
    view7f0a026b = null;
    view7f0a02cb.setOnClickListener(null);
    view7f0a02cb = null;
    view7f0a02d2.setOnClickListener(null);
    view7f0a02d2 = null;
    view7f0a02d4.setOnClickListener(null);
    view7f0a02d4 = null;
    view7f0a02d5.setOnClickListener(null);
    view7f0a02d5 = null;
    view7f0a02dc.setOnClickListener(null);
    view7f0a02dc = null;
    view7f0a00b8.setOnClickListener(null);
    view7f0a00b8 = null;
  }
}
