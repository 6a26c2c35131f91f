/*
 * Downloads a URL asynchronously with OkHttp, writes the response body to a new randomly named
 * file in the context's cache directory, and passes that file's absolute path, parsed as a Uri, to
 * the caller's Callback. OkHttp runs the response callbacks on its own background thread, so
 * onFinished is not called on the main thread.
 */
package com.ixtevio.utils

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException
import java.util.UUID
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.apache.commons.io.FileUtils

object  UriDownloader {

    interface Callback {

        fun onFinished(uri: Uri)
    }

    fun download(context: Context?, url: String, callback: Callback) {

        val client = OkHttpClient()

        val request = Request.Builder()
                .url(url)
                .build()

        client.newCall(request).enqueue(object : okhttp3.Callback {
            // On a network failure the stack trace is printed and the caller's callback is never
            // invoked.
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {
                // A non-2xx response is closed, and the IOException is thrown from OkHttp's thread
                // instead of reaching the caller.
                if (!response.isSuccessful) {
                    response.close()
                    throw IOException("Unexpected code " + response)
                }

                // This is the target file, not a directory; with a null context the parent is
                // null, so the path is just the relative UUID name.
                val folder = File(context?.cacheDir, UUID.randomUUID().toString())

                FileUtils.copyInputStreamToFile(response.body()!!.byteStream(), folder);

                val uri = Uri.parse("${folder.absolutePath}");
                callback.onFinished(uri)
            }
        })
    }
}
