/*
 * Realm-persisted, Parcelable record for one indexed media entry or collection. It holds source
 * and thumbnail URLs, MIME type, location names, date parts and upload and storage details.
 * Location strings default to UNKNOWN in every constructor, and their getters substitute UNKNOWN
 * for null. Year, month and day are cached fields that updateDate derives lazily from recentTime
 * when a getter finds them zero. The URL getters resolve stored URLs through the media source for
 * mediaSourceId on each call, and only a subset of fields crosses a Parcel, in one fixed order
 * shared by writeToParcel and the Parcel constructor.
 */
package com.ixtevio.kwiltkit.index;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;

import com.ixtevio.kwiltkit.Helper.Exclude;
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSource;
import com.ixtevio.kwiltkit.domain.QueryParameters;
import com.ixtevio.kwiltkit.mediasources.MediaSource;

import io.realm.RealmObject;

import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import timber.log.Timber;

public class IndexItem extends RealmObject implements Parcelable {

    private long id;
    private long mediaSourceId;
    /**
     * Not carried through the Parcel; the copy constructor transfers updatedTime and recentTime
     * but not sortingTime.
     */
    @Exclude
    private Date sortingTime;
    @Exclude
    private Date updatedTime;
    /**
     * Source of year, month and day whenever updateDate runs; while it is null those fields are
     * left as they are.
     */
    @Exclude
    private Date recentTime;
    private String thumbnailUrl;
    private String sourceUrl;
    private String mimeType;
    private Double longitude;
    private Double latitude;
    private String continent;
    private String country;
    private String city;
    private long collectionId;
    /**
     * Cached date parts. Month is zero-based as in Calendar.MONTH, and the getters read 0 in any
     * of the three as not yet derived.
     */
    private int year;
    private int month;
    private int day;
    private int orientation;
    private boolean isCollection;
    private QueryParameters queryParameters;
    // region Collection
    private String collectionName;
    /**
     * Carried through the Parcel but not copied by the copy constructor.
     */
    private long itemCount;
    // endregion
    private String title;
    private Date modifiedTime;
    private boolean isCheck;
    private boolean isRaw;
    private String rawId;
    private String size;

    private String idShoeboxFile;

    /**
     * Public, set true by every constructor, and not written to the Parcel.
     */
    public boolean uploaded;

    private String mountPointBaseName;
    private String uploadDir;
    private String totalVolumes;

    private float usagePercent;

    /**
     * Default for continent, country and city, assigned in every constructor and returned by their
     * getters in place of null.
     */
    private final static String UNKNOWN = "Unknown";

    public IndexItem() { continent = UNKNOWN; country = UNKNOWN; city = UNKNOWN; uploaded = true; }

    public IndexItem(long id) { continent = UNKNOWN; country = UNKNOWN; city = UNKNOWN; uploaded = true; this.id = id; }

    public IndexItem(String sourceUrl, String mimeType) {
        continent = UNKNOWN;
        country = UNKNOWN;
        city = UNKNOWN;
        uploaded = true;
        this.sourceUrl = sourceUrl;
        this.mimeType = mimeType;
    }

    @Override
    public String toString() {
        return "IndexItem{" +
                "id=" + id +
                ", mediaSourceId=" + mediaSourceId +
                ", sortingTime=" + sortingTime +
                ", updatedTime=" + updatedTime +
                ", recentTime=" + recentTime +
                ", thumbnailUrl='" + thumbnailUrl + '\'' +
                ", sourceUrl='" + sourceUrl + '\'' +
                ", mimeType='" + mimeType + '\'' +
                ", longitude=" + longitude +
                ", latitude=" + latitude +
                ", continent='" + continent + '\'' +
                ", country='" + country + '\'' +
                ", city='" + city + '\'' +
                ", collectionId=" + collectionId +
                ", year=" + year +
                ", month=" + month +
                ", day=" + day +
                ", orientation=" + orientation +
                ", isCollection=" + isCollection +
                ", queryParameters=" + queryParameters +
                ", collectionName='" + collectionName + '\'' +
                ", itemCount=" + itemCount +
                ", title='" + title + '\'' +
                ", modifiedTime=" + modifiedTime +
                ", isCheck=" + isCheck +
                ", isRaw=" + isRaw +
                ", rawId='" + rawId + '\'' +
                ", size='" + size + '\'' +
                ", idShoeboxFile='" + idShoeboxFile + '\'' +
                ", uploaded=" + uploaded +
                ", mountPointBaseName='" + mountPointBaseName + '\'' +
                ", uploadDir='" + uploadDir + '\'' +
                '}';
    }

