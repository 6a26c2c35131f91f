package com.cyvenix.heif;

/**
 * An ARGB_8888 image as the native HEIF decoder returns it: width, height and the pixel bytes.
 * A negative width means there is no image.
 */
public class RawBitmap {

    private final int width;
    private final int height;
    private final byte[] data;

    public RawBitmap(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public byte[] getData() {
        return data;
    }
}
