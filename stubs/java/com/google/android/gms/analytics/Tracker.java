// Stand-in for Google Analytics' Tracker: takes hits and fields and records nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public final class Tracker {
    Tracker() {
    }

    public void send(Map<String, String> hit) {
    }

    public void set(String key, String value) {
    }

    public void setScreenName(String screenName) {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }
}
