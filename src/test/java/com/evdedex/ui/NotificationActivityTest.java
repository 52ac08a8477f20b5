/*
 * Tests the notifications screen. An author posts and creates a space; a fan replies, joins the
 * space and spreads the post, giving the author three notifications. The test then logs back in as
 * the author, opens the screen and checks order, text and highlighting, that tapping a row opens
 * its target and marks it seen, and that clear all marks the rest. Progress on the server is
 * polled through homeMetaInfo and a REST query on the Notifications class.
 */
package com.evdedex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.evdedex.TestSupport;
import com.evdedex.adapters.NotificationListAdapter;
import com.evdedex.data.OmnioHub;
import com.evdedex.data.OmnioPost;
import com.evdedex.data.OmnioUser;
import com.evdedex.data.UnsavedReply;
import com.evdedex.network.CloudCalls;
import com.evdedex.profile.UserProfileActivity;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import in.agora.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

/** The notifications screen over hybridPullNotifications, made by a second user's actions. */
@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {

    /**
     * The unseen count the main screen header reads; it drops as rows are tapped and cleared.
     */
    private static int activeCount() throws Exception {
        JSONObject meta = TestSupport.cloud("homeMetaInfo", cb -> CloudCalls.getMainScreenMeta(cb, null));
        return meta.getInt("notificationCount");
    }

    /** Opens the screen and waits for its list; rows as the list shows them. */
    private static ListView openList(NotificationActivity screen) throws Exception {
        ListView list = (ListView) screen.findViewById(R.id.omnio_list);
        NotificationListAdapter adapter = adapter(list);
        // Waits until the adapter reports fresh data and more children are laid out than it has
        // items, so every row plus at least one extra view is on screen.
        TestSupport.waitFor("notifications", () -> adapter.freshDataLoaded() && list.getChildCount() > adapter.getCount());
        return list;
    }

    private static NotificationListAdapter adapter(ListView list) {
        // The list wraps its adapter because it has header or footer views.
        return (NotificationListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /**
     * Only a ColorDrawable in bg_selected counts as highlighted; a null or any other background
     * does not.
     */
    private static boolean highlighted(View row) {
        return row.getBackground() instanceof ColorDrawable
                && ((ColorDrawable) row.getBackground()).getColor() == row.getResources().getColor(R.color.bg_selected);
    }

    @Test
    public void unseenRowsAreHighlightedATapOpensAndMarksOneAndClearAllMarksTheRest() throws Exception {
        ParseUser author = TestSupport.signUp("author");
        // The UUID makes the text unique for the query below and makes it 46 characters long, so
        // the notification texts show the first 30 followed by an ellipsis.
        String comment = "notify me " + UUID.randomUUID();
        TestSupport.addPost(comment, TestSupport.randomLocation());
        String postId = ParseQuery.getQuery("Posts").whereEqualTo("comment", comment).getFirst().getObjectId();
        OmnioHub space = TestSupport.createSpace("Club", TestSupport.randomLocation());
        ParseUser fan = TestSupport.signUp("Fan");
        TestSupport.<Void>cloud("addReply", cb -> CloudCalls.addReply(new UnsavedReply("nice", null, fan, null, postId), cb));
        CloudCalls.favorite(space.getObjectId(), null);
        // The spread waits for the first two notifications so that it is the newest and shows
        // first.
        TestSupport.waitFor("joined", () -> notificationsBy(fan) == 2);
        CloudCalls.spread(postId, null);
        TestSupport.waitFor("spread", () -> notificationsBy(fan) == 3);
        // Relies on signUp having given the author this password.
        ParseUser.logIn(author.getUsername(), "secret123");

        NotificationActivity screen = TestSupport.launch(NotificationActivity.class, null);
        ListView list = openList(screen);
        NotificationListAdapter adapter = adapter(list);
        assertEquals(3, adapter.getCount());
        // Newest first: the spread, then the join, then the reply.
        assertEquals("Fan spread your post \"" + comment.substring(0, 30) + "...\"", adapter.getItem(0).getTextHTML().toString());
        assertEquals("space-new-member", adapter.getItem(1).getType());
        assertEquals("Fan replied to \"" + comment.substring(0, 30) + "...\"", adapter.getItem(2).getTextHTML().toString());
        for (int i = 0; i < 3; i++) {
            assertTrue(highlighted(list.getChildAt(i)));
        }

        // The tap clears the highlight at once and opens the post.
        list.getChildAt(0).performClick();
        assertFalse(highlighted(list.getChildAt(0)));
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(postId, ((OmnioPost) opened.getParcelableExtra(PostActivity.POST_DATA)).getObjectId());
        // The join row opens the fan's profile.
        list.getChildAt(1).performClick();
        opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(fan.getObjectId(), ((OmnioUser) opened.getParcelableExtra(UserProfileActivity.USER_DATA)).getObjectId());
        // Two tapped rows leave one unseen on the server.
        TestSupport.waitFor("two seen", () -> activeCount() == 1);

        screen.findViewById(R.id.clear_all_notifications_button).performClick();
        // Waits for both the server count and the local item, then settles so the row redraws
        // before its background is checked.
        TestSupport.waitFor("all seen", () -> activeCount() == 0 && adapter.getItem(2).seenBefore());
        TestSupport.settle(100);
        assertFalse(highlighted(list.getChildAt(2)));
    }

    private static int notificationsBy(ParseUser user) throws Exception {
        // Counts every Notifications row made by the user, whoever it was sent to.
        return TestSupport.serverFind("classes/Notifications", new JSONObject().put("byUser", new JSONObject()
                .put("__type", "Pointer").put("className", "_User").put("objectId", user.getObjectId())).toString()).length();
    }
}
