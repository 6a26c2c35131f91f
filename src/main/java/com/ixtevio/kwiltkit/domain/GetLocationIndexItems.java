/*
 * Answers location-browse queries against the Realm IndexItem store, limited to the media sources
 * from QueryParameters.getStorageProviderIds(). execute reads a three-slot array of continent,
 * country and city, where "-1" means any. From it, it picks one level: distinct continents,
 * countries of a continent, cities of a country, every item in one city, items for a banner's
 * country and city, or items whose city is "Unknown". Collection levels return one copy of the
 * newest item per group along with the group's size, while item levels return copies of every
 * match. Each returned item carries QueryParameters for the next level down, so selecting it feeds
 * straight back into execute. The queries run on a HandlerThread of their own that is quit on
 * unsubscribe.
 */
package com.ixtevio.kwiltkit.domain;

import android.os.HandlerThread;
import android.util.Log;

import com.ixtevio.kwiltkit.DebugTimer;
import com.ixtevio.kwiltkit.config.Preferences;
import com.ixtevio.kwiltkit.geocode.GeocodeLocation;
import com.ixtevio.kwiltkit.index.IndexItem;
import com.ixtevio.kwiltkit.lifecycle.Lifecycle;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import rx.Emitter;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Get index items for a view at specific location.
 */
public class GetLocationIndexItems {
    /**
     * The city, and also the continent, value that marks an item whose place could not be
     * resolved. execute compares incoming parameters against it as well.
     */
    private static final String UNKNOWN = "Unknown";
    private static final String CONTINENT = "continent";
    private static final String COUNTRY = "country";
    private static final String CITY = "city";
    private static final String ID = "id";
    /**
     * Wildcard value for any of the three parameter slots.
     */
    private static final String ANY = "-1";
    private static final String SORTING_TIME = "sortingTime";
    private static final String MEDIA_SOURCE_ID = "mediaSourceId";
    /**
     * Positions of continent, country and city in QueryParameters.getParameters().
     */
    private static final int INDEX_CONTINENT = 0;
    private static final int INDEX_COUNTRY = 1;
    private static final int INDEX_CITY = 2;
    private static final int PAGE_SIZE = 50;
    private static final int THIRTY_DAYS = -30;

    /**
     * Public interface for getting index items based on a key.
     * key includes:   continent,country, city,
     */
    public Observable<List<IndexItem>> execute(final QueryParameters queryParameters, final Date date) {
        // A new thread per call. Its Looper backs the subscribeOn scheduler, so the Realm opened
        // in call() is created, used and closed on that one thread. A freshly built thread is not
        // alive yet, so the check below starts it.
        final HandlerThread handlerThread = new HandlerThread("backgroundThreadLocation");
        if (!handlerThread.isAlive()) {
            handlerThread.start();
        }

        Observable<List<IndexItem>> observable = Observable.create(new Action1<Emitter<List<IndexItem>>>() {
            @Override
            public void call(Emitter<List<IndexItem>> emitter) {
                Realm.init(Lifecycle.getInstance().getApplicationContext());
                Realm realm = Realm.getDefaultInstance();
                // Realm only allows auto-refresh on a thread with a Looper, which the
                // HandlerThread provides.
                realm.setAutoRefresh(true);
                Long[] storageProviderId = QueryParameters.getStorageProviderIds();
                // With no sources, an empty list is still emitted before completing. The Realm is
                // closed before the early return.
                if (storageProviderId == null || storageProviderId.length == 0) {
                    emitter.onNext(new ArrayList<IndexItem>());
                    emitter.onCompleted();
                    realm.close();
                    return;
                }
                long sortingTime = queryParameters.getSortingTime();
                // "-1" stands for any value.
                final String continent = queryParameters.getParameters()[INDEX_CONTINENT];
                // An "Unknown" continent forces country and city to "Unknown" too. So
                // {"Unknown","-1","-1"} goes to loadUnknown whatever slots 1 and 2 hold.
                final String country = !continent.equals(UNKNOWN) ? queryParameters.getParameters()[INDEX_COUNTRY] : continent;
                final String city = !continent.equals(UNKNOWN) ? queryParameters.getParameters()[INDEX_CITY] : continent;
                // Branch order decides the level. {"-1","France","Paris"} goes to the banner list
                // because the country is set, and {"-1","-1","-1"} goes to the continent roots.
                // {"Europe","-1","-1"} lists countries, {"Europe","France","-1"} lists cities, and
                // three set values list the items of one city.
                if (city.equals(UNKNOWN)) {
                    loadUnknown(emitter, realm);
                } else if (continent.equals(ANY) && !ANY.equals(country)) {
                    emitter.onNext(getBannerIndexItems(storageProviderId, realm, country, city));
                } else if (continent.equals(ANY)) {
                    emitter.onNext(getRootLocationIndexCollections(storageProviderId, realm));
                } else if (country.equals(ANY)) {
                    emitter.onNext(getContinentIndexItems(storageProviderId, continent, realm));
                } else if (city.equals(ANY)) {
                    emitter.onNext(getContinentCountryIndexItems(storageProviderId, continent, country, realm));
                } else {
                    emitter.onNext(getContinentCountryCityIndexItems(storageProviderId, continent, country, city, date, sortingTime, realm));
                }
                // Every branch except loadUnknown emits exactly one list first. loadUnknown may
                // emit none, one or two.
                emitter.onCompleted();
                realm.close();
            }
        }, Emitter.BackpressureMode.NONE).subscribeOn(AndroidSchedulers.from(handlerThread.getLooper()))
                .doOnUnsubscribe(handlerThread::quit);

        // The scheduler's thread is released through doOnUnsubscribe, which quits the
        // HandlerThread's looper.
        return observable;
    }

