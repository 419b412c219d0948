/*
 * Stand-in for Google Analytics' GoogleAnalytics (not served by any registry here): hands out
 * trackers whose hits go nowhere.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * The tracker's settings resource is not read: no hit leaves the device.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
