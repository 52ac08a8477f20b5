/*
 * Keeps a movement anchor in the app's shared preferences and classifies each fused fix against
 * it. A fix farther than the threshold replaces the anchor, while a nearby fix is judged by how
 * long ago the anchor was set. Every fix and every alarm ends by arming one pending alarm that
 * carries the fix. When the alarm fires it reports the device as stable and re-arms itself until
 * the next fix cancels it. LocationUpdateSettingHelper turns fused updates on or off for the
 * current user through a shared GoogleApiClient that it connects lazily.
 */
package com.evdedex.utility;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;

import com.evdedex.network.CloudCalls;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.parse.ParseCloud;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import in.agora.R;

import java.util.HashMap;

/**
 * Receives fused location fixes and its own alarm, and reports to the userLocationUpdate cloud
 * function whether the device has stayed within SMALLEST_DISPLACEMENT metres for STATIC_AFTER_MIN
 * minutes.
 */
public class LocationUpdateIntentReceiver extends BroadcastReceiver {

    /**
     * Preference keys for the anchor point. Latitude and longitude are stored as strings and the
     * time in whole seconds. They sit in the same preference file as OmnioLocationCache's lastLoc*
     * keys, so the names must stay distinct.
     */
    private static final String LAST_LOCATION_LAT = "stableLocLat";
    private static final String LAST_LOCATION_LONG = "stableLocLong";
    private static final String LAST_LOCATION_TIME = "stableLocTime";
    private static final String LAST_LOCATION_ACC = "stableLocAcc";
    /**
     * Persisted flag recording whether the last report said stable; it is read before each report
     * to decide whether to add stateChanged.
     */
    private static final String LAST_STATIC_STATUS = "IS_ALREADY_STABLE";
    /**
     * Extra key under which setStaticAlarm puts the fix that armed the alarm.
     */
    private static final String GET_LOCATION = "GET_INTENT_LOCATION";

    private static final int MILLISECONDS_PER_SECOND = 1000;

    private static final int UPDATE_INTERVAL_IN_SECONDS = 3600;

    private static final int FAST_CEILING_IN_SECONDS = 900;

    /**
     * 1000 * 3600 = 3,600,000 ms, so one fix per hour is requested.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = MILLISECONDS_PER_SECOND
            * UPDATE_INTERVAL_IN_SECONDS;

    /**
     * 1000 * 900 = 900,000 ms, so fixes are accepted no more often than every 15 minutes.
     */
    private static final long FAST_INTERVAL_CEILING_IN_MILLISECONDS =
            MILLISECONDS_PER_SECOND * FAST_CEILING_IN_SECONDS;

    /**
     * Metres, compared with Location.distanceTo.
     */
    private static final float SMALLEST_DISPLACEMENT = 100;

    /**
     * Both PendingIntents target this class with request code 0, so only the action keeps the fix
     * broadcast and the alarm apart.
     */
    private static final String ACTION_LOC_UPDATE = "in.agora.locationUpdate";
    private static final String ACTION_ALARM_STATIC = "in.agora.static";

    /**
     * Minutes the device must stay within SMALLEST_DISPLACEMENT of the anchor before it counts as
     * stable.
     */
    private static final int STATIC_AFTER_MIN = 30;

