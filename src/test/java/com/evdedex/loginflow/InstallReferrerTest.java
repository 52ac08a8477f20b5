/*
 * Tests how the app handles the Play Store install referrer. Each test sends the INSTALL_REFERRER
 * broadcast to the app, then signs up through SignUpTest's screen. It reads the server's Referrer
 * rows for a code with TestSupport.serverFind, checking the row's type, installation and user. It
 * also checks that a second sign-in adds no row and that a blank referrer does not replace one
 * that was kept.
 */
package com.evdedex.loginflow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.evdedex.TestSupport;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

/** The Play Store's install referrer is kept and sent with the next sign-in, once. */
@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {

    /** What the Play Store sends after an install. */
    private static void broadcast(String referrer) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        // Idling delivers the broadcast to the app's receiver before the sign-up starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs a new user up through the sign-up screen and waits for the main screen to be started. */
    private static ParseUser signUpOnScreen() throws Exception {
        final SignUpActivity screen = SignUpTest.signUpScreen();
        SignUpTest.signUp(screen, TestSupport.newEmail(), "secret123");
        // peekNextStartedActivity turns non-null once the sign-up succeeds and the next screen is
        // started, without taking the intent off the list.
        TestSupport.waitFor("sign-up", () -> shadowOf(screen).peekNextStartedActivity() != null);
        return ParseUser.getCurrentUser();
    }

    private static JSONArray referrers(String code) throws Exception {
        return TestSupport.serverFind("classes/Referrer", new JSONObject().put("code", code).toString());
    }

    @Test
    public void theNextSignInSendsTheReferrerOnce() throws Exception {
        // Ten random hex characters make the code, so the Referrer query finds only this test's
        // row.
        final String inviter = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
        // The percent-encoded utm_content ends in "refer-w/" and the code, which the row stores as
        // code and type "w".
        broadcast("utm_source=invite&utm_content=http%3A%2F%2Finvite.example%2Frefer-w%2F" + inviter);
        String user = signUpOnScreen().getObjectId();
        TestSupport.waitFor("referrer stored", () -> referrers(inviter).length() > 0);
        JSONObject row = referrers(inviter).getJSONObject(0);
        assertEquals("w", row.getString("type"));
        assertEquals(ParseInstallation.getCurrentInstallation().getInstallationId(), row.getString("installationId"));
        assertEquals(user, row.getJSONObject("user").getString("objectId"));

        ParseUser.logOut();
        signUpOnScreen();
        TestSupport.settle(1500);
        // After a second sign-up and 1.5 s for any further send, still exactly one row shows the
        // referrer was sent once.
        assertEquals(1, referrers(inviter).length());
    }

    @Test
    public void aBlankReferrerIsNotKeptAndANonInviteOneIsSentWhole() throws Exception {
        String organic = "utm_source=google-play&utm_medium=organic&utm_term=" + UUID.randomUUID();
        broadcast(organic);
        broadcast(" ");
        signUpOnScreen();
        TestSupport.waitFor("referrer stored", () -> referrers(organic).length() > 0);
        // The row is found with the whole organic string as its code and has type "other", so the
        // blank broadcast sent later did not replace it.
        assertEquals("other", referrers(organic).getJSONObject(0).getString("type"));
    }
}
