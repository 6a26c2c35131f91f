/*
 * Lists discovered shoeboxes and compatible routers in a RecyclerView, sized three items to a
 * page, and tracks which one is selected. addItem appends new finds and skips any whose IP address
 * is already listed. selectedIndex starts at the first item and is shared by the click handler,
 * the binding code and getSelectedItem. A tap on an added and configured shoebox shows an error
 * dialog. A tap on any other item reports its position to the listener, marks it selected and
 * rebinds every row so the icons follow the selection.
 */
package com.ixtevio.ui.main_menu.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtevio.kwiltkit.domain.ShoeboxDiscoveryItem;
import com.ixtevio.sample.R;

import java.util.ArrayList;

public class ShoeboxDiscoveryAdapter extends RecyclerView.Adapter<ShoeboxDiscoveryItemViewHolder> {
    /**
     * Stored by setSelectedIndex for a negative index; getSelectedItem then returns null.
     */
    public static final int UNSELECT_INDEX = -1;
    public static final int ITEMS_PER_PAGE = 3;
    private ArrayList<ShoeboxDiscoveryItem> mItems;
    private OnItemClickListener listener;
    private Context mContext;
    private RecyclerView mRecyclerView;
    /**
     * Starts at 0, so the first item shows as selected before any tap.
     */
    private int selectedIndex = 0;

    public ShoeboxDiscoveryAdapter(Context context, RecyclerView recyclerView){
        mContext = context;

        mItems = new ArrayList<>();
        // Only this constructor keeps the RecyclerView; with the other constructor,
        // onCreateViewHolder pads the parent view instead.
        mRecyclerView = recyclerView;
    }

    public ShoeboxDiscoveryAdapter(Context context, ArrayList<ShoeboxDiscoveryItem> items){
        mContext = context;

        // A null list becomes an empty one, so addItem and clear can use mItems directly.
        if(items == null){
            items = new ArrayList<>();
        }
        mItems = items;
    }

    public interface OnItemClickListener {
         void onClick(View view, int position);
    }

    public void setOnItemClickListener(final OnItemClickListener listener) {
        this.listener = listener;
    }

    public ArrayList<ShoeboxDiscoveryItem> getItems(){
        return mItems;
    }

    public void setItems(ArrayList<ShoeboxDiscoveryItem> items){
        mItems = items;
        notifyDataSetChanged();
    }

    public void addItem(ShoeboxDiscoveryItem item){
        for(ShoeboxDiscoveryItem itm : mItems){
            // Duplicates are detected by IP address alone; a repeat find is dropped without
            // updating the stored item.
            if(itm.getIpAddress().equals(item.getIpAddress())){
                return;
            }
        }

        int index = mItems.size();
        mItems.add(index, item);
        notifyItemInserted(index);
    }

    public ShoeboxDiscoveryItem getItem(int index){
        ShoeboxDiscoveryItem item = null;
        // An out-of-range index returns null instead of throwing.
        try{
            item = mItems.get(index);
        }
        catch (Exception e){}
        return item;
    }

    public ShoeboxDiscoveryItem getSelectedItem(){
        ShoeboxDiscoveryItem item = null;
        try{
            // Null when nothing is selected, because UNSELECT_INDEX is out of range, or when the
            // list has shrunk below the selection.
            item = mItems.get(selectedIndex);
        }
        catch (Exception e){}
        return item;
    }

    public ShoeboxDiscoveryItem setSelectedIndex(int index){
        ShoeboxDiscoveryItem item = null;

        // Only the upper bound is checked; any negative index clears the selection and returns
        // null. No notify is sent, so rows keep their look until they are rebound.
        if(index >= mItems.size()){
            throw new IndexOutOfBoundsException();
        }

        if(index < 0){
            selectedIndex = UNSELECT_INDEX;
        }
        else{
            selectedIndex = index;
            item = mItems.get(selectedIndex);
        }
        return item;
    }

    public void clear(){
        mItems.clear();
        notifyDataSetChanged();
    }

