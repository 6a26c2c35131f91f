/*
 * One entry of a Shoebox search result. Gson fills id, name and time through their annotations,
 * and fills any other field whose JSON key matches its own name. Setters let callers fill in or
 * change the rest, such as the session, media source id and state, after parsing. getMimeType
 * reports iso files as video whatever type is stored. The selection flag starts false and is
 * changed only through setSelected.
 */
package com.ixtevio.kwiltkit.domain;

import com.google.gson.annotations.SerializedName;
import com.ixtevio.kwiltkit.kwiltserver.providers.StorageProviderSession;
import com.ixtevio.kwiltkit.mediasources.MediaSourceState;

import org.apache.commons.io.FilenameUtils;

public class SearchNewResponseDataChildrenItem {

    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;

    private String href;
    private String sourceUrl;
    private String thumbnail;
    private String mimeType;
    private String accountHolder;
    private String uploadDir;
    private String totalVolumes;
    /**
     * The JSON key mtime maps to this field, parsed as a long.
     */
    @SerializedName("mtime")
    private long time;
    /**
     * Never parsed from an annotated key; set through setUsagePercent.
     */
    private float usagePercent;

    /**
     * Boxed, so setSelected(null) makes isSelected return null, and unboxing that result would
     * throw.
     */
    private Boolean selected = false;

    /**
     * These three have no annotation either, so Gson sets them only if the JSON carries keys with
     * these exact names.
     */
    private StorageProviderSession session;
    private long mediaSourceId;
    private MediaSourceState state;

    public String getTotalVolumes() {
        return totalVolumes;
    }

    public void setTotalVolumes(String totalVolumes) {
        this.totalVolumes = totalVolumes;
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

    /**
     * @return
     * The id
     */
    public String getId() {
        return id;
    }

    /**
     * @param id
     * The id
     */
    public void setId(String id) {
        this.id = id;
    }

    public void setUsagePercent(float usage) {
        this.usagePercent = usage;
    }

    public float getUsagePercent() {
        return usagePercent;
    }

    /**
     * @return
     * The account holder
     */
    public String getAccountHolder() {
        return accountHolder;
    }

    /**
     * @param accountHolder
     * The account holder
     */
    public void setAccountHolder(String accountHolder) {
        this.accountHolder = accountHolder;
    }
    /**
     * @return
     * The name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name
     * The name
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getMimeType() {
        // iso files are always treated as video
        if ("iso".equals(FilenameUtils.getExtension(name))) {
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

    public Boolean isSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }
}
