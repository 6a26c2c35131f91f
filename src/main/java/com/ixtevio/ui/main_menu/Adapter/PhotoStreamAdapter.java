/*
 * Backs a RecyclerView of photo stream rows, such as headers, shoebox devices and media sources,
 * kept in one list of PhotoStreamResourceProvider. Each item's layout resource id doubles as its
 * view type, so onCreateViewHolder and onBindViewHolder choose the holder class and the init call
 * from that id. Callers replace, append to, insert into or clear the list through the public
 * methods, each followed by the matching RecyclerView notify call. Settings clicks on media-source
 * rows are forwarded to whichever DeviceSettingsClickListener is set at click time.
 */
package com.ixtevio.ui.main_menu.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ixtevio.kwiltkit.domain.PhotoStreamItem;
import com.ixtevio.kwiltkit.domain.PhotoStreamResourceProvider;
import com.ixtevio.kwiltkit.domain.ShoeboxData;
import com.ixtevio.kwiltkit.mediasources.MediaSource;
import com.ixtevio.sample.R;

import java.util.ArrayList;
import java.util.List;

import rx.subjects.BehaviorSubject;

public class PhotoStreamAdapter extends RecyclerView.Adapter<BasePhotoStreamItemViewHolder> {
    private ArrayList<PhotoStreamResourceProvider> groups = new ArrayList<>();
    /**
     * As a BehaviorSubject it replays its latest ShoeboxData to each new subscriber.
     */
    public BehaviorSubject<ShoeboxData> eject = BehaviorSubject.create();
    public interface DeviceSettingsClickListener {
        void onDeviceSettingsClick(MediaSource mediaSource);
    }
    View.OnClickListener mClickListener;
    DeviceSettingsClickListener deviceSettingsClickListener;

    public DeviceSettingsClickListener getDeviceSettingsClickListener() {
        return deviceSettingsClickListener;
    }

    public void setDeviceSettingsClickListener(DeviceSettingsClickListener deviceSettingsClickListener) {
        this.deviceSettingsClickListener = deviceSettingsClickListener;
    }

    public void setClickListener(View.OnClickListener listener) {
        mClickListener = listener;
    }

    @Override
    public BasePhotoStreamItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is a layout resource id, as returned by getItemViewType, so it is inflated
        // directly.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        BasePhotoStreamItemViewHolder result;
        switch (viewType) {
            case R.layout.item_shoebox:
                result = new ShoeboxItemViewHolder(view);
                break;
            case R.layout.media_source_group_text_cell:
                result = new PhotoStreamHeaderItemViewHolder(view);
                break;
            case R.layout.media_source_switch_cell:
                result = new PhotoStreamItemViewHolder(view);
                break;
            default:
                // Any unrecognised layout id falls back to the media-source holder.
                result = new PhotoStreamItemViewHolder(view);
        }
        return result;
    }

    @Override
    public void onBindViewHolder(BasePhotoStreamItemViewHolder holder, int position) {
        // Binding has no default case, so an item whose layout id is not one of these three gets a
        // holder but is never initialised.
        switch (holder.getItemViewType()) {
            case R.layout.item_shoebox:
                ((ShoeboxItemViewHolder)holder).init(groups.get(position), this);
                break;
            case R.layout.media_source_group_text_cell:
                ((PhotoStreamHeaderItemViewHolder)holder).init(groups.get(position));
                break;
            case R.layout.media_source_switch_cell:
                PhotoStreamItemViewHolder itemViewHolder = (PhotoStreamItemViewHolder)holder;
                itemViewHolder.init(groups.get(position));
                // The lambda reads the field when clicked, so a listener set after binding still
                // receives clicks.
                itemViewHolder.setDeviceSettingsClickListener((MediaSource mediaSource) -> {
                    if (deviceSettingsClickListener != null)
                        deviceSettingsClickListener.onDeviceSettingsClick(mediaSource);
                });
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        return groups.get(position).getLayoutResource();
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    public void resetMediaSources() {
        // The old size is saved before clearing, because the removal notice needs the count of
        // rows removed.
        final int oldSize = groups.size();
        groups.clear();
        notifyItemRangeRemoved(0, oldSize);
    }

    public void updateMediaSources(ArrayList<PhotoStreamResourceProvider> photostreams) {
        // Keeps the caller's list itself, not a copy; getGroups returns this same object.
        groups = photostreams;
        notifyDataSetChanged();
    }

    public void addKwiltStreamer(PhotoStreamResourceProvider streamer) {
        groups.add(streamer);
        notifyItemInserted(groups.size() - 1);
    }

    public void addKwiltStreamer(PhotoStreamResourceProvider streamer, PhotoStreamResourceProvider thisKwiltItem) {
        if (thisKwiltItem != null) {
            // If thisKwiltItem is not in the list, indexOf gives -1, so the streamer is inserted
            // at the top.
            int insertIndex = groups.indexOf(thisKwiltItem) + 1;
            groups.add(insertIndex, streamer);
            notifyItemInserted(insertIndex);
        }
    }

    public List<PhotoStreamResourceProvider> getGroups() {
        return groups;
    }

    public void displayUndoLayout(int position) {
        ((PhotoStreamItem)groups.get(position)).setFlaggedForRemoval(true);
        notifyItemChanged(position);
    }
}
