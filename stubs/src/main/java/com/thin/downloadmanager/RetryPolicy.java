/* Stand-in for ThinDownloadManager's retry policy (see ThinDownloadManager). */
package com.thin.downloadmanager;

public interface RetryPolicy {
    /** How many more attempts after the first. */
    int getRetryCount();
}
