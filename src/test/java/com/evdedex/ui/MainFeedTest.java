/*
 * Runs the main screen's first pager tab against a backend seeded through TestSupport. Each test
 * signs up a user, adds posts near a random location, sets the device location there, launches
 * MainActivity and polls the tab's ListView with waitFor until the expected rows appear. The
 * static helpers map data rows to adapter positions by skipping header and footer views, and
 * MainHubTest reuses rows. The tests cover ordering and the closing invite card, paging and
 * refresh, the empty state, recreation, the loading-text timer, and the offline view. The offline
 * test changes JVM-wide proxy and connectivity state and puts both back in a finally block.
 */
package com.evdedex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.evdedex.TestSupport;
import com.evdedex.adapters.ViewHolders.FeedShare;
import com.evdedex.data.SuperFeed;

import in.agora.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

/** The main screen's nearby posts tab (MainPostFragment over getSuperFeed). */
@RunWith(RobolectricTestRunner.class)
public class MainFeedTest {

    /**
     * The device location is set before launch so that the first feed request made on start
     * already uses it.
     */
    static MainActivity startAt(Location here) {
        TestSupport.setDeviceLocation(here.getLatitude(), here.getLongitude());
        return TestSupport.launch(MainActivity.class, null);
    }

    static OmnioFragment tab(MainActivity main, int index) {
        // Assumes the pager item at the index is an OmnioFragment; index 0 is the posts feed.
        return (OmnioFragment) main.mSectionsPagerAdapter.getItemAt(index);
    }

    static SuperFeed item(ListView list, int row) {
        // The row is a zero-based data row; getItemAtPosition counts header views, so with one
        // header row 0 is read from position 1.
        return (SuperFeed) list.getItemAtPosition(row + list.getHeaderViewsCount());
    }

