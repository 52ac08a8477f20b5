/*
 * Drives the post-writing screen end to end against the Parse server the tests share. Text is
 * typed, a photo is picked through PostSteps.pick and a place is chosen in
 * NearbyPlaceSelectorFragment. The post is sent from the menu and followed through its
 * notification until the title reads "Post saved". The post is then looked for in the main
 * screen's feed. Each test signs up a fresh user and uses UUID-suffixed texts, so a notification
 * or feed card is found by its text alone. The edit tests post at a random spot so that their own
 * post is the one near there.
 */
package com.evdedex.create;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evdedex.TestSupport;
import com.evdedex.ui.MainActivity;
import com.evdedex.ui.PostSteps;
import com.parse.ParseUser;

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
import java.util.UUID;

/** Jobs 1 and 2: a post written on CreatePostActivity and saved by CreatePostNotification; your own post edited. */
@RunWith(RobolectricTestRunner.class)
public class PostCreateTest {

    /**
     * Place searches in the tests below expect named places close to these coordinates, and one
     * that is too far from them.
     */
    static final Location BENGALURU = TestSupport.location(12.9716, 77.5946);

    /** The saving notification of the post with that text, or null. */
    static Notification notification(String text) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Scans every active notification and returns the first whose EXTRA_TEXT equals the post
        // text; the unique texts make that match the right post.
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (text.equals(n.extras.getString(Notification.EXTRA_TEXT))) {
                return n;
            }
        }
        return null;
    }

    static String title(String text) {
        Notification n = notification(text);
        // Returns null rather than throwing when no notification has that text, so waitFor
        // conditions like "Post saved".equals(title(text)) just stay false until it appears.
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
    }

    /** Sends the post on the screen and waits for its saved notification (an earlier one is gone a second later). */
    static void send(CreatePostActivity screen, String text) throws Exception {
        // An edit may resend the same text as the last save, whose "Post saved" notification would
        // otherwise satisfy the wait at once; a second of looper time lets that earlier
        // notification be removed first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(screen).clickMenuItem(R.id.createpost_send);
        TestSupport.waitFor("saved", () -> "Post saved".equals(title(text)));
    }

    static CreatePostActivity newPost(MainActivity main) throws Exception {
        // The post button must be found shown before it is clicked; its click records a start of
        // CreatePostActivity, which launchNext builds with that intent.
        PostSteps.shown(main.getWindow().getDecorView(), R.id.postButton).performClick();
        return (CreatePostActivity) TestSupport.launchNext(main);
    }

    static CreatePostActivity edit(MainActivity main, String text) throws Exception {
        // waitForCard waits until the post's card is in the feed, then its menu's edit entry
        // starts the screen prefilled with that post.
        PostSteps.menu(PostSteps.waitForCard(main, text), main.getString(R.string.post_edit));
        return (CreatePostActivity) TestSupport.launchNext(main);
    }

    static NearbyPlaceSelectorFragment placeSelector(CreatePostActivity screen) throws Exception {
        screen.findViewById(R.id.createpost_place_tag).performClick();
        // Idling runs the fragment transaction that the tag click posts, so the selector can be
        // found under the tag "placeSelector".
        shadowOf(Looper.getMainLooper()).idle();
        NearbyPlaceSelectorFragment selector = (NearbyPlaceSelectorFragment) screen.getSupportFragmentManager().findFragmentByTag("placeSelector");
        // gAdapter fills with places near the device location; waiting for one means the selector
        // has loaded before a search replaces its list.
        TestSupport.waitFor("nearby places", () -> selector.gAdapter.getCount() > 0);
        return selector;
    }

    /** Searches places by name and taps the first one found. */
    static void searchAndTap(NearbyPlaceSelectorFragment selector, String name) throws Exception {
        TextView search = (TextView) selector.getView().findViewById(R.id.autocomplete);
        search.setText(name);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The nearby list is already non-empty, so the wait also requires the first result's name
        // to contain the query, proving the search results have replaced it.
        TestSupport.waitFor("search", () -> selector.gAdapter.getCount() > 0 && selector.gAdapter.getItem(0).getName().contains(name));
        // A short settle lets the list lay out rows for the new results, so child 0 exists to be
        // clicked.
        TestSupport.settle(50);
        ((ListView) selector.getView().findViewById(R.id.places_list)).getChildAt(0).performClick();
    }

    /** A post with a photo by the signed-in user at a spot of its own; the main screen there. */
    static MainActivity postWithPhoto(String text) throws Exception {
        // A random spot keeps this post away from other tests' posts, so it is near the top of the
        // feed there.
        Location here = TestSupport.randomLocation();
        PostSteps.post(here, text, true);
        return PostSteps.mainAt(here);
    }

    static String photoInFeed(MainActivity main, String text) throws Exception {
        // The photo's URL serves as its identity: equal URLs before and after an edit mean the
        // photo was kept, different ones mean it was replaced.
        return PostSteps.feedPost(PostSteps.refreshFeed(main), text).getPhotoFile().getURL();
    }

    @Test
    public void aPostWithPhotoAndPlaceIsSavedAndComesBackInTheFeed() throws Exception {
        TestSupport.signUp("writer");
        MainActivity main = PostSteps.mainAt(BENGALURU);
        CreatePostActivity screen = newPost(main);
        String text = "coffee time " + UUID.randomUUID();
        ((EditText) screen.findViewById(R.id.createpost_text)).setText(text);
        PostSteps.pick(screen, screen.findViewById(R.id.createpost_add_photo), false);
        // photoPath is set only once the picked picture is ready, so waiting on it avoids sending
        // a post whose photo is still being prepared.
        TestSupport.waitFor("photo", () -> screen.photoPath != null);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.createpost_image_box).getVisibility());
        searchAndTap(placeSelector(screen), "Cubbon");
        assertEquals("Cubbon Lane Coffee House", ((TextView) screen.findViewById(R.id.createpost_place_tag)).getText().toString());

        shadowOf(screen).clickMenuItem(R.id.createpost_send);
        // Sending finishes the screen at once; the save itself goes on behind it and is followed
        // through the notification.
        assertTrue(screen.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Saving post..", title(text));
        // After one idle the notification already reads "Saving post.." with a progress value
        // above zero.
        assertTrue(notification(text).extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        // back on the main screen, the Posts tab reloads (the save goes on in the background)
        shadowOf(main).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        SwipeRefreshLayout posts = (SwipeRefreshLayout) PostSteps.postsTab(main).getView().findViewById(R.id.omnio_fragment_layout);
        assertTrue(posts.isRefreshing());
        TestSupport.waitFor("saved", () -> "Post saved".equals(title(text)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One second after "Post saved" the notification is gone, which is what send relies on.
        assertNull(notification(text));

        // The reload may have run before the save finished, so the test waits for it to end and
        // refreshes again to fetch the saved post.
        TestSupport.waitFor("the reload", () -> !posts.isRefreshing());
        PostSteps.refreshFeed(main);
        View card = PostSteps.waitForCard(main, text); // the newest post near there
        assertEquals(View.VISIBLE, card.findViewById(R.id.postitem_image).getVisibility());
        // The tagged place appears in the card's location text, and its location box is enabled.
        assertTrue(((TextView) card.findViewById(R.id.postitem_locationtext)).getText().toString().contains("Cubbon Lane Coffee House"));
        assertTrue(card.findViewById(R.id.postitem_locationbox).isEnabled());
    }

    @Test
    public void aFailedSaveOffersRetryOnTheSameNotification() throws Exception {
        ParseUser user = TestSupport.signUp("writer");
        MainActivity main = PostSteps.mainAt(TestSupport.randomLocation());
        CreatePostActivity screen = newPost(main);
        String text = "retry me " + UUID.randomUUID();
        ((EditText) screen.findViewById(R.id.createpost_text)).setText(text);
        // With no current user, the save that follows fails, giving the failure notification.
        ParseUser.logOut(); // the session is gone when the post is saved
        shadowOf(screen).clickMenuItem(R.id.createpost_send);
        TestSupport.waitFor("failed", () -> "Failed to save post".equals(title(text)));
        Notification failed = notification(text);
        // The failure notification's first action is the Retry button.
        assertEquals("Retry", failed.actions[0].title.toString());

        ParseUser.logIn(user.getUsername(), "secret123");
        // The Retry action's PendingIntent is fired after signing back in, as a tap on the button
        // would.
        failed.actions[0].actionIntent.send();
        TestSupport.waitFor("saved on retry", () -> "Post saved".equals(title(text)));
        // Exactly one notification shows that the retry reused the failed post's notification
        // instead of adding a second one.
        assertEquals(1, shadowOf((NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        assertNotNull(PostSteps.feedPost(PostSteps.refreshFeed(main), text));
    }

    @Test
    public void thePlaceTagRefusesFarPlacesAndTakesSuggestionsAndAnEmptyPostIsRefused() throws Exception {
        TestSupport.signUp("tagger");
        CreatePostActivity screen = newPost(PostSteps.mainAt(BENGALURU));
        TextView tag = (TextView) screen.findViewById(R.id.createpost_place_tag);
        NearbyPlaceSelectorFragment selector = placeSelector(screen);
        searchAndTap(selector, "Koramangala");
        // Koramangala is found by the search but is too far from BENGALURU, so tapping it only
        // shows a toast.
        assertEquals(screen.getString(R.string.selected_place_too_far), ShadowToast.getTextOfLatestToast());
        // The tag keeps its default label, meaning the far place was not taken.
        assertEquals(screen.getString(R.string.createpost_tag_location), tag.getText().toString());

        AutoCompleteTextView search = (AutoCompleteTextView) selector.getView().findViewById(R.id.autocomplete);
        search.setText("Queens Road");
        // Typing fills adapter, the suggestion list, which is separate from gAdapter's nearby and
        // search results.
        TestSupport.waitFor("suggestions", () -> selector.adapter.getCount() > 0);
        // The item-click listener is called directly for position 0; it fetches the suggestion's
        // details before the tag can change, hence the wait below.
        search.getOnItemClickListener().onItemClick(null, null, 0, 0); // the first suggestion, then its details
        TestSupport.waitFor("place details", () -> "Queens Road Library".equals(tag.getText().toString()));
        // Choosing a place also hides the selector's container.
        assertEquals(View.GONE, screen.findViewById(R.id.createpost_place_selector_container).getVisibility());

        shadowOf(screen).clickMenuItem(R.id.createpost_send); // neither text nor photo
        assertEquals(screen.getString(R.string.createpost_empty), ShadowToast.getTextOfLatestToast());
        // The empty post is refused with a toast, and the screen stays open.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void leavingBeforeAPlacesDetailsComeTakesTheirDialogAway() throws Exception {
        TestSupport.signUp("tagger");
        MainActivity main = PostSteps.mainAt(BENGALURU);
        PostSteps.shown(main.getWindow().getDecorView(), R.id.postButton).performClick();
        // Built with an ActivityController instead of TestSupport.launch so the test can pause and
        // stop it later.
        ActivityController<CreatePostActivity> screen = Robolectric.buildActivity(CreatePostActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        NearbyPlaceSelectorFragment selector = placeSelector(screen.get());
        AutoCompleteTextView search = (AutoCompleteTextView) selector.getView().findViewById(R.id.autocomplete);
        search.setText("Queens Road");
        TestSupport.waitFor("suggestions", () -> selector.adapter.getCount() > 0);
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        // A dialog is shown while the chosen suggestion's details are being fetched.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        screen.pause().stop(); // home, before the place's details have come
        TestSupport.settle(500);
        // Half a second after the stop, the dialog is no longer showing, so the stopped screen
        // does not keep it open.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void ownPostsTextIsEditedAndItsPhotoKept() throws Exception {
        TestSupport.signUp("editor");
        String text = "edit me " + UUID.randomUUID();
        MainActivity main = postWithPhoto(text);
        String photo = photoInFeed(main, text);

        CreatePostActivity screen = edit(main, text);
        EditText box = (EditText) screen.findViewById(R.id.createpost_text);
        // The edit screen opens with the post's text and its photo box shown.
        assertEquals(text, box.getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.createpost_image_box).getVisibility());
        String edited = "edited " + UUID.randomUUID();
        box.setText(edited);
        send(screen, edited);
        // The edited post keeps the same photo URL, so an edit of the text alone does not upload
        // the photo again.
        assertEquals(photo, photoInFeed(main, edited));
        // No post with the old text is left, so the edit replaced the post instead of adding one.
        assertNull(PostSteps.feedPost(PostSteps.refreshFeed(main), text));
    }

    @Test
    public void anEditTakesANewPhotoFromTheCameraOrRemovesIt() throws Exception {
        TestSupport.signUp("editor");
        String text = "new photo " + UUID.randomUUID();
        MainActivity main = postWithPhoto(text);
        String photo = photoInFeed(main, text);

        CreatePostActivity screen = edit(main, text);
        PostSteps.pick(screen, screen.findViewById(R.id.createpost_add_photo), true);
        TestSupport.waitFor("photo", () -> screen.photoPath != null);
        send(screen, text);
        // A photo picked during the edit gives the saved post a different photo URL.
        assertNotEquals(photo, photoInFeed(main, text));

        CreatePostActivity again = edit(main, text);
        again.findViewById(R.id.createpost_image_remove).performClick();
        // The remove button hides the photo box at once.
        assertEquals(View.GONE, again.findViewById(R.id.createpost_image_box).getVisibility());
        send(again, text);
        // After saving, the post has no photo file at all.
        assertNull(PostSteps.feedPost(PostSteps.refreshFeed(main), text).getPhotoFile());
    }
}