    /**
     * Load items with an unknown city, emitting an early partial list for large result sets.
     */
    private void loadUnknown(Emitter<List<IndexItem>> emitter, Realm realm) {
        // Items are copied with count 0 and type ID, so each is a single asset rather than a
        // collection.
        List<IndexItem> indexItemArrayList = new ArrayList<>();
        Long[] storageProviderId = QueryParameters.getStorageProviderIds();
        if (storageProviderId == null || storageProviderId.length == 0) {
            return;
        }
        // Earliest recentTime of the items; nothing is loaded when there are none.
        Date lastDate = realm.where(IndexItem.class).in(MEDIA_SOURCE_ID, storageProviderId).minimumDate("recentTime");

        if (lastDate != null) {
            Calendar startDate = new GregorianCalendar();
            startDate.setTime(lastDate);
            Calendar todayDate = new GregorianCalendar(); //today
            startDate.get(Calendar.YEAR);
            todayDate.get(Calendar.YEAR);
            DebugTimer debugTimer = new DebugTimer();
            debugTimer.start();
            // Unlike the other levels, these are ordered by recentTime, newest first, and the
            // Preferences sort order is not applied.
            RealmResults<IndexItem> records = realm.where(IndexItem.class)
                    .in(MEDIA_SOURCE_ID, storageProviderId)
                    .equalTo(CITY, UNKNOWN)
                    .findAllSorted("recentTime", Sort.DESCENDING);
            // localCount counts added items until the early emit, then is pinned at -1 so the
            // early emit happens at most once. With 6000 records, the check first passes on the
            // 502nd item, so the first list holds 502 items. With 5000 or fewer records, only the
            // final list is sent.
            int localCount = 0;
            if (!records.isEmpty()) {
                for (IndexItem indexItem : records) {
                    indexItemArrayList.add(buildIndexItem(indexItem, 0, ID));
                    // Emit once part way through a large result so some assets show before the rest are loaded.
                    if (localCount != -1 && localCount > 500 && records.size() > 5000) {
                        emitter.onNext(new ArrayList<>(indexItemArrayList));
                        localCount = -1;
                    }
                    if (localCount != -1) {
                        localCount++;
                    }
                }
                // The final list holds every record, including those already sent early. An empty
                // result emits nothing.
                if (emitter != null) {
                    emitter.onNext(new ArrayList<>(indexItemArrayList));
                    indexItemArrayList.clear();
                }
            }
            debugTimer.stop();
            Log.d(GetLocationIndexItems.class.getSimpleName(), "query unknow take: " + debugTimer.toString());
        }
    }

