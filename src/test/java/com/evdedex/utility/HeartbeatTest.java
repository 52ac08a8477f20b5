/*
 * Drives the boot path against the server: a signed-up user stores the ambient choice through a
 * cloud function, BOOT_COMPLETED is broadcast, and the test polls for location listeners, inspects
 * the next alarm and waits for a heartbeat on the installation row. Firing the alarm must give a
 * newer heartbeat, and a later boot with the choice off must leave no location listener.
 */
package com.evdedex.utility;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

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

/** BOOT_COMPLETED and the heartbeat alarm (HeartbeatReceiver). */
@RunWith(RobolectricTestRunner.class)
public class HeartbeatTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static void chooseAmbient(boolean on) throws Exception {
        TestSupport.<Void>cloud("changeSettings", cb -> CloudCalls.changeSettings(on, cb));
        // Refetches the current user so its local copy holds the setting the cloud function saved.
        ParseUser.getCurrentUser().fetch();
    }

    private boolean locationUpdatesOn() {
        // On means the shadowed LocationManager holds at least one registered listener, for any
        // provider.
        return !shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty();
    }

    /** The installation's row once the server has a heartbeat newer than the one given. */
    private static JSONObject heartbeatAfter(String before) throws Exception {
        String where = new JSONObject().put("installationId", ParseInstallation.getCurrentInstallation().getInstallationId()).toString();
        // Polls until exactly one row for this installation has a lastHeartbeatAt whose iso
        // differs from before; with before null any heartbeat passes, since equals(null) is false.
        TestSupport.waitFor("userHeartbeatUpdate", () -> {
            org.json.JSONArray rows = TestSupport.serverFind("installations", where);
            return rows.length() == 1 && rows.getJSONObject(0).has("lastHeartbeatAt")
                    && !rows.getJSONObject(0).getJSONObject("lastHeartbeatAt").getString("iso").equals(before);
        });
        return TestSupport.serverFind("installations", where).getJSONObject(0);
    }

    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    @Test
    public void bootTurnsLocationUpdatesOnAsChosenSetsTheHeartbeatAlarmAndSendsAHeartbeat() throws Exception {
        TestSupport.signUp("sleeper");
        chooseAmbient(true);
        boot();
        TestSupport.waitFor("updates on", this::locationUpdatesOn);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(HeartbeatReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The heartbeat repeats every 12 hours: 12 × 3,600,000 = 43,200,000 ms.
        assertEquals(12 * AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());

        // the geo-IP stand-in places this machine (loopback) in Bengaluru
        JSONObject beat = heartbeatAfter(null);
        assertEquals("Bengaluru", beat.getString("city"));
        assertEquals(12.9716, beat.getJSONObject("heartbeatLocation").getDouble("latitude"), 1e-6);
        assertEquals(77.5946, beat.getJSONObject("heartbeatLocation").getDouble("longitude"), 1e-6);

        // Sending the alarm's PendingIntent plays the alarm going off; the next wait then needs a
        // heartbeat time other than the first one.
        alarm.operation.send();
        heartbeatAfter(beat.getJSONObject("lastHeartbeatAt").getString("iso"));

        // after the user turned ambient notifications off elsewhere, the next boot stops the updates
        chooseAmbient(false);
        boot();
        TestSupport.waitFor("updates off", () -> !locationUpdatesOn());
    }
}
