/*
 * Stand-in for Google Analytics v3's Fields (com.google.analytics.tracking.android): the hit parameter names
 * the game's tracker uses. Analytics is not served here.
 */
package com.google.analytics.tracking.android;

/** Names of hit parameters. */
public class Fields {
    public static final String TRACKING_ID = "&tid";
    public static final String CLIENT_ID = "&cid";
    public static final String HIT_TYPE = "&t";
    public static final String SCREEN_NAME = "&cd";
    public static final String SAMPLE_RATE = "&sf";
    public static final String EVENT_CATEGORY = "&ec";
    public static final String EVENT_ACTION = "&ea";
    public static final String EVENT_LABEL = "&el";
    public static final String EVENT_VALUE = "&ev";
}
