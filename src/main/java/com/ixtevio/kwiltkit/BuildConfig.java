package com.ixtevio.kwiltkit;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  @Deprecated
  public static final String APPLICATION_ID = "com.ixtevio.kwiltkit";
  public static final String LIBRARY_PACKAGE_NAME = "com.ixtevio.kwiltkit";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.1";
  // Product flavor: production
  public static final String HOST = "cloud.appvendor.example";
}
