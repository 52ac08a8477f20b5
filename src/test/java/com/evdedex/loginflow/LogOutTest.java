/*
 * Checks logging out from the Settings screen from start to finish. A user is signed up, and the
 * device's installation row is linked to them and saved. The logout preference in the Settings
 * list is then clicked. The test waits for the landing screen to be started, the settings screen
 * to finish, the current user to be cleared and the server row to lose its user pointer. Both
 * waits poll because the logout and the unlink complete asynchronously.
 */
package com.evdedex.loginflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.evdedex.TestSupport;
import com.evdedex.ui.SettingsActivity;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import in.agora.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Log out from the Settings screen. */
@RunWith(RobolectricTestRunner.class)
public class LogOutTest {

    @Test
    public void loggingOutUnlinksTheInstallationAndOpensTheLandingScreen() throws Exception {
        final String id = TestSupport.signUp("leaving").getObjectId();
        ParseInstallation.getCurrentInstallation().put("user", ParseUser.getCurrentUser());
        ParseInstallation.getCurrentInstallation().save();
        // This check must pass before logging out; without a linked row, the final unlink wait
        // would pass at once and prove nothing.
        assertEquals(id, LoginTest.installationUser());

        final SettingsActivity settings = TestSupport.launch(SettingsActivity.class, null);
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.fragment_container);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        ListAdapter items = list.getAdapter();
        // PreferenceFragment offers no click method, so the logout preference's row is found by
        // identity among the ListView adapter's items. It is then clicked through
        // performItemClick, as a tap would click it.
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i) == fragment.findPreference(SettingsActivity.SettingsFragment.PREF_LOGOUT)) {
                list.performItemClick(items.getView(i, null, list), i, items.getItemId(i));
            }
        }
        TestSupport.waitFor("logout", () -> shadowOf(settings).peekNextStartedActivity() != null);
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(SignUpOrLoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(settings.isFinishing());
        assertNull(ParseUser.getCurrentUser());
        TestSupport.waitFor("installation unlinked", () -> LoginTest.installationUser() == null);
    }
}
