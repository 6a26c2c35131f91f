/* Stand-in for ThinDownloadManager's default retry policy: one retry (see ThinDownloadManager). */
package com.thin.downloadmanager;

public class DefaultRetryPolicy implements RetryPolicy {
    @Override
    public int getRetryCount() {
        return 1;
    }
}
