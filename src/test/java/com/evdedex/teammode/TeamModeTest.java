/*
 * Checks the team screen, which an outside app starts by naming a cloud function, and the receiver
 * that app broadcasts to. openTeamScreen builds that start intent. lastAnswer reads back the
 * receiver's replies from the broadcasts Robolectric has recorded. One test checks the screen's
 * post list, title and notification badge. The other asks the receiver for the alias, gives it an
 * invalid session and then a valid one, and checks the reply to each plus the current user.
 */
package com.evdedex.teammode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evdedex.TestSupport;
import com.evdedex.adapters.PostListAdapter;
import com.evdedex.data.UnsavedReply;
import com.evdedex.network.CloudCalls;
import com.evdedex.ui.NotificationActivity;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import in.agora.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

/** Team mode: the HereNow tools app opens AgoraActivity and asks AgoraReceiver for, or to switch, the user. */
@RunWith(RobolectricTestRunner.class)
public class TeamModeTest {

    /**
     * The application sends the broadcasts, provides the package name and holds the recorded
     * outgoing broadcasts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** As the tools app starts it: this app's AgoraActivity with a cloud function's name. */
    private AgoraActivity openTeamScreen(String cloudFunction) {
        // An explicit component targets this app's activity directly, and the cloud function's
        // name travels as EXTRA_TEXT.
        Intent intent = new Intent().setComponent(new ComponentName(app.getPackageName(), AgoraActivity.class.getName()))
                .putExtra(Intent.EXTRA_TEXT, cloudFunction);
        return TestSupport.launch(AgoraActivity.class, intent);
    }

    /** The user name this app last answered the tools app with. */
    private String lastAnswer() {
        // Every recorded broadcast is scanned in send order, and the last matching reply wins. The
        // result is null when none has been sent yet.
        String answer = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (AgoraReceiver.OUTGOING_USER_INTENT.equals(sent.getAction())) {
                answer = sent.getStringExtra(Intent.EXTRA_TEXT);
            }
        }
        return answer;
    }

    @Test
    public void theTeamScreenListsTheFunctionsPostsWithTheNotificationBadge() throws Exception {
        ParseUser author = TestSupport.signUp("Team lead");
        // The author's session token is kept so the author can be restored after "fan" signs up
        // and becomes current.
        String session = author.getSessionToken();
        String comment = "team post " + UUID.randomUUID();
        TestSupport.addPost(comment, TestSupport.randomLocation());
        // The post's id is found by its unique comment, so the reply can target it.
        String postId = ParseQuery.getQuery("Posts").whereEqualTo("comment", comment).getFirst().getObjectId();
        ParseUser fan = TestSupport.signUp("fan");
        // The fan's reply gives the author exactly one notification, which is the "1" expected on
        // the badge.
        TestSupport.<Void>cloud("addReply", cb -> CloudCalls.addReply(new UnsavedReply("welcome", null, fan, null, postId), cb));
        // Makes the author the current user again before the team screen opens.
        ParseUser.become(session);

        AgoraActivity team = openTeamScreen("getMyPosts");
        ListView list = (ListView) team.findViewById(R.id.omnio_list);
        PostListAdapter posts = (PostListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        TestSupport.waitFor("getMyPosts", posts::freshDataLoaded);
        assertEquals(1, posts.getCount());
        assertEquals(comment, posts.getItem(0).getText());
        // The toolbar title is "User - " followed by the current user's alias.
        assertEquals("User - Team lead", ((Toolbar) team.findViewById(R.id.toolbar_actionbar)).getTitle().toString());

        // The badge view is added to the menu later and may be hidden at first, so the wait checks
        // that it exists and is shown.
        TestSupport.waitFor("the badge", () -> team.findViewById(R.id.menu_badge) != null && team.findViewById(R.id.menu_badge).isShown());
        assertEquals("1", ((TextView) team.findViewById(R.id.menu_badge)).getText().toString());
        team.findViewById(R.id.menu_notifications).performClick();
        // Tapping notifications starts NotificationActivity.
        assertEquals(NotificationActivity.class.getName(), shadowOf(team).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theReceiverAnswersTheAliasAndSwitchesTheUser() throws Exception {
        ParseUser other = TestSupport.signUp("Agent B");
        // Agent B's session is saved for the switch. Signing up Agent A makes A the current user.
        String otherSession = other.getSessionToken();
        TestSupport.signUp("Agent A");
        AgoraActivity team = openTeamScreen("getMyPosts");

        app.sendBroadcast(new Intent(AgoraReceiver.INCOMING_SEND_USERNAME_INTENT));
        // Asking for the user name is answered with a broadcast carrying the current alias, read
        // back through lastAnswer.
        TestSupport.waitFor("alias", () -> "Agent A".equals(lastAnswer()));

        // An invalid session token gets the error reply and leaves Agent A signed in.
        app.sendBroadcast(new Intent(AgoraReceiver.INCOMING_CHANGE_USER_INTENT).putExtra(Intent.EXTRA_TEXT, "r:not-a-session"));
        TestSupport.waitFor("refusal", () -> "in.agora.ERROR".equals(lastAnswer()));
        assertEquals("Agent A", ParseUser.getCurrentUser().getString("alias"));

        app.sendBroadcast(new Intent(AgoraReceiver.INCOMING_CHANGE_USER_INTENT).putExtra(Intent.EXTRA_TEXT, otherSession));
        // A valid token switches the current user. The reply carries the new alias, and the open
        // team screen's title follows it.
        TestSupport.waitFor("switch", () -> "Agent B".equals(lastAnswer()));
        assertEquals(other.getObjectId(), ParseUser.getCurrentUser().getObjectId());
        assertEquals("User - Agent B", ((Toolbar) team.findViewById(R.id.toolbar_actionbar)).getTitle().toString());
    }
}
