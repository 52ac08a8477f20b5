/*
 * Checks a space's screen: it is reached from the main screen's Spaces tab or from a link. The
 * tests check its post feed, the follow toggle, the share submenu and the post button. Helpers
 * fetch the space's details from the server (details), wait for a toolbar menu item (menuItem) and
 * wait for the feed's first load (feed). A fake share target is registered with Robolectric's
 * package manager so the share submenu has an entry to choose.
 */
package com.evdedex.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evdedex.TestSupport;
import com.evdedex.adapters.SuperFeedAdapter;
import com.evdedex.create.CreatePostActivity;
import com.evdedex.data.OmnioHub;
import com.evdedex.data.OmnioHubDetails;
import com.evdedex.network.CloudCalls;

import in.agora.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: a space's screen with its posts, follow toggle, share, post button, and its link. */
@RunWith(RobolectricTestRunner.class)
public class HubScreenTest {

    static OmnioHubDetails details(OmnioHub hub) throws Exception {
        // Fetches the space's details fresh from the server each call, so polls see follow state
        // and counts as saved.
        return TestSupport.cloud("getHubDetails", cb -> CloudCalls.getFullHubInfo(hub.getObjectId(), cb));
    }

    static MenuItem menuItem(Activity screen, int id) throws Exception {
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar_actionbar);
        // The toolbar menu is filled in after launch, so the item is awaited before it is
        // returned.
        TestSupport.waitFor("the menu", () -> toolbar.getMenu().findItem(id) != null);
        return toolbar.getMenu().findItem(id);
    }

    /** Chooses an entry of the screen's action bar menu. */
    static void press(Activity screen, int id) {
        ((Toolbar) screen.findViewById(R.id.toolbar_actionbar)).getMenu().performIdentifierAction(id, 0);
    }

    static SuperFeedAdapter feed(HubActivity screen) throws Exception {
        ListView list = (ListView) screen.findViewById(R.id.omnio_list);
        // The feed's adapter is wrapped in a HeaderViewListAdapter. Callers may read items only
        // after the first load has finished.
        SuperFeedAdapter feed = (SuperFeedAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        TestSupport.waitFor("getSuperSpaceFeed", feed::freshDataLoaded);
        return feed;
    }

    @Test
    public void aSpaceShowsItsPostsIsFollowedSharedAndPostedIn() throws Exception {
        Location here = TestSupport.randomLocation();
        TestSupport.setDeviceLocation(here.getLatitude(), here.getLongitude());
        TestSupport.signUp("maker");
        OmnioHub hub = TestSupport.createSpace("Chess club", here);
        TestSupport.<Void>cloud("addPost", cb -> CloudCalls.addPost("Board two is free", here, hub, null, false, null, cb));
        TestSupport.signUp("visitor");
        // an app on the device that takes shared text
        ResolveInfo chat = new ResolveInfo();
        // The fake activity's package name is set both on the activity and on its application
        // info.
        chat.activityInfo = new ActivityInfo();
        chat.activityInfo.name = "com.example.chat.ShareActivity";
        chat.activityInfo.packageName = "com.example.chat";
        chat.activityInfo.applicationInfo = new ApplicationInfo();
        chat.activityInfo.applicationInfo.packageName = "com.example.chat";
        // Registering it for plain-text ACTION_SEND makes it the share submenu's only entry.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), chat);

        MainActivity main = TestSupport.launch(MainActivity.class, null);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(MainActivity.SectionsPagerAdapter.HUB_TAB_NUM);
        // The Spaces tab's fragment is taken from the pager adapter, and its list is read from the
        // fragment's view.
        ListView spaces = (ListView) main.mSectionsPagerAdapter.getItemAt(MainActivity.SectionsPagerAdapter.HUB_TAB_NUM).getView().findViewById(R.id.omnio_list);
        // The space is expected in the second row, so the wait needs more than one child and a
        // space name in row 1.
        TestSupport.waitFor("the Spaces tab", () -> spaces.getChildCount() > 1 && spaces.getChildAt(1).findViewById(R.id.hubitem_hubtext) != null);
        assertEquals("Chess club", ((TextView) spaces.getChildAt(1).findViewById(R.id.hubitem_hubtext)).getText().toString());
        spaces.getChildAt(1).performClick();
        HubActivity screen = (HubActivity) TestSupport.launchNext(main);
        // Opening the space's row launches its screen, whose feed holds the one post.
        assertEquals(1, feed(screen).getCount());
        ListView list = (ListView) screen.findViewById(R.id.omnio_list);
        assertEquals("Board two is free", ((TextView) list.getChildAt(0).findViewById(R.id.postitem_posttext)).getText().toString());

        MenuItem follow = menuItem(screen, R.id.menu_favorite);
        // Before following, the label reads "+ Follow". One tap saves the follow on the server
        // with a count of 1 and changes the label to "Unfollow". A second tap takes the count back
        // to 0.
        assertEquals("+ Follow", ((TextView) follow.getActionView()).getText().toString());
        follow.getActionView().performClick();
        TestSupport.waitFor("saveHub", () -> details(hub).getFavorite());
        assertEquals(1, details(hub).getFavoriteCount());
        assertEquals("Unfollow", ((TextView) menuItem(screen, R.id.menu_favorite).getActionView()).getText().toString());
        menuItem(screen, R.id.menu_favorite).getActionView().performClick();
        TestSupport.waitFor("unsaveHub", () -> !details(hub).getFavorite());
        assertEquals(0, details(hub).getFavoriteCount());

        press(screen, R.id.menu_item_share);
        // Entry 0 of the share submenu is the fake chat app registered above.
        menuItem(screen, R.id.menu_item_share).getSubMenu().performIdentifierAction(0, 0);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.example.chat.ShareActivity", shared.getComponent().getClassName());
        // The shared text is the space's name, a fixed phrase and a link ending in the space's
        // object id.
        assertEquals("Chess club - Spaces on HereNow https://www.placeboard.example/s/" + hub.getObjectId(), shared.getStringExtra(Intent.EXTRA_TEXT));

        screen.findViewById(R.id.postButton).performClick();
        // The post button opens the post form already set to this space.
        CreatePostActivity form = (CreatePostActivity) TestSupport.launchNext(screen);
        assertEquals("Posting in Chess club", ((TextView) form.findViewById(R.id.createpost_space)).getText().toString());
    }

    @Test
    public void aLinkOpensTheSpace() throws Exception {
        Location here = TestSupport.randomLocation();
        TestSupport.setDeviceLocation(here.getLatitude(), here.getLongitude());
        TestSupport.signUp("maker");
        OmnioHub hub = TestSupport.createSpace("Book swap", here);
        TestSupport.<Void>cloud("addPost", cb -> CloudCalls.addPost("Two crime novels", here, hub, null, false, null, cb));
        TestSupport.signUp("reader");
        // A view intent whose link ends in the space's object id is all the screen is given.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.placeboard.example/s/" + hub.getObjectId()));

        HubActivity screen = TestSupport.launch(HubActivity.class, link);
        TextView title = (TextView) screen.getSupportActionBar().getCustomView();
        // The title fills in once the space details have loaded from the id in the link.
        TestSupport.waitFor("getHubDetails", () -> "Book swap".equals(title.getText().toString()));
        // Each feed item wraps its post in a post field.
        assertEquals("Two crime novels", feed(screen).getItem(0).post.getText());
    }
}
