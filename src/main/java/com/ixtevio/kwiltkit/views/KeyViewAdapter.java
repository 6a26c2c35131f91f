/*
 * Feeds a RecyclerView with IndexItem rows, choosing among seven tile layouts from the adapter's
 * mode flags (printer, transfer, shoebox, partition) and from whether each item is a collection.
 * Callers set the flags and then pass a list to setIndexItems. getItemViewType picks a type code,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder dispatches on the holder's
 * class to a bind helper. Selection state lives in two places: the static lists in DataManager,
 * which the bind helpers read to restore each row's check mark, and the numberSelected counter
 * kept here by onCheck, selectAllItem and DeselectAllItem. Holder callbacks come back through
 * ItemSelectionListener and are mostly forwarded to listner.
 */
package com.ixtevio.kwiltkit.views;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.ixtevio.kwiltkit.Helper.DataManager;
import com.ixtevio.kwiltkit.R;
import com.ixtevio.kwiltkit.config.Preferences;
import com.ixtevio.kwiltkit.domain.IndexItemUtil;
import com.ixtevio.kwiltkit.geocode.GeocodeLocation;
import com.ixtevio.kwiltkit.index.IndexItem;
import com.ixtevio.kwiltkit.views.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public class KeyViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements
        ItemSelectionListener, FastScrollRecyclerView.SectionedAdapter {

    /**
     * Sort keys stored by setSortBy and returned by getSortBy; nothing in this class reorders
     * indexItems by them.
     */
    public static final String SORT_BY_AZ = "az";
    public static final String SORT_BY_ZA = "za";
    public static final String SORT_BY_NEWEST_DAY = "nd";
    public static final String SORT_BY_OLDEST_DAY = "od";

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder; any other
     * value makes onCreateViewHolder throw IllegalArgumentException.
     */
    protected static final int VIEW_TYPE_GROUP_TILE = 0;
    protected static final int VIEW_TYPE_ITEM_TILE = 1;
    protected static final int VIEW_TYPE_ITEM_PRINTER = 2;
    protected static final int VIEW_TYPE_GROUP_TRANSFER = 3;
    protected static final int VIEW_TYPE_ITEM_TILE_TRANSFER = 4;
    protected static final int VIEW_TYPE_GROUP_SHOEBOX = 5;
    protected static final int VIEW_TYPE_GROUP_PARTITION = 6;

    protected final Context context;
    /**
     * -1 when built with the one-argument constructor; passed unchanged to the group holders
     * created in onCreateViewHolder.
     */
    protected int filterType = -1;
    /**
     * When true, every position uses the printer layout whatever the item's kind, since
     * getItemViewType checks it first.
     */
    protected boolean isPrinter = false;
    protected boolean isShowCheck = false;
    protected boolean isSelectAll = false;
    /**
     * Mirrors the stored show-source preference: it is read at construction and by update, flipped
     * by a long press, and passed only to the image tile binder.
     */
    protected boolean isShowSource = true;
    protected boolean isTopLevel = false;
    protected boolean isTransfer = false;
    protected boolean isShoebox = false;
    private boolean isShowPartition = false;
    protected boolean showListView = false;
    protected boolean isDocumentList = false;
    public BindAnimationListener bindListener;
    private String sortBy = SORT_BY_AZ;
    /**
     * Starts true and is cleared by getItemViewType the first time a non-collection row is typed;
     * nothing in this class sets it back to true.
     */
    private boolean isShowAllFolder = true;

    /**
     * Count of selected images: a selected row with a positive item count adds that count, and any
     * other row adds one.
     */
    private long numberSelected = 0;
    public void setShowListView(boolean showListView) {
        this.showListView = showListView;
    }

    public boolean isDocumentList() {
        return isDocumentList;
    }

    public void setDocumentList(boolean documentList) {
        isDocumentList = documentList;
    }

    public boolean getShowListView(){
        return showListView;
    }

    public void setSortBy(String sortBy) {
        this.sortBy = sortBy;
    }

    public String getSortBy(){
        return this.sortBy;
    }

    public void setIsSelectAll(boolean isSelectAll) {
        this.isSelectAll = isSelectAll;
    }

    public boolean getIsSelectAll(){
        return this.isSelectAll;
    }

    public void setTopLevel(boolean isTopLevel) {
        this.isTopLevel = isTopLevel;
    }

    public boolean getIsShowAllFolder(){
        return this.isShowAllFolder;
    }

    public Subscription getItemRemove() {
        return this.itemRemove;
    }

    public void setIsTransfer(boolean isTransfer) {
        this.isTransfer = isTransfer;
    }

    public void setIsShoebox(boolean isShoebox) {
        this.isShoebox = isShoebox;
    }

    public void setShowPartition(boolean showPartition) {
        isShowPartition = showPartition;
    }

    public long getNumberSelected() {
        return numberSelected;
    }

    /**
     * Backing list for every position. setIndexItems copies into it rather than keeping the
     * caller's list, while getIndexItems returns this live list.
     */
    protected List<IndexItem> indexItems = new ArrayList<>();

    /**
     * Set only for shoebox adapters and exposed through getItemRemove so the owner can
     * unsubscribe.
     */
    private Subscription itemRemove;

    public List<IndexItem> getIndexItems() {
        return indexItems;
    }

    /**
     * Receiver of forwarded holder events; every forwarding method except shareImage skips the
     * call when it is null.
     */
    public ItemSelectionListener listner;

    public KeyViewAdapter(Context context) {
        this(context, -1, false);
    }

    /**
     * Enables stable ids before any data arrives, so getItemId must give each row a lasting key.
     * When isShoebox is true, it subscribes to KwiltView.itemToRemove and delivers each emitted
     * item to removeItem on the main thread; errors are only logged. The argument controls only
     * this subscription and does not set the isShoebox field, which setIsShoebox sets.
     */
    public KeyViewAdapter(Context context, int filterType, boolean isShoebox) {
        this.context = context;
        this.filterType = filterType;
        setHasStableIds(true);
        if (isShoebox) {
            this.itemRemove = KwiltView.itemToRemove
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::removeItem,
                            error -> Timber.e(error, "constructor():  Exception"));
        }
        isShowSource = Preferences.getInstance().getShowItemSource();
    }

    /**
     * A non-empty list replaces all rows and refreshes the whole view. An empty list is ignored
     * and the current rows stay, except in document-list mode, where it clears the adapter.
     */
    public void setIndexItems(List<IndexItem> items) {

        if(!items.isEmpty()) {
            indexItems.clear();
            indexItems.addAll(items);
            notifyDataSetChanged();
        }else if(isDocumentList){
            indexItems.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Removes the first element equal to item and refreshes every row; nothing happens when the
     * list is already empty.
     */
    public void removeItem(IndexItem item) {
        if (!indexItems.isEmpty()) {
            indexItems.remove(item);
            notifyDataSetChanged();
        }
    }

    @Override
    public String getSectionName(int position) {
        if (position >= 0) {
            IndexItem item = indexItems.get(position);

            if (item.isCollection()) {
                String title = item.getTitle();
                if (title == null) {
                    return "Unknown";
                } else {
                    return title;
                }
            } else {
                Date date = item.getRecentTime();
                if (date != null && date.getTime() != 0) {
                    CharSequence dateFormat = DateFormat.format("MMMM dd, yyyy ", date);
                    return dateFormat.toString();
                } else {
                    return "Unknown";
                }
            }
        }

        return "Unknown";
    }

    @Override
    public void onImageSelected(List<IndexItem> items, IndexItem item, int position, View view) {
        if (listner != null)
            listner.onImageSelected(indexItems, item, position, view);

    }

    @Override
    public void shareImage(IndexItem item) {
        listner.shareImage(item);
    }

    @Override
    public void onLongImageSelectedImage(IndexItem item) {
        isShowSource = !isShowSource;
        Preferences.getInstance().setShowItemSource(isShowSource);
        notifyDataSetChanged();
    }

    /**
     * Re-reads the show-source preference so a change made elsewhere shows up, then rebinds all
     * rows.
     */
    public void update(){
        isShowSource = Preferences.getInstance().getShowItemSource();
        notifyDataSetChanged();
    }

    @Override
    public void shareMessengerImage(IndexItem item) {
        if (listner != null)
            listner.shareMessengerImage(item);
    }

    @Override
    public void onGroupSelected(IndexItem item, View view) {
        if (listner != null)
            listner.onGroupSelected(item, view);
    }

    @Override
    public void onBannerSelected(int type, GeocodeLocation item) {
        if (listner != null)
            listner.onBannerSelected(type, item);
    }

    @Override
    public void onSelectOption(IndexItem item) {
        if (listner != null)
            listner.onSelectOption(item);
    }

    @Override
    public void onDeleteImage(IndexItem item) {

        int index = indexItems.indexOf(item);

        DataManager.removeImagePrinter(item);
        indexItems.remove(index);

        notifyItemRemoved(index);

        if (listner != null)
            listner.onFinishDelete();
    }

    @Override
    public void onCheck(IndexItem item) {

        if(item.isCheck()){
            if(item.getItemCount() > 0 ){
                numberSelected += item.getItemCount();
            }else{
                numberSelected++;
            }

            DataManager.addImagePrinter(item);
        }else {
            if(item.getItemCount() > 0 ){
                numberSelected -= item.getItemCount();
            }else{
                numberSelected--;
            }

            DataManager.removeImagePrinter(item);
        }

        if (listner != null)
            listner.onCheck(item);

    }

    public interface BindAnimationListener {
        boolean onHolderBound();
    }

    @Override
    public long getItemId(int position) {
        long id = indexItems.get(position).getId();
        return (id == 0) ? indexItems.get(position).getCollectionId() : id;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View view;

        switch (viewType) {
            case VIEW_TYPE_GROUP_TILE:
                view = LayoutInflater.from(context)
                        .inflate(R.layout.item_keyview, parent, false);
                holder = new KeyGroupTileViewHolder(view, context, filterType);
                break;

            case VIEW_TYPE_ITEM_TILE:
                if (isDocumentList) {
                    view = LayoutInflater.from(context)
                            .inflate(R.layout.item_image_list, parent, false);
                    holder = new KeyImageListTileViewHolder(view);

                } else {

                    view = LayoutInflater.from(context)
                            .inflate(Preferences.getInstance().getShowListView() ? R.layout.item_image_list : R.layout.item_image, parent, false);
                    holder = Preferences.getInstance().getShowListView() ?
                            new KeyImageListTileViewHolder(view) : new KeyImageTileViewHolder(view);
                }

                break;

            case VIEW_TYPE_ITEM_PRINTER:
                view = LayoutInflater.from(context)
                        .inflate(R.layout.item_image_printer, parent, false);
                holder = new KeyImagePrinterViewHolder(view);
                break;
            case VIEW_TYPE_GROUP_TRANSFER:
                view = LayoutInflater.from(context)
                        .inflate(R.layout.item_group_transfer, parent, false);
                holder = new KeyGroupTransferViewHolder(view, context, filterType);
                break;
            case VIEW_TYPE_ITEM_TILE_TRANSFER:
                view = LayoutInflater.from(context)
                        .inflate(Preferences.getInstance().getShowListView() ? R.layout.item_image_list : R.layout.item_image_transfer, parent, false);
                holder = Preferences.getInstance().getShowListView()?
                        new KeyImageListTileViewHolder(view):new KeyImageTileTransferViewHolder(view);
                break;
            case VIEW_TYPE_GROUP_SHOEBOX:
                view = LayoutInflater.from(context)
                        .inflate(R.layout.image_group_shoebox, parent, false);
                holder = new KeyGroupShoeboxTileViewHolder(view, context, filterType);
                break;
            case VIEW_TYPE_GROUP_PARTITION:
                view = LayoutInflater.from(context)
                        .inflate(R.layout.item_group_partition, parent, false);
                holder = new KeyGroupPartitionTileViewHolder(view, context, filterType);
                break;
            default:
                throw new IllegalArgumentException("Unknown View Type.");

        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof KeyGroupTileViewHolder) {
            onBindKeyGroupViewHolder((KeyGroupTileViewHolder) viewHolder, position);
        } else if (viewHolder instanceof KeyImageTileViewHolder) {
            onBindKeyImageViewHolder((KeyImageTileViewHolder) viewHolder, position);
        } else if (viewHolder instanceof KeyGroupTransferViewHolder) {
            onBindKeyGroupTransferViewHolder((KeyGroupTransferViewHolder) viewHolder, position);
        } else if (viewHolder instanceof KeyImageTileTransferViewHolder) {
            onBindKeyImageTransferViewHolder((KeyImageTileTransferViewHolder) viewHolder, position);
        } else if (viewHolder instanceof KeyGroupShoeboxTileViewHolder) {
            onBindKeyGroupShoeboxViewHolder((KeyGroupShoeboxTileViewHolder) viewHolder, position);
        }else if(viewHolder instanceof KeyImageListTileViewHolder){
            onBindKeyImageListViewHolder((KeyImageListTileViewHolder) viewHolder,position);
        }else if(viewHolder instanceof KeyGroupPartitionTileViewHolder){
            onBindKeyGroupPartitionHolder((KeyGroupPartitionTileViewHolder) viewHolder,position);
        } else {
            onBindKeyImagePrinterHolder((KeyImagePrinterViewHolder) viewHolder, position);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (holder instanceof KeyImageTileViewHolder) {
            try{
                Glide.with(((KeyImageTileViewHolder) holder).thumbnailView).clear(((KeyImageTileViewHolder) holder).thumbnailView);
            }catch (Exception ex){

            }
        }
        super.onViewRecycled(holder);
    }

    private void onBindKeyGroupViewHolder(KeyGroupTileViewHolder viewHolder, int position) {
        IndexItem indexItem = indexItems.get(position);
        viewHolder.init(indexItem, isTopLevel, this);
    }

    /**
     * Unlike the plain group tile, the shoebox group also receives isShowCheck, so it can show a
     * checkbox.
     */
    private void onBindKeyGroupShoeboxViewHolder(KeyGroupShoeboxTileViewHolder viewHolder, int position) {
        IndexItem indexItem = indexItems.get(position);
        viewHolder.init(indexItem, isTopLevel, this, isShowCheck);
    }

    /**
     * Rows without query parameters are reloaded by id through IndexItemUtil, and a null result
     * leaves the row unbound. The check mark is reset, then set again only if an item with the
     * same id is in DataManager's selected groups, so a recycled row never keeps a stale check.
     */
    private void onBindKeyGroupTransferViewHolder(KeyGroupTransferViewHolder viewHolder, int position) {
        IndexItem indexItem = indexItems.get(position);
        if (indexItem.getQueryParameters() == null) {
            indexItem = IndexItemUtil.getIndexItemById(indexItem.getId());
        }

        if (indexItem != null) {

            indexItem.setCheck(false);
            if (!DataManager.getIndexGroupSelected().isEmpty()) {
                for (IndexItem item : DataManager.getIndexGroupSelected()) {
                    if (item != null) {
                        if (indexItem.getId() == item.getId()) {
                            indexItem.setCheck(true);
                        }
                    }
                }
            }
            viewHolder.init(indexItem, isTopLevel, this, isShowCheck, isSelectAll);
        }
    }

    /**
     * Follows the same reload-and-restore pattern as the group transfer binder, but matches ids
     * against DataManager's printer image list and also passes isShowSource.
     */
    private void onBindKeyImageViewHolder(KeyImageTileViewHolder viewHolder, int position) {

        IndexItem indexItem = indexItems.get(position);

        if (indexItem.getQueryParameters() == null) {
            indexItem = IndexItemUtil.getIndexItemById(indexItem.getId());
        }

        if (indexItem != null) {

            indexItem.setCheck(false);
            if (!DataManager.getListImagePrinter().isEmpty()) {
                for (IndexItem item : DataManager.getListImagePrinter()) {
                    if (item != null) {
                        if (indexItem.getId() == item.getId()) {
                            indexItem.setCheck(true);
                        }
                    }
                }
            }
            viewHolder.init(indexItem, this, isShowCheck, isSelectAll,isShowSource);
        }
    }

    /**
     * Follows the same reload-and-restore pattern against the printer image list, without the
     * show-source flag.
     */
    private void onBindKeyImageTransferViewHolder(KeyImageTileTransferViewHolder viewHolder, int position) {
        IndexItem indexItem = indexItems.get(position);

        if (indexItem.getQueryParameters() == null) {
            indexItem = IndexItemUtil.getIndexItemById(indexItem.getId());
        }

        if (indexItem != null) {

            indexItem.setCheck(false);
            if (!DataManager.getListImagePrinter().isEmpty()) {
                for (IndexItem item : DataManager.getListImagePrinter()) {
                    if (item != null) {
                        if (indexItem.getId() == item.getId()) {
                            indexItem.setCheck(true);
                        }
                    }
                }
            }

            viewHolder.init(indexItem, this, isShowCheck, isSelectAll);

        }

    }

    /**
     * Used both for document lists and for item rows when the list-view preference is on; it
     * restores the check mark from the printer image list.
     */
    private void onBindKeyImageListViewHolder(KeyImageListTileViewHolder viewHolder, int position) {

        IndexItem indexItem = indexItems.get(position);

        if (indexItem.getQueryParameters() == null) {
            indexItem = IndexItemUtil.getIndexItemById(indexItem.getId());
        }

        if (indexItem != null) {
            indexItem.setCheck(false);
            if (!DataManager.getListImagePrinter().isEmpty()) {
                for (IndexItem item : DataManager.getListImagePrinter()) {
                    if (item != null) {
                        if (indexItem.getId() == item.getId()) {
                            indexItem.setCheck(true);
                        }
                    }
                }
            }
            viewHolder.init(indexItem, this, isShowCheck, isSelectAll);
        }
    }

    private void onBindKeyGroupPartitionHolder(KeyGroupPartitionTileViewHolder viewHolder, int position){
        IndexItem indexItem = indexItems.get(position);

        viewHolder.init(indexItem,this);
    }

    /**
     * Always reloads the item by id, even when it already has query parameters; a null result
     * leaves the row unbound.
     */
    private void onBindKeyImagePrinterHolder(KeyImagePrinterViewHolder viewHolder, int position) {
        IndexItem indexItem = indexItems.get(position);

        indexItem = IndexItemUtil.getIndexItemById(indexItem.getId());

        if (indexItem != null) {
            viewHolder.init(indexItem, this);
        }

    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder viewHolder) {
        super.onViewDetachedFromWindow(viewHolder);

        viewHolder.itemView.clearAnimation();
    }

    @Override
    public int getItemViewType(int position) {
        if (isPrinter) {
            return VIEW_TYPE_ITEM_PRINTER;
        }

        if (indexItems.get(position).isCollection()) {

            if (isTransfer) {
                return VIEW_TYPE_GROUP_TRANSFER;
            } else {
                if (isShoebox) {
                    return isShowPartition ? VIEW_TYPE_GROUP_PARTITION : VIEW_TYPE_GROUP_SHOEBOX;
                } else {
                    return VIEW_TYPE_GROUP_TILE;
                }
            }
        } else {
            // Side effect: records that the list holds at least one non-collection item.
            isShowAllFolder = false;
            if (isTransfer) {
                return VIEW_TYPE_ITEM_TILE_TRANSFER;
            } else {
                return VIEW_TYPE_ITEM_TILE;
            }
        }
    }

    @Override
    public int getItemCount() {
        return indexItems.size();
    }

    public void clearItems() {
        if (indexItems != null)
            indexItems.clear();
        notifyDataSetChanged();
    }

    public void setPrinter(boolean printer) {
        isPrinter = printer;
    }

    /**
     * Rebinds every row so each holder picks up the new checkbox visibility.
     */
    public void setShowCheck(boolean showCheck) {
        isShowCheck = showCheck;
        notifyDataSetChanged();
    }

    public boolean getIsShowCheck() {
        return isShowCheck;
    }

    /**
     * Rebuilds DataManager's selection from scratch. With selectItem true every row goes to
     * addAllItemsList; otherwise only non-collection rows are added to the printer list.
     * numberSelected is recomputed over all rows in either case, so one collection of 3 items plus
     * two images gives 5. itemChoiceMode is not read.
     */
    public void selectAllItem(int itemChoiceMode, boolean selectItem) {

        DataManager.clearGroupSelected();
        DataManager.clearListImage();

        if (selectItem) {
            DataManager.addAllItemsList(indexItems);
        } else {
            for (IndexItem item : indexItems) {
                if (!item.isCollection()) {
                    DataManager.addImagePrinter(item);
                }
            }
        }

        isSelectAll = true;

        numberSelected = 0;
        for (IndexItem item : indexItems) {
            if(item.getItemCount() > 0 ){
                numberSelected += item.getItemCount();
            }else{
                numberSelected++;
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Clears both DataManager selections and resets the counter to 0; itemChoiceMode is not read.
     */
    public void DeselectAllItem(int itemChoiceMode) {
        DataManager.clearGroupSelected();
        DataManager.clearListImage();

        isSelectAll = false;
        numberSelected = 0;
        notifyDataSetChanged();
    }

    @Override
    public void onFinishDelete() {

    }
}
