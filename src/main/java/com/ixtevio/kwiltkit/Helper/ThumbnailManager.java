/*
 * Warms Glide's cache with thumbnails of media connect items, taking items in order of descending
 * score. setData hands a list to the worker thread, which sorts it, walks it with a cursor shared
 * under lock and, for each item, skips those a cache probe finds or that come from another source,
 * and otherwise blocks on a Glide download. When that download fails, a separate thread fetches
 * the raw file over OkHttp, converts it from TIFF to JPEG and loads the JPEG into Glide. The ready
 * flag ties these paths together: canPrefetch clears it and the outcome of each item sets it
 * again. Fetched ids are saved to shared preferences as JSON, and cache hits are memoized for a
 * minute so repeated synchronous probes are spared.
 */
package com.ixtevio.kwiltkit.Helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Pair;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSource;
import com.ixtevio.kwiltkit.domain.RetrofitHelper;
import com.ixtevio.kwiltkit.index.IndexItem;
import com.ixtevio.kwiltkit.mediasources.MediaSource;
import com.ixtevio.kwiltkit.util.NetworkStateReceiver;
import com.ixtevio.kwiltkit.views.ShareOperation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.beyka.tiffbitmapfactory.IProgressListener;
import org.beyka.tiffbitmapfactory.TiffConverter;

import timber.log.Timber;

/**
 * Prefetches thumbnails of media connect items into the Glide cache on a worker thread.
 *
 * Call ThumbnailManager.init(applicationContext) once, then use ThumbnailManager.getInstance().
 * setData(items) hands new items over to the worker thread, stop() ends it.
 *
 * The worker only prefetches while allowedByServices is set and either allowedByMainActivity is set
 * or allowedBySubGroupActivity is above zero.
 */
public class ThumbnailManager {
    /**
     * Successful cache probes are remembered per item id for 60000 ms, one minute, before Glide is
     * asked again.
     */
    private static final int GLIDE_CACHE_CHECK_CACHE_DURATION_MS = 60000;
    /**
     * Upper bound on how long isImageInGlideCache blocks waiting for a Glide callback; on timeout
     * its flag keeps its initial value of true.
     */
    private static final int GLIDE_CACHE_CHECK_WAIT_TIME_MS = 1000;

    /**
     * Static, so every caller shares them; with these defaults nothing is prefetched until the
     * main activity flag is set or the counter goes above zero.
     */
    public static AtomicBoolean allowedByServices = new AtomicBoolean(true);
    public static AtomicBoolean allowedByMainActivity = new AtomicBoolean(false);
    public static AtomicInteger allowedBySubGroupActivity = new AtomicInteger(0);

    private Context context;
    private static ThumbnailManager manager;
    private WorkerThread workerThread;
    /**
     * Current work list, ordered by descending score; replaced only by the worker and read
     * together with current under lock.
     */
    private List<Pair<Double, IndexItem>> items = new ArrayList<>();
    /**
     * Item id to media source id for every item recorded as fetched; loaded from preferences in
     * the constructor and written back on each addition.
     */
    private static final Map<Long, Long> fetchedItems = new HashMap<>();
    /**
     * Item id to the time in milliseconds at which a cache probe last succeeded; guarded by
     * synchronizing on the map itself.
     */
    private static final Map<Long, Long> urlsInGlideCache = new HashMap<>();
    private static final String TIFF_CACHE_DIR = "tiffCache";
    /**
     * Cursor into items pointing at the next item to prefetch; reset to zero whenever a new list
     * is imported.
     */
    private AtomicInteger current = new AtomicInteger(0);
    private AtomicInteger fetchedCount = new AtomicInteger(0);
    /**
     * Checked at the top of each worker loop pass; once set, the worker leaves the loop after its
     * current step.
     */
    private static AtomicBoolean exit = new AtomicBoolean(false);
    /**
     * lock guards items, current and fetchedItems; itemsLock guards only the newItems hand-off, so
     * setData never waits on a prefetch that holds lock.
     */
    private static final Object lock = new Object();
    private static final Object itemsLock = new Object();
    private static final Object startLock = new Object();
    private static final String THUMBS_KEY = "thumbs";
    private SharedPreferences prefs;

