/*
 * Lazily creates one Google Analytics tracker from the global_tracker_one configuration on the
 * first request and returns that same instance afterwards; synchronized guards the first creation.
 */
package com.lorbenex.newset;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends Application {
    private Tracker mTracker;

    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.global_tracker_one);
        }
        return mTracker;
    }
}
