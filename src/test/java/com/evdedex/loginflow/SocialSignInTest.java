/*
 * Presses each social sign-in button on a fresh landing screen. A shared helper checks that a
 * session token exists and that MainActivity was the screen started. The two new-user tests also
 * read the tab-index extra. The account-picker case first adds an account of type com.google
 * through Robolectric's AccountManager shadow. It then checks the saved authProvider and that the
 * installation row was linked.
 */
package com.evdedex.loginflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;

import com.evdedex.TestSupport;
import com.evdedex.ui.MainActivity;
import com.parse.ParseUser;

import in.agora.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sign in with Facebook, Twitter and Google+ from the landing screen, through the sign-in stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SocialSignInTest {

    /** Clicks the button on a fresh landing screen and returns the screen it opens once signed in. */
    private static Intent signInWith(int button) throws Exception {
        final SignUpOrLoginActivity landing = TestSupport.launch(SignUpOrLoginActivity.class, null);
        landing.findViewById(button).performClick();
        // Sign-in ends asynchronously, so the helper waits for the landing screen to start its
        // next activity.
        TestSupport.waitFor("sign-in", () -> shadowOf(landing).peekNextStartedActivity() != null);
        assertNotNull(ParseUser.getCurrentUser().getSessionToken());
        Intent next = shadowOf(landing).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void facebookSignsInANewUser() throws Exception {
        // A new user must be sent to tab 1; the -1 default would show up if the extra were
        // missing.
        assertEquals(1, signInWith(R.id.facebookLoginButton).getIntExtra(MainActivity.OPEN_TAB_INDEX, -1));
    }

    @Test
    public void twitterSignsInANewUser() throws Exception {
        assertEquals(1, signInWith(R.id.twitterLoginButton).getIntExtra(MainActivity.OPEN_TAB_INDEX, -1));
    }

    @Test
    public void googlePlusSignsInTheDevicesAccount() throws Exception {
        String account = "g" + TestSupport.newEmail();
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(account, "com.google"));
        signInWith(R.id.gplusLoginButton);
        final String id = ParseUser.getCurrentUser().getObjectId();
        assertEquals("google", ParseUser.getCurrentUser().getString("authProvider"));
        // Polls the server until the installation row points at the signed-in user.
        TestSupport.waitFor("installation linked", () -> id.equals(LoginTest.installationUser()));
    }
}