    /**
     * Pending list from setData; the worker takes it and nulls the field, so only the latest list
     * given before its next loop pass is used.
     */
    private ArrayList<Pair<Double, IndexItem>> newItems;
    private Gson gson;

    /**
     * Keys from Hex.fromLongLong(id, collectionId) for thumbnails that reached Glide through the
     * TIFF conversion path; access it inside synchronized on the set.
     */
    public static final Set<String> cachedTiffs = new HashSet<>();

    /**
     * Answers from the memo only, without asking Glide: an item probed successfully at time t
     * counts until t + 59,999 ms and no longer at t + 60,000 ms. Unknown ids return false.
     */
    public static boolean hasBeenRecentlyCached(IndexItem item) {
        synchronized (urlsInGlideCache) {
            Long keyVal = urlsInGlideCache.get(item.getId());
            if (keyVal != null) {
                if ( (System.currentTimeMillis() - keyVal) < GLIDE_CACHE_CHECK_CACHE_DURATION_MS ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Is this item in the Glide cache?
     *
     * This is a little tricky, because Glide doesn't provide a mechanism to query to see if something is in the cache.
     *
     * Enter our first hack:  this is a *synchronous* call.  In order to do this, we need to set an onlyRetrieveFromCache()
     * RequestOption on the request, then wait on a monitor until the load() results are known.
     */
    private static boolean isImageInGlideCache(final IndexItem item, Context context) {
        // Fast path: the same memo check as hasBeenRecentlyCached, so a recent hit costs no Glide
        // request.
        synchronized (urlsInGlideCache) {
            Long keyVal = urlsInGlideCache.get(item.getId());
            if (keyVal != null) {
                if ( (System.currentTimeMillis() - keyVal) < GLIDE_CACHE_CHECK_CACHE_DURATION_MS ) {
                    return true;
                }
            }
        }
        // Model and signature must match those tryToLoad uses for downloads, or the probe would
        // look up a different cache key: local items use the plain URL, remote ones wrap it with
        // the item id and the "thumb" label.
        final String url = ShareOperation.url(item.getThumbnailUrl());
        Object model = url;
        if (item.isLocal()) {
            model = url;
        } else {
            model = new KwiltGlideUrl(url, item.getId(), "thumb");
        }

        // onlyRetrieveFromCache makes Glide fail instead of fetching from the network when the
        // image is not cached.
        RequestOptions rOptions = new RequestOptions().onlyRetrieveFromCache(true).signature(new IndexItemSignature(item.getId()));
        long start = System.currentTimeMillis();
        // Starts true, so if no callback arrives within GLIDE_CACHE_CHECK_WAIT_TIME_MS the item is
        // treated as cached and the memo is updated.
        final AtomicBoolean isInCache = new AtomicBoolean(true);
        // The monitor is held from before preload until wait releases it, so a callback that fires
        // early blocks on synchronized until this thread is waiting, and its notifyAll cannot be
        // lost.
        synchronized (isInCache) {
            Glide.with(context)
                    .load(model)
                    .apply(rOptions)
                    .listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    isInCache.set(false);
                    synchronized (isInCache) {
                        isInCache.notifyAll();
                    }
                    // Returning true tells Glide the event is handled, so no target is notified;
                    // only the flag matters here.
                    return true;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    isInCache.set(true);
                    synchronized (isInCache) {
                        isInCache.notifyAll();
                    }
                    return true;
                }
            }).preload();

            try {
                // wait releases the monitor so the callbacks can enter; it returns on notifyAll,
                // on timeout or spuriously, and in each case the flag's current value is taken as
                // the answer.
                isInCache.wait(GLIDE_CACHE_CHECK_WAIT_TIME_MS);
                long end = System.currentTimeMillis();
                boolean rval = isInCache.get();
                if (rval) {
                    synchronized (urlsInGlideCache) {
                        urlsInGlideCache.put(item.getId(), System.currentTimeMillis());
                    }
                }
                return rval;
            } catch (InterruptedException e) {
                // An interrupt is answered as cached, which makes prefetchOneItem skip the
                // download.
                Timber.w("isImageInGlideCache():  Wait interrupted, returning true");
                return true;
            }
        }
    }


    /**
     * Group 1 is the host, group 2 the path segment after files/, group 3 everything up to the
     * first '?'; the trailing .+ needs at least one more character.
     */
    private static Pattern URL_DECODER_PATTERN = Pattern.compile("^http[s]?://([^/]+)/api/2.0/rest/files/([^/]+)/([^?]+).+");
    public static String decodeUrl(String url) {
        Matcher matcher = URL_DECODER_PATTERN.matcher(url);
        if (matcher.matches()) {
            String host = matcher.group(1);
            String encodedString = matcher.group(2);
            String fileName = matcher.group(3);
            String decodedString = encodedString;
            // java.util.Base64 is only available from API 26 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                decodedString = new String(Base64.getDecoder().decode(encodedString));
            }
            url = String.format("2.0 File API: %s %s %s", host, fileName, decodedString);
        }
        return url;
    }
    /**
     * Resolved once by getCacheDirectory and then reused for the life of the process.
     */
    private static File cacheDir = null;

