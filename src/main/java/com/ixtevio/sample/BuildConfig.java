package com.ixtevio.sample;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.ixtevio.companion";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "production";
    public static final int VERSION_CODE = 5000701;
    public static final String VERSION_NAME = "5.0.7 (1)";
    public static final long BUILD_TIME = Long.parseLong("1608062187405");
    public static final String HOST = "api.sample-host.example";
}
