/*
 * Holds process-wide static locations: the latest fused fix, an optional manual override, and the
 * last recorded point, which is also persisted in preferences. The applicable location is the
 * manual one if set. Otherwise it is the current fix, which can fall back to the persisted point
 * when that point is under 120 minutes old. Dependents are held weakly, get the applicable
 * location when they register and after significant moves, and are pruned once collected.
 */
package com.evdedex.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import in.agora.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OmnioLocationCache {
    /**
     * Latest fix; may be filled from the persisted point by loadCachedLocationIntoCurrent.
     */
    private static Location currentLocation = null;
    /**
     * Takes priority over currentLocation in getApplicableLocation.
     */
    private static Location manualLocation = null;
    /**
     * Reference point for the 50 m check; it only advances when tryUpdateLocationCache accepts a
     * location.
     */
    private static Location lastLocation = null;
    public static final float DISPLACEMENT_QUANTUM = 50;

    /**
     * A persisted point older than this many minutes is not loaded.
     */
    private static final int MINUTES_BEFORE_STALE = 120;

    /**
     * Created on first registration; weak references let registered dependents be collected.
     */
    private static List<WeakReference<OmnioLocationListener.OmnioLocationDependent>> weakListDependents = null;

    /**
     * currentLocation always updates, but dependents hear only about the first fix or a move
     * beyond 50 m, and then of the applicable location, so a manual one keeps its priority.
     */
    public static void setCurrentLocation(Location location, Context context) {
        currentLocation = location;
        if (tryUpdateLocationCache(location, context)) {
            sendLocationToDependents(getApplicableLocation(context));
        }

    }


    /**
     * Dependents are always notified, even for moves under 50 m. A null location clears the
     * override and is passed to them as null.
     */
    public static void setManualLocation(Location location, Context context) {
        manualLocation = location;
        tryUpdateLocationCache(location, context);
        sendLocationToDependents(location);
    }

    /**
     * Ignores the persisted point until something loads it into currentLocation.
     */
    public static boolean isAnyLocationAvailable() {
        return (currentLocation != null || manualLocation != null);
    }

    private static Location getCurrentLocation(Context context) {
        if (currentLocation == null)
            loadCachedLocationIntoCurrent(context);
        return currentLocation;
    }

    /**
     * Loads from preferences only while lastLocation is null and the stored time is fresh, and
     * never overwrites a non-null currentLocation. Example: a point stored 90 minutes ago is
     * loaded; one stored 150 minutes ago is not.
     */
    public static void loadCachedLocationIntoCurrent(Context context) {
        if (lastLocation == null && mins_spent_here_default_max(context) < MINUTES_BEFORE_STALE)
            lastLocation = OmnioLocationCache.getLocationFromListenerPrefs(context.getApplicationContext());
        if (currentLocation == null)
            currentLocation = lastLocation;
    }

    /**
     * Accepts the first location or one more than 50 m from lastLocation. Small steps add up
     * against that fixed point: fixes 30 m and then 60 m away give false, then true.
     */
    private static boolean tryUpdateLocationCache(Location location, Context context) {
        if (location != null) {
            if (lastLocation == null) {
                lastLocation = location;
                setLocationInListenerPrefs(context, location);
                return true;
            }
            else if (lastLocation.distanceTo(location) > DISPLACEMENT_QUANTUM) {
                lastLocation = location;
                setLocationInListenerPrefs(context, location);
                return true;
            }
        }
        return false;
    }

    /**
     * Duplicates are not checked, so the same dependent registered twice is notified twice.
     */
    public static void registerLocationDependent(OmnioLocationListener.OmnioLocationDependent dependent, Context context) {
        if (dependent != null) {
            if (weakListDependents == null)
                weakListDependents = new ArrayList<WeakReference<OmnioLocationListener.OmnioLocationDependent>>();
            WeakReference<OmnioLocationListener.OmnioLocationDependent> ref = new WeakReference<OmnioLocationListener.OmnioLocationDependent>(dependent);
            weakListDependents.add(ref);
            loadCachedLocationIntoCurrent(context);
            Location location = getApplicableLocation(context);
            if (location != null)
                dependent.onLocationChanged(location);
        }
    }


    /**
     * Listeners are called synchronously; cleared references are removed through the iterator
     * during the same pass.
     */
    private static void sendLocationToDependents(Location location) {
        if (weakListDependents != null) {
            Iterator<WeakReference<OmnioLocationListener.OmnioLocationDependent>> iterator = weakListDependents.iterator();
            while (iterator.hasNext()) {
                WeakReference<OmnioLocationListener.OmnioLocationDependent> weakRef = iterator.next();
                OmnioLocationListener.OmnioLocationDependent dependent = weakRef.get();
                if (dependent != null)
                    dependent.onLocationChanged(location);
                else
                    iterator.remove();
            }
        }
    }

    /**
     * Distinct from LocationUpdateIntentReceiver's stableLoc* keys, which share this preference
     * file.
     */
    private static final String LAST_LOCATION_LAT = "lastLocLat";
    private static final String LAST_LOCATION_LONG = "lastLocLong";
    private static final String LAST_LOCATION_TIME = "lastLocTime";
    private static final String LAST_LOCATION_ACC = "lastLocAcc";

    public static void setLocationInListenerPrefs(Context context, Location location) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(LAST_LOCATION_LAT, Double.toString(location.getLatitude()));
        editor.putString(LAST_LOCATION_LONG, Double.toString(location.getLongitude()));
        editor.putFloat(LAST_LOCATION_ACC, location.getAccuracy());
        // Seconds, matching the division in mins_spent_here_default_max.
        editor.putLong(LAST_LOCATION_TIME, location.getTime() / 1000);
        editor.commit();
    }

    /**
     * Defaults to 0, so with no stored time the age counts from the epoch and is far above
     * MINUTES_BEFORE_STALE.
     */
    private static int mins_spent_here_default_max(Context context) {
        long current_time_in_seconds = System.currentTimeMillis() / 1000;
        long last_location_time = context.
                getSharedPreferences(context.getString(R.string.preference_file_key),
                        Context.MODE_PRIVATE).getLong(LAST_LOCATION_TIME, 0);
        int mins = (int) ((current_time_in_seconds - last_location_time) / 60);
        return mins;
    }


    /**
     * Returns null when either coordinate is exactly 0, which includes the defaults for keys never
     * written.
     */
    private static Location getLocationFromListenerPrefs(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        Location l = new Location("LocationListenerPrefs");
        l.setLatitude(Double.valueOf(sharedPref.getString(LAST_LOCATION_LAT, "0")));
        l.setLongitude(Double.valueOf(sharedPref.getString(LAST_LOCATION_LONG, "0")));
        l.setAccuracy(sharedPref.getFloat(LAST_LOCATION_ACC, 0));
        if (l.getLatitude() == 0 || l.getLongitude() == 0)
            l = null;
        return l;

    }


    static public Location getApplicableLocation(Context context) {
        return manualLocation != null ? manualLocation : getCurrentLocation(context);
    }

}