    public static final boolean DEBUG_THUMBNAILS = false;

    /**
     * Runs the prefetch loop; as an inner class it reads and writes the enclosing manager's items,
     * current and newItems directly, and signals readiness for the next item through ready.
     */
    private class WorkerThread extends Thread {
        /**
         * Ready is set when the worker can take the next item.  It is cleared by canPrefetch() and set again once the
         * current item has been handled, whether or not it was fetched.
         */
        AtomicBoolean ready = new AtomicBoolean(true);

        /**
         * Both option sets keep source and decoded data on disk and allow the memory cache;
         * tryToLoad and tryToLoadTiff apply an item id signature to them per request.
         */
        private final RequestOptions DOWNLOAD_ONLY_OPTIONS = RequestOptions
                .diskCacheStrategyOf(DiskCacheStrategy.ALL)
                .priority(Priority.NORMAL)
                .skipMemoryCache(false);
        private final RequestOptions TIFF_DOWNLOAD_ONLY_OPTIONS = RequestOptions
                .diskCacheStrategyOf(DiskCacheStrategy.ALL)
                .priority(Priority.NORMAL)
                .skipMemoryCache(false);

        private Context context;

        void setContext(Context c) {
            context = c;
        }

        /**
         * Claims the worker: true only when it is idle and the gates are open, and ready is then
         * cleared, so every outcome of the claimed item has to set it back or each later pass
         * takes the sleep branch.
         */
        boolean canPrefetch() {
            boolean rVal = ready.get() && allowedByServices.get() && ( allowedByMainActivity.get() || (allowedBySubGroupActivity.get() > 0) );
            if (rVal) {
                ready.set(false); // Go busy on success.
            }
            return rVal;
        }

