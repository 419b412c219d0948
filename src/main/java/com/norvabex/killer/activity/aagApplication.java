/*
 * Keeps a static reference to the running Application, set in onCreate, and creates Google
 * Analytics trackers from the tracker XML resource.
 */
package com.norvabex.killer.activity;

import android.app.Application;

import com.norvabex.killer.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class aagApplication extends Application {
    private static aagApplication mInstance;

    @Override
    public void onCreate() {
        super.onCreate();

        mInstance = this;
    }

    /**
     * Returns null until onCreate has run.
     */
    public static synchronized aagApplication getInstance() {
        return mInstance;
    }

    /**
     * Each call builds a new Tracker; none is cached.
     */
    synchronized Tracker getTracker() {
        return GoogleAnalytics.getInstance(this)
                .newTracker(R.xml.tracker);
    }
}
