/*
 * Tests push handling from start to finish. The server is made to push to this device's
 * installation by a real reply, a stable location, or a master-key POST to its push API. The kept
 * payload is read back from stubs/server/data/push, and deliver replays it as Parse's broadcast
 * before running NotificationService by hand. Assertions read notifications through Robolectric's
 * NotificationManager shadow and fire their PendingIntents. They then poll the server's
 * PushReceipt, Notifications and Posts classes. nextPush must be called once per expected push, in
 * order.
 */
package com.evdedex.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Looper;

import com.evdedex.TestSupport;
import com.evdedex.data.OmnioPost;
import com.evdedex.loginflow.LoginTest;
import com.evdedex.loginflow.LoginUtilities;
import com.evdedex.network.CloudCalls;
import com.evdedex.profile.UserProfileActivity;
import com.evdedex.ui.HubActivity;
import com.evdedex.ui.MainActivity;
import com.evdedex.ui.NotificationActivity;
import com.evdedex.ui.PostActivity;
import com.evdedex.ui.PostSteps;
import com.evdedex.ui.SettingsActivity;
import com.evdedex.utility.BackgroundLocationTest;
import com.evdedex.utility.OmnioApplication;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/** Parse pushes as Android hands them to NotificationReceiver, and the notifications they give. */
@RunWith(RobolectricTestRunner.class)
public class NotificationPushTest {

    /**
     * Personal (reply) pushes and ambient pushes post under separate notification ids, so each
     * kind is looked up by its own id.
     */
    private static final int PERSONAL = NotificationReceiver.PERSONAL_NOTIFICATION_ID;
    private static final int AMBIENT = NotificationReceiver.AMBIENT_NOTIFICATION_ID;

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Names of push files nextPush has already returned. JUnit makes a new instance for each test,
     * so the set starts empty each time.
     */
    private final Set<String> taken = new HashSet<>();
    /**
     * Session tokens saved by repliedPost, so a test can switch users with ParseUser.become.
     */
    private String author;
    private String replier;

    private static String installationId() {
        return ParseInstallation.getCurrentInstallation().getInstallationId();
    }

    /** Signs a new user up and links this device's installation to them, as the login screens do. */
    private static ParseUser signedInHere(String alias) throws Exception {
        ParseUser user = TestSupport.signUp(alias);
        // Runs the app's post-login step on a bare activity, which links the installation. The
        // wait then polls until the server row names this user.
        LoginUtilities.userJustLoggedIn(user, Robolectric.setupActivity(Activity.class));
        TestSupport.waitFor("installation linked", () -> user.getObjectId().equals(LoginTest.installationUser()));
        return user;
    }

