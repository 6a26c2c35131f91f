/*
 * Realm-persisted node of a collection tree. It holds a collection's name, media source, parent id
 * and update time, plus lists of its items and child collections. Both constructors create the two
 * lists, so they are non-null on construction; the id-taking constructor also sets the id.
 */
package com.ixtevio.kwiltkit.index;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.Date;

/**
 * A collection of index items, which may also contain other collections within.
 */
public class IndexCollection extends RealmObject {

    private long id;
    private String name;

    private Date updatedTime;

    private long mediaSourceId;

    /**
     * Links to the parent by id rather than by object reference, and stays 0 unless it is set.
     */
    private long parentCollectionId;

    /**
     * Public and mutable, so callers add items and child collections to these lists directly.
     */
    public RealmList<IndexItem> indexItems;
    public RealmList<IndexCollection> indexCollections;

    public IndexCollection() {
        indexItems = new RealmList<IndexItem>();
        indexCollections = new RealmList<IndexCollection>();
    }

    public IndexCollection(long id) {
        indexItems = new RealmList<IndexItem>();
        indexCollections = new RealmList<IndexCollection>();
        this.id = id;
    }

    public long getMediaSourceId() {
        return mediaSourceId;
    }

    public void setMediaSourceId(long mediaSourceId) {
        this.mediaSourceId = mediaSourceId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(Date updatedTime) {
        this.updatedTime = updatedTime;
    }

    public long getParentCollectionId() {
        return parentCollectionId;
    }

    public void setParentCollectionId(long parentCollectionId) {
        this.parentCollectionId = parentCollectionId;
    }
}