        /**
         * Each pass imports any pending list, stops once the cursor is past the end, and otherwise
         * prefetches one item or sleeps a second while the gates are closed or a download is still
         * running.
         */
        @Override
        public void run() {
            Timber.d("run():  Starting ThumbnailManager worker thread");
            File cacheDir = ThumbnailManager.getCacheDirectory(context);
            while(!exit.get()) {
                // Without connectivity the thread waits one second and then returns, ending run
                // rather than retrying.
                if ( !NetworkStateReceiver.isHasInternetConnection(context) ) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    return;
                }
                ArrayList<Pair<Double, IndexItem>> myItems = null;
                // The pending list is swapped out under itemsLock only, so setData can keep
                // handing in lists while this pass works.
                synchronized (itemsLock) {
                    if (newItems != null) {
                        myItems = newItems;
                        // Erase the reference, now we own it and can read it.
                        newItems = null;
                    }
                }
                if(myItems != null) {
                    synchronized (lock) {
                        Timber.d("run():  Importing new items");
                        // Sorted before publishing, descending by the Double score: scores 0.2,
                        // 0.9, 0.5 become 0.9, 0.5, 0.2, so the highest scores are prefetched
                        // first.
                        Collections.sort(myItems, new Comparator<Pair<Double, IndexItem>>() {
                            @Override
                            public int compare(Pair<Double, IndexItem> first, Pair<Double, IndexItem> second) {
                                return -first.first.compareTo(second.first);
                            }
                        });
                        items = myItems;  // Replace the items list; the current position has to go back to zero.
                        current.set(0); // re-initialize
                    }
                }
                int items_size, items_current;
                // Size and cursor are read together under lock so they describe the same list.
                synchronized (lock) {
                    items_size = items.size();
                    items_current = current.get();
                }
                // Also true for an empty list, so an empty setData ends the loop.
                if (items_current >= items_size) {
                    // This thread just runs until we are finished with the list.
                    break;
                }
                if (canPrefetch()) {
                    prefetchOneItem(cacheDir);
                } else {
                    try {
                        Timber.d("run():  canPrefetch() == false.  Sleeping for 1000 milliseconds.");
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        void shutdown() {
            Timber.d("shutdown():  Invoked");
        }

        /**
         * Advances the cursor before any check, so an item that is skipped or fails is not tried
         * again within this list. Each early return sets ready so the next pass can claim the
         * worker.
         */
        void prefetchOneItem(File cacheDir) {
            final IndexItem item;
            synchronized (lock) {
                if (items.size() < 1 || current.get() >= items.size()) {
                    Timber.w("prefetchOneItem():  Current out of bounds: Current=%d, items.size()=%d", current.get(), items.size());
                    ready.set(true);
                    return;
                }
                item = items.get(current.getAndIncrement()).second;
                if (item == null) {
                    Timber.w("prefetchOneItem():  Item is null");
                    ready.set(true);
                    return;
                }

                long itemId = item.getId();

                // The cache probe runs while lock is held, so lock can stay taken for up to
                // GLIDE_CACHE_CHECK_WAIT_TIME_MS.
                boolean isInCache = isImageInGlideCache(item, context);
                if (isInCache) {
                    ready.set(true);
                    return;
                }

                long mediaSourceId = item.getMediaSourceId();
                // The media source lookup decides eligibility; a missing source is skipped like
                // any source whose class name is not mediaConnect, compared without case.
                MediaSource mediaSource = RemoteDataSource.getInstance().getMediaSourceById(mediaSourceId);

                // Only media connect items are prefetched.
                if ( mediaSource == null || !mediaSource.getClassName().equalsIgnoreCase("mediaConnect") ) {
                    Timber.d("prefetchOneItem():  Item source is not media connect: %s", item);
                    ready.set(true);
                    return;
                }
            }
            // These fields are read after lock is released; the download itself never runs under
            // lock.
            String thumbnailUrl;
            long id, collectionId, mediaSourceId;
            id = item.getId();
            collectionId = item.getCollectionId();
            mediaSourceId = item.getMediaSourceId();
            thumbnailUrl = item.getThumbnailUrl();

            if ( (thumbnailUrl == null) || (thumbnailUrl.isEmpty()) ) {
                Timber.d("prefetchOneItem():  Thumbnail URL is null");
                ready.set(true);
                return;
            }

            load(context, thumbnailUrl, id, collectionId, mediaSourceId);
        }

        /**
         * Guards tryToLoad: offline items are skipped, and any exception it throws is logged with
         * the decoded URL and frees the worker instead of ending the thread. The item is not
         * re-queued in either case.
         */
        private void load(final Context context, final String url, final long id, final long collectionId, final long mediaSourceId) {
            try {
                if ( !NetworkStateReceiver.isHasInternetConnection(context) ) {
                    Timber.d("load():  No internet connection, returning");
                    ready.set(true);
                    return;
                }
                tryToLoad(context, url, id, collectionId, mediaSourceId);
            } catch (Exception e) {
                Timber.w(e, "load():  Exception ignored on thumbUrl=%s id=%d collectionId=%d mediaSourceId=%d", ThumbnailManager.decodeUrl(url), id, collectionId, mediaSourceId);
                ready.set(true);
            }
        }

        /**
         * Downloads the thumbnail through Glide and blocks this thread on submit().get() until the
         * request settles. Success records the item and frees the worker. On failure with
         * connectivity a separate thread starts the TIFF path; returning false lets the failure
         * reach get(), which throws ExecutionException.
         */
        private void tryToLoad(final Context context, final String url, final long id, final long collectionId, final long mediaSourceId) {
            // ShareOperation.url turns the stored thumbnail URL into the one to request; a null
            // result ends the attempt in the else branch below.
            String newUrl = ShareOperation.url(url);
            if ( newUrl != null ) {
                try {
                    Glide.with(context).asBitmap()
                            .apply(DOWNLOAD_ONLY_OPTIONS.signature(new IndexItemSignature(id)))
                            .load(new KwiltGlideUrl(newUrl, id, "thumb"))
                            .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            try {
                                if ( !NetworkStateReceiver.isHasInternetConnection(context) ) {
                                    Timber.d("tryToLoad.onLoadFailed():  No internet connection, returning false");
                                    ready.set(true);
                                    return false;
                                }

                                // The TIFF path runs on its own thread so this callback returns
                                // without waiting for the raw download and conversion; that thread
                                // sets ready on its own outcomes.
                                new Thread() {
                                    @Override
                                    public void run() {
                                        Timber.d("tryToLoad.onLoadFailed():  Calling tryToLoadTiff in new thread");
                                        tryToLoadTiff(context, url, id, collectionId, mediaSourceId);
                                    }
                                }.start();
                                return false;
                            } catch (Exception ee) {
                                Timber.d(ee, "tryToLoad.onLoadFailed():  Exception caught, returning false false");
                                ready.set(true);
                                return false;
                            }
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            addFetchedItem(id, mediaSourceId);
                            ready.set(true);
                            return false; // Lets Glide notify the target as well
                        }
                    }).submit().get();
                } catch (InterruptedException e) {
                    Timber.d(e, "tryToLoad():  Interrupted, ignoring");
                    ready.set(true);
                } catch (ExecutionException e) {
                    addFetchedItem(id, mediaSourceId);
                    ready.set(true);
                }
            } else {
                Timber.d("tryToLoad():  newUrl is null, setting ready");
                ready.set(true);
            }
        }

