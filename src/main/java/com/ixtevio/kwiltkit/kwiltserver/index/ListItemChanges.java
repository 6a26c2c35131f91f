/*
 * Requests the server's incremental list of index changes and parses the XML reply into Change
 * objects. The request URL names the fields wanted for images, videos and folders, adds the cursor
 * position, limit and deletion flag, and lists the remote storage provider classes. A stored
 * Last-Modified value is sent as If-Modified-Since. The status override flags a 304 as not
 * modified, and the header override then keeps the old date in that case, so it relies on the
 * status being parsed first. In the document, each child of the items element becomes a Change or
 * replaces the cursor. Callers read getChanges, getCursor, getLastModifiedDate and isNotModified
 * afterwards and pass the cursor and date into the next request to continue paging.
 */
package com.ixtevio.kwiltkit.kwiltserver.index;

import android.util.Log;

import com.ixtevio.kwiltkit.DebugTimer;
import com.ixtevio.kwiltkit.geocode.GeocodeLocation;
import com.ixtevio.kwiltkit.geocode.LocationCache;
import com.ixtevio.kwiltkit.index.IndexCollection;
import com.ixtevio.kwiltkit.index.IndexItem;
import com.ixtevio.kwiltkit.index.IndexItemType;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerRequestException;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerResponseException;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerTransaction;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerXML;
import com.ixtevio.kwiltkit.mediasources.MediaSourceProduct;

