/*
 * Attaches EditImageFragment's views to its fields and wires its tap handlers, all found under the
 * given root view. The constructor finds each view by id, casts it to the field's type and stores
 * it on the fragment. Views that get a listener are also kept in this object's own view fields.
 * unbind() undoes both: it first nulls the fragment's fields and then removes each stored
 * listener. It may run only once per binding.
 */
package com.ixtevio.ui.edit_image;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.gms.maps.MapView;
import com.ixtevio.kwiltkit.views.TagTextView;
import com.ixtevio.sample.R;
import me.relex.photodraweeview.PhotoDraweeView;

/**
 * Binds EditImageFragment's annotated views and click handlers under one root view; unbind() clears them.
 * Every lookup is required, so a layout without one of these ids makes construction throw.
 */
public class EditImageFragment_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and nulled by unbind; a null value marks the binding as already
   * cleared.
   */
  private EditImageFragment target;

  /**
   * Each of these ten fields holds a view that got a click listener, so unbind can remove the
   * listener. This includes the two share buttons, which have no field on the fragment.
   */
  private View viewRlImageCheck;

  private View viewTagLayout;

  private View viewGeoLocationToggle;

  private View viewCameraInfoToggle;

  private View viewShareImage;

  private View viewShareMessenger;

  private View viewEditorImage;

  private View viewInfoBtn;

  private View viewPrinterImage;

  private View viewDeleteImage;

  /**
   * Each lookup throws when source has no view with the id or the view has another type, and the
   * quoted text names the field or method in that error. The layout therefore has to contain every
   * id used here.
   */
  public EditImageFragment_ViewBinding(final EditImageFragment target, View source) {
    this.target = target;

    // Reused for every view that needs both a field and a listener: it is found once, cast for the
    // field, kept for unbind, then wired.
    View view;
    target.view = Utils.findRequiredViewAsType(source, R.id.single_image_view, "field 'view'", PhotoDraweeView.class);
    target.view_play = Utils.findRequiredViewAsType(source, R.id.play_image_view, "field 'view_play'", ImageView.class);
    target.mFlInfo = Utils.findRequiredViewAsType(source, R.id.flInfo, "field 'mFlInfo'", FrameLayout.class);
    // This id, like the loading overlay and throbber ids below, comes from the kwiltkit module's R
    // class rather than the app's, so the layout has to contain views with those ids.
    view = Utils.findRequiredView(source, com.ixtevio.kwiltkit.R.id.info_btn, "field 'mImageInfo' and method 'onInformationClicked'");
    target.mImageInfo = Utils.castView(view, com.ixtevio.kwiltkit.R.id.info_btn, "field 'mImageInfo'", ImageView.class);
    viewInfoBtn = view;
    // ButterKnife's DebouncingOnClickListener lets one click through and ignores others until the
    // main thread has handled it, so a double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onInformationClicked();
      }
    });
    // These two images are bound as plain fields with no listener.
    target.mCheck = Utils.findRequiredViewAsType(source, R.id.image_check, "field 'mCheck'", ImageView.class);
    target.mUnCheck = Utils.findRequiredViewAsType(source, R.id.image_uncheck, "field 'mUnCheck'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.rl_image_check, "field 'mCheckImage' and method 'checkImagePrinter'");
    target.mCheckImage = Utils.castView(view, R.id.rl_image_check, "field 'mCheckImage'", RelativeLayout.class);
    viewRlImageCheck = view;
    // Taps on the check row go to checkImagePrinter; mCheckImage on the fragment and
    // viewRlImageCheck here hold the same view.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.checkImagePrinter();
      }
    });
    target.nameText = Utils.findRequiredViewAsType(source, R.id.name_txt, "field 'nameText'", TextView.class);
    target.sourceText = Utils.findRequiredViewAsType(source, R.id.source_txt, "field 'sourceText'", TextView.class);
    target.folderText = Utils.findRequiredViewAsType(source, R.id.folder_txt, "field 'folderText'", TextView.class);
    target.descriptionText = Utils.findRequiredViewAsType(source, R.id.description_txt, "field 'descriptionText'", TextView.class);
    target.dateTakenTxt = Utils.findRequiredViewAsType(source, R.id.date_taken_txt, "field 'dateTakenTxt'", TextView.class);
    target.sizeTxt = Utils.findRequiredViewAsType(source, R.id.size_txt, "field 'sizeTxt'", TextView.class);
    target.dimensionTxt = Utils.findRequiredViewAsType(source, R.id.dimensions_txt, "field 'dimensionTxt'", TextView.class);
    target.actionsLayout = Utils.findRequiredViewAsType(source, R.id.actions_layout, "field 'actionsLayout'", LinearLayout.class);
    // The geolocation, camera-info and tag headers each call their own toggle method. The layouts
    // geoLocationLayout, cameraInfoLayout and tagExpandedLayout are bound as plain fields without
    // listeners.
    view = Utils.findRequiredView(source, R.id.geo_location_toggle, "field 'geoLocationToggle' and method 'onGeoLocationToggled'");
    target.geoLocationToggle = Utils.castView(view, R.id.geo_location_toggle, "field 'geoLocationToggle'", TextView.class);
    viewGeoLocationToggle = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onGeoLocationToggled();
      }
    });
    target.cityTxt = Utils.findRequiredViewAsType(source, R.id.city_txt, "field 'cityTxt'", TextView.class);
    target.stateTxt = Utils.findRequiredViewAsType(source, R.id.state_txt, "field 'stateTxt'", TextView.class);
    target.countryTxt = Utils.findRequiredViewAsType(source, R.id.country_txt, "field 'countryTxt'", TextView.class);
    target.latitudeTxt = Utils.findRequiredViewAsType(source, R.id.latitude_txt, "field 'latitudeTxt'", TextView.class);
    target.longitudeTxt = Utils.findRequiredViewAsType(source, R.id.longitude_txt, "field 'longitudeTxt'", TextView.class);
    target.altitudeTxt = Utils.findRequiredViewAsType(source, R.id.altitude_txt, "field 'altitudeTxt'", TextView.class);
    target.geoLocationLayout = Utils.findRequiredViewAsType(source, R.id.geo_location_expanded, "field 'geoLocationLayout'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.camera_info_toggle, "field 'cameraInfoToggle' and method 'onCameraInfoToggled'");
    target.cameraInfoToggle = Utils.castView(view, R.id.camera_info_toggle, "field 'cameraInfoToggle'", TextView.class);
    viewCameraInfoToggle = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCameraInfoToggled();
      }
    });
    target.apertureTxt = Utils.findRequiredViewAsType(source, R.id.aperture_txt, "field 'apertureTxt'", TextView.class);
    target.exposureTxt = Utils.findRequiredViewAsType(source, R.id.exposure_txt, "field 'exposureTxt'", TextView.class);
    target.focalLengthTxt = Utils.findRequiredViewAsType(source, R.id.focal_length_txt, "field 'focalLengthTxt'", TextView.class);
    target.isoTxt = Utils.findRequiredViewAsType(source, R.id.iso_txt, "field 'isoTxt'", TextView.class);
    target.makeText = Utils.findRequiredViewAsType(source, R.id.camera_txt, "field 'makeText'", TextView.class);
    target.modelTxt = Utils.findRequiredViewAsType(source, R.id.model_txt, "field 'modelTxt'", TextView.class);
    target.cameraInfoLayout = Utils.findRequiredViewAsType(source, R.id.camera_info_expanded, "field 'cameraInfoLayout'", LinearLayout.class);
    // Here the whole tag_layout row takes the tap, while tagToggle inside it is bound without a
    // listener.
    view = Utils.findRequiredView(source, R.id.tag_layout, "field 'tagLayout' and method 'onTagsToggled'");
    target.tagLayout = Utils.castView(view, R.id.tag_layout, "field 'tagLayout'", RelativeLayout.class);
    viewTagLayout = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTagsToggled();
      }
    });
    target.tagToggle = Utils.findRequiredViewAsType(source, R.id.tag_txt_toggle, "field 'tagToggle'", TextView.class);
    target.tagExpandedLayout = Utils.findRequiredViewAsType(source, R.id.tag_expanded, "field 'tagExpandedLayout'", LinearLayout.class);
    // The cast requires a TagTextView, so it fails if the view with id tag_edt in the layout is of
    // another class.
    target.tagEditText = Utils.findRequiredViewAsType(source, R.id.tag_edt, "field 'tagEditText'", TagTextView.class);
    // The delete, editor and printer buttons are each bound both as an ImageButton field and as a
    // click source.
    view = Utils.findRequiredView(source, R.id.delete_image, "field 'delete_image' and method 'onDelete'");
    target.delete_image = Utils.castView(view, R.id.delete_image, "field 'delete_image'", ImageButton.class);
    viewDeleteImage = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDelete();
      }
    });
    view = Utils.findRequiredView(source, R.id.editor_image, "field 'editor_image' and method 'onEditorImage'");
    target.editor_image = Utils.castView(view, R.id.editor_image, "field 'editor_image'", ImageButton.class);
    viewEditorImage = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onEditorImage();
      }
    });
    view = Utils.findRequiredView(source, R.id.printer_image, "field 'printer_image' and method 'onPrinter'");
    target.printer_image = Utils.castView(view, R.id.printer_image, "field 'printer_image'", ImageButton.class);
    viewPrinterImage = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPrinter();
      }
    });
    // Loading overlay and throbber are plain fields with no listener, so unbind only nulls them.
    target.loadingOverlay = Utils.findRequiredViewAsType(source, com.ixtevio.kwiltkit.R.id.loading_overlay, "field 'loadingOverlay'", RelativeLayout.class);
    target.throbberImg = Utils.findRequiredViewAsType(source, com.ixtevio.kwiltkit.R.id.throbber_img, "field 'throbberImg'", ImageView.class);
    // Binding only stores the MapView; none of its own lifecycle calls are made here.
    target.mMapView = Utils.findRequiredViewAsType(source, R.id.mapView, "field 'mMapView'", MapView.class);
    // Both share buttons are bound for their click only. The fragment gets no field for them, so
    // unbind reaches them through viewShareImage and viewShareMessenger.
    view = Utils.findRequiredView(source, R.id.share_image, "method 'onShareClicked'");
    viewShareImage = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onShareClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.share_messenger, "method 'onMessengerShareClicked'");
    viewShareMessenger = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMessengerShareClicked();
      }
    });
  }

  @Override
  public void unbind() {
    // The target is copied to a local and the field nulled before anything is cleared, so a second
    // call throws IllegalStateException instead of clearing again.
    EditImageFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every field the constructor set on the fragment is reset to null here, including those with
    // listeners, so a field added to the constructor needs a matching line.
    target.view = null;
    target.view_play = null;
    target.mFlInfo = null;
    target.mImageInfo = null;
    target.mCheck = null;
    target.mUnCheck = null;
    target.mCheckImage = null;
    target.nameText = null;
    target.sourceText = null;
    target.folderText = null;
    target.descriptionText = null;
    target.dateTakenTxt = null;
    target.sizeTxt = null;
    target.dimensionTxt = null;
    target.actionsLayout = null;
    target.geoLocationToggle = null;
    target.cityTxt = null;
    target.stateTxt = null;
    target.countryTxt = null;
    target.latitudeTxt = null;
    target.longitudeTxt = null;
    target.altitudeTxt = null;
    target.geoLocationLayout = null;
    target.cameraInfoToggle = null;
    target.apertureTxt = null;
    target.exposureTxt = null;
    target.focalLengthTxt = null;
    target.isoTxt = null;
    target.makeText = null;
    target.modelTxt = null;
    target.cameraInfoLayout = null;
    target.tagLayout = null;
    target.tagToggle = null;
    target.tagExpandedLayout = null;
    target.tagEditText = null;
    target.delete_image = null;
    target.editor_image = null;
    target.printer_image = null;
    target.loadingOverlay = null;
    target.throbberImg = null;
    target.mMapView = null;

    // Listeners are removed through the stored views, not through the fragment's fields. Those
    // fields are already null and have no entries for the two share buttons.
    viewRlImageCheck.setOnClickListener(null);
    viewRlImageCheck = null;
    viewTagLayout.setOnClickListener(null);
    viewTagLayout = null;
    viewGeoLocationToggle.setOnClickListener(null);
    viewGeoLocationToggle = null;
    viewCameraInfoToggle.setOnClickListener(null);
    viewCameraInfoToggle = null;
    viewShareImage.setOnClickListener(null);
    viewShareImage = null;
    viewShareMessenger.setOnClickListener(null);
    viewShareMessenger = null;
    viewEditorImage.setOnClickListener(null);
    viewEditorImage = null;
    viewInfoBtn.setOnClickListener(null);
    viewInfoBtn = null;
    viewPrinterImage.setOnClickListener(null);
    viewPrinterImage = null;
    viewDeleteImage.setOnClickListener(null);
    viewDeleteImage = null;
  }
}
