/*
 * Joins the given names into one comma-separated tags string and sends it with a PutTags request
 * for the item's ID, using the Retrofit instance from RetrofitHelper. The call runs on an io
 * thread and its callbacks run on the main thread. The response is ignored and a failure is only
 * logged at debug level.
 */
package com.ixtevio.kwiltkit.domain;

import android.util.Log;

import com.ixtevio.kwiltkit.index.IndexItem;

import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class UploadImageInformation
{
    public void execute(IndexItem item, List<String> names)
    {
        ImageInformationService imageInformationService = RetrofitHelper.getRetrofit().create(ImageInformationService.class);
        String tagsValue = "";
        // The separator starts empty and becomes ", " after the first name, so ["a", "b", "c"]
        // gives "a, b, c" and an empty list sends "".
        String separator = "";
        for (String name : names)
        {
            tagsValue += separator + name;
            separator = ", ";
        }

        imageInformationService.putTags(item.getId(), new PutTags(tagsValue))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<PutTagsResponse>()
                {
                    @Override
                    public void call(PutTagsResponse putTagsResponse)
                    {

                    }
                }, new Action1<Throwable>()
                {
                    @Override
                    public void call(Throwable throwable)
                    {
                        // String.valueOf turns a null message into the text "null", so Log.d
                        // always gets a string.
                        Log.d(UploadImageInformation.class.getSimpleName(), String.valueOf(throwable.getMessage()));
                    }
                });
    }
}
