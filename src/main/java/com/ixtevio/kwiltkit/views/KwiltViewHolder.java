/*
 * Loads item thumbnails into a RecyclerView row's image view, falling back through local
 * converted-JPEG and TIFF paths when the normal load fails. A loadThumbnail overload picks one of
 * three outcomes. It shows an empty cover for offline media-source items, starts a Glide request
 * for a resolved thumbnail URL, or shows a placeholder when there is no URL. A failed Glide
 * request moves to loadCachedTiff. That method looks for an earlier converted JPEG and otherwise
 * calls loadTiff, which downloads the TIFF, converts it and records the result.
 * ThumbnailManager.cachedTiffs is shared between the main thread and these worker threads, so
 * every read and write of it is synchronized on the set.
 */
package com.ixtevio.kwiltkit.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.facebook.drawee.view.DraweeView;
import com.ixtevio.kwiltkit.Helper.Hex;
import com.ixtevio.kwiltkit.Helper.IndexItemSignature;
import com.ixtevio.kwiltkit.Helper.KwiltGlideUrl;
import com.ixtevio.kwiltkit.Helper.RotateTransformation;
import com.ixtevio.kwiltkit.Helper.ThumbnailManager;
import com.ixtevio.kwiltkit.domain.GetMediaSourceIndexItems;
import com.ixtevio.kwiltkit.domain.RetrofitHelper;
import com.ixtevio.kwiltkit.grouping.FilterType;
import com.ixtevio.kwiltkit.index.IndexItem;
import com.ixtevio.kwiltkit.util.NetworkStateReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.beyka.tiffbitmapfactory.TiffConverter;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Holds per-row state shared by the overloads and their asynchronous callbacks, so a later load on
 * a reused holder sees whatever the previous one set.
 */
class KwiltViewHolder extends RecyclerView.ViewHolder {

    /**
     * Set from the target view on every loadThumbnail call and read later by the TIFF threads to
     * find the cache directory, so loadThumbnail must run before either fallback.
     */
    Context context;

    /**
     * Compared against FilterType.MEDIA_SOURCE to decide whether a missing connection should show
     * the empty cover; -1 matches no filter until it is assigned.
     */
    int filterType = -1;
    /**
     * Optional file-type badge, shown when a load fails and hidden when an image arrives; null
     * makes the callbacks skip it.
     */
    ImageView iconFile;
    Boolean isShoeBox = false;

    KwiltViewHolder(View view) {
        super(view);
    }

    /**
     * Records the badge view so the Glide callbacks can toggle it, then runs the normal DraweeView
     * load.
     */
    public void loadThumbnail(IndexItem indexItem, DraweeView draweeView,  Resources resources,ImageView icnFileType) {
        this.iconFile = icnFileType;
        isShoeBox = true;
        loadThumbnail(indexItem, draweeView, resources);
    }

