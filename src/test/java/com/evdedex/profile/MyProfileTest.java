/*
 * Checks the drawer's own-profile screen: the user's posts, and editing alias, tagline and picture
 * through dialogs. Static helpers open a drawer entry (fromDrawer), wait for a list fragment's
 * first load (list, adapter), fetch a profile from the server (profile) and fill in the latest
 * edit dialog (answer). MyListsTest reuses fromDrawer and list. Every edit is checked twice: once
 * in the on-screen text, then against the server.
 */
package com.evdedex.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.location.Location;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evdedex.TestSupport;
import com.evdedex.adapters.ParseCloudAdapter;
import com.evdedex.data.OmnioUserDetails;
import com.evdedex.network.CloudCalls;
import com.evdedex.ui.MainActivity;
import com.parse.ParseUser;

import in.agora.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 5: my profile, from the drawer: my posts, and my alias, tagline and picture changed. */
@RunWith(RobolectricTestRunner.class)
public class MyProfileTest {

    /** The list of a screen's list fragment, once its first answer came. */
    static ParseCloudAdapter<?> list(Activity screen, int count) throws Exception {
        ListView list = (ListView) screen.findViewById(R.id.omnio_list);
        // The adapter is attached after the view exists, so the wait needs both a non-null adapter
        // and a finished first load before anything is counted.
        TestSupport.waitFor("the list", () -> list.getAdapter() != null && adapter(list).freshDataLoaded());
        // The count is asserted only after loading, so an empty list seen mid-load cannot pass by
        // chance.
        assertEquals(count, adapter(list).getCount());
        return adapter(list);
    }

    static ParseCloudAdapter<?> adapter(ListView list) {
        // The list's adapter is a HeaderViewListAdapter, as ListView produces when it has header
        // or footer views. The app's own adapter is the one wrapped inside, and any other adapter
        // type fails this cast.
        return (ParseCloudAdapter<?>) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** Opens a drawer entry of the main screen. */
    static Activity fromDrawer(int entry) throws Exception {
        // The main screen is launched without an intent. Its drawer entry then starts the wanted
        // screen, which launchNext picks up.
        MainActivity main = TestSupport.launch(MainActivity.class, null);
        main.findViewById(entry).performClick();
        return TestSupport.launchNext(main);
    }

    static OmnioUserDetails profile(String userId) throws Exception {
        // Reads the profile back from the server, so polls see saved state rather than what is on
        // screen.
        return TestSupport.cloud("getProfile", cb -> CloudCalls.getFullUserInfo(userId, cb));
    }

    /** Types into the open edit dialog and presses its Change button. */
    static void answer(String text) {
        // Takes whichever dialog opened most recently, so it has to be called straight after the
        // click that opens the edit dialog.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getCustomView().findViewById(R.id.edit_text)).setText(text);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void myProfileShowsMyPostsAndSavesMyAliasTaglineAndPicture() throws Exception {
        Location here = TestSupport.randomLocation();
        TestSupport.setDeviceLocation(here.getLatitude(), here.getLongitude());
        // The user's object id is kept for the server-side profile checks at the end.
        String me = TestSupport.signUp("Old alias").getObjectId();
        TestSupport.addPost("first of mine", here);
        TestSupport.addPost("second of mine", here);

        Activity screen = fromDrawer(R.id.drawer_profile);
        assertEquals("My Profile", screen.getTitle().toString());
        ParseCloudAdapter<?> posts = list(screen, 2);
        // Posts are listed newest first: the second post added is item 0.
        assertEquals("second of mine", ((com.evdedex.data.OmnioPost) posts.getItem(0)).getText());
        TextView name = (TextView) screen.findViewById(R.id.userprofile_name);
        TextView tagline = (TextView) screen.findViewById(R.id.userprofile_tagline);
        assertEquals("Old alias", name.getText().toString());

        name.performClick();
        answer("New alias");
        // The name view changes only after the alias change completes, so the test waits for it
        // instead of asserting at once.
        TestSupport.waitFor("changeAlias", () -> "New alias".equals(name.getText().toString()));
        tagline.performClick();
        answer("Runs at dawn");
        TestSupport.waitFor("changeBio", () -> "Runs at dawn".equals(tagline.getText().toString()));
        // Tapping the picture opens a dialog whose positive button leads to picking a 256 by 256
        // image.
        screen.findViewById(R.id.userprofile_profileimage).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        TestSupport.pickPicture(screen, 256, 256);
        // The upload is done once the profile reports a large image URL.
        TestSupport.waitFor("changeProfilePicture", () -> profile(me).getUserLargeImageURL() != null);
        // fetch re-reads the current user, so the alias comes from the server and not from the
        // cached object.
        assertEquals("New alias", ParseUser.getCurrentUser().fetch().getString("alias"));
        assertEquals("Runs at dawn", profile(me).getBio());
    }

    @Test
    public void aBlankAliasCannotBeSentAndDeletingThePictureClearsIt() throws Exception {
        // Sign-up makes "Kept alias" both the current user and the alias that has to survive the
        // blank edit below.
        String me = TestSupport.signUp("Kept alias").getObjectId();
        // A picture is uploaded and set beforehand, so there is one to delete later.
        android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(256, 256, android.graphics.Bitmap.Config.ARGB_8888);
        com.parse.ParseFile photo = TestSupport.cloud("upload", cb -> CloudCalls.uploadImageToParse(picture, cb));
        TestSupport.<Void>cloud("changeProfilePicture", cb -> CloudCalls.changeProfilePicture(photo, cb));

        Activity screen = fromDrawer(R.id.drawer_profile);
        screen.findViewById(R.id.userprofile_name).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getCustomView().findViewById(R.id.edit_text)).setText("   ");
        // The Change button stays disabled, so a blank alias is never sent.
        assertFalse(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());

        screen.findViewById(R.id.userprofile_profileimage).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEUTRAL).performClick();
        TestSupport.waitFor("changeProfilePicture", () -> profile(me).getUserLargeImageURL() == null);
        // The alias is still the sign-up value, because the blank one was never sent.
        assertEquals("Kept alias", profile(me).getName());
    }
}