import java.io.StringWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import okhttp3.Request;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ListItemChanges extends KwiltServerTransaction {

    /**
     * Path under the server base for the changes endpoint.
     */
    protected static final String ENDPOINT_SUBPATH = "/4.0/rest/index/changes";
    /**
     * Computed once, when the class loads.
     */
    protected static final String STORAGE_PROVIDER_CLASSES = getStorageProviderClasses();


    /**
     * Null until a document has been parsed. It stays null on a 304 or when the base parser
     * completes the document step.
     */
    protected List<Change> changes;
    /**
     * Supplied by the caller for the request, then replaced by the cursor element of the response,
     * if one is present.
     */
    protected ChangesCursor cursor;
    /**
     * Used both as the If-Modified-Since input and as the Last-Modified value read from the
     * response.
     */
    protected String lastModifiedDate;
    protected boolean notModified;
    /**
     * Zero means the limit parameter is not sent.
     */
    protected int limit;
    protected boolean omitDeletions;

    public ListItemChanges(ChangesCursor cursor, String lastModifiedDate, int limit, boolean omitDeletions) {
        super(ENDPOINT_SUBPATH);
        this.cursor = cursor;
        this.lastModifiedDate = lastModifiedDate;
        this.limit = limit;
        this.omitDeletions = omitDeletions;
    }

    public int getLimit() {
        return limit;
    }

    public boolean omitDeletions() {
        return omitDeletions;
    }

    public ChangesCursor getCursor() {
        return cursor;
    }

    public String getLastModifiedDate() {
        return lastModifiedDate;
    }

    public boolean isNotModified() {
        return notModified;
    }

    public List<Change> getChanges() {
        return changes;
    }

    @Override
    protected Request.Builder getRequestBuilder() throws KwiltServerRequestException {
        Request.Builder builder = super.getRequestBuilder();

        if(lastModifiedDate != null) {
            builder.header("If-Modified-Since", lastModifiedDate);
        }

        return builder;
    }

    @Override
    protected String getRequestUrl() throws KwiltServerRequestException {
        StringWriter urlWriter = new StringWriter();

        urlWriter.append(baseURL);

        // The field lists for image, video and folder elements decide which attributes
        // convertIndexItem and convertIndexCollection can find.
        urlWriter.append("?image_fields=id,sorting_time,recent,thumbnail_url,source_url,storage_provider_id," +
                "latitude,longitude,type,recent,parent_id,name");
        urlWriter.append("&video_fields=id,mime_type,sorting_time,recent,thumbnail_url,source_url,storage_provider_id," +
                "latitude,longitude,type,recent,parent_id,name");
        urlWriter.append("&folder_fields=id,storage_provider_id,parent_id,name,type");

        // Zero cursor fields are left out. For example, updated 1500 with id 0 adds only
        // "&cursor_updated=1500".
        if(cursor != null && cursor.getItemUpdated() != 0) {
            urlWriter.append(String.format("&cursor_updated=%d", cursor.getItemUpdated()));
        }

        if(cursor != null && cursor.getItemId() != 0) {
            urlWriter.append(String.format("&cursor_id=%d", cursor.getItemId()));
        }

        if(limit != 0) {
            urlWriter.append(String.format("&limit=%d", limit));
        }

        if(omitDeletions) {
            urlWriter.append("&omit_deletions=1");
        }

        // The provider class list is always appended, even when it is empty.
        urlWriter.append("&storage_provider_classes=");
        urlWriter.append(ListItemChanges.STORAGE_PROVIDER_CLASSES);

        Log.e("getRequestUrl", urlWriter.toString());

        return urlWriter.toString();
    }

    /**
     * Comma-joins the class names of all remote-network media source products except dropbox. For
     * example, products a, dropbox and b give "a,b".
     */
    private static String getStorageProviderClasses() {

        StringWriter classesWriter = new StringWriter();

        List<MediaSourceProduct> providers = MediaSourceProduct.getAllByLocation(MediaSourceProduct.MediaSourceProductLocation.RemoteNetwork);

        // The isFirst flag puts a comma only between names, never in front of the first one.
        boolean isFirst = true;

        for(MediaSourceProduct provider : providers) {
            if(!"dropbox".equals(provider.getClassName())) {
                if (!isFirst) {
                    classesWriter.append(',');
                }

                classesWriter.append(provider.getClassName());

                isFirst = false;
            }
        }

        return classesWriter.toString();
    }

    @Override
    protected KwiltServerTransaction.ParseStatus parseResponseStatus() throws KwiltServerResponseException {

        // When the base parser does not complete, the raw response code is recorded. A 304 then
        // marks the result as not modified.
        ParseStatus status = super.parseResponseStatus();
        if(status != ParseStatus.Completed) {
            httpStatusCode = response.code();
        }

        if(httpStatusCode == 304) {
            notModified = true;
        }

        // Completed is always returned, so a 304 or other status does not stop the later parse
        // steps.
        return ParseStatus.Completed;
    }

    @Override
    protected KwiltServerTransaction.ParseStatus parseResponseHeaders() throws KwiltServerResponseException {
        // The new Last-Modified is saved only when the content changed. On a 304 the previous date
        // stays for the next request.
        super.parseResponseHeaders();

        if(!notModified) {
            lastModifiedDate = response.header("Last-Modified");
        }

        return ParseStatus.Completed;
    }

    @Override
    protected ParseStatus parseResponseDocument(Document document) throws KwiltServerResponseException {
        // If the base parser already completed the document, no changes are parsed and changes
        // stays unset.
        ParseStatus status = super.parseResponseDocument(document);

        DebugTimer timer = new DebugTimer();
        timer.start();

        if(status == ParseStatus.Completed) {
            return status;
        }

        Element documentElement = document.getDocumentElement();

        // Any root other than items is rejected with a response exception.
        if (!"items".equals(documentElement.getTagName())) {
            throw new KwiltServerResponseException("Invalid document element in response");
        }

        // A fresh list is made on each parse, so changes from an earlier response are not kept.
        changes = new ArrayList<Change>();

        // Child elements are handled in document order. Tags other than cursor, deleted_item,
        // image, video and folder are skipped.
        for (Element element = KwiltServerXML.firstChildElement(documentElement); element != null; element = KwiltServerXML.nextSiblingElement(element)) {

            String tagName = element.getTagName();

            if("cursor".equals(tagName)) {
                cursor = parseCursor(element);
            } else if("deleted_item".equals(tagName)) {
                changes.add(parseItemDeletion(element));
            } else if("image".equals(tagName) || "video".equals(tagName)) {
                changes.add(parseMedia(element));
            } else if("folder".equals(tagName)) {
                changes.add(parseCollection(element));
            }

        }
        timer.stop();

        Log.d(ListItemChanges.class.getSimpleName(), String.format("Parsing changes response took: %s", timer.toString()));

        return ParseStatus.Completed;
    }

    /**
     * Attributes that are missing leave zero, or false for is_more. is_more is true only for the
     * exact value "1". A non-numeric id or updated value throws NumberFormatException.
     */
    protected ChangesCursor parseCursor(Element element) {
        ChangesCursor cursor = new ChangesCursor();

        String idStr = KwiltServerXML.getAttributeOrNull(element, "id");
        if (idStr != null) {
            cursor.setItemId(Long.parseLong(idStr));
        }

        String updatedStr = KwiltServerXML.getAttributeOrNull(element, "updated");
        if(updatedStr != null) {
            cursor.setItemUpdated(Long.parseLong(updatedStr));
        }

        String moreStr = KwiltServerXML.getAttributeOrNull(element, "is_more");
        if(moreStr != null) {
            cursor.setMore("1".equals(moreStr));
        }


        return cursor;
    }

    /**
     * A deletion becomes a ChangeUnset. A target value is built only for image, video, folder and
     * image_album types. For image or video the element must carry an id, because convertIndexItem
     * throws without one. A user_album gets only its item type, and an unknown type is logged and
     * left without a type.
     */
    protected Change parseItemDeletion(Element element) {
        Change change = new Change();

        change.setChangeType(ChangeType.ChangeUnset);

        String idStr = KwiltServerXML.getAttributeOrNull(element, "id");
        if (idStr != null) {
            change.setItemId(Long.parseLong(idStr));
        }

        String updatedStr = KwiltServerXML.getAttributeOrNull(element, "updated");
        if (updatedStr != null) {
            change.setChangeTimestamp(Long.parseLong(updatedStr));
        }

        String typeStr = KwiltServerXML.getAttributeOrNull(element, "type");
        if (typeStr != null) {
            if("image".equals(typeStr) || "video".equals(typeStr)) {
                change.setTargetValue(convertIndexItem(element));
                change.setItemType(IndexItemType.Media);
            } else if("folder".equals(typeStr) || "image_album".equals(typeStr)) {
                change.setTargetValue(convertIndexCollection(element));
                change.setItemType(IndexItemType.Folder);
            } else if("user_album".equals(typeStr)) {
                change.setItemType(IndexItemType.UserAlbum);
            } else {
                Log.e("ListItemChanges", "Unknown item type: " + typeStr);
            }
        }

        String storageProviderId = KwiltServerXML.getAttributeOrNull(element, "storage_provider_id");
        if (storageProviderId != null) {
            change.setMediaSourceId(Integer.parseInt(storageProviderId));
        }

        return change;
    }

    /**
     * Builds a ChangeSet for a folder. The item id, timestamp and source id are taken from the
     * converted collection, so they come from its id, updated and storage_provider_id attributes.
     */
    protected Change parseCollection(Element element) {

        IndexCollection indexCollection = convertIndexCollection(element);

        Change change = new Change();

        change.setChangeType(ChangeType.ChangeSet);
        change.setTargetValue(indexCollection);
        change.setItemType(IndexItemType.Folder);
        change.setItemId(indexCollection.getId());
        change.setChangeTimestamp(indexCollection.getUpdatedTime().getTime());
        change.setMediaSourceId(indexCollection.getMediaSourceId());

        return change;
    }

    /**
     * Builds a ChangeSet for an image or video. It takes its id, timestamp and source from the
     * converted item in the same way as parseCollection.
     */
    protected Change parseMedia(Element element) {

        IndexItem indexItem = convertIndexItem(element);

        Change change = new Change();

        change.setChangeType(ChangeType.ChangeSet);
        change.setTargetValue(indexItem);
        change.setItemType(IndexItemType.Media);
        change.setItemId(indexItem.getId());
        change.setChangeTimestamp(indexItem.getUpdatedTime().getTime());
        change.setMediaSourceId(indexItem.getMediaSourceId());

        return change;
    }

    /**
     * The id is required and its absence throws IllegalArgumentException. The other attributes are
     * optional. updated is read as epoch milliseconds.
     */
    private IndexCollection convertIndexCollection(Element element) {
        IndexCollection collection = new IndexCollection();

        String idStr = KwiltServerXML.getAttributeOrNull(element, "id");
        if(idStr != null) {
            collection.setId(Long.parseLong(idStr));
        } else {
            throw new IllegalArgumentException("IndexCollection does not have an id");
        }

        String updatedStr = KwiltServerXML.getAttributeOrNull(element, "updated");
        if(updatedStr != null) {
            collection.setUpdatedTime(new java.util.Date(Long.parseLong(updatedStr)));
        }

        String nameStr = KwiltServerXML.getAttributeOrNull(element, "name");
        if(nameStr != null) {
            collection.setName(nameStr);
        }

        String sourceIdStr = KwiltServerXML.getAttributeOrNull(element, "storage_provider_id");
        if(sourceIdStr != null) {
            collection.setMediaSourceId(Integer.parseInt(sourceIdStr));
        }

        String parentIdStr = KwiltServerXML.getAttributeOrNull(element, "parent_id");
        if(parentIdStr != null) {
            collection.setParentCollectionId(Long.parseLong(parentIdStr));
        }


        return collection;
    }

    /**
     * The id is required. All other attributes are optional, and a missing name becomes "Unknown".
     */
    private IndexItem convertIndexItem(Element element) {
        IndexItem indexItem = new IndexItem();

        String idStr = KwiltServerXML.getAttributeOrNull(element, "id");
        if(idStr != null) {
            indexItem.setId(Long.parseLong(idStr));
        } else {
            throw new IllegalArgumentException("IndexItem does not have an id");
        }

        String nameStr = KwiltServerXML.getAttributeOrNull(element, "name");
        if(nameStr != null) {
            indexItem.setTitle(nameStr);
        } else {
            indexItem.setTitle("Unknown");
        }

        String updatedStr = KwiltServerXML.getAttributeOrNull(element, "updated");
        if(updatedStr != null) {
            indexItem.setUpdatedTime(new java.util.Date(Long.parseLong(updatedStr)));
        }

        String sortingTimeStr = KwiltServerXML.getAttributeOrNull(element, "sorting_time");
        if(sortingTimeStr != null) {
            // A sorting_time that parseTimestamp rejects is logged and skipped, so one bad value
            // does not fail the whole response.
            try {
                indexItem.setSortingTime(parseTimestamp(sortingTimeStr));
            } catch (ParseException e) {
                Log.e("ListItemChanges", "Invalid timestamp: " + sortingTimeStr);
                e.printStackTrace();
            }
        } else {
            Log.e("ListItemChanges", "sorting_time null with id: " + idStr);
        }

        String recentStr = KwiltServerXML.getAttributeOrNull(element, "recent");
        if(recentStr != null) {
            // The recent time is also split into year, month and day through a GregorianCalendar
            // in the default time zone. Calendar.MONTH is zero-based, so January is stored as 0.
            try {
                indexItem.setRecentTime(parseTimestamp(recentStr));
                Calendar calendar=new GregorianCalendar();
                calendar.setTime(parseTimestamp(recentStr));
                indexItem.setYear(calendar.get(Calendar.YEAR));
                indexItem.setMonth(calendar.get(Calendar.MONTH));
                indexItem.setDay(calendar.get(Calendar.DATE));
            } catch (ParseException e) {
                Log.e("ListItemChanges", "Invalid timestamp: " + recentStr);
                e.printStackTrace();
            }
        }

        String thumbUrlStr = KwiltServerXML.getAttributeOrNull(element, "thumbnail_url");
        if(thumbUrlStr != null) {
            indexItem.setThumbnailUrl(thumbUrlStr);
        }

        String sourceUrl = KwiltServerXML.getAttributeOrNull(element, "source_url");
        if(sourceUrl != null) {
            indexItem.setSourceUrl(sourceUrl);
        }

        String mimeStr = KwiltServerXML.getAttributeOrNull(element, "mime_type");
        if(mimeStr != null) {
            indexItem.setMimeType(mimeStr);
        }

        String storageProviderStr = KwiltServerXML.getAttributeOrNull(element, "storage_provider_id");
        if(storageProviderStr != null) {
            indexItem.setMediaSourceId(Integer.parseInt(storageProviderStr));
        }

        String parentIdStr = KwiltServerXML.getAttributeOrNull(element, "parent_id");
        if(parentIdStr != null) {
            indexItem.setCollectionId(Long.parseLong(parentIdStr));
        }

        // A non-numeric latitude or longitude throws NumberFormatException.
        String latitudeStr = KwiltServerXML.getAttributeOrNull(element, "latitude");
        if(latitudeStr != null) {
            indexItem.setLatitude(Double.parseDouble(latitudeStr));
        }

        String longitudeStr = KwiltServerXML.getAttributeOrNull(element, "longitude");
        if(longitudeStr != null) {
            indexItem.setLongitude(Double.parseDouble(longitudeStr));
        }

        // Geocoding runs only when both coordinates are present and not both zero. (0, 0) is
        // treated as no location, while (0.0, 12.5) is still looked up.
        if(latitudeStr != null && longitudeStr != null) {
            Double lat = indexItem.getLatitude();
            Double lng = indexItem.getLongitude();
            if(lat != 0.0 || lng != 0.0) {
                GeocodeLocation geocodeLocation = LocationCache.getInstance().geocodeCoordinates(indexItem.getLatitude(), indexItem.getLongitude());
                // A failed lookup leaves continent, country and city unset.
                if (geocodeLocation != null) {
                    indexItem.setContinent(geocodeLocation.getContinent());
                    indexItem.setCountry(geocodeLocation.getCountry());
                    indexItem.setCity(geocodeLocation.getCity());
                }
            }
        }

        return indexItem;
    }
}
