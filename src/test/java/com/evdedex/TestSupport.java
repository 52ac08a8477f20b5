package com.evdedex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.parse.ParseUser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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
}
