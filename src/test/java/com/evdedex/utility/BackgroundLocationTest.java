/*
 * Tests how LocationUpdateIntentReceiver reports background fixes to the server and tracks a
 * "stable" flag, meaning the device has stayed near one place. The flag turns on after about half
 * an hour there, and an alarm holds the time left, or the hourly repeat once the device is stable.
 * Fixes come either through a simulated LocationManager after the receiver has requested updates,
 * or by broadcasting straight to the receiver with deliver. Each step waits for the installation
 * row on the server to hold the fix's latitude, then reads the stable flag and the minutes until
 * the one scheduled alarm. fix places a point some metres north with a backdated time, so both
 * distance and elapsed time can be set for each case.
 */
package com.evdedex.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.evdedex.TestSupport;
import com.evdedex.network.CloudCalls;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.List;

/** Background location fixes (LocationUpdateIntentReceiver) and the stay-in-place alarm. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundLocationTest {

    /**
     * One minute in milliseconds, the unit that fix and minutesUntil convert through.
     */
    private static final long MINUTE = 60 * 1000;

    private final Application app = RuntimeEnvironment.getApplication();

    /** This device's installation row on the server, once it exists. */
    private static JSONObject installation() throws Exception {
        // The row is looked up by this device's installationId, and the wait below requires
        // exactly one match.
        String where = new JSONObject().put("installationId", ParseInstallation.getCurrentInstallation().getInstallationId()).toString();
        TestSupport.waitFor("installation", () -> TestSupport.serverFind("installations", where).length() == 1);
        return TestSupport.serverFind("installations", where).getJSONObject(0);
    }

    /** Waits until the server holds the location as the installation's last place. */
    private static JSONObject reported(Location at) throws Exception {
        // A fix counts as reported only when lastLocation's latitude matches it within 1e-9.
        // Earlier reports are not enough.
        TestSupport.waitFor("userLocationUpdate", () -> Math.abs(installation().getJSONObject("lastLocation").getDouble("latitude") - at.getLatitude()) < 1e-9);
        return installation();
    }

    public static Location fix(Location from, double metresNorth, long minutesAgo) {
        // About 111,000 m make one degree of latitude, so 150 m north adds about 0.00135 degrees.
        // Longitude is unchanged.
        Location fix = TestSupport.location(from.getLatitude() + metresNorth / 111_000, from.getLongitude());
        // The wall-clock time is set minutesAgo back, which is what the stay rules measure
        // against.
        fix.setTime(System.currentTimeMillis() - minutesAgo * MINUTE);
        return fix;
    }

    /** The stay-in-place alarm, as the alarm manager holds it. */
    private ShadowAlarmManager.ScheduledAlarm stableAlarm() {
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        // Exactly one alarm may be scheduled, so a reschedule must replace the old alarm rather
        // than add another.
        assertEquals(1, alarms.size());
        assertEquals("in.agora.static", shadowOf(alarms.get(0).operation).getSavedIntent().getAction());
        return alarms.get(0);
    }

    private long minutesUntil(ShadowAlarmManager.ScheduledAlarm alarm) {
        // Rounding to whole minutes absorbs the time spent waiting, so an alarm set 30 minutes
        // ahead still reads 30.
        return Math.round((alarm.getTriggerAtMs() - SystemClock.elapsedRealtime()) / (double) MINUTE);
    }

    /** Play services' part: a fix for the app's location-update request. */
    public static void deliver(Location fix) {
        Context app = RuntimeEnvironment.getApplication();
        // An explicit broadcast to the receiver, carrying the update action and the fix as an
        // extra, gets the fix there without a location request.
        app.sendBroadcast(new Intent(app, LocationUpdateIntentReceiver.class).setAction("in.agora.locationUpdate")
                .putExtra("com.google.android.location.LOCATION", fix));
    }

    @Test
    public void fixesFromTheFusedProviderAreReportedAndStableAfterHalfAnHourNearby() throws Exception {
        TestSupport.signUp("walker");
        // The changed setting is saved on the server and then fetched into the local user, so the
        // receiver reads the new value.
        TestSupport.<Void>cloud("changeSettings", cb -> CloudCalls.changeSettings(true, cb));
        ParseUser.getCurrentUser().fetch();
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LocationUpdateIntentReceiver.LocationUpdateSettingHelper.setRightLocationUpdates(app);
        // Fixes are simulated only after a location listener has been registered.
        TestSupport.waitFor("updates requested", () -> !shadowOf(manager).getLocationUpdateListeners().isEmpty());

        // The stand-in asks the platform for a fix an hour at most, as the app's request says.
        Location arrived = fix(TestSupport.randomLocation(), 0, 61);
        // Only the wall time is backdated. The elapsed-realtime stamp uses the current clock.
        arrived.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(arrived);
        assertFalse(reported(arrived).getBoolean("stable"));
        // A first fix starts the stay, and the alarm is due at the end of the half hour.
        assertEquals(30, minutesUntil(stableAlarm()));

        // Idling the main looper advances the clock 61 minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
        // 50 m north of the anchor still counts as the same place, and over half an hour has
        // passed, so the stay becomes stable.
        Location stayed = fix(arrived, 50, 0);
        stayed.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(stayed);
        JSONObject stable = reported(stayed);
        assertTrue(stable.getBoolean("stable"));
        assertTrue(stable.has("stableChangedAt"));
        ShadowAlarmManager.ScheduledAlarm alarm = stableAlarm();
        // Once stable, the alarm moves to an hourly repeat.
        assertEquals(60, minutesUntil(alarm));

        // The alarm reports the place again, still stable, and sets itself for the next hour.
        String before = stable.getJSONObject("lastLocationAt").getString("iso");
        // Firing the alarm's PendingIntent by hand stands for the alarm going off.
        alarm.operation.send();
        // A change in lastLocationAt shows the alarm's report reached the server.
        TestSupport.waitFor("alarm report", () -> !before.equals(installation().getJSONObject("lastLocationAt").getString("iso")));
        assertTrue(installation().getBoolean("stable"));
        assertEquals(60, minutesUntil(stableAlarm()));
    }

    @Test
    public void aMoveEndsTheStayAndAShortStayWaitsForTheRestOfTheHalfHour() throws Exception {
        TestSupport.signUp("walker");
        // The anchor is 31 minutes old, so the next nearby fix already passes the half hour.
        Location arrived = fix(TestSupport.randomLocation(), 0, 31);
        deliver(arrived);
        reported(arrived);
        // 60 m north, at the current time, counts as staying, 31 minutes after arriving.
        Location stayed = fix(arrived, 60, 0);
        deliver(stayed);
        assertTrue(reported(stayed).getBoolean("stable"));

        // 150 m north counts as a move and ends the stay.
        Location moved = fix(arrived, 150, 10);
        deliver(moved);
        assertFalse(reported(moved).getBoolean("stable"));
        assertEquals(30, minutesUntil(stableAlarm()));
        // the moved-to place is the new anchor, with its own time: 10 of the 30 minutes have passed
        Location near = fix(moved, 20, 0);
        deliver(near);
        // 20 m from the new anchor is still the same place, but only 10 minutes have passed there,
        // so the flag stays off.
        assertFalse(reported(near).getBoolean("stable"));
        assertEquals(20, minutesUntil(stableAlarm()));
    }
}
