/*
 * Represents one entry from the Shoebox file API, which by its Type can be a partition, folder or
 * media file, along with client-side extras such as a storage session, thumbnail, upload directory
 * and selection flag. The JSON key mtime is read into time, and Type constants are matched by
 * their lowercase serialized names. getType and getMimeType replace the stored value for names
 * with an iso extension, while the container and partition checks read the raw type field.
 * buildSourceURL builds a download link from a session and stores it in sourceUrl, which
 * getSourceUrl then returns.
 */
package com.ixtevio.kwiltkit.domain;

import com.google.gson.annotations.SerializedName;
import com.ixtevio.kwiltkit.kwiltserver.providers.StorageProviderSession;
import com.ixtevio.kwiltkit.mediasources.MediaSourceState;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public class ShoeboxFileData {

    private String id;

    private String name;

    private Type type;

    @SerializedName("mtime")
    private long time;

    private String mimeType;

    private File thumbnail;

    private String accountHolder;

    private String href;

    private String sourceUrl;

    private StorageProviderSession session;

    private float usagePercent;

    private String uploadDir;

    private long mediaSourceId;

    private String mountPointBaseName;

    private String totalVolumes;

    /**
     * Boxed and starting false, so isSelected returns false until it is set; passing null to
     * setSelected makes it return null.
     */
    private Boolean selected = false;

    private MediaSourceState state;


    public ShoeboxFileData(){

    }

    public ShoeboxFileData(String id, String name, Type type){
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public void setMountPointBaseName(String mountPointBaseName) {
        this.mountPointBaseName = mountPointBaseName;
    }

    public String getTotalVolumes() {
        return totalVolumes;
    }

    public void setTotalVolumes(String totalVolumes) {
        this.totalVolumes = totalVolumes;
    }

    public String getMountPointBaseName() {
        return mountPointBaseName;
    }

    public MediaSourceState getState() {
        return state;
    }

    public void setState(MediaSourceState state) {
        this.state = state;
    }

    public String getUploadDir() {
        return uploadDir;
    }

    public void setUploadDir(String uploadDir) {
        this.uploadDir = uploadDir;
    }

    public StorageProviderSession getSession() {
        return session;
    }

    public void setSession(StorageProviderSession session) {
        this.session = session;
    }

    public long getMediaSourceId() {
        return mediaSourceId;
    }

    public void setMediaSourceId(long mediaSourceId) {
        this.mediaSourceId = mediaSourceId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUsagePercent(float usagePercent) {
        this.usagePercent = usagePercent;
    }

    public float getUsagePercent() {
        return usagePercent;
    }

    /**
     * Example: name "clip.iso" stored as DOCUMENT returns VIDEO. "clip.ISO" keeps its stored type
     * because the comparison is case-sensitive. A null name gives a null extension, so the stored
     * type is returned.
     */
    public Type getType() {
        //ISO images are treated as video, whatever type the server reports
        if("iso".equals(FilenameUtils.getExtension(name))){
            return Type.VIDEO;
        } else {
            return type;
        }

    }

    /**
     * Both conditions must hold, so a folder or file whose name starts with a dot is never
     * reported as an SD card partition.
     */
    public boolean isSdCardPartition(){
        return type==Type.PARTITION&&name!=null&&name.startsWith(".");//SD Card file always starts with a dot
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getAccountHolder() {
        return accountHolder;
    }

    public void setAccountHolder(String accountHolder) {
        this.accountHolder = accountHolder;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getSourceUrl(){
        return sourceUrl;
    }


    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public File getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(File thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getMimeType() {
        //ISO images are treated as video, whatever mime type the server reports
        if("iso".equals(FilenameUtils.getExtension(name))){
            return "video/*";
        } else {
            return mimeType;
        }
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * Reads the raw type field rather than getType, so the iso override never affects the
     * container checks.
     */
    public boolean isContainer(){
        return (type == Type.PARTITION || type == Type.FOLDER);
    }

    public boolean isFolder(){
        return (type == Type.FOLDER);
    }

    /**
     * Checks the extension itself instead of calling getType, but gives the same result: true for
     * IMAGE, VIDEO, or any name with a lowercase iso extension.
     */
    public boolean isPhotoOrVideo(){
        //ISO images count as video
        return (type == Type.IMAGE || type == Type.VIDEO || "iso".equals(FilenameUtils.getExtension(name)));
    }

    /**
     * A null session returns null and leaves sourceUrl unchanged. Otherwise the built link
     * replaces sourceUrl and is also returned.
     */
    public String buildSourceURL(StorageProviderSession session){
        if (session == null){
            return null;
        }
        String str = "";
        if (session.getScheme().equalsIgnoreCase("https")&& session.getPort().intValue() == 443) {
            str = String.format("%s://%s/", new Object[]{session.getScheme(), session.getHost()});
        } else {
            str = String.format("%s://%s:%s/", new Object[]{session.getScheme(), session.getHost(), session.getPort()});
        }
        // With id 42 this gives …/api/2.0/rest/files/42/src?token= followed by the session's
        // refresh token. A null id puts the text null into the path.
        str += "api/2.0/rest/files/" + this.id + "/src?token=" + session.getRefreshToken();

        sourceUrl = str;
        return sourceUrl;
    }

    public Boolean isSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    public enum Type {
        @SerializedName("shoebox") SHOEBOX,
        @SerializedName("partition") PARTITION,
        @SerializedName("folder") FOLDER,
        @SerializedName("document") DOCUMENT,
        @SerializedName("image") IMAGE,
        @SerializedName("audio") AUDIO,
        @SerializedName("video") VIDEO
    }

}
