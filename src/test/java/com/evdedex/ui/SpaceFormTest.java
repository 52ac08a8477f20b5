/*
 * Robolectric tests drive the space form (CreateHubActivity) against the server through
 * TestSupport: making a space from MainActivity's Spaces tab, editing it from HubDetailsActivity,
 * refusing edits by anyone else, preselecting the radius and requiring a name. Each test signs up
 * a user, builds data through the UI or straight through CloudCalls, and uses TestSupport.waitFor
 * to wait for asynchronous server calls before reading the saved space back with
 * HubScreenTest.details. Each new screen comes from TestSupport.launchNext, given the screen that
 * started it. Results go back by hand, with receiveResult or by restarting the details screen's
 * controller. editForm builds a ParseHub locally, holding only a name and a radius, so radius
 * preselection can be checked for any value.
 */
package com.evdedex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evdedex.TestSupport;
import com.evdedex.create.CreateHubActivity;
import com.evdedex.create.CreatePostActivity;
import com.evdedex.data.OmnioHub;
import com.evdedex.data.OmnioHubDetails;
import com.evdedex.network.CloudCalls;
import com.evdedex.network.ParseHub;
import com.evdedex.utility.OmnioLocationCache;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;

import in.agora.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Jobs 3 and 4: making a space from the Spaces tab, editing it from its details; the form's rules. */
@RunWith(RobolectricTestRunner.class)
public class SpaceFormTest {

