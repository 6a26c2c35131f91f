/*
 * Runs a search that merges remote results with locally stored index items, filtering the local
 * items by date and place terms parsed from the query, and returns one list sorted by title or
 * date. executeAsycn wraps mergeSearch, which zips the remote list from SearchRemoteIndex with the
 * local list produced by executeLocalAysn. extractSearchCriteria turns the query text into year,
 * month, day, country, state, city and tag lists that drive the local filters. The single instance
 * is reached through getInstance, init stores the context that gates the local search, and all
 * searches share one lazily started HandlerThread.
 */
package com.ixtevio.kwiltkit.domain;

import android.content.Context;
import android.os.HandlerThread;
import android.util.Log;

import com.ixtevio.kwiltkit.DebugTimer;
import com.ixtevio.kwiltkit.Helper.DataManager;
import com.ixtevio.kwiltkit.Singleton;
import com.ixtevio.kwiltkit.config.Preferences;
import com.ixtevio.kwiltkit.datasources.local.LocalDataSource;
import com.ixtevio.kwiltkit.geocode.ReverseGeocoder;
import com.ixtevio.kwiltkit.index.IndexItem;
import com.ixtevio.kwiltkit.kwiltserver.index.SearchRemoteIndex;
import com.ixtevio.kwiltkit.lifecycle.Lifecycle;
import com.ixtevio.kwiltkit.session.SessionManager;

import io.realm.Realm;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.Emitter;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

public class GetSearchIndexItems extends BaseRepository {

    private static final String TAG = "GetSearchIndexItems";

    /**
     * Realm field names used for sorting and filtering the local query.
     */
    private static final String SORTING_TIME = "sortingTime";

    private static final String MEDIA_SOURCE_ID = "mediaSourceId";

    /**
     * A year is any standalone four-digit number, so "2019" matches but "20190" does not.
     */
    private static final Pattern YEARS_PATTERN = Pattern.compile("\\b\\d{4}\\b");
    /**
     * Full month names come before their abbreviations in the alternation, and the word boundaries
     * mean "mar" matches only as a separate word, not inside "march".
     */
    private static final Pattern MONTHS_PATTERN = Pattern.compile("\\b(january|february|march|april|may|june|july|august|september|october|november|december|jan|feb|mar|apr|jun|jul|aug|sep|oct|nov|dec)\\b");
    /**
     * Days 1 to 31 with an optional ordinal suffix; group 1 holds the number, so "3rd" yields "3"
     * and "32" does not match.
     */
    private static final Pattern DAYS_PATTERN = Pattern.compile("\\b([1-9]|1\\d|2\\d|3[01])(st|nd|rd|th)?\\b");

    /**
     * Keys of the map returned by extractSearchCriteria and read back in executeLocalAysn.
     */
    private static final String CRITERIA_TAGS = "tags";
    private static final String CRITERIA_YEARS = "years";
    private static final String CRITERIA_MONTHS = "months";
    private static final String CRITERIA_DAYS = "days";
    private static final String CRITERIA_COUNTRIES = "contries";
    private static final String CRITERIA_STATES = "states";
    private static final String CRITERIA_CITIES = "cities";
    /**
     * Set by init. While it is null, executeLocalAysn skips the LocalDataSource check and searches
     * locally for any non-empty query.
     */
    private Context context;

    private final HandlerThread handlerThreadSearch = new HandlerThread("backgroundThreadSearch");

    public void init(Context context) {
        this.context = context;
    }

    /**
     * getInstance delegates to this holder, whose createInstance uses the private constructor.
     */
    private static Singleton<GetSearchIndexItems> singleton = new Singleton<GetSearchIndexItems>() {
        @Override
        protected GetSearchIndexItems createInstance() {
            return new GetSearchIndexItems();
        }
    };

    private GetSearchIndexItems(){

    }
    public static GetSearchIndexItems getInstance(){
        return singleton.getInstance();
    }