    /**
     * Fills year, month and day from recentTime in the device's default time zone, so the same
     * instant near midnight can give different days on differently configured devices. For a March
     * recentTime, month becomes 2, which getMonth reports as 3. Does nothing when recentTime is
     * null.
     */
    private void updateDate(){

        if(this.recentTime != null) {
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(this.recentTime);

            this.year = calendar.get(Calendar.YEAR);
            this.month = calendar.get(Calendar.MONTH);
            this.day = calendar.get(Calendar.DAY_OF_MONTH);
        }
    }

    /**
     * Rebuilds items from a Parcel through the protected Parcel constructor.
     */
    public static final Parcelable.Creator<IndexItem> CREATOR = new Parcelable.Creator<IndexItem>() {
        public IndexItem createFromParcel(Parcel p) {
            return new IndexItem(p);
        }

        public IndexItem[] newArray(int size) {
            return new IndexItem[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
     * a field on one side only misaligns every later read.
     */
    protected IndexItem(Parcel p) {

        continent = UNKNOWN;
        country = UNKNOWN;
        city = UNKNOWN;
        uploaded = true;


        id = p.readLong();
        mediaSourceId = p.readLong();
        thumbnailUrl = p.readString();
        sourceUrl = p.readString();
        mimeType = p.readString();
        // These reads replace the UNKNOWN defaults and may yield null, which the getters map back
        // to UNKNOWN.
        continent = p.readString();
        country = p.readString();
        city = p.readString();
        collectionId = p.readLong();
        year = p.readInt();
        month = p.readInt();
        day = p.readInt();
        orientation = p.readInt();
        isCollection = p.readByte() != 0;
        // Uses the QueryParameters class loader so the nested Parcelable can be created; a null
        // written on the other side reads back as null.
        queryParameters = p.readParcelable(QueryParameters.class.getClassLoader());
        collectionName = p.readString();
        itemCount = p.readLong();
        title = p.readString();

        // recentTime is not in the Parcel and is still null here, so this call leaves the year,
        // month and day read above untouched.
        updateDate();
    }




    /**
     * Copies a subset of item's fields through its getters, so URLs arrive already mapped by
     * item's media source and null location names arrive as UNKNOWN. sortingTime, queryParameters,
     * itemCount, isCollection, the raw fields, upload and storage details keep their defaults.
     */
    public IndexItem(IndexItem item) {
        continent = UNKNOWN;
        country = UNKNOWN;
        city = UNKNOWN;
        uploaded = true;

        this.setId(item.getId());
        this.setTitle(item.getTitle());
        this.setMediaSourceId(item.getMediaSourceId());
        this.setSourceUrl(item.getSourceUrl());
        this.setMimeType(item.getMimeType());
        this.setThumbnailUrl(item.getThumbnailUrl());
        this.setLongitude(item.getLongitude());
        this.setLatitude(item.getLatitude());
        this.setUpdatedTime(item.getUpdatedTime());
        this.setRecentTime(item.getRecentTime());
        this.setModifiedTime(item.getModifiedTime());
        this.setCity(item.getCity());
        this.setCountry(item.getCountry());
        this.setContinent(item.getContinent());
        this.setCollectionId(item.getCollectionId());
        this.setCollectionName(item.getCollectionName());
        this.setOrientation(item.getOrientation());

        // Derives year, month and day from the copied recentTime, since those fields are not
        // copied themselves.
        updateDate();
    }



    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes only the fields the Parcel constructor reads back. Dates, the raw and upload fields
     * and storage details are not transferred.
     */
    @Override
    public void writeToParcel(Parcel p, int flags) {

        p.writeLong(id);
        p.writeLong(mediaSourceId);
        p.writeString(thumbnailUrl);
        p.writeString(sourceUrl);
        p.writeString(mimeType);
        p.writeString(continent);
        p.writeString(country);
        p.writeString(city);
        p.writeLong(collectionId);
        p.writeInt(year);
        p.writeInt(month);
        p.writeInt(day);
        p.writeInt(orientation);
        // The flag travels as one byte, 1 or 0, and the reader treats any nonzero byte as true.
        p.writeByte((byte) (isCollection ? 1 : 0));
        p.writeParcelable(queryParameters, flags);
        p.writeString(collectionName);
        p.writeLong(itemCount);
        p.writeString(title);
    }



    public String getUploadDir(){
        return uploadDir;
    }

    public void setUploadDir(String uploadDir){
        this.uploadDir = uploadDir;
    }

    public String getMountPointBaseName(){
        return mountPointBaseName;
    }

    public void setMountPointBaseName(String mountPointBaseName){
        this.mountPointBaseName = mountPointBaseName;
    }


    public void setTotalVolumes(String totalVolumes){
        this.totalVolumes = totalVolumes;
    }

    public String getTotalVolumes(){
        return totalVolumes;
    }

    public void setUsagePercent(float usagePercent){
        this.usagePercent = usagePercent;
    }

    public float getUsagePercent(){
        return usagePercent;
    }

    public String getIdShoeboxFile() {
        return idShoeboxFile;
    }

    public void setIdShoeboxFile(String idShoeboxFile) {
        this.idShoeboxFile = idShoeboxFile;
    }

    public boolean isRaw() {
        return isRaw;
    }

    public void setRaw(boolean raw) {
        isRaw = raw;
    }

    /**
     * Hashes rawId's bytes in the platform default charset with SHA-256. The 32-byte result is
     * encoded as URL-safe Base64 without line breaks, giving 44 characters including one padding
     * '='. Any exception, including the one a null rawId causes, is logged, and rawId itself is
     * returned.
     */
    public String getRawIdDigest() {
        try {
            MessageDigest md        = MessageDigest.getInstance("SHA-256");
            byte[] digestRaw        = md.digest(rawId.getBytes());
            return new String(Base64.encode(digestRaw, Base64.URL_SAFE | Base64.NO_WRAP));
        } catch(Exception e) {
            Timber.e("getRawId():  Error obtaining raw ID");
            return rawId;
        }
    }

    public String getRawId() {
        return rawId;
    }

    public void setRawId(String rawId) {
        this.rawId = rawId;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public boolean isCollection() {
        return isCollection;
    }

    public void setCollection(boolean collection) {
        isCollection = collection;
    }

    public String getContinent() {
        return (continent == null) ? UNKNOWN : continent;
    }

    public void setContinent(String continent) {
        this.continent = continent;
    }

    public String getCountry() {
        return (country == null) ? UNKNOWN : country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCity() {
        return (city == null) ? UNKNOWN : city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public long getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(long id) {
        this.collectionId = id;
    }

    public long getMediaSourceId() {
        return mediaSourceId;
    }

    public void setMediaSourceId(long mediaSourceId) {
        this.mediaSourceId = mediaSourceId;
    }

    public void setCollectionName(String name) {
        this.collectionName = name;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public void setItemCount(long count) {
        this.itemCount = count;
    }

    public void setTitle(String title) { this.title = title; }

    public String getTitle() { return title; }

    public long getItemCount() {
        return itemCount;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Date getSortingTime() {
        return sortingTime;
    }

    public void setSortingTime(Date sortingTime) {
        this.sortingTime = sortingTime;
    }

    public Date getRecentTime() {
        return recentTime;
    }

    public void setRecentTime(Date recentTime) {
        this.recentTime = recentTime;
    }

    /**
     * A stored URL starting with "file" is returned unchanged. Any other value, including null,
     * goes to the session of the media source found for mediaSourceId, and is returned unmapped
     * when there is no such source or session.
     */
    public String getThumbnailUrl() {
        String remoteUrl, localUrl;


        if(thumbnailUrl != null && thumbnailUrl.startsWith("file")){
            localUrl = thumbnailUrl;
            return localUrl;
        }

        // Looks the source up through the RemoteDataSource singleton on every call instead of
        // caching it, so the result follows the source's current session.
        MediaSource mediaSource = RemoteDataSource.getInstance().getMediaSourceById(mediaSourceId);
        if(mediaSource != null && mediaSource.getSession() != null) {

            remoteUrl = mediaSource.getSession().mapUrl(thumbnailUrl);

            return remoteUrl;
        } else {

            return thumbnailUrl;
        }
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    /**
     * Unlike getThumbnailUrl, this has no shortcut for "file" URLs: every stored value is passed
     * to mapUrl whenever the source has a session.
     */
    public String getSourceUrl() {
        String url;

        MediaSource mediaSource = RemoteDataSource.getInstance().getMediaSourceById(mediaSourceId);
        if(mediaSource != null && mediaSource.getSession() != null) {
            url = mediaSource.getSession().mapUrl(sourceUrl);
            return url;
        } else {
            return sourceUrl;
        }

    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }


    public Date getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(Date updatedTime) {
        this.updatedTime = updatedTime;
    }

    public QueryParameters getQueryParameters() {
        return queryParameters;
    }

    public void setQueryParameters(QueryParameters queryParameters) {
        this.queryParameters = queryParameters;
    }

    public void setOrientation(int orientation){
        this.orientation = orientation;
    }

    public int getOrientation(){
        return this.orientation;
    }

    public void setModifiedTime(Date modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public Date getModifiedTime() {
        return modifiedTime;
    }


    public void setYear(int year) {
        this.year = year;
    }

    /**
     * Zero counts as not yet derived; if recentTime is null the year stays 0.
     */
    public int getYear() {
        if(this.year == 0) updateDate();
        return this.year;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setCheck(boolean check) {
        isCheck = check;
    }

    /**
     * Converts the stored zero-based month to 1 to 12. A January stored as 0 also triggers
     * updateDate on each call, which recomputes the same value.
     */
    public int getMonth() {
        if(month == 0) updateDate();
        return month + 1;
    }

    /**
     * Day of month is never 0 once derived, so 0 here only means it was never set or derived.
     */
    public int getDay() {
        if(day == 0) updateDate();
        return this.day;
    }

    /**
     * A null or empty MIME type counts as not a video.
     */
    public boolean isVideo(){
        if(TextUtils.isEmpty(this.mimeType)) return false;
        return this.mimeType.startsWith("video");
    }

    /**
     * A null or empty MIME type counts as a photo, so items without a MIME type land here rather
     * than in isOther.
     */
    public boolean isPhoto(){
        if(TextUtils.isEmpty(this.mimeType)) return true;
        return this.mimeType.startsWith("image");
    }

    /**
     * Treats -1 as the media source id of local items; any other id, including 0, counts as
     * non-local.
     */
    public boolean isLocal(){
        return this.mediaSourceId == -1;
    }

    /**
     * Equality rests on id alone, matching hashCode, so two items with the same id but different
     * content are equal in sets and maps.
     */
    @Override
    public boolean equals(Object o) {
        return ((IndexItem)o).getId() == this.id;
    }

    /**
     * Both branches depend only on id but differ above 32 bits. For id 4294967296, Long.hashCode
     * gives 1 while the int cast gives 0, so the hash of a large id depends on the API level.
     */
    @Override
    public int hashCode() {
        if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.N)
        return Long.hashCode(this.id);
        else return (int)this.id;
    }

    /**
     * True only for a non-empty MIME type that starts with neither "video" nor "image".
     */
    public boolean isOther() {
        return !isVideo() && !isPhoto();
    }
}
