/*
 * Checks a space's details screen: name, description, picture and member list, plus banning a
 * member, which only the creator can do. Helpers wait for the member rows (members), find a
 * member's row (row), tap it and pick a menu entry (choose), follow a space (follow) and read a
 * follower's posting right straight from the server (allowed). Tests switch users with
 * ParseUser.become and saved session tokens, so the same screen can be checked as creator, as
 * member and as a banned member.
 */
package com.evdedex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.evdedex.TestSupport;
import com.evdedex.adapters.HubUserListAdapter;
import com.evdedex.data.HubUser;
import com.evdedex.data.OmnioHub;
import com.evdedex.network.CloudCalls;
import com.evdedex.network.CloudCodeParams;
import com.evdedex.profile.UserProfileActivity;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;

import in.agora.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;


/** Job 2: a space's details and members; the creator's ban and unban. (A tall screen shows every row.) */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class HubDetailsTest {

    static void members(HubDetailsActivity screen, int count) throws Exception {
        ListView list = (ListView) screen.findViewById(R.id.hubprofile_memberslist);
        // The list holds two rows beyond the members, so two members mean four. Waiting on the
        // laid-out child count as well ensures row() can see every row.
        TestSupport.waitFor("usersWhoSavedThisParticularSpace", () -> list.getAdapter().getCount() == count + 2 && list.getChildCount() == count + 2);
    }

    /** The row of the member list showing that user. */
    static View row(HubDetailsActivity screen, String alias) {
        ListView list = (ListView) screen.findViewById(R.id.hubprofile_memberslist);
        // Only laid-out children are scanned. Rows with no user name view, such as the two extra
        // rows, are skipped by the null check.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.user_name);
            if (name != null && alias.equals(name.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        // A missing row fails the test at once instead of returning null.
        throw new AssertionError("no row for " + alias);
    }

    /** Taps a member's row and chooses the entry of the menu that opens. */
    static void choose(HubDetailsActivity screen, String alias, int title) {
        row(screen, alias).performClick();
        // Tapping a member opens a list dialog whose items are MenuItems. The entry is matched by
        // its title string, so it is found wherever it sits in the menu.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (screen.getString(title).equals(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString())) {
                menu.performItemClick(null, i, 0);
                return;
            }
        }
        // An entry that is not offered fails the test.
        throw new AssertionError("no menu entry " + screen.getString(title));
    }

    static void follow(OmnioHub hub) throws Exception {
        // Follows with no location and no callback, then polls the server until the follow shows.
        CloudCalls.favorite(hub.getObjectId(), null);
        TestSupport.waitFor("saveHub", () -> HubScreenTest.details(hub).getFavorite());
    }

    /** Whether usersWhoSavedThisParticularSpace lets that follower post. */
    static boolean allowed(OmnioHub hub, String alias) throws Exception {
        // A separate adapter on a throwaway activity asks the server directly, independent of what
        // the screen shows.
        HubUserListAdapter members = new HubUserListAdapter(Robolectric.setupActivity(Activity.class), "usersWhoSavedThisParticularSpace", "test");
        CloudCodeParams params = new CloudCodeParams();
        params.setHubid(hub.getObjectId());
        members.loadFreshData(params);
        TestSupport.waitFor("usersWhoSavedThisParticularSpace", members::freshDataLoaded);
        for (int i = 0; i < members.getCount(); i++) {
            if (alias.equals(members.getItem(i).getName())) {
                // Returns the first follower whose name matches the alias; a missing follower
                // fails the test.
                return members.getItem(i).isAllowedToPost();
            }
        }
        throw new AssertionError("no follower " + alias);
    }

    @Test
    public void theDetailsShowTheSpaceAndItsCreatorBansAndUnbansAMember() throws Exception {
        Location here = TestSupport.randomLocation();
        // The creator's session token lets the test become the creator again after Ann and Bob
        // sign up.
        String maker = TestSupport.signUp("maker").getSessionToken();
        Bitmap picture = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
        ParseFile photo = TestSupport.cloud("upload", cb -> CloudCalls.uploadImageToParse(picture, cb));
        OmnioHub hub = TestSupport.cloud("addHub", cb -> CloudCalls.createSpace("Night owls", "Late walks", 200, here, photo, cb));
        TestSupport.signUp("Ann");
        // Ann and Bob each follow the space while they are the current user, which gives it two
        // members.
        follow(hub);
        String bob = TestSupport.signUp("Bob").getSessionToken();
        follow(hub);
        ParseUser.become(maker);

        HubActivity space = TestSupport.launch(HubActivity.class, HubActivity.getStartActivityIntent(RuntimeEnvironment.getApplication(), hub));
        space.getSupportActionBar().getCustomView().performClick();
        // peekNextStartedActivity reads the details intent without taking it. launchNext can still
        // start it, and it is reused later to open the screen as Bob.
        Intent details = shadowOf(space).peekNextStartedActivity();
        HubDetailsActivity screen = (HubDetailsActivity) TestSupport.launchNext(space);
        TextView count = (TextView) screen.findViewById(R.id.space_member_list_header);
        // The header shows the member count once the space details have loaded.
        TestSupport.waitFor("getHubDetails", () -> "Members (2)".equals(count.getText().toString()));
        assertEquals("Night owls", ((TextView) screen.findViewById(R.id.hubprofile_name)).getText().toString());
        assertEquals("Late walks", ((TextView) screen.findViewById(R.id.hub_description)).getText().toString());
        NetworkImageView image = (NetworkImageView) screen.findViewById(R.id.hubprofile_profileimage);
        TestSupport.waitForPicture("the picture", image, 100);
        members(screen, 2);

        choose(screen, "Ann", R.string.menu_ban_user);
        // A ban shows the row's not-allowed indicator. The server is then polled until the ban
        // holds there too.
        TestSupport.waitFor("Ann's row", () -> row(screen, "Ann").findViewById(R.id.user_allowed_to_post).isShown());
        TestSupport.waitFor("banMemberFromSpace", () -> !allowed(hub, "Ann"));
        // Banning Ann leaves Bob allowed.
        assertTrue(allowed(hub, "Bob"));
        choose(screen, "Ann", R.string.menu_unban_user);
        // Unbanning hides the indicator again and restores Ann's right on the server.
        TestSupport.waitFor("Ann's row", () -> !row(screen, "Ann").findViewById(R.id.user_allowed_to_post).isShown());
        TestSupport.waitFor("unBanMemberFromSpace", () -> allowed(hub, "Ann"));

        ParseUser.become(bob);
        HubDetailsActivity seenByBob = TestSupport.launch(HubDetailsActivity.class, details);
        members(seenByBob, 2);
        // Seen by a member who is not the creator, a tap on a row opens that user's profile rather
        // than a menu.
        row(seenByBob, "Ann").performClick();
        UserProfileActivity profile = (UserProfileActivity) TestSupport.launchNext(seenByBob);
        assertEquals("Ann", ((TextView) profile.findViewById(R.id.userprofile_name)).getText().toString());
    }

    @Test
    public void onlyTheCreatorBansAndABannedMemberCannotPostThere() throws Exception {
        Location here = TestSupport.randomLocation();
        String maker = TestSupport.signUp("maker").getSessionToken();
        OmnioHub hub = TestSupport.createSpace("Quiet corner", here);
        // HubUser wraps Ann's user object, and her session token is kept so the test can act as
        // her later.
        HubUser ann = new HubUser(TestSupport.signUp("Ann"));
        String annToken = ParseUser.getCurrentUser().getSessionToken();
        follow(hub);
        TestSupport.signUp("Bob");
        // Bob, who is not the creator, tries the ban.
        CloudCalls.banMemberFromPosting(hub, ann);
        // Nothing changes that could be polled for, so the test waits a fixed 1500 ms and then
        // checks that Ann is still allowed.
        TestSupport.settle(1500);
        assertTrue(allowed(hub, "Ann"));

        ParseUser.become(maker);
        CloudCalls.banMemberFromPosting(hub, ann);
        TestSupport.waitFor("banMemberFromSpace", () -> !allowed(hub, "Ann"));
        ParseUser.become(annToken);
        // As Ann, the details report that she may not post.
        assertFalse(HubScreenTest.details(hub).isUserAllowedToPost());
        AssertionError refused = assertThrows(AssertionError.class,
                () -> TestSupport.<Void>cloud("addPost", cb -> CloudCalls.addPost("let me in", here, hub, null, false, null, cb)));
        // TestSupport.cloud reports the failed call as an AssertionError whose cause is the
        // ParseException. Its code shows the post was refused as forbidden.
        assertEquals(ParseException.OPERATION_FORBIDDEN, ((ParseException) refused.getCause()).getCode());
    }

    @Test
    public void aSpaceLeftOrEditedWithoutDescriptionShowsNone() throws Exception {
        TestSupport.signUp("maker");
        // The space is created with an empty description and no photo.
        OmnioHub hub = TestSupport.cloud("addHub", cb -> CloudCalls.createSpace("No words", "", 0, TestSupport.randomLocation(), null, cb));
        HubDetailsActivity screen = TestSupport.launch(HubDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HubDetailsActivity.class).putExtra(HubDetailsActivity.HUB_DATA, hub));
        // Nothing appears to wait for, so a fixed pause lets the screen load before the hidden
        // description box is checked.
        TestSupport.settle(1000);
        assertFalse(screen.findViewById(R.id.hub_description_box).isShown());
        TestSupport.<OmnioHub>cloud("editSpace", cb -> CloudCalls.editSpace(hub, "No words", "Some words", 0, false, null, cb));
        // Setting a description and then clearing it must leave the server reporting none.
        TestSupport.<OmnioHub>cloud("editSpace", cb -> CloudCalls.editSpace(hub, "No words", "", 0, false, null, cb));
        assertFalse(HubScreenTest.details(hub).descriptionPresent());
    }
}