    /**
     * The query is the first entry of queryParameters, or "" when there are none. The returned
     * Observable emits a single sorted list. Every merged item is copied and given query
     * parameters carrying the search text, level 7 and its recent time, so each merged item must
     * have a non-null recent time.
     */
    public Observable<List<IndexItem>> executeAsycn(QueryParameters queryParameters) {
        DebugTimer timer = new DebugTimer();
        Log.d(GetSearchIndexItems.class.getSimpleName(), "Search index started!");
        timer.start();

        String searchQuery = queryParameters.getParameters().length > 0 ? queryParameters.getParameters()[0] : "";

        // One thread is shared by all calls. subscribeOn moves the whole chain, including
        // mergeSearch, onto its looper.
        synchronized (handlerThreadSearch) {
            // Starting a HandlerThread twice throws, so the alive check sits inside the lock and
            // only the first caller starts it.
            if(!handlerThreadSearch.isAlive()){
                handlerThreadSearch.start();
            }
        }

        // Merging the results of the remote and local search
        return Observable.just(true).flatMap((loadingDefault) -> {
            // The loading signal is sent only for a non-empty manual search, and clearing the flag
            // makes it fire once per manual search.
            if (!searchQuery.isEmpty() && DataManager.isDoSearchManual){
                DataManager.photoStreamLoadingSubject.onNext(loadingDefault);
                DataManager.isDoSearchManual = false;
            }

            return mergeSearch(searchQuery);
        })
                .flatMapIterable(list -> list)
                .map(indexItem -> {
                    // The item is copied, so the query parameters are set on a new object rather
                    // than on the one returned by the search.
                    IndexItem indexItemSearch = new IndexItem(indexItem);

                    indexItemSearch.setQueryParameters(buildSearchIndexQueryParam(searchQuery, 7, indexItem.getRecentTime()));
                    return indexItemSearch;
                })
                .toSortedList((indexItem1, indexItem2) -> {
                    // The sort preference is read on each comparison: "az" or "za" selects
                    // sortByAz, and any other value selects sortByDate.
                    if (Preferences.getInstance().getSortBy().equals("az") || Preferences.getInstance().getSortBy().equals("za")) {
                        return sortByAz(indexItem1, indexItem2);
                    } else {
                        return sortByDate(indexItem1, indexItem2);
                    }
                })
                .subscribeOn(AndroidSchedulers.from(handlerThreadSearch.getLooper()))
                .doOnNext(indexItems -> {
                    timer.stop();
                    Log.d(GetSearchIndexItems.class.getSimpleName(), "Search index took: " + timer.toString());
                });
    }

    /**
     * Items without a title sort after those with one, and titles are compared after lowercasing.
     * For example, "beach", null and "Alps" end up as "Alps", "beach", null.
     */
    private int sortByAz(IndexItem indexItem1, IndexItem indexItem2) {
        if (indexItem1.getTitle() == null) {
            if (indexItem2.getTitle() == null) {
                return 0;
            } else {
                return 1;
            }
        } else {
            if (indexItem2.getTitle() == null) {
                return -1;
            }
        }
        // return ascending order
        return indexItem1.getTitle().toLowerCase().compareTo(indexItem2.getTitle().toLowerCase());
    }

    /**
     * Items without a recent time go last, and the others are ordered earliest first.
     */
    private int sortByDate(IndexItem indexItem1, IndexItem indexItem2) {
        if (indexItem1.getRecentTime() == null) {
            if (indexItem2.getRecentTime() == null) {
                return 0;
            } else {
                return 1;
            }
        } else {
            if (indexItem2.getRecentTime() == null) {
                return -1;
            }
        }
        //we need to return ascending date
        return indexItem1.getRecentTime().compareTo(indexItem2.getRecentTime());
    }


