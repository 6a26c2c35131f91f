/*
 * Shows one photo or video from the media index full screen in a zoomable drawee view, one page of
 * a pager backed by EditImageAdapter. It also drives an info panel and the share, Messenger, print
 * and delete actions. newInstance hands the item and callbacks straight to the instance;
 * onCreateView binds the views and calls init, which starts the Fresco load and wires taps. The
 * info panel fills lazily: updateView asks updateImageDetails for metadata off the main thread,
 * stores it in data, then renders it. Static DataManager flags (printer selection mode, action bar
 * and info visibility, the printer list) are shared with the other pages. MapView lifecycle calls
 * are forwarded only after createMapView has run.
 */
package com.ixtevio.ui.edit_image;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.imagepipeline.common.RotationOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixtevio.CustomPrinter.MySDKCustomiser;
import com.ixtevio.kwiltkit.Helper.BannerConfigs;
import com.ixtevio.kwiltkit.Helper.DataManager;
import com.ixtevio.kwiltkit.Helper.Helper;
import com.ixtevio.kwiltkit.datasources.local.LocalDataSource;
import com.ixtevio.kwiltkit.domain.GetLocalImageInformation;
import com.ixtevio.kwiltkit.domain.GetRemoteImageInformation;
import com.ixtevio.kwiltkit.domain.ImageInformationResponseData;
import com.ixtevio.kwiltkit.domain.UploadImageInformation;
import com.ixtevio.kwiltkit.index.IndexItem;
import com.ixtevio.kwiltkit.lifecycle.LifecycleEventManager;
import com.ixtevio.kwiltkit.util.NewAndroidAPI;
import com.ixtevio.kwiltkit.views.Placeholder;
import com.ixtevio.kwiltkit.views.ShareCallBack;
import com.ixtevio.kwiltkit.views.ShareOperation;
import com.ixtevio.kwiltkit.views.ShareToMessengerOperation;
import com.ixtevio.kwiltkit.views.TagTextView;
import com.ixtevio.kwiltkit.views.recyclerview_fastscroll.utils.Utils;
import com.ixtevio.sample.R;
import com.ixtevio.utils.UriDownloader;
import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListenerV1;
import com.thin.downloadmanager.ThinDownloadManager;
import com.tokenautocomplete.TokenCompleteTextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import ly.kite.KiteSDK;
import ly.kite.util.Asset;

import me.relex.photodraweeview.OnPhotoTapListener;
import me.relex.photodraweeview.PhotoDraweeView;

import org.apache.commons.io.FileUtils;

import rx.Emitter;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Implements ShareCallBack because the share operations are given this fragment as their callback.
 * Implements OnImageInformationListener because onAttach registers it with the host
 * EditImageActivity.
 */
public class EditImageFragment extends Fragment implements ShareCallBack, OnImageInformationListener {

    /**
     * Google Maps camera zoom levels: animateMapZoom jumps to 10 and then animates in to 16; the
     * static map in setUserVisibleHint stays at 10.
     */
    private final float ZOOM_OUT_LEVEL = 10.0F;
    private final float ZOOM_IN_LEVEL = 16.0F;

    /**
     * The tap listener set in init plays videos or toggles the action bar for images; updateImage
     * sizes it for zooming.
     */
    @BindView(R.id.single_image_view)
    PhotoDraweeView view;
    @BindView(R.id.play_image_view)
    ImageView view_play;
    @BindView(R.id.flInfo)
    FrameLayout mFlInfo;
    @BindView(com.ixtevio.kwiltkit.R.id.info_btn)
    ImageView mImageInfo;
    /**
     * mCheck and mUnCheck are paired indicators: checkShowImage and checkImagePrinter show exactly
     * one of them, mirroring indexItem.isCheck().
     */
    @BindView(R.id.image_check)
    ImageView mCheck;
    @BindView(R.id.image_uncheck)
    ImageView mUnCheck;
    @BindView(R.id.rl_image_check)
    RelativeLayout mCheckImage;

    // header
    @BindView(R.id.name_txt)
    TextView nameText;
    @BindView(R.id.source_txt)
    TextView sourceText;
    @BindView(R.id.folder_txt)
    TextView folderText;
    @BindView(R.id.description_txt)
    TextView descriptionText;
    @BindView(R.id.date_taken_txt)
    TextView dateTakenTxt;
    @BindView(R.id.size_txt)
    TextView sizeTxt;
    @BindView(R.id.dimensions_txt)
    TextView dimensionTxt;
    /**
     * Starts GONE in setVisibility; show() and hide() only run slide animations on it, while the
     * DataManager visibility flag records the state.
     */
    @BindView(R.id.actions_layout)
    LinearLayout actionsLayout;

    // content
    // geo_location
    @BindView(R.id.geo_location_toggle)
    TextView geoLocationToggle;
    @BindView(R.id.city_txt)
    TextView cityTxt;
    @BindView(R.id.state_txt)
    TextView stateTxt;
    @BindView(R.id.country_txt)
    TextView countryTxt;
    @BindView(R.id.latitude_txt)
    TextView latitudeTxt;
    @BindView(R.id.longitude_txt)
    TextView longitudeTxt;
    @BindView(R.id.altitude_txt)
    TextView altitudeTxt;
    /**
     * setUserVisibleHint does no map work unless this section is expanded.
     */
    @BindView(R.id.geo_location_expanded)
    LinearLayout geoLocationLayout;

    // camera_info
    @BindView(R.id.camera_info_toggle)
    TextView cameraInfoToggle;
    @BindView(R.id.aperture_txt)
    TextView apertureTxt;
    @BindView(R.id.exposure_txt)
    TextView exposureTxt;
    @BindView(R.id.focal_length_txt)
    TextView focalLengthTxt;
    @BindView(R.id.iso_txt)
    TextView isoTxt;
    @BindView(R.id.camera_txt)
    TextView makeText;
    @BindView(R.id.model_txt)
    TextView modelTxt;
    @BindView(R.id.camera_info_expanded)
    LinearLayout cameraInfoLayout;

    // tags
    @BindView(R.id.tag_layout)
    RelativeLayout tagLayout;
    @BindView(R.id.tag_txt_toggle)
    TextView tagToggle;
    @BindView(R.id.tag_expanded)
    LinearLayout tagExpandedLayout;
    /**
     * Token field for tags; the listener installed in updateView uploads the whole token list
     * after every added or removed token.
     */
    @BindView(R.id.tag_edt)
    TagTextView tagEditText;
    @BindView(R.id.delete_image)
    ImageButton delete_image;
    @BindView(R.id.editor_image)
    ImageButton editor_image;
    @BindView(R.id.printer_image)
    ImageButton printer_image;

