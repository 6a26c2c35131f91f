/*
 * Stand-in for Fresco's native memory chunks under Robolectric (see ShadowFrescoNativeCode):
 * the image pipeline keeps encoded images in Java buffers instead of native memory.
 */
package com.ixtevio.stubs.fresco;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.facebook.imagepipeline.core.ImagePipelineConfig", isInAndroidSdk = false)
public class ShadowFrescoMemoryChunk {
    @Implementation
    public int getMemoryChunkType() {
        return com.facebook.imagepipeline.core.MemoryChunkType.BUFFER_MEMORY;
    }
}
