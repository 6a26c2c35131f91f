/*
 * Queries the server's custom group index for a keyword and turns every page of the XML reply into
 * one list of IndexItem records. buildSubpath builds the query path: it URL-encodes the keyword
 * and adds the IDs of media sources that are known but not active, so the server leaves them out.
 * startSearch follows each response's next path, flattens the items of all pages and emits one
 * list. If any step fails it emits an empty list instead.
 */
package com.ixtevio.kwiltkit.kwiltserver.index;

import android.util.Log;

import com.ixtevio.kwiltkit.DebugTimer;
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSource;
import com.ixtevio.kwiltkit.domain.RetrofitHelper;
import com.ixtevio.kwiltkit.index.IndexItem;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerTransaction;
import com.ixtevio.kwiltkit.kwiltserver.search.SearchDataReponse;
import com.ixtevio.kwiltkit.kwiltserver.search.SearchService;
import com.ixtevio.kwiltkit.mediasources.MediaSource;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;

public class SearchRemoteIndex extends KwiltServerTransaction {

    protected static final String ENDPOINT_SUBPATH = "/4.0/rest/index/group/custom?q=";
    private static final String ENDPOINT_SUBPATH_2 = "&fields=source_url,thumbnail_url,id,sorting_time,name,storage_provider_id";
    private static final String ENDPOINT_EXCULE = "&exclude_storage_provider_ids=";
    private static String TAG = "SearchRemoteIndex";


    public SearchRemoteIndex(String keyword)
    {
        super(keyword);
    }

    /**
     * Example: keyword "cat photos" with inactive sources 3 and 7 gives ENDPOINT_SUBPATH +
     * "cat+photos" + ENDPOINT_SUBPATH_2 + "&exclude_storage_provider_ids=3,7". With no inactive
     * sources the exclude parameter is left out entirely.
     */
    public static String buildSubpath(String keyword)
    {
        String excludeWiths = "";
        List<String> excludeStorageProvider = getExcludeStorageProviderIds();
        for(String proId : excludeStorageProvider)
        {
            // The first ID starts the string and each later one is prefixed with a comma, so there
            // is no leading or trailing comma.
            if(!excludeWiths.equals(""))
                excludeWiths += "," + proId;
            else
                excludeWiths = proId;
        }

        String query = "";
        // UTF-8 is a charset every Java platform must support, so the catch is not expected to
        // run; if it did, the query would be empty.
        try {
            query = URLEncoder.encode(keyword, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ENDPOINT_SUBPATH + query +ENDPOINT_SUBPATH_2 +
                (excludeWiths.isEmpty()?"":ENDPOINT_EXCULE +excludeWiths);
    }

    /**
     * Recursive pagination: concatMap emits each response and only then subscribes to the request
     * for its next path. Pages therefore arrive in server order and requests never overlap. A null
     * or empty next ends the chain.
     */
    private Observable<SearchDataReponse> startRawSearch(String nextPath)
    {
        SearchService service = RetrofitHelper.getRetrofitXml().create(SearchService.class);
        return service.searchData(nextPath)
                .concatMap(response -> {
                    if(response.next != null && !response.next.isEmpty())
                        return Observable.just(response).concatWith(startRawSearch(response.next));
                    else {
                        return Observable.just(response);
                    }
                });
    }

    public Observable<List<IndexItem>> startSearch()
    {
        DebugTimer timer = new DebugTimer();
        timer.start();
        return startRawSearch(baseURL)
                .map(response -> response.item)
                .flatMapIterable( item->item)
                .map(item->{
                    IndexItem temp = new IndexItem();
                    // A non-numeric id makes parseLong throw, and onErrorReturn then discards the
                    // whole result, not just this item.
                    temp.setId(Long.parseLong(item.id));
                    temp.setTitle(item.name);
                    temp.setThumbnailUrl(item.thumbnail_url);
                    temp.setSourceUrl(item.source_url);
                    temp.setMimeType(item.type);
                    temp.setMediaSourceId(item.storage_provider_id);
                    // A bad timestamp is only logged, and both times keep IndexItem's default. If
                    // the first parse fails, the second is skipped.
                    try {
                        temp.setSortingTime(parseTimestamp(item.sorting_time));
                        temp.setRecentTime(parseTimestamp(item.sorting_time));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    return temp;
                })
                .toList()
                .doOnNext( list -> {
                    timer.stop();
                    Log.d(TAG, "Search remote took: " + timer.toString());
                })
                .onErrorReturn( throwable -> new ArrayList<IndexItem>());
    }

    /**
     * Returns the IDs of sources that appear in the full list but not in the active list; indexOf
     * matches them with MediaSource.equals.
     */
    private static List<String> getExcludeStorageProviderIds()
    {
        List<String> filterIds = new ArrayList<>();
        List<MediaSource>all = RemoteDataSource.getInstance().getAllMediaSources();
        List<MediaSource>active = RemoteDataSource.getInstance().getActiveMediaSources();
        for(MediaSource ms : all)
        {
            int activeIndex = active.indexOf(ms);
            if(activeIndex< 0)
                filterIds.add("" + ms.getId());
        }
        return filterIds;
    }

}