    /**
     * The URL is resolved through ShareOperation.url first, and every branch below tests that
     * resolved value rather than the item's own field.
     */
    public void loadThumbnail(IndexItem indexItem, DraweeView draweeView,  Resources resources) {
        indexItem.getId();

        String thumbnailUrl = indexItem.getThumbnailUrl();
        thumbnailUrl = ShareOperation.url(thumbnailUrl);

        context = draweeView.getContext();
        // A media-source item shown under the media-source filter with no connection gets the
        // empty cover without any network request.
        if (indexItem.getMediaSourceId()!=-1 && filterType== FilterType.MEDIA_SOURCE && !NetworkStateReceiver.isHasInternetConnection(context)){
            loadEmptyCoverPhoto(draweeView);
        }else if (thumbnailUrl != null) {

            // Transition names exist from API 21 on, and only non-collection items get their id as
            // the name for shared-element transitions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // If it's not a collection, we should have received a proper transition name
                if (!indexItem.isCollection())
                    draweeView.setTransitionName(String.valueOf(indexItem.getId()));
            }

            //1st, let's check if it's a cached tiff
            boolean isCached = false;

            // Locked because loadCachedTiff and loadTiff add keys from background threads.
            synchronized (ThumbnailManager.cachedTiffs) {
                // The key is built from both id and collection id, and an item whose two ids are
                // both 0 is never treated as cached.
                if ((indexItem.getId() != 0 || indexItem.getCollectionId() != 0) && ThumbnailManager.cachedTiffs.contains(Hex.fromLongLong(indexItem.getId(), indexItem.getCollectionId()))) {
                    isCached = true;
                }
            }

            // A recorded key means a converted JPEG was written earlier, so the network request is
            // skipped entirely.
            if (isCached) {
                loadCachedTiff(indexItem, draweeView);
            } else {
                // Fixed 500x500 target with immediate priority keeps grid thumbnails uniform and
                // ahead of other requests.
                RequestOptions requestOptions = new RequestOptions()
                        .disallowHardwareConfig()
                        .centerCrop()
                        .override(500, 500)
                        .priority(Priority.IMMEDIATE)
                        .placeholder(new Placeholder());
                requestOptions = requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL);
                // The signature ties cache entries to the item id, so two items with the same URL
                // do not share a cached bitmap.
                requestOptions = requestOptions.signature(new IndexItemSignature(indexItem.getId()));
                // A non-zero orientation rotates the image; otherwise the corners are rounded with
                // radius 50 instead.
                if(indexItem.getOrientation() != 0)
                    requestOptions = requestOptions.transform(new RotateTransformation(indexItem.getId(),indexItem.getOrientation()));
                else
                    requestOptions = requestOptions.transform(new RoundedCorners(50));
                try {
                    // Local items load from the plain string, while remote ones are wrapped in
                    // KwiltGlideUrl with the id and the "thumb" label.
                    Glide.with(draweeView)
                            .load(indexItem.isLocal()?thumbnailUrl:new KwiltGlideUrl(thumbnailUrl, indexItem.getId(), "thumb"))
                            .timeout(10000)
                            .apply(requestOptions)
                            .listener(new RequestListener<Drawable>(){

                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    // The fallback is posted rather than run inside the callback,
                                    // so it starts after Glide has finished reporting the failure.
                                    final Handler handler = new Handler();
                                    handler.post(() -> {

                                        if (iconFile != null) {
                                            iconFile.setVisibility(View.VISIBLE);
                                        }
                                        // Falls back to the converted JPEG, or a TIFF download,
                                        // for images Glide could not decode or fetch.
                                        loadCachedTiff(indexItem, draweeView);

                                    });
                                    // Returning false lets Glide still apply its normal failure
                                    // handling to the view.
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                                    if (iconFile != null) {
                                        iconFile.setVisibility(View.GONE);
                                    }

                                    // false leaves setting the drawable on the view to Glide.
                                    return false;
                                }
                            }).into(draweeView);

                } catch (IllegalArgumentException e) {
                    // Glide.with throws this when the view's host is no longer usable, and the
                    // load is simply dropped.
                    Timber.w(e, "loadThumbnail():  Caught IllegalArgumentException, likely the result of draweeView being destroyed.  draweeView=%s", draweeView);
                }

            }

        } else {
            // Reached when the resolved URL is null; the invalid-item placeholder is shown before
            // the special cases below may replace it.
            draweeView.setImageDrawable(Placeholder.Companion.getINVALID_ITEM());

            // Deal with weird case (empty thumbnail URL here means an empty collection)
            if (indexItem.getThumbnailUrl() != null && indexItem.getThumbnailUrl().isEmpty() && indexItem.isCollection() && indexItem.getItemCount() == 0)
                loadEmptyCoverPhoto(draweeView);

            else if (indexItem.getThumbnailUrl() == null && indexItem.isCollection() && indexItem.getItemCount() != 0) {
                // No thumbnail of its own: borrow the one of a child item
                Observable.just(indexItem)
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .observeOn(Schedulers.io())
                        .subscribe(item -> {
                            // Runs on the IO scheduler because observeOn moved the work off the
                            // main thread.
                            IndexItem childItem = GetMediaSourceIndexItems.getChildIndexItem(item.getId());
                            if (childItem != null && childItem.getThumbnailUrl() != null) {
                                // Writing the child's URL into the item means the reposted call
                                // below takes the Glide path instead of returning here.
                                indexItem.setThumbnailUrl(childItem.getThumbnailUrl());
                                Handler mainHandler = new Handler(Looper.getMainLooper());
                                // Reposted to the main looper because the view and Glide requests
                                // must be touched from the UI thread.
                                mainHandler.post(()->loadThumbnail( indexItem,draweeView,resources));
                            }
                        }, error -> Log.e("loadThumbnail", "", error));

            }
        }
    }

    /**
     * Variant for ImageViewWithId, with RESOURCE disk caching, no rounded corners, no
     * IllegalArgumentException guard and no child-thumbnail borrowing.
     */
    public void loadThumbnail(IndexItem indexItem, ImageViewWithId draweeView,    Resources resources) {
        long id = indexItem.getId();

        // If the view is already tagged with another item id, the row was reused for a different
        // item and this load is abandoned; an untagged view always proceeds.
        if((draweeView.getTagId()!=null) && !draweeView.getTagId().equals(id))
            return;

        String thumbnailUrl = indexItem.getThumbnailUrl();
        thumbnailUrl = ShareOperation.url(thumbnailUrl);

        context = draweeView.getContext();
        if (indexItem.getMediaSourceId()!=-1 && filterType== FilterType.MEDIA_SOURCE && !NetworkStateReceiver.isHasInternetConnection(context)){
            loadEmptyCoverPhoto(draweeView);
        }else if (thumbnailUrl != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // If it's not a collection, we should have received a proper transition name
                if (!indexItem.isCollection())
                    draweeView.setTransitionName(String.valueOf(indexItem.getId()));

            }

            //1st, let's check if it's a cached tiff
            boolean isCached = false;

            synchronized (ThumbnailManager.cachedTiffs) {
                if ((indexItem.getId() != 0 || indexItem.getCollectionId() != 0) && ThumbnailManager.cachedTiffs.contains(Hex.fromLongLong(indexItem.getId(), indexItem.getCollectionId()))) {
                    isCached = true;
                }
            }

            if (isCached) {
                loadCachedTiff(indexItem, draweeView);
            } else {
                RequestOptions requestOptions = new RequestOptions()
                        .disallowHardwareConfig()
                        .centerCrop()
                        .override(500, 500)
                        .priority(Priority.IMMEDIATE)
                        .placeholder(new Placeholder());
                // RESOURCE keeps only the decoded, transformed result on disk, unlike the ALL
                // setting in the DraweeView variant.
                requestOptions = requestOptions.diskCacheStrategy(DiskCacheStrategy.RESOURCE);
                requestOptions = requestOptions.signature(new IndexItemSignature(indexItem.getId()));
                if(indexItem.getOrientation() != 0) {
                    requestOptions = requestOptions.transform(new RotateTransformation(indexItem.getId(),indexItem.getOrientation()));
                    requestOptions = requestOptions.signature(new IndexItemSignature(indexItem.getId()));
                }
                boolean isInCache = ThumbnailManager.hasBeenRecentlyCached(indexItem);
                Glide.with(draweeView)
                        .load(indexItem.isLocal()?thumbnailUrl:new KwiltGlideUrl(thumbnailUrl, indexItem.getId(), "thumb"))
                        .apply(requestOptions)
                        .timeout(10000)
                        .listener(new RequestListener<Drawable>(){

                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                final Handler handler = new Handler();
                                handler.post(() -> {

                                    if (iconFile != null) {
                                        iconFile.setVisibility(View.VISIBLE);
                                    }
                                    // Same fallback chain as the DraweeView variant: converted
                                    // JPEG first, then TIFF download.
                                    loadCachedTiff(indexItem, draweeView);

                                });
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                                if (iconFile != null) {
                                    iconFile.setVisibility(View.GONE);
                                }

                                return false;
                            }
                        })
                        .into(draweeView);

            }

        } else {
            // For a null resolved URL only the empty-collection case is handled; a collection with
            // items keeps the invalid placeholder.
            draweeView.setImageDrawable(Placeholder.Companion.getINVALID_ITEM());

            // Deal with weird case (empty thumbnail URL here means an empty collection)
            if (indexItem.getThumbnailUrl() != null && indexItem.getThumbnailUrl().isEmpty() && indexItem.isCollection() && indexItem.getItemCount() == 0)
                loadEmptyCoverPhoto(draweeView);
        }
    }

    /**
     * Runs the file check on a new thread; the Glide load is posted back to the view's thread.
     */
    private void loadCachedTiff(IndexItem indexItem, final ImageView draweeView) {

        final Thread thumbnailThread = new Thread() {
            @Override
            public void run() {
                String tiffBase = Hex.fromLongLong(indexItem.getId(), indexItem.getCollectionId());

                // The converted image sits in the cache directory under the item key plus ".jpg",
                // the same name loadTiff writes.
                File cacheFile = new File(ThumbnailManager.getCacheDirectory(context), tiffBase + ".jpg");
                if (cacheFile.exists()) {

                    synchronized (ThumbnailManager.cachedTiffs) {
                        // Recording the key here makes later loadThumbnail calls skip straight to
                        // this method instead of trying the network URL first.
                        ThumbnailManager.cachedTiffs.add(Hex.fromLongLong(indexItem.getId(), indexItem.getCollectionId()));
                    }

                    RequestOptions requestOptions = new RequestOptions()
                            .disallowHardwareConfig()
                            .centerCrop()
                            .override(500, 500)
                            .priority(Priority.IMMEDIATE)
                            .placeholder(new Placeholder())
                            .signature(new IndexItemSignature (indexItem.getId()));
                    // The local file path is wrapped in KwiltGlideUrl and loaded with the id
                    // signature, but without the rotation or disk-cache settings used for network
                    // loads.
                    draweeView.post(() -> Glide.with(draweeView)
                            .load(new KwiltGlideUrl(cacheFile.getAbsolutePath(), indexItem.getId(), "thumb"))
                            .timeout(10000)
                            .apply(requestOptions)
                            .listener(new RequestListener<Drawable>(){

                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    final Handler handler = new Handler();
                                    handler.post(() -> {

                                        if (iconFile != null) {
                                            iconFile.setVisibility(View.VISIBLE);
                                        }
                                        // A JPEG that exists but fails to load is rebuilt from a
                                        // fresh TIFF download.
                                        loadTiff( indexItem, draweeView);

                                    });
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                                    if (iconFile != null) {
                                        iconFile.setVisibility(View.GONE);
                                    }

                                    return false;
                                }
                            })
                            .into(draweeView));

                } else {
                    // No converted file yet, so the TIFF is fetched and converted.
                    loadTiff( indexItem, draweeView);
                }

            }
        };
        thumbnailThread.start();

    }

    /**
     * Uses the item's raw thumbnail URL, resolving it again on the worker thread.
     */
    final void loadTiff(IndexItem indexItem, ImageView draweeView) {

        String thumbnailUrl = indexItem.getThumbnailUrl();
        final Thread thumbnailThread = new Thread() {
            public void run() {
                try {
                    Log.i("KVIEWHOLDER", "loading tiff");

                    String tiffBase = Hex.fromLongLong(indexItem.getId(), indexItem.getCollectionId());
                    // The cache directory is created before the download so the FileOutputStream
                    // below can open the .tiff file.
                    ThumbnailManager.getCacheDirectory(context).mkdirs();

                    File tiffFile = new File(ThumbnailManager.getCacheDirectory(context), tiffBase + ".tiff");
                    OkHttpClient client = RetrofitHelper.getOkHttpClient();
                    String resolvedUrl = ShareOperation.url(thumbnailUrl);

                    // An unresolvable URL ends the fallback with no further change to the view.
                    if (resolvedUrl == null) {
                        // Silent
                        return;
                    }

                    Request request = new Request.Builder().url(resolvedUrl).get().build();
                    Call call = client.newCall(request);

                    Response response = null;
                    InputStream is = null;

                    try {
                        response = call.execute();

                        // Only 200 and 201 are accepted; any other status produces no file and no
                        // update.
                        if (response.code() == 200 || response.code() == 201) {
                            long downloadedSize = 0;
                            is = response.body().byteStream();
                            // Copies in 16 KB chunks, counting bytes to check the download against
                            // the declared length.
                            byte[] buffer = new byte[16384];
                            int reading = 0;

                            long total = 0;

                            long totalsize = response.body().contentLength();

                            try (OutputStream bis = new FileOutputStream(tiffFile)) {

                                while ((reading = is.read(buffer)) != -1) {
                                    bis.write(buffer, 0, reading);
                                    total += reading;
                                }

                                bis.flush();

                                downloadedSize = total;
                            }

                            response.body().close();

                            is.close();

                            // Conversion needs the byte count to match the declared length. OkHttp
                            // reports -1 for an unknown length, in which case reaching the end of
                            // the stream counts.
                            final boolean success = totalsize < 0 || downloadedSize == totalsize;

                            final File jpgFile = new File(ThumbnailManager.getCacheDirectory(context), tiffBase + ".jpg");

                            if (success) {
                                TiffConverter.ConverterOptions options = new TiffConverter.ConverterOptions();
                                // The callback reports decode progress, and only the call where
                                // all images on the page are decoded loads the JPEG and deletes
                                // the TIFF.
                                TiffConverter.convertTiffJpg(tiffFile.getPath(), jpgFile.getPath(), options, (imagesDecodedPerPage, imagesCountInPage) -> {
                                    if (imagesDecodedPerPage == imagesCountInPage) {
                                        draweeView.post(() -> {
                                            RequestOptions requestOptions = new RequestOptions()
                                                    .disallowHardwareConfig()
                                                    .centerCrop()
                                                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                                    .priority(Priority.IMMEDIATE)
                                                    .signature(new IndexItemSignature(indexItem.getId()));

                                            // Loads the converted file directly; AUTOMATIC lets
                                            // Glide choose its disk caching for a local file.
                                            Glide.with(draweeView)
                                                    .load(jpgFile)
                                                    .apply(requestOptions)
                                                    .into(draweeView);
                                            // Recording the key after conversion sends later loads
                                            // for this item through loadCachedTiff.
                                            synchronized (ThumbnailManager.cachedTiffs) {
                                                ThumbnailManager.cachedTiffs.add(Hex.fromLongLong(indexItem.getId(), indexItem.getCollectionId()));
                                            }

                                        });
                                        tiffFile.delete();
                                    }
                                });


                            }

                        }

                    } catch (IOException e) {
                        // Silent
                    } finally {
                        // response stays null if execute threw, so the NullPointerException from
                        // closing it is caught and ignored.
                        try {
                            response.body().close();
                        } catch (NullPointerException npe) {
                            // Silent
                        }

                        if (is != null)
                            is.close();
                    }
                } catch (Exception e) {
                    // Any other failure on this thread is only printed, and the view keeps
                    // whatever it showed before.
                    e.printStackTrace();
                }
            }

        };
        thumbnailThread.start();
    }

    /**
     * Points the view at the empty-album drawable through a "res" scheme URI whose path is the
     * resource id.
     */
    private void loadEmptyCoverPhoto( ImageViewWithId v) {
        v.setImageURI(new Uri.Builder().scheme("res").path(String.valueOf(com.ixtevio.kwiltkit.R.drawable.cover_album_empty)).build());
    }

    /**
     * Same empty-cover URI for DraweeView targets.
     */
    private void loadEmptyCoverPhoto(DraweeView v) {
        v.setImageURI(new Uri.Builder().scheme("res").path(String.valueOf(com.ixtevio.kwiltkit.R.drawable.cover_album_empty)).build());

    }


}