    /**
     * zip pairs the first list from each source. The local list is appended to the remote one, so
     * remote items come first and the remote list must be mutable. The local Observable calls
     * executeLocalAysn, which delivers its list before onCompleted is sent.
     */
    private Observable<List<IndexItem>> mergeSearch(String searchQuery){

        Observable<List<IndexItem>> remoteSearchObservable = executeRemoteAysn(searchQuery);

        Observable<List<IndexItem>> localSearchObservable = Observable.create((Emitter<List<IndexItem>> emitter) -> {
            executeLocalAysn(searchQuery, emitter);
            emitter.onCompleted();
        }, Emitter.BackpressureMode.BUFFER);

        return Observable.zip(
                remoteSearchObservable,
                localSearchObservable,
                (remoteItems, localItems) -> {
                    // The remote list is modified in place and returned as the merged result.
                    remoteItems.addAll(localItems);
                    return remoteItems;
                }
        );
    }

    /**
     * The search text goes in the first of three slots, the other two stay null, and recentTime is
     * stored as epoch milliseconds.
     */
    private QueryParameters buildSearchIndexQueryParam(String searchQuery, int level, Date recentTime) {
        return new QueryParameters(
                new String[]{
                        searchQuery, //search query
                        null,
                        null
                },
                level,
                recentTime.getTime()
        );
    }

    /**
     * An empty query or a logged-out session skips the network and yields one mutable empty list,
     * which the addAll in mergeSearch needs.
     */
    private Observable<List<IndexItem>> executeRemoteAysn(String searchQuery) {
        if(searchQuery.isEmpty() || SessionManager.getInstance().isLoggedOut()){
            return Observable.just(new ArrayList<>());
        }
        return new SearchRemoteIndex(SearchRemoteIndex.buildSubpath(searchQuery)
        ).startSearch();
    }

    /**
     * Searches the local Realm store and gives the emitter one list on each path that returns
     * normally. An empty list is sent when the query is empty, local search is disabled, or no
     * date or place terms are found.
     */
    private void executeLocalAysn(String searchQuery, Emitter<List<IndexItem>> emitter) {
        DebugTimer timer = new DebugTimer();
        timer.start();

        if (!searchQuery.isEmpty() && (context == null || LocalDataSource.getInstance().getLocalEnabled(context))) {
            // The Realm query is limited to the media source ids in this array.
            final Long[] mediaSourceIds = new Long[] {-1L};

            Map<String, List<String>> criteria = extractSearchCriteria(searchQuery);
            List<String> tags = criteria.get(CRITERIA_TAGS);
            List<String> years = criteria.get(CRITERIA_YEARS);
            List<String> months = criteria.get(CRITERIA_MONTHS);
            List<String> days = criteria.get(CRITERIA_DAYS);
            List<String> contries = criteria.get(CRITERIA_COUNTRIES);
            List<String> states = criteria.get(CRITERIA_STATES);
            List<String> cities = criteria.get(CRITERIA_CITIES);

            // Free text alone never starts a local search, because only year, month, day, country,
            // state and city terms count. So "beach" gives an empty local list while "beach 2019"
            // searches.
            if (years.size() + months.size() + days.size() + contries.size() + states.size() + cities.size() == 0) {
                emitter.onNext(new ArrayList<>());
                return;
            }

            // copyFromRealm detaches the results, which lets the filters below run after the
            // instance is closed; items come newest first by sortingTime.
            Realm.init(Lifecycle.getInstance().getApplicationContext());
            Realm realm = Realm.getDefaultInstance();

            realm.setAutoRefresh(true);

            List<IndexItem> realmResults = realm
                    .copyFromRealm(realm.where(IndexItem.class).in(MEDIA_SOURCE_ID, mediaSourceIds).findAllSorted(SORTING_TIME, Sort.DESCENDING));
            realm.close();

            // Each filter passes an item when its list is empty or contains the item's value as a
            // string. For "march 3rd 2019", an item passes only with year 2019, month 3 and day 3.
            // Items whose year is 0 or 1970 are always dropped, and a non-empty tags list replaces
            // the items with an empty stream. Country and city are matched against the geocoder
            // results with equals.
            Observable.just(realmResults)
                    .flatMap(indexItems -> (tags != null && !tags.isEmpty()) ? Observable.empty() : Observable.just(indexItems))
                    .flatMapIterable(indexItems -> indexItems)
                    .filter(indexItem -> indexItem.getYear() != 0 && indexItem.getYear() != 1970)
                    .filter(indexItem -> (years.isEmpty() ? true : years.indexOf(String.valueOf(indexItem.getYear())) == -1 ? false : true))
                    .filter(indexItem -> months.isEmpty() || months.indexOf(String.valueOf(indexItem.getMonth())) != -1)
                    .filter(indexItem -> days.size() == 0 || days.indexOf(String.valueOf(indexItem.getDay())) != -1)
                    .filter(indexItem -> contries.size() == 0 || contries.indexOf(indexItem.getCountry()) != -1)
                    .filter(new Func1<IndexItem, Boolean>() {
                        @Override
                        public Boolean call(IndexItem indexItem) {
                            // Filtering by state is disabled, every item passes
                            return states.isEmpty() || true;
                        }
                    })
                    .filter(indexItem -> cities.isEmpty() || cities.indexOf(indexItem.getCity()) != -1)
                    .toList()
                    .onErrorReturn((error) -> {
                        // Any error in the filter chain becomes an empty list, so the emitter
                        // still receives a list and the zip in mergeSearch can complete.
                        return new ArrayList<>();
                    })
                    .doOnNext(indexItems -> {
                        // The chain has no scheduler, so this runs synchronously inside
                        // executeLocalAysn, before the caller sends onCompleted.
                        emitter.onNext(indexItems);
                        timer.stop();
                        Log.d(GetSearchIndexItems.class.getSimpleName(), "Search local took: " + timer.toString());
                    })
                    .subscribe(indexItems -> {

                    }, throwable -> {

                    });
        } else {
            emitter.onNext(new ArrayList<>());
        }
    }