    /**
     * Made VISIBLE in setVisibility; loading() only starts and stops the throbber animation inside
     * it.
     */
    @BindView(com.ixtevio.kwiltkit.R.id.loading_overlay)
    RelativeLayout loadingOverlay;

    @BindView(com.ixtevio.kwiltkit.R.id.throbber_img)
    ImageView throbberImg;
    @BindView(R.id.mapView)
    MapView mMapView;

    /**
     * Last section passed to setVisibleSection (NONE, TAGS, GEOLOCATION or CAMERA_INFO), reapplied
     * by checkShowImage once views exist.
     */
    private int visibleInfoSection;
    /**
     * Assigned by newInstance; after recreation it is read back from the "INDEXITEM" saved-state
     * key.
     */
    private IndexItem indexItem;
    private boolean isSelected;
    private GetLocalImageInformation getLocalImageInformation;
    private GetRemoteImageInformation getRemoteImageInformation;
    private UploadImageInformation uploadImageInformation;
    /**
     * Null until updateImageDetails delivers a result; updateView treats null as the signal to
     * start that fetch.
     */
    private ImageInformationResponseData data;
    private OnPhotoTapListener photoTapListener;
    private OnHeadlineSelectedListener onHeadlineSelectedListener;
    private OnDeletedListener onDeletedListener;
    /**
     * Pager position of this page; checkShowInformation compares against it and onDelete reports
     * it to the host.
     */
    private int position;

    /**
     * Both the intermediate and the final image callbacks call updateImage, so this flag limits
     * the view resize and the scale boost to the first image info received.
     */
    private boolean zoomEnabled;

    private EditImageAdapter singleImageAdapter;

    /**
     * Section codes; NONE to CAMERA_INFO match the values findVisibleInfoSelection returns (0 to
     * 3).
     */
    public static final int NONE = 0;
    public static final int TAGS = 1;
    public static final int GEOLOCATION = 2;
    public static final int CAMERA_INFO = 3;
    public static final int REQUEST_EDITOR_IMAGE = 4;

    // false selects the printing test environment
    private boolean mPrinterLive = true;

    private String API_KEY_TEST;
    private String API_KEY_LIVE;

    /**
     * The Bundle stays empty; item, selection flag, tap listener, adapter and position are set
     * directly on the instance. Only indexItem is written to saved state, and setRetainInstance in
     * onCreateView keeps this instance across configuration changes.
     */
    public static EditImageFragment newInstance(IndexItem indexItem, boolean isSelected,
                                                OnPhotoTapListener photoTapListener, EditImageAdapter singleImageAdapter, int position) {
        Bundle bundle = new Bundle();

        EditImageFragment fragment = new EditImageFragment();
        fragment.setArguments(bundle);
        fragment.indexItem = indexItem;
        fragment.photoTapListener = photoTapListener;
        fragment.isSelected = isSelected;
        fragment.singleImageAdapter = singleImageAdapter;
        fragment.position = position;

        return fragment;
    }

    // Does a query to the supplied content Uri using an id
    public static String getRealPathFromUri(Context context, Uri contentUri) {
        // The cursor is closed in finally whether the query, the column lookup or the read throws.
        // The provider must return a cursor with at least one row, because the value is read from
        // the first row.
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Views must be bound before init, because init and the later setup calls touch the bound
     * fields.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle savedInstanceState) {
        super.onCreateView(layoutInflater, viewGroup, savedInstanceState);
        View root = layoutInflater.inflate(R.layout.single_image_view, viewGroup, false);

        ButterKnife.bind(this, root);

        getLocalImageInformation = new GetLocalImageInformation();
        getRemoteImageInformation = new GetRemoteImageInformation();
        uploadImageInformation = new UploadImageInformation();
        // Falls back to saved state only when the directly assigned item is gone, as after the
        // system recreates the fragment.
        if (indexItem == null && savedInstanceState != null) {
            indexItem = savedInstanceState.getParcelable("INDEXITEM");
        }
        init(indexItem, photoTapListener);

        // Retaining the instance keeps the listener, adapter and position fields, which exist only
        // on the instance, across configuration changes.
        setRetainInstance(true);

        setPadding();
        setVisibility();

        return root;
    }

