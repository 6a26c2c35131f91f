/*
 * Shows each USB drive partition as a row with a label, a capacity rounded up to a power of two,
 * and a used-space bar coloured by fullness. Items are device and partition pairs. The selection
 * flag is stored on the Partition objects themselves. setSelectedItem marks one partition and
 * clears the rest, getView shows the "on" icon for the flagged one, and getSelectedDrive returns
 * the first flagged pair or null.
 */
package com.ixtevio.ui.main_menu.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.ixtevio.kwiltkit.domain.ShoeboxUSBDevice;
import com.ixtevio.sample.R;

import java.util.List;

public class PartitionAdapter extends ArrayAdapter<Pair<ShoeboxUSBDevice, ShoeboxUSBDevice.Partition>> {
    LayoutInflater inflater;
    private List<Pair<ShoeboxUSBDevice, ShoeboxUSBDevice.Partition>> partitions;
    private Context context;

    public PartitionAdapter(Context context, int textViewResourceId, List<Pair<ShoeboxUSBDevice, ShoeboxUSBDevice.Partition>> partitions) {
        super(context, textViewResourceId, partitions);
        this.context = context;
        this.partitions = partitions;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Count and items come straight from the stored list, the same one passed to the
        // superclass.
        return partitions.size();
    }

    @Override
    public Pair<ShoeboxUSBDevice, ShoeboxUSBDevice.Partition> getItem(int position) {
        return partitions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Label fallback order: file system label, partition label, then vendor, then product,
     * skipping null or empty values.
     */
    private String getPartitionLabel(Pair<ShoeboxUSBDevice, ShoeboxUSBDevice.Partition> pair) {
        if (pair.second.getFileSystemLabel() != null && pair.second.getFileSystemLabel().length() > 0) {
            return pair.second.getFileSystemLabel();
        } else if (pair.second.getParitionLabel() != null && pair.second.getParitionLabel().length() > 0) {
            return pair.second.getParitionLabel();
        } else if (pair.first.getVendor() != null && pair.first.getVendor().length() > 0) {
            return pair.first.getVendor();
        } else if (pair.first.getProduct() != null && pair.first.getProduct().length() > 0) {
            return pair.first.getProduct();
        } else {
            // When all four are null or empty, this returns the file-system label again, which at
            // this point is itself null or empty.
            return pair.second.getFileSystemLabel();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.listview_drive_item, null);
        }

        Pair<ShoeboxUSBDevice, ShoeboxUSBDevice.Partition> usbDevice = partitions.get(position);

        final TextView titleText = (TextView) convertView.findViewById(R.id.textview_name);
        final TextView subtitleText = (TextView) convertView.findViewById(R.id.textview_subname);
        final ImageView imageView = (ImageView) convertView.findViewById(R.id.image_drive);
        // The icon reflects the partition's own selected flag, so it follows setSelectedItem after
        // the list redraws.
        imageView.setImageResource(usbDevice.second.isSelected() ? R.drawable.shoebox_on : R.drawable.shoebox);

        RoundCornerProgressBar progress1 = (RoundCornerProgressBar) convertView.findViewById(R.id.progress_1);
        // The title is cleared and hidden; the label and capacity are shown in the subtitle
        // instead.
        titleText.setText("");
        titleText.setVisibility(View.GONE);

        // For example, a label "BACKUP" with a 500 GB total gives "BACKUP 512 GB".
        subtitleText.setText(getPartitionLabel(usbDevice) + " " + getRoundedVolume(usbDevice.second.getBytesTotal()));
        // Used percent, truncated toward zero: a total of 1000 bytes with 250 free gives 750/1000
        // = 0.75, which becomes 75. If total and free are both zero, the quotient is NaN and casts
        // to 0.
        int ps1 = (int) (100 * ((float) (usbDevice.second.getBytesTotal() - usbDevice.second.getBytesFree()) / usbDevice.second.getBytesTotal()));
        // Three bar colours: below 50, from 50 to 89, and 90 or more.
        if (ps1 < 50) {
            progress1.setProgressColor(Color.parseColor("#40FF00"));
        } else if (ps1 < 90) {
            progress1.setProgressColor(Color.parseColor("#FE9A2E"));
        } else {
            progress1.setProgressColor(Color.parseColor("#ED3B27"));
        }
        progress1.setProgress(ps1);

        TextView percentText = (TextView) convertView.findViewById(R.id.used_percent);
        percentText.setText(ps1 + "%");

        return convertView;
    }

    public void setSelectedItem(int pos) {
        // After this call only position pos is flagged; a pos outside the list clears every flag.
        for (int i = 0; i < partitions.size(); ++i) {
            if (i == pos) {
                partitions.get(i).second.setSelected(true);
            } else {
                partitions.get(i).second.setSelected(false);
            }
        }
        this.notifyDataSetChanged();
    }

    public Pair<ShoeboxUSBDevice, ShoeboxUSBDevice.Partition> getSelectedDrive() {
        for (Pair<ShoeboxUSBDevice, ShoeboxUSBDevice.Partition> item: partitions) {
            // Returns the first flagged pair; if none is flagged, the result is null.
            if (item.second.isSelected()) {
                return item;
            }
        }
        return null;
    }

    private String getRoundedVolume(long num) {
        int volume = getRoundedGigabyte(num);
        // Sizes of 1024 GB or more switch to TB by integer division; since the size is a power of
        // two, 2048 shows "2 TB".
        if (volume >= 1024)
            return volume/1024 + " TB";
        else
            return volume + " GB";
    }

    // Rounds the size up to the next power of two in gigabytes
    private int getRoundedGigabyte(long bytes) {
        // Bytes divided by 2^30 give binary gigabytes as a float.
        float gb = ((float)bytes)/1073741824;
        int m = 1;
        // Doubles from 1 until reaching at least gb: 500,000,000,000 bytes is about 465.66, which
        // stops at 512. An exact 256 stays 256, and zero bytes gives 1.
        while (gb > m) { m *= 2; }
        return m;
    }
}
