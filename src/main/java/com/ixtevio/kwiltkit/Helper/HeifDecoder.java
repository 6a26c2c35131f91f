/*
 * A Glide decoder that turns HEIF streams into Bitmaps through HeifImage. handles reads the first
 * 8 bytes as a big-endian box size and a type word, and the type word must equal a fixed constant.
 * It then rereads the whole box from the start and asks HeifImage whether that box is a HEIF
 * header. After every check the stream is reset to the start, so the stream must support reset.
 * decode returns the first thumbnail for sized requests and the primary image otherwise.
 */
package com.ixtevio.kwiltkit.Helper;

import android.graphics.Bitmap;

import com.cyvenix.heif.HeifImage;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class HeifDecoder implements ResourceDecoder<InputStream, Bitmap> {
    private static final Object lock = new Object();

    @Override
    public boolean handles(InputStream source, Options options) {
        byte[] frontCutBuf = new byte[8];

        try {
            // A short read leaves the remaining bytes at zero, and those zeros are then parsed as
            // part of the size and type.
            source.read(frontCutBuf, 0, frontCutBuf.length);
            // Rewinds so later reads, and any later decoder, start from the first byte.
            source.reset();
            ByteBuffer bb = ByteBuffer.wrap(frontCutBuf);

            int seg = bb.getInt();
            int type = bb.getInt();
            if (type != 1718909296){
                return false;
            }

            // A box whose stated size is smaller than its own 8-byte header is rejected, and this
            // check also rejects negative sizes.
            if (seg < frontCutBuf.length) {
                return false;
            }

            // Reads seg bytes from the start, including the 8 bytes already seen. If the stream
            // ends early, fewer bytes come back.
            byte[] headerBuf = readUpTo(source, seg);
            source.reset();

            boolean isHeifImage = HeifImage.isHeifHeader(headerBuf);
            return isHeifImage;

        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private static byte[] readUpTo(InputStream source, int length) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int remaining = length;
        int read;
        // Each read is capped by the chunk size and the bytes still needed, for example 20000
        // bytes arrive as reads of 8192, 8192 and 3616.
        while (remaining > 0 && (read = source.read(chunk, 0, Math.min(chunk.length, remaining))) != -1) {
            out.write(chunk, 0, read);
            remaining -= read;
        }
        return out.toByteArray();
    }

    @Override
    public Resource<Bitmap> decode(InputStream source, int width, int height, Options options) throws IOException {
        try {
            Bitmap downsampled = null;
            HeifImage heifImage = new HeifImage();
            // Sizes that are zero or negative take the else branch and decode the full primary
            // image.
            if (width > 0 && height > 0) { //if it's not original - return first available thumbnail
                heifImage.setSource(source);
                downsampled = heifImage.getThumbnailsIds().length > 0
                        ? heifImage.getThumbnailById(heifImage.getThumbnailsIds()[0])
                        : heifImage.getPrimaryImage();
            } else {
                heifImage.setSource(source);
                downsampled = heifImage.getPrimaryImage();
            }

            // The IOException thrown here is caught below and wrapped again in another
            // IOException.
            if (null == downsampled) {
                throw new IOException("Cannot load Heif from stream " + width);
            }

            return new SimpleResource<>(downsampled);

        } catch (Exception e) {
            throw new IOException("Cannot load Heif from stream", e);
        }
    }
}
