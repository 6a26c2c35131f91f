/*
 * Builds the photo timeline from the local Realm index of IndexItem records. execute reads the
 * year and month slots of a QueryParameters and picks one of four views: today's day and month
 * across all years, one group per year, one group per month of a year, or every item of one month.
 * Each view is a cold Observable. On subscription it opens Realm on one shared HandlerThread,
 * copies the matches into new unmanaged IndexItem objects, applies the sort preference, emits one
 * list and completes. Group items carry QueryParameters from buildQueryParameters, so passing them
 * back to execute opens the next level down.
 */
package com.ixtevio.kwiltkit.domain;

import android.os.HandlerThread;

import com.ixtevio.kwiltkit.DebugTimer;
import com.ixtevio.kwiltkit.config.Preferences;
import com.ixtevio.kwiltkit.index.IndexItem;
import com.ixtevio.kwiltkit.lifecycle.Lifecycle;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import rx.Emitter;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class GetTimelineIndexItems {

    /**
     * Positions of the year, month and day values in a QueryParameters parameter array.
     */
    private static final int INDEX_YEAR = 0;
    private static final int INDEX_MONTH = 1;
    private static final int INDEX_DAY = 2;

    /**
     * Wildcard value for a year, month or day slot; execute chooses the view by which slots hold
     * it.
     */
    public static final String ANY = "-1";

    /**
     * Looper thread shared by every query Observable; each Realm instance is opened, used and
     * closed on it, and setAutoRefresh needs a looper thread like this one.
     */
    private static final HandlerThread BACKGROUND_THREAD = new HandlerThread("backgroundThreadTimeline");

    /**
     * Starts the shared thread on first use. It is synchronized so two callers cannot both see it
     * as not alive and call start twice, which Thread forbids.
     */
    private static synchronized HandlerThread getBackgroundThread() {
        if (!BACKGROUND_THREAD.isAlive())
            BACKGROUND_THREAD.start();
        return BACKGROUND_THREAD;
    }

    /**
     * Year ANY with a month set gives the on-this-day banner, both ANY gives year groups, a year
     * with month ANY gives month groups, and both set gives the items of that month. The day slot
     * is not read, and year Unknown with month Unknown reaches the last branch.
     */
    public Observable<List<IndexItem>> execute(QueryParameters queryParameters, Date imageCreateDate) {

        new DebugTimer().start();
        // Provider ids are read statically from QueryParameters, not from the passed instance; a
        // null or empty array makes every view emit one empty list.
        Long[] storageProviderIds = QueryParameters.getStorageProviderIds();

        String year = queryParameters.getParameters()[INDEX_YEAR];
        String month = queryParameters.getParameters()[INDEX_MONTH];

        if (year.equals(ANY) && !month.equals(ANY)) {
            return getTimelineBannerItems(storageProviderIds);
        } else if (year.equals(ANY)) {
            return getYearIndexItems(storageProviderIds);
        } else if (month.equals(ANY)) {
            return getYearMonthIndexItems(storageProviderIds, year);
        } else {
            return getYearMonthDayIndexItems(storageProviderIds, year, month);
        }

    }


    /*
        return IndexItems for storageProviderIds taken on today's day and month
     */

    private Observable<List<IndexItem>> getTimelineBannerItems(final Long[] storageProviderIds) {
        // Today's date is captured when the Observable is built, not when it is subscribed;
        // Calendar.MONTH is zero-based, so January is 0.
        Calendar calendar = new GregorianCalendar();
        final int selectedYear = calendar.get(Calendar.YEAR);
        final int selectedMonth = calendar.get(Calendar.MONTH);
        final int selectedDay = calendar.get(Calendar.DATE);

        HandlerThread backgroundThread = getBackgroundThread();
        if (!backgroundThread.isAlive())
            backgroundThread.start();

        return Observable.create(new Action1<Emitter<List<IndexItem>>>() {
            @Override
            public void call(Emitter<List<IndexItem>> e) {

                // This runs on the shared looper thread because of subscribeOn below; the Realm
                // opened here stays on that thread and is closed at the end of the call.
                Realm.init(Lifecycle.getInstance().getApplicationContext());

                Realm realm = Realm.getDefaultInstance();
                realm.setAutoRefresh(true);

                Calendar calendar = new GregorianCalendar();
                calendar.set(selectedYear, selectedMonth, selectedDay);

                if (storageProviderIds != null && storageProviderIds.length != 0) {

                    // Matches items of the selected providers whose stored month equals today's
                    // zero-based month and whose day equals today's day, in any year. Using
                    // between with the same bound twice is an inclusive equality test. Results are
                    // newest recentTime first.
                    RealmResults<IndexItem> indexItems =
                            realm.where(IndexItem.class)
                                    .in("mediaSourceId", storageProviderIds)
                                    .equalTo("month", selectedMonth)
                                    .between("day", selectedDay, selectedDay)
                                    .findAllSorted("recentTime", Sort.DESCENDING);

                    // Each record is copied into a new unmanaged IndexItem so the list stays
                    // readable after realm.close() and on other threads.
                    List<IndexItem> list = new ArrayList<>();
                    for (IndexItem item : indexItems) {
                        IndexItem newItem = new IndexItem();
                        newItem.setId(item.getId());
                        newItem.setThumbnailUrl(item.getThumbnailUrl());
                        newItem.setSourceUrl(item.getSourceUrl());
                        newItem.setMimeType(item.getMimeType());
                        newItem.setRecentTime(item.getRecentTime());
                        newItem.setCollection(false);
                        newItem.setMediaSourceId(item.getMediaSourceId());
                        // Level 6 fills the year, month and day from the item's recentTime and
                        // leaves the title empty.
                        newItem.setQueryParameters(buildQueryParameters(item, 6));
                        list.add(newItem);
                    }

                    // The query sorts newest first; the od preference reverses this to oldest
                    // first.
                    String parameter = Preferences.getInstance().getSortBy();
                    if(parameter.equals("od"))
                        Collections.reverse(list);

                    e.onNext(list);
                    e.onCompleted();

                    realm.close();
                } else {
                    e.onNext(new ArrayList<IndexItem>());
                    e.onCompleted();
                    realm.close();
                }
            }
        }, Emitter.BackpressureMode.BUFFER).subscribeOn(AndroidSchedulers.from(backgroundThread.getLooper()));

    }

    /*
        return IndexItems for storageProviderIds within the given year and month
     */

    private Observable<List<IndexItem>> getYearMonthDayIndexItems(final Long[] storageProviderIds, final String year, final String month) {


        // Year and month arrive as strings from a month group's parameters, with the month
        // zero-based; a year of Unknown selects the undated items instead.
        HandlerThread backgroundThread = getBackgroundThread();
        if (!backgroundThread.isAlive())
            backgroundThread.start();

        return Observable.create(new Action1<Emitter<List<IndexItem>>>() {
            @Override
            public void call(Emitter<List<IndexItem>> list) {

                // Realm is opened only when providers exist, so the empty branch has nothing to
                // close.
                if (storageProviderIds != null && storageProviderIds.length != 0) {

                    Realm.init(Lifecycle.getInstance().getApplicationContext());

                    Realm realm = Realm.getDefaultInstance();
                    realm.setAutoRefresh(true);

                    List<IndexItem> indexItemList = new ArrayList<>();

                    if (!year.equals("Unknown")) {

                        // Integer.valueOf throws on anything that is not a number, so Unknown is
                        // the only non-numeric year this branch allows.
                        int iYear = Integer.valueOf(year);
                        int iMonth = Integer.valueOf(month);

                        Calendar startCalendar = new GregorianCalendar();
                        Calendar endCalendar = new GregorianCalendar();
                        endCalendar.set(iYear, iMonth, 1);
                        // Day 1 is set first so that today's day of month cannot roll the calendar
                        // into the next month before the length is read; year 2020 with month 1
                        // gives 29.
                        int daysInMonth = endCalendar.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);

                        // Walking from the last day down to day 1, with each day's results newest
                        // first, orders the whole month newest first: the 29th's items come before
                        // the 28th's.
                        for (int i = daysInMonth; i >= 1; i--) {
                            // Only the date is set here; getStartOfDay and getEndOfDay then
                            // overwrite the time fields, which gives an inclusive range from
                            // 00:00:00.000 to 23:59:59.999 of day i.
                            startCalendar.set(iYear, iMonth, i);
                            endCalendar.set(iYear, iMonth, i);
                            RealmResults<IndexItem> results =
                                    realm.where(IndexItem.class)
                                            .in("mediaSourceId", storageProviderIds)
                                            .between("recentTime", getStartOfDay(startCalendar), getEndOfDay(endCalendar))
                                            .findAllSorted("recentTime", Sort.DESCENDING);

                            if (!results.isEmpty()) {

                                for (IndexItem item : results) {

                                    IndexItem newItem = new IndexItem();
                                    newItem.setId(item.getId());
                                    newItem.setThumbnailUrl(item.getThumbnailUrl());
                                    newItem.setSourceUrl(item.getSourceUrl());
                                    newItem.setMimeType(item.getMimeType());
                                    newItem.setRecentTime(item.getRecentTime());
                                    newItem.setCollection(false);
                                    newItem.setMediaSourceId(item.getMediaSourceId());
                                    // Level 5 stores the year, month and day; month 1, day 14 of
                                    // 2020 gives the title February 14, 2020 in an English locale.
                                    newItem.setQueryParameters(buildQueryParameters(newItem, 5));

                                    indexItemList.add(newItem);
                                }
                            }
                        }

                    } else {

                        // Undated items have a null recentTime, so they are ordered by sortingTime
                        // instead and keep their own titles.
                        RealmResults<IndexItem> indexItems = realm.where(IndexItem.class)
                                .in("mediaSourceId", storageProviderIds)
                                .isNull("recentTime")
                                .findAllSorted("sortingTime", Sort.DESCENDING);

                        if (!indexItems.isEmpty()) {

                            for (IndexItem item : indexItems) {

                                IndexItem newItem = new IndexItem();
                                newItem.setId(item.getId());
                                newItem.setTitle(item.getTitle());
                                newItem.setThumbnailUrl(item.getThumbnailUrl());
                                newItem.setSourceUrl(item.getSourceUrl());
                                newItem.setMimeType(item.getMimeType());
                                newItem.setCollection(false);
                                newItem.setSortingTime(item.getSortingTime());
                                newItem.setMediaSourceId(item.getMediaSourceId());
                                newItem.setQueryParameters(buildQueryParameters(newItem, 0));
                                indexItemList.add(newItem);
                            }
                        }
                    }

                    // Only od changes the order in this view; any other preference keeps newest
                    // first.
                    String parameter = Preferences.getInstance().getSortBy();
                    if(parameter.equals("od"))
                        Collections.reverse(indexItemList);

                    list.onNext(indexItemList);
                    list.onCompleted();
                    realm.close();

                } else {
                    list.onNext(new ArrayList<IndexItem>());
                    list.onCompleted();
                }
            }
        }, Emitter.BackpressureMode.BUFFER).subscribeOn(AndroidSchedulers.from(backgroundThread.getLooper()));
    }

    /**
     * Moves the calendar, in its own time zone, to the last millisecond of its current day and
     * returns that instant; the passed calendar is changed in place.
     */
    private Date getEndOfDay(Calendar date) {
        date.set(Calendar.HOUR_OF_DAY, 23);
        date.set(Calendar.MINUTE, 59);
        date.set(Calendar.SECOND, 59);
        date.set(Calendar.MILLISECOND, 999);
        return date.getTime();
    }

    /**
     * Moves the calendar in place to midnight at the start of its current day. Paired with
     * getEndOfDay, it bounds one whole day for Realm's inclusive between.
     */
    private Date getStartOfDay(Calendar date) {
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
        return date.getTime();
    }


    /*
        return IndexItems for storageProviderIds grouped by YEAR AND MONTH
     */

    private Observable<List<IndexItem>> getYearMonthIndexItems(final Long[] storageProviderIds, String tempYear) {
        // The year is parsed when execute is called, before subscription, so a non-numeric year
        // throws from execute and never reaches the subscriber.
        final int year = Integer.valueOf(tempYear);

        HandlerThread backgroundThread = getBackgroundThread();
        if (!backgroundThread.isAlive())
            backgroundThread.start();

        return Observable.create(new Action1<Emitter<List<IndexItem>>>() {
            @Override
            public void call(Emitter<List<IndexItem>> list) {

                Realm.init(Lifecycle.getInstance().getApplicationContext());

                Realm realm = Realm.getDefaultInstance();
                realm.setAutoRefresh(true);

                if (storageProviderIds != null && storageProviderIds.length != 0) {

                    List<IndexItem> indexItemList = new ArrayList<>();

                    // Months run from 11 (December) down to 0 (January), so groups are built
                    // newest month first; months with no items are skipped.
                    for (int month = 11; month >= 0; month--) {

                        Calendar startCalendar = new GregorianCalendar();
                        startCalendar.set(year, month, 1);

                        Calendar endCalendar = new GregorianCalendar();
                        endCalendar.set(GregorianCalendar.YEAR, year);
                        endCalendar.set(GregorianCalendar.MONTH, month);
                        // keep today's day of month from rolling into the next month
                        endCalendar.set(GregorianCalendar.DAY_OF_MONTH, 1);
                        endCalendar.set(GregorianCalendar.DAY_OF_MONTH, endCalendar.getActualMaximum(GregorianCalendar.DAY_OF_MONTH));

                        // The query is newest first, so the first result, which buildIndexItem
                        // uses to represent the group, is the month's latest item.
                        RealmResults<IndexItem> indexItems =
                                realm.where(IndexItem.class)
                                        .in("mediaSourceId", storageProviderIds)
                                        .between("recentTime", getStartOfDay(startCalendar), getEndOfDay(endCalendar))
                                        .findAllSorted("recentTime", Sort.DESCENDING);

                        if (!indexItems.isEmpty())
                            indexItemList.add(buildIndexItem(month, indexItems));
                    }

                    // The default order is December first. od reverses it, az sorts by month name,
                    // and za is az reversed; any other value keeps the default.
                    String parameter = Preferences.getInstance().getSortBy();
                    if(parameter.equals("od"))
                        Collections.reverse(indexItemList);
                    else if(parameter.equals("az"))
                        sortByAz(indexItemList);
                    else if(parameter.equals("za")) {
                        sortByAz(indexItemList);
                        Collections.reverse(indexItemList);
                    }

                    list.onNext(indexItemList);
                    list.onCompleted();
                    realm.close();
                } else {
                    list.onNext(new ArrayList<IndexItem>());
                    list.onCompleted();
                    realm.close();
                }
            }
        }, Emitter.BackpressureMode.BUFFER).subscribeOn(AndroidSchedulers.from(backgroundThread.getLooper()));
    }

    /**
     * Orders titles case-insensitively, using the default locale's lower-casing. Null titles sort
     * after all others, and two nulls compare equal. Collections.sort is stable, so equal titles
     * keep their previous order.
     */
    private void sortByAz(List<IndexItem> list) {
        Collections.sort(list, (lhs, rhs) -> {
            if(lhs.getTitle() == null) {
                if (rhs.getTitle() == null)
                    return 0;
                else
                    return 1;
            }
            else {
                if(rhs.getTitle() == null)
                    return -1;
                else
                    return lhs.getTitle().toLowerCase().compareTo(rhs.getTitle().toLowerCase());
            }
        });
    }

    /**
     * Turns one month's results into a collection item. The id, thumbnail, mime type and time come
     * from the newest result, and the count is the number of matches. The title is the locale's
     * name for the zero-based month, so 0 gives January in English.
     */
    private IndexItem buildIndexItem(int month, RealmResults<IndexItem> indexItems) {
        IndexItem indexItem = new IndexItem();
        indexItem.setId(indexItems.first().getId());
        indexItem.setCollectionId(indexItems.first().getCollectionId());
        indexItem.setThumbnailUrl(indexItems.first().getThumbnailUrl());
        indexItem.setMimeType(indexItems.first().getMimeType());
        indexItem.setRecentTime(indexItems.first().getRecentTime());
        DateFormatSymbols dateFormatSymbols = new DateFormatSymbols();
        indexItem.setTitle(dateFormatSymbols.getMonths()[month]);
        indexItem.setItemCount(indexItems.size());
        indexItem.setCollection(true);
        indexItem.setMediaSourceId(indexItems.first().getMediaSourceId());
        // Level 2 stores the year and month from the representative's recentTime with day ANY, and
        // titles it like February 2020, so execute lists that month's items next.
        indexItem.setQueryParameters(buildQueryParameters(indexItem, 2));
        return indexItem;
    }


    /*
        return IndexItems for storageProviderIds grouped by YEAR
     */

    private Observable<List<IndexItem>> getYearIndexItems(final Long[] storageProviderIds) {

        HandlerThread backgroundThread = getBackgroundThread();
        if (!backgroundThread.isAlive())
            backgroundThread.start();

        return Observable.create(new Action1<Emitter<List<IndexItem>>>() {
            @Override
            public void call(Emitter<List<IndexItem>> list) {

                Realm.init(Lifecycle.getInstance().getApplicationContext());
                Realm realm = Realm.getDefaultInstance();
                realm.setAutoRefresh(true);

                if (storageProviderIds != null && storageProviderIds.length != 0) {

                    // The year range comes from the earliest and latest recentTime over all index
                    // items, not only the selected providers'; years in that range with no
                    // matching items are dropped by the isEmpty check below.
                    RealmQuery<IndexItem> realmQuery = realm.where(IndexItem.class);
                    Date firstDate = realmQuery.minimumDate("recentTime");
                    List<IndexItem> indexItemList = new ArrayList<>();

                    // A null minimum means no item has a recentTime, so only the Unknown group can
                    // be produced.
                    if (firstDate != null) {

                        Calendar start = new GregorianCalendar();
                        start.setTime(firstDate);

                        Date lastDate = realmQuery.maximumDate("recentTime");

                        Calendar end = new GregorianCalendar();
                        end.setTime(lastDate);

                        int iEnd = end.get(Calendar.YEAR);
                        int iStart = start.get(Calendar.YEAR);

                        // Years run from the latest down to the earliest, for example 2021, 2020,
                        // 2019, so the list is newest first.
                        for (int year = iEnd; year >= iStart; year--) {

                            // start and end are reused for every year, and the day helpers move
                            // them to 1 January 00:00:00.000 and 31 December 23:59:59.999.
                            start.set(year, 0, 1);
                            end.set(year, 11, 31);

                            RealmResults<IndexItem> results =
                                    realm.where(IndexItem.class)
                                            .in("mediaSourceId", storageProviderIds)
                                            .between("recentTime", getStartOfDay(start), getEndOfDay(end))
                                            .findAllSorted("recentTime", Sort.DESCENDING);

                            if (!results.isEmpty()) {

                                IndexItem indexItem = new IndexItem();
                                indexItem.setId(results.first().getId());
                                indexItem.setCollectionId(results.first().getCollectionId());
                                indexItem.setTitle(results.first().getTitle());
                                indexItem.setThumbnailUrl(results.first().getThumbnailUrl());
                                indexItem.setMimeType(results.first().getMimeType());
                                indexItem.setRecentTime(results.first().getRecentTime());
                                indexItem.setTitle(String.valueOf(year));
                                indexItem.setItemCount(results.size());
                                indexItem.setCollection(true);
                                indexItem.setMediaSourceId(results.first().getMediaSourceId());
                                // Level 1 stores the year with month and day ANY and titles the
                                // group with the year, so execute next shows that year's month
                                // groups.
                                indexItem.setQueryParameters(buildQueryParameters(indexItem, 1));

                                indexItemList.add(indexItem);
                            }
                        }
                    }

                    // Undated items form one extra group titled Unknown. It is added after all the
                    // year groups and ordered by sortingTime.
                    RealmResults<IndexItem> unknownDate = realm.where(IndexItem.class)
                            .in("mediaSourceId", storageProviderIds)
                            .isNull("recentTime")
                            .findAllSorted("sortingTime", Sort.DESCENDING);

                    if (!unknownDate.isEmpty()) {

                        IndexItem indexItem = new IndexItem();
                        indexItem.setId(unknownDate.first().getId());
                        indexItem.setCollectionId(unknownDate.first().getCollectionId());
                        indexItem.setThumbnailUrl(unknownDate.first().getThumbnailUrl());
                        indexItem.setMimeType(unknownDate.first().getMimeType());
                        indexItem.setTitle("Unknown");
                        indexItem.setItemCount(unknownDate.size());
                        indexItem.setCollection(true);
                        indexItem.setSortingTime(unknownDate.first().getSortingTime());
                        indexItem.setMediaSourceId(unknownDate.first().getMediaSourceId());
                        // INDEX_YEAR is 0 and is used here as level 0: year and month become
                        // Unknown, which execute routes to the undated branch of
                        // getYearMonthDayIndexItems.
                        indexItem.setQueryParameters(buildQueryParameters(indexItem, INDEX_YEAR));
                        indexItemList.add(indexItem);
                    }

                    // With groups 2021, 2020 and Unknown, od gives Unknown, 2020, 2021; az gives
                    // 2020, 2021, Unknown, because digits sort before letters; za gives Unknown,
                    // 2021, 2020.
                    String parameter = Preferences.getInstance().getSortBy();
                    if(parameter.equals("od"))
                        Collections.reverse(indexItemList);
                    else if(parameter.equals("az"))
                        sortByAz(indexItemList);
                    else if(parameter.equals("za")) {
                        sortByAz(indexItemList);
                        Collections.reverse(indexItemList);
                    }

                    list.onNext(indexItemList);
                    list.onCompleted();
                    realm.close();

                } else {
                    list.onNext(new ArrayList<IndexItem>());
                    list.onCompleted();
                    realm.close();
                }
            }
        }, Emitter.BackpressureMode.BUFFER).subscribeOn(AndroidSchedulers.from(backgroundThread.getLooper()));

    }

    /**
     * Builds an item's parameters from its recentTime and a level: 1 sets only the year, 2 adds
     * the month, 5 and 6 add the day too, and the other slots are ANY. A recentTime on day 14 of
     * month 1, 2020, at level 5 gives [2020, 1, 14].
     */
    private QueryParameters buildQueryParameters(IndexItem indexItem, int index) {
        String[] ids = new String[3];
        String title = "";
        Calendar calendar = new GregorianCalendar();
        Date recentDate = indexItem.getRecentTime();
        if (recentDate != null) {

            calendar.setTime(recentDate);
            ids[0] = String.valueOf(calendar.get(Calendar.YEAR));
            ids[1] = (2 == index || 5 == index || 6 == index ? String.valueOf(calendar.get(Calendar.MONTH)) : ANY);
            ids[2] = (5 == index || 6 == index ? String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)) : ANY);

        } else {

            // Without a recentTime, the year and month become Unknown and the day slot is left
            // null.
            ids[0] = "Unknown";
            ids[1] = "Unknown";
        }

        title = getTitle(calendar, index, ids);

        return new QueryParameters(ids, 0, -1).withTitle(title);
    }

    /**
     * Level 0 gives Unknown, 1 the year, 2 the month name and year, and 5 the month name, day and
     * year, using the default locale's month names. Any other level, including 6, gives an empty
     * string. INDEX_YEAR, INDEX_MONTH and INDEX_DAY serve here as levels 0, 1 and 2.
     */
    private String getTitle(Calendar calendar, int index, String[] ids) {
        switch(index) {
            case INDEX_YEAR:
                return UNKNOWN;
            case INDEX_MONTH:
                return ids[INDEX_YEAR];
            case INDEX_DAY:
                DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());
                return (dfs.getMonths()[calendar.get(Calendar.MONTH)] + " " + ids[INDEX_YEAR]);
            case 5:
                DateFormatSymbols dfs5 = new DateFormatSymbols(Locale.getDefault());
                return (dfs5.getMonths()[calendar.get(Calendar.MONTH)] + " " + ids[INDEX_DAY] + ", " + ids[INDEX_YEAR]);
            default:
                return "";
        }
    }

    /**
     * All three slots are ANY, which execute routes to the year groups at the top of the timeline.
     */
    static QueryParameters buildRootQueryParameters() {
        String[] queryParms = new String[3];
        queryParms[INDEX_YEAR] = ANY;
        queryParms[INDEX_MONTH] = ANY;
        queryParms[INDEX_DAY] = ANY;
        return new QueryParameters(queryParms, 0, -1);
    }

    /**
     * Builds the banner's parameters and title on the calling thread, opening and closing its own
     * Realm there. The year is ANY and the month and day are today's, so execute routes them to
     * getTimelineBannerItems.
     */
    public static QueryParameters buildBannerQueryParameters() {
        Calendar calendar = new GregorianCalendar();
        DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());
        String dateText = dfs.getMonths()[calendar.get(Calendar.MONTH)];
        long day = calendar.get(Calendar.DATE);
        long year = calendar.get(Calendar.YEAR);

        Realm.init(Lifecycle.getInstance().getApplicationContext());

        Realm realm = Realm.getDefaultInstance();

        // Earliest recentTime among all index items on today's month and day, with no provider
        // filter; with no match the span starts at 1970.
        Date minDate = realm.where(IndexItem.class)
                .equalTo("month", calendar.get(Calendar.MONTH))
                .equalTo("day", day)
                .minimumDate("recentTime");
        realm.close();

        long minYear;
        if (minDate != null) {
            Calendar calendarMin = new GregorianCalendar();
            calendarMin.setTime(minDate);
            minYear = calendarMin.get(Calendar.YEAR);
        } else {
            minYear = 1970;
        }

        // An earliest year of 2019 with a current year of 2024 gives March 5 (2019 - 2024);
        // matches only from the current year give March 5 (2024).
        dateText += " " + day + " (" + (minYear == year ? year : minYear + " - "+ year)  + ")";

        String[] queryParms = new String[3];

        queryParms[INDEX_YEAR] = ANY;
        queryParms[INDEX_MONTH] = String.valueOf(calendar.get(Calendar.MONTH));
        queryParms[INDEX_DAY] = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));

        return new QueryParameters(queryParms, 9, -1).withTitle(dateText);
    }

    /**
     * English ordinal suffixes indexed directly by day of month, 0 to 31; for example,
     * SUFFIXES[22] is ND and SUFFIXES[13] is TH.
     */
    public static final String[] SUFFIXES =
            //    0     1     2     3     4     5     6     7     8     9
            { "TH", "ST", "ND", "RD", "TH", "TH", "TH", "TH", "TH", "TH",
            //    10    11    12    13    14    15    16    17    18    19
            "TH", "TH", "TH", "TH", "TH", "TH", "TH", "TH", "TH", "TH",
            //    20    21    22    23    24    25    26    27    28    29
            "TH", "ST", "ND", "RD", "TH", "TH", "TH", "TH", "TH", "TH",
            //    30    31
            "TH", "ST" };

    /**
     * Title of the undated group; the same text serves as the year value that
     * getYearMonthDayIndexItems checks for.
     */
    private static final String UNKNOWN = "Unknown";
}