    /**
     * Get Root Location continets index items.
     */
    private List<IndexItem> getRootLocationIndexCollections(Long[] storageProviderId, Realm realm) {
        //SELECT DISTINCT continent FROM IndexItem
        RealmResults<IndexItem> records = realm.where(IndexItem.class).in(MEDIA_SOURCE_ID, storageProviderId).distinct(CONTINENT).sort(CONTINENT, Sort.ASCENDING);
        // For each distinct continent, already in ascending name order, a second query counts that
        // continent's items and takes the newest by sortingTime as the tile. The tile carries that
        // count and type CONTINENT.
        List<IndexItem> list = new ArrayList<>();
        for (IndexItem indexItem : records) {
            RealmResults<IndexItem> records2 = realm.where(IndexItem.class).in(MEDIA_SOURCE_ID, storageProviderId).equalTo(CONTINENT, indexItem.getContinent()).findAllSorted(SORTING_TIME, Sort.DESCENDING);
            if (!records2.isEmpty()) {
                IndexItem resultIndexItem = records2.first();
                list.add(buildIndexItem(resultIndexItem, records2.size(), CONTINENT));
            }
        }
        // "od" reverses the ascending name order. "az" sorts by title ignoring case, and "za"
        // reverses that. Any other value keeps the query order. The same rule is applied at the
        // country, city and leaf levels.
        String sortBy = Preferences.getInstance().getSortBy();
        if (sortBy.equals("od")) {
            Collections.reverse(list);
        } else if (sortBy.equals("az")) {
            sortByAz(list);
        } else if (sortBy.equals("za")) {
            sortByAz(list);
            Collections.reverse(list);
        }
        return list;
    }

    /**
     * Get continent index items for a specific continent.
     */
    private List<IndexItem> getContinentIndexItems(Long[] storageProviderId, String continent, Realm realm) {
        // SELECT DISTINCT country FROM IndexItem where continent == "{continent}"
        RealmResults<IndexItem> records = realm.where(IndexItem.class).in(MEDIA_SOURCE_ID, storageProviderId).equalTo(CONTINENT, continent).distinct(COUNTRY).sort(COUNTRY, Sort.ASCENDING);
        // Same pattern one level down: the distinct countries of the given continent, each with
        // its newest item and item count, typed COUNTRY.
        List<IndexItem> list = new ArrayList<>();
        for (IndexItem indexItem : records) {
            RealmResults<IndexItem> records2 = realm.where(IndexItem.class).in(MEDIA_SOURCE_ID, storageProviderId).equalTo(CONTINENT, continent).equalTo(COUNTRY, indexItem.getCountry()).findAllSorted(SORTING_TIME, Sort.DESCENDING);
            IndexItem resultIndexItem = records2.isEmpty() ? indexItem : records2.first();
            // An empty group adds no tile, so the fallback picked on the line above never reaches
            // the list.
            if (!records2.isEmpty()) {
                list.add(buildIndexItem(resultIndexItem, records2.size(), COUNTRY));
            }
        }
        String sortBy = Preferences.getInstance().getSortBy();
        if (sortBy.equals("od")) {
            Collections.reverse(list);
        } else if (sortBy.equals("az")) {
            sortByAz(list);
        } else if (sortBy.equals("za")) {
            sortByAz(list);
            Collections.reverse(list);
        }
        return list;
    }

    /**
     * Get continent country's items for a continent.
     */
    private List<IndexItem> getContinentCountryIndexItems(Long[] storageProviderId, String continent, String country, Realm realm) {
        // SELECT DISTINCT city FROM IndexItem WHERE continent == \"{continent}\" AND country == \"{country}\"
        RealmResults<IndexItem> records = realm.where(IndexItem.class).in(MEDIA_SOURCE_ID, storageProviderId).equalTo(CONTINENT, continent).equalTo(COUNTRY, country).distinct(CITY).sort(CITY, Sort.ASCENDING);
        // Same pattern for the distinct cities of one country in one continent, typed CITY.
        List<IndexItem> list = new ArrayList<>();
        for (IndexItem indexItem : records) {
            RealmResults<IndexItem> records2 = realm.where(IndexItem.class).in(MEDIA_SOURCE_ID, storageProviderId).equalTo(CONTINENT, continent).equalTo(COUNTRY, country).equalTo(CITY, indexItem.getCity()).findAllSorted(SORTING_TIME, Sort.DESCENDING);
            if (!records2.isEmpty()) {
                IndexItem resultIndexItem = records2.first();
                list.add(buildIndexItem(resultIndexItem, records2.size(), CITY));
            }
        }
        String sortBy = Preferences.getInstance().getSortBy();
        if (sortBy.equals("od")) {
            Collections.reverse(list);
        } else if (sortBy.equals("az")) {
            sortByAz(list);
        } else if (sortBy.equals("za")) {
            sortByAz(list);
            Collections.reverse(list);
        }
        return list;
    }

