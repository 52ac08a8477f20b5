/*
 * Checks the two drawer screens that list the signed-in user's own spaces and starred posts. The
 * test first has one user create a space that will be followed, a second space and two posts. A
 * second user then creates a space, follows the first one and stars the first post. Both of that
 * user's actions go out without a callback, so two waitFor polls fetch the space and the post
 * again until the server reports them. The screens are opened and their lists awaited through
 * MyProfileTest's fromDrawer and list helpers.
 */
package com.evdedex.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.location.Location;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evdedex.TestSupport;
import com.evdedex.adapters.ParseCloudAdapter;
import com.evdedex.data.OmnioHub;
import com.evdedex.data.OmnioPost;
import com.evdedex.network.CloudCalls;
import com.parse.ParseQuery;

import in.agora.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

/** Job 6: my spaces and my starred posts, from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class MyListsTest {

    @Test
    public void theDrawerListsMySpacesAndMyStarredPosts() throws Exception {
        Location here = TestSupport.randomLocation();
        // The device is placed at the same point where every space and post below is created.
        TestSupport.setDeviceLocation(here.getLatitude(), here.getLongitude());
        TestSupport.signUp("other");
        OmnioHub followed = TestSupport.createSpace("Followed", here);
        TestSupport.createSpace("Not followed", here);
        // A random suffix makes the comment unique, so the query below finds exactly this post.
        String comment = "worth a star " + UUID.randomUUID();
        // This post goes into the space that will be followed, which gives that space's row a last
        // post to show.
        TestSupport.<Void>cloud("addPost", cb -> CloudCalls.addPost(comment, here, followed, null, false, null, cb));
        TestSupport.addPost("not starred", here);
        // The addPost callback yields nothing, so the new post's id is looked up by its unique
        // comment.
        String post = ParseQuery.getQuery("Posts").whereEqualTo("comment", comment).getFirst().getObjectId();
        // Signing up switches the current user, so the following space, follow and star all belong
        // to "me".
        TestSupport.signUp("me");
        TestSupport.createSpace("Mine", here);
        CloudCalls.favorite(followed.getObjectId(), here);
        CloudCalls.spread(post, here);
        // Polls the server until the follow has landed, because favorite took no callback.
        TestSupport.waitFor("saveHub", () -> TestSupport.<com.evdedex.data.OmnioHubDetails>cloud("getHubDetails", cb -> CloudCalls.getFullHubInfo(followed.getObjectId(), cb)).getFavorite());
        TestSupport.waitFor("addSpread", () -> TestSupport.<OmnioPost>cloud("getPost", cb -> CloudCalls.fetchIndividualPostDetails(here, post, cb)).getSpreadByUser());

        Activity spaces = MyProfileTest.fromDrawer(R.id.drawer_myspaces);
        assertEquals("My Spaces", spaces.getTitle().toString());
        // Exactly two spaces are expected: the one created by "me" and the followed one, and never
        // "Not followed". Their order is not fixed, so the names are compared as sets.
        ParseCloudAdapter<?> mySpaces = MyProfileTest.list(spaces, 2);
        assertEquals(new HashSet<>(Arrays.asList("Mine", "Followed")),
                new HashSet<>(Arrays.asList(((OmnioHub) mySpaces.getItem(0)).getName(), ((OmnioHub) mySpaces.getItem(1)).getName())));
        // a followed space's row tells its last post
        ListView rows = (ListView) spaces.findViewById(R.id.omnio_list);
        // The list's children are assumed to follow the adapter's order. For example, if item 0 is
        // "Mine", the followed space's row is child 1.
        View row = rows.getChildAt(((OmnioHub) mySpaces.getItem(0)).getName().equals("Followed") ? 0 : 1);
        // The subtext is the last post's author alias, a colon, then its text.
        assertEquals("other: " + comment, ((TextView) row.findViewById(R.id.hubitem_subtext)).getText().toString());

        // The drawer entry is tapped inside the spaces screen, which finishes that screen and
        // starts the next one.
        spaces.findViewById(R.id.drawer_myposts).performClick();
        assertTrue(spaces.isFinishing());
        Activity starred = TestSupport.launchNext(spaces);
        assertEquals("Starred Posts", starred.getTitle().toString());
        // Only the starred post appears; the other user's "not starred" post does not.
        assertEquals(comment, ((OmnioPost) MyProfileTest.list(starred, 1).getItem(0)).getText());
    }
}
