package com.ixtevio.sample;

/**
 * A generated class to hold constant values for all BR values.
 */
public class BR {
  /**
   * These ids must match InnerBrLookup in DataBinderMapperImpl; 0 is the catch-all _all.
   */
  public static final int _all = 0;

  public static final int vm = 1;

  public static final int deviceList = 2;

  public static final int holder = 3;

  public static final int device = 4;
}
