/*
 * Integer codes for filter and view types; 0 to 7 run up to COUNT, and the banner and local-source
 * entries continue from 8.
 */
package com.ixtevio.kwiltkit.grouping;

public abstract class FilterType {
    public static final int TIMELINE                 = 0;
    public static final int MOSAIC                   = 1;
    public static final int LOCATION                 = 2;
    public static final int MEDIA_SOURCE             = 3;
    public static final int MEDIA_SOURCE_IMAGES      = 4;
    public static final int MEDIA_SOURCE_VIDEOS      = 5;
    public static final int MEDIA_SOURCE_DOCUMENTS   = 6;
    public static final int SEARCH                   = 7;
    public static final int COUNT                    = 8;
    /**
     * BANNER_LOCATION has the same value as COUNT, 8, so comparing an int cannot tell the two
     * apart.
     */
    public static final int BANNER_LOCATION          = 8;
    public static final int BANNER_TIMELINE          = 9;
    public static final int BANNER_MOSAIC_PRINTER    = 10;
    public static final int LOCAL_MEDIA_SOURCE       = 11;
}
