/*
 * A Glide cache key that wraps a long, so two keys are equal exactly when their longs are equal,
 * both for memory lookups and for the disk cache digest.
 */
package com.ixtevio.kwiltkit.Helper;

import com.bumptech.glide.load.Key;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

public class IndexItemSignature implements Key {
    private long signature;

    public IndexItemSignature(long signature){
        this.signature = signature;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof IndexItemSignature &&
                this.signature == ((IndexItemSignature) obj).signature;
    }

    @Override
    public int hashCode() {
        return Long.valueOf(this.signature).hashCode();
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Only the first 8 of the 64 bytes hold the long, but all 64 bytes are hashed, so changing
        // the buffer size would change every disk cache key.
        messageDigest.update(ByteBuffer.allocate(64).putLong(signature).array());
    }

}
