package com.evdedex.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.evdedex.TestSupport;
import com.evdedex.data.OmnioPost;
import com.evdedex.profile.UserProfileActivity;
import com.evdedex.ui.HubActivity;
import com.evdedex.ui.MainActivity;
import com.evdedex.ui.NotificationActivity;
import com.evdedex.ui.PostActivity;
import com.evdedex.ui.SettingsActivity;
import com.parse.ParseQuery;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.UUID;

/** Parse pushes as Android hands them to NotificationReceiver, and the notifications they give. */
@RunWith(RobolectricTestRunner.class)
public class NotificationPushTest {

    private static final int PERSONAL = NotificationReceiver.PERSONAL_NOTIFICATION_ID;
    private static final int AMBIENT = NotificationReceiver.AMBIENT_NOTIFICATION_ID;

    private final Application app = RuntimeEnvironment.getApplication();

    /** A post by another user, as a push's data.post; the current user is then a new user. */
    private static JSONObject othersPost() throws Exception {
        TestSupport.signUp("author");
        String comment = "pushed " + UUID.randomUUID();
        TestSupport.addPost(comment, TestSupport.randomLocation());
        String id = ParseQuery.getQuery("Posts").whereEqualTo("comment", comment).getFirst().getObjectId();
        TestSupport.signUp("reader");
        return new JSONObject().put("objectId", id).put("comment", comment);
    }

    private static JSONObject payload(String category, String type, String header, Object data) throws Exception {
        return new JSONObject().put("category", category).put("type", type).put("header", header)
                .put("content", header + " text").put("pushId", "push-" + UUID.randomUUID()).put("image_type", "none")
                .put("data", new JSONObject().put(type, data == null ? JSONObject.NULL : data));
    }

    /** Android delivers the push to the receiver, which starts the service; the service runs. */
    private void deliver(JSONObject payload) throws Exception {
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", payload.toString()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(NotificationService.class, started).create().get().onHandleIntent(started);
    }

    /** Delivers the push and waits for the notification it gives (an image may come first). */
    private Notification push(JSONObject payload, int id) throws Exception {
        Notification before = notifications().getNotification(id);
        deliver(payload);
        TestSupport.waitFor("notification " + id, () -> notifications().getNotification(id) != before);
        return notifications().getNotification(id);
    }

    /** The intent a tap on the notification starts (the top of its back stack). */
    private static Intent tap(Notification n) {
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
    public void personalAndAmbientPushesShowNotificationsWhoseButtonsAndTapReachTheServer() throws Exception {
        JSONObject post = othersPost();
        JSONObject first = payload("interactive", "post", "Someone replied", post)
                .put("image_type", "url").put("imageURL", "http://127.0.0.1:1337/maps/api/staticmap?size=64x64");
        Notification personal = push(first, PERSONAL);
        assertEquals("Someone replied", title(personal));
        assertEquals("Someone replied text", text(personal));
        // the stand-in's map image, not the launcher icon the code falls back to
        assertEquals(Color.rgb(229, 227, 223), ((BitmapDrawable) personal.getLargeIcon().loadDrawable(app)).getBitmap().getPixel(5, 5));
        assertEquals("interactive:delivered ", receipts(first, 1));

        JSONObject nearby = payload("ambient", "post", "Near you", post);
        Notification ambient = push(nearby, AMBIENT);
        assertEquals("Near you", title(ambient));
        assertEquals(3, ambient.actions.length);
        action(ambient, "Spread").actionIntent.send();
        TestSupport.waitFor("spread", () -> serverPost(post.getString("objectId")).optInt("spreads") == 1);
        assertNull(notifications().getNotification(AMBIENT));
        assertTrue(receipts(nearby, 2).contains("ambient:spread"));

        // The tap opens the post, which sends the opened receipt.
        Intent open = tap(ambient);
        assertEquals(PostActivity.class.getName(), open.getComponent().getClassName());
        TestSupport.launch(PostActivity.class, open);
        assertTrue(receipts(nearby, 3).contains("ambient:opened"));
    }

    @Test
    public void personalPushesStackUntilDismissedAndSpamReportsThePost() throws Exception {
        JSONObject post = othersPost();
        push(payload("interactive", "post", "One", post), PERSONAL);
        JSONObject second = payload("interactive", "post", "Two", post);
        Notification two = push(second, PERSONAL);
        assertEquals("HereNow", title(two));
        assertEquals("2 new interactions", text(two));
        assertEquals(2, two.number);
        assertEquals(NotificationActivity.class.getName(), tap(two).getComponent().getClassName());
        two.deleteIntent.send();
        TestSupport.waitFor("dismissed", () -> notifications().getNotification(PERSONAL) == null);
        assertTrue(receipts(second, 2).contains("interactive:dismissed"));
        assertEquals("Three", title(push(payload("interactive", "post", "Three", post), PERSONAL)));

        JSONObject nearby = payload("ambient", "post", "Near you", post);
        action(push(nearby, AMBIENT), "Spam").actionIntent.send();
        TestSupport.waitFor("report", () -> serverPost(post.getString("objectId")).optBoolean("spam"));
        assertTrue(receipts(nearby, 2).contains("ambient:spam"));
    }

    @Test
    public void aUrlPushOpensItsLinkAndEachTypeOpensItsScreen() throws Exception {
        TestSupport.signUp("reader");
        JSONObject link = payload("ambient", "URL", "Read this", null).put("URL", "https://example.org/news");
        push(link, AMBIENT).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/news", browser.getDataString());
        assertTrue(receipts(link, 2).contains("ambient:opened"));

        Object[][] types = {
                {"hub", new JSONObject().put("objectId", "h1").put("name", "A space"), HubActivity.class},
                {"user", new JSONObject().put("objectId", "u1").put("alias", "someone"), UserProfileActivity.class},
                {"pullnotifications", null, NotificationActivity.class},
                {"settings", null, SettingsActivity.class}};
        for (Object[] type : types) {
            JSONObject payload = payload("ambient", (String) type[0], "A " + type[0], type[1]);
            Intent open = tap(push(payload, AMBIENT));
            assertEquals(((Class<?>) type[2]).getName(), open.getComponent().getClassName());
            assertEquals(NotificationReceiver.ACTION_PUSH_INTENT, open.getAction());
            assertEquals(payload.getString("pushId"), open.getStringExtra(NotificationReceiver.PUSH_ID));
        }
    }

    @Test
    public void aPushForWhatIsOnScreenIsNotShown() throws Exception {
        JSONObject post = othersPost();
        ActivityController<PostActivity> screen = Robolectric.buildActivity(PostActivity.class,
                PostActivity.getStartActivityIntent(app, new OmnioPost(post.getString("objectId")))).setup();
        JSONObject same = payload("interactive", "post", "A reply", post);
        deliver(same);
        JSONObject home = payload("ambient", "home", "Come back", null);
        deliver(home);
        assertEquals(0, notifications().size());
        assertEquals("interactive:delivered ", receipts(same, 1));
        boolean refreshed = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            refreshed |= PostActivity.INTENT_ACTION_SAME_PUSH_RECEIVED.equals(sent.getAction());
        }
        assertTrue(refreshed);

        screen.pause().stop();
        assertEquals(MainActivity.class.getName(), tap(push(home, AMBIENT)).getComponent().getClassName());
    }
}
