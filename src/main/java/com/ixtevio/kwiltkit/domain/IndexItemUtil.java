/*
 * Looks up one IndexItem by id in the default Realm and returns a copy built field by field, so
 * the result stays usable after the Realm is closed. It returns null when no item has that id.
 */
package com.ixtevio.kwiltkit.domain;

import com.ixtevio.kwiltkit.index.IndexItem;

import io.realm.Realm;

public class IndexItemUtil {


    public static IndexItem getIndexItemById(long id) {
        Realm realm = Realm.getDefaultInstance();

        // "in" with a one-element array matches only items whose id equals the argument, and
        // findFirst returns null when none do.
        IndexItem realmQueryIndexItem = realm.where(IndexItem.class).in("id", new Long[]{id}).findFirst();

        // The Realm is closed on this early return too, so each getDefaultInstance call is paired
        // with one close.
        if(realmQueryIndexItem == null) {
            realm.close();
            return null;
        }

        // A plain copy is needed because a managed Realm object cannot be read after
        // realm.close().
        IndexItem indexItem = new IndexItem();
        indexItem.setId(realmQueryIndexItem.getId());
        indexItem.setTitle(realmQueryIndexItem.getTitle());
        indexItem.setSortingTime(realmQueryIndexItem.getSortingTime());
        indexItem.setThumbnailUrl(realmQueryIndexItem.getThumbnailUrl());
        indexItem.setSourceUrl(realmQueryIndexItem.getSourceUrl());
        indexItem.setMimeType(realmQueryIndexItem.getMimeType());
        indexItem.setMediaSourceId(realmQueryIndexItem.getMediaSourceId());
        indexItem.setCollectionId(realmQueryIndexItem.getCollectionId());
        indexItem.setOrientation(realmQueryIndexItem.getOrientation());

        // location fields are only copied for items without a media source
        if (realmQueryIndexItem.getMediaSourceId() == -1) {
            indexItem.setCountry(realmQueryIndexItem.getCountry());
            indexItem.setCity(realmQueryIndexItem.getCity());

            indexItem.setLatitude(realmQueryIndexItem.getLatitude());
            indexItem.setLongitude(realmQueryIndexItem.getLongitude());
        }

        realm.close();
        return indexItem;
    }
}