    /**
     * Get continent country city's index items for a specific country in a city.
     */
    private List<IndexItem> getContinentCountryCityIndexItems(Long[] storageProviderId, String continent, String country, String city, Date date, long fromSortingTime, Realm realm) {
        // Leaf level: every item in the city is returned, newest sortingTime first, each as a
        // single asset with count 0.
        List<IndexItem> list = new ArrayList<>();

        // SELECT * FROM indexItem WHERE continent == \"{continent}\" AND country == \"{country}\" AND city == \"{city}\" ORDER BY sortingTime DESCENDING
        RealmResults<IndexItem> records = realm.where(IndexItem.class)
                .equalTo(CONTINENT, continent)
                .equalTo(COUNTRY, country)
                .equalTo(CITY, city)
                .in(MEDIA_SOURCE_ID, storageProviderId).findAllSorted(SORTING_TIME, Sort.DESCENDING);

        for (IndexItem indexItem : records) {
            list.add(buildIndexItem(indexItem, 0, ID));
        }

        // Titles at this level are the continent name, which is the same for every item here. So
        // "az" compares equal throughout, the stable Collections.sort keeps sortingTime order, and
        // "za" only reverses it.
        String sortBy = Preferences.getInstance().getSortBy();
        if (sortBy.equals("od")) {
            Collections.reverse(list);
        } else if (sortBy.equals("az")) {
            sortByAz(list);
        } else if (sortBy.equals("za")) {
            sortByAz(list);
            Collections.reverse(list);
        }

        return list;
    }

    /**
     * Compares titles in lower case and puts null titles after all others, so "asia", "Europe" and
     * null sort in that order.
     */
    private void sortByAz(List<IndexItem> list) {
        Collections.sort(list, (o1, o2) -> {
            if (o1.getTitle() == null) {
                return o2.getTitle() == null ? 0 : 1;
            }
            return o2.getTitle() == null ? -1 : o1.getTitle().toLowerCase().compareTo(o2.getTitle().toLowerCase());
        });
    }

    /**
     * Build banner index items.
     */
    private List<IndexItem> getBannerIndexItems(Long[] storageProviderId, Realm realm, final String country, String city) {
        // Matches country and city without checking the continent. Only the "od" preference is
        // honoured here, as a reversal to oldest first.
        List<IndexItem> list = new ArrayList<>();
        RealmResults<IndexItem> records = realm.where(IndexItem.class).in(MEDIA_SOURCE_ID, storageProviderId).equalTo(COUNTRY, country).equalTo(CITY, city).findAllSorted(SORTING_TIME, Sort.DESCENDING);
        for (IndexItem indexItem : records) {
            list.add(buildIndexItem(indexItem, 0, ID));
        }

        String sortBy = Preferences.getInstance().getSortBy();
        if (sortBy.equals("od")) {
            Collections.reverse(list);
        }
        return list;
    }


    /**
     * Build index item.
     */
    private IndexItem buildIndexItem(IndexItem indexItem, int childSize, String type) {
        // Fields are copied into a new, unmanaged IndexItem so the results stay usable after
        // execute closes the Realm. Title and query parameters are computed from this copy, so the
        // location setters must run before them.
        IndexItem item = new IndexItem();
        item.setId(indexItem.getId());
        item.setThumbnailUrl(indexItem.getThumbnailUrl());
        item.setSourceUrl(indexItem.getSourceUrl());
        item.setMimeType(indexItem.getMimeType());
        item.setRecentTime(indexItem.getRecentTime());
        item.setSortingTime(indexItem.getSortingTime());
        item.setContinent(indexItem.getContinent());
        item.setCountry(indexItem.getCountry());
        item.setCity(indexItem.getCity());
        item.setMediaSourceId(indexItem.getMediaSourceId());
        item.setLatitude(indexItem.getLatitude());
        item.setLongitude(indexItem.getLongitude());
        item.setTitle(getTitle(type, item));
        item.setItemCount(childSize);
        item.setOrientation(indexItem.getOrientation());
        item.setCollection(isCollection(type));
        item.setCollectionId(indexItem.getCollectionId());
        item.setQueryParameters(buildQueryParameters(item, type));
        return item;
    }

