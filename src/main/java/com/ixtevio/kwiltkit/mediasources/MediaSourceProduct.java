/*
 * Keeps a fixed catalogue of media source products, each with an id, class name, display name,
 * icon, type, location and deletion flag. The static block builds each product once at class load
 * and registers it in four maps: by id, by class name, and in per-location and per-type lists,
 * which the static getters read. Products have no setters, and MediaSource resolves its product
 * through getById or getByClassName. Location drives the network checks: only LocalDevice needs no
 * network, and only RemoteNetwork needs the internet.
 */
package com.ixtevio.kwiltkit.mediasources;

import com.ixtevio.kwiltkit.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class MediaSourceProduct {

    /**
     * Where a product's data is reached from; requiresNetwork and requiresInternet decide from
     * this value.
     */
    public enum MediaSourceProductLocation {
        LocalDevice,
        LocalNetwork,
        RemoteNetwork
    }

    /**
     * Groups products into the per-type lists returned by getAllByType.
     */
    public enum MediaSourceProductType {
        LocalDevice,
        CloudStorage,
        SocialMedia,
        StorageDevice
    }

    public static final int GROUP_COUNT = 3;

    public static final int LOCAL_COUNT = 1;
    public static final int CLOUD_COUNT = 4;
    /**
     * The same id that MediaSource's local-device constructor looks up.
     */
    public static final long MSP_ID_LOCAL = -1l;
    public static final String MSP_CLASS_LOCAL = "local";
    public static final String LOCAL_NAME = "My Devices";
    public static final String MSP_CLASS_ONE_DRIVE = "microsoft";
    public static final long MSP_ID_ONE_DRIVE = 3;

    public static final String MSP_CLASS_DROPBOX = "dropbox";
    public static final long MSP_ID_DROPBOX = 7;

    public static final long MSP_ID_DROPBOXV2 = 28;
    public static final String MSP_CLASS_DROPBOXV2 = "dropboxV2";

    public static final String MSP_CLASS_GOOGLE_DRIVE = "googleDrive";
    public static final long MSP_ID_GOOGLE_DRIVE = 17;

    public static final String MSP_CLASS_AMAZON_CLOUD_DRIVE = "amazonCloudDrive";
    public static final long MSP_ID_AMAZON_CLOUD_DRIVE = 25;

    public static final String CLOUD_NAME = "Cloud";

    public static final int SOCIAL_COUNT = 7;
    public static final String SOCIAL_NAME = "Social";

    public static final String MSP_CLASS_FACEBOOK = "facebook";
    public static final long MSP_ID_FACEBOOK = 9;

    public static final long MSP_ID_HIPSERV = 8;
    public static final String MSP_CLASS_HIPSERV = "hipServ";

    public static final String MSP_CLASS_TWITTER = "twitter";
    public static final long MSP_ID_TWITTER = 11;

    public static final long MSP_ID_KWILT_STREAMER = 18;
    public static final String MSP_CLASS_KWILT_STREAMER = "mediaConnect";

    public static final String MSP_CLASS_INSTAGRAM = "instagram";
    public static final long MSP_ID_INSTAGRAM = 19;

    public static final String MSP_CLASS_FLICKR = "flickr";
    public static final long MSP_ID_FLICKR = 20;

    public static final String MSP_CLASS_GOOGLE_PLUS = "googlePlus";
    public static final long MSP_ID_GOOGLE_PLUS = 21;

    public static final String MSP_CLASS_PHOTOBUCKET = "photobucket";
    public static final long MSP_ID_PHOTOBUCKET = 23;

    public static final String MSP_CLASS_TUMBLR = "tumblr";
    public static final long MSP_ID_TUMBLR = 24;

    public static final String MSP_CLASS_PETZI = "petzi";
    public static final long MSP_ID_PETZI = 27;

    public static final String STORAGE_DEVICE_NAME = "Storage Devices";
    public static final int STORAGE_COUNT = 1;
    public static final long MSP_ID_SHOEBOX = 29;

    public static final String MSP_CLASS_DLNA = "local";
    public static final long MSP_ID_DLNA = -2;


    /**
     * Set once by the constructor and afterwards only read through the getters of this class.
     */
    protected long id;
    protected String className;
    protected String name;
    protected int iconResource;
    protected MediaSourceProductType type;
    protected MediaSourceProductLocation location;
    protected boolean deletionCapable;


    /**
     * Id to product; a later registration with the same id replaces the earlier entry.
     */
    protected static final Map<Long, MediaSourceProduct> MEDIA_SOURCE_PRODUCT_ID_MAP
            = new HashMap<>();

    /**
     * Class name to product, used by MediaSource.getProduct; a later registration with the same
     * class name replaces the earlier one.
     */
    protected static final Map<String, MediaSourceProduct> MEDIA_SOURCE_PRODUCT_CLASS_NAME_MAP
            = new HashMap<>();
    /**
     * Filled in registration order, so each list keeps the order of the addProduct calls in the
     * static block.
     */
    protected static final Map<MediaSourceProductLocation, ArrayList<MediaSourceProduct>>
            MEDIA_SOURCE_PRODUCT_LOCATION_MAP = new HashMap<>();
    protected static final Map<MediaSourceProductType, ArrayList<MediaSourceProduct>>
            MEDIA_SOURCE_PRODUCT_TYPE_MAP = new HashMap<>();

    static {
        // Every location and type gets an empty list before any addProduct call, because
        // addProduct appends to the list it fetches and would fail on a missing key. These puts
        // must therefore stay at the top of the block.
        MEDIA_SOURCE_PRODUCT_LOCATION_MAP.put(MediaSourceProductLocation.LocalDevice,
                new ArrayList<MediaSourceProduct>());
        MEDIA_SOURCE_PRODUCT_LOCATION_MAP.put(MediaSourceProductLocation.LocalNetwork,
                new ArrayList<MediaSourceProduct>());
        MEDIA_SOURCE_PRODUCT_LOCATION_MAP.put(MediaSourceProductLocation.RemoteNetwork,
                new ArrayList<MediaSourceProduct>());

        MEDIA_SOURCE_PRODUCT_TYPE_MAP.put(MediaSourceProductType.LocalDevice,
                new ArrayList<MediaSourceProduct>());
        MEDIA_SOURCE_PRODUCT_TYPE_MAP.put(MediaSourceProductType.SocialMedia,
                new ArrayList<MediaSourceProduct>());
        MEDIA_SOURCE_PRODUCT_TYPE_MAP.put(MediaSourceProductType.CloudStorage,
                new ArrayList<MediaSourceProduct>());
        MEDIA_SOURCE_PRODUCT_TYPE_MAP.put(MediaSourceProductType.StorageDevice,
                new ArrayList<MediaSourceProduct>());

        // Only the two local entries pass an explicit location; all the others use the
        // six-argument overload, which places them at RemoteNetwork.
        addProduct(MSP_ID_LOCAL, MSP_CLASS_LOCAL, "Local Device", R.drawable.stream_android,
                MediaSourceProductType.LocalDevice,
                MediaSourceProductLocation.LocalDevice, true);
        addProduct(MSP_ID_DLNA, MSP_CLASS_DLNA, "DLNA", R.drawable.stream_android,
                MediaSourceProductType.LocalDevice,
                MediaSourceProductLocation.LocalNetwork, false);

        addProduct(MSP_ID_ONE_DRIVE, MSP_CLASS_ONE_DRIVE, "OneDrive", R.drawable.stream_onedrive, MediaSourceProductType.CloudStorage, false);
        addProduct(MSP_ID_DROPBOX, MSP_CLASS_DROPBOX, "Dropbox", R.drawable.stream_dropbox, MediaSourceProductType.CloudStorage, false);
        addProduct(MSP_ID_DROPBOXV2, MSP_CLASS_DROPBOXV2, "Dropbox", R.drawable.stream_dropbox, MediaSourceProductType.CloudStorage, false);
        addProduct(MSP_ID_GOOGLE_DRIVE, MSP_CLASS_GOOGLE_DRIVE, "Google Drive", R.drawable.stream_googledrive, MediaSourceProductType.CloudStorage, false);

        addProduct(MSP_ID_FACEBOOK, MSP_CLASS_FACEBOOK, "Facebook", R.drawable.stream_facebook, MediaSourceProductType.SocialMedia, false);
        addProduct(MSP_ID_TWITTER, MSP_CLASS_TWITTER, "Twitter", R.drawable.stream_twitter, MediaSourceProductType.SocialMedia, false);
        // The streamer is the only StorageDevice entry, and together with the local device it is
        // one of the two products marked deletion capable.
        addProduct(MSP_ID_KWILT_STREAMER, MSP_CLASS_KWILT_STREAMER, "Kwilt Streamer", R.drawable.vc_icon_stream, MediaSourceProductType.StorageDevice, true);
        addProduct(MSP_ID_INSTAGRAM, MSP_CLASS_INSTAGRAM, "Instagram", R.drawable.stream_instagram, MediaSourceProductType.SocialMedia, false);
        addProduct(MSP_ID_FLICKR, MSP_CLASS_FLICKR, "Flickr", R.drawable.stream_flickr, MediaSourceProductType.SocialMedia, false);
        addProduct(MSP_ID_GOOGLE_PLUS, MSP_CLASS_GOOGLE_PLUS, "Google Photos", R.drawable.stream_google_photos, MediaSourceProductType.SocialMedia, false);
        addProduct(MSP_ID_PHOTOBUCKET, MSP_CLASS_PHOTOBUCKET, "Photobucket", R.drawable.stream_photobucket, MediaSourceProductType.SocialMedia, false);
        addProduct(MSP_ID_TUMBLR, MSP_CLASS_TUMBLR, "Tumblr", R.drawable.stream_tumblr, MediaSourceProductType.SocialMedia, false);
        addProduct(MSP_ID_AMAZON_CLOUD_DRIVE, MSP_CLASS_AMAZON_CLOUD_DRIVE, "Amazon CloudDrive", R.drawable.stream_amazon, MediaSourceProductType.CloudStorage, false);
        addProduct(MSP_ID_PETZI, MSP_CLASS_PETZI, "Petzi", R.drawable.stream_petzi, MediaSourceProductType.SocialMedia, false);
    }

    public MediaSourceProduct(final long id, final String className, final String name,
                                 final int iconResource,
                                 final MediaSourceProductType type,
                                 final MediaSourceProductLocation location,
                                 final boolean deletionCapable) {

        this.id = id;
        this.className = className;
        this.name = name;
        this.iconResource = iconResource;
        this.type = type;
        this.location = location;
        this.deletionCapable = deletionCapable;
    }

    public long getId() {
        return id;
    }

    public String getClassName() {
        return className;
    }

    public String getName() {
        return name;
    }

    public int getIconResource() {
        return iconResource;
    }

    public MediaSourceProductLocation getLocation() {
        return location;
    }

    public MediaSourceProductType getType() {
        return type;
    }

    /**
     * Example: DLNA (LocalNetwork) gives true here but false from requiresInternet. Dropbox
     * (RemoteNetwork) gives true for both, and the local device gives false for both.
     */
    public boolean requiresNetwork() {
        return (location != MediaSourceProductLocation.LocalDevice);
    }

    public boolean requiresInternet() {
        return (location == MediaSourceProductLocation.RemoteNetwork);
    }

    public boolean isDeletionCapable() {
        return deletionCapable;
    }

    /**
     * Returns null for any id that no addProduct call registered.
     */
    @Nullable
    public static MediaSourceProduct getById(final long id) {
        return MEDIA_SOURCE_PRODUCT_ID_MAP.get(id);
    }

    /**
     * Also returns null for unregistered names, including a null name, since HashMap allows a
     * null-key lookup.
     */
    public static MediaSourceProduct getByClassName(final String className) {
        return MEDIA_SOURCE_PRODUCT_CLASS_NAME_MAP.get(className);
    }

    /**
     * Returns the registry's own list, not a copy, so a caller that changes it changes what later
     * callers get. Every location has a list, so null comes back only for a null argument.
     */
    public static List<MediaSourceProduct> getAllByLocation(final MediaSourceProductLocation location) {
        return MEDIA_SOURCE_PRODUCT_LOCATION_MAP.get(location);
    }

    public static List<MediaSourceProduct> getAllByType(final MediaSourceProductType type) {
        return MEDIA_SOURCE_PRODUCT_TYPE_MAP.get(type);
    }

    /**
     * Shorthand for the cloud and social entries, which all sit at RemoteNetwork.
     */
    private static void addProduct(final long id, final String className,
                                   final String name, final int iconResource, final MediaSourceProductType type, final boolean deletionCapable) {
        addProduct(id, className, name, iconResource, type,
                MediaSourceProductLocation.RemoteNetwork, deletionCapable);
    }

    private static void addProduct(final long id, final String className,
                                   final String name, final int iconResource, final MediaSourceProductType type,
                                   final MediaSourceProductLocation location, final boolean deletionCapable) {

        // Registers the product in all four maps; the location and type lists must already exist,
        // as the static block ensures.
        final MediaSourceProduct product = new MediaSourceProduct(id, className, name, iconResource, type, location, deletionCapable);
        MEDIA_SOURCE_PRODUCT_ID_MAP.put(id, product);
        MEDIA_SOURCE_PRODUCT_CLASS_NAME_MAP.put(className, product);
        MEDIA_SOURCE_PRODUCT_LOCATION_MAP.get(product.getLocation()).add(product);
        MEDIA_SOURCE_PRODUCT_TYPE_MAP.get(product.getType()).add(product);
    }
}
