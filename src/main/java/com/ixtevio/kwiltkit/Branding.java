/*
 * Holds fixed brand strings; the purchase id is the brand value followed by "_android".
 */
package com.ixtevio.kwiltkit;

public class Branding {

    public static final String BRAND_VALUE = "kwiltkeys";
    public static final String BRAND_IAP = BRAND_VALUE + "_android";
    public static final String BRAND_TITLE = "KwiltKeys";
}
