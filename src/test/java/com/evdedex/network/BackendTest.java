/*
 * Exercises the app's own network classes against the backend. One test signs up and saves a post
 * through CloudCalls.addPost. It then loads the super feed through SuperFeedAdapter at about 0.001
 * degree and at 1 degree away from the post. The other test sends a places request through Volley
 * and checks every result. Callbacks write into one-element arrays, because anonymous classes and
 * lambdas may only capture effectively final locals, and TestSupport.waitFor polls those arrays.
 */
package com.evdedex.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.location.Location;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evdedex.TestSupport;
import com.evdedex.adapters.SuperFeedAdapter;
import com.evdedex.data.GooglePlaceDetails;
import com.evdedex.data.SuperFeed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** The app's own calls reach the backend stand-in and read its answers. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {

    /**
     * Asks the adapter for fresh data at the given location and waits for freshDataLoaded. It then
     * copies the adapter's items into a list in adapter order.
     */
    private static List<SuperFeed> superFeed(Activity activity, Location location) throws Exception {
        final SuperFeedAdapter adapter = new SuperFeedAdapter(activity, "getSuperFeed", "getSuperFeed");
        CloudCodeParams params = new CloudCodeParams();
        params.setLocation(location, true);
        adapter.loadFreshData(params);
        TestSupport.waitFor("getSuperFeed", adapter::freshDataLoaded);
        List<SuperFeed> feed = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            feed.add(adapter.getItem(i));
        }
        return feed;
    }

    @Test
    public void aPostIsFoundNearItsLocationAndNotFarAway() throws Exception {
        Random random = new Random();
        Location here = TestSupport.randomLocation();
        TestSupport.signUp("poster");
        String comment = "hello from here " + random.nextInt();
        final Exception[] error = {null};
        final boolean[] saved = {false};
        CloudCalls.addPost(comment, here, null, null, false, null, new CloudCalls.CallbackWrapper<Void>() {
            @Override
            public void onResult(Void result) {
                saved[0] = true;
            }

            @Override
            public void onError(Exception e) {
                error[0] = e;
            }
        });
        // Stops waiting on either outcome, so a server error fails at the assertion below rather
        // than as a timeout.
        TestSupport.waitFor("addPost", () -> saved[0] || error[0] != null);
        assertNull(error[0]);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // 0.001 degree of latitude is about 111 m, close enough for the new post to be the first
        // item. The last item must be a simpleShare entry.
        List<SuperFeed> near = superFeed(activity, TestSupport.location(here.getLatitude() + 0.001, here.getLongitude()));
        assertEquals("post", near.get(0).type);
        assertEquals(comment, near.get(0).post.getText());
        assertEquals("simpleShare", near.get(near.size() - 1).type);

        // One degree of latitude is about 111 km, and no item there may be the new post.
        List<SuperFeed> far = superFeed(activity, TestSupport.location(here.getLatitude() + 1, here.getLongitude()));
        for (SuperFeed item : far) {
            assertFalse(item.post != null && comment.equals(item.post.getText()));
        }
    }

    @Test
    public void nearbySearchFindsAPlace() throws Exception {
        final VolleyPlacesRequest.GooglePlacesResponse[] answer = {null};
        String url = VolleyPlacesRequest.buildUrl("Cubbon", TestSupport.location(12.9716, 77.5946), 5000);
        // The error listener turns a failed request into an AssertionError.
        VolleySingleton.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).addToRequestQueue(
                new VolleyPlacesRequest(url, response -> answer[0] = response, (Response.ErrorListener) (VolleyError e) -> { throw new AssertionError(e); }));
        TestSupport.waitFor("nearbysearch", () -> answer[0] != null);
        assertFalse(answer[0].results.isEmpty());
        for (GooglePlaceDetails place : answer[0].results) {
            assertTrue(place.getName().contains("Cubbon"));
        }
    }
}
