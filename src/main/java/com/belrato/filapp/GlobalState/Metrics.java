/*
 * Shared numeric limits: display counts, a near distance, cache lifetimes and the offline
 * threshold.
 */
package com.belrato.filapp.GlobalState;

public class Metrics {

    public static final int CANT_SITES_DISPLAY = 5;
    public static final int CANT_TICKETS_DISPLAY = 4;
    public static final int CANT_SERVICES_DISPLAY = 8;
    public static final int CANT_SERVICES_DETAILS_DISPLAY = 11;
    public static final int NEAR_DISTANCE = 5;
    public static final int SITES_NEAR_CANT = 4;

    public static final int SITES_CACHE_TIME = 300;
    public static final int PROVIDERS_CACHE_TIME = 300;
    public static final int SERVICES_CACHE_TIME = 300;

    /**
     * In seconds, since Utilities.goToServices compares it with second counts: 60*60*24*8 =
     * 691200, eight days; package-private.
     */
    static final int SITE_OFFLINE_TIME = (60 * 60 * 24 * 8);
}