    @Test
    public void theSpacesTabMakesASpaceWithAPictureThatThenOpens() throws Exception {
        Location here = TestSupport.randomLocation();
        TestSupport.setDeviceLocation(here.getLatitude(), here.getLongitude());
        TestSupport.signUp("maker");
        MainActivity main = TestSupport.launch(MainActivity.class, null);
        TestSupport.waitFor("the location fix", () -> OmnioLocationCache.getApplicableLocation(main) != null);
        // On the default tab the post button opens CreatePostActivity. Reading that intent with
        // getNextStartedActivity also takes it off Robolectric's queue, so launchNext below finds
        // the space form and not the post screen.
        main.postButton.performClick();
        assertEquals(CreatePostActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(MainActivity.SectionsPagerAdapter.HUB_TAB_NUM);
        main.postButton.performClick();

        CreateHubActivity screen = (CreateHubActivity) TestSupport.launchNext(main);
        ((EditText) screen.findViewById(R.id.createhub_title)).setText("Sunset runners");
        // With the 14-character title typed, the counter beside it must read 16.
        assertEquals("16", ((TextView) screen.findViewById(R.id.countView)).getText().toString());
        ((EditText) screen.findViewById(R.id.createhub_descriptiontext)).setText("Evening 5k");
        // The advanced section is opened before the 5000 m radius is picked; that radius is
        // checked later through getSuggestedRadius.
        screen.findViewById(R.id.createhub_advancedtoggle).performClick();
        screen.findViewById(R.id.radio_5000).performClick();
        // Tapping the picture holder shows a MaterialDialog. Its positive action leads to the
        // picture choice that pickPicture answers with a 128 by 128 image.
        screen.findViewById(R.id.pictureholder).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        TestSupport.pickPicture(screen, 128, 128);
        ImageView picture = (ImageView) screen.findViewById(R.id.pictureholder);
        // The holder counts as done only once its drawable's bitmap is 128 wide, meaning the
        // picked image has replaced whatever it showed before. The cast assumes the holder holds a
        // BitmapDrawable.
        TestSupport.waitFor("the picture", () -> ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 128);
        HubScreenTest.press(screen, R.id.createhub_button);
        // The form finishes only after the addHub call has returned.
        TestSupport.waitFor("addHub", screen::isFinishing);

        // back on the main screen, the Spaces tab lists it
        shadowOf(main).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        TestSupport.waitFor("the Spaces tab", () -> TeleportTest.spacesShow(main, "Sunset runners"));
        // The space's own screen is started by the form, not by the main screen, so launchNext is
        // given the form.
        HubActivity space = (HubActivity) TestSupport.launchNext(screen);
        // The action bar's custom view is a TextView that shows the space's name.
        assertEquals("Sunset runners", ((TextView) space.getSupportActionBar().getCustomView()).getText().toString());
        OmnioHubDetails saved = HubScreenTest.details(space.hub);
        assertEquals("Evening 5k", saved.getDescription());
        assertEquals(5000, saved.getSuggestedRadius());
        // Only the presence of a photo URL is checked, since the uploaded file's address is set by
        // the server.
        assertNotNull(saved.getPhotoURL());
        // a second later, the invitation to share the new space
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent invite = shadowOf(space).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, invite.getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT, and that inner intent's text
        // must equal the hub's share text.
        assertEquals(space.hub.getShareText(), ((Intent) invite.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theCreatorEditsTheSpaceFromItsDetails() throws Exception {
        Location here = TestSupport.randomLocation();
        TestSupport.setDeviceLocation(here.getLatitude(), here.getLongitude());
        TestSupport.signUp("maker");
        Bitmap picture = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
        // The picture is uploaded first, so the space starts with a 100 by 60 photo, a 1000 m
        // radius and a description that the edit below must keep.
        ParseFile photo = TestSupport.cloud("upload", cb -> CloudCalls.uploadImageToParse(picture, cb));
        OmnioHub hub = TestSupport.cloud("addHub", cb -> CloudCalls.createSpace("Old name", "Kept words", 1000, here, photo, cb));
        HubActivity space = TestSupport.launch(HubActivity.class, HubActivity.getStartActivityIntent(RuntimeEnvironment.getApplication(), hub));
        // Tapping the name in the action bar starts HubDetailsActivity.
        space.getSupportActionBar().getCustomView().performClick();
        // The details screen is kept as an ActivityController, so the test can pause, stop and
        // later restart it, as Android does when the edit form covers it and then closes.
        ActivityController<HubDetailsActivity> details = Robolectric.buildActivity(HubDetailsActivity.class, shadowOf(space).getNextStartedActivity()).setup();

        // The edit item becomes visible only after the details have loaded, so it is waited for
        // before being pressed.
        TestSupport.waitFor("the edit menu", () -> HubScreenTest.menuItem(details.get(), R.id.menu_edit).isVisible());
        HubScreenTest.press(details.get(), R.id.menu_edit);
        details.pause().stop();
        CreateHubActivity edit = (CreateHubActivity) TestSupport.launchNext(details.get());
        EditText name = (EditText) edit.findViewById(R.id.createhub_title);
        assertEquals("Old name", name.getText().toString());
        assertEquals("Kept words", ((EditText) edit.findViewById(R.id.createhub_descriptiontext)).getText().toString());
        // A stored radius of 1000 must preselect the matching button.
        assertTrue(((RadioButton) edit.findViewById(R.id.radio_1000)).isChecked());
        name.setText("New name");
        // Only the name changes. The edit button is a different view from the create button of the
        // first test.
        HubScreenTest.press(edit, R.id.edithub_button);
        TestSupport.waitFor("editSpace", edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        // Restarting the details screen triggers a fresh getHubDetails, which shows the new name
        // once the server answers.
        details.restart().start().resume();
        TextView shown = (TextView) details.get().findViewById(R.id.hubprofile_name);
        TestSupport.waitFor("getHubDetails", () -> "New name".equals(shown.getText().toString()));
        OmnioHubDetails saved = HubScreenTest.details(hub);
        assertEquals("Kept words", saved.getDescription());
        assertEquals(1000, saved.getSuggestedRadius());
        // An edit that only changes the name must keep the very same photo URL.
        assertEquals(photo.getUrl(), saved.getPhotoURL());
        ImageView shownPicture = (ImageView) details.get().findViewById(R.id.hubprofile_profileimage);
        // The profile image must show the kept 100-pixel-wide picture.
        TestSupport.waitForPicture("the picture", shownPicture, 100);

        // a second edit deletes the picture, and the details show none
        HubScreenTest.press(details.get(), R.id.menu_edit);
        details.pause().stop();
        CreateHubActivity second = (CreateHubActivity) TestSupport.launchNext(details.get());
        second.findViewById(R.id.pictureholder).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEUTRAL).performClick();
        HubScreenTest.press(second, R.id.edithub_button);
        TestSupport.waitFor("editSpace", second::isFinishing);
        details.restart().start().resume();
        // Once the photo is gone, the image view falls back to the ic_action_group resource.
        TestSupport.waitFor("no picture", () -> shadowOf(shownPicture.getDrawable()).getCreatedFromResId() == R.drawable.ic_action_group);
        assertEquals(null, HubScreenTest.details(hub).getPhotoURL());
    }

    @Test
    public void onlyTheCreatorMayEditTheSpace() throws Exception {
        TestSupport.signUp("maker");
        OmnioHub hub = TestSupport.createSpace("Not yours", TestSupport.randomLocation());
        // Signing up a second user makes the visitor the current user, so everything below runs as
        // someone who did not create the space.
        TestSupport.signUp("visitor");
        HubDetailsActivity details = TestSupport.launch(HubDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HubDetailsActivity.class).putExtra(HubDetailsActivity.HUB_DATA, hub));
        TextView about = (TextView) details.findViewById(R.id.hub_description);
        // The menu is checked only after the description has loaded, so its visibility reflects
        // the loaded space and not a screen still waiting.
        TestSupport.waitFor("getHubDetails", () -> "about Not yours".equals(about.getText().toString()));
        assertFalse(HubScreenTest.menuItem(details, R.id.menu_edit).isVisible());

        // TestSupport.cloud surfaces a failed call as an AssertionError whose cause is the
        // ParseException. The server must refuse with OPERATION_FORBIDDEN.
        AssertionError refused = assertThrows(AssertionError.class, () -> TestSupport.<OmnioHub>cloud("editSpace",
                cb -> CloudCalls.editSpace(hub, "Taken", "", 200, false, null, cb)));
        assertEquals(ParseException.OPERATION_FORBIDDEN, ((ParseException) refused.getCause()).getCode());
        // The refused call must leave the stored name unchanged.
        assertEquals("Not yours", HubScreenTest.details(hub).getName());
    }

    /** The space form opened to edit a space of that radius. */
    static CreateHubActivity editForm(int radius) throws Exception {
        // This ParseHub is never saved. Only the name and the suggestRadius field are set, which
        // is all the form needs to preselect a radius.
        ParseHub space = ParseObject.create(ParseHub.class);
        space.put("name", "Radius " + radius);
        space.put("suggestRadius", radius);
        Activity from = Robolectric.setupActivity(Activity.class);
        CreateHubActivity.startEditHubActivity(from, new OmnioHub(space), null, 1);
        return (CreateHubActivity) TestSupport.launchNext(from);
    }

    @Test
    public void editingPreselectsTheRadiusOfTheSpace() throws Exception {
        TestSupport.signUp("maker");
        // Each pair holds a stored radius and the one button expected to be checked. The value 300
        // is not one of the choices, and the form must fall back to radio_1000 for it.
        int[][] expected = {{200, R.id.radio_200}, {1000, R.id.radio_1000}, {5000, R.id.radio_5000}, {300, R.id.radio_1000}};
        for (int[] radius : expected) {
            CreateHubActivity form = editForm(radius[0]);
            for (int button : new int[]{R.id.radio_200, R.id.radio_1000, R.id.radio_5000}) {
                // Each of the three buttons must be checked exactly when it is the expected one.
                // The radius leads the failure message, for example "300 m".
                assertEquals(radius[0] + " m", button == radius[1], ((RadioButton) form.findViewById(button)).isChecked());
            }
        }
    }

    @Test
    public void aSpaceNeedsAName() throws Exception {
        TestSupport.signUp("maker");
        Activity from = Robolectric.setupActivity(Activity.class);
        CreateHubActivity.startActivity(from, TestSupport.randomLocation(), 1);
        CreateHubActivity form = (CreateHubActivity) TestSupport.launchNext(from);
        ((EditText) form.findViewById(R.id.createhub_title)).setText("   ");
        HubScreenTest.press(form, R.id.createhub_button);
        // This gives the press half a second to raise the toast.
        TestSupport.settle(500);
        assertEquals(form.getString(R.string.createhub_message), ShadowToast.getTextOfLatestToast());
        // A rejected form stays open so that the name can be entered.
        assertFalse(form.isFinishing());
    }
}
