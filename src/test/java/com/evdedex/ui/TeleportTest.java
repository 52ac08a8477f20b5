/*
 * Tests how the app's working place changes. TeleportLight, opened from the map header, sets a
 * picked place or the device's own location for MainActivity. TeleportActivity shows a post's
 * place on a map and its menu sends the main screen there. A place picked while a refresh is still
 * loading must be the one that stays. feedShows and spacesShow poll the Feed and Spaces tabs, and
 * the tests wait on them with TestSupport.waitFor until both tabs match the new place. The
 * AsyncFilter shadow, applied to the whole class through @Config, makes the search field's
 * suggestions arrive asynchronously, as on a device.
 */
package com.evdedex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evdedex.TestSupport;
import com.evdedex.data.GooglePlaceDetails;
import com.evdedex.data.OmnioHub;
import com.evdedex.data.SuperFeed;
import com.evdedex.network.CloudCalls;
import com.evdedex.utility.OmnioLocationCache;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.GsonBuilder;

import in.agora.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Teleport: picking a place (TeleportLight from the map header) and a post's place (TeleportActivity). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TeleportTest.AsyncFilter.class)
public class TeleportTest {

    /**
     * Filters off the main thread and publishes on it, as Android does (Robolectric's own shadow
     * filters at once, so clearing the text would empty the suggestions under the tap).
     */
    @Implements(Filter.class)
    public static class AsyncFilter {
        /**
         * Robolectric injects the real Filter here, so the shadow can call its protected methods.
         */
        @RealObject
        Filter filter;

        /**
         * This replaces Filter.filter(CharSequence, FilterListener). The filtering runs on a new
         * background thread and the result is published through a Handler on the main looper, so
         * every change to the suggestions happens on the main thread, as the adapter expects.
         */
        @Implementation
        protected void filter(final CharSequence constraint, final Filter.FilterListener listener) {
            new Thread(() -> {
                // performFiltering and publishResults are protected, so they are reached by
                // reflection.
                final Object results = ReflectionHelpers.callInstanceMethod(filter, "performFiltering",
                        ReflectionHelpers.ClassParameter.from(CharSequence.class, constraint));
                new Handler(Looper.getMainLooper()).post(() -> {
                    ReflectionHelpers.callInstanceMethod(filter, "publishResults",
                            ReflectionHelpers.ClassParameter.from(CharSequence.class, constraint),
                            new ReflectionHelpers.ClassParameter<>(results.getClass(), results));
                    if (listener != null) {
                        // The listener receives the count field of the results object, the number
                        // of suggestions just published.
                        listener.onFilterComplete((Integer) ReflectionHelpers.getField(results, "count"));
                    }
                });
            }).start();
        }
    }

    /**
     * The Feed tab is index 0. The scan runs only while its list is shown, so a hidden list counts
     * as not showing the comment.
     */
    static boolean feedShows(MainActivity main, String comment) {
        ListView list = MainFeedTest.tab(main, 0).getListView();
        for (int i = 0; list.isShown() && i < MainFeedTest.rows(list); i++) {
            SuperFeed item = MainFeedTest.item(list, i);
            // Rows without a post are skipped.
            if (item.post != null && comment.equals(item.post.getText())) {
                return true;
            }
        }
        return false;
    }

