/*
 * Fetches image information for an index item over Retrofit and attaches a folder path built from
 * the item's collection hierarchy stored in Realm. execute uses the shared Retrofit from
 * RetrofitHelper and sends the item id. executeShoebox builds its own Retrofit from the item's
 * source URL and sends the shoebox file id with a token taken from that URL. Both compute the
 * folder path on the calling thread before the request is subscribed, then set it on the response
 * data inside map.
 */
package com.ixtevio.kwiltkit.domain;

import com.ixtevio.kwiltkit.index.IndexCollection;
import com.ixtevio.kwiltkit.index.IndexItem;
import com.ixtevio.kwiltkit.lifecycle.Lifecycle;

import io.realm.Realm;

import java.util.List;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;
import rx.functions.Func1;

public class GetRemoteImageInformation {
    public Observable<ImageInformationResponseData> execute(final IndexItem indexItem) {
        ImageInformationService imageInformationService = RetrofitHelper.getRetrofit()
                .create(ImageInformationService.class);

        // The path is computed once here, so the Realm read happens when execute is called, not
        // when the returned Observable is subscribed, and the same string is set on the response.
        final String pathFolder = getImagePath(indexItem);


        return imageInformationService.getImageInformation(String.valueOf(indexItem.getId()))
                .map(new Func1<ImageInformationResponse, ImageInformationResponseData>() {
                    @Override
                    public ImageInformationResponseData call(ImageInformationResponse response) {
                        response.getData().setFolder(pathFolder);
                        return response.getData();
                    }
                });
    }

    public Observable<NewImageInformationResponseData> executeShoebox(final IndexItem indexItem) {
        String baseUrl = indexItem.getSourceUrl()
                .substring(0, indexItem.getSourceUrl().indexOf("api"));

        String token = indexItem.getSourceUrl()
                .substring(indexItem.getSourceUrl().indexOf("token=") + 6);

        String fileId = indexItem.getIdShoeboxFile();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        ImageInformationService imageInformationService = retrofit
                .create(ImageInformationService.class);

        final String pathFolder = getImagePath(indexItem);

        return imageInformationService.getImageInformationShoebox(fileId,token)
                .map(new Func1<List<NewImageInformationResponseData>, NewImageInformationResponseData>() {
                    @Override
                    public NewImageInformationResponseData call(List<NewImageInformationResponseData> response) {
                        // The service returns a list and only its first element is used; an empty
                        // list makes get(0) throw, which reaches subscribers as an error.
                        response.get(0).setFolder(pathFolder);
                        return response.get(0);
                    }
                });
    }

    /**
     * Walks from the item's collection up through parentCollectionId links, prepending "/name" at
     * each step. A collection "Trip" whose parent is "Photos", which has no parent, yields
     * "/Photos/Trip". If the item's collection is not found, the loop runs once and returns an
     * empty string.
     */
    private String getImagePath(IndexItem indexItem) {
        // Realm is initialised with the application context before the default instance is opened,
        // and the finally block closes that instance on every exit.
        Realm.init(Lifecycle.getInstance().getApplicationContext());
        Realm realm = Realm.getDefaultInstance();
        try {

        IndexCollection indexCollection = realm.where(IndexCollection.class)
                .equalTo("id", indexItem.getCollectionId()).findFirst();

        IndexCollection lastFoundCollection = indexCollection;

        String path = "";
        do {
            if (indexCollection != null) {
                path = String.format("/%s%s", indexCollection.getName(), path);
                lastFoundCollection = indexCollection;
            }

            if (lastFoundCollection != null) {
                indexCollection = realm.where(IndexCollection.class)
                        .equalTo("id", lastFoundCollection.getParentCollectionId()).findFirst();
            }
        }
        while (indexCollection != null);

        return path;
        } finally {
            realm.close();
        }
    }
}
