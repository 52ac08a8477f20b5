/*
 * Checks that tapping the author area of a post card opens that author's profile, showing tagline,
 * name and spaces. The first user creates "Park". Zoe sets a bio, creates her own space, follows
 * "Park" and posts in her space. A third user then opens Zoe's space, taps her card and waits for
 * each part of the profile to load.
 */
package com.evdedex.profile;

import static org.junit.Assert.assertEquals;

import android.location.Location;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evdedex.TestSupport;
import com.evdedex.adapters.HubListAdapter;
import com.evdedex.data.OmnioHub;
import com.evdedex.network.CloudCalls;
import com.evdedex.ui.HubActivity;

import in.agora.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

/** Job 7: another user's profile, from the name on their post's card. */
@RunWith(RobolectricTestRunner.class)
public class UserProfileTest {

    @Test
    public void aCardsNameOpensThatUsersProfileAndSpaces() throws Exception {
        Location here = TestSupport.randomLocation();
        TestSupport.setDeviceLocation(here.getLatitude(), here.getLongitude());
        TestSupport.signUp("someone");
        OmnioHub park = TestSupport.createSpace("Park", here);
        TestSupport.signUp("Zoe");
        // The bio is set while Zoe is the current user; it is what the profile's tagline shows
        // later.
        TestSupport.<Void>cloud("changeBio", cb -> CloudCalls.changeBio("Grows tomatoes", cb));
        OmnioHub garden = TestSupport.createSpace("Zoe's garden", here);
        // The follow has no callback; the later wait for two spaces covers it.
        CloudCalls.favorite(park.getObjectId(), here);
        TestSupport.<Void>cloud("addPost", cb -> CloudCalls.addPost("Seedlings to give away", here, garden, null, false, null, cb));
        // A new user views the profile, so it is not the viewer's own profile.
        TestSupport.signUp("me");

        HubActivity space = TestSupport.launch(HubActivity.class, HubActivity.getStartActivityIntent(RuntimeEnvironment.getApplication(), garden));
        ListView feed = (ListView) space.findViewById(R.id.omnio_list);
        // Waits until the first card has been laid out with its user box, since the feed loads
        // after launch.
        TestSupport.waitFor("the post card", () -> feed.getChildCount() > 0 && feed.getChildAt(0).findViewById(R.id.postitem_userbox) != null);
        feed.getChildAt(0).findViewById(R.id.postitem_userbox).performClick();

        UserProfileActivity profile = (UserProfileActivity) TestSupport.launchNext(space);
        TextView tagline = (TextView) profile.findViewById(R.id.userprofile_tagline);
        // The tagline is filled in by a later profile fetch, so the wait on it also shows that
        // loading has finished.
        TestSupport.waitFor("getProfile", () -> "Grows tomatoes".equals(tagline.getText().toString()));
        assertEquals("Zoe", ((TextView) profile.findViewById(R.id.userprofile_name)).getText().toString());
        ListView list = (ListView) profile.findViewById(R.id.userprofile_list);
        // The spaces list wraps a HubListAdapter in a HeaderViewListAdapter.
        HubListAdapter spaces = (HubListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // Two spaces means both are listed: the one Zoe created and the one she follows.
        TestSupport.waitFor("userSpaces", () -> spaces.getCount() == 2);
        // The order is not fixed, so the names are compared as sets.
        assertEquals(new HashSet<>(Arrays.asList("Park", "Zoe's garden")),
                new HashSet<>(Arrays.asList(spaces.getItem(0).getName(), spaces.getItem(1).getName())));
    }
}
