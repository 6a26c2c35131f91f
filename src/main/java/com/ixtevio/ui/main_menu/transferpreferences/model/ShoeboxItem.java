/*
 * Extends PhotoStreamItem with a partition list and a style that picks one of two row layouts.
 * getLayoutResource returns the hint layout only when style equals STYLE_WITH_HINT. Any other
 * value, including the default 0, gives the plain layout. getCopyWithOnePartition builds a new
 * item that carries this item's source details but holds only one partition.
 */
package com.ixtevio.ui.main_menu.transferpreferences.model;

import com.ixtevio.kwiltkit.domain.PhotoStreamItem;
import com.ixtevio.kwiltkit.mediasources.MediaSource;
import com.ixtevio.kwiltkit.mediasources.MediaSourceProduct;
import com.ixtevio.sample.R;

import java.util.ArrayList;
import java.util.List;

public class ShoeboxItem extends PhotoStreamItem {
	
	/**
	 * Starts as an empty list. setPartitions stores the caller's list itself rather than a copy,
	 * and getPartitions returns the live list.
	 */
	private List<PartitionItem> partitions = new ArrayList<PartitionItem>();
	private int style = 0;
	public static final int STYLE_WITH_HINT = 1;

    public ShoeboxItem(){

        super(null,null,0,null,null );
    }

    public ShoeboxItem(String title, String subTitle,
                       int items, MediaSourceProduct msProduct, MediaSource mediaSource) {
        super(title, subTitle, items, msProduct, mediaSource);
    }

    public ShoeboxItem(String title, String subTitle,
                       int items, MediaSourceProduct msProduct, MediaSource mediaSource,String ip) {
        super(title, subTitle, items, msProduct, mediaSource,ip);
    }

    public void setStyle(int s){
		style=s;
	}

	public List<PartitionItem> getPartitions() {
		return partitions;
	}

	public void setPartitions(List<PartitionItem> partitions) {
		this.partitions = partitions;
	}

	@Override
	public int getLayoutResource() {
		if(style==STYLE_WITH_HINT){
		    return R.layout.shoebox_hint_item;
        }
            return R.layout.shoebox_item;
	}
	
	public ShoeboxItem getCopyWithOnePartition(PartitionItem partitionItem ) {
		// The copy gets an item count of 0 and keeps the default style. For example, copying a
		// style 1 item yields a style 0 item that uses the plain layout.
		ShoeboxItem si = new ShoeboxItem(this.getTitle(),this.getSubtitle(), 0, this.getMediaSourceProduct(), this.getMediaSource(), this.getIpAddress());
		si.partitions.clear();
		si.partitions.add(partitionItem);
		return si;
	}

	@Override
	public String toString() {
		return "PartitionItem{" +
				"partitions=" + partitions +
				'}';
	}
}
