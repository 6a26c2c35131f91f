/*
 * Builds the item lists shown on the photostream screen: section headers followed by entries for
 * the Android device, an add-device entry, storage devices, social services and cloud services.
 * Each Observable assembles its list when subscribed and emits it once without completing;
 * executeOnce adds first() to end after that value. generateItemsForType matches the ids from
 * RemoteDataSync to products by class name through RemoteDataSource, producing one item per
 * matching source and a placeholder for products without one, and can sort them.
 * getDrawableResource picks an icon from the product class name, and for "mediaConnect" from the
 * source's account holder prefix.
 */
package com.ixtevio.kwiltkit.domain;

import android.os.Build;

import com.ixtevio.kwiltkit.R;
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSource;
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSync;
import com.ixtevio.kwiltkit.mediasources.MediaSource;
import com.ixtevio.kwiltkit.mediasources.MediaSourceProduct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import rx.Emitter;
import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Observes photostream screen items
 */
public class GetPhotoStreamViewItems {

    /**
     * Title of the add-device entry placed in the "My Devices" section.
     */
    public static final String SHOEBOX_COMPATIBLE_ROUTER = "Add a Kwilt device";

    /**
     * Account holder prefixes that getKwiltSteamerIcon tests to pick a device icon.
     */
    private static final String NETGEAR_PREFIX = "ND";
    private static final String DLINK_PREFIX = "NE";

    /**
     * With MEDIA_SOURCES the order is header, Android device, add-device entry, storage devices,
     * then Social and Cloud sections; any other mode drops the Android device and storage devices
     * but keeps the add-device entry.
     */
    public Observable<List<PhotoStreamResourceProvider>> execute(final boolean isSort,
                                                                 final int sourcesDisplayMode) {
        return Observable.create(new Action1<Emitter<List<PhotoStreamResourceProvider>>>() {
            @Override
            public void call(Emitter<List<PhotoStreamResourceProvider>> subscriber) {

                RemoteDataSync remoteDataSync = RemoteDataSync.getInstance();
                List<PhotoStreamResourceProvider> sources = new ArrayList<>();

                // Storage device section
                sources.add(new PhotoStreamHeaderItem("My Devices"));

                if (sourcesDisplayMode == SourcesDisplayMode.MEDIA_SOURCES) {
                    // Uses product id -1, the same source id GetMosaicIndexItems treats as the
                    // local device.
                    sources.add(new PhotoStreamItem("Android Device", Build.MODEL,
                            R.drawable.stream_android,
                            MediaSourceProduct.getById(-1L),
                            new MediaSource(Build.MODEL)));
                }
                // Has an empty subtitle and no product or source.
                sources.add(new PhotoStreamItem(SHOEBOX_COMPATIBLE_ROUTER, "",
                        R.drawable.ic_kwilt_device, null, null));
                if (sourcesDisplayMode == SourcesDisplayMode.MEDIA_SOURCES) {
                    sources.addAll(generateItemsForType(
                            remoteDataSync.getStorageDevice(),
                            MediaSourceProduct.MediaSourceProductType.StorageDevice, isSort));
                }

                // Social section
                sources.add(new PhotoStreamHeaderItem("Social"));
                sources.addAll(generateItemsForType(
                        remoteDataSync.getSocial(),
                        MediaSourceProduct.MediaSourceProductType.SocialMedia, isSort));

                // Cloud section
                sources.add(new PhotoStreamHeaderItem("Cloud"));
                sources.addAll(generateItemsForType(
                        remoteDataSync.getCloud(),
                        MediaSourceProduct.MediaSourceProductType.CloudStorage, isSort));

                // onCompleted is never called, so subscribers waiting for completion keep waiting;
                // executeOnce relies on first() instead.
                subscriber.onNext(sources);
            }
        }, Emitter.BackpressureMode.BUFFER);
    }

    /**
     * Emits only the "My Devices" header and the storage device items, always sorted, and, like
     * execute, never completes.
     */
    public Observable<List<PhotoStreamResourceProvider>> executeShoeboxes() {
        return Observable.create(new Action1<Emitter<List<PhotoStreamResourceProvider>>>() {
            @Override
            public void call(Emitter<List<PhotoStreamResourceProvider>> subscriber) {

                List<PhotoStreamResourceProvider> sources = new ArrayList<>();

                RemoteDataSync remoteDataSync = RemoteDataSync.getInstance();

                // Storage device section
                sources.add(new PhotoStreamHeaderItem("My Devices"));
                sources.addAll(generateItemsForType(
                        remoteDataSync.getStorageDevice(),
                        MediaSourceProduct.MediaSourceProductType.StorageDevice, true));
                subscriber.onNext(sources);
            }
        }, Emitter.BackpressureMode.BUFFER);
    }


    /**
     * The identity map leaves the value unchanged; flatMap switches to a sorted MEDIA_SOURCES
     * list, and first() takes that single list and then completes.
     */
    public Observable<List<PhotoStreamResourceProvider>> executeOnce() {

        return Observable.just(true)
                .map(new Func1<Boolean, Boolean>() {
                    @Override
                    public Boolean call(Boolean aBoolean) {
                        return aBoolean;
                    }
                })
                .flatMap(new Func1<Boolean, Observable<List<PhotoStreamResourceProvider>>>() {
                    @Override
                    public Observable<List<PhotoStreamResourceProvider>> call(Boolean aBoolean) {
                        return execute(true, SourcesDisplayMode.MEDIA_SOURCES);
                    }
                })
                .first();
    }


