/*
 * Fills a RecyclerView with partitions, folders and files, showing each row's name, a type label
 * and an icon. Image and video rows get a thumbnail fetched through Glide from a URL built from
 * the current shoebox's session. If that load fails, the adapter downloads the file on a
 * background thread, converts it from TIFF to JPG in the thumbnail cache directory and then shows
 * the JPG. boundUrls ties each ImageView to the URL it last received, so a late conversion result
 * is dropped once the view has been rebound. Selection mode shows checkboxes that write each
 * item's selected flag, and getSelectedItems collects the flagged items. setItems must supply the
 * current shoebox before any image or video row is bound, because the thumbnail URL reads its
 * session.
 */
package com.ixtevio.ui.main_menu.sdcard;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.ixtevio.kwiltkit.Helper.Hex;
import com.ixtevio.kwiltkit.Helper.IndexItemSignature;
import com.ixtevio.kwiltkit.Helper.KwiltGlideUrl;
import com.ixtevio.kwiltkit.Helper.ThumbnailManager;
import com.ixtevio.kwiltkit.domain.RetrofitHelper;
import com.ixtevio.kwiltkit.domain.ShoeboxExplorerService;
import com.ixtevio.kwiltkit.domain.ShoeboxFileData;
import com.ixtevio.kwiltkit.kwiltserver.providers.StorageProviderSession;
import com.ixtevio.kwiltkit.views.ShareOperation;
import com.ixtevio.sample.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.WeakHashMap;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.beyka.tiffbitmapfactory.IProgressListener;
import org.beyka.tiffbitmapfactory.TiffConverter;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SdCardAdapter extends RecyclerView.Adapter<SdCardAdapter.SdCardItemViewHolder> {

    private ArrayList<ShoeboxFileData> mItems = new ArrayList<>();
    ArrayList<Integer> mIntegers = new ArrayList<>();
    /**
     * Supplies the scheme, host, port and refresh token for thumbnail URLs. Only setItems sets it,
     * and only when the list passed in is non-null.
     */
    private ShoeboxFileData mCurrentShoebox;
    private Context context;
    private OnItemClickListener itemClickListener;

    /**
     * Keyed by the hashed item id computed in loadThumbnail; holds the last URL built for that id.
     */
    public HashMap<Long, String> thumbnailUrls = new HashMap<>();

    /**
     * Maps each thumbnail view to the url it was last bound to, so late tiff results for an
     * earlier item are not shown.
     */
    private final WeakHashMap<ImageView, String> boundUrls = new WeakHashMap<>();

    private boolean selectionEnabled = false;

    public SdCardAdapter(Context context) {
        this.context = context;
    }

    public SdCardAdapter(Context context, ArrayList<ShoeboxFileData> items) {
        this.context = context;
        this.mItems.addAll(items);
    }


    public class SdCardItemViewHolder extends RecyclerView.ViewHolder {

        public ImageView icon;
        public TextView name;
        public TextView type;
        public CheckBox cbSelected;

        public SdCardItemViewHolder(View v) {
            super(v);
            icon = (ImageView) v.findViewById(R.id.iv_icon);
            name = (TextView) v.findViewById(R.id.txt_name);
            type = (TextView) v.findViewById(R.id.txt_type);
            cbSelected = v.findViewById(R.id.cb_selected);
        }
    }

    public void clear(){
        mItems.clear();
        notifyDataSetChanged();
    }
    public void addItem(ShoeboxFileData item){
        mItems.add(item);
        // Notifies only the new last index, so existing rows are not rebound.
        notifyItemInserted(mItems.size()-1);
    }
    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
    public boolean isSelectionEnabled() {
        return selectionEnabled;
    }
    /**
     * Turning selection off first clears every item's flag, so getSelectedItems then returns an
     * empty list. The full refresh is needed because every row must show or hide its checkbox.
     */
    public void setSelectionEnabled(boolean selectionEnabled) {
        this.selectionEnabled = selectionEnabled;
        if (!selectionEnabled) {
            clearSelection();
        }
        notifyDataSetChanged();
    }
    private void clearSelection() {
        for (ShoeboxFileData item : mItems) {
            item.setSelected(false);
        }
    }
    public ArrayList<ShoeboxFileData> getItems() {
        return mItems;
    }
    /**
     * With a null list the adapter ends up empty and mCurrentShoebox keeps its previous value.
     */
    public void setItems(ArrayList<ShoeboxFileData> items, ShoeboxFileData item) {
        if (mIntegers != null) {
            mIntegers.clear();
        }
        mItems.clear();
        if (items != null) {
            mItems.addAll(items);
            this.mCurrentShoebox = item;
        }
        notifyDataSetChanged();
    }
    /**
     * Reads the flags that the row checkboxes write while selection mode is on.
     */
    public List<ShoeboxFileData> getSelectedItems() {
        List<ShoeboxFileData> selectedItems = new ArrayList<>();
        for (ShoeboxFileData item : mItems) {
            if (item.isSelected()) {
                selectedItems.add(item);
            }
        }
        return selectedItems;
    }

    @Override
    public SdCardItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_sdcard_explorer, parent, false);
        return new SdCardItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(SdCardItemViewHolder holder, int position) {
        ShoeboxFileData item = mItems.get(position);
        // getAdapterPosition is read at click time, so the position reported is current even after
        // inserts. Clicks are ignored in selection mode so that a tap there only affects the
        // checkbox.
        holder.itemView.setOnClickListener(v -> {
            if (itemClickListener != null && !selectionEnabled) {
                itemClickListener.onClick(v, holder.getAdapterPosition());
            }
        });


        if (item.getType() == ShoeboxFileData.Type.IMAGE || item.getType() == ShoeboxFileData.Type.VIDEO) {
            loadThumbnail(item, holder.icon,getIconResourceIdByType(item.getType()));
        } else{
            // Forgetting this view's URL makes a TIFF conversion still running for the item shown
            // here before fail its URL check in loadTiff, so it cannot replace this icon.
            boundUrls.remove(holder.icon);
            holder.icon.setImageResource(getIconResourceIdByType(item.getType()));
            // Setting a filter replaces any earlier filter on the recycled view, and multiplying
            // by white leaves the icon's colours as drawn.
            holder.icon.setColorFilter(context.getResources().getColor(android.R.color.white), PorterDuff.Mode.MULTIPLY);
        }


        if (item.isSdCardPartition()) {
            holder.name.setVisibility(View.GONE);
        } else {
            holder.name.setVisibility(View.VISIBLE);
        }
        holder.name.setText(item.getName());
        // Partition rows show their href when it is non-empty and otherwise the generic partition
        // label; shoebox rows show the account holder; all other rows show their type label.
        if (item.getType() == ShoeboxFileData.Type.PARTITION) {
            if (item.getHref() != null && !item.getHref().isEmpty()) {
                holder.type.setText(item.getHref());
            } else {
                holder.type.setText(getTypeName(item.getType()));
            }
        } else {
            holder.type.setText((item.getType() == ShoeboxFileData.Type.SHOEBOX) ? item.getAccountHolder() : getTypeName(item.getType()));
        }
        // Shoebox rows never get a checkbox, so shoeboxes cannot be selected.
        if (item.getType() != ShoeboxFileData.Type.SHOEBOX && selectionEnabled) {
            holder.cbSelected.setVisibility(View.VISIBLE);
            holder.cbSelected.setChecked(item.isSelected());
            holder.cbSelected.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mItems.get(position).setSelected(isChecked);
            });
        } else {
            holder.cbSelected.setVisibility(View.GONE);
            holder.cbSelected.setOnCheckedChangeListener(null);
        }
    }

    @Override
    public void onViewRecycled(SdCardItemViewHolder holder) {
        // Dropping the listener stops the next bind's setChecked call from firing the old listener
        // and changing the selected flag of the item shown before.
        holder.cbSelected.setOnCheckedChangeListener(null);
        super.onViewRecycled(holder);
    }

    /**
     * Returns null instead of throwing when the position is outside the list.
     */
    public ShoeboxFileData getItem(int position) {
        try {
            return mItems.get(position);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public int getItemCount() {
        return mItems == null ? 0 : mItems.size();
    }

    /**
     * Types not listed get an empty label.
     */
    private String getTypeName(ShoeboxFileData.Type type) {
        switch (type) {
            case SHOEBOX:
                return context.getString(R.string.kwilt_shoebox);
            case PARTITION:
                return context.getString(R.string.partition);
            case FOLDER:
                return context.getString(R.string.folder);
            case DOCUMENT:
                return context.getString(R.string.document);
            case IMAGE:
                return context.getString(R.string.image);
            case AUDIO:
                return context.getString(R.string.audio);
            case VIDEO:
                return context.getString(R.string.video);
            default:
                return "";
        }
    }

    /**
     * SHOEBOX and any type not listed fall through to the shoebox icon.
     */
    private int getIconResourceIdByType(ShoeboxFileData.Type type) {
        switch (type) {
            case PARTITION:
                return R.drawable.func_sd_drive;
            case FOLDER:
                return R.drawable.folder_icon;
            case DOCUMENT:
                return R.drawable.document_icon;
            case IMAGE:
                return R.drawable.image_icon;
            case AUDIO:
                return R.drawable.music_icon;
            case VIDEO:
                return R.drawable.video_icon;
            default:
                return R.drawable.ic_icon_shoebox_on;
        }
    }

    /**
     * Fetches the thumbnail file on the io scheduler and delivers it on the main thread, where it
     * is stored on the item and the row is rebound. Errors and completion change nothing.
     */
    private void getShoeboxFileThumbnail(ShoeboxFileData item, int position) {
        if (item.getType() == ShoeboxFileData.Type.IMAGE || item.getType() == ShoeboxFileData.Type.VIDEO) {
            ShoeboxExplorerService service = new ShoeboxExplorerService();
            service.getShoeboxFileThumbnail(context, item, mCurrentShoebox.getSession())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(file -> updateShoeboxFileThumbnail(item, file, position),
                            throwable -> {

                            }, () -> {

                            });
        }
    }

    private void updateShoeboxFileThumbnail(ShoeboxFileData item, File thumb, int position) {
        System.out.println("index item downloaded " + item.getName());
        item.setThumbnail(thumb);
        // Rebinds only this row, so the row's bind picks up the thumbnail now stored on the item.
        notifyItemChanged(position);
    }


    public void loadThumbnail(final ShoeboxFileData indexItem,final ImageView imageView, final int placeHolder) {
        // The int hash of the id string is widened to long, so negative hashes stay negative: a
        // hash of -5 gives id -5. This id names the cached JPG and keys the Glide signature.
        final long id = indexItem.getId().hashCode();

        StorageProviderSession session = mCurrentShoebox.getSession();
        String host;
        if (session.getScheme().equalsIgnoreCase("https") && session.getPort() == 443) {
            host = String.format("%s://%s/", session.getScheme(), session.getHost());
        } else  {
            host = String.format("%s://%s:%s/", session.getScheme(), session.getHost(), session.getPort());
        }

        // The refresh token travels as a query parameter, so the URL changes whenever the token
        // changes.
        final String url = host + "api/2.0/rest/files/" + indexItem.getId() + "/webview" + "?token=" + session.getRefreshToken();

        thumbnailUrls.put(id, url);
        // Recorded before any loading starts, so any result that arrives later can check whether
        // this view still belongs to this URL.
        boundUrls.put(imageView, url);

        boolean cached = false;
        synchronized (ThumbnailManager.cachedTiffs) {
            // An id of 0 never counts as cached and always goes through the Glide path first.
            cached = (id != 0 && ThumbnailManager.cachedTiffs.contains(Hex.fromLongLong(id, -1)));
        }

        // A tiff that was already converted to jpg is loaded from the local cache. Otherwise the url is loaded
        // through Glide, and if that fails the item is treated as a tiff that needs downloading and converting.
        if (cached) {
            loadCachedTiff(id, url, imageView, placeHolder);
        } else {
            // Decodes at most 500x500 and avoids hardware bitmaps. The id-based signature is part
            // of the cache key, so cache entries are told apart by item even when URLs share other
            // parts.
            RequestOptions options = new RequestOptions()
                    .disallowHardwareConfig()
                    .centerCrop()
                    .override(500, 500)
                    .priority(Priority.IMMEDIATE)
                    .placeholder(placeHolder)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .signature(new IndexItemSignature(id));

            Glide.with(imageView)
                    .load(new KwiltGlideUrl(url, id, "thumb"))
                    .apply(options)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // Post the tiff fallback so it runs after the current Glide operation has finished
                            new android.os.Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    loadCachedTiff(id, url, imageView, placeHolder);
                                }
                            });
                            // Returning false lets Glide go on to its own failure handling for the
                            // target after the fallback has been posted.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(imageView);
        }
    }

    /**
     * The converted JPG lives in the thumbnail cache directory under the hex form of the id. If it
     * is missing, the TIFF is downloaded again; if it exists, it is loaded straight from disk.
     */
    private void loadCachedTiff(final long id, final String url, final ImageView draweeView, final int placeholder) {
        // Re-use existing conversion if possible
        String name = Hex.fromLongLong(id, -1);
        final File result = new File(ThumbnailManager.getCacheDirectory(context), name + ".jpg");

        if (!result.exists()) {
            loadTiff(id, url, draweeView);
        } else {
            synchronized (ThumbnailManager.cachedTiffs) {
                // Marks the id as converted, so the next bind of this item skips the network load
                // and comes straight here.
                ThumbnailManager.cachedTiffs.add(Hex.fromLongLong(id, -1));
            }
            RequestOptions requestOptions = new RequestOptions()
                    .disallowHardwareConfig()
                    .centerCrop()
                    .override(500, 500)
                    .priority(Priority.IMMEDIATE)
                    .placeholder(placeholder)
                    .signature(new IndexItemSignature(id));

            Glide.with(draweeView)
                    .load(new KwiltGlideUrl(result.getAbsolutePath(), id, "thumb"))
                    .apply(requestOptions)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // If the previous conversion can't be loaded, reprocess the tiff
                            new android.os.Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    loadTiff(id, url, draweeView);
                                }
                            });
                            // Returning false keeps Glide's normal failure handling while the
                            // posted download runs.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(draweeView);
        }
    }

    private void loadTiff(final long id, final String url, final ImageView draweeView) {
        // Download tiff and convert it to a jpg
        new Thread() {
            @Override
            public void run() {
                try {
                    Log.i("KVIEWHOLDER", "loading tiff");
                    String name = Hex.fromLongLong(id, -1);

                    InputStream in = null;
                    OutputStream out = null;
                    Response response = null;
                    boolean exceptionMessageDisplayed = false;

                    // Creates the cache directory before the TIFF temp file is opened for writing.
                    ThumbnailManager.getCacheDirectory(context).mkdirs();
                    File temp = new File(ThumbnailManager.getCacheDirectory(context), name + ".tiff");
                    OkHttpClient client = RetrofitHelper.getOkHttpClient();
                    final String fixedUrl = ShareOperation.url(url);
                    // When no URL can be derived, the thread ends without downloading anything and
                    // the view keeps whatever it shows.
                    if (fixedUrl == null) {
                        return;
                    }
                    final Request request = new Request.Builder().url(fixedUrl).get().build();
                    final Call call = client.newCall(request);
                    boolean isSuccessful = false;
                    try {
                        response = call.execute();
                        // Only 200 and 201 write the file; any other status leaves isSuccessful
                        // false, so no conversion runs.
                        if (response.code() == 200 || response.code() == 201) {
                            in = response.body().byteStream();
                            // Copies in 16 KiB chunks and counts the bytes written, so the total
                            // can be compared with Content-Length afterwards.
                            byte[] buffer = new byte[16 * 1024];
                            int read = 0;
                            long written = 0;
                            long length = response.body().contentLength();
                            out = new FileOutputStream(temp);
                            while ((read = in.read(buffer)) != -1) {
                                out.write(buffer, 0, read);
                                written += read;
                            }
                            out.flush();
                            out.close();
                            // The download counts when the bytes written equal
                            // Content-Length. OkHttp reports -1 when the length is unknown, in
                            // which case reaching the end of the stream counts.
                            isSuccessful = (length < 0 || written == length) ? true : false;
                        }
                    } catch (final IOException e) {
                        exceptionMessageDisplayed = true;
                    } finally {
                        try {
                            // The catch covers the case where execute threw and response is still
                            // null, so closing the body is skipped.
                            response.body().close();
                        } catch (final NullPointerException e) {
                        }
                        if (in != null) {
                            in.close();
                        }
                        if (out != null) {
                            out.close();
                        }
                    }
                    // After an IOException the thread stops here, and the partial TIFF is not
                    // converted.
                    if (exceptionMessageDisplayed) {
                        return;
                    }
                    final File result = new File(ThumbnailManager.getCacheDirectory(context), name + ".jpg");
                    if (isSuccessful) {
                        TiffConverter.ConverterOptions options = new TiffConverter.ConverterOptions();
                        TiffConverter.convertTiffJpg(temp.getPath(), result.getPath(), options, new IProgressListener() {
                            @Override
                            public void reportProgress(long done, long total) {
                                // The listener acts once, when progress reaches the total. The
                                // view is only touched through post, so boundUrls is read on the
                                // UI thread that writes it during binding.
                                if (done == total) {
                                    draweeView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // If the view was rebound to item B while item A
                                            // converted, boundUrls holds B's URL and A's JPG is
                                            // not shown here. The file stays on disk, and a later
                                            // loadCachedTiff for A finds it and adds it to the
                                            // cache set.
                                            if (!url.equals(boundUrls.get(draweeView))) {
                                                return;
                                            }
                                            RequestOptions options = new RequestOptions()
                                                    .disallowHardwareConfig()
                                                    .centerCrop()
                                                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                                    .priority(Priority.IMMEDIATE)
                                                    .signature(new IndexItemSignature(id));

                                            Glide.with(draweeView)
                                                    .load(result)
                                                    .apply(options)
                                                    .into(draweeView);
                                            synchronized (ThumbnailManager.cachedTiffs) {
                                                ThumbnailManager.cachedTiffs.add(Hex.fromLongLong(id, -1));
                                            }
                                        }
                                    });
                                    // The TIFF is deleted once conversion is complete; only the
                                    // JPG is kept.
                                    temp.delete();
                                }
                            };
                        });
                    }
                } catch (Exception e) {
                    // Any failure inside the thread, including in conversion, is only logged, and
                    // the view keeps its placeholder.
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public interface OnItemClickListener {
        void onClick(View v, int position);
    }
}
