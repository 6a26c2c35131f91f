package com.ixtevio.kwiltkit.Helper;

import com.bumptech.glide.load.model.GlideUrl;

// Uses the given hash (plus an optional suffix) as the cache key instead of the url.
public class KwiltGlideUrl extends GlideUrl {
    private int hashCode;
    private String key;

    public KwiltGlideUrl(String url, long hashUrl){
        super(url);
        key = Hex.fromLong(hashUrl);
    }

    public KwiltGlideUrl(String url, long hashUrl, String sizeSpec){
        super(url);
        // The cache key is the hash from Hex.fromLong plus sizeSpec, so each size of one image
        // gets its own entry. A null sizeSpec adds nothing.
        key = Hex.fromLong(hashUrl)+(sizeSpec==null?"":sizeSpec);
    }

    @Override
    public String getCacheKey() {
        return key;
    }

    @Override
    public String toString() {
        return super.getCacheKey();
    }

    @Override
    public int hashCode() {
        // 0 marks the hash as not yet computed. A key that hashes to 0 is simply recomputed on
        // each call.
        if (hashCode == 0) {
            hashCode = key.hashCode();
        }

        return hashCode;
    }
}
