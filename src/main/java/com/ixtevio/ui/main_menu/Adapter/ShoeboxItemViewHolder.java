/*
 * Binds one row of a list of shoeboxes and the items under them: init casts the given resource to
 * ShoeboxData and sets indent, icon, label, capacity bar, eject action and dividers from it.
 * Non-shoebox rows get a size label made by rounding their byte count up to a power-of-two
 * gigabyte figure, and a usage bar coloured by the used fraction and sized after layout. Eject
 * clicks are passed to the adapter's eject emitter with onNext. Rows report themselves as not
 * swipeable.
 */
package com.ixtevio.ui.main_menu.Adapter;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixtevio.kwiltkit.domain.PhotoStreamResourceProvider;
import com.ixtevio.kwiltkit.domain.ShoeboxData;
import com.ixtevio.sample.R;

public class ShoeboxItemViewHolder extends BasePhotoStreamItemViewHolder {

    public ImageView icon;
    public TextView name;
    public TextView type;
    public TextView offline;
    public LinearLayout capacity;
    public View usageVolumes;
    public TextView usagePercent;
    public View topDivider;
    public View bottomDivider;

    private ImageView eject;

    public ShoeboxItemViewHolder(View itemView) {
        super(itemView);
        icon = itemView.findViewById(R.id.iv_icon);
        name = itemView.findViewById(R.id.txt_name);
        type = itemView.findViewById(R.id.txt_type);
        offline = itemView.findViewById(R.id.txt_offline);
        capacity = itemView.findViewById(R.id.ll_kwilt_capacity);
        usageVolumes = itemView.findViewById(R.id.v_usage_volumes);
        usagePercent = itemView.findViewById(R.id.txt_usage_percent);
        topDivider = itemView.findViewById(R.id.v_top_divider);
        bottomDivider = itemView.findViewById(R.id.v_bottom_divider);
        eject = itemView.findViewById(R.id.iv_eject);
    }

    /**
     * resource must be a ShoeboxData or the cast throws ClassCastException; margins, icons and
     * visibilities are set on every call because the holder may be reused for a different item.
     */
    public void init(PhotoStreamResourceProvider resource, PhotoStreamAdapter adapter) {
        ShoeboxData shoebox = (ShoeboxData) resource;
        // partitions are indented below their shoebox
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
        if (shoebox.getItemType() == ShoeboxData.ItemType.Shoebox) {
            layoutParams.setMarginStart(0);
        } else {
            // Non-shoebox rows are indented by 25 dp converted to pixels with the screen density,
            // so at density 3.0 the start margin is 75 px.
            int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, itemView.getContext().getResources().getDisplayMetrics());
            layoutParams.setMarginStart(dp);
        }
        itemView.setLayoutParams(layoutParams);
        name.setText(shoebox.getName());
        if (shoebox.getItemType() == ShoeboxData.ItemType.Shoebox) {
            icon.setImageResource(R.drawable.ic_icon_shoebox_on);
            type.setVisibility(View.GONE);
            offline.setVisibility(View.GONE);
            capacity.setVisibility(View.GONE);
        } else {
            String typeText;
            // The label is the type, then " - ", then the rounded size, or the size alone when
            // getType() is null.
            String rVolumes = getRoundedVolume(shoebox.getTotalVolumes());
            if (shoebox.getType() != null)
                typeText = shoebox.getType() + " - " + rVolumes;
            else
                typeText = rVolumes;
            type.setText(typeText);
            type.setVisibility(View.VISIBLE);
            icon.setImageResource(R.drawable.ic_partion_on);
            offline.setVisibility(View.GONE);
            capacity.setVisibility(View.VISIBLE);

            // Used fraction in float: 30 GB used of 120 GB gives 0.25. A total of zero yields NaN
            // or Infinity rather than an exception, and NaN fails both comparisons below, so it
            // lands on orange.
            float percent = (float) shoebox.getUsageVolumes() / shoebox.getTotalVolumes();
            // Below 0.5 is green, 0.5 up to 0.75 is yellow, 0.75 and above is orange; 0.25 falls
            // in green.
            if (percent < 0.5) {
                usageVolumes.setBackgroundResource(R.drawable.drive_volume_green_background);
            } else if (percent < 0.75) {
                usageVolumes.setBackgroundResource(R.drawable.drive_volume_yellow_background);
            } else {
                usageVolumes.setBackgroundResource(R.drawable.drive_volume_orange_background);
            }
            // size the usage bar once the parent width is known
            usageVolumes.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removing the listener first makes it run once, on the next layout pass after
                    // init, since the parent's width is 0 until it has been measured; each init
                    // call adds a new listener.
                    usageVolumes.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    ViewGroup parent = (ViewGroup) usageVolumes.getParent();
                    int parentWidth = parent.getWidth();
                    // Width is the parent's width times the fraction, truncated: a 400 px parent
                    // at 0.25 gives a 100 px bar.
                    int progress = (int) (parentWidth * percent);
                    ViewGroup.LayoutParams params = usageVolumes.getLayoutParams();
                    params.width = progress;
                    usageVolumes.setLayoutParams(params);
                }
            });
            // Shown as a truncated whole percent, so 0.257 reads "25 %".
            usagePercent.setText(String.valueOf((int) (percent * 100)) + " %");
        }

        // Only items with an upload directory get an eject action; clearing the listener otherwise
        // stops a reused holder from ejecting the item it showed before.
        if (shoebox.getUploadDir() != null) {
            eject.setOnClickListener(view -> {
                adapter.eject.onNext(shoebox);
            });
        } else {
            eject.setOnClickListener(null);
        }

        // Drive rows show neither divider; all others show the bottom one.
        if (shoebox.getItemType() == ShoeboxData.ItemType.Drive) {
            topDivider.setVisibility(View.GONE);
            bottomDivider.setVisibility(View.GONE);
        } else {
            bottomDivider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Switches to terabytes at 1024 rounded gigabytes: 300 GB of bytes rounds to 512 and reads
     * "512 GB", while 1500 GB rounds to 2048 and reads "2 TB".
     */
    private String getRoundedVolume(long totalBytes) {
        String rVolumes = "";
        int rounded = getRoundedGigabyte(totalBytes);
        if (rounded >= 1024)
            rVolumes = (rounded/1024) + " TB";
        else
            rVolumes = rounded + " GB";
        return rVolumes;
    }

    // rounds up to the next power of two in gigabytes
    private int getRoundedGigabyte(long totalBytes) {
        // Gigabytes are binary, 1024^3 bytes; that product, 1073741824, still fits in an int.
        float volumes = (float) totalBytes / (1024*1024*1024);
        int rounded = 1;
        // Doubles from 1 until it reaches or passes the size, so an exact 64 stays 64 and anything
        // up to 1 GB, including 0, gives 1.
        while (volumes > rounded) {
            rounded *= 2;
        }
        return rounded;
    }

    @Override
    public boolean isSwipeAble() {
        return false;
    }
}