    /**
     * Sets the initial state: play icon, editor and printer buttons, action bar and check box
     * hidden; loading overlay shown.
     */
    private void setVisibility() {
        view_play.setVisibility(View.GONE);

        editor_image.setVisibility(View.GONE);
        editor_image.setVisibility(View.GONE);
        editor_image.setVisibility(View.GONE);

        printer_image.setVisibility(View.GONE);
        printer_image.setVisibility(View.GONE);
        printer_image.setVisibility(View.GONE);

        actionsLayout.setVisibility(View.GONE);

        loadingOverlay.setVisibility(View.VISIBLE);
        mCheckImage.setVisibility(View.GONE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setPadding();
    }

    /**
     * Pads the info frame with dp values run through Utils.toPixels: 24 top, 32 bottom, 32 on each
     * side. For any rotation other than ROTATION_0 (90, 180 or 270) the sides grow to 100.
     */
    private void setPadding() {
        WindowManager window = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int rotation = window.getDefaultDisplay().getRotation();
        int topPadding = Utils.toPixels(getResources(), 24);
        int bottomPadding = Utils.toPixels(getResources(), 32);
        int leftPadding = Utils.toPixels(getResources(), 32);
        int rightPadding = Utils.toPixels(getResources(), 32);
        if (rotation != Surface.ROTATION_0) {
            leftPadding = Utils.toPixels(getResources(), 100);
            rightPadding = Utils.toPixels(getResources(), 100);
        }
        mFlInfo.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
    }

    /**
     * Pairs with the reads in onCreateView and onActivityCreated under the same "INDEXITEM" key.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("INDEXITEM", indexItem);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so it replaces the item that init already used with the saved
        // copy.
        if (savedInstanceState != null) {
            indexItem = savedInstanceState.getParcelable("INDEXITEM");
        }
    }

    /**
     * In printer selection mode it first recomputes the check state from the printer list, then
     * mirrors that state into the icons and reapplies the stored section. INVISIBLE for the action
     * bar keeps its layout space while hiding it.
     */
    public void checkShowImage() {
        if (DataManager.isCheckPrinter()) {
            changeCheckImagePrinter();
        }
        mCheck.setVisibility(indexItem.isCheck() ? View.VISIBLE : View.GONE);
        mUnCheck.setVisibility(indexItem.isCheck() ? View.GONE : View.VISIBLE);
        setVisibleSection(visibleInfoSection);
        if (DataManager.isCheckPrinter()) {
            actionsLayout.setVisibility(View.INVISIBLE);
        } else {
            toggleInformationView(DataManager.isInfoVisible());
        }
    }

    /**
     * Clears the check, then sets it when any printer-list entry matches both the thumbnail and
     * the source URL, ignoring case. Example: an entry with "A.JPG"/"B.JPG" matches an item with
     * "a.jpg"/"b.jpg".
     */
    public void changeCheckImagePrinter() {
        indexItem.setCheck(false);
        if (DataManager.getListImagePrinter().size() > 0) {
            for (IndexItem item : DataManager.getListImagePrinter()) {
                if (item.getThumbnailUrl().equalsIgnoreCase(indexItem.getThumbnailUrl()) && item.getSourceUrl().equalsIgnoreCase(indexItem.getSourceUrl())) {
                    indexItem.setCheck(true);
                }
            }
        }
    }

    /**
     * Toggles this item in and out of the DataManager printer list, keeping icons and flag in
     * step, then tells the host through the listener obtained in onAttach.
     */
    @OnClick(R.id.rl_image_check)
    public void checkImagePrinter() {
        if (indexItem.isCheck()) {
            mCheck.setVisibility(View.GONE);
            mUnCheck.setVisibility(View.VISIBLE);
            DataManager.removeImagePrinter(indexItem);
            indexItem.setCheck(false);
        } else {
            mCheck.setVisibility(View.VISIBLE);
            mUnCheck.setVisibility(View.GONE);
            DataManager.addImagePrinter(indexItem);
            indexItem.setCheck(true);
        }
        onHeadlineSelectedListener.checkImage();
    }

    /* MAPS */
    private boolean mapViewInitialized = false;
    /**
     * False while the camera is moving and true once it is idle or cancelled; map taps open Google
     * Maps only when this is true.
     */
    private boolean mapViewClickable = true;


    /**
     * Runs after onCreateView has bound the views and run init, so checkShowImage can read
     * indexItem and the views.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        checkShowImage();
    }

    /**
     * Pager visibility callback; it acts only when resumed and with the geolocation section
     * expanded. On becoming visible it creates the map if needed and plays the zoom animation. On
     * becoming hidden it still shows a static marker at zoom 10 with gestures off when both
     * coordinates are known, and hides the map otherwise.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isResumed()) {
            if (geoLocationLayout.getVisibility() != View.VISIBLE) {
                return;
            } else {

                if (isVisibleToUser) {

                    if (!mapViewInitialized) {

                        createMapView();

                        // A freshly created MapView needs onResume before it renders; later
                        // resumes come from the host lifecycle.
                        mMapView.onResume();
                    }

                    resumeMap();

                } else {

                    if (data != null && data.getLatitude() != null && data.getLongitude() != null) {

                        if (!mapViewInitialized) {
                            createMapView();
                        }
                        mMapView.setVisibility(View.VISIBLE);
                        mMapView.onResume();


                        // The callback runs once the map is ready, using whatever data holds at
                        // that time.
                        mMapView.getMapAsync(googleMap -> {

                            //disable map functions
                            Log.d("Google Maps", "setUserVisibleHint");

                            googleMap.getUiSettings().setMapToolbarEnabled(false);

                            googleMap.getUiSettings().setAllGesturesEnabled(false);

                            LatLng latLng = new LatLng(data.getLatitude().floatValue(), data.getLongitude().floatValue());
                            googleMap.addMarker(new MarkerOptions()
                                    .position(latLng));

                            googleMap.stopAnimation();
                            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                                    new CameraPosition.Builder().target(latLng).zoom(ZOOM_OUT_LEVEL).build()));

                        });
                    } else {
                        mMapView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * onCreate gets null because no saved map state is kept. Each step only logs its own
     * exception, so the flag is set even if one step fails.
     */
    private void createMapView() {

        try {

            mMapView.onCreate(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {

            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {

            e.printStackTrace();
        }

        mapViewInitialized = true;
    }


    /**
     * Shows and animates the map only when both coordinates are present, and hides it otherwise.
     */
    void resumeMap() {
        if (data != null && data.getLatitude() != null && data.getLongitude() != null) {

            mMapView.setVisibility(View.VISIBLE);
            animateMapZoom(data.getLatitude().floatValue(), data.getLongitude().floatValue());
        } else {

            mMapView.setVisibility(View.GONE);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * When the map is ready it turns off the toolbar and gestures, drops a marker and jumps to
     * zoom 10. It then zooms in and installs listeners that track camera motion so that taps
     * during movement are ignored.
     */
    private void animateMapZoom(double latitude, double longitude) {

        Log.d("Google Maps", "Zooming");
        mMapView.getMapAsync(googleMap -> {
            //disable map functions
            googleMap.getUiSettings().setMapToolbarEnabled(false);

            googleMap.getUiSettings().setAllGesturesEnabled(false);

            LatLng latLng = new LatLng(latitude, longitude);
            googleMap.addMarker(new MarkerOptions()
                    .position(latLng));

            googleMap.stopAnimation();
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                    new CameraPosition.Builder().target(latLng).zoom(ZOOM_OUT_LEVEL).build()));

            // Handler() binds to the current thread's looper, which is the main thread inside the
            // map-ready callback. The zoom starts 1000 ms later and lasts 4000 ms, so the camera
            // settles about 5 s after the map is ready.
            new Handler().postDelayed(() -> googleMap.animateCamera(CameraUpdateFactory.zoomTo(ZOOM_IN_LEVEL), 4000, null), 1000); //Total Zoom animation is 4s

            // Returning true consumes marker clicks, so the map's default marker handling does not
            // run.
            googleMap.setOnMarkerClickListener(marker -> true);

            // Only developer animations clear the flag here; the camera-move listener below clears
            // it for every movement.
            googleMap.setOnCameraMoveStartedListener(reason -> {
                if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION) {

                    mapViewClickable = false;
                }
            });

            googleMap.setOnCameraIdleListener(() -> mapViewClickable = true);

            googleMap.setOnCameraMoveCanceledListener(() -> mapViewClickable = true);

            googleMap.setOnCameraMoveListener(() -> mapViewClickable = false);

            googleMap.setOnMapClickListener(latLng1 -> {

                if (mapViewClickable) {
                    openGoogleMapsApp(latitude, longitude);
                }
            });
        });

    }

    private void openGoogleMapsApp(double latitude, double longitude) {
        String latLongMap = "http://maps.google.com/maps?q=loc:" + latitude + "," + longitude;

        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(latLongMap));

        intent.setClassName("com.google.android.apps.maps",
                "com.google.android.maps.MapsActivity");

        getContext().startActivity(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each lifecycle override forwards to the MapView only when the view exists and
        // createMapView has run.
        if (mMapView != null && mapViewInitialized) mMapView.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mMapView != null && mapViewInitialized) mMapView.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMapView != null && mapViewInitialized) mMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mMapView != null && mapViewInitialized) mMapView.onLowMemory();
    }
    /* MAPS */


