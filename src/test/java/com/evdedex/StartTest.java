/*
 * Checks a first start of the app. MainActivity finishes in onCreate and starts the
 * sign-up-or-login screen, which is then launched from the recorded intent. The test checks that
 * screen's slide pager, page indicator and sign-in buttons. It then advances the main looper's
 * clock to check that the slides advance on their own, and that the timing starts over after a
 * manual move.
 */
package com.evdedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.Button;

import com.evdedex.loginflow.CirclePageIndicator;
import com.evdedex.loginflow.SignUpOrLoginActivity;
import com.evdedex.ui.MainActivity;

import in.agora.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartShowsTheLandingScreen() throws Exception {
        MainActivity main = TestSupport.launch(MainActivity.class, null);
        // MainActivity finishing in onCreate is why launch stops after create and why the next
        // screen must be read from its started intents.
        assertTrue(main.isFinishing());
        SignUpOrLoginActivity screen = (SignUpOrLoginActivity) TestSupport.launchNext(main);
        ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
        // More than one slide is needed, or the timed advance checked below would have nowhere to
        // go.
        assertTrue(pager.getAdapter().getCount() > 1);
        assertTrue(screen.findViewById(R.id.indicator_circle) instanceof CirclePageIndicator);
        assertEquals(screen.getString(R.string.login_facebook), ((Button) screen.findViewById(R.id.facebookLoginButton)).getText().toString());
        for (int id : new int[]{R.id.signUpButton, R.id.loginButton, R.id.twitterLoginButton, R.id.gplusLoginButton}) {
            assertTrue(screen.findViewById(id).isShown());
        }
        // the slides move by themselves, one every 5 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        // With one slide every 5 s, 12 s of looper time passes the 5 s and 10 s marks but not 15
        // s, so the pager has moved twice, from 0 to 2.
        assertEquals(2, pager.getCurrentItem());
        // a swipe back to the first slide stays, and the slides go on from there
        pager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Only 4 s have passed since the move to slide 0, short of the 5 s step, so the pager must
        // still be at 0.
        assertEquals(0, pager.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // This is 9 s after the move: the 5 s step has fired once and the 10 s step not yet, so
        // exactly one advance, to 1.
        assertEquals(1, pager.getCurrentItem());
    }
}