        /**
         * Fallback for thumbnails whose Glide load failed: streams the raw bytes to <id>.tiff in
         * the cache directory, converts that to <id>.jpg and loads the JPEG into Glide with the
         * same id signature. Each failure it detects sets ready; the TIFF file is deleted after an
         * incomplete download or once the JPEG load has settled.
         */
        private void tryToLoadTiff(final Context context, final String url, final long id, final long collectionId, final long mediaSourceId) {
            try {
                InputStream stream = null;
                Response response = null;
                final String filename = Long.toString(id);
                final File cacheDirectory = ThumbnailManager.getCacheDirectory(context);
                if (cacheDirectory == null) {
                    Timber.w("tryToLoadTiff():  Cache directory is null, returning");
                    ready.set(true);
                    return;
                }
                // Created on demand; a failed mkdirs is only logged, and the file write below then
                // fails into the IOException branch.
                if (!cacheDirectory.exists() || !cacheDirectory.isDirectory()) {
                    boolean rval = cacheDirectory.mkdirs();
                    if (!rval) {
                        Timber.w("tryToLoadTiff():  Could not create cache directory: %s", cacheDirectory);
                    }
                }
                File mediaFile = new File(cacheDirectory, filename + ".tiff");
                OkHttpClient client = RetrofitHelper.getOkHttpClient();
                String newUrl = ShareOperation.url(url);
                if (newUrl == null) {
                    ready.set(true);
                    return;
                }
                Request request = new Request.Builder().url(newUrl).get().build();
                Call call = client.newCall(request);
                boolean result = false;
                try {
                    response = call.execute();
                    // Only 200 and 201 are accepted; any other status ends the attempt before any
                    // file is written.
                    if (response.code() == 200 || response.code() == 201) {
                        // Get the binary data
                        ResponseBody body = response.body();
                        if (body == null) {
                            Timber.w("tryToLoadTiff():  body is null.  Returning.");
                            ready.set(true);
                            return;
                        }
                        stream = body.byteStream();
                        // Copies in 16 KiB chunks, counting bytes for the completeness check
                        // below.
                        byte[] buff = new byte[16 * 1024];
                        long read = 0;
                        long contentLength = body.contentLength();
                        try (OutputStream sink = new FileOutputStream(mediaFile)) {
                            while (true) {
                                int len = stream.read(buff);
                                if (len == -1) { break; }
                                read += len;
                                sink.write(buff, 0, len);
                            }
                            sink.flush();
                        }
                        // The download counts as complete when the bytes read equal
                        // Content-Length. OkHttp reports -1 when the length is unknown, in which
                        // case reaching the end of the stream counts.
                        result = (contentLength < 0 || read == contentLength);
                    } else {
                        Timber.w("tryToLoadTiff():  Got response code %d.  Returning.", response.code());
                        ready.set(true);
                        return;
                    }

                } catch (IOException e1) {
                    ready.set(true);
                    return;
                } finally {
                    // Closes the body and its stream on every path through the try, including its
                    // early returns.
                    try {
                        if (response != null ? response.body() != null : false) {
                            //noinspection ConstantConditions
                            response.body().close();
                        }
                    }catch (java.lang.NullPointerException npe) {
                        Timber.w(npe, "tryToLoadTiff():  Finally caught exception, 'ignoring'.  url=%s", decodeUrl(url));
                    }
                    if (stream != null) {
                        stream.close();
                    }
                }
                // The JPEG sits next to the TIFF under the same id-based name.
                File jpgFile = new File(cacheDirectory, filename + ".jpg");
                // An incomplete download leaves a partial TIFF, which is removed before giving up.
                if (result == false) {
                    boolean rval = mediaFile.delete();
                    if (!rval) {
                        Timber.w("tryToLoadTiff().reportProgress():  Else - Could not delete mediafile: %s", mediaFile);
                    }
                    ready.set(true);
                    return;
                }

                // Convert the downloaded TIFF to a JPEG and load that into the Glide cache once conversion is complete.
                TiffConverter.ConverterOptions options = new TiffConverter.ConverterOptions();
                // Conversion reports progress through the listener; the Glide load starts only on
                // the call where progress equals max, the end of conversion.
                TiffConverter.convertTiffJpg(mediaFile.getPath(), jpgFile.getPath(), options, new IProgressListener() {
                    @Override
                    public void reportProgress(long progress, long max) {
                        if (progress == max) {
                            try {
                                Glide.with(context)
                                        .asBitmap()
                                        .apply(TIFF_DOWNLOAD_ONLY_OPTIONS.signature(new IndexItemSignature(id)))
                                        .load(new KwiltGlideUrl(jpgFile.getAbsolutePath(), id, "thumb"))
                                .listener(new RequestListener<Bitmap>() {
                                    @Override
                                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                        Timber.w(e, "tryToLoadTiff().reportProgress().onLoadFailed():  Glide exception emitted.  url=%s", decodeUrl(url));
                                        ready.set(true);
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                        // Records the item and collection id pair for thumbnails
                                        // that reached the cache through conversion.
                                        synchronized (cachedTiffs) {
                                            String hash = Hex.fromLongLong(id, collectionId);
                                            cachedTiffs.add(hash);
                                        }
                                        addFetchedItem(id, mediaSourceId);
                                        ready.set(true);
                                        return false; // Lets Glide notify the target as well
                                    }}).submit().get();
                            } catch (InterruptedException e) {
                                ready.set(true);
                            } catch (ExecutionException e) {
                                addFetchedItem(id, mediaSourceId);
                                ready.set(true);
                            } finally {
                                // The TIFF is removed once the JPEG load has settled, whether it
                                // succeeded or not; the JPEG file stays in the cache directory.
                                boolean rval = mediaFile.delete();
                                if (!rval) {
                                    Timber.w("tryToLoadTiff().reportProgress():  Finally - Could not delete mediafile: %s", mediaFile);
                                }
                            }
                        }
                    }
                });

            } catch (Exception e) {
                // Don't let a failure here end the worker thread.
                Timber.w(e, "tryToLoadTiff().reportProgress():  Caught exception");
                ready.set(true);
            }
        }
    }

    /**
     * Requires init to have run first, otherwise throws IllegalStateException.
     */
    public static synchronized ThumbnailManager getInstance() {
        if (manager == null) {
            throw new IllegalStateException("Must be init first");
        }
        return manager;
    }

    /**
     * Returns the tiffCache folder inside the app cache directory without creating it, or null
     * when the context reports no cache directory.
     */
    private static File getInternalCacheDirectory(Context context) {
        File rval;

        rval = context.getCacheDir();
        if (rval == null) {
            return null;
        }

        rval = new File(rval, TIFF_CACHE_DIR);

        return rval;
    }

    /**
     * Picks the TIFF cache location once and memoizes it in cacheDir: the internal one if it
     * already exists, otherwise the external one, which may not exist yet and is created by
     * tryToLoadTiff. Returns null when the context has no external cache directory.
     */
    public static File getCacheDirectory(Context context) {
        if (cacheDir != null) {
            return cacheDir;
        }

        // Prefer the internal cache directory
        cacheDir = getInternalCacheDirectory(context);

        // If this file exists, it is fine to use it.
        if ( (cacheDir != null) && (cacheDir.exists()) ) {
            return cacheDir;
        }

        // Couldnt find an internal cache.  Try external
        File externalCacheDir = context.getExternalCacheDir();
        if (externalCacheDir == null) {
            return null;
        }
        cacheDir = new File(externalCacheDir, TIFF_CACHE_DIR);

        return cacheDir;
    }

    /**
     * Clears only the one-minute probe memo, so the next isImageInGlideCache call asks Glide
     * again; Glide's own caches are untouched.
     */
    public void clearCache() {
        synchronized (urlsInGlideCache) {
            urlsInGlideCache.clear();
        }
    }

    /**
     * Restores fetchedItems from the JSON under THUMBS_KEY in the private thumbman preferences;
     * with no saved value Gson returns null and the map stays empty. The map is static, so each
     * construction replaces its contents with the saved copy.
     */
    private ThumbnailManager(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("thumbman", Context.MODE_PRIVATE);
        final String json = prefs.getString(THUMBS_KEY, null);
        gson = new Gson();
        Type mapType = new TypeToken<Map<Long, Long>>() {}.getType();
        Map<Long, Long> savedSet = gson.fromJson(json, mapType);
        fetchedItems.clear();
        if (savedSet != null && savedSet.isEmpty() == false) {
            fetchedItems.putAll(savedSet);
        }
    }

    /**
     * Each call builds a new instance and replaces the previous one; getInstance returns the
     * latest.
     */
    public static void init(Context context) {
        manager = new ThumbnailManager(context);
    }

    /**
     * Only hands the list over; the worker sorts it in place and resets the cursor when it next
     * picks it up, and a second call before then replaces the first list. The caller must not
     * change the list afterwards.
     */
    public void setData(ArrayList<Pair<Double, IndexItem>> items) {
        synchronized (itemsLock) {
            newItems = items;
        }
        start();
    }

    public void start() {
    }

    /**
     * Sets the static exit flag, which the worker sees at its next loop check; a prefetch already
     * in progress runs to completion.
     */
    public void stop() {
        Timber.d("stop():  Stopping worker thread");
        exit.set(true);
        if (workerThread != null) {
            workerThread.shutdown();
         }
        workerThread = null;
    }

    /**
     * Records the item and serializes the whole map under lock, so the JSON is a consistent
     * snapshot; the preference write happens outside lock via apply(), which saves asynchronously.
     * Recording the same id again overwrites its media source id.
     */
    private void addFetchedItem(final long itemId, final long mediaSourceId) {
        String json = null;
        synchronized (lock) {
            fetchedItems.put(itemId, mediaSourceId);
            json = gson.toJson(fetchedItems);
        }
        if (json != null) {
            // Persist the set to prefs
            prefs.edit().putString(THUMBS_KEY, json).apply();
        }
    }

    /**
     * True only when a worker is assigned and its thread is still running; after stop the
     * reference is null, so this returns false even if the old thread has not finished.
     */
    public boolean isAlive() {
        if(workerThread == null) {
            return false;
        }
        if(! workerThread.isAlive() ) {
            return false;
        }
        return true;
    }
}
