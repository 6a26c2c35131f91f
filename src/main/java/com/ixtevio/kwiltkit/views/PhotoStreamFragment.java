/*
 * Shows the index items of one filter type as a fast-scrollable grid or list, and reloads them
 * through GetIndexItemsForFilterType when the network changes, an RxBus event arrives, a search
 * key is entered or the list is scrolled to its end. onCreateView builds the adapter, both layout
 * managers and the search subscriptions. onResume then applies the list/grid, column and sort
 * preferences and the color scheme, and listens for update signals. attachIndexItemsSubscription
 * replaces the adapter's items, restores the scroll position and refreshes the banners. Item
 * events are forwarded to the host activity, and the broadcast receivers and the EventBus
 * registration are paired with onCreateView/onDestroyView, onResume/onPause and onStart/onStop.
 */
package com.ixtevio.kwiltkit.views;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.ixtevio.kwiltkit.Helper.BannerConfigs;
import com.ixtevio.kwiltkit.domain.InAppBannerAds;
import com.ixtevio.kwiltkit.Helper.DataManager;
import com.ixtevio.kwiltkit.Helper.Helper;
import com.ixtevio.kwiltkit.R;
import com.ixtevio.kwiltkit.config.Preferences;
import com.ixtevio.kwiltkit.datasources.local.LocalDataSource;
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSource;
import com.ixtevio.kwiltkit.domain.GetIndexItemsForFilterType;
import com.ixtevio.kwiltkit.domain.QueryParameters;
import com.ixtevio.kwiltkit.domain.events.RxBus;
import com.ixtevio.kwiltkit.geocode.GeocodeLocation;
import com.ixtevio.kwiltkit.grouping.FilterType;
import com.ixtevio.kwiltkit.index.IndexItem;
import com.ixtevio.kwiltkit.session.SessionManager;
import com.ixtevio.kwiltkit.util.BooleanPreference;
import com.ixtevio.kwiltkit.util.NetworkStateReceiver;
import com.ixtevio.kwiltkit.views.recyclerview_fastscroll.interfaces.OnFastScrollStateChangeListener;
import com.ixtevio.kwiltkit.views.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.ixtevio.kwiltkit.views.styles.ColorScheme;
import com.ixtevio.kwiltkit.views.styles.ColorSchemeManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Fragment for handling photo streams.
 */
