/*
 * Tests the main screen's nearby spaces tab. One user creates three spaces at growing distances, a
 * second user signs up, and the test switches tabs by tapping the tab text SPACES, then checks
 * nearest-first order, follow and unfollow, and opening a space. Server state is confirmed through
 * details, which turns an asynchronous cloud call into a blocking one and is reused by
 * MainScreenTest.
 */
package com.evdedex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.evdedex.TestSupport;
import com.evdedex.data.OmnioHub;
import com.evdedex.data.OmnioHubDetails;
import com.evdedex.network.CloudCalls;

import in.agora.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The main screen's nearby spaces tab (MainHubFragment over getHubs). */
@RunWith(RobolectricTestRunner.class)
public class MainHubTest {

    /**
     * Blocks until getFullHubInfo answers by polling a shared slot; if onError fires, the cast on
     * return throws ClassCastException, so the caller fails.
     */
    static OmnioHubDetails details(String hubId) throws Exception {
        // A one-element Object array lets the anonymous callback write back, and holds either a
        // result or an exception.
        final Object[] answer = {null};
        CloudCalls.getFullHubInfo(hubId, new CloudCalls.CallbackWrapper<OmnioHubDetails>() {
            @Override
            public void onResult(OmnioHubDetails result) {
                answer[0] = result;
            }

            @Override
            public void onError(Exception e) {
                answer[0] = e;
            }
        });
        TestSupport.waitFor("getHubDetails", () -> answer[0] != null);
        return (OmnioHubDetails) answer[0];
    }

    /**
     * Depth-first search for the first TextView whose text matches exactly; returns null if none
     * does.
     */
    static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        // The ViewGroup check sits in the loop condition, so leaves and plain views skip the loop.
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            View found = withText(((android.view.ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void showSpacesTab(MainActivity main) {
        // Throws NullPointerException if no view in the tab strip reads exactly SPACES.
        withText(main.findViewById(R.id.sliding_tabs), "SPACES").performClick();
    }

    @Test
    public void nearbySpacesNearestFirstAreFollowedUnfollowedAndOpened() throws Exception {
        Location here = TestSupport.randomLocation();
        TestSupport.signUp("creator");
        // The spaces lie 0.001, 0.05 and 1 degree away; two rows are expected, so the farthest one
        // must be left out.
        TestSupport.createSpace("Further space", TestSupport.location(here.getLatitude() + 0.05, here.getLongitude()));
        final OmnioHub near = TestSupport.createSpace("Near space", TestSupport.location(here.getLatitude() + 0.001, here.getLongitude()));
        TestSupport.createSpace("Far space", TestSupport.location(here.getLatitude() + 1, here.getLongitude()));
        // The spaces belong to the creator, and the follower is now the signed-in user.
        TestSupport.signUp("follower");

        TestSupport.setDeviceLocation(here.getLatitude(), here.getLongitude());
        MainActivity main = TestSupport.launch(MainActivity.class, null);
        showSpacesTab(main);
        assertEquals(1, main.mViewPager.getCurrentItem());
        final ListView list = main.mSectionsPagerAdapter.getItemAt(1).getView().findViewById(R.id.omnio_list);
        // Child 0 is a header, so at least three laid-out children are needed before rows 1 and 2
        // can be read with getChildAt.
        TestSupport.waitFor("the nearby spaces", () -> list.isShown() && MainFeedTest.rows(list) == 2 && list.getChildCount() >= 3);

        View row = list.getChildAt(1);
        assertEquals("Near space", ((TextView) row.findViewById(R.id.hubitem_hubtext)).getText().toString());
        assertEquals("Nearby", ((TextView) row.findViewById(R.id.hubitem_locationtext)).getText().toString());
        assertEquals("Further space", ((TextView) list.getChildAt(2).findViewById(R.id.hubitem_hubtext)).getText().toString());

        CompoundButton follow = row.findViewById(R.id.hubitem_favorite);
        assertEquals("+ Follow", follow.getText().toString());
        follow.performClick();
        // The toast and the label change at once, before the server agrees; the server is checked
        // by polling below.
        assertEquals("You joined this space.", ShadowToast.getTextOfLatestToast());
        assertEquals("Unfollow", follow.getText().toString());
        assertEquals("1 member,", ((TextView) row.findViewById(R.id.hubitem_nofavorite)).getText().toString());
        // Each poll calls details again, which sends a fresh request.
        TestSupport.waitFor("saveHub", () -> details(near.getObjectId()).getFavorite());

        follow.performClick();
        assertEquals("You left this space.", ShadowToast.getTextOfLatestToast());
        assertEquals("+ Follow", follow.getText().toString());
        TestSupport.waitFor("unsaveHub", () -> !details(near.getObjectId()).getFavorite());

        row.performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(HubActivity.class.getName(), opened.getComponent().getClassName());
        // The opened screen receives the tapped space as the HUB_DATA parcelable.
        assertEquals(near.getObjectId(), ((OmnioHub) opened.getParcelableExtra(HubActivity.HUB_DATA)).getObjectId());
    }
}
