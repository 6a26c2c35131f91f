/*
 * Deletes a storage provider on the server in the background and then reports the outcome.
 * doInBackground runs DeleteStorageProvider for the stored id and, only when no callback is set,
 * re-syncs the provider list; it returns "success" or "failed". onPostExecute runs on the UI
 * thread and always posts a DataEvent on RxBus. When a callback is set and the source still
 * resolves in RemoteDataSource, it also passes the outcome and the source's friendly name to that
 * callback.
 */
package com.ixtevio.kwiltkit.kwiltserver.providers;

import android.os.AsyncTask;
import android.util.Log;

import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSource;
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSync;
import com.ixtevio.kwiltkit.domain.events.DataEvent;
import com.ixtevio.kwiltkit.domain.events.RxBus;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerError;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerTransactionException;
import com.ixtevio.kwiltkit.mediasources.WebBindCallBack;

/**
 * Background operation to unbind a storage provider.
 *
 */
public class UnBindSourceOperation extends AsyncTask<String, String , String> {

    WebBindCallBack callBack;
    Long sourceID;

    public UnBindSourceOperation(Long sourceID, WebBindCallBack callBack)
    {
        this.sourceID =sourceID;
        this.callBack = callBack;

    }

    public void setCallBack(WebBindCallBack callBack)
    {
        this.callBack = callBack;
    }


    protected void onPreExecute()
    {

    }


    @Override
    protected String doInBackground(String... params)
    {
        DeleteStorageProvider runner = new DeleteStorageProvider();
        runner.setId(sourceID);
        // Delete the provider on the server
        try {
            // A transaction exception is only logged, so execution falls through to the
            // returnedErrors check, and that check alone decides the result.
            runner.run();
        }
        catch (KwiltServerTransactionException x) {
            Log.e("DeleteStorageProvider", x.toString());
        }
        Log.i("DeleteStorageProvider", "unbound the provider" + sourceID);
        // When the server reports errors, only the first one is logged and the result is "failed";
        // the provider re-sync is skipped.
        if (runner.returnedErrors()) {
            KwiltServerError error = runner.getFirstError();
            Log.e("UnBind Provider", error.message + error.details);
            return "failed";
        }

        // The provider list is re-synced here only when there is no callback. A sync exception is
        // logged and reported as a failed result.
        if(callBack == null) {
            RemoteDataSync remoteDataSync = RemoteDataSync.getInstance();
            try {
                remoteDataSync.syncStorageProviders();
            } catch (Exception x) {
                Log.e("RemoteDataSync", x.toString());
                return "failed";
            }
            Log.i("RemoteDataSync", "updating storage providers");

        }
        return "success";
    }

    @Override
    protected void onPostExecute(String result) {
        boolean isSucess = false;
        // Only the literal "success" counts as success. result is never null, because
        // doInBackground returns a literal on every path.
        if(result.equals("success"))
        {
             isSucess = true;
        }


        RxBus.getInstance().post(new DataEvent());

        // If the source can no longer be found locally, the callback is not invoked at all, so a
        // caller may receive no answer even after a successful unbind.
        if(callBack != null && RemoteDataSource.getInstance().getMediaSourceById(sourceID) != null  )
        {
            callBack.bindCallback(null,isSucess, RemoteDataSource.getInstance().getMediaSourceById(sourceID).getFriendlyName(),false);
        }

    }


}
