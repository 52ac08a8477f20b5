/*
 * Tests what can be done from a post card: spreading and unspreading on posts and replies, the
 * menu's edit, spam report, subscribe, unsubscribe and ban entries, and sharing a post or inviting
 * friends. Usually one user posts and another acts through the UI, and the result is checked on
 * the server through PostSteps.fetch or the REST query in rows. installApps registers share
 * targets in Robolectric's package manager so the invite sheet lists them, and invite then taps
 * the invite card and one app on that sheet.
 */
package com.evdedex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.location.Location;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evdedex.TestSupport;
import com.evdedex.data.OmnioHub;
import com.evdedex.data.OmnioPost;
import com.evdedex.network.CloudCalls;
import com.parse.ParseUser;

import in.agora.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Jobs 5, 6 and 7: a card's spread button, its menu, and sharing. */
@RunWith(RobolectricTestRunner.class)
public class PostCardTest {

    /**
     * The invite message; each app's referral link is appended after it.
     */
    static final String INVITE = "Hey! I just downloaded HereNow on my Android phone. HereNow helps you connect and share with"
            + " the people in your neighbourhood, office or college. Get it at ";

    /** Waits until the server counts that many spreads of the post; says whether the signed-in user spread it. */
    static boolean spreadOnServer(String postId, int spreads) throws Exception {
        OmnioPost[] post = {null};
        // The assignment inside the lambda keeps the last fetched post, so the flag read
        // afterwards matches the count that ended the wait.
        TestSupport.waitFor(spreads + " spreads", () -> (post[0] = PostSteps.fetch(postId)).getSpread() == spreads);
        return post[0].getSpreadByUser();
    }

    /** The row's spread count, and whether it is bold (spread by you). */
    static String spreads(View row) {
        TextView count = (TextView) row.findViewById(R.id.postitem_promotebutton);
        // A null typeface counts as not bold; a spread row reads as "1 bold".
        boolean bold = count.getTypeface() != null && (count.getTypeface().getStyle() & Typeface.BOLD) != 0;
        return count.getText() + (bold ? " bold" : "");
    }

    /** The server's rows of that class for the post and the user. */
    static int rows(String className, String postId, String userId) throws Exception {
        // A null postId drops the post filter, so the count covers every row of the class for the
        // user, as the ban check needs.
        JSONObject where = new JSONObject().put("user", new JSONObject().put("__type", "Pointer").put("className", "_User").put("objectId", userId));
        if (postId != null) {
            where.put("post", new JSONObject().put("__type", "Pointer").put("className", "Posts").put("objectId", postId));
        }
        return TestSupport.serverFind("classes/" + className, where.toString()).length();
    }

    /** Apps on the device that share text. */
    static void installApps(String... packages) throws Exception {
        for (String name : packages) {
            // Each app gets one activity named after its package; the filter matches the
            // plain-text SEND intent a share sheet asks for.
            ComponentName app = new ComponentName(name, name + ".ShareActivity");
            IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
            send.addCategory(Intent.CATEGORY_DEFAULT);
            send.addDataType("text/plain");
            // addActivityIfNotPresent means a repeated call does not add a second copy.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, send);
        }
    }

    /** Taps the invite card at the end of the feed, then the app of that name on the sheet of apps; gives what the app was sent. */
    static Intent invite(MainActivity main, String app) throws Exception {
        ListView feed = (ListView) PostSteps.shown(main.getWindow().getDecorView(), R.id.omnio_list);
        // Scrolling to the last position brings the invite card on screen.
        feed.setSelection(feed.getCount() - 1);
        TestSupport.waitFor("invite card", () -> PostSteps.shown(main.getWindow().getDecorView(), R.id.shareButton) != null);
        PostSteps.shown(main.getWindow().getDecorView(), R.id.shareButton).performClick();
        // The sheet's first AbsListView holds the apps, and each adapter item is a MenuItem.
        AbsListView sheet = (AbsListView) PostSteps.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof AbsListView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < sheet.getAdapter().getCount(); i++) {
            names.add(((MenuItem) sheet.getAdapter().getItem(i)).getTitle().toString());
        }
        // Expects each app to be titled by the activity name given in installApps; an index of -1
        // would fail on getView.
        int at = names.indexOf(app + ".ShareActivity");
        // Clicks through the list with its view, position and id, as a real tap does.
        sheet.performItemClick(sheet.getAdapter().getView(at, null, sheet), at, sheet.getAdapter().getItemId(at));
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void aPostIsSpreadAndUnspreadFromItsCardAndALongPressShowsWho() throws Exception {
        TestSupport.signUp("author");
        Location here = TestSupport.randomLocation();
        String text = "spread me " + UUID.randomUUID();
        String postId = PostSteps.post(here, text);
        TestSupport.signUp("spreader");
        View card = PostSteps.waitForCard(PostSteps.mainAt(here), text);

        card.findViewById(R.id.postitem_promotebutton).performClick();
        // The card shows the new count in bold before the server confirms it.
        assertEquals("1 bold", spreads(card));
        assertTrue(spreadOnServer(postId, 1));
        card.findViewById(R.id.postitem_promotebutton).performLongClick();
        MaterialDialog who = (MaterialDialog) ShadowDialog.getLatestDialog();
        // More than one adapter entry is awaited, and entry 0 must be the spreader.
        TestSupport.waitFor("spreaders", () -> who.getListView().getAdapter().getCount() > 1);
        View user = who.getListView().getAdapter().getView(0, null, who.getListView());
        assertEquals("spreader", ((TextView) user.findViewById(R.id.user_name)).getText().toString());

        card.findViewById(R.id.postitem_promotebutton).performClick();
        assertEquals("0", spreads(card));
        assertFalse(spreadOnServer(postId, 0));
    }