    static int rows(ListView list) {
        // Only entries between headers and footers count, and the trailing invite card is one of
        // them, so two posts give 3.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    @Test
    public void nearbyPostsShowNewestFirstAndEndWithTheInviteCard() throws Exception {
        Location here = TestSupport.randomLocation();
        TestSupport.signUp("feeder");
        TestSupport.addPost("first here", here);
        // A post 0.01 degrees away still shows, while the 0.2 degree one must be left out, because
        // the wait below expects two posts plus the card.
        TestSupport.addPost("second here", TestSupport.location(here.getLatitude() + 0.01, here.getLongitude()));
        TestSupport.addPost("too far", TestSupport.location(here.getLatitude() + 0.2, here.getLongitude()));

        MainActivity main = startAt(here);
        final ListView list = tab(main, 0).getListView();
        TestSupport.waitFor("the nearby posts", () -> list.isShown() && rows(list) == 3);

        // Newest first: the post added second comes first.
        assertEquals("second here", item(list, 0).post.getText());
        assertEquals("first here", item(list, 1).post.getText());
        assertEquals("simpleShare", item(list, 2).type);
        // Adapter position 1 is data row 0 here, so these lookups rely on the list having exactly
        // one header view; position 3 below is the invite card in row 2.
        View first = list.getAdapter().getView(1, null, list);
        assertEquals("second here", ((TextView) first.findViewById(R.id.postitem_posttext)).getText().toString());
        FeedShare invite = (FeedShare) list.getAdapter().getView(3, null, list).getTag();
        assertEquals("Invite your friends", invite.title.getText().toString());
        assertEquals(View.VISIBLE, invite.shareButton.getVisibility());
        assertEquals("Share", invite.shareButton.getText().toString());
    }

    @Test
    public void theNextPageLoadsOnScrollAndAPullRefreshesTheFeed() throws Exception {
        Location here = TestSupport.randomLocation();
        TestSupport.signUp("pager");
        // 21 posts is one more than the first page of 20, so exactly one post arrives with the
        // next page.
        for (int i = 1; i <= 21; i++) {
            TestSupport.addPost("post " + i, here);
        }
        MainActivity main = startAt(here);
        final OmnioFragment feed = tab(main, 0);
        final ListView list = feed.getListView();
        TestSupport.waitFor("the first page", () -> list.isShown() && rows(list) == 20);
        assertEquals("post 21", item(list, 0).post.getText());
        // The footer spinner stays visible while another page may come and is expected to be gone
        // once the last page is in.
        View footerSpinner = feed.getView().findViewById(R.id.footer_spinner);
        assertEquals(View.VISIBLE, footerSpinner.getVisibility());

        // Jumping to the last adapter position, the footer, is what should make the fragment ask
        // for the next page.
        list.setSelection(list.getAdapter().getCount() - 1);
        // the next frame lays the scrolled list out
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // 22 rows are the 21 posts plus the invite card, which only appears after the last page.
        TestSupport.waitFor("the next page", () -> rows(list) == 22);
        assertEquals("post 1", item(list, 20).post.getText());
        assertEquals("simpleShare", item(list, 21).type);
        assertEquals(View.GONE, footerSpinner.getVisibility());

        TestSupport.addPost("post 22", here);
        // The refresh is started through the fragment's callback directly, with no pull gesture.
        feed.onRefresh();
        // The new head post and the full count are awaited separately; 23 rows are 22 posts plus
        // the card.
        TestSupport.waitFor("the refreshed feed", () -> "post 22".equals(item(list, 0).post.getText()));
        TestSupport.waitFor("the rest of it", () -> rows(list) == 23);
        assertEquals("post 1", item(list, 21).post.getText());
    }

    @Test
    public void aPlaceWithoutPostsShowsTheEmptyViewUntilATapFindsOne() throws Exception {
        Location here = TestSupport.randomLocation();
        TestSupport.signUp("first one");
        MainActivity main = startAt(here);
        final OmnioFragment feed = tab(main, 0);
        final View empty = feed.getView().findViewById(R.id.noDataView);
        // A fresh random location has no posts, so the empty view replaces the hidden list.
        TestSupport.waitFor("the empty view", empty::isShown);
        assertEquals(View.GONE, feed.getListView().getVisibility());
        // The empty view's share button opens the BottomSheet share dialog.
        empty.findViewById(R.id.shareButton).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof BottomSheet);

        TestSupport.addPost("the first post", here);
        // Tapping the empty view itself reloads the feed; 2 rows are the new post plus the card.
        empty.performClick();
        final ListView list = feed.getListView();
        TestSupport.waitFor("the feed", () -> list.isShown() && rows(list) == 2);
        assertEquals("the first post", item(list, 0).post.getText());
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void aTurnedScreenShowsTheLoadedFeedAgain() throws Exception {
        Location here = TestSupport.randomLocation();
        TestSupport.signUp("turner");
        TestSupport.addPost("still here", here);
        TestSupport.setDeviceLocation(here.getLatitude(), here.getLongitude());
        // Built through an ActivityController, not TestSupport.launch, so the same controller can
        // recreate the activity.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        final ListView list = tab(screen.get(), 0).getListView();
        TestSupport.waitFor("the feed", () -> list.isShown() && rows(list) == 2);

        // Recreation stands for a configuration change; after a short settle the feed must be
        // showing its data with the loading spinner gone.
        screen.recreate();
        OmnioFragment feed = tab(screen.get(), 0);
        TestSupport.settle(300);
        assertTrue(feed.getListView().isShown());
        assertEquals("still here", item(feed.getListView(), 0).post.getText());
        assertEquals(View.GONE, feed.getView().findViewById(R.id.loading_spinner).getVisibility());
    }

    @Test
    public void theLoadingWordsStartOverWhenShownAgainAndGiveUpAfterFiveLines() throws Exception {
        TestSupport.signUp("waiter");
        MainActivity main = startAt(TestSupport.randomLocation());
        TextView words = tab(main, 0).getView().findViewById(R.id.loading_spinner_text);
        for (int i = 0; i < 2; i++) { // hidden and shown again within three seconds
            words.setVisibility(View.GONE);
            words.setVisibility(View.VISIBLE);
            // Each pass hides and reshows the text and then advances one second, two seconds in
            // all, which stays under the three-second step, so the first line is expected again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals("Loading your feed..", words.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15500)); // five lines, one every 3 s
        assertNotEquals("Taking too long. Please try again in some time", words.getText().toString());
        // At 15.5 s the give-up line has not shown yet; two more seconds must bring it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Taking too long. Please try again in some time", words.getText().toString());
    }

    /** Offline: the host has no network and connections to the server fail. */
    @Test
    public void offlineTheFeedShowsTheNoNetworkViewAndATapRetriesOnceOnline() throws Exception {
        Location here = TestSupport.randomLocation();
        TestSupport.signUp("offline");
        TestSupport.addPost("still here", here);
        // The active network is saved first so that both the retry step and the finally block can
        // restore it.
        ConnectivityManager connectivity = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network is how the app is made to see no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ProxySelector direct = ProxySelector.getDefault();
        // Port 0 takes any free loopback port; the socket acts as a proxy that drops every
        // connection.
        final ServerSocket deadEnd = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        try {
            // Accepting and closing each connection at once makes requests fail quickly instead of
            // hanging; the loop ends when accept throws after deadEnd is closed in finally.
            Thread closer = new Thread(() -> {
                while (true) {
                    try {
                        deadEnd.accept().close();
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            // Daemon, so the thread can never keep the JVM alive.
            closer.setDaemon(true);
            closer.start();
            // Every URI goes through the dead proxy, for any client in this JVM that consults the
            // default ProxySelector.
            ProxySelector.setDefault(new ProxySelector() {
                @Override
                public List<Proxy> select(URI uri) {
                    return Collections.singletonList(new Proxy(Proxy.Type.HTTP, deadEnd.getLocalSocketAddress()));
                }

                @Override
                public void connectFailed(URI uri, SocketAddress address, IOException e) {
                }
            });
            MainActivity main = startAt(here);
            final View noNetwork = tab(main, 0).getView().findViewById(R.id.noNetworkView);
            TestSupport.waitFor("the no-network view", noNetwork::isShown);
            final ListView list = tab(main, 0).getListView();
            assertEquals(View.GONE, list.getVisibility());
            // The toolbar subtitle reports the offline state.
            assertEquals("Offline", ((Toolbar) main.findViewById(R.id.toolbar_actionbar)).getSubtitle().toString());

            // Network and proxy are restored before the tap so that the retry can reach the
            // server.
            ProxySelector.setDefault(direct);
            shadowOf(connectivity).setActiveNetworkInfo(network);
            noNetwork.performClick();
            TestSupport.waitFor("the feed", () -> list.isShown() && rows(list) == 2);
            assertEquals("still here", item(list, 0).post.getText());
            assertEquals(View.GONE, noNetwork.getVisibility());
        } finally {
            // Runs even when an assertion fails, so later tests see the normal proxy and network;
            // closing the socket also ends the closer thread.
            ProxySelector.setDefault(direct);
            deadEnd.close();
            shadowOf(connectivity).setActiveNetworkInfo(network);
        }
    }
}