    @Override
    public ShoeboxDiscoveryItemViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.item_shoebox_discovery, parent, false);

        // Left padding centres the row when there are fewer than three items, e.g. a 900-pixel
        // parent with 2 items gives 300-pixel pages and (900 - 600) / 2 = 150 pixels. With three
        // or more it is only half the rounding remainder. It uses the item count at the moment
        // each holder is created.
        int totalItems = mItems.size() < ITEMS_PER_PAGE ? mItems.size() : ITEMS_PER_PAGE;
        int pageWidth = parent.getWidth() / ITEMS_PER_PAGE;
        (mRecyclerView != null ? mRecyclerView : parent).setPadding((parent.getWidth() - totalItems * pageWidth) / 2, 0, 0, 0);

        // make the item width by the page size
        ViewGroup.LayoutParams p = view.getLayoutParams();
        // Each item takes a third of the parent width, the same as pageWidth above.
        int width = parent.getWidth() / ITEMS_PER_PAGE;
        p.width = width;
        view.setLayoutParams(p);

        return new ShoeboxDiscoveryItemViewHolder(view);
    }

	@Override
	public void onBindViewHolder(ShoeboxDiscoveryItemViewHolder holder, int position) {
        final ShoeboxDiscoveryItem item = mItems.get(position);
        // Holders are not recycled, so the typeface and colour changes below never carry over to
        // another item.
        holder.setIsRecyclable(false);

        holder.itemView.setOnClickListener(v -> {
            // An added and configured shoebox cannot be picked; the dialog explains this and the
            // selection stays as it was.
            if("SHOEBOX".equals(item.getType()) && item.isAdded() && item.isConfigured()) {
                new AlertDialog.Builder(mContext)
                        .setTitle(mContext.getString(R.string.error))
                        .setMessage(R.string.cannot_select_the_existing_shoebox)
                        .setPositiveButton(R.string.done, null)
                        .show();
            }
            else if(listener != null){
                listener.onClick(v, holder.getAdapterPosition());
                // The selection changes only when a listener is set; position is the one captured
                // at bind time, and notifyDataSetChanged rebinds all rows so the old and new
                // selections redraw.
                selectedIndex = position;
                notifyDataSetChanged();
            }
        });

        // Rows are styled by the item's type string; any type other than COMPATIBLEROUTER is drawn
        // as a shoebox.
        switch (item.getType()){
            case "COMPATIBLEROUTER":
                if(position == selectedIndex){
                    holder.icon.setImageResource(R.drawable.router_on);
                }
                else {
                    holder.icon.setImageResource(R.drawable.router_off);
                }
                break;
            default:
                // Existing shoeboxes are greyed with a check mark whether or not they are
                // selected.
                if(item.isAdded() && item.isConfigured()) {
                    holder.icon.setImageResource(R.drawable.shoebox_disabled);
                    holder.checkIcon.setImageResource(R.drawable.func_checkmark_grey);
                    holder.name.setTypeface(holder.name.getTypeface(), Typeface.ITALIC);
                    holder.name.setTextColor(Color.parseColor("#818181"));
                }
                else {
                    // Unselected shoeboxes get the plain icon, a grey plus and an italic name; the
                    // selected one gets the highlighted icon, a green plus and bold italic.
                    if(position != selectedIndex || (item.isAdded() && item.isConfigured())) {
                        holder.icon.setImageResource(R.drawable.ic_icon_shoebox);
                        holder.checkIcon.setImageResource(R.drawable.func_plus_grey);
                        holder.name.setTypeface(holder.name.getTypeface(), Typeface.ITALIC);
                    }
                    else{
                        holder.icon.setImageResource(R.drawable.ic_icon_shoebox_on);
                        holder.checkIcon.setImageResource(R.drawable.func_plus_green);
                        holder.name.setTypeface(holder.name.getTypeface(), Typeface.BOLD_ITALIC);
                    }
                }
                break;
        }
        holder.name.setText(item.getTitle());
	}

    @Override
	public int getItemCount() {
        // Guards against a null list, which setItems can store.
        if(mItems == null) {
            return 0;
        }
        return mItems.size();
	}
}
