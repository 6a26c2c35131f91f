/*
 * Re-syncs the storage provider list from the remote source on a background thread. Afterwards it
 * runs an optional OnComplete callback on the UI thread.
 */
package com.ixtevio.kwiltkit.kwiltserver.providers;

import android.os.AsyncTask;
import android.util.Log;

import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSync;

/**
 * Background operation to refresh the list of storage providers.
 *
 */
public class UpdateMediaSourceList extends AsyncTask<String, String , String> {

    public interface OnComplete {

        void onComplete();
    }

    private OnComplete onComplete;


    public UpdateMediaSourceList() {
        super();
    }

    public UpdateMediaSourceList(OnComplete onComplete) {
        this.onComplete = onComplete;
    }

    protected void onPreExecute()
    {

    }


    @Override
    protected String doInBackground(String... params)
    {


            RemoteDataSync remoteDataSync = RemoteDataSync.getInstance();
            // Any sync exception is logged and swallowed. The info log and the "success" result
            // follow regardless, so completion is signalled whether or not the sync worked.
            try {
                remoteDataSync.syncStorageProviders();
            } catch (Exception x) {
                Log.e("RemoteDataSync", x.toString());

            }
            Log.i("RemoteDataSync", "updating storage providers");


        return "success";
    }

    @Override
    protected void onPostExecute(String result) {
        // The no-argument constructor leaves onComplete null, so in that case nothing is notified.
        if (onComplete != null) {
            onComplete.onComplete();
        }

    }

}