    /**
     * Lowercases the query and extracts terms in a fixed order: years, months, days, countries,
     * states, cities. Each matched string is removed from the query before the next step, so later
     * steps see only the remaining text. For "March 3rd 2019 paris", years gives ["2019"], months
     * ["3"] and days ["3"], and the geocoders see "   paris". The tags key is present, with an
     * empty list, only when the remaining text contains "#"; every other key is always present.
     */
    private Map<String, List<String>> extractSearchCriteria(String searchQuery) {
        searchQuery = searchQuery.toLowerCase();
        Map<String, List<String>> criteria = new HashMap<>();

        List<String> years = new ArrayList<>();
        for (MatchResult result : allMatches(YEARS_PATTERN, searchQuery))
            years.add(result.group());
        criteria.put(CRITERIA_YEARS, years);
        for (String year : years) {
            searchQuery = searchQuery.replace(year, "");
        }

        List<String> monthStrings = new ArrayList<>();
        List<String> monthInts = new ArrayList<>();
        for (MatchResult result : allMatches(MONTHS_PATTERN, searchQuery)) {
            monthStrings.add(result.group());
            // Months are stored as numbers in string form, for example "jul" becomes "7", to match
            // String.valueOf(getMonth()) in the local filter.
            monthInts.add(String.valueOf(monthStringToInt(result.group())));
        }
        criteria.put(CRITERIA_MONTHS, monthInts);
        for (String month : monthStrings) {
            searchQuery = searchQuery.replace(month, "");
        }

        List<String> days = new ArrayList<>();
        List<String> dayStrings = new ArrayList<>();
        for (MatchResult result : allMatches(DAYS_PATTERN, searchQuery)) {
            dayStrings.add(result.group());
            // Only the numeric part is kept for filtering, while the whole match, including any
            // suffix, is removed from the query.
            days.add(result.group(1));
        }
        criteria.put(CRITERIA_DAYS, days);
        for (String day : dayStrings) {
            searchQuery = searchQuery.replace(day, "");
        }

        List<String> countries = new ArrayList<>();
        // The geocoder results are stored as returned and then removed from the query text by
        // plain substring replacement.
        countries.addAll(ReverseGeocoder.getInstance().detectCountriesInText(searchQuery));
        criteria.put(CRITERIA_COUNTRIES, countries);
        for (String country : countries) {
            searchQuery = searchQuery.replace(country, "");
        }

        List<String> states = new ArrayList<>();
        states.addAll(ReverseGeocoder.getInstance().detectStatesInText(searchQuery));
        criteria.put(CRITERIA_STATES, states);
        for (String state : states) {
            searchQuery = searchQuery.replace(state, "");
        }

        List<String> cities = new ArrayList<>();
        cities.addAll(ReverseGeocoder.getInstance().detectCitiesInText(searchQuery));
        criteria.put(CRITERIA_CITIES, cities);
        for (String city : cities) {
            searchQuery = searchQuery.replace(city, "");
        }


        List<String> tags = new ArrayList<>();
        if(searchQuery.contains("#")) {
            criteria.put(CRITERIA_TAGS, tags);
        }

        return criteria;
    }

