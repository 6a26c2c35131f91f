/*
 * Streams a file as an octet-stream OkHttp request body and reports upload progress. writeTo reads
 * the file in chunks whose length adapts after each full read, aiming for about one second per
 * write. Before each chunk is written, a ProgressUpdater posted to the main looper gives the
 * listener a percentage of the file length.
 */
package com.ixtevio.services;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

public class ProgressRequestBody extends RequestBody {
    private static final int KILOBYTE = 1024;
    private static final int MAXIMUM_BUFFER_SIZE = 10485760;
    private static final int MEGABYTE = 1048576;
    private static final int MINIMUM_BUFFER_SIZE = 5120;
    private static final double TARGET_MILLISECONDS_SECONDS_PER_UPDATE = 1000.0d;
    private static final String TAG = ProgressRequestBody.class.getSimpleName();
    private File mFile;
    private UploadCallbacks mListener;
    private String mPath;

    public interface UploadCallbacks {
        void onError();

        void onFinish();

        void onProgressUpdate(int percentage);
    }

    /**
     * Keeps a length between 5,120 bytes and 10 MiB. For example, 20,000,000 becomes 10,485,760
     * and 100 becomes 5,120.
     */
    private int clampBufferSize(long size) {
        return (int) Math.max(Math.min(size, 10485760L), 5120L);
    }

    // Blends the current read length with one sized for a target write time, weighted by how close the last rate is to the average rate
    private int getAdaptiveReadLength(long lastWriteMillis, long readLength, double averageRate, double lastRate) {
        // With positive rates the ratio is between 0 and 1, and 1 means the last write matched the
        // average. Example: readLength 5,120, writeMillis 10, averageRate 400, lastRate 512 give a
        // ratio of 0.78125. The one-second size is 512,000, so the result is 0.21875×5,120 +
        // 0.78125×512,000 = 401,120.
        double ratio = Math.abs(Math.min(lastRate, averageRate) / Math.max(lastRate, averageRate));
        double writeMillis = lastWriteMillis;
        double length = readLength;
        return clampBufferSize((long) ((1.0d - ratio) * length + ratio * (length / writeMillis * TARGET_MILLISECONDS_SECONDS_PER_UPDATE)));
    }

    public ProgressRequestBody(File file, UploadCallbacks uploadCallbacks) {
        this.mFile = file;
        this.mListener = uploadCallbacks;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse("application/octet-stream");
    }

    @Override
    public long contentLength() throws IOException {
        return this.mFile.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        long fileLength = this.mFile.length();
        // The buffer has the maximum clamped size, so any adapted readLength fits in it.
        byte[] buffer = new byte[10485760];
        FileInputStream in = new FileInputStream(this.mFile);
        try {
            Handler handler = new Handler(Looper.getMainLooper());
            long startMillis = System.currentTimeMillis();
            long uploaded = 0;
            // The first read uses the minimum chunk size; later sizes come from measured write
            // speed.
            int readLength = 5120;
            int read;
            while ((read = in.read(buffer, 0, readLength)) != -1) {
                // The update carries the bytes counted before this chunk, because uploaded grows
                // only after the post.
                handler.post(new ProgressUpdater(uploaded, fileLength));
                uploaded += read;
                long writeStart = System.currentTimeMillis();
                sink.write(buffer, 0, read);
                long writeEnd = System.currentTimeMillis();
                long writeMillis = writeEnd - writeStart;
                long elapsedMillis = writeEnd - startMillis;
                // Only adapt the read length after a full read
                if (readLength == read) {
                    // Both rates are in bytes per millisecond. averageRate covers the whole upload
                    // so far, and lastRate covers only this write.
                    readLength = getAdaptiveReadLength(writeMillis, readLength, (double) uploaded / elapsedMillis, (double) read / writeMillis);
                }
            }
        } finally {
            // The stream is closed even when a read or a sink write throws.
            in.close();
        }
    }

    private class ProgressUpdater implements Runnable {
        private long mTotal;
        private long mUploaded;

        public ProgressUpdater(long uploaded, long total) {
            this.mUploaded = uploaded;
            this.mTotal = total;
        }

        @Override
        public void run() {
            // Multiplying before dividing keeps integer precision. For example, 512,000 of
            // 2,048,000 gives 25.
            mListener.onProgressUpdate((int) ((this.mUploaded * 100) / this.mTotal));
        }
    }
}