    /**
     * Only grouping levels are collections; ID-typed items are single assets.
     */
    private boolean isCollection(String type) {
        return type.equals(CONTINENT) || type.equals(COUNTRY) || type.equals(CITY);
    }

    /**
     * Get index item title
     */
    private String getTitle(String type, IndexItem indexItem) {
        // Any type other than COUNTRY or CITY, including ID, is titled with the continent.
        String title;
        switch (type) {
            case COUNTRY:
                title = indexItem.getCountry();
                break;
            case CITY:
                title = indexItem.getCity();
                break;
            default:
                title = indexItem.getContinent();
                break;
        }
        return title;
    }

    /**
     * Build query parameters.
     */
    private QueryParameters buildQueryParameters(IndexItem indexItem, String type) {
        QueryParameters queryParameters;
        // A continent slot is always filled. The country is filled for COUNTRY, CITY and ID, and
        // the city for CITY and ID; other slots are "-1". A France tile in Europe yields
        // {"Europe","France","-1"}, which execute routes to that country's city list.
        // String.valueOf turns a null field into "null".
        String[] parameters = new String[]{
                String.valueOf(indexItem.getContinent()),
                COUNTRY.equals(type) || CITY.equals(type) || ID.equals(type) ? String.valueOf(indexItem.getCountry()) : ANY,
                CITY.equals(type) || ID.equals(type) ? String.valueOf(indexItem.getCity()) : ANY
        };
        String title = getTitle(type, indexItem);
        // Only ID-typed items pass their own sortingTime in milliseconds; collection tiles pass
        // -1.
        queryParameters = new QueryParameters(parameters, 2, ID.equals(type) ? indexItem.getSortingTime().getTime() : -1).withTitle(title);
        return queryParameters;
    }

    /**
     * {"-1","-1","-1"} makes execute list the distinct continents.
     */
    static QueryParameters buildRootQueryParameters() {
        QueryParameters queryParameters;
        String[] parameters = new String[]{ANY, ANY, ANY};
        queryParameters = new QueryParameters(parameters, 2, 0);
        return queryParameters;
    }

    /**
     * Build banner query parameters.
     */
    public static QueryParameters buildBannerQueryParameters(GeocodeLocation geocodeLocation) {
        // Opens and closes its own Realm on the calling thread. The result {"-1", country, city}
        // sends execute down the banner branch whenever the country is not "-1".
        QueryParameters queryParameters;
        String[] parameters = new String[]{ANY, geocodeLocation.getCountry(), geocodeLocation.getCity()};
        Calendar todayCalendar = new GregorianCalendar();
        int currentYear = todayCalendar.get(Calendar.YEAR);
        Realm.init(Lifecycle.getInstance().getApplicationContext());
        Realm realm = Realm.getDefaultInstance();
        realm.setAutoRefresh(true);
        Date lastDate = realm.where(IndexItem.class)
                .in(MEDIA_SOURCE_ID, QueryParameters.getStorageProviderIds())
                .equalTo(CITY, geocodeLocation.getCity())
                .equalTo(COUNTRY, geocodeLocation.getCountry()).minimumDate("recentTime");
        realm.close();
        // With no matching items, lastDate is null and the calendar keeps the current time, so the
        // single-year form is used.
        final Calendar lastDateC = new GregorianCalendar();
        if (lastDate != null) {
            lastDateC.setTime(lastDate);
        }
        int lastDateYear = lastDateC.get(Calendar.YEAR);
        // For the same year this gives "Y", otherwise "Y1 - Y2". The outer format wraps it in one
        // pair, for example "City (Y1 - Y2)".
        String yearString = lastDateYear == currentYear ? "" + currentYear : String.format("%s - %s", lastDateYear, currentYear);
        String title = String.format("%s (%s)", geocodeLocation.getCity(), yearString);
        queryParameters = new QueryParameters(parameters, 8, 0).withTitle(title);
        return queryParameters;
    }
}
