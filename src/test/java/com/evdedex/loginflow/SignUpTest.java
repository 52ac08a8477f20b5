/*
 * Drives SignUpActivity, opened from the landing screen. A fresh email signs up and leads to
 * MainActivity. An email that is already registered is refused with the server's text. Blank or
 * malformed input is stopped before any request. The helpers mirror those in LoginTest but use the
 * sign-up field ids.
 */
package com.evdedex.loginflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.evdedex.TestSupport;
import com.evdedex.ui.MainActivity;
import com.parse.ParseUser;

import in.agora.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Sign up with an email and a password, from the landing screen. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    static SignUpActivity signUpScreen() throws Exception {
        SignUpOrLoginActivity landing = TestSupport.launch(SignUpOrLoginActivity.class, null);
        landing.findViewById(R.id.signUpButton).performClick();
        return (SignUpActivity) TestSupport.launchNext(landing);
    }

    static void signUp(SignUpActivity screen, String email, String password) {
        ((EditText) screen.findViewById(R.id.signup_email)).setText(email);
        ((EditText) screen.findViewById(R.id.signup_password)).setText(password);
        screen.findViewById(R.id.signup_button).performClick();
    }

    @Test
    public void signingUpSignsInAndOpensTheMainScreen() throws Exception {
        final SignUpActivity screen = signUpScreen();
        // A new address on each run keeps the test independent of accounts left on the server.
        String email = TestSupport.newEmail();
        signUp(screen, email, "secret123");
        // Sign-up finishes asynchronously; a started activity is the sign that it is done.
        TestSupport.waitFor("sign-up", () -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(email, ParseUser.getCurrentUser().getEmail());
        MainActivity main = (MainActivity) TestSupport.launchNext(screen);
        assertFalse(main.isFinishing());
    }

    @Test
    public void aTakenEmailShowsTheServersMessage() throws Exception {
        String email = TestSupport.signUp("first").getEmail();
        // The account now exists but no one is signed in, like a second person trying the same
        // email.
        ParseUser.logOut();
        final SignUpActivity screen = signUpScreen();
        signUp(screen, email, "other456");
        TestSupport.waitFor("refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Username already exists", ShadowToast.getTextOfLatestToast());
        assertNull(ParseUser.getCurrentUser());
        assertNull(shadowOf(screen).peekNextStartedActivity());
    }

    @Test
    public void blankOrMalformedFieldsShowTheValidationToast() throws Exception {
        SignUpActivity screen = signUpScreen();
        // A whitespace-only email counts as blank, so both fields are reported in one message.
        signUp(screen, "  ", "");
        assertEquals("Please enter your email address, and enter your password.", ShadowToast.getTextOfLatestToast());
        signUp(screen, "someone@", "secret123");
        // With the password filled, only the email message appears; "someone@" has no domain.
        assertEquals("Please enter a valid email address.", ShadowToast.getTextOfLatestToast());
        // After the pause, no current user and no started activity confirm that nothing reached
        // the server.
        TestSupport.settle(300);
        assertNull(ParseUser.getCurrentUser());
        assertNull(shadowOf(screen).peekNextStartedActivity());
    }
}