    static boolean spacesShow(MainActivity main, String name) {
        // The Spaces tab is the pager's item at index 1.
        ListView list = main.mSectionsPagerAdapter.getItemAt(1).getView().findViewById(R.id.omnio_list);
        for (int i = 0; list.isShown() && i < MainFeedTest.rows(list); i++) {
            // getItemAtPosition counts header rows, so the index is shifted past them to reach the
            // spaces themselves.
            if (name.equals(((OmnioHub) list.getItemAtPosition(i + list.getHeaderViewsCount())).getName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aPlacePickedFromTheSuggestionsBecomesTheLocationOfTheMainScreen() throws Exception {
        Location home = TestSupport.randomLocation();
        TestSupport.signUp("traveller");
        // The nanoTime suffix keeps this comment unique, so a match cannot come from an earlier
        // run's post.
        String there = "at the coffee house " + System.nanoTime();
        // This post sits at the coordinates the picked suggestion resolves to, the latitude
        // 12.9755 checked below.
        TestSupport.addPost(there, TestSupport.location(12.9755, 77.599));
        TestSupport.addPost("at home", home);
        TestSupport.createSpace("Home space", home);
        TestSupport.setDeviceLocation(home.getLatitude(), home.getLongitude());
        final MainActivity main = TestSupport.launch(MainActivity.class, null);
        // Both tabs must first show the home data, so that the later change is clearly caused by
        // the teleport.
        TestSupport.waitFor("the feeds at home", () -> feedShows(main, "at home") && spacesShow(main, "Home space"));

        main.mapView.performClick();
        // peekNextStartedActivityForResult leaves the intent queued, so launchNext still finds it,
        // and its request intent is kept for receiveResult.
        Intent started = shadowOf(main).peekNextStartedActivityForResult().intent;
        final TeleportLight teleport = (TeleportLight) TestSupport.launchNext(main);
        final AutoCompleteTextView search = teleport.findViewById(R.id.autocomplete);
        search.requestFocus();
        search.setText("Cubbon");
        // The suggestions arrive only after AsyncFilter has filtered in the background and
        // published on the main looper.
        TestSupport.waitFor("the suggestions", () -> search.getAdapter().getCount() > 0);
        assertEquals("Cubbon Lane Coffee House, 14 Cubbon Lane, Shivajinagar, Bengaluru", search.getAdapter().getItem(0));
        // a tap on the first suggestion (Robolectric shows the views no window, so no popup opens)
        search.getOnItemClickListener().onItemClick(null, null, 0, search.getAdapter().getItemId(0));
        TestSupport.waitFor("the place details", teleport::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(teleport).getResultCode());
        // The location cache already holds the picked place before the main screen gets the
        // result.
        assertEquals(12.9755, OmnioLocationCache.getApplicableLocation(main).getLatitude(), 1e-9);

        // The result is handed back by hand. The main screen then reloads both tabs for the new
        // place.
        shadowOf(main).receiveResult(started, shadowOf(teleport).getResultCode(), shadowOf(teleport).getResultIntent());
        TestSupport.waitFor("the feeds there", () -> feedShows(main, there) && !feedShows(main, "at home")
                && !spacesShow(main, "Home space"));
        // The map is checked for the exact latitude.
        TestSupport.waitFor("the map there", () -> MainScreenTest.mapShown(main).getLatitude() == 12.9755);
    }

    @Test
    public void theLocationButtonTakesTheDeviceLocationBack() throws Exception {
        Location home = TestSupport.randomLocation();
        // One degree north is about 111 km, far enough for "away" to be a separate feed from "at
        // home".
        Location away = TestSupport.location(home.getLatitude() + 1, home.getLongitude());
        TestSupport.signUp("homecomer");
        TestSupport.addPost("at home", home);
        TestSupport.addPost("away", away);
        TestSupport.setDeviceLocation(home.getLatitude(), home.getLongitude());
        // A manual location is set before launch, so the main screen opens on the away feed.
        OmnioLocationCache.setManualLocation(away, RuntimeEnvironment.getApplication()); // teleported before
        final MainActivity main = TestSupport.launch(MainActivity.class, null);
        TestSupport.waitFor("the feed away", () -> feedShows(main, "away"));

        main.mapView.performClick();
        Intent started = shadowOf(main).peekNextStartedActivityForResult().intent;
        final TeleportLight teleport = (TeleportLight) TestSupport.launchNext(main);
        // The device-location button clears the teleport and finishes, and the cache must then
        // report the home latitude again.
        teleport.findViewById(R.id.get_geo_location).performClick();
        TestSupport.waitFor("the device location", teleport::isFinishing);
        assertEquals(home.getLatitude(), OmnioLocationCache.getApplicableLocation(main).getLatitude(), 1e-9);
        shadowOf(main).receiveResult(started, shadowOf(teleport).getResultCode(), shadowOf(teleport).getResultIntent());
        // After the result, the feed must switch back from "away" to "at home".
        TestSupport.waitFor("the feed at home", () -> feedShows(main, "at home") && !feedShows(main, "away"));
    }

    /** The GoogleMap stand-in's markers, as {position, title}. */
    static List<Object[]> markers(GoogleMap map) {
        // The markers list and each marker's options are private fields, read by reflection to get
        // each position and title.
        List<Object[]> out = new ArrayList<>();
        for (Object marker : (List<?>) ReflectionHelpers.getField(map, "markers")) {
            Object options = ReflectionHelpers.getField(marker, "options");
            out.add(new Object[]{ReflectionHelpers.getField(options, "position"), ReflectionHelpers.getField(options, "title")});
        }
        return out;
    }

    @Test
    public void aPostsPlaceShowsOnAMapAndTheMenuTeleportsTheMainScreenThere() throws Exception {
        Location home = TestSupport.randomLocation();
        // The bench is 0.05 degrees north, about 5.6 km from home.
        final Location bench = TestSupport.location(home.getLatitude() + 0.05, home.getLongitude());
        TestSupport.signUp("bench sitter");
        // Gson needs the custom Location adapter to turn the geometry's lat and lng into a
        // Location in GooglePlaceDetails.
        GooglePlaceDetails place = new GsonBuilder()
                .registerTypeAdapter(Location.class, new GooglePlaceDetails.CustomLocationSerializerDeserializer()).create()
                .fromJson("{name: 'Lakeside Bench', place_id: 'bench1', vicinity: 'By the lake', geometry: {location: {lat: "
                        + bench.getLatitude() + ", lng: " + bench.getLongitude() + "}}}", GooglePlaceDetails.class);
        // A one-element array lets the anonymous callback set a flag that the waitFor lambda can
        // read.
        final boolean[] saved = {false};
        CloudCalls.addPost("on the bench", home, null, null, true, place, new CloudCalls.CallbackWrapper<Void>() {
            @Override
            public void onResult(Void result) {
                saved[0] = true;
            }
        });
        TestSupport.waitFor("addPost", () -> saved[0]);
        // This post is 0.07 degrees, about 7.8 km, beyond the bench. It should be out of reach
        // from home but shown once the main screen moves to the bench.
        TestSupport.addPost("beyond the bench", TestSupport.location(bench.getLatitude() + 0.07, home.getLongitude()));
        TestSupport.createSpace("Home space", home);
        TestSupport.setDeviceLocation(home.getLatitude(), home.getLongitude());
        final MainActivity main = TestSupport.launch(MainActivity.class, null);
        final ListView list = MainFeedTest.tab(main, 0).getListView();
        TestSupport.waitFor("the feeds at home", () -> feedShows(main, "on the bench") && spacesShow(main, "Home space"));
        assertFalse(feedShows(main, "beyond the bench"));

        // The place box of the list's child at index 1 belongs to the post made with the place
        // details.
        View box = list.getChildAt(1).findViewById(R.id.postitem_locationbox);
        assertTrue(((TextView) box.findViewById(R.id.postitem_locationtext)).getText().toString().endsWith("Lakeside Bench"));
        box.performClick();
        final TeleportActivity map = (TeleportActivity) TestSupport.launchNext(main);
        assertEquals("Lakeside Bench", map.getTitle().toString());
        // The map arrives asynchronously, so mMap stays null until then.
        TestSupport.waitFor("the map", () -> map.mMap != null);
        // Exactly one marker must stand at the bench's latitude, titled with the place name.
        List<Object[]> marked = markers(map.mMap);
        assertEquals(1, marked.size());
        assertEquals(bench.getLatitude(), ((LatLng) marked.get(0)[0]).latitude, 1e-9);
        assertEquals("Lakeside Bench", marked.get(0)[1]);

        shadowOf(map).clickMenuItem(R.id.menu_teleport);
        TestSupport.waitFor("the teleport", map::isFinishing);
        // Android clears the screens above the singleTop main screen and hands it the intent
        Intent back = shadowOf(map).getNextStartedActivity();
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, main.getPackageManager().getActivityInfo(main.getComponentName(), 0).launchMode);
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Robolectric does not deliver the intent itself, so onNewIntent is called by hand, as
        // Android would for a singleTop screen with CLEAR_TOP.
        main.onNewIntent(back);
        TestSupport.waitFor("the feeds at the bench", () -> feedShows(main, "beyond the bench") && spacesShow(main, "Home space"));
        ListView spaces = main.mSectionsPagerAdapter.getItemAt(1).getView().findViewById(R.id.omnio_list);
        // Home space lies 0.05 degrees, about 5.6 km, south of the bench, and its row must read "5
        // km".
        assertEquals("5 km", ((TextView) spaces.getChildAt(1).findViewById(R.id.hubitem_locationtext)).getText().toString());
        assertEquals(bench.getLatitude(), MainScreenTest.mapShown(main).getLatitude(), 1e-9);

        // a map screen without a map (an action it does not know) only says so
        TeleportActivity none = TestSupport.launch(TeleportActivity.class, new Intent("somewhere"));
        shadowOf(none).clickMenuItem(R.id.menu_teleport);
        // The toast is the only effect, and the screen stays open.
        assertEquals(none.getString(R.string.map_not_ready), ShadowToast.getTextOfLatestToast());
        assertFalse(none.isFinishing());
    }

    @Test
    public void aPlacePickedWhileTheFeedStillLoadsIsTheOneShown() throws Exception {
        Location home = TestSupport.randomLocation();
        Location away = TestSupport.location(home.getLatitude() + 1, home.getLongitude());
        TestSupport.signUp("hasty");
        TestSupport.addPost("at home", home);
        TestSupport.addPost("away", away);
        TestSupport.setDeviceLocation(home.getLatitude(), home.getLongitude());
        final MainActivity main = TestSupport.launch(MainActivity.class, null);
        TestSupport.waitFor("the feed at home", () -> feedShows(main, "at home"));

        // onRefresh starts a load for home that may still finish after the teleport.
        MainFeedTest.tab(main, 0).onRefresh(); // pulled down: a refresh at home is on its way
        OmnioLocationCache.setManualLocation(away, main); // what TeleportLight does with a picked place,
        main.onActivityResult(MainActivity.TELEPORT_REQUEST_CODE, Activity.RESULT_OK, new Intent()); // and its result
        // The later place must win. A home result landing late must not replace the away feed.
        TestSupport.waitFor("the feed away", () -> feedShows(main, "away") && !feedShows(main, "at home"));
    }
}
