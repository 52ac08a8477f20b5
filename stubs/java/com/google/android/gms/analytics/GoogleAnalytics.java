// Stand-in for Google Analytics (Play services): hands out Trackers that record nothing.
package com.google.android.gms.analytics;

import android.app.Application;
import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private final Logger logger = new Logger();

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setDryRun(boolean dryRun) {
    }

    public void enableAutoActivityReports(Application application) {
    }

    public Logger getLogger() {
        return logger;
    }

    /** configResId names the tracker's settings XML; nothing is read from it. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