    /**
     * Each product yields one item per id whose source has the same class name, or one placeholder
     * when none matches. For example, two Dropbox accounts give two items, and no Flickr account
     * gives one Flickr item with a null subtitle and source.
     */
    private ArrayList<PhotoStreamResourceProvider> generateItemsForType(ArrayList<Long> mediaSourceIds,
                                                                        MediaSourceProduct.MediaSourceProductType mediaSourceProductType, boolean sort) {

        RemoteDataSource remoteDataSource = RemoteDataSource.getInstance();
        MediaSource mediaSource;
        MediaSourceProduct mediaSourceProduct;
        List<MediaSourceProduct> mediaSourceProducts = MediaSourceProduct.getAllByType(mediaSourceProductType);
        ArrayList<PhotoStreamResourceProvider> photoStreamResourceProviders = new ArrayList<>();
        boolean hasProvider;

        for (MediaSourceProduct msp : mediaSourceProducts) {

            // Defensive coding
            if (null == msp) {
                continue;
            }

            mediaSourceProduct = msp;
            hasProvider = false;

            for (Long mediaId : mediaSourceIds) {

                // Defensive coding
                if (null == mediaId) {
                    continue;
                }

                // Ids with no known source are skipped, so a product whose only source is missing
                // still gets a placeholder.
                mediaSource = remoteDataSource.getMediaSourceById(mediaId);

                // Defensive coding
                if (null == mediaSource) {
                    continue;
                }

                if (mediaSource.getClassName().equals(mediaSourceProduct.getClassName())) {

                    photoStreamResourceProviders.add(new PhotoStreamItem(mediaSource.getFriendlyName(),
                            mediaSource.getAccountHolder(),
                            getDrawableResource(mediaSourceProduct.getClassName(), mediaSource),
                            mediaSourceProduct, mediaSource));
                    hasProvider = true;
                }
            }

            if (!hasProvider)
                photoStreamResourceProviders.add(new PhotoStreamItem(mediaSourceProduct.getName(),
                        null,
                        getDrawableResource(mediaSourceProduct.getClassName(), null),
                        mediaSourceProduct, null));
        }

        if (!sort) {
            return photoStreamResourceProviders;
        }

        // The cast holds because this method adds only PhotoStreamItem objects. Items whose
        // isBound() is true come first, and ties are ordered by title ignoring case: bound "zeta",
        // unbound "Alpha" and bound "beta" sort as beta, zeta, Alpha.
        Collections.sort(photoStreamResourceProviders, new Comparator<PhotoStreamResourceProvider>() {
            @Override
            public int compare(PhotoStreamResourceProvider lhs, PhotoStreamResourceProvider rhs) {
                PhotoStreamItem lhsMediaSource = (PhotoStreamItem) lhs;
                PhotoStreamItem rhsMediaSource = (PhotoStreamItem) rhs;
                if (lhsMediaSource.isBound() == rhsMediaSource.isBound()) {
                    return lhsMediaSource.getTitle().compareToIgnoreCase(rhsMediaSource.getTitle());
                } else {
                    return lhsMediaSource.isBound() ? -1 : 1;
                }
            }
        });
        return photoStreamResourceProviders;
    }

    /**
     * Both Dropbox class names share one icon, any unlisted name falls back to stream_petzi, and a
     * null className throws NullPointerException from the string switch.
     */
    private int getDrawableResource(String className, MediaSource mediaSource) {
        int drawableResource;
        switch (className) {
            case "dropbox":
                drawableResource = R.drawable.stream_dropbox;
                break;
            case "dropboxV2":
                drawableResource = R.drawable.stream_dropbox;
                break;
            case "googleDrive":
                drawableResource = R.drawable.stream_googledrive;
                break;
            case "googlePlus":
                drawableResource = R.drawable.stream_google_photos;
                break;
            case "flickr":
                drawableResource = R.drawable.stream_flickr;
                break;
            case "amazonCloudDrive":
                drawableResource = R.drawable.stream_amazon;
                break;
            case "facebook":
                drawableResource = R.drawable.stream_facebook;
                break;
            case "instagram":
                drawableResource = R.drawable.stream_instagram;
                break;
            case "twitter":
                drawableResource = R.drawable.stream_twitter;
                break;
            case "tumblr":
                drawableResource = R.drawable.stream_tumblr;
                break;
            case "microsoft":
                drawableResource = R.drawable.stream_onedrive;
                break;
            case "mediaConnect":
                // Only this case depends on the source, which is null for placeholders.
                drawableResource = getKwiltSteamerIcon(mediaSource);
                break;
            case "photobucket":
                drawableResource = R.drawable.stream_photobucket;
                break;
            default:
                drawableResource = R.drawable.stream_petzi;
        }
        return drawableResource;
    }

    private int getKwiltSteamerIcon(MediaSource mediaSource) {
        // A null source becomes an empty string, which matches neither prefix and gives the
        // generic device icon.
        String accountHolder = mediaSource == null ? "" : mediaSource.getAccountHolder();
        if (accountHolder.startsWith(NETGEAR_PREFIX))
            return R.drawable.vc_stream_netgear;
        else if (accountHolder.startsWith(DLINK_PREFIX))
            return R.drawable.vc_stream_dlink;
        else
            return R.drawable.ic_kwilt_device;
    }

    /**
     * Only MEDIA_SOURCES is checked in this file, so ADD_MEDIA_SOURCES and MANAGE_SHOEBOX produce
     * the same list from execute.
     */
    public static class SourcesDisplayMode {

        public static final int MEDIA_SOURCES = 0;
        public static final int ADD_MEDIA_SOURCES = 1;
        public static final int MANAGE_SHOEBOX = 2;

    }
}