public class PhotoStreamFragment extends Fragment implements KeyViewAdapter.BindAnimationListener, ItemSelectionListener,
        OnFastScrollStateChangeListener, NetworkStateReceiver.NetworkStateReceiverListener {
    /**
     * Worked example for onVisibleSetChanged: at 15 items per second earlyWeight is 0.5 + 0.5 *
     * (15 / 30) = 0.75, and any rate above 30 pins it at 1 with lateWeight 0.
     */
    private static final float MAX_SCROLL_RATE = 30f; // Scroll rate at which the early weight reaches 1
    private static final int MAX_NUM_ITEMS_TO_DOWNLOAD = 100;
    /**
     * Preference key read by shouldDisplayAddStreamBanner; together with having no remote active
     * sources, it decides whether the mosaic view shows the add-stream banner.
     */
    public static final String SHOULD_DISPLAY_BANNER = "should_display_banner";
    /**
     * Argument key that newInstance writes and onCreateView reads back to set filterType.
     */
    static final String FILTER_TYPE = "filterType";
    FastScrollRecyclerView photoRecyclerView;
    KeyViewAdapter adapter;
    /**
     * Created once by mapSharedElements and then moved between parents on later calls, so each
     * transition reuses the same view.
     */
    private ImageView tempTransitionView = null;
    GridLayoutManager gridLayoutManager;
    LinearLayoutManager linearLayoutManager;
    GetIndexItemsForFilterType getIndexItemsForFilterType;
    /**
     * A FilterType constant taken from the arguments. It selects the adapter class, the layout
     * manager, the banner set, the sort handling and how reloads are subscribed.
     */
    int filterType;
    private AppCompatButton addPhotoSourceBtn;
    private TextView addPhotoSourceText;
    private ItemSelectionListener itemSelectionListener;
    private LoadingDataListener loadingDataListener;
    private MyReceiver myReceiver;
    /**
     * subscription is the RxBus listener that triggers reloads, searchkeySubcription and
     * loadingSubcription are created in handleSearch, and itemSubscription is the query currently
     * running.
     */
    private Subscription subscription, searchkeySubcription,loadingSubcription, itemSubscription;
    /**
     * Listens for GetIndexItemsForFilterType.updateIndexItems; it is created in onResume and ended
     * in onPause.
     */
    private Subscription updateSubscription;
    private ImageView icSearchFilter;
    private String combineSearchInfo, searchItemNotFound;
    private TextView searchInfoText;
    private TextView searchTilte;
    private LinearLayout layoutSearchInfo;
    private NetworkStateReceiver networkStateReceiver;
    /**
     * Background thread that looks up the previously first visible item in a new result; a newer
     * result interrupts it before starting another one.
     */
    private Thread positionUpdater;
    /**
     * Set by the fast-scroll start/stop callbacks and read by onHolderBound.
     */
    private boolean fastScrolling;

    /**
     * Latest result list. The subscriber in attachIndexItemsSubscription reassigns and reads it
     * inside synchronized(this) blocks on the fragment.
     */
    private List<IndexItem> indexItemsNew = new ArrayList<>();
    private View timelineBannerView;
    private View locationBannerView;
    private View bannerView;
    private View bannerPrintView;
    /**
     * Static, so a single flag is shared by every instance. The firmware dialog in onMessageEvent
     * clears it, reaching the end of a document list clears it, and resetData sets it back to
     * true.
     */
    private static boolean isShowUpDateFirmware = true;


    /**
     * The fragment must be created this way, because onCreateView reads FILTER_TYPE from
     * getArguments(), which would otherwise be null.
     */
    public static PhotoStreamFragment newInstance(int filterType) {
        final Bundle args = new Bundle();
        args.putInt(FILTER_TYPE, filterType);
        final PhotoStreamFragment fragment = new PhotoStreamFragment();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * When scrollPos differs from resultCode, the list first scrolls there. The activity's enter
     * transition is then held back until the next pre-draw, so the returning shared element lands
     * on a laid-out thumbnail.
     */
    public void onActivityReenter(int resultCode, final int scrollPos) {
        if (resultCode != scrollPos) {
            // scroll to selected item position
            photoRecyclerView.scrollToPosition(scrollPos);
        }

        //Postpone the transition until the list has been laid out again
        getActivity().supportPostponeEnterTransition();

        photoRecyclerView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // The listener removes itself so it runs for one frame only; returning
                        // true lets that frame draw.
                        photoRecyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                        photoRecyclerView.requestLayout();
                        // Any exception from resuming the transition, including one from a
                        // detached fragment whose getActivity() is null, is logged instead of
                        // breaking the draw pass.
                        try {
                            getActivity().supportStartPostponedEnterTransition();
                        } catch (Exception ex) {
                            Timber.e(ex, "onActivityReenter():  Caught exception");
                        }
                        return true;
                    }
                });
    }


    public void onResumeData() {
        // Re-reads the printer check flag from DataManager so the adapter's check marks follow it.
        adapter.setShowCheck(DataManager.isCheckPrinter());
    }


    public void notifyDataSetChanged() {
        adapter.notifyDataSetChanged();
    }


    /**
     * The two clauses give the same answer for the dragging and settling states. Once
     * onFastScrollStop has cleared fastScrolling, a fling that continues after the thumb is
     * released counts again.
     */
    @Override
    public boolean onHolderBound() {
        //True while the list is dragged or settling, unless the scroll was made via fast scrolling
        return (!fastScrolling && photoRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING) ||
                (!fastScrolling && photoRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_SETTLING);
    }


    /**
     * Fills names and sharedElements for a shared-element callback. With a reenter position, the
     * thumbnail of the holder at currentPosition is used; otherwise the view already mapped under
     * the first name is taken. Either way, tempTransitionView is sized and placed over the chosen
     * view in the same FrameLayout and mapped under the transition name, so the real thumbnail is
     * not moved by the animation.
     */
    public void mapSharedElements(int reenterPosition, int currentPosition, List<String> names, Map<String, View> sharedElements) {
        // Locate the ViewHolder for the clicked position.
        if (adapter.getIndexItems().isEmpty()) {
            return;
        }
        View selectedView;
        String transitionName = null;

        if (reenterPosition != RecyclerView.NO_POSITION) {
            // Map the first shared element to the thumbnail
            names.clear();

            //Image was selected or move. We need a reference on thumbnail ViewHolder
            final IndexItem indexItem = adapter.getIndexItems().get(currentPosition);
            if (indexItem == null) {
                return; //Bail out for a safe path
            }

            // Returns null when that position has no laid-out holder, for example when it is off
            // screen, and the method then leaves the maps with the cleared names.
            final RecyclerView.ViewHolder selectedViewHolder = photoRecyclerView.findViewHolderForLayoutPosition(currentPosition);

            if (selectedViewHolder == null) {
                return; //Bail out for a safe path
            }

            selectedView = selectedViewHolder.itemView;
            // The transition name is the item id as text, so id 42 becomes "42".
            transitionName = String.valueOf(indexItem.getId());

            names.add(transitionName);

            // From here on, the thumbnail inside the item layout stands in for the whole item
            // view.
            selectedView = selectedView.findViewById(R.id.thumbnail);

        } else {
            if (names.isEmpty()) {
                return;
            }
            transitionName = names.get(0);
            //Take the view from the shared elements
            selectedView = sharedElements.get(names.get(0));

            if (selectedView == null) {
                return;   //Bail out in a safe way
            }
        }

        //Create a temporary ImageView to animate instead of the original one. Since the view is simple and does not embed
        //any animation it should be fine and fast
        if (tempTransitionView == null) {
            // Built with the fragment's context the first time only; later calls reach the else
            // branch.
            tempTransitionView = new ImageView(getContext());
        } else {
            //Remove it from its parent
            FrameLayout parent = (FrameLayout) tempTransitionView.getParent();

            if (parent != null) {
                parent.removeView(tempTransitionView);
            }
        }

        //Resize the temp view to the selected view's size, slightly shorter
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(selectedView.getWidth(), selectedView.getHeight() - 2);
        params.leftMargin = selectedView.getLeft();
        params.topMargin = selectedView.getTop();
        tempTransitionView.setLayoutParams(params);

        //Finally add it to the view
        ((FrameLayout) selectedView.getParent()).addView(tempTransitionView);

        // After this step only the overlay is animated under the transition name.
        sharedElements.clear();
        sharedElements.put(transitionName, tempTransitionView);
    }


    /**
     * Image selected by user action
     *
     * @param listItems    List of images.
     * @param indexItemNew Selected item.
     * @param indexNew     Index
     * @param v            View
     */
    @Override
    public void onImageSelected(List<IndexItem> listItems, IndexItem indexItemNew, final int indexNew, final View v) {
        // Scrolls first, then calls the host listener 25 ms later through a Handler on the current
        // looper, so the RecyclerView gets a moment to lay out the target position before the
        // listener uses the clicked view.
        photoRecyclerView.scrollToPosition(indexNew);

        final Handler handler = new Handler();
        handler.postDelayed(
                () -> itemSelectionListener.onImageSelected(listItems, indexItemNew, indexNew, v), 25);
    }


    @Override
    public void shareImage(IndexItem indexItem) {
        // Like the share, group, option and check callbacks nearby, this passes the event
        // unchanged to the host activity's listener stored in onAttach.
        itemSelectionListener.shareImage(indexItem);
    }


    @Override
    public void shareMessengerImage(IndexItem indexItem) {
        itemSelectionListener.shareMessengerImage(indexItem);
    }


    @Override
    public void onGroupSelected(IndexItem indexItem, View v) {
        itemSelectionListener.onGroupSelected(indexItem, v);
    }


    @Override
    public void onSelectOption(IndexItem iindexItem) {
        itemSelectionListener.onSelectOption(iindexItem);
    }


    /**
     * Long press, delete and finish-delete events are ignored in this fragment.
     */
    @Override
    public void onLongImageSelectedImage(IndexItem indexItemNew) {

    }


    @Override
    public void onDeleteImage(IndexItem indexItem) {

    }

    @Override
    public void onFinishDelete() {

    }


    @Override
    public void onCheck(IndexItem item) {
        itemSelectionListener.onCheck(item);
    }


    @Override
    public void onFastScrollStart() {
        // Stays true for the whole drag of the fast-scroll thumb, so onHolderBound reports false
        // during it.
        fastScrolling = true;
    }


    @Override
    public void onFastScrollStop() {
        fastScrolling = false;
    }


    @Override
    public void networkAvailable() {
        // Both connectivity changes reload the items, so the list reflects whatever sources are
        // reachable after the change.
        attachIndexItemsSubscription();
    }


    @Override
    public void networkUnavailable() {
        attachIndexItemsSubscription();
    }

    /**
     * Banner selections are ignored here.
     */
    @Override
    public void onBannerSelected(int blockId, GeocodeLocation geocodeLocation) {

    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
    /**
     * Applies preference changes to the existing adapter. The documents filter and the list
     * preference use the linear manager. Otherwise the grid takes the current column count, and
     * collections span a full row. The adapter's list is re-sorted in place only when the sort key
     * changed. The adapter is re-attached only when list/grid mode flipped, so the RecyclerView
     * rebuilds its holders for the new layout.
     */
    private void updateLayoutManager(){
        if (Preferences.getInstance().getShowListView() || filterType == FilterType.MEDIA_SOURCE_DOCUMENTS) {
            photoRecyclerView.setLayoutManager(linearLayoutManager);

        } else {
            photoRecyclerView.setLayoutManager(gridLayoutManager);
            int numberOfColumn = Preferences.getInstance().getColumnNumber();
            gridLayoutManager.setSpanCount(numberOfColumn);
            if (filterType != FilterType.MOSAIC && filterType != FilterType.SEARCH) {
                gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        // Positions at or beyond getItemCount() take a full row instead of
                        // reaching get() on the item list.
                        if (position >= adapter.getItemCount()) {
                            return numberOfColumn;
                        }
                        IndexItem indexItem = adapter.getIndexItems().get(position);
                        if (indexItem == null) {
                            return numberOfColumn;
                        }
                        // With 4 columns, a collection takes all 4 spans and each photo takes 1,
                        // so four photos fill each row below a collection.
                        return (indexItem.isCollection() ? numberOfColumn : 1);
                    }
                });
            }
        }
        boolean isChangeMode = false;
        // isChangeMode records whether the list/grid mode differs from what the adapter last used.
        if (!(adapter.showListView == Preferences.getInstance().getShowListView())) {
            adapter.showListView = Preferences.getInstance().getShowListView();
            isChangeMode = true;
        }

        // The list is re-sorted only when the preference differs from the adapter's key, so
        // repeated onResume calls keep the current order. "az" and "za" sort by title, "od" and
        // "nd" sort by date, with "za" and "nd" reversed.
        if (!adapter.getSortBy().equals(Preferences.getInstance().getSortBy())) {
            adapter.setSortBy(Preferences.getInstance().getSortBy());
            switch (adapter.getSortBy()) {
                case "od":
                    sortByDate(adapter.indexItems);
                    break;
                case "az":
                    sortByAz(adapter.indexItems);
                    break;
                case "za":
                    sortByAz(adapter.indexItems);
                    Collections.reverse(adapter.indexItems);
                    break;
                case "nd":
                    sortByDate(adapter.indexItems);
                    Collections.reverse(adapter.indexItems);
                    break;
            }
        }
        // Setting the adapter again makes the RecyclerView discard its holders and create new ones
        // for the changed mode.
        if (isChangeMode) {
            adapter.setShowListView(Preferences.getInstance().getShowListView());
            photoRecyclerView.setAdapter(adapter);
        }
        photoRecyclerView.invalidate();

        // Redraws all rows after the manager, span or order changes above.
        notifyDataSetChanged();
    }
    /**
     * Applies the adapter's current sort key to any list in place, with the same mapping as
     * updateLayoutManager; an unknown key leaves the order as it is.
     */
    private void handleSort(List<IndexItem> items){
        switch (adapter.getSortBy()) {
            case "od":
                sortByDate(items);
                break;
            case "az":
                sortByAz(items);
                break;
            case "za":
                sortByAz(items);
                Collections.reverse(items);
                break;
            case "nd":
                sortByDate(items);
                Collections.reverse(items);
                break;
        }
    }
    /**
     * Sorts case-insensitively by title, ascending. "beach", null and "Apple" become "Apple",
     * "beach", null; after the reversal used for "za", the untitled items come first.
     */
    private void sortByAz(List<IndexItem> items){
        //sort list
        Collections.sort(items, (lhs, rhs) -> {
            // -1 - less than, 1 - greater than, 0 - equal; items without title go last
            if (lhs.getTitle() == null) {
                return rhs.getTitle() == null ? 0 : 1;
            } else {
                if (rhs.getTitle() == null) {
                    return -1;
                } else {
                    return lhs.getTitle().toLowerCase().compareTo(rhs.getTitle().toLowerCase()); // To compare string values
                }
            }
        });

    }
    /**
     * Sorts ascending by getRecentTime() through its compareTo. Items without a time sort last,
     * and after the reversal used for "nd" they come first.
     */
    private void sortByDate(List<IndexItem> items){
        Collections.sort(items, (lhs, rhs) -> {
            // -1 - less than, 1 - greater than, 0 - equal; items without time go last
            if (lhs.getRecentTime() == null) {
                return rhs.getRecentTime() == null ? 0 : 1;
            } else {
                if (rhs.getRecentTime() == null) {
                    return -1;
                } else {
                    return lhs.getRecentTime().compareTo(rhs.getRecentTime());
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Registered on every view creation and unregistered in onDestroyView, so the pair stays
        // balanced across view recreation.
        registerReceiverNetwork();
        final int columnNumber;

        View view = inflater.inflate(R.layout.kwilt_photo_view, container, false);

        //Set filterType and item/image select listener
        filterType = getArguments().getInt(FILTER_TYPE);

        getIndexItemsForFilterType = new GetIndexItemsForFilterType();
        // MEDIA_SOURCE gets a SourceGroupViewAdapter that receives this fragment as its listener;
        // every other filter type gets a KeyViewAdapter.
        adapter = filterType == FilterType.MEDIA_SOURCE ? new SourceGroupViewAdapter(getContext(), filterType, this) : new KeyViewAdapter(getContext(), filterType, true);
        adapter.setShowCheck(DataManager.isCheckPrinter());
        if (filterType == FilterType.MEDIA_SOURCE_DOCUMENTS) adapter.setDocumentList(true);
        adapter.setShowListView(Preferences.getInstance().getShowListView());

        photoRecyclerView = (FastScrollRecyclerView) view.findViewById(R.id.photo_recycler_view);
        photoRecyclerView.setStateChangeListener(this);

        //Update background color according to the current scheme
        //The scheme could be updated anytime by the user so we need to setup each time we display the view
        columnNumber = Preferences.getInstance().getColumnNumber();
        photoRecyclerView.setBackgroundColor(ColorSchemeManager.INSTANCE.getCurrentScheme(getContext()).getBackgroundColor());

        //Initialize grid/linear layout
        gridLayoutManager = new GridLayoutManager(getContext(), columnNumber);
        linearLayoutManager = new LinearLayoutManager(getContext());

        // Same full-row rule for collections as in updateLayoutManager, but here the column count
        // is read from Preferences on every call rather than captured.
        if (filterType != FilterType.MOSAIC && filterType != FilterType.SEARCH) {
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    IndexItem indexItem = adapter.getIndexItems().get(position);
                    if (indexItem == null) {
                        return Preferences.getInstance().getColumnNumber();
                    }
                    return (indexItem.isCollection() ? Preferences.getInstance().getColumnNumber() : 1);
                }
            });
        }


        // The documents filter is not forced to the list layout here; the updateLayoutManager call
        // from onResume does that.
        photoRecyclerView.setLayoutManager(Preferences.getInstance().getShowListView() ? linearLayoutManager : gridLayoutManager);
        // Tells the RecyclerView that adapter changes do not change its own size, so item updates
        // skip a relayout of the container.
        photoRecyclerView.setHasFixedSize(true);


        photoRecyclerView.setAdapter(adapter);

        //Add scroll listener to trigger on demand data loader
        photoRecyclerView.addOnScrollListener(new RecyclerViewOnScrollListenerImplementation());

        icSearchFilter = (ImageView) view.findViewById(R.id.ic_search);

        addPhotoSourceBtn = (AppCompatButton) view.findViewById(R.id.add_photo_stream_btn);
        // The host activity must implement AddPhotoSourceListener, or this cast throws when the
        // button is clicked.
        addPhotoSourceBtn.setOnClickListener(view1 -> {
            ((AddPhotoSourceListener) getActivity()).onAddPhotoSourceClicked();
        });

        addPhotoSourceText = (TextView) view.findViewById(R.id.add_photo_stream_txt);

        searchInfoText = (TextView) view.findViewById(R.id.search_info_txt);
        searchTilte = (TextView) view.findViewById(R.id.title_search);

        View spaceSearch = view.findViewById(R.id.space_search);
        layoutSearchInfo = (LinearLayout) view.findViewById(R.id.layout_search_info);
        // Called after the search views are found, because its callbacks write to searchInfoText,
        // searchTilte and layoutSearchInfo.
        handleSearch();


        if (filterType == FilterType.SEARCH) {
            spaceSearch.setVisibility(View.VISIBLE);
        }


        // Rebuilds the mosaic add-stream banner when the color scheme manager signals an update.
        // Bursts within 100 ms are merged and only the newest signal is kept. The banner appears
        // when the preference allows it and no remote source is active, or when the user is logged
        // out; otherwise the container is emptied.
        ColorSchemeManager.INSTANCE.getUpdateAddSourcesSubject().onBackpressureLatest().debounce(100L, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(aBoolean -> {
            if (getView() == null || filterType != FilterType.MOSAIC) return;
            LinearLayout linearLayoutBanner = (LinearLayout) getView().findViewById(R.id.layout_banner);
            if ((shouldDisplayAddStreamBanner() && RemoteDataSource.getInstance().getRemoteActiveMediaSources().isEmpty()) || SessionManager.getInstance().isLoggedOut()) {
                View banner = LayoutInflater.from(getContext()).inflate(R.layout.add_stream_banner, null, false);
                linearLayoutBanner.removeAllViews();
                linearLayoutBanner.addView(banner);
                BannerViewHolder bannerViewHolder = new BannerViewHolder(banner, filterType, itemSelectionListener);
            } else {
                linearLayoutBanner.removeAllViews();
            }
        });
        fetchBannerAdIfNeed();
        return view;
    }

    /**
     * The application context is used, which outlives this fragment, so the asynchronous callbacks
     * do not reach its views through a stale context. Banners are refreshed only after a
     * successful download and only while the view still exists; the failure and finish callbacks
     * do nothing.
     */
    void fetchBannerAdIfNeed() {
        final Context context = getContext().getApplicationContext();
        InAppBannerAds.fetchVersion(context, new InAppBannerAds.Fetch() {
            @Override
            public void onDownload() {
                InAppBannerAds.downloadBannerIfNeed(context, new InAppBannerAds.Download() {
                    @Override
                    public void onSuccess() {
                        if (getView() != null) updateBanner();
                    }

                    @Override
                    public void onFailure() {
                    }
                });
            }

            @Override
            public void onFinished() {
            }
        });
    }


    /**
     * Appends items from firstPosition to lastPosition inclusive, in either direction, with
     * weights falling linearly from startWeight to endWeight, and returns how many were added.
     * Positions are first clamped to [0, size - 1]. For example, 10 to 13 with weights 1 and 0
     * adds items 10..13 with weights 1, 0.667, 0.333 and 0 and returns 4. An empty list clamps
     * both ends to -1 and adds nothing.
     */
    protected int addItemRange(ArrayList<Pair<Double, IndexItem>> viewWeights, int firstPosition, int lastPosition,
                               double startWeight, double endWeight, List<IndexItem> allItems) {
        int result = 0;
        if (firstPosition < 0) {
            firstPosition = 0;
        }
        if (firstPosition >= allItems.size()) {
            firstPosition = allItems.size() - 1;
        }
        if (lastPosition < 0) {
            lastPosition = 0;
        }
        if (lastPosition >= allItems.size()) {
            lastPosition = allItems.size() - 1;
        }


        // dir is the step, +1 or -1. When the clamped ends coincide it is 0, the loop condition is
        // false at once, and 0 is returned.
        int dir = Integer.signum(lastPosition - firstPosition);
        if (lastPosition == 0 && firstPosition == 0) {
            dir = 0;
        }
        // The per-item drop in weight. For a 3-step range from 1 to 0 it is 1/3.
        double weightDiff = (startWeight - endWeight) / Math.abs(firstPosition - lastPosition);
        for (int i = firstPosition; i != lastPosition + dir; i += dir) {
            viewWeights.add(new Pair<>(startWeight, allItems.get(i)));
            startWeight -= weightDiff;
            result++;
        }
        return result;
    }


    /**
     * Callback for a change of the visible item range. Weights are computed for the visible items
     * and for the items around them, favouring the side given by the scroll rate.
     *
     * @param firstPosistion first visible position
     * @param lastPosition   last visible position
     * @param scrollRate     scroll rate in items per second
     */
    protected void onVisibleSetChanged(int firstPosistion, int lastPosition, double scrollRate) {
        // Splits a budget of 100 neighbour items between the two sides of the visible range
        // according to the scroll rate. For example, a rate of 0 gives earlyWeight 0.5, 50 items
        // after the range and 50 before. If only 20 items exist after the range, 20 are added
        // there and (50 - 20) + 50 = 80 are taken from before it. The visible items are then added
        // with weight 1.0.
        List<IndexItem> allItems = adapter.getIndexItems();
        final int MAX_TOTAL_ITEMS = 100;
        ArrayList<Pair<Double, IndexItem>> viewWeights = new ArrayList<>(MAX_TOTAL_ITEMS);

        int totalItemsToAdd = Math.min(allItems.size(), MAX_TOTAL_ITEMS);
        double earlyWeight;
        double lateWeight;
        // Above the maximum rate the early side gets weight 1 and the other side starts at weight
        // 0.
        if (Math.abs(scrollRate) > MAX_SCROLL_RATE) {
            earlyWeight = 1;
            lateWeight = 1 - earlyWeight;
        } else {
            earlyWeight = 0.5 + 0.5 * Math.abs(scrollRate / MAX_SCROLL_RATE);
            lateWeight = 1 - earlyWeight;
        }
        // The early side's share of the budget, e.g. 75 for earlyWeight 0.75, leaving halfAmount =
        // 25 for the other side.
        int quarterAmount = (int) (MAX_TOTAL_ITEMS * earlyWeight);
        int remainingQuarterAmount = 0;

        // Items left for the other side of the visible range
        int halfAmount = MAX_TOTAL_ITEMS - quarterAmount;

        // A rate of zero or below takes items after the visible range first; a positive rate takes
        // items before it first.
        if (scrollRate <= 0) {
            // Items after the visible range first
            int added = addItemRange(viewWeights, lastPosition + 1, lastPosition + 1 + quarterAmount, earlyWeight, 0, allItems);
            // The budget the early side could not use because it ran into a list end moves to the
            // other side.
            remainingQuarterAmount = (quarterAmount - added) + halfAmount;
            addItemRange(viewWeights, firstPosistion - 1, firstPosistion - 1 - remainingQuarterAmount, lateWeight, 0, allItems);
        } else {
            // Items before the visible range first
            int added = addItemRange(viewWeights, firstPosistion - 1, firstPosistion - 1 - quarterAmount, earlyWeight, 0, allItems);
            remainingQuarterAmount = (quarterAmount - added) + halfAmount;
            addItemRange(viewWeights, lastPosition + 1, lastPosition + 1 + remainingQuarterAmount, lateWeight, 0, allItems);
        }
        // The visible positions must lie within the adapter's list, since get() throws otherwise.
        for (int i = firstPosistion; i <= lastPosition; i++) {
            viewWeights.add(new Pair<>(1.0, allItems.get(i)));
        }

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            setItemSelectionListener((ItemSelectionListener) context);
            setLoadingListener((LoadingDataListener) context);

        }

        combineSearchInfo = context.getString(R.string.search_combine_source);
        searchItemNotFound = context.getString(R.string.search_not_found);
    }


    /**
     * Registers with the activity and connectivity changes reach networkAvailable or
     * networkUnavailable; onDestroyView unregisters the same instance.
     */
    private void registerReceiverNetwork() {
        networkStateReceiver = new NetworkStateReceiver();
        networkStateReceiver.addListener(this);
        getActivity().registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
            subscription = null;
        }

        if (searchkeySubcription != null && !searchkeySubcription.isUnsubscribed()) {
            searchkeySubcription.unsubscribe();
        }

        if (loadingSubcription!=null && !loadingSubcription.isUnsubscribed()){
            loadingSubcription.unsubscribe();
        }
        networkStateReceiver.removeListener(this);
        // Must pair with the registration in onCreateView, because Android throws
        // IllegalArgumentException when a receiver that is not registered is unregistered.
        getActivity().unregisterReceiver(networkStateReceiver);
    }


    @Override
    public void onResume() {
        super.onResume();
        if (filterType == FilterType.MOSAIC || filterType == FilterType.SEARCH) {
            myReceiver = new MyReceiver();
            IntentFilter intentFilter = new IntentFilter("com.hmkcode.android.USER_ACTION");
            getActivity().registerReceiver(myReceiver, intentFilter);
        }
        adapter.update();
        adapter.setShowCheck(DataManager.isCheckPrinter());
        adapter.listner = this;
        adapter.bindListener = this;
        onResumeLoadSource();

        // The search info panel shows only for the search filter with no items while the
        // add-source prompt is hidden. INVISIBLE keeps its space in the layout.
        layoutSearchInfo.setVisibility(adapter.getIndexItems().isEmpty() && filterType == FilterType.SEARCH && addPhotoSourceText.getVisibility() != View.VISIBLE ? View.VISIBLE : View.INVISIBLE);

        updateColorScheme();
        updateLayoutManager();

        // The guard keeps a second onResume without an onPause from adding another listener; only
        // true values trigger a reload.
        if (updateSubscription == null || updateSubscription.isUnsubscribed()) {
            updateSubscription = GetIndexItemsForFilterType.updateIndexItems
                    .observeOn(AndroidSchedulers.mainThread())
                    .filter(aBoolean -> aBoolean)
                    .subscribe(result -> {
                                attachIndexItemsSubscription();
                            },
                            e -> {
                                Timber.e(e, "onResume().updateIndexItems.onError():  Exception");
                            });
        }

    }

    /**
     * With no local photos and no remote active source, the list is hidden and the add-source
     * prompt is shown, with texts that depend on whether the user is logged out. A null activity
     * makes noActiveMedias false, so the list stays visible.
     */
    public void onResumeLoadSource() {

        // True when neither local photos nor any remote source is enabled
        boolean noActiveMedias = getActivity() != null && !LocalDataSource.getInstance().getLocalEnabled(getActivity()) && RemoteDataSource.getInstance().getActiveMediaSources().isEmpty();
        if (noActiveMedias) {
            addPhotoSourceText.setText(SessionManager.getInstance().isLoggedOut() ? R.string.local_photos_access_msg : R.string.no_photos_msg);
            addPhotoSourceBtn.setText(SessionManager.getInstance().isLoggedOut() ? R.string.btn_enable_local_photos : R.string.btn_add_photo_streams);
        }

        addPhotoSourceBtn.setVisibility(noActiveMedias ? View.VISIBLE : View.GONE);
        addPhotoSourceText.setVisibility(noActiveMedias ? View.VISIBLE : View.GONE);
        photoRecyclerView.setVisibility(noActiveMedias ? View.GONE : View.VISIBLE);
    }


    /**
     * Queries the root parameters of filterType on the io scheduler and handles the result on the
     * main thread. Each result replaces or, for documents, extends the adapter's items, updates
     * the search UI, restores the first visible item and refreshes the banners. Afterwards the
     * RxBus subscription is renewed so that later events run this method again.
     */
    public void attachIndexItemsSubscription() {
        // A running load is kept for filter type 3 and restarted for the others
        if (itemSubscription != null && !itemSubscription.isUnsubscribed()) {
            if (filterType != FilterType.MEDIA_SOURCE) {
                itemSubscription.unsubscribe();
                itemSubscription = null;
            } else {
                if (!itemSubscription.isUnsubscribed()) {
                    return;
                }
            }
        }

        // The loading indicator is raised only for documents and only while the fragment is
        // visible to the user. doOnCompleted lowers it under the same visibility check, while the
        // error path lowers it unconditionally.
        if (filterType == FilterType.MEDIA_SOURCE_DOCUMENTS && getUserVisibleHint()) {
            loadingDataListener.onLoading(true);
        }

        itemSubscription = getIndexItemsForFilterType.executeAsync(
                QueryParameters.buildRootParametersForFilterType(filterType), null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnCompleted(() -> {
                    if (getUserVisibleHint()) {
                        loadingDataListener.onLoading(false);
                    }
                })
                .subscribe(items -> {
                    final List<IndexItem> list = Collections.synchronizedList(items);
                    // Read from gridLayoutManager even in list mode.
                    final int firstVisibleItem = gridLayoutManager.findFirstVisibleItemPosition();
                    IndexItem indexItem = null;
                    // indexItem stays null when the first visible position is 0, -1 (no visible
                    // item) or outside the current list, and then no position restore runs.
                    if ((firstVisibleItem > 0) && (firstVisibleItem < adapter.getIndexItems().size())) {
                        indexItem = adapter.getIndexItems().get(firstVisibleItem);
                    }
                    synchronized (this) {
                        indexItemsNew = list;
                    }
                    // Search results are only reversed for "za" and "nd"; no sort is applied to
                    // them.
                    if (filterType == FilterType.SEARCH) {
                        if (Preferences.getInstance().getSortBy().equals("za") || Preferences.getInstance().getSortBy().equals("nd")) {
                            synchronized (this) {
                                Collections.reverse(indexItemsNew);
                            }
                        }
                    }
                    adapter.setDocumentList(filterType == FilterType.MEDIA_SOURCE_DOCUMENTS);

                    // For documents, each new page is added after the current items and the whole
                    // list is sorted by the adapter's key, so loading more at the list end grows
                    // the list. An item returned again is added again, since no deduplication is
                    // done here.
                    if (filterType == FilterType.MEDIA_SOURCE_DOCUMENTS) {
                        List<IndexItem> indexItemsOld = new ArrayList<>();
                        indexItemsOld.addAll(adapter.getIndexItems());
                        synchronized (this) {
                            indexItemsOld.addAll(indexItemsNew);
                        }
                        handleSort(indexItemsOld);
                        synchronized (this) {
                            indexItemsNew = indexItemsOld;
                        }
                    }
                    synchronized (this) {
                        adapter.setIndexItems(indexItemsNew);
                    }
                    // For search, the background follows the list mode once results exist. An
                    // empty result clears the adapter and shows the info panel unless the
                    // add-source prompt is visible. The false sent on photoStreamLoadingSubject
                    // lets handleSearch choose the not-found text.
                    if (filterType == FilterType.SEARCH) {

                        synchronized (this) {
                            if (!indexItemsNew.isEmpty()) {
                                final ColorScheme scheme = ColorSchemeManager.INSTANCE.getCurrentScheme(getContext());
                                photoRecyclerView.setBackgroundColor(Preferences.getInstance().getShowListView() ? getResources().getColor(R.color.color_bg_toolbar) : scheme.getBackgroundColor());
                            }
                        }

                        synchronized (this) {
                            if (!list.isEmpty()) {
                                layoutSearchInfo.setVisibility(View.GONE);
                            } else {
                                adapter.clearItems();
                                layoutSearchInfo.setVisibility(addPhotoSourceText.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
                            }
                        }
                        DataManager.photoStreamLoadingSubject.onNext(false);
                    }

                    //This is a hack to scroll to the correct position on screen now that the recycler view length is variable
                    if (indexItem != null) {
                        try {
                            if (positionUpdater != null && positionUpdater.isAlive()) {
                                positionUpdater.interrupt();
                            }
                            final long id = indexItem.getId();
                            final long collectionId = indexItem.getCollectionId();
                            positionUpdater = new Thread() {
                                @Override
                                public void run() {
                                    // Inside the anonymous Thread, this is the thread object, so
                                    // this block locks the thread and not the fragment.
                                    synchronized (this) {
                                        int index = 0;
                                        for (IndexItem curIndexItem : items) {
                                            if (curIndexItem.getId() == id && curIndexItem.getCollectionId() == collectionId) {
                                                if (firstVisibleItem != index) {
                                                    final int position = index;
                                                    photoRecyclerView.post(() -> {
                                                        if (Preferences.getInstance().getShowListView()) {
                                                            linearLayoutManager.scrollToPositionWithOffset(position, 0);
                                                        } else {
                                                            gridLayoutManager.scrollToPositionWithOffset(position, 0);
                                                        }
                                                    });
                                                }
                                                break;
                                            }
                                            index++;
                                        }
                                    }
                                }
                            };
                            positionUpdater.start();
                        } catch (Exception e) {
                            /* NOP */
                        }
                    }
                    updateBanner();
                    fetchBannerAdIfNeed();
                    // The previous RxBus subscription is dropped first, so only one exists at a
                    // time.
                    if (subscription != null && !subscription.isUnsubscribed()) {
                        subscription.unsubscribe();
                        subscription = null;
                    }

                    // Documents get no RxBus subscription and reload only through scrolling to the
                    // end, network changes or update signals. For search every event counts. For
                    // other filters the first event passes and later ones need 4 s of quiet. In
                    // every case the outer debounce waits for 1 s of quiet before reloading.
                    if (filterType != FilterType.MEDIA_SOURCE_DOCUMENTS) {
                        Observable<Object> rxBusObservable;
                        if (filterType == FilterType.SEARCH) {
                            rxBusObservable = RxBus.getInstance().toObserverable();
                        } else {  //don't allow updates more regularly than 4s
                            rxBusObservable = Observable.concat(
                                    RxBus.getInstance().toObserverable().first(),
                                    RxBus.getInstance().toObserverable()
                                            .skip(1)
                                            .debounce(4, TimeUnit.SECONDS));
                        }
                        subscription = rxBusObservable
                                .debounce(1, TimeUnit.SECONDS)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(
                                        updateEvent -> {
                                            attachIndexItemsSubscription();
                                        });
                    }
                }, throwable -> {
                    // The indicator is lowered regardless of visibility, and the ended
                    // itemSubscription lets the next call start a fresh query.
                    this.loadingDataListener.onLoading(false);
                    Timber.e(throwable, "attachIndexItemsSubscription().getIndexItemsForFilterType.onError:  Exception");
                });
    }

    /**
     * Empties the adapter's list in place and re-arms the firmware dialog flag, which is shared by
     * all instances.
     */
    public void resetData() {
        isShowUpDateFirmware = true;
        adapter.indexItems.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Two subscriptions. Search keys are handled only for the search filter: an empty key clears
     * the results and shows the info panel, and a non-empty key hides the keyboard and reloads
     * after 500 ms without a newer key. Loading states set the info panel, its text and the title,
     * then notify the host, which must implement SearchSourceListener.
     */
    private void handleSearch() {
        searchkeySubcription = DataManager.searchKeySubject.onBackpressureLatest()

                .filter(s -> filterType == FilterType.SEARCH)
                .filter(s -> {
                            if (s.isEmpty() && filterType == FilterType.SEARCH) {
                                adapter.clearItems();
                                updateColorScheme();
                                searchInfoText.setText(combineSearchInfo);
                                if (filterType != FilterType.SEARCH) {
                                    layoutSearchInfo.setVisibility(View.GONE);
                                } else {
                                    layoutSearchInfo.setVisibility(addPhotoSourceText.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
                                }
                            }
                            return !s.isEmpty();
                        }
                )
                .observeOn(AndroidSchedulers.mainThread())
                .debounce(500, TimeUnit.MILLISECONDS)
                .subscribe(s -> {
                            hideKeyBoard();
                            attachIndexItemsSubscription();
                        }
        );

        loadingSubcription = DataManager.photoStreamLoadingSubject.onBackpressureLatest()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aBoolean -> {
                    if (filterType != FilterType.SEARCH) {
                        layoutSearchInfo.setVisibility(View.GONE);
                    } else {
                        // The panel appears only when loading has finished (false), no items are
                        // present and the add-source prompt is hidden.
                        layoutSearchInfo.setVisibility((!aBoolean && adapter.getIndexItems().isEmpty() && addPhotoSourceText.getVisibility() != View.VISIBLE) ? View.VISIBLE : View.GONE);
                    }
                    String key = DataManager.searchKeySubject.getValue();
                    searchInfoText.setText(combineSearchInfo);
                    // "Not found" text replaces the combined-source text, and the title is hidden,
                    // only when loading finished empty for a non-empty key.
                    if (!aBoolean && adapter.getIndexItems().isEmpty() && key != null && !key.isEmpty()) {
                        searchInfoText.setText(searchItemNotFound);
                        searchTilte.setVisibility(View.GONE);
                    } else {
                        searchTilte.setVisibility(View.VISIBLE);
                    }
                    ((SearchSourceListener) getActivity()).onSearchSourceChange();

                });

    }


    /**
     * Uses the focused view's window token. With nothing focused, a new unattached View is used
     * for the call instead.
     */
    public void hideKeyBoard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = getActivity().getCurrentFocus();
        if (view == null) {
            view = new View(getActivity());
        }

        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    @Override
    public void onPause() {
        // Mirrors onResume. The receiver is unregistered under the same filter condition it was
        // registered with, since unregistering one that was never registered throws.
        if (updateSubscription != null && !updateSubscription.isUnsubscribed()) {
            updateSubscription.unsubscribe();
        }
        super.onPause();
        if (filterType == FilterType.MOSAIC || filterType == FilterType.SEARCH) {
            getActivity().unregisterReceiver(myReceiver);
        }

        // Clearing the listeners stops adapter callbacks from reaching this fragment while it is
        // paused.
        adapter.listner = null;
        adapter.bindListener = null;
    }


    @Override
    public void onDestroy() {
        // Ends the running query, the RxBus reload listener and the adapter's item-removal
        // subscription.
        super.onDestroy();
        if (itemSubscription != null && !itemSubscription.isUnsubscribed()) {
            itemSubscription.unsubscribe();
            itemSubscription = null;
        }

        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
            subscription = null;
        }
        if (adapter.getItemRemove() != null && !adapter.getItemRemove().isUnsubscribed()) {
            adapter.getItemRemove().unsubscribe();
        }
    }

    /**
     * Looks for a child whose tag is the Integer 10, which updateBanner sets on the printer
     * banner. A null tag or a tag of another type throws while unboxing or casting; that child is
     * caught, logged and skipped.
     */
    private boolean isBannerPrinterExisted(LinearLayout linearLayoutPrintBanner) {
        for (int i = 0; i < linearLayoutPrintBanner.getChildCount(); i++) {
            try {
                if ((Integer) linearLayoutPrintBanner.getChildAt(i).getTag() == 10) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }


    /**
     * Places the banners for the current filter type. Timeline shows its banner when the holder
     * allows it and local photos are enabled. Location inflates a hidden banner once and hands it
     * to its holder. Mosaic rebuilds the add-stream banner on each call and adds the printer
     * banner once, tagged 10. Other filter types get no banner; nothing runs without a view.
     */
    void updateBanner() {
        if (getView() == null) return;
        LinearLayout linearLayout = (LinearLayout) getView().findViewById(R.id.layout_banner);
        switch (filterType) {
            case FilterType.TIMELINE:
                if (TimelineBannerViewHolder.shouldDisplayBanner() && LocalDataSource.getInstance().getLocalEnabled(getContext())) {
                    linearLayout.setVisibility(View.VISIBLE);
                    // Inflated only into an empty container; later calls reuse timelineBannerView,
                    // while a new holder is built on each call.
                    if (linearLayout.getChildCount() == 0) {
                        timelineBannerView = LayoutInflater.from(getContext()).inflate(R.layout.title_subtitle_banner, null, false);
                        linearLayout.addView(timelineBannerView);
                    }
                    TimelineBannerViewHolder timelineBannerViewHolder = new TimelineBannerViewHolder(timelineBannerView, filterType, itemSelectionListener);
                } else {
                    linearLayout.setVisibility(View.GONE);
                }
                break;
            case FilterType.LOCATION:
                if (linearLayout.getChildCount() == 0) {
                    locationBannerView = LayoutInflater.from(getContext()).inflate(R.layout.title_subtitle_banner, null, false);
                    locationBannerView.setVisibility(View.GONE);
                    linearLayout.addView(locationBannerView);
                }
                LocationBannerViewHolder locationBannerViewHolder = new LocationBannerViewHolder(locationBannerView, filterType, itemSelectionListener);
                break;
            case FilterType.MOSAIC:
                // Same condition as the color-scheme subscription in onCreateView, so both paths
                // agree on when the add-stream banner shows.
                if ((shouldDisplayAddStreamBanner() && RemoteDataSource.getInstance().getRemoteActiveMediaSources().isEmpty()) || SessionManager.getInstance().isLoggedOut()) {
                    bannerView = LayoutInflater.from(getContext()).inflate(R.layout.add_stream_banner, null, false);
                    linearLayout.removeAllViews();
                    linearLayout.addView(bannerView);
                    BannerViewHolder bannerViewHolder = new BannerViewHolder(bannerView, filterType, itemSelectionListener);

                } else {
                    linearLayout.removeView(bannerView);
                }

                LinearLayout linearLayoutPrintBanner = (LinearLayout) getView().findViewById(R.id.layout_banner_ad);
                if (MosaicBannerViewHolder.shouldDisplayBanner(getContext())) {
                    // The tag check stops each refresh from stacking another printer banner into
                    // the container.
                    if (!isBannerPrinterExisted(linearLayoutPrintBanner)) {
                        bannerPrintView = LayoutInflater.from(getContext()).inflate(R.layout.printer_banner, null, false);
                        linearLayoutPrintBanner.removeAllViews();
                        // The close button passes its context to BannerConfigs.clickOnX and
                        // removes only this banner from its container.
                        bannerPrintView.findViewById(R.id.closeImage).setOnClickListener((view) -> {
                            BannerConfigs.clickOnX(view.getContext());

                            linearLayoutPrintBanner.removeView(bannerPrintView);
                        });
                        bannerPrintView.setTag(10);
                        linearLayoutPrintBanner.addView(bannerPrintView);
                        MosaicBannerViewHolder mosaicBannerViewHolder = new MosaicBannerViewHolder(bannerPrintView, 10, itemSelectionListener);
                    }
                } else {
                    linearLayoutPrintBanner.removeView(bannerPrintView);
                }

                break;
            default:
                break;
        }

    }


    private void setItemSelectionListener(ItemSelectionListener itemSelectionListener) {
        this.itemSelectionListener = itemSelectionListener;
    }


    private void setLoadingListener(LoadingDataListener loadingDataListener) {
        this.loadingDataListener = loadingDataListener;
    }


    /**
     * Returns early without a context. Text turns white on any non-white background and black
     * otherwise, and the search texts copy that color. The recycler background uses the toolbar
     * color in list mode for mosaic, images, videos and search with results; documents always use
     * the toolbar color; all other cases use the scheme background. Banners are refreshed
     * afterwards.
     */
    public void updateColorScheme() {
        if (getContext() == null) return;
        final ColorScheme scheme = ColorSchemeManager.INSTANCE.getCurrentScheme(getContext());
        addPhotoSourceText.setTextColor(scheme.getBackgroundColor() != Color.WHITE ? Color.WHITE : Color.BLACK);
        searchTilte.setTextColor(addPhotoSourceText.getCurrentTextColor());
        searchInfoText.setTextColor(addPhotoSourceText.getCurrentTextColor());
        icSearchFilter.setImageResource(scheme.getBackgroundColor() != Color.WHITE ? R.drawable.filter_search : R.drawable.filter_search_gray);
        addPhotoSourceBtn.setSupportBackgroundTintList(ColorStateList.valueOf(scheme.getMainColor()));
        if (filterType == FilterType.MOSAIC || filterType == FilterType.MEDIA_SOURCE_IMAGES || filterType == FilterType.MEDIA_SOURCE_VIDEOS) {
            photoRecyclerView.setBackgroundColor(Preferences.getInstance().getShowListView() ? getResources().getColor(R.color.color_bg_toolbar) : scheme.getBackgroundColor());
        } else {
            if (filterType == FilterType.SEARCH && !adapter.indexItems.isEmpty()) {
                photoRecyclerView.setBackgroundColor(Preferences.getInstance().getShowListView() ? getResources().getColor(R.color.color_bg_toolbar) : scheme.getBackgroundColor());
            } else {
                if (filterType == FilterType.MEDIA_SOURCE_DOCUMENTS) {
                    photoRecyclerView.setBackgroundColor(getResources().getColor(R.color.color_bg_toolbar));
                } else {
                    photoRecyclerView.setBackgroundColor(scheme.getBackgroundColor());
                }
            }
        }
        photoRecyclerView.setPopupBgColor(Color.DKGRAY);
        updateBanner();
        fetchBannerAdIfNeed();
    }

    private boolean shouldDisplayAddStreamBanner() {
        // Reads the preference on every call, so a change is picked up by the next banner refresh.
        return new BooleanPreference(SHOULD_DISPLAY_BANNER, getContext()).getBooleanValue();
    }


    /**
     * EventBus delivers device-name lists on the main thread between onStart and onStop. The
     * dialog shows once, only for a visible documents fragment. Several names become a JSON array,
     * so "A","B" ends up as [A, B], but the quote and comma replacements apply to the whole
     * message text. An empty list throws at get(0).
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ArrayList<String> deviceNames) {
        if (isShowUpDateFirmware && filterType == FilterType.MEDIA_SOURCE_DOCUMENTS && isMenuVisible()) {
            isShowUpDateFirmware = false;
            String message = getResources().getString(R.string.request_update_firmware_document);
            String deviceName = deviceNames.size() > 1 ? new Gson().toJson(deviceNames.toArray()) : deviceNames.get(0);
            Helper.showMessageDialog(getActivity(), null, message.replace("DEVICES", deviceName).replace("\"", "").replace(",", ", "), "OK", null, (dialog, which) -> {
            }, (dialog, which) -> {
            });
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Registration covers onStart to onStop, the same span in which onMessageEvent can be
        // called.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    public static interface FilterTypeChecker {
        boolean isCurrent(int filterType);

    }

    /**
     * Handles select/deselect broadcasts whose "index" extra equals this fragment's filterType.
     * The text "Select All", in any letter case, selects every item and any other text deselects
     * them. The "selection_Text" extra must be present, or equalsIgnoreCase is called on null.
     */
    class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getExtras() != null && filterType == intent.getExtras().getInt("index")) {
                if (intent.getExtras().getString("selection_Text").equalsIgnoreCase("Select All")) {
                    adapter.selectAllItem(filterType, false);
                } else
                    adapter.DeselectAllItem(filterType);
            }

        }
    }

    /**
     * The add-source button in onCreateView casts the host activity to this interface.
     */
    public interface AddPhotoSourceListener {
        void onAddPhotoSourceClicked();
    }

    /**
     * handleSearch casts the host activity to this interface after each loading-state change.
     */
    public interface SearchSourceListener {
        void onSearchSourceChange();
    }

    /**
     * Triggers loading when the list comes to rest at its end. It also keeps a one-second history
     * of scroll deltas to compute a scroll rate, which is passed to onVisibleSetChanged in grid
     * mode.
     */
    private class RecyclerViewOnScrollListenerImplementation extends RecyclerView.OnScrollListener {
        private final static int DEFAULT_LAYOUT_HEIGHT = 100;

        int previousFirstVisible = 0;
        int previousLastVisible = 0;

        private final static long SCROLL_RATE_HISTORY_LENGTH = 1000; /* 1 second */
        /**
         * Pairs of timestamp in milliseconds and dy in pixels, oldest first; onScrolled drops
         * samples older than SCROLL_RATE_HISTORY_LENGTH.
         */
        LinkedList<Pair<Long, Integer>> scrollHistory = new LinkedList<>();


        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            // canScrollVertically(1) is false once the bottom is reached. Documents reload only
            // when DataManager reports more pages, and then show the indicator and suppress the
            // firmware dialog; other filters reload whenever the list comes to rest there.
            if (!recyclerView.canScrollVertically(1)) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (filterType == FilterType.MEDIA_SOURCE_DOCUMENTS) {
                        if (DataManager.isDocumentCouldLoadMore()) {
                            isShowUpDateFirmware = false;
                            loadingDataListener.onLoading(true);
                            attachIndexItemsSubscription();
                        }
                    } else {

                        attachIndexItemsSubscription();
                    }
                }
            }
        }

        /**
         * Uses the first child's height as the row height, with 100 px as the fallback when there
         * is no manager or no child.
         */
        private int getChildCellHeight(RecyclerView recyclerView) {
            final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager == null) {
                Timber.w("getChildCellHeight():  Layout manager is null, returning DEFAULT_LAYOUT_HEIGHT=%d", DEFAULT_LAYOUT_HEIGHT);
                return DEFAULT_LAYOUT_HEIGHT;
            }

            if (layoutManager.getChildCount() < 1) {
                Timber.w("getChildCellHeight():  No children, returning DEFAULT_LAYOUT_HEIGHT=%d", DEFAULT_LAYOUT_HEIGHT);
                return DEFAULT_LAYOUT_HEIGHT;
            }

            View child = layoutManager.getChildAt(0);
            if (child == null) {
                Timber.w("getChildCellHeight():  child=null, returning DEFAULT_LAYOUT_HEIGHT=%d", DEFAULT_LAYOUT_HEIGHT);
                return DEFAULT_LAYOUT_HEIGHT;
            }

            return child.getHeight();
        }

        /**
         * The first sample's dy is skipped and only intervals count. For samples at 0, 16 and 32
         * ms with dy 30 each and 200 px rows: 60 / 200 / 32 * 1000 = 9.375 rows per second.
         */
        private double getScrollRate(RecyclerView recyclerView) {
            if (scrollHistory.size() > 1) {
                // Record has been at least 2 samples long
                Iterator<Pair<Long, Integer>> it = scrollHistory.iterator();
                Pair<Long, Integer> previous = it.next();
                long elapsedTimeMs = 0;
                long dyTotal = 0;
                while (it.hasNext()) {
                    final Pair<Long, Integer> current = it.next();
                    elapsedTimeMs += current.first - previous.first;
                    dyTotal += current.second;
                    previous = current;
                }

                // dyTotal / cellHeight / elapsedTimeMs = items per millisecond
                // items per millisecond * 1000 = items per second
                final double cellHeight = getChildCellHeight(recyclerView);
                return ((double) dyTotal) / cellHeight / (double) elapsedTimeMs * 1000.0;
            } else {
                Timber.d("getScrollRate():  Not enough items in history, returning 0");
                return 0.0;
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            final long now = System.currentTimeMillis();
            scrollHistory.addLast(new Pair<>(now, dy)); /* Note that dy is in pixels */
            // The history keeps only samples from the last second, so the rate follows the recent
            // speed of the scroll.
            while (scrollHistory.size() > 0 && now - scrollHistory.getFirst().first > SCROLL_RATE_HISTORY_LENGTH) {
                scrollHistory.removeFirst();
            }

            if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                GridLayoutManager curLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                int currentFirstVisible = curLayoutManager.findFirstVisibleItemPosition();
                int currentLastVisible = curLayoutManager.findLastVisibleItemPosition();

                if (currentFirstVisible != previousFirstVisible || currentLastVisible != previousLastVisible) {
                    if (currentFirstVisible != -1 && currentLastVisible != -1) {
                        double scrollRate = getScrollRate(recyclerView);
                        // The rate in rows per second times the span count gives items per second,
                        // e.g. 9.375 rows at 3 columns is about 28 items per second.
                        onVisibleSetChanged(currentFirstVisible, currentLastVisible, scrollRate * (double) gridLayoutManager.getSpanCount());
                    }
                }
            } else {
                // In list mode, no weighting is done.
                RecyclerView.LayoutManager curLayoutManager = recyclerView.getLayoutManager();
                if (curLayoutManager != null) {
                    String name = curLayoutManager.getClass().getSimpleName();
                }
            }
        }

    }
}
