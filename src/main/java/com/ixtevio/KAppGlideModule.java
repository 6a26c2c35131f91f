/*
 * Configures Glide for the app: an external-preferred disk cache, manifest module parsing turned
 * off, and a HEIF decoder for stream-to-bitmap loads.
 */
package com.ixtevio;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.engine.cache.ExternalPreferredCacheDiskCacheFactory;
import com.bumptech.glide.module.AppGlideModule;
import com.ixtevio.kwiltkit.Helper.HeifDecoder;

import java.io.InputStream;

public class KAppGlideModule extends AppGlideModule {

    // Set a disk cache of just under 4GB
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // This is 2^32 − 2 bytes, two short of 4 GiB; it needs a long literal because it is
        // outside int range.
        long cacheByteSize = 4294967294L;
        builder.setDiskCache(new ExternalPreferredCacheDiskCacheFactory(context, cacheByteSize));
        Log.i("KAppGlideModule", "cache size set");
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // Prepending to the "Bitmap" bucket makes Glide try HeifDecoder before its built-in
        // InputStream decoders.
        registry.prepend("Bitmap", InputStream.class, Bitmap.class, new HeifDecoder());
    }
}
