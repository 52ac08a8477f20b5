package com.evdedex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ImageView;

import com.parse.ParseUser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Shared steps of the tests: waiting for the stand-in server's answers on the main looper, the
 * device location (the host's part) and a fresh signed-in user.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Starts an activity as Android does: a screen that finishes in onCreate goes no further.
     */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        return controller.get();
    }

    /** Launches the activity that the given one started last, as Android would. */
    public static Activity launchNext(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        return launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    /** Waits until the view shows a picture of that width; Volley's image loader hands pictures over after 100 ms of the main looper's clock. */
    public static void waitForPicture(String what, ImageView view, int width) throws Exception {
        waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == width;
        });
    }

    /** Idles the main looper until the condition holds; fails after 20 seconds. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Lets the main looper run for a while, for answers that should not come. */
    public static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    public static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * A spot of the test's own, far from other tests' posts and spaces on the shared server (the
     * stand-in's places are around 12.97, 77.59; these stay out of that area).
     */
    public static Location randomLocation() {
        java.util.Random random = new java.util.Random();
        return location(-50 + random.nextDouble() * 50, -170 + random.nextDouble() * 200);
    }

    /** Sets the device's location fix, as the host would. */
    public static Location setDeviceLocation(double latitude, double longitude) {
        Context context = RuntimeEnvironment.getApplication();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = location(latitude, longitude);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).simulateLocation(location);
        return location;
    }

    public static String newEmail() {
        return "u" + UUID.randomUUID().toString().substring(0, 12) + "@example.com";
    }

    /** Signs a new user up on the stand-in server; the user is then the current user. */
    public static ParseUser signUp(String alias) throws Exception {
        ParseUser user = new ParseUser();
        String email = newEmail();
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword("secret123");
        user.put("alias", alias);
        user.signUp();
        return user;
    }

    /** Makes the app's CloudCalls call and waits for its callback; fails on its error. */
    @SuppressWarnings("unchecked")
    public static <T> T cloud(String what, java.util.function.Consumer<com.evdedex.network.CloudCalls.CallbackWrapper<T>> call) throws Exception {
        final Object[] answer = {null, null, false};
        call.accept(new com.evdedex.network.CloudCalls.CallbackWrapper<T>() {
            @Override
            public void onResult(T result) {
                answer[0] = result;
                answer[2] = true;
            }

            @Override
            public void onError(Exception e) {
                answer[1] = e;
                answer[2] = true;
            }
        });
        waitFor(what, () -> (Boolean) answer[2]);
        if (answer[1] != null) {
            throw new AssertionError(what, (Exception) answer[1]);
        }
        return (T) answer[0];
    }

    /**
     * Rows of the stand-in server, read with its master key, as JSON objects; path is
     * "classes/NAME", "installations" or "users", where a JSON query.
     */
    public static org.json.JSONArray serverFind(String path, String where) throws Exception {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(
                "http://127.0.0.1:1337/parse/" + path + "?where=" + java.net.URLEncoder.encode(where, "UTF-8")).openConnection();
        connection.setRequestProperty("X-Parse-Application-Id", com.evdedex.utility.OmnioApplication.PARSE_APPLICATION_ID);
        connection.setRequestProperty("X-Parse-Master-Key", "evdedex-stub-master-key");
        try (java.util.Scanner in = new java.util.Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return new org.json.JSONObject(in.next()).getJSONArray("results");
        }
    }

    /** Adds a post by the current user at the location through the app's CloudCalls.addPost. */
    public static void addPost(String comment, Location at) throws Exception {
        final Exception[] error = {null};
        final boolean[] saved = {false};
        com.evdedex.network.CloudCalls.addPost(comment, at, null, null, false, null,
                new com.evdedex.network.CloudCalls.CallbackWrapper<Void>() {
                    @Override
                    public void onResult(Void result) {
                        saved[0] = true;
                    }

                    @Override
                    public void onError(Exception e) {
                        error[0] = e;
                    }
                });
        waitFor("addPost", () -> saved[0] || error[0] != null);
        if (error[0] != null) {
            throw error[0];
        }
    }

    /** Creates a space by the current user at the location through the app's CloudCalls.createSpace. */
    public static com.evdedex.data.OmnioHub createSpace(String name, Location at) throws Exception {
        final Object[] answer = {null};
        com.evdedex.network.CloudCalls.createSpace(name, "about " + name, 500, at, null,
                new com.evdedex.network.CloudCalls.CallbackWrapper<com.evdedex.data.OmnioHub>() {
                    @Override
                    public void onResult(com.evdedex.data.OmnioHub result) {
                        answer[0] = result;
                    }

                    @Override
                    public void onError(Exception e) {
                        answer[0] = e;
                    }
                });
        waitFor("createSpace", () -> answer[0] != null);
        if (answer[0] instanceof Exception) {
            throw (Exception) answer[0];
        }
        return (com.evdedex.data.OmnioHub) answer[0];
    }
    /**
     * Plays the screens the app's BitmapInputGetter opens once "Upload from Gallery" is chosen, with
     * the results Android would give: the gallery answers with a picture's address, the crop screen
     * writes the cropped picture (a plain JPEG of that size) where it was asked to and answers with it.
     */
    public static void pickPicture(Activity host, int width, int height) throws Exception {
        org.robolectric.shadows.ShadowActivity screen = shadowOf(host);
        Intent gallery = screen.getNextStartedActivityForResult().intent;
        screen.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(android.net.Uri.parse("content://media/external/images/media/1")));
        Intent crop = screen.getNextStartedActivityForResult().intent;
        android.net.Uri output = crop.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(output.getPath())) {
            android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        screen.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(android.provider.MediaStore.EXTRA_OUTPUT, output));
    }
}