    /** The payload of the next push the stand-in server kept for this device's installation (stubs/server/data/push). */
    private JSONObject nextPush() throws Exception {
        JSONObject[] found = {null};
        // Scans the push files, skips taken ones, and returns the first whose installations list
        // holds this device's id. The quotes around the id keep it from matching inside a longer
        // one.
        TestSupport.waitFor("a push", () -> {
            File[] files = new File("stubs/server/data/push").listFiles();
            if (files == null) {
                return false;
            }
            // listFiles has no fixed order; sorting by name makes each scan repeatable.
            Arrays.sort(files);
            for (File file : files) {
                if (taken.contains(file.getName())) {
                    continue;
                }
                JSONObject kept = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                if (kept.getJSONArray("installations").toString().contains('"' + installationId() + '"')) {
                    // Marked as taken before returning, so no file is handed out twice in one
                    // test.
                    taken.add(file.getName());
                    found[0] = kept.getJSONObject("payload");
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** An operator's push to this device through the server's push API, with the master key; the kept payload. */
    private JSONObject operatorPush(JSONObject data) throws Exception {
        // Targets only this device's installationId. After a 200 reply, the payload is read back
        // as the server kept it, not as it was sent.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/push").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("X-Parse-Application-Id", OmnioApplication.PARSE_APPLICATION_ID);
        connection.setRequestProperty("X-Parse-Master-Key", "evdedex-stub-master-key");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.getOutputStream().write(new JSONObject().put("where", new JSONObject().put("installationId", installationId()))
                .put("data", data).toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(200, connection.getResponseCode());
        return nextPush();
    }

    /** A post by an author signed in on this device, replied to by someone else (reply texts); the author is signed in again. */
    private String repliedPost(String comment, String... replies) throws Exception {
        // The author signs in first, so the installation belongs to them. The replier's sign-up
        // makes the replier current for the replies, and become(author) switches back before any
        // push is read.
        author = signedInHere("author").getSessionToken();
        String postId = PostSteps.post(TestSupport.randomLocation(), comment + " " + UUID.randomUUID());
        replier = TestSupport.signUp("replier").getSessionToken();
        for (String reply : replies) {
            PostSteps.reply(postId, reply);
        }
        ParseUser.become(author);
        return postId;
    }

    /**
     * pushId is random, so receipts and notification rows for this push can be found uniquely.
     * data maps the type to the given object, or to JSONObject.NULL when null is given.
     */
    private static JSONObject payload(String category, String type, String header, Object data) throws Exception {
        return new JSONObject().put("category", category).put("type", type).put("header", header)
                .put("content", header + " text").put("pushId", "push-" + UUID.randomUUID()).put("image_type", "none")
                .put("data", new JSONObject().put(type, data == null ? JSONObject.NULL : data));
    }

    /** Android delivers the push to the receiver, which starts the service; the service runs. */
    private void deliver(JSONObject payload) throws Exception {
        // setPackage keeps the broadcast inside this app; the payload travels under Parse's
        // com.parse.Data extra.
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", payload.toString()));
        // Idling the main looper runs the receiver, which must start NotificationService.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records started services, so the service is built from that intent and
        // onHandleIntent runs on this thread.
        Robolectric.buildService(NotificationService.class, started).create().get().onHandleIntent(started);
    }

    /** Delivers the push and waits for the notification it gives (an image may come first). */
    private Notification push(JSONObject payload, int id) throws Exception {
        // Keeps the notification already under this id, so a fresh post is detected by object
        // identity. A stacked personal push reuses the id, so checking for non-null would return
        // the old notification.
        Notification before = notifications().getNotification(id);
        deliver(payload);
        TestSupport.waitFor("notification " + id, () -> notifications().getNotification(id) != before);
        return notifications().getNotification(id);
    }

    /** The intent a tap on the notification starts (the top of its back stack). */
    private static Intent tap(Notification n) {
        // getSavedIntents gives the whole activity stack of the PendingIntent; the last entry is
        // the screen a tap shows.
        Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
        return stack[stack.length - 1];
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static Notification.Action action(Notification n, String title) {
        for (Notification.Action a : n.actions) {
            if (title.equals(a.title.toString())) {
                return a;
            }
        }
        throw new AssertionError("no action " + title);
    }

    private static String title(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** "category:action " of each receipt the server holds for the push, once there are count. */
    private static String receipts(JSONObject payload, int count) throws Exception {
        // Waits for at least count receipts, then joins each one as category:action with a
        // trailing space. For example, one delivery gives "interactive:delivered ". Row order is
        // the server's, so tests with several receipts use contains.
        String where = new JSONObject().put("pushId", payload.getString("pushId")).toString();
        TestSupport.waitFor("receipts", () -> TestSupport.serverFind("classes/PushReceipt", where).length() >= count);
        JSONArray rows = TestSupport.serverFind("classes/PushReceipt", where);
        String actions = "";
        for (int i = 0; i < rows.length(); i++) {
            actions += rows.getJSONObject(i).getString("category") + ":" + rows.getJSONObject(i).getString("action") + " ";
        }
        return actions;
    }

    private static JSONObject serverPost(String id) throws Exception {
        return TestSupport.serverFind("classes/Posts", new JSONObject().put("objectId", id).toString()).getJSONObject(0);
    }

    @Test
    public void aReplyToMyPostReachesMeAsAPushWhoseTapMarksItsNotificationSeen() throws Exception {
        // This local variable shadows the field; it only serves to switch back to the author after
        // the reply.
        String author = signedInHere("author").getSessionToken();
        String question = "Coffee at five? " + UUID.randomUUID().toString().substring(0, 8);
        String postId = PostSteps.post(TestSupport.randomLocation(), question);
        TestSupport.signUp("replier");
        // A solid 48x48 red picture becomes the replier's profile image, so the notification's
        // large icon can be checked by colour.
        Bitmap red = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.rgb(200, 30, 30));
        ParseFile picture = TestSupport.cloud("upload", cb -> CloudCalls.uploadImageToParse(red, cb));
        TestSupport.<Void>cloud("changeProfilePicture", cb -> CloudCalls.changeProfilePicture(picture, cb));
        PostSteps.reply(postId, "Make it six");
        // The author becomes the current user again, as the device owner receiving the reply push.
        ParseUser.become(author);

        JSONObject kept = nextPush();
        Notification personal = push(kept, PERSONAL);
        assertEquals("replier replied to \"" + question + "\"", title(personal));
        assertEquals("Make it six", text(personal));
        // the replier's picture, not the launcher icon the code falls back to
        int pixel = ((BitmapDrawable) personal.getLargeIcon().loadDrawable(app)).getBitmap().getPixel(5, 5);
        // The pixel at (5,5) must still be strongly red after any scaling: red above 180 and green
        // below 60, against the 200,30,30 fill.
        assertTrue(Color.red(pixel) > 180 && Color.green(pixel) < 60);
        // Exactly one receipt so far: the delivery.
        assertEquals("interactive:delivered ", receipts(kept, 1));

        Intent open = tap(personal);
        assertEquals(postId, ((OmnioPost) open.getParcelableExtra(PostActivity.POST_DATA)).getObjectId());
        TestSupport.launch(PostActivity.class, open);
        // The Notifications row shares its objectId with the payload's pushId. Opening the post
        // must set its active flag to false.
        String row = new JSONObject().put("objectId", kept.getString("pushId")).toString();
        TestSupport.waitFor("seen", () -> !TestSupport.serverFind("classes/Notifications", row).getJSONObject(0).getBoolean("active"));
        assertTrue(receipts(kept, 2).contains("interactive:opened"));
    }

    @Test
    public void aPlaceTurnedStableBringsAnAmbientPushWhoseSpreadSpamAndTapReachTheServer() throws Exception {
        Location here = TestSupport.randomLocation();
        // The neighbour posts at the spot; the reader signs in afterwards, so the installation
        // belongs to the reader.
        TestSupport.signUp("neighbour");
        String fair = "Street fair today " + UUID.randomUUID();
        String postId = PostSteps.post(here, fair);
        signedInHere("reader");
        TestSupport.<Void>cloud("changeSettings", cb -> CloudCalls.changeSettings(true, cb));
        BackgroundLocationTest.deliver(BackgroundLocationTest.fix(here, 0, 31));
        BackgroundLocationTest.deliver(BackgroundLocationTest.fix(here, 20, 0)); // still there: stable

        JSONObject kept = nextPush();
        Notification ambient = push(kept, AMBIENT);
        assertEquals("neighbour posted near you", title(ambient));
        assertEquals(fair, text(ambient));
        // Spread and Spam are fired below through their PendingIntents, as a tap on the buttons
        // would fire them.
        assertEquals(3, ambient.actions.length);
        action(ambient, "Spread").actionIntent.send();
        // Spread raises the post's spreads count on the server and clears the notification. The
        // receipts are now delivered and spread.
        TestSupport.waitFor("spread", () -> serverPost(postId).optInt("spreads") == 1);
        assertNull(notifications().getNotification(AMBIENT));
        assertTrue(receipts(kept, 2).contains("ambient:spread"));

        // Delivering the same payload again brings the notification back so Spam can be fired.
        // That makes four receipts: two deliveries, the spread and the spam.
        action(push(kept, AMBIENT), "Spam").actionIntent.send();
        TestSupport.waitFor("report", () -> serverPost(postId).optBoolean("spam"));
        assertTrue(receipts(kept, 4).contains("ambient:spam"));

        // The tap opens the post, which sends the opened receipt.
        Intent open = tap(ambient);
        // The tap comes from the first notification object; launching PostActivity with it must
        // add a fifth receipt, the opened one.
        assertEquals(PostActivity.class.getName(), open.getComponent().getClassName());
        TestSupport.launch(PostActivity.class, open);
        assertTrue(receipts(kept, 5).contains("ambient:opened"));
    }

    @Test
    public void personalPushesStackUntilDismissed() throws Exception {
        // Two replies give the author two kept pushes.
        String postId = repliedPost("Lost keys", "One", "Two");
        push(nextPush(), PERSONAL);
        JSONObject second = nextPush();
        // A second personal push under the same id becomes a summary: a generic title, a count
        // text and number 2. Its tap opens NotificationActivity instead of a single post.
        Notification two = push(second, PERSONAL);
        assertEquals("HereNow", title(two));
        assertEquals("2 new interactions", text(two));
        assertEquals(2, two.number);
        assertEquals(NotificationActivity.class.getName(), tap(two).getComponent().getClassName());
        // Firing the delete intent, as a swipe would, removes the notification and records a
        // dismissed receipt. The next reply then shows its own text instead of a count of three.
        two.deleteIntent.send();
        TestSupport.waitFor("dismissed", () -> notifications().getNotification(PERSONAL) == null);
        assertTrue(receipts(second, 2).contains("interactive:dismissed"));
        // The replier posts the third reply, then the author is made current again.
        ParseUser.become(replier);
        PostSteps.reply(postId, "Three");
        ParseUser.become(author);
        assertEquals("Three", text(push(nextPush(), PERSONAL)));
    }

    @Test
    public void anOperatorsUrlPushOpensItsLinkAndEachTypeOpensItsScreen() throws Exception {
        signedInHere("reader");
        // Sending the content intent of a URL-type push must start a VIEW intent for its link, and
        // the opened receipt makes two.
        JSONObject link = operatorPush(payload("ambient", "URL", "Read this", null).put("URL", "https://example.org/news"));
        push(link, AMBIENT).contentIntent.send();
        // Lets the work started by the PendingIntent run on the main looper before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/news", browser.getDataString());
        assertTrue(receipts(link, 2).contains("ambient:opened"));

        // Each row gives the push type, its data object or null, and the screen a tap must open.
        Object[][] types = {
                {"hub", new JSONObject().put("objectId", "h1").put("name", "A space"), HubActivity.class},
                {"user", new JSONObject().put("objectId", "u1").put("alias", "someone"), UserProfileActivity.class},
                {"pullnotifications", null, NotificationActivity.class},
                {"settings", null, SettingsActivity.class}};
        for (Object[] type : types) {
            JSONObject payload = operatorPush(payload("ambient", (String) type[0], "A " + type[0], type[1]));
            Intent open = tap(push(payload, AMBIENT));
            assertEquals(((Class<?>) type[2]).getName(), open.getComponent().getClassName());
            // Every tapped intent must carry the push action and the id of this push.
            assertEquals(NotificationReceiver.ACTION_PUSH_INTENT, open.getAction());
            assertEquals(payload.getString("pushId"), open.getStringExtra(NotificationReceiver.PUSH_ID));
        }
    }

    @Test
    public void aPushForWhatIsOnScreenIsNotShownAndAHomePushOpensTheWaitingMainScreen() throws Exception {
        // The reply push for this post is kept for the author, who ends up as the current user.
        String postId = repliedPost("Quiet street", "Not tonight");
        Location here = TestSupport.randomLocation();
        TestSupport.setDeviceLocation(here.getLatitude(), here.getLongitude());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // the post screen opens over the main screen: it starts before the main screen stops
        ActivityController<PostActivity> screen = Robolectric.buildActivity(PostActivity.class,
                PostActivity.getStartActivityIntent(app, new OmnioPost(postId))).create().start();
        // This order (pause main, resume the post screen, stop main) follows the lifecycle of one
        // screen opening over another. The post screen is thus in the foreground when the pushes
        // arrive.
        main.pause();
        screen.postCreate(null).resume().visible();
        main.stop();
        JSONObject same = nextPush();
        // deliver rather than push, because no notification is expected and there is nothing to
        // wait for.
        deliver(same);
        JSONObject home = operatorPush(payload("ambient", "home", "Come back", null));
        deliver(home);
        // Neither push is shown while the app's screens are open. The reply push still gets its
        // delivered receipt and sends the same-push broadcast checked below.
        assertEquals(0, notifications().size());
        assertEquals("interactive:delivered ", receipts(same, 1));
        boolean refreshed = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            refreshed |= PostActivity.INTENT_ACTION_SAME_PUSH_RECEIVED.equals(sent.getAction());
        }
        assertTrue(refreshed);

        // Once the post screen stops, delivering the home push again posts its notification.
        screen.pause().stop();
        Intent open = tap(push(home, AMBIENT));
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        main.newIntent(open); // the main screen waiting in the background gets the tap
        assertTrue(receipts(home, 3).contains("ambient:opened")); // delivered twice, then opened
        // Opening through newIntent must clear the ambient notification.
        assertNull(notifications().getNotification(AMBIENT));
    }
}
