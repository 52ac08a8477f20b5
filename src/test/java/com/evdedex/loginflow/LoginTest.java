/*
 * Drives LoginActivity through Robolectric against the server. Package helpers open the screen
 * from the landing page, fill in and submit its two fields, create an existing account and read
 * which user the device's installation row points to. LogOutTest, PasswordRecoverTest and
 * SocialSignInTest reuse these helpers. The tests cover a successful login, client-side validation
 * toasts and a refusal from the server.
 */
package com.evdedex.loginflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.evdedex.TestSupport;
import com.evdedex.ui.MainActivity;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import in.agora.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Log in with an email and a password, from the landing screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    static LoginActivity loginScreen() throws Exception {
        SignUpOrLoginActivity landing = TestSupport.launch(SignUpOrLoginActivity.class, null);
        landing.findViewById(R.id.loginButton).performClick();
        // The landing button's click only starts an intent; launchNext hands back the activity
        // that intent opened, cast to LoginActivity.
        return (LoginActivity) TestSupport.launchNext(landing);
    }

    static void logIn(LoginActivity screen, String email, String password) {
        ((EditText) screen.findViewById(R.id.useremail)).setText(email);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.loginButton2).performClick();
    }

    /** The user this installation's row on the server points to, or null. */
    public static String installationUser() throws Exception {
        // Looks the installation up by this device's installationId. An empty result and a row
        // with no user pointer both give null, so callers can poll for linking as well as
        // unlinking.
        JSONArray rows = TestSupport.serverFind("installations",
                new JSONObject().put("installationId", ParseInstallation.getCurrentInstallation().getInstallationId()).toString());
        JSONObject user = rows.length() == 0 ? null : rows.getJSONObject(0).optJSONObject("user");
        return user == null ? null : user.getString("objectId");
    }

    /** A user made on the server, then logged out, as on a device where someone else signed up. */
    static String existingUser() throws Exception {
        String email = TestSupport.signUp("existing").getEmail();
        // The account stays on the server but no one is signed in, so the test starts from the
        // landing state with a known email.
        ParseUser.logOut();
        return email;
    }

    @Test
    public void loggingInLinksTheInstallationAndOpensTheMainScreen() throws Exception {
        String email = existingUser();
        final LoginActivity screen = loginScreen();
        // The username asserted below equals the email without the space, so the login path must
        // trim it.
        logIn(screen, email + " ", "secret123"); // a space after the email, as a keyboard leaves it
        TestSupport.waitFor("login", () -> shadowOf(screen).peekNextStartedActivity() != null);
        final String id = ParseUser.getCurrentUser().getObjectId();
        assertEquals(email, ParseUser.getCurrentUser().getUsername());
        // Polls the server until the installation row names the id of the user who just logged in.
        TestSupport.waitFor("installation linked", () -> id.equals(installationUser()));
        MainActivity main = (MainActivity) TestSupport.launchNext(screen);
        assertFalse(main.isFinishing());
    }

    @Test
    public void blankOrWrongFieldsShowTheCombinedErrorToast() throws Exception {
        LoginActivity screen = loginScreen();
        // A whitespace-only password still draws the password message, so it counts as blank. An
        // address without @ draws the invalid-address wording. A valid address with an empty
        // password draws only the password message.
        logIn(screen, "", " ");
        assertEquals("Please enter your email address, and enter your password.", ShadowToast.getTextOfLatestToast());
        logIn(screen, "someone.example.com", "");
        assertEquals("Please enter a valid email address, and enter your password.", ShadowToast.getTextOfLatestToast());
        logIn(screen, "someone@example.com", "");
        assertEquals("Please enter your password.", ShadowToast.getTextOfLatestToast());
        // The pause before checking for a started activity shows that none of the three invalid
        // submits led to a login.
        TestSupport.settle(300);
        assertNull(shadowOf(screen).peekNextStartedActivity());
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() throws Exception {
        String email = existingUser();
        final LoginActivity screen = loginScreen();
        logIn(screen, email, "wrong-password");
        TestSupport.waitFor("refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        // The toast carries the server's own refusal text.
        assertEquals("Username or password is incorrect", ShadowToast.getTextOfLatestToast());
        assertNull(ParseUser.getCurrentUser());
        assertNull(shadowOf(screen).peekNextStartedActivity());
    }
}
