/*
 * Robolectric tests of the settings screen's ambient-notifications checkbox, tapped as a user
 * would tap it. A tap must save the flag on the user's server record, start or stop background
 * location updates, and toast the result. The server record is read back through
 * TestSupport.serverFind, and location updates count as on when the shadow LocationManager holds
 * any listener. The tests also cover an answer that comes after the screen is gone, and a failed
 * save after the session has been ended on the server.
 */
package com.evdedex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.evdedex.TestSupport;
import com.evdedex.utility.OmnioApplication;
import com.parse.ParseUser;

import in.agora.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

/** The settings screen's ambient-notifications switch. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * optBoolean gives false when the field is missing, so a flag that was never saved reads as
     * off.
     */
    private static boolean savedOnServer(ParseUser user) throws Exception {
        return TestSupport.serverFind("users", new JSONObject().put("objectId", user.getObjectId()).toString())
                .getJSONObject(0).optBoolean("ambientNotificationsEnabled");
    }

    private static boolean locationUpdatesOn(Context context) {
        return !shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty();
    }

    private static SettingsActivity.SettingsFragment open() {
        return fragment(TestSupport.launch(SettingsActivity.class, null));
    }

    private static SettingsActivity.SettingsFragment fragment(SettingsActivity screen) {
        return (SettingsActivity.SettingsFragment) screen.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Taps the switch's row, as the user does. */
    private static CheckBoxPreference tapAmbient(SettingsActivity.SettingsFragment settings) {
        // android.R.id.list is the preference list; row 0 is taken to be the ambient switch.
        ListView rows = (ListView) settings.getView().findViewById(android.R.id.list);
        shadowOf(rows).performItemClick(0);
        return (CheckBoxPreference) settings.findPreference(SettingsActivity.SettingsFragment.PREF_LOCATION_UPDATES);
    }

    @Test
    public void theAmbientSwitchSavesAndTurnsBackgroundLocationOnAndOff() throws Exception {
        ParseUser user = TestSupport.signUp("settler");
        SettingsActivity.SettingsFragment settings = open();

        // The first tap turns the switch on, from off.
        assertTrue(tapAmbient(settings).isChecked());
        TestSupport.waitFor("updates on", () -> locationUpdatesOn(settings.getActivity()));
        assertTrue(savedOnServer(user));
        assertEquals("Setting updated", ShadowToast.getTextOfLatestToast());

        assertFalse(tapAmbient(settings).isChecked());
        TestSupport.waitFor("updates off", () -> !locationUpdatesOn(settings.getActivity()));
        assertFalse(savedOnServer(user));
    }

    @Test
    public void aSaveAnsweredAfterTheUserLeftIsStillTold() throws Exception {
        ParseUser user = TestSupport.signUp("settler");
        // setup() runs the whole lifecycle so the fragment's list exists before the tap.
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        tapAmbient(fragment(screen.get()));
        // The screen is destroyed before the server answers, yet the toast must still come and the
        // flag must still be saved.
        screen.pause().stop().destroy(); // back, before the answer
        TestSupport.waitFor("the answer", () -> "Setting updated".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(savedOnServer(user));
    }

    @Test
    public void aFailedSaveTurnsTheSwitchBack() throws Exception {
        ParseUser user = TestSupport.signUp("settler");
        // the session ends on the server, so the next call fails
        HttpURLConnection logout = (HttpURLConnection) new URL(OmnioApplication.setting(R.string.parse_server_url) + "logout").openConnection();
        logout.setRequestMethod("POST");
        logout.setRequestProperty("X-Parse-Application-Id", OmnioApplication.PARSE_APPLICATION_ID);
        logout.setRequestProperty("X-Parse-REST-API-Key", "YOUR_PARSE_REST_KEY");
        logout.setRequestProperty("X-Parse-Session-Token", user.getSessionToken());
        // 200 means the server ended the session.
        assertEquals(200, logout.getResponseCode());
        SettingsActivity.SettingsFragment settings = open();

        CheckBoxPreference ambient = tapAmbient(settings);
        TestSupport.waitFor("failure", () -> "Failed to save setting".equals(ShadowToast.getTextOfLatestToast()));
        // Waits past the failure toast so the switch can be turned back.
        TestSupport.settle(300);
        // The default of true means a missing key would fail this check too, so the stored value
        // has to be false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings.getActivity())
                .getBoolean(SettingsActivity.SettingsFragment.PREF_LOCATION_UPDATES, true));
        assertFalse(ambient.isChecked());
        assertFalse(locationUpdatesOn(settings.getActivity()));
    }
}
