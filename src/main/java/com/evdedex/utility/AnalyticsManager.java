/*
 * Static wrapper around one Google Analytics Tracker kept in a static field and shared by all
 * callers. initializeAnalyticsTracker creates the tracker and must run first. Before that, every
 * send method checks for a null tracker and silently drops its hit. Initialization also tags the
 * tracker with the current Parse user's type as a custom dimension. parsePush bypasses the tracker
 * and records notification events with Parse Analytics.
 */
package com.evdedex.utility;

import android.app.Application;

import com.evdedex.network.CloudCalls;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.ParseAnalytics;
import com.parse.ParseUser;

import in.agora.R;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * Utility functions for analytics
 */
public class AnalyticsManager {

    /**
     * Measurement Protocol field for custom dimension 1; values set on the tracker ride along with
     * later hits.
     */
    private static final String SESSION_TYPE_DIMENSION = "&cd1";

    /**
     * Null until initializeAnalyticsTracker runs.
     */
    private static Tracker mTracker;

    public static void sendCampaignHit(String action, String campaignData) {
        if (mTracker != null) {
            mTracker.send(
                    new HitBuilders.EventBuilder()
                            .setCategory("campaign")
                            .setAction(action)
                            .setCampaignParamsFromUrl(campaignData)
                            .build()
            );
        }
    }


    public static void sendTiming(String category, String label, String variable, long value) {
        if (mTracker != null) {
            mTracker.send(new HitBuilders.TimingBuilder().setCategory(category).setValue(value).setVariable(variable).setLabel(label).build());
        }
    }

    public static void sendScreenView(String screenName) {
        if (mTracker != null) {
            // The screen name stays set on the tracker, so later event hits also carry it.
            mTracker.setScreenName(screenName);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    public static void sendEvent(String category, String action, String label, long value) {
        if (mTracker != null) {
            mTracker.send(
                    new HitBuilders.EventBuilder()
                            .setCategory(category)
                            .setAction(action)
                            .setLabel(label)
                            .setValue(value)
                            .build()
            );
        }
    }

    public static void sendEvent(String category, String action, String label) {
        // Sends a value of 0.
        sendEvent(category, action, label, 0);
    }

    public static void sendEvent(String category, String action) {

        // Sends no label and a value of 0.
        sendEvent(category, action, null, 0);
    }

    public static void sendException(String description) {
        if (mTracker != null) {
            mTracker.send(
                    new HitBuilders.ExceptionBuilder()
                            .setDescription(description)
                            .setFatal(false)
                            .build()
            );
        }
    }

    /**
     * Only the message is sent, not the type or stack; an exception without a message gives a null
     * description.
     */
    public static void sendException(Exception exception) {
        if (mTracker != null) {
            mTracker.send(
                    new HitBuilders.ExceptionBuilder()
                            .setDescription(exception.getMessage())
                            .setFatal(false)
                            .build()
            );
        }
    }

    /**
     * Instance method, but it returns the shared static tracker, which is null before
     * initialization.
     */
    public Tracker getTracker() {
        return mTracker;
    }

    /**
     * Synchronized on the class, so concurrent first calls create a single tracker; later calls do
     * nothing.
     */
    public static synchronized void initializeAnalyticsTracker(Application context) {
        if (mTracker == null) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            // Dry run off, so hits are actually dispatched.
            analytics.setDryRun(false);
            // Automatically enable Activity Reports
            analytics.enableAutoActivityReports(context);

            analytics.getLogger().setLogLevel(com.google.android.gms.analytics.Logger.LogLevel.INFO);

            mTracker = analytics.newTracker(R.xml.tracker_settings);
            // Explicitly enable Advertising ID Collection
            mTracker.enableAdvertisingIdCollection(true);
            setSessionType();
        }
    }

    /**
     * Unlike the send methods, it does not check mTracker, so initializeAnalyticsTracker must have
     * run first. A null user type leaves any earlier dimension value in place.
     */
    public static void setSessionType() {
        String userType = CloudCalls.getUserType(ParseUser.getCurrentUser());
        Timber.d("userType: " + userType);
        if (userType != null) {
            mTracker.set(SESSION_TYPE_DIMENSION, userType);
        }
    }

    /**
     * Independent of the Google tracker and sent in the background, so it works before
     * initialization.
     */
    public static void parsePush(String type, String action) {
        Map<String, String> dimensions = new HashMap<>();
        dimensions.put("type", type);
        dimensions.put("action", action);
        ParseAnalytics.trackEventInBackground("NOTIFICATIONS", dimensions);
    }

}
