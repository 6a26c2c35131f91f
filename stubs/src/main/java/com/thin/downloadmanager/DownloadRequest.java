/* Stand-in for ThinDownloadManager's request (see ThinDownloadManager): a URI to fetch and where to write it. */
package com.thin.downloadmanager;

import android.net.Uri;

public class DownloadRequest {
    /** Queue priority; the stand-in runs requests in the order they are added. */
    public enum Priority {
        LOW, NORMAL, HIGH
    }

    final Uri uri;
    Uri destination;
    RetryPolicy retryPolicy = new DefaultRetryPolicy();
    DownloadStatusListenerV1 listener;

    public DownloadRequest(Uri uri) {
        this.uri = uri;
    }

    public DownloadRequest setRetryPolicy(RetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
        return this;
    }

    public DownloadRequest setDestinationURI(Uri destination) {
        this.destination = destination;
        return this;
    }

    public DownloadRequest setPriority(Priority priority) {
        return this;
    }

    public DownloadRequest setStatusListener(DownloadStatusListenerV1 listener) {
        this.listener = listener;
        return this;
    }
}
