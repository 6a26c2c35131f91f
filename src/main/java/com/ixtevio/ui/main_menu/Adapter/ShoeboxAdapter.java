/*
 * Shows a RecyclerView list that mixes shoebox rows with indented non-shoebox rows, built from
 * ShoeboxData items. addItem can place an item straight after a given earlier one.
 * onBindViewHolder labels each non-shoebox row with its size rounded up to a power-of-two gigabyte
 * count and draws a coloured usage bar, whose width is set once layout has run. Row clicks go to a
 * single OnItemClickListener together with the row's current adapter position.
 */
package com.ixtevio.ui.main_menu.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.RecyclerView;

import com.ixtevio.kwiltkit.domain.ShoeboxData;
import com.ixtevio.sample.R;

import java.util.ArrayList;

public class ShoeboxAdapter extends RecyclerView.Adapter<ShoeboxItemViewHolder> {
    private ArrayList<ShoeboxData> mItems;
    private OnItemClickListener listener;
    private Context mContext;

    public ShoeboxAdapter(Context context){
        mContext = context;

        mItems = new ArrayList<>();
    }

    public ShoeboxAdapter(Context context, ArrayList<ShoeboxData> items){
        mContext = context;

        // The given list is stored as is, not copied, and changes made to it elsewhere are not
        // announced to the RecyclerView.
        mItems = items;
    }

    public interface OnItemClickListener {
         void onClick(View view, int position);
    }

    public void setOnItemClickListener(final OnItemClickListener listener) {
        this.listener = listener;
    }

    public ArrayList<ShoeboxData> getItems(){
        return mItems;
    }

    public void addItem(ShoeboxData data, ShoeboxData prevData){
        // Appends when prevData is null; otherwise inserts right after prevData, e.g. with [A, B,
        // C] and prevData B the new item goes to index 2. If prevData is not in the list, indexOf
        // gives -1 and the item lands at index 0.
        int index = mItems.size();
        if(prevData != null) {
            index = mItems.indexOf(prevData) + 1;
        }
        mItems.add(index, data);
        notifyItemInserted(index);
    }

    public void clear(){
        mItems.clear();
        notifyDataSetChanged();
    }

    @Override
    public ShoeboxItemViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.item_shoebox, parent, false);
        return new ShoeboxItemViewHolder(view);
    }

	@Override
	public void onBindViewHolder(ShoeboxItemViewHolder holder, int position) {
        final ShoeboxData item = mItems.get(position);
        // Holders are never recycled, so the click listener, layout listener and visibility
        // settings made here stay tied to this one item.
        holder.setIsRecyclable(false);

        holder.itemView.setOnClickListener(v -> {
            if(listener != null){
                // getAdapterPosition gives the row's current position, which can differ from the
                // bound position after later inserts.
                listener.onClick(v, holder.getAdapterPosition());
            }
        });

        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams)holder.itemView.getLayoutParams();
        if(item.getItemType() == ShoeboxData.ItemType.Shoebox){
            lp.setMarginStart(0);
        }
        else{
            // Non-shoebox rows are indented by 40 raw pixels, not dp.
            lp.setMarginStart(40);
        }
        holder.itemView.setLayoutParams(lp);

        holder.name.setText(item.getName());

        if(item.getItemType() == ShoeboxData.ItemType.Shoebox) {
            holder.icon.setImageResource(R.drawable.ic_icon_shoebox_on);
            holder.type.setVisibility(View.GONE);
            holder.offline.setVisibility(View.GONE);
            holder.capacity.setVisibility(View.GONE);
        }
        else{
            // Size label, e.g. 300,000,000,000 bytes is about 279.4 GiB, which rounds up to "512
            // GB"; when a type is present it reads "<type> - 512 GB".
            String sTotalVolumes = getRoundedVolume(item.getTotalVolumes());
            if(item.getType() != null) {
                sTotalVolumes = item.getType() + " - " + sTotalVolumes;
            }
            holder.type.setText(sTotalVolumes);
            holder.icon.setImageResource(R.drawable.ic_partion_on);
            holder.offline.setVisibility(View.GONE);
            holder.capacity.setVisibility(View.VISIBLE);

            // Fraction of the volume in use, e.g. 25 of 100 gives 0.25: below 0.5 is green, below
            // 0.75 yellow, and anything higher orange.
            float usagePercent = (float)item.getUsageVolumes() / item.getTotalVolumes();
            if(usagePercent < 0.5f){
                holder.usageVolumes.setBackgroundResource(R.drawable.drive_volume_green_background);
            }
            else if(usagePercent < 0.75f){
                holder.usageVolumes.setBackgroundResource(R.drawable.drive_volume_yellow_background);
            }
            else{
                holder.usageVolumes.setBackgroundResource(R.drawable.drive_volume_orange_background);
            }
            // The bar's parent has no width until layout runs, so the width is set in a layout
            // listener, e.g. a 400-pixel parent at 0.25 gives a 100-pixel bar.
            holder.usageVolumes.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed first so the listener runs once, and the width change it makes does
                    // not set it off again.
                    holder.usageVolumes.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    ViewGroup parent = (ViewGroup)holder.usageVolumes.getParent();
                    int usageWidth = (int)(parent.getWidth() * usagePercent);
                    ViewGroup.LayoutParams lp = holder.usageVolumes.getLayoutParams();
                    lp.width = usageWidth;
                    holder.usageVolumes.setLayoutParams(lp);
                }
            });
            // The percentage is truncated, so 0.259 shows "25 %".
            holder.usagePercent.setText(String.valueOf((int)(usagePercent * 100)) + " %");
        }

        // Drive rows carry no dividers; other rows always get a bottom divider, and a top one only
        // when the row above is a drive, which closes off the run of drives.
        if(item.getItemType() == ShoeboxData.ItemType.Drive){
            holder.topDivider.setVisibility(View.GONE);
            holder.bottomDivider.setVisibility(View.GONE);
        }
        else{
            holder.bottomDivider.setVisibility(View.VISIBLE);
            if(position > 0 && mItems.get(position-1).getItemType() == ShoeboxData.ItemType.Drive){
                holder.topDivider.setVisibility(View.VISIBLE);
            }
            else{
                holder.topDivider.setVisibility(View.GONE);
            }
        }
	}

    private String getRoundedVolume(long volume){
        int rounded = getRoundedGigabyte(volume);
        if(rounded >= 1024){
            // Integer division, exact because rounded is always a power of two at or above 1024,
            // e.g. 2048 gives "2 TB".
            return rounded / 1024 + " TB";
        }
        return rounded + " GB";
    }

    @Override
	public int getItemCount() {
        // Guards against a null list, which the second constructor can store.
        if(mItems == null) {
            return 0;
        }
        return mItems.size();
	}

	/**
	 * Returns the smallest power of two, at least 1, that is not below the size in GiB, e.g.
	 * 1.5e12 bytes is about 1397 GiB and becomes 2048; 0 bytes gives 1, and exactly 256 GiB stays
	 * 256.
	 */
	private int getRoundedGigabyte(long bytes){
	    float realGB = (float)bytes / (float)(1024L * 1024L * 1024L);
	    int first = 1;
	    while (realGB > first){
	        first *= 2;
        }

	    return first;
    }
}
