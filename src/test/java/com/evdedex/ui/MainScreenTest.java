/*
 * Tests the main screen's surroundings: toolbar title and subtitle, the notification badge and
 * bell, the drawer's profile block and items, closing when location services fail, and the map
 * header. Data is seeded through TestSupport and CloudCalls, the device location is fixed, and
 * MainActivity is launched. mapShown reads a private MapImageFrameLayout field by reflection.
 */
package com.evdedex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.location.Location;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.evdedex.TestSupport;
import com.evdedex.data.OmnioHub;
import com.evdedex.network.CloudCalls;
import com.cocosw.bottomsheet.BottomSheet;
import com.evdedex.help.HelpActivity;
import com.evdedex.profile.MyDetailsActivity;
import com.evdedex.ui_extra.MapImageFrameLayout;
import com.google.android.gms.common.ConnectionResult;
import com.parse.ParseFile;
import com.parse.ParseUser;

import in.agora.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen's header (homeMetaInfo and the notifications bell), nav drawer and map. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void theHeaderShowsTitleCityAndUnseenNotificationsAndTheBellOpensThem() throws Exception {
        // The owner's session token is kept so the test can switch back with ParseUser.become
        // after the joiner acts.
        String owner = TestSupport.signUp("owner").getSessionToken();
        final OmnioHub space = TestSupport.createSpace("Owner space", TestSupport.randomLocation());
        TestSupport.signUp("joiner");
        // With no callback passed, the join is confirmed by polling the member count.
        CloudCalls.favorite(space.getObjectId(), null);
        // The joiner's join is what gives the owner the single unseen notification shown as badge
        // 1.
        TestSupport.waitFor("saveHub", () -> MainHubTest.details(space.getObjectId()).getFavoriteCount() == 1);
        ParseUser.become(owner);

        // The subtitle is expected to be the place name the server gives for these fixed
        // coordinates.
        TestSupport.setDeviceLocation(18.94, 72.84);
        MainActivity main = TestSupport.launch(MainActivity.class, null);
        final Toolbar bar = main.findViewById(R.id.toolbar_actionbar);
        TestSupport.waitFor("homeMetaInfo", () -> "Mumbai".equals(String.valueOf(bar.getSubtitle())));
        assertEquals("HereNow", bar.getTitle().toString());
        TestSupport.waitFor("the badge", () -> main.findViewById(R.id.menu_badge).isShown());
        assertEquals("1", ((TextView) main.findViewById(R.id.menu_badge)).getText().toString());

        main.findViewById(R.id.menu_notifications).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void theDrawerShowsTheUserAndEachItemOpensItsScreen() throws Exception {
        ParseUser user = TestSupport.signUp("drawer owner");
        byte[] png; // a 37 x 23 picture: the stand-in's static map is a plain PNG of the size asked
        // The bytes are read so that the uploaded profile picture is a real image of known width.
        try (java.io.InputStream in = new java.net.URL("http://127.0.0.1:1337/maps/api/staticmap?size=37x23").openStream()) {
            png = in.readAllBytes();
        }
        ParseFile picture = new ParseFile("me.png", png);
        // Saved synchronously so the file already exists on the server when changeProfilePicture
        // links it.
        picture.save();
        final boolean[] changed = {false};
        CloudCalls.changeProfilePicture(picture, new CloudCalls.CallbackWrapper<Void>() {
            @Override
            public void onResult(Void result) {
                changed[0] = true;
            }
        });
        TestSupport.waitFor("changeProfilePicture", () -> changed[0]);
        // Refreshes the local user so that the drawer reads the new picture.
        user.fetch();

        TestSupport.setDeviceLocation(18.94, 72.84);
        MainActivity main = TestSupport.launch(MainActivity.class, null);
        assertEquals("drawer owner", ((TextView) main.findViewById(R.id.profile_name_text)).getText().toString());
        assertEquals(user.getEmail(), ((TextView) main.findViewById(R.id.profile_email_text)).getText().toString());
        final ImageView avatar = main.findViewById(R.id.profile_image);
        // Width 37 matches the uploaded picture, which shows the avatar came from the server.
        TestSupport.waitForPicture("the avatar", avatar, 37);

        // Each entry holds the drawer view id, the screen it must open, and the intent action
        // expected, with null meaning no action.
        Object[][] items = {
                {R.id.drawer_profile, MyDetailsActivity.class, MyDetailsActivity.INTENT_TYPE_MY_PROFILE},
                {R.id.drawer_myspaces, MyDetailsActivity.class, MyDetailsActivity.INTENT_TYPE_MY_SPACES},
                {R.id.drawer_myposts, MyDetailsActivity.class, MyDetailsActivity.INTENT_TYPE_STARRED_POSTS},
                {R.id.drawer_help, HelpActivity.class, null},
                {R.id.drawer_settings, SettingsActivity.class, null}};
        for (Object[] item : items) {
            main.findViewById((Integer) item[0]).performClick();
            Intent opened = shadowOf(main).getNextStartedActivity();
            assertEquals(((Class<?>) item[1]).getName(), opened.getComponent().getClassName());
            assertEquals(item[2], opened.getAction());
            // Each target is also launched with the captured intent, and it must not finish
            // straight away.
            assertFalse(TestSupport.launch(((Class<?>) item[1]).asSubclass(android.app.Activity.class), opened).isFinishing());
        }
        assertFalse(main.isFinishing());

        main.findViewById(R.id.drawer_share).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof BottomSheet);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The item for the current screen starts nothing and leaves the main screen open.
        main.findViewById(R.id.drawer_mainactivity).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(main.isFinishing());
    }

    @Test
    public void aLocationServiceThatCannotConnectClosesTheScreenWithItsReason() throws Exception {
        TestSupport.signUp("no service");
        MainActivity main = PostSteps.mainAt(TestSupport.randomLocation());
        // Play services fails with nothing to resolve and no dialog of its own to offer
        main.getOmnioLocationListener().onConnectionFailed(new ConnectionResult(1));
        assertTrue(main.isFinishing());
        assertEquals("HereNow needs your location to show what's happening near you", ShadowToast.getTextOfLatestToast());
    }

    /** The location the map header last showed (MapImageFrameLayout keeps it to skip small moves). */
    static Location mapShown(MainActivity main) throws Exception {
        // Fails with NoSuchFieldException if the private field is renamed.
        java.lang.reflect.Field field = MapImageFrameLayout.class.getDeclaredField("currentLocation");
        field.setAccessible(true);
        return (Location) field.get(main.mapView);
    }

    @Test
    public void theMapHeaderShowsTheStaticMapOfTheCurrentLocation() throws Exception {
        TestSupport.signUp("map reader");
        Location here = TestSupport.randomLocation();
        TestSupport.setDeviceLocation(here.getLatitude(), here.getLongitude());
        final MainActivity main = TestSupport.launch(MainActivity.class, null);
        final ImageView map = (ImageView) main.mapView.getChildAt(0);
        // Polls until the map has recorded a location, then compares it with the device location
        // to within 1e-9 degrees.
        TestSupport.waitFor("the map", () -> mapShown(main) != null);
        assertEquals(here.getLatitude(), mapShown(main).getLatitude(), 1e-9);
        assertEquals(here.getLongitude(), mapShown(main).getLongitude(), 1e-9);
        assertEquals(View.VISIBLE, map.getVisibility());
        // The map bitmap is expected to be exactly as wide as the screen in pixels, and the second
        // child stays gone.
        assertEquals(main.getResources().getDisplayMetrics().widthPixels, ((BitmapDrawable) map.getDrawable()).getBitmap().getWidth());
        assertEquals(View.GONE, main.mapView.getChildAt(1).getVisibility());
    }
}
