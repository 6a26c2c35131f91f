/*
 * Stand-in for Fresco's Android-only native code under Robolectric: Fresco.initialize turns its
 * native code on, whose .so files exist for Android ABIs only; this shadow keeps it off so that
 * images decode in Java. Named in robolectric.properties (tests and the start).
 */
package com.ixtevio.stubs.fresco;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.facebook.imagepipeline.core.NativeCodeSetup", isInAndroidSdk = false)
public class ShadowFrescoNativeCode {
    @Implementation
    public static boolean getUseNativeCode() {
        return false;
    }
}