    /**
     * Minutes between repeated stable reports while no new fix arrives.
     */
    public static final int MINIMUM_UPDATE_FREQ = 60;


    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_LOC_UPDATE.equals(action)) {
            // The fused provider delivers the fix under this extra; a broadcast without one is
            // ignored and leaves any armed alarm in place.
            final Location location = (Location)
                    intent.getExtras().get("com.google.android.location.LOCATION");
            if (location != null) {
                // Each branch below arms a fresh alarm, so cancelling first keeps at most one
                // outstanding.
                cancelAlarmIntents(context);
                // Read before it is cleared so the stable branch can tell a new transition from a
                // repeat.
                Boolean isAlreadyStable = getStableStateReceiverPrefs(context);
                // Cleared so a moving or not-yet-stable fix leaves the flag false; only the stable
                // branch sets it back to true.
                setStableStateReceiverPrefs(context, false);
                HashMap<String, Object> data = new HashMap<String, Object>();

                // With no stored anchor the distance is Float.MAX_VALUE, so the first fix always
                // takes the else branch.
                if (diff_from_last_point(context, location) < SMALLEST_DISPLACEMENT) {
                    int time_spent_here = mins_spent_here_default_min(context);
                    if (time_spent_here >= STATIC_AFTER_MIN) {
                        data.put("stable", true);
                        setStableStateReceiverPrefs(context, true);
                        if (!isAlreadyStable)
                            data.put("stateChanged", true);
                        setStaticAlarm(context, location, MINIMUM_UPDATE_FREQ);
                    } else {
                        // Example: anchor set 12 minutes ago, so the alarm fires in 30 - 12 = 18
                        // minutes and reports stable unless a fix cancels it first.
                        setStaticAlarm(context, location, STATIC_AFTER_MIN - time_spent_here);
                    }
                } else {
                    // The fix becomes the new anchor, and its own time restarts the 30-minute
                    // count.
                    setLocationInReceiverPrefs(context, location);
                    setStaticAlarm(context, location, STATIC_AFTER_MIN);
                }

                // The payload is the same in every branch; when not stable, the stable key is left
                // out rather than set to false.
                HashMap<String, Object> locationMap = new HashMap<String, Object>();
                locationMap.put("latitude", location.getLatitude());
                locationMap.put("longitude", location.getLongitude());
                locationMap.put("accuracy", location.getAccuracy());
                data.put("location", locationMap);
                data.put("installationId", ParseInstallation.getCurrentInstallation().getInstallationId());

                // Also writes OmnioLocationCache's keys, so that cache can reload this fix later.
                OmnioLocationCache.setLocationInListenerPrefs(context, location);

                // Null callback: the result and any error are not observed.
                ParseCloud.callFunctionInBackground("userLocationUpdate", data, null);
            }

        } else if (ACTION_ALARM_STATIC.equals(action)) {
            final Location location = (Location)
                    intent.getExtras().get(GET_LOCATION);
            // Reaching here means no fix arrived since the alarm was armed, because every fix
            // cancels it first.
            Boolean isAlreadyStable = getStableStateReceiverPrefs(context);
            HashMap<String, Object> data = new HashMap<String, Object>();
            HashMap<String, Object> locationMap = new HashMap<String, Object>();
            locationMap.put("latitude", location.getLatitude());
            locationMap.put("longitude", location.getLongitude());
            locationMap.put("accuracy", location.getAccuracy());
            data.put("location", locationMap);
            data.put("installationId", ParseInstallation.getCurrentInstallation().getInstallationId());
            // Only the first stable report after a move carries stateChanged; the hourly repeats
            // omit it.
            if (!isAlreadyStable)
                data.put("stateChanged", true);
            data.put("stable", true);
            setStableStateReceiverPrefs(context, true);
            ParseCloud.callFunctionInBackground("userLocationUpdate", data, null);
            // Re-arms itself every 60 minutes, still carrying the same fix, until a fix cancels
            // it.
            setStaticAlarm(context, location, MINIMUM_UPDATE_FREQ);
        }
    }

    /**
     * FLAG_UPDATE_CURRENT replaces the extras of any matching PendingIntent, so the alarm carries
     * the latest fix. ELAPSED_REALTIME does not wake the device. Example: 30 minutes gives 30 * 60
     * * 1000 = 1,800,000 ms.
     */
    private static void setStaticAlarm(Context context, Location location, int interval_in_min) {
        Intent intent = new Intent(context, LocationUpdateIntentReceiver.class);
        intent.setAction(ACTION_ALARM_STATIC);
        intent.putExtra(GET_LOCATION, location);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        int interval = interval_in_min * 60 * MILLISECONDS_PER_SECOND;
        am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval, pendingIntent);

    }

    /**
     * PendingIntent matching ignores extras, so action and component are enough to find the alarm.
     * FLAG_NO_CREATE returns null when none exists, and nothing is cancelled then.
     */
    private static void cancelAlarmIntents(Context context) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, LocationUpdateIntentReceiver.class);
        intent.setAction(ACTION_ALARM_STATIC);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
        if (alarmIntent != null) {
            alarmMgr.cancel(alarmIntent);
        }
    }

    public static class LocationUpdateSettingHelper {

        /**
         * Updates arrive through a PendingIntent, so they reach this receiver as ACTION_LOC_UPDATE
         * broadcasts rather than through a callback.
         */
        private static void startPeriodicUpdates(GoogleApiClient locationClient, Context context) {
            LocationRequest mLocationRequest = LocationRequest.create();
            mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            mLocationRequest.setFastestInterval(FAST_INTERVAL_CEILING_IN_MILLISECONDS);

            Intent intent = new Intent(context, LocationUpdateIntentReceiver.class);
            intent.setAction(ACTION_LOC_UPDATE);
            PendingIntent mLocationListenerPendingIntent =
                    PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            LocationServices.FusedLocationApi.requestLocationUpdates(locationClient, mLocationRequest,
                    mLocationListenerPendingIntent);

        }

        /**
         * Rebuilds the same intent so the PendingIntent matches the registered one, and cancels
         * the stable alarm so no further reports follow.
         */
        private static void stopPeriodicUpdates(GoogleApiClient locationClient, Context context) {
            Intent intent = new Intent(context, LocationUpdateIntentReceiver.class);
            intent.setAction(ACTION_LOC_UPDATE);
            PendingIntent mLocationListenerPendingIntent =
                    PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, mLocationListenerPendingIntent);
            cancelAlarmIntents(context);
        }

        /**
         * Chooses start or stop from CloudCalls.userWantsAmbientUpdates for the current Parse
         * user; both paths use the application context.
         */
        public static void setRightLocationUpdates(Context context, GoogleApiClient locationClient) {
            boolean mUpdatesRequested = CloudCalls.userWantsAmbientUpdates(ParseUser.getCurrentUser());
            if (mUpdatesRequested) {
                startPeriodicUpdates(locationClient, context.getApplicationContext());
            } else {
                stopPeriodicUpdates(locationClient, context.getApplicationContext());
            }
        }

        /**
         * One client is shared by all callers. It is created with the first caller's application
         * context and, on each connect, applies the setting and then disconnects.
         */
        public static void setRightLocationUpdates(Context context)
        {
            if(singleton == null)
                singleton = new UpdateHelperSingleton(context.getApplicationContext())
                {
                    @Override
                    public void onConnected(Bundle bundle) {
                        setRightLocationUpdates(myContext, locationClient);
                        locationClient.disconnect();
                    }
                };
            singleton.connectAndNext();
        }

        private static UpdateHelperSingleton singleton;
    }

    /**
     * Float.MAX_VALUE stands for "no anchor", so any distance check treats the fix as a move.
     */
    private static float diff_from_last_point(Context context, Location location) {
        Location oldLocation = getLocationFromReceiverPrefs(context);
        if (oldLocation != null)
            return oldLocation.distanceTo(location);
        else
            return Float.MAX_VALUE;
    }

    /**
     * Defaults to the current time, so with no stored anchor the result is 0 minutes. The division
     * truncates, so 119 seconds gives 1.
     */
    public static int mins_spent_here_default_min(Context context) {
        long current_time_in_seconds = System.currentTimeMillis() / MILLISECONDS_PER_SECOND;
        long last_location_time = context.
                getSharedPreferences(context.getString(R.string.preference_file_key),
                        Context.MODE_PRIVATE).getLong(LAST_LOCATION_TIME, current_time_in_seconds);
        int mins = (int) ((current_time_in_seconds - last_location_time) / 60);
        return mins;
    }

    private static void setLocationInReceiverPrefs(Context context, Location location) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Strings keep full double precision, since SharedPreferences has no double type; commit
        // writes synchronously before returning.
        editor.putString(LAST_LOCATION_LAT, Double.toString(location.getLatitude()));
        editor.putString(LAST_LOCATION_LONG, Double.toString(location.getLongitude()));
        editor.putFloat(LAST_LOCATION_ACC, location.getAccuracy());
        // Stored in seconds to match System.currentTimeMillis() / MILLISECONDS_PER_SECOND in
        // mins_spent_here_default_min.
        editor.putLong(LAST_LOCATION_TIME, location.getTime() / MILLISECONDS_PER_SECOND);
        editor.commit();
    }

    private static void setStableStateReceiverPrefs(Context context, boolean stable) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(LAST_STATIC_STATUS, stable);
        editor.commit();
    }

    public static boolean getStableStateReceiverPrefs(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        boolean isAlreadyStable = sharedPref.getBoolean(LAST_STATIC_STATUS, false);
        return isAlreadyStable;
    }

    /**
     * Returns null when either coordinate is within 0.001 degrees of zero, which includes the "0"
     * defaults for keys never written. Only position and accuracy are restored, not the time.
     */
    public static Location getLocationFromReceiverPrefs(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        Location l = new Location("LocationUpdateIntenReceiver");
        l.setLatitude(Double.valueOf(sharedPref.getString(LAST_LOCATION_LAT, "0")));
        l.setLongitude(Double.valueOf(sharedPref.getString(LAST_LOCATION_LONG, "0")));
        l.setAccuracy(sharedPref.getFloat(LAST_LOCATION_ACC, 0));
        if (Math.abs(l.getLatitude()) < 0.001f || Math.abs(l.getLongitude()) < 0.001f)
            l = null;
        return l;

    }

    /**
     * Builds a client with the LocationServices API and registers itself for connection callbacks;
     * subclasses supply onConnected.
     */
    private static abstract class UpdateHelperSingleton implements GoogleApiClient.ConnectionCallbacks{


        private UpdateHelperSingleton(Context context)
        {
            locationClient = new GoogleApiClient.Builder(context).addConnectionCallbacks(this)
                    .addApi(LocationServices.API).build();
            myContext = context.getApplicationContext();
        }

        @Override
        public void onConnectionSuspended(int cause) {
        }

        /**
         * If connected, calls onConnected directly. If disconnected, it connects and onConnected
         * runs later. If already connecting, it does nothing, because the pending connection will
         * run the callback.
         */
        public void connectAndNext()
        {
            if (!locationClient.isConnecting()) {
                if(locationClient.isConnected())
                onConnected(null);
                else
                    locationClient.connect();
            }

        }

        /**
         * Public so the anonymous subclass in setRightLocationUpdates can reach them.
         */
        public GoogleApiClient locationClient;
        public Context myContext;

    }

}