    /**
     * Falls back to an empty string when searchKeySubject holds no value.
     */
    private static String getSearchQuery() {
        return DataManager.searchKeySubject.getValue() != null ? DataManager.searchKeySubject.getValue() : "";
    }

    // Helper functions

    // Return all matches
    private static Iterable<MatchResult> allMatches(final Pattern p, final CharSequence input) {
        // Lazy: each call to iterator() creates a fresh Matcher, so the same Iterable can be
        // iterated again from the start.
        return new Iterable<MatchResult>() {
            public Iterator<MatchResult> iterator() {
                return new Iterator<MatchResult>() {
                    // Use a matcher internally.
                    final Matcher matcher = p.matcher(input);
                    // Keep a match around that supports any interleaving of hasNext/next calls.
                    MatchResult pending;

                    public boolean hasNext() {
                        // Lazily fill pending, and avoid calling find() multiple times if the
                        // clients call hasNext() repeatedly before sampling via next().
                        if (pending == null && matcher.find()) {
                            // toMatchResult takes a snapshot, because the matcher's own state
                            // changes on the next find().
                            pending = matcher.toMatchResult();
                        }
                        return pending != null;
                    }

                    public MatchResult next() {
                        // Fill pending if necessary (as when clients call next() without
                        // checking hasNext()), throw if not possible.
                        if (!hasNext()) { throw new NoSuchElementException(); }
                        // Consume pending so next call to hasNext() does a find().
                        MatchResult next = pending;
                        pending = null;
                        return next;
                    }

                    /** Required to satisfy the interface, but unsupported. */
                    public void remove() { throw new UnsupportedOperationException(); }
                };
            }
        };
    }

    /**
     * The map is rebuilt on each call. Every alternative of MONTHS_PATTERN has a key here, so a
     * month matched by that pattern never maps to null.
     */
    private Integer monthStringToInt(String month){
        Map<String, Integer> monthMap = new HashMap<>();
        monthMap.put("january", 1);
        monthMap.put("february", 2);
        monthMap.put("march", 3);
        monthMap.put("april", 4);
        monthMap.put("may", 5);
        monthMap.put("june", 6);
        monthMap.put("july", 7);
        monthMap.put("august", 8);
        monthMap.put("september", 9);
        monthMap.put("october", 10);
        monthMap.put("november", 11);
        monthMap.put("december", 12);
        // Short forms
        monthMap.put("jan", 1);
        monthMap.put("feb", 2);
        monthMap.put("mar", 3);
        monthMap.put("apr", 4);
        monthMap.put("jun", 6);
        monthMap.put("jul", 7);
        monthMap.put("aug", 8);
        monthMap.put("sep", 9);
        monthMap.put("oct", 10);
        monthMap.put("nov", 11);
        monthMap.put("dec", 12);
        return monthMap.get(month);
    }

    /**
     * Builds parameters for the current search key from searchKeySubject, with level 7 and a time
     * of 0.
     */
    static QueryParameters buildRootQueryParameters() {
        return new QueryParameters(
                new String[]{
                        getSearchQuery(), //search query
                        null,
                        null
                },
                7,
                0L
        );
    }
}