    @Test
    public void aReplyIsSpreadAndUnspreadFromItsRow() throws Exception {
        TestSupport.signUp("author");
        Location here = TestSupport.randomLocation();
        String text = "spread a reply " + UUID.randomUUID();
        String postId = PostSteps.post(here, text);
        String reply = "good reply " + UUID.randomUUID();
        PostSteps.reply(postId, reply);
        TestSupport.signUp("fan");
        View row = PostSteps.waitForCard(PostSteps.openPost(PostSteps.mainAt(here), text), reply);

        row.findViewById(R.id.postitem_promotebox).performClick();
        assertEquals("1 bold", spreads(row));
        assertTrue(spreadOnServer(PostSteps.idOf(reply), 1));
        // Spreading a reply leaves the parent post's count at 0.
        assertEquals(0, PostSteps.fetch(postId).getSpread());
        row.findViewById(R.id.postitem_promotebox).performClick();
        // A reply row with no spreads shows a single space where a card shows "0".
        assertEquals(" ", spreads(row));
        assertFalse(spreadOnServer(PostSteps.idOf(reply), 0));
    }

    @Test
    public void someoneElsesPostOffersNoEditAndIsReportedAsSpam() throws Exception {
        TestSupport.signUp("author");
        Location here = TestSupport.randomLocation();
        String text = "buy now " + UUID.randomUUID();
        String postId = PostSteps.post(here, text);
        ParseUser reporter = TestSupport.signUp("reporter");
        MainActivity main = PostSteps.mainAt(here);
        // Someone else's post has no edit entry in its menu.
        assertFalse(PostSteps.openMenu(PostSteps.waitForCard(main, text)).contains(main.getString(R.string.post_edit))); // not yours
        PostSteps.menu(PostSteps.waitForCard(main, text), main.getString(R.string.post_report_spam));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        TestSupport.waitFor("reported", () -> main.getString(R.string.toast_reportpost).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, rows("Report", postId, reporter.getObjectId()));
    }

    @Test
    public void thePostScreenSubscribesAndUnsubscribes() throws Exception {
        TestSupport.signUp("author");
        Location here = TestSupport.randomLocation();
        String text = "follow this " + UUID.randomUUID();
        String postId = PostSteps.post(here, text);
        ParseUser follower = TestSupport.signUp("follower");
        MainActivity main = PostSteps.mainAt(here);
        // The post screen's header card is the view whose menu is used.
        View header = PostSteps.openPost(main, text).fragment.holder.getRootView();

        PostSteps.menu(header, main.getString(R.string.post_subscribe));
        assertEquals("Subscribed to updates", ShadowToast.getTextOfLatestToast());
        TestSupport.waitFor("subscribed", () -> rows("Subscription", postId, follower.getObjectId()) == 1);
        assertTrue(PostSteps.fetch(postId).getSubscribedByUser());
        List<String> menu = PostSteps.openMenu(header);
        // After subscribing, the menu offers unsubscribe in place of subscribe.
        assertFalse(menu.contains(main.getString(R.string.post_subscribe)));
        PostSteps.menu(header, main.getString(R.string.post_unsubscribe));
        assertEquals("Unsubscribed from updates", ShadowToast.getTextOfLatestToast());
        TestSupport.waitFor("unsubscribed", () -> rows("Subscription", postId, follower.getObjectId()) == 0);
    }

    @Test
    public void aSpacesCreatorBansAMemberFromPostingThere() throws Exception {
        ParseUser creator = TestSupport.signUp("creator");
        Location here = TestSupport.randomLocation();
        OmnioHub hub = TestSupport.createSpace("Ban Space", here);
        ParseUser member = TestSupport.signUp("member");
        String text = "spammy " + UUID.randomUUID();
        // The member posts into the space so that the creator can ban them from that post.
        TestSupport.<Void>cloud("addPost", cb -> CloudCalls.addPost(text, here, hub, null, false, null, cb));

        ParseUser.logIn(creator.getUsername(), "secret123");
        // The space intent is built with a main screen started at the same place.
        HubActivity space = TestSupport.launch(HubActivity.class, HubActivity.getStartActivityIntent(PostSteps.mainAt(here), hub));
        PostSteps.menu(PostSteps.waitForCard(space, text), space.getString(R.string.post_ban_user));
        TestSupport.waitFor("banned", () -> rows("HubBan", null, member.getObjectId()) == 1);
    }

    @Test
    public void aPostIsSharedAndFriendsAreInvitedWithTheReferralLink() throws Exception {
        installApps("com.twitter.android", "com.google.android.gm");
        ParseUser me = TestSupport.signUp("sharer");
        Location here = TestSupport.randomLocation();
        String text = "look at this " + UUID.randomUUID();
        String postId = PostSteps.post(here, text);
        MainActivity main = PostSteps.mainAt(here);

        PostSteps.waitForCard(main, text).findViewById(R.id.postitem_sharebutton).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text holds the author, the post text, the app name and a link ending in the
        // post id.
        assertEquals("sharer posted: " + text + " - HereNow - https://www.placeboard.example/p/" + postId, send.getStringExtra(Intent.EXTRA_TEXT));

        // Each invite scrolls, opens the sheet and picks one app; the two apps get links that
        // differ by one letter, and the second app also gets a subject line.
        Intent twitter = invite(main, "com.twitter.android");
        assertEquals("com.twitter.android", twitter.getComponent().getPackageName());
        assertEquals(INVITE + "http://invite.example/refer-t/" + me.getObjectId(), twitter.getStringExtra(Intent.EXTRA_TEXT));
        Intent gmail = invite(main, "com.google.android.gm");
        assertEquals("HereNow Android App", gmail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(INVITE + "http://invite.example/refer-e/" + me.getObjectId(), gmail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