    public void init(IndexItem indexItem, OnPhotoTapListener photoTapListener) {
        this.indexItem = indexItem;

        // The tag section is shown only for items whose media source id is not -1.
        tagLayout.setVisibility(indexItem.getMediaSourceId() != -1 ? View.VISIBLE : View.GONE);

        view.setOnPhotoTapListener(new OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                if (indexItem.isVideo()) {
                    try {
                        Uri uri;
                        if ((indexItem.getMediaSourceId() != -1) && (indexItem.getMediaSourceId() != 29)) {
                            uri = Uri.parse(ShareOperation.url(indexItem.getSourceUrl()));
                        } else {
                            uri = FileProvider.getUriForFile(getContext(),
                                    getActivity().getApplicationContext().getPackageName() + ".share", new File(indexItem.getSourceUrl().replace("file:/", "")));
                        }

                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);

                        intent.setDataAndType(uri, "video/*");

                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        // A FileProvider URI needs a read grant for each app that might receive
                        // it, so every matching activity gets one along with the intent's own
                        // grant flag.
                        List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            getActivity().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        startActivity(intent);
                    } catch (Exception ex) {
                        // Failures such as no player app, or a file outside the provider's
                        // configured paths, are only logged.
                        ex.printStackTrace();
                    }
                } else {
                    // Image taps toggle the action bar first, then pass the tap on to the outer
                    // listener.
                    toggle();
                    photoTapListener.onPhotoTap(view, x, y);
                }
            }
        });

        loadThumbnail();

        // A long press turns on the global printer selection mode, refreshes this page and tells
        // the host; returning false leaves the event unconsumed.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                DataManager.setCheckPrinter();
                checkShowImage();
                onHeadlineSelectedListener.onLongClick(indexItem);
                return false;
            }
        });
    }

    /**
     * Does nothing in printer selection mode; otherwise flips the shared action bar flag with a
     * slide animation and asks the adapter to refresh through setCheckImage.
     */
    private void toggle() {
        if (!DataManager.isCheckPrinter()) {
            if (DataManager.ismVisible()) {
                hide();
            } else {
                show();
            }
        }
    }

    private void hide() {
        actionsLayout.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_bottom));
        DataManager.setmVisible(false);
        singleImageAdapter.setCheckImage();
    }

    private void show() {
        actionsLayout.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_bottom));
        DataManager.setmVisible(true);
        singleImageAdapter.setCheckImage();
    }

    /**
     * The lookup gets a new IndexItem built from the argument. The remote lookup needs a media
     * source other than -1 and 29 and a non-zero id; anything else reads local metadata. Examples:
     * source 5 with id 42 goes remote, source 5 with id 0 or source 29 stays local.
     */
    private void updateImageDetails(final IndexItem indexItem) {
        IndexItem copy = new IndexItem(indexItem);

        Observable<ImageInformationResponseData> observable;
        if (indexItem.getMediaSourceId() != -1 && indexItem.getMediaSourceId() != 29 && indexItem.getId() != 0) {
            observable = getRemoteImageInformation.execute(copy);
        } else {
            observable = getLocalImageInformation.execute(getContext(), copy);
        }
        // The fetch runs on the io scheduler and the result comes back on the main thread; errors
        // only go to Timber.
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ImageInformationResponseData>() {
                    @Override
                    public void call(ImageInformationResponseData data) {
                        EditImageFragment.this.data = data;
                        // If the page is not visible the result is still kept, so the next
                        // updateView renders it without fetching again.
                        if (isVisible()) {
                            updateView();
                        }
                    }
                }, Timber::e);
    }

    /**
     * The icon follows the fragment's current visibility: func_info when visible, func_info_off
     * otherwise.
     */
    public void toggleInformationView(boolean visible) {
        if (isVisible()) {
            if (!DataManager.isCheckPrinter() && !DataManager.isInfoVisible()) {
                DataManager.ismVisible();
            }
            mImageInfo.setImageResource(R.drawable.func_info);
        } else {
            mImageInfo.setImageResource(R.drawable.func_info_off);
        }
    }

    /**
     * Acts only on the page whose position matches; with update set, updateView either renders
     * cached data or starts the fetch.
     */
    public void checkShowInformation(boolean update, int position) {
        if (this.position == position) {
            if (!DataManager.isCheckPrinter() && !DataManager.isInfoVisible()) {
                DataManager.ismVisible();
            }
            if (update) {
                updateView();
            }
        }
    }

    /**
     * Each section click flips its own section and then reports the resulting open section code to
     * the adapter.
     */
    @OnClick(R.id.tag_layout)
    public void onTagsToggled() {
        toggleTagInfo(tagExpandedLayout.getVisibility() != View.VISIBLE);
        singleImageAdapter.onSectionExpanded(findVisibleInfoSelection());
    }

    @OnClick(R.id.geo_location_toggle)
    public void onGeoLocationToggled() {
        toggleGeoLocation(geoLocationLayout.getVisibility() != View.VISIBLE);
        singleImageAdapter.onSectionExpanded(findVisibleInfoSelection());
    }

    @OnClick(R.id.camera_info_toggle)
    public void onCameraInfoToggled() {
        toggleCameraInfo(cameraInfoLayout.getVisibility() != View.VISIBLE);
        singleImageAdapter.onSectionExpanded(findVisibleInfoSelection());
    }

    /**
     * After the visibility change, the end drawable is replaced by an arrow for the new state and
     * the start drawable (index 0 of the relative drawables) is kept.
     */
    private void updateViews(View view, TextView textView, int visibility) {
        view.setVisibility(visibility);

        textView.setCompoundDrawablesRelativeWithIntrinsicBounds(textView.getCompoundDrawablesRelative()[0], null, getArrowDrawable(view.getVisibility()), null);
    }

    /**
     * Tags are filled only when opening and the field is still empty, so reopening never
     * duplicates tokens. Example: "sea,sunset" becomes the tokens "sea" and "sunset". Opening
     * collapses the other two sections, so at most one is expanded.
     */
    public void toggleTagInfo(boolean funcVisible) {
        updateViews(tagExpandedLayout, tagToggle, funcVisible ? View.VISIBLE : View.GONE);
        if (funcVisible && tagEditText.getObjects().size() == 0) {
            if (data != null && data.getTags() != null) {
                for (String object : data.getTags().split(",")) {
                    tagEditText.addObject(object);
                }
            }
        }
        if (funcVisible) {
            updateViews(cameraInfoLayout, cameraInfoToggle, View.GONE);
            updateViews(geoLocationLayout, geoLocationToggle, View.GONE);
        }
    }

    /**
     * Opening collapses the other sections, then shows the map and animates it when both
     * coordinates exist, creating and resuming it on first use; without coordinates the map is
     * hidden.
     */
    public void toggleGeoLocation(boolean funcVisible) {
        updateViews(geoLocationLayout, geoLocationToggle, funcVisible ? View.VISIBLE : View.GONE);

        if (funcVisible) {

            updateViews(cameraInfoLayout, cameraInfoToggle, View.GONE);
            updateViews(tagExpandedLayout, tagToggle, View.GONE);
            if (data != null && data.getLatitude() != null && data.getLongitude() != null) {

                if (!mapViewInitialized) {
                    createMapView();
                    mMapView.onResume();
                }
                mMapView.setVisibility(View.VISIBLE);
                animateMapZoom(data.getLatitude().floatValue(), data.getLongitude().floatValue());
            } else {

                mMapView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same one-open-at-a-time rule as the other two section toggles, with no extra content to
     * load.
     */
    public void toggleCameraInfo(boolean funcVisible) {
        updateViews(cameraInfoLayout, cameraInfoToggle, funcVisible ? View.VISIBLE : View.GONE);

        if (funcVisible) {
            updateViews(geoLocationLayout, geoLocationToggle, View.GONE);
            updateViews(tagExpandedLayout, tagToggle, View.GONE);
        }
    }

    private Drawable getArrowDrawable(int visibility) {
        return NewAndroidAPI.getDrawable(getContext(), visibility == View.VISIBLE ? R.drawable.func_arrow_up : R.drawable.func_arrow_down);
    }

    /**
     * With no data yet it only starts the fetch, which calls back here once it has a result. With
     * data it fills every field, using "N/A" for missing values and "Unknown" for missing storage
     * provider, date or state.
     */
    private void updateView() {
        if (data != null) {
            nameText.setText(getInformationString(data.getName()));
            sourceText.setText(data.getStorageProvider() == null ? "Unknown" : getInformationString(data.getStorageProvider().getFriendlyName()));
            folderText.setText(getInformationString(data.getFolder()));
            descriptionText.setText(getInformationString(data.getDescription()));

            String dateTaken = "Unknown";
            // The date comes from the item's sorting time, not from the fetched data, and time 0
            // counts as unknown. "hh" is the 12-hour field, so 15:30:05 prints as 03:30:05.
            if (!(indexItem.getSortingTime() == null) && !(indexItem.getSortingTime().getTime() == 0)) {
                dateTaken = DateFormat.format("yyyy-MM-dd hh:mm:ss", indexItem.getSortingTime()).toString();
            }
            dateTakenTxt.setText(dateTaken);
            sizeTxt.setText((data.getSize() == null) ? "N/A" : Formatter.formatShortFileSize(getContext(), Long.valueOf(data.getSize()).longValue()));
            // Example: width 4032 and height 3024 give "4032 x 3024"; if either is missing the
            // text is "N/A".
            dimensionTxt.setText((data.getWidth() == null || data.getHeight() == null) ? "N/A" : getInformationString(data.getWidth() + " x " + data.getHeight()));

            cityTxt.setText(getInformationString(data.getCity()));
            countryTxt.setText(getInformationString(data.getCountry()));

            // "%.3f" uses the default locale, so 48.858372 shows as "48.858", or "48,858" where
            // commas are the decimal mark.
            latitudeTxt.setText((data.getLatitude() == null) ? "N/A" : String.format("%.3f", data.getLatitude()));
            longitudeTxt.setText((data.getLongitude() == null) ? "N/A" : String.format("%.3f", data.getLongitude()));

            if (data.getLatitude() != null) {

                // Data that arrives after the map was created but while it is hidden brings it
                // back with the zoom animation.
                if (mapViewInitialized && mMapView.getVisibility() != View.VISIBLE) {

                    resumeMap();
                }

                // Reverse geocoding runs on the io scheduler; an IOException is logged and handled
                // like an empty result. Only the first address's admin area is emitted. With no
                // address nothing is emitted and the state text keeps its previous value; a null
                // admin area shows "Unknown".
                Observable.create((Action1<Emitter<String>>) detailsEmitter -> {
                    Geocoder gc = new Geocoder(getContext());
                    List<Address> lstAddress = null;
                    try {
                        lstAddress = gc.getFromLocation(data.getLatitude().floatValue(), data.getLongitude().floatValue(), 1);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    if ((lstAddress != null) && (lstAddress.size() > 0)) {
                        detailsEmitter.onNext(lstAddress.get(0).getAdminArea());
                    }
                    detailsEmitter.onCompleted();
                }, Emitter.BackpressureMode.BUFFER)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                new Action1<String>() {
                                    @Override
                                    public void call(String text) {
                                        stateTxt.setText(text == null ? "Unknown" : text);
                                    }

                                });
            } else {
                stateTxt.setText("Unknown");
            }

            altitudeTxt.setText((data.getAltitude() == null) ? "N/A" : String.valueOf(data.getAltitude()));
            exposureTxt.setText(getInformationString(data.getExposure()));
            apertureTxt.setText(getInformationString(data.getAperture()));
            focalLengthTxt.setText(getInformationString(data.getFocalLength()));
            isoTxt.setText(getInformationString(data.getIso()));
            makeText.setText(getInformationString(data.getCameraMake()));
            modelTxt.setText(getInformationString(data.getCameraModel()));

            // Installed on every render, replacing any earlier listener; each add or removal
            // uploads the full current token list.
            tagEditText.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
            tagEditText.setTokenListener(new TokenCompleteTextView.TokenListener<String>() {
                @Override
                public void onTokenAdded(String token) {
                    uploadImageInformation.execute(indexItem, tagEditText.getObjects());
                }

                @Override
                public void onTokenRemoved(String token) {
                    uploadImageInformation.execute(indexItem, tagEditText.getObjects());
                }
            });

            // Code 1 is TAGS; reopening the tags section fills the tokens if the field is still
            // empty.
            if (findVisibleInfoSelection() == 1) {
                toggleTagInfo(true);
            }
        } else {
            updateImageDetails(indexItem);
        }
    }

    /**
     * Null or empty becomes "N/A"; whitespace-only text is shown as it is.
     */
    private String getInformationString(String raw) {
        return (raw == null || raw.isEmpty()) ? "N/A" : raw;
    }

    /**
     * The main request loads the source for images and the thumbnail for videos, and reuses the
     * old controller. A null thumbnail URL shows the invalid-item placeholder instead of loading
     * anything.
     */
    public void loadThumbnail() {
        final String thumbUrl = ShareOperation.url(indexItem.getThumbnailUrl());
        if (thumbUrl != null) {

            // On API 21 and up the item id becomes the transition name, so a shared-element
            // transition can match this view.
            if (Build.VERSION.SDK_INT >= 21) {
                view.setTransitionName(String.valueOf(indexItem.getId()));
            }

            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(view.getResources())
                    .setPlaceholderImage(new Placeholder(getContext()))
                    .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                    .build();

            view.setHierarchy(hierarchy);

            PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(ImageRequest.fromUri(ShareOperation.url(indexItem.isVideo() ? indexItem.getThumbnailUrl() : indexItem.getSourceUrl())))
                    .setAutoPlayAnimations(true)
                    .setOldController(view.getController())
                    .setControllerListener(new BaseControllerListener<ImageInfo>() {
                        @Override
                        public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {
                            super.onIntermediateImageSet(id, imageInfo);
                            updateImage(imageInfo);
                        }

                        @Override
                        public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {
                            super.onFinalImageSet(id, imageInfo, animatable);
                            updateImage(imageInfo);
                        }
                    });
            // Other thumbnails are loaded first as a low-res preview, force-rotated by the item's
            // orientation. The ".gif" check is case-sensitive, so ".GIF" thumbnails still get a
            // preview.
            if (!indexItem.getThumbnailUrl().endsWith(".gif")) {
                builder.setLowResImageRequest(ImageRequestBuilder
                        .newBuilderWithSource(Uri.parse(thumbUrl))
                        .setRotationOptions(RotationOptions.forceRotation(indexItem.getOrientation()))
                        .setLocalThumbnailPreviewsEnabled(true)
                        .build());
            }
            view.setController(builder.build());
        } else {
            view.setImageDrawable(Placeholder.Companion.getINVALID_ITEM());
        }
    }

    /**
     * Null info is ignored. The first real image gives the zoomable view its size and quadruples
     * the maximum scale. For the selected item the aspect ratio is stored as the view tag:
     * 4000x3000 gives 1.3333334f, where integer division would give 1. The postponed transition is
     * then scheduled.
     */
    private void updateImage(@Nullable ImageInfo imageInfo) {
        if (imageInfo == null) {
            return;
        }

        if (!zoomEnabled) {
            zoomEnabled = true;
            view.update(imageInfo.getWidth(), imageInfo.getHeight());
            view.setMaximumScale(view.getMaximumScale() * 4);
        }

        if (isSelected) {
            view.setTag(((float) imageInfo.getWidth() / imageInfo.getHeight()));
            scheduleStartPostponedTransition(view);
        }
    }

    /**
     * Waits for the next pre-draw so the image is laid out before the host's postponed enter
     * transition starts. The listener removes itself so it fires once, and returning true lets
     * that frame draw. The view's context must be an AppCompatActivity.
     */
    private void scheduleStartPostponedTransition(View sharedElement) {
        sharedElement.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        sharedElement.getViewTreeObserver().removeOnPreDrawListener(this);
                        ((AppCompatActivity) sharedElement.getContext()).supportStartPostponedEnterTransition();
                        return true;
                    }
                });
    }

    /**
     * Checked in order tags, geolocation, camera, so if several were open the first wins; the
     * return values equal TAGS, GEOLOCATION, CAMERA_INFO and NONE.
     */
    public int findVisibleInfoSelection() {
        if (tagExpandedLayout.getVisibility() == View.VISIBLE) {
            return 1;
        } else if (geoLocationLayout.getVisibility() == View.VISIBLE) {
            return 2;
        } else if (cameraInfoLayout.getVisibility() == View.VISIBLE) {
            return 3;
        } else {
            return 0;
        }
    }

    /**
     * Works only while the action bar is shown. Local videos (source -1 or 29) are media-scanned
     * to get a content URI and shared through a chooser. Remote videos are downloaded first.
     * Images go to ShareOperation, whose callback stops the throbber.
     */
    @OnClick(R.id.share_image)
    public void onShareClicked() {
        if (DataManager.ismVisible()) {
            if (indexItem.isVideo() && (indexItem.getMediaSourceId() == -1 || indexItem.getMediaSourceId() == 29)) {
                File file = new File(indexItem.getSourceUrl().replace("file:/", ""));
                MediaScannerConnection.scanFile(getActivity(), new String[]{file.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String imagePath, Uri uri) {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("video/*");
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.str_share_this_video));
                        shareIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.str_share_this_video));
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        startActivity(Intent.createChooser(shareIntent, getString(R.string.str_share_this_video)));
                    }
                });
            } else {
                loading(true);
                if (indexItem.isVideo()) {
                    // The name uses the current millis and an extension: ".MOV" for
                    // video/quicktime, otherwise MimeTypeMap's extension. With millis 1234 and
                    // video/mp4 the name ends in "video1234.mp4".
                    String fileName = (indexItem.getMimeType().toLowerCase().equals("video/quicktime")) ? String.format("kwilt_shared_video%s.%s", new Date().getTime(), "MOV") :
                            String.format("kwilt_shared_video%s.%s", new Date().getTime(), MimeTypeMap.getSingleton().getExtensionFromMimeType(indexItem.getMimeType().toLowerCase()));
                    Uri url = Uri.parse(ShareOperation.url(indexItem.getSourceUrl()));
                    File storagePath = ShareOperation.getFile(getContext());
                    Uri destinationUri = Uri.parse(String.format("%s/%s", storagePath, fileName));

                    ThinDownloadManager downloadManager = new ThinDownloadManager();
                    DownloadRequest downloadRequest = new DownloadRequest(url).setRetryPolicy(new DefaultRetryPolicy())
                            .setDestinationURI(destinationUri).setPriority(DownloadRequest.Priority.HIGH)
                            .setStatusListener(new DownloadStatusListenerV1() {
                                @Override
                                public void onDownloadComplete(DownloadRequest downloadRequest) {
                                    Log.e("DownloadRequest", "onDownloadComplete");
                                    Intent shareIntent = ShareCompat.IntentBuilder.from(getActivity())
                                            .addStream(ShareOperation.getVideoContentUri(getContext(), new File(storagePath, fileName))).getIntent();
                                    shareIntent.putExtra(MediaStore.EXTRA_OUTPUT, ShareOperation.getVideoContentUri(getContext(), new File(storagePath, fileName)));
                                    shareIntent.setType("video/*");

                                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                    // Request code 325 goes through the activity, so the result
                                    // reaches the activity, not this fragment.
                                    getActivity().startActivityForResult(Intent.createChooser(shareIntent, "Share video..."), 325);
                                    loading(false);
                                }

                                @Override
                                public void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage) {
                                    Log.e("DownloadRequest", "onDownloadFailed: " + errorMessage);
                                    // On failure the download is only logged and the throbber
                                    // stopped; nothing is shared.
                                    loading(false);
                                }

                                @Override
                                public void onProgress(DownloadRequest downloadRequest, long totalBytes, long downloadedBytes, int progress) {
                                    Log.e("DownloadRequest", "onProgress: " + progress);
                                }
                            });
                    downloadManager.add(downloadRequest);
                } else {
                    String url = ShareOperation.url(indexItem.getSourceUrl());
                    new ShareOperation(url, this, getContext(), indexItem.isVideo(), indexItem.getMimeType()).execute();
                }
            }
        }
    }

    @OnClick(R.id.share_messenger)
    public void onMessengerShareClicked() {
        // Works only while the action bar is shown. Only local videos (source -1 or 29) are sent;
        // videos from other sources do nothing, and images go through ShareToMessengerOperation
        // using the thumbnail URL.
        if (DataManager.ismVisible()) {
            if (indexItem.isVideo()) {
                if (indexItem.getMediaSourceId() == -1 || (indexItem.getMediaSourceId() == 29)) {
                    File file = new File(indexItem.getSourceUrl().replace("file:/", ""));
                    MediaScannerConnection.scanFile(getActivity(), new String[]{file.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String imagePath, Uri uri) {

                            ShareToMessengerParams shareToMessengerParams =
                                    ShareToMessengerParams.newBuilder(uri, "image/*") //mimeType
                                            .build();
                            // When the app was opened from Messenger to reply, the share completes
                            // into that host activity and the flag is cleared. The current
                            // activity is finished if it differs from the host. Otherwise a new
                            // Messenger share starts with request code 1.
                            if (LifecycleEventManager.getInstance().getMessengerReturn()) {

                                Activity hostMessengerActivity = LifecycleEventManager.getInstance().getHostMessenger();
                                LifecycleEventManager.getInstance().setMessengerReturn(false);

                                if (hostMessengerActivity != null) {
                                    // Finish the share.

                                    if (!getActivity().getClass().equals(hostMessengerActivity.getClass())) {
                                        getActivity().finish();
                                    }

                                    MessengerUtils.finishShareToMessenger(hostMessengerActivity, shareToMessengerParams);
                                }
                            } else {
                                MessengerUtils.shareToMessenger(
                                        getActivity(),
                                        1, /* requestCode for calling startActivityForResult on your activity. */
                                        shareToMessengerParams /* shareToMessengerParams */
                                );
                            }

                        }
                    });
                }
            } else {
                loading(true);
                String url = ShareOperation.url(indexItem.getThumbnailUrl());
                new ShareToMessengerOperation(url, this, getContext()).execute();
            }
        }
    }

    @OnClick(R.id.editor_image)
    public void onEditorImage() {
        // Works only while the action bar is shown. Opening and closing a stream checks whether
        // the URI is readable locally; FileNotFoundException sends it to UriDownloader, which
        // continues with startImageEditor.
        if (DataManager.ismVisible()) {
            loading(true);
            Uri url = Uri.parse(ShareOperation.url(indexItem.getSourceUrl()));

            try {
                InputStream probe = getContext().getContentResolver().openInputStream(url);
                if (probe != null) {
                    try {
                        probe.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                startImageEditor(url);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                UriDownloader.INSTANCE.download(getContext(), url.toString(), this::startImageEditor);
            }
        }
    }

    /**
     * Ensures a folder under the external storage root exists; the URI argument is not read here.
     */
    private void startImageEditor(Uri url) {
        File kwiltPath = new File(Environment.getExternalStorageDirectory() + File.separator + "Kwilt");
        createKwiltFolder(kwiltPath.toString());
    }

    private File getOutputKwilt(String folder) {
        String fileName = UUID.randomUUID().toString() + ".jpg";
        return new File(folder, fileName);
    }

    /**
     * FileUtils.forceMkdir succeeds when the directory already exists and throws IOException when
     * it cannot be created; that exception is only logged.
     */
    private void createKwiltFolder(String patchString) {
        File patch = new File(patchString);
        try {
            FileUtils.forceMkdir(patch);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @OnClick(com.ixtevio.kwiltkit.R.id.info_btn)
    public void onInformationClicked() {
        // Works only while the action bar is shown: it sets the shared info flag, renders or
        // fetches the details, then refreshes the icon.
        if (DataManager.ismVisible()) {
            DataManager.setInfoVisible(true);
            updateView();
            toggleInformationView(true);
        }
    }

    /**
     * Create an instance of the KiteSDK Environment.
     */
    private KiteSDK configureSDK() {

        // mPrinterLive picks the LIVE or the TEST environment; both use the key from the
        // id_printer string resource.
        if (mPrinterLive) {
            return KiteSDK.getInstance(getActivity(), getResources().getString(R.string.id_printer),
                    KiteSDK.DefaultEnvironment.LIVE);
        }

        return KiteSDK.getInstance(getActivity(), getResources().getString(R.string.id_printer),
                KiteSDK.DefaultEnvironment.TEST);
    }

    /**
     * Launches a shopping journey with the specified assets.
     */
    private void fullJourney(ArrayList<Asset> assets) {
        // Before the shopping flow opens, records this item as the single printed item, turns on
        // printer mode and stores the assets in DataManager.
        KiteSDK kiteSDK = configureSDK();
        if (kiteSDK != null) {
            DataManager.addImageSingerPrinter(indexItem);
            DataManager.setCheckPrinter();

            DataManager.addAllOldAsset(assets);
            DataManager.setCheckSingerPrinter(true);

            kiteSDK.setCustomiser(MySDKCustomiser.class);
            kiteSDK.startShopping(getActivity(), assets);
        }
    }

    @OnClick(R.id.printer_image)
    public void onPrinter() {

        final String printImage = ShareOperation.url(indexItem.getThumbnailUrl());

        if (printImage == null || printImage.equalsIgnoreCase("")) {
            return;
        }

        ArrayList<Asset> assets = new ArrayList<>();
        if (printImage.startsWith("https://") || printImage.startsWith("http://")) {
            try {
                Asset asset = new Asset(new URL(printImage), Asset.MIMEType.JPEG);
                assets.add(asset);
            } catch (MalformedURLException error) {
                error.printStackTrace();
            }
        } else {
            Asset asset = new Asset(printImage.replace("file:/", ""));
            assets.add(asset);
        }

        BannerConfigs.clickOnBanner(getContext());
        fullJourney(assets);
    }

    @OnClick(R.id.delete_image)
    public void onDelete() {
        // Only items with media source -1 can be deleted; others show an error toast.
        if (indexItem.getMediaSourceId() != -1) {
            Toast.makeText(getContext(), indexItem.isVideo() ? R.string.error_delete_video : R.string.error_delete_image, Toast.LENGTH_SHORT).show();
            return;
        }
        Helper.showMessageDialog(getContext(), getContext().getString(R.string.app_name), getContext().getString(indexItem.isVideo() ? R.string.delete_video_comfirm
                        : R.string.delete_image_comfirm), "Yes", "No",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // After confirmation, the file is deleted first and then the
                            // MediaStore files row whose id is the item id. Only when both succeed
                            // is the path rescanned, local data reloaded and the host told. Any
                            // exception is only logged.
                            File file = new File(indexItem.getSourceUrl().replace("file:/", ""));
                            boolean deleted = file.delete();
                            if (deleted) {

                                Uri thumbUri = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"),
                                        indexItem.getId());

                                int rowsDeleted = getContext().getContentResolver().delete(thumbUri, null, null);
                                if (rowsDeleted > 0) {
                                    notifyDeleteBroadCast(file.toString());
                                    LocalDataSource.getInstance().loadDataLocal();
                                    onDeletedListener.onDeletedImage(indexItem, position);
                                } else {
                                    Toast.makeText(getContext(), indexItem.isVideo() ? R.string.error_delete_video : R.string.error_delete_image, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(getContext(), indexItem.isVideo() ? R.string.error_delete_video : R.string.error_delete_image, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Log.e("tag", e.getMessage());
                        }
                    }
                }, null);
    }

    /**
     * On API 14 and up, rescanning the deleted path lets MediaStore drop it; the callback is
     * empty. Older versions broadcast a media-mounted event for the external storage root.
     */
    public void notifyDeleteBroadCast(String patch) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            MediaScannerConnection.scanFile(getContext(),
                    new String[]{patch}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
        } else {
            getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns a new IndexItem made from the argument by its copy constructor.
     */
    public IndexItem oldIndex(IndexItem indexItem) {
        IndexItem copy = new IndexItem(indexItem);
        return copy;
    }

    /**
     * The throbber's background must be an AnimationDrawable; this only starts or stops it and
     * leaves the overlay's visibility unchanged.
     */
    private void loading(boolean visible) {
        if (visible) {
            ((AnimationDrawable) throbberImg.getBackground()).start();
        } else {
            ((AnimationDrawable) throbberImg.getBackground()).stop();
        }

    }

    @Override
    public void shareCallBack(Boolean success) {
        // Stops the throbber whatever the outcome; the success flag is not checked.
        loading(false);
    }

    /**
     * Ignored while the fragment is not visible.
     */
    public void setInfoVisible(boolean visible) {
        if (isVisible()) {
            toggleInformationView(visible);
        }
    }

    public void setVisibleSection(int section) {
        // The section is stored even when invisible, so checkShowImage can apply it later. A value
        // outside 0 to 3 is stored but changes nothing; NONE collapses all three sections.
        visibleInfoSection = section;

        if (isVisible()) {
            switch (section) {
                case TAGS:
                    toggleTagInfo(true);
                    break;
                case GEOLOCATION:
                    toggleGeoLocation(true);
                    break;
                case CAMERA_INFO:
                    toggleCameraInfo(true);
                    break;
                case NONE:
                    updateViews(tagExpandedLayout, tagToggle, View.GONE);
                    updateViews(cameraInfoLayout, cameraInfoToggle, View.GONE);
                    updateViews(geoLocationLayout, geoLocationToggle, View.GONE);
                    break;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement both listener interfaces and be an EditImageActivity, which gets
        // this fragment as its image information listener. A failed cast is rethrown with the
        // context's name. Contexts that are not activities leave both listeners null.
        if (context instanceof Activity) {
            try {
                onHeadlineSelectedListener = (OnHeadlineSelectedListener) context;
                onDeletedListener = (OnDeletedListener) context;
                ((EditImageActivity) context).setOnImageInformationListener(this);
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString() + " must implement OnHeadlineSelectedListener");
            }
        }
    }

    @Override
    public void onInformationIconClicked() {
        // Simulates a tap on the info icon, so the bound onInformationClicked runs, including its
        // action bar check.
        mImageInfo.performClick();
    }

    @Override
    public void percentageCount(Integer percentage) {

    }

    /**
     * Host callbacks obtained in onAttach: checkImage after a printer toggle, onLongClick when
     * printer selection mode starts.
     */
    public interface OnHeadlineSelectedListener {
        void checkImage();

        void selectEditorImage(IndexItem indexItem, int position);

        void onLongClick(IndexItem indexItem);
    }

    /**
     * Receives the deleted item and its pager position after both the file and its MediaStore row
     * were removed.
     */
    public interface OnDeletedListener {
        void onDeletedImage(IndexItem indexItem, int position);
    }
}
