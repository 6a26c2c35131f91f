/*
 * Wraps a native HEIF decoder: each instance sets up a native context, accepts one source (a file
 * path, a stream or a byte array) and then returns decoded images and thumbnails as Android
 * bitmaps. Stream input is read fully into memory and passed on as a byte array. Image getters
 * receive raw pixels from native code and copy them into ARGB_8888 bitmaps. The finalizer releases
 * the native context.
 */
package com.cyvenix.heif;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class HeifImage {

    /**
     * Native read results are compared against these codes; only HEIF_OK marks a source as loaded.
     */
    public static final int HEIF_OK = 0;
    public static final int HEIF_INPUT_DOES_NOT_EXIST = 1;
    public static final int HEIF_INVALID_INPUT = 2;
    public static final int HEIF_UNSUPPORTED_FILETYPE = 3;
    public static final int HEIF_UNSUPPORTED_FEATURE = 4;
    public static final int HEIF_USAGE_ERROR = 5;
    public static final int HEIF_MEMORY_ALLOCATION_ERROR = 6;
    public static final int HEIF_DECODER_PLUGIN_ERROR = 7;
    public static final int HEIF_ENCODER_PLUGIN_ERROR = 8;
    public static final int HEIF_ENCODING_ERROR = 9;

    static {
        // Runs once when the class loads, so the native methods are bound before any constructor
        // calls initialise.
        System.loadLibrary("heif");
    }

    private long nativeCtx = 0;
    /**
     * Only a successful read sets this. While it is true, every setSource call returns at once;
     * after a failed read it stays false, so another source can be tried.
     */
    private boolean isInitialized = false;

    /*
     *  Utility functions
     */
    public static boolean isHeifHeader(byte[] header) {
        ByteBuffer wrapped = ByteBuffer.wrap(header);
        // The first int divided by 4 caps how many ints the loop reads. For example, 24 gives 6,
        // so five more ints follow the first, 24 bytes in all. The array must hold that many bytes
        // or getInt throws BufferUnderflowException. A first value below 8 skips the loop and
        // gives false.
        int boxesCount = wrapped.getInt() / 4;
        int majorHeifTag = 0;
        for (int i = 1; i < boxesCount; i++) {
            int tag = wrapped.getInt();
            // Each tag counts only at set positions: the first only as the second int, the other
            // two only from the fourth int on, where they may match more than once.
            if (tag == 1718909296 && i == 1)
                majorHeifTag += 1;

            if (tag == 1835623985 && i > 2)
                majorHeifTag += 1;

            if (tag == 1751476579 && i > 2)
                majorHeifTag += 1;

        }
        // At least three matches are needed.
        return majorHeifTag > 2;
    }

    /*
     *  JNI specific functions
     */
    private native void initialise();

    public HeifImage() {
        initialise();
    }

    private native int readFromFile(String str);

    private native int readFromMemory(byte[] data, int size);

    public void setSource(String filePath) {

        if (isInitialized)
            return;

        isInitialized = readFromFile(filePath) == HEIF_OK;
    }

    public void setSource(InputStream stream) {

        if (isInitialized)
            return;

        byte[] dst;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads to the end in 8 KB chunks; this method does not close the stream.
            for (int read; (read = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
            dst = out.toByteArray();
        } catch (Exception e) {
            // Any read failure leaves the object unloaded without reporting it.
            return;
        }

        setSource(dst);
    }

    public void setSource(byte[] data) {

        if (isInitialized)
            return;

        isInitialized = readFromMemory(data, data.length) == HEIF_OK;
    }

    private native void destroy();

    private native RawBitmap getRawPrimaryImage() throws RuntimeException;

    private native RawBitmap getRawImageById(int id) throws RuntimeException;

    private native RawBitmap getRawThumbnailById(int id) throws RuntimeException;

    private native int getPrimaryImageId();

    public native int getTopLevelImagesCount() throws RuntimeException;

    public native int[] getTopLevelImagesIds() throws RuntimeException;

    public native int getThumbnailsCount() throws RuntimeException;

    public native int[] getThumbnailsIds() throws RuntimeException;


    public Bitmap getPrimaryImage() throws RuntimeException {
        RawBitmap b = getRawPrimaryImage();
        // A negative width from native code means there is no image, so null is returned instead
        // of a bitmap.
        if(b.getWidth() < 0)
            return null;
        Bitmap outputImage = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
        // The buffer must hold width × height × 4 bytes, for example 20000 for 100×50, or
        // copyPixelsFromBuffer throws.
        outputImage.copyPixelsFromBuffer(ByteBuffer.wrap(b.getData()));
        return outputImage;
    }

    public Bitmap getThumbnailById(int thumbnailId) throws RuntimeException {
        RawBitmap b = getRawThumbnailById(thumbnailId);
        if(b.getWidth() < 0)
            return null;
        Bitmap outputImage = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
        outputImage.copyPixelsFromBuffer(ByteBuffer.wrap(b.getData()));
        return outputImage;
    }

    public Bitmap getImageById(int id) throws RuntimeException {
        RawBitmap b = getRawImageById(id);
        if(b.getWidth() < 0)
            return null;
        Bitmap outputImage = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
        outputImage.copyPixelsFromBuffer(ByteBuffer.wrap(b.getData()));
        return outputImage;
    }

    @Override
    protected void finalize() throws Throwable {
        // nativeCtx starts at zero and no Java code here assigns it, so destroy runs only if the
        // native side has stored a context.
        if(nativeCtx != 0)
            destroy();
        super.finalize();
    }

    public String getInfo() {
        StringBuilder result = new StringBuilder();

        result.append("HeifImage \n");
        result.append("thumbnailsCount: "+getThumbnailsCount()+"\n");
        result.append("topLevelImagesCount: "+getTopLevelImagesCount()+"\n");
        result.append("primaryImageId: "+ getPrimaryImageId()+"\n\n");

        return result.toString();
    }
}
