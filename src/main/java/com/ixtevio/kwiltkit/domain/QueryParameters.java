/*
 * Carries the arguments of one index query: a string array of parameters, an integer filter type,
 * an optional title and a sorting time. It implements Parcelable so it can be passed through
 * Android Parcels. writeToParcel and the Parcel constructor must keep the same field order: string
 * array, int, title, long. buildRootParametersForFilterType hands each filter type to the matching
 * index builder class. The static id helpers turn the remote data source's active media sources
 * into the Long array used as storage provider ids. withTitle changes the instance in place, so it
 * can be chained after construction.
 */
package com.ixtevio.kwiltkit.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSource;
import com.ixtevio.kwiltkit.grouping.FilterType;
import com.ixtevio.kwiltkit.mediasources.MediaSource;

import java.util.List;

public class QueryParameters implements Parcelable {
    private String title;
    /**
     * Kept by reference, so changes to the caller's array also show through getParameters.
     */
    private final String[] parameters;
    private final int filterType;
    private long sortingTime;

    public String getTitle() {
        return title;
    }

    /**
     * The title is left null here; set it afterwards with withTitle.
     */
    public QueryParameters(String[] args, int filterType, long time) {
        this.parameters = args;
        this.filterType = filterType;
        this.sortingTime = time;
    }

    /**
     * readStringArray fills an array that already exists, so the written parameters array must
     * have exactly three entries.
     */
    protected QueryParameters(Parcel in) {
        parameters = new String[3];
        in.readStringArray(parameters);
        filterType = in.readInt();
        // Read in the same position writeToParcel wrote it, after the filter type and before the
        // sorting time.
        title = in.readString();
        sortingTime = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(parameters);
        dest.writeInt(filterType);
        dest.writeString(title);
        dest.writeLong(sortingTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<QueryParameters> CREATOR = new Creator<QueryParameters>() {
        @Override
        public QueryParameters createFromParcel(Parcel in) {
            return new QueryParameters(in);
        }

        @Override
        public QueryParameters[] newArray(int size) {
            return new QueryParameters[size];
        }
    };

    public int getFilterType() {
        return filterType;
    }

    /**
     * Both id helpers pass their media source list to the same conversion; they differ only in
     * which RemoteDataSource lookup they call.
     */
    public static Long[] getStorageProviderIds() {
        List<MediaSource> mediaSources = RemoteDataSource.getInstance().getActiveMediaSources();
        return getStorageProviderIdsString(mediaSources);
    }

    public static Long[] getStorageProviderIdsForMediaSource() {
        List<MediaSource> mediaSources = RemoteDataSource.getInstance().getActiveMediaSourcesWithoutNetWorkChecking();
        return getStorageProviderIdsString(mediaSources);

    }

    /**
     * A null or empty list gives the two-element array {0L, 0L}. Otherwise the ids come back in
     * list order, so sources with ids 4 and 9 give {4, 9}.
     */
    private static Long[] getStorageProviderIdsString(List<MediaSource> mediaSources) {
        Long[] idArray;
        if (mediaSources == null  || mediaSources.size() == 0) {
            idArray = new Long[]{0L, 0L};
        } else {
            idArray = new Long[mediaSources.size()];
            for (int i = 0; i < mediaSources.size(); i++) {
                idArray[i] = mediaSources.get(i).getId();
            }
        }
        return idArray;
    }

    public String[] getParameters() {
        return parameters;
    }

    /**
     * LOCATION falls through to BANNER_LOCATION, so both get the same root parameters. Any type
     * not listed falls out of the switch and throws IllegalArgumentException.
     */
    public static QueryParameters buildRootParametersForFilterType(int filterType) {
        switch (filterType) {
            case FilterType.TIMELINE:
                return GetTimelineIndexItems.buildRootQueryParameters();
            case FilterType.BANNER_TIMELINE:
                return GetTimelineIndexItems.buildBannerQueryParameters();
            case FilterType.MOSAIC:
                return GetMosaicIndexItems.buildRootQueryParameters();
            case FilterType.MEDIA_SOURCE_IMAGES:
                return GetMosaicIndexItems.buildImagesQueryParameters();
            case FilterType.MEDIA_SOURCE_VIDEOS:
                return GetMosaicIndexItems.buildVideosQueryParameters();
            case FilterType.MEDIA_SOURCE_DOCUMENTS:
                return GetMosaicIndexItems.buildDocumentsQueryParameters();
            case FilterType.MEDIA_SOURCE:
                return GetMediaSourceIndexItems.buildRootQueryParameters();
            case FilterType.LOCATION:
                //fallthrough
            case FilterType.BANNER_LOCATION:
                return GetLocationIndexItems.buildRootQueryParameters();
            case FilterType.SEARCH:
                return GetSearchIndexItems.buildRootQueryParameters();
            case FilterType.LOCAL_MEDIA_SOURCE:
                return GetMediaSourceIndexItems.buildRootLocalQueryParameters();
        }
        throw new IllegalArgumentException("Invalid filter type");
    }

    /**
     * Sets the title on this same object and returns it, so callers sharing the instance see the
     * new title.
     */
    public QueryParameters withTitle(String title) {
        this.title = title;
        return this;
    }

    public long getSortingTime() {
        return sortingTime;
    }

    public void setSortingTime(long sortingTime) {
        this.sortingTime = sortingTime;
    }
}
