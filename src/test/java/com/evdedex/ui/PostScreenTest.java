/*
 * Robolectric tests that drive the post screen through real screens and real server calls, with
 * PostSteps and TestSupport doing the sign-up, posting, replying and screen launching. Each test
 * signs up a fresh user first, because posts and replies are made as the signed-in user. The small
 * helpers below read the post's header, open a post by link, send a message and check the
 * full-screen image. The tests cover reply paging, a text reply shown before it is saved, a failed
 * or empty reply, and pictures opened full screen from a post and from a reply.
 */
package com.evdedex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evdedex.TestSupport;
import com.evdedex.adapters.ReplyListAdapter;
import com.evdedex.data.UnsavedReply;

import in.agora.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

/** Jobs 3, 4 and 8: the post screen and its replies, replying, and an image full screen. */
@RunWith(RobolectricTestRunner.class)
public class PostScreenTest {

    /**
     * Looks the id up from the root of the fragment's holder rather than from the activity,
     * because the post's own text, author and reply count live there.
     */
    static String header(PostActivity screen, int id) {
        return ((TextView) screen.fragment.holder.getRootView().findViewById(id)).getText().toString();
    }

    /**
     * A view intent whose Uri ends with the post id, as a shared link would arrive; the screen has
     * to load the post from that id alone.
     */
    static PostActivity link(String postId) {
        return TestSupport.launch(PostActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.placeboard.example/p/" + postId)));
    }

    /**
     * Typing and tapping send happen on the calling thread, so callers can check the list, count
     * and box straight after.
     */
    static void write(PostActivity screen, String text) {
        ((EditText) screen.findViewById(R.id.messageBox)).setText(text);
        screen.findViewById(R.id.sendButton).performClick();
    }

    /** Waits for the full-screen image, zooms it and closes the screen. */
    static void zoomAndClose(FullScreenImageActivity full) throws Exception {
        ImageView image = (ImageView) full.findViewById(R.id.imgDisplay);
        // The spinner turning GONE marks the end of loading; the drawable and the MATRIX scale
        // type are only checked after that.
        TestSupport.waitFor("image", () -> full.findViewById(R.id.loadingSpinner).getVisibility() == View.GONE);
        assertNotNull(image.getDrawable());
        assertEquals(ImageView.ScaleType.MATRIX, image.getScaleType());
        // Setting scale 2 and reading it back shows the attacher really zooms the image.
        full.mAttacher.setScale(2f);
        assertEquals(2f, full.mAttacher.getScale(), 0.01f);
        full.findViewById(R.id.btnClose).performClick();
        assertTrue(full.isFinishing());
    }

    @Test
    public void aPostOpensFromItsCardOrALinkWithItsRepliesOldestFirstPageByPage() throws Exception {
        // 23 replies are one full page of 20 plus a second page of 3.
        TestSupport.signUp("talker");
        Location here = TestSupport.randomLocation();
        String text = "many replies " + UUID.randomUUID();
        String postId = PostSteps.post(here, text);
        // Two-digit numbers ("reply 00" to "reply 22") make the oldest-first order easy to check
        // by index.
        for (int i = 0; i < 23; i++) {
            PostSteps.reply(postId, String.format("reply %02d", i));
        }
        PostActivity screen = PostSteps.openPost(PostSteps.mainAt(here), text);
        assertEquals(text, header(screen, R.id.postitem_posttext));
        // The reply button shows all 23, although only 20 are loaded yet.
        assertEquals("23", header(screen, R.id.postitem_replybutton));
        assertEquals(View.GONE, screen.fragment.holder.hubitem_favorite.getVisibility()); // no space to favorite
        ReplyListAdapter replies = screen.fragment.adapter;
        // The first page holds replies 00 to 19, oldest first.
        assertEquals(20, replies.getCount());
        assertEquals("reply 00", replies.getItem(0).getText());
        assertEquals("reply 19", replies.getItem(19).getText());

        ListView list = (ListView) screen.findViewById(R.id.omnio_list);
        // Scrolling to the last row asks for the next page, which brings the count from 20 to 23.
        list.setSelection(list.getCount() - 1);
        TestSupport.waitFor("next page", () -> replies.getCount() == 23);
        assertEquals("reply 22", replies.getItem(22).getText());
        // After a short wait the count must still be 23, so reaching the end does not load the
        // same page twice.
        TestSupport.settle(300);
        assertEquals(23, replies.getCount());

        // The same post opened by link must show the same text, author and count.
        PostActivity linked = link(postId);
        TestSupport.waitFor("getPost", () -> text.equals(header(linked, R.id.postitem_posttext)));
        assertEquals("talker", header(linked, R.id.postitem_persontext));
        assertEquals("23", header(linked, R.id.postitem_replybutton));
        // isShowingPost gives the id of the post on screen.
        assertEquals(postId, PostActivity.isShowingPost());
        PostSteps.waitForCard(linked, "reply 00");
    }

    @Test
    public void aTextReplyShowsAtOnceAndIsSaved() throws Exception {
        TestSupport.signUp("replier");
        Location here = TestSupport.randomLocation();
        String text = "reply to me " + UUID.randomUUID();
        String postId = PostSteps.post(here, text);
        PostActivity screen = PostSteps.openPost(PostSteps.mainAt(here), text);

        write(screen, "me too");
        // The only reply, so item 0 is the one just sent, still unsaved.
        UnsavedReply sent = (UnsavedReply) screen.fragment.adapter.getItem(0);
        assertEquals("me too", sent.getText());
        // The count rises from 0 to 1 at once, before the server answers.
        assertEquals("1", header(screen, R.id.postitem_replybutton));
        assertEquals("", ((EditText) screen.findViewById(R.id.messageBox)).getText().toString());
        // getView with a null convertView draws the row as it is now, with the saving spinner
        // showing.
        View row = screen.fragment.adapter.getView(0, null, (ListView) screen.findViewById(R.id.omnio_list)); // as drawn now
        assertEquals(View.VISIBLE, row.findViewById(R.id.replyitem_savingspinner).getVisibility());
        TestSupport.waitFor("saved", sent::getSavedStatus);
        assertEquals(1, PostSteps.fetch(postId).getNoReplies());
        // The row is found again after saving, because the list redraws it without the spinner.
        TestSupport.waitFor("spinner gone", () -> PostSteps.waitForCard(screen, "me too")
                .findViewById(R.id.replyitem_savingspinner).getVisibility() == View.GONE);
    }

    @Test
    public void aFailedReplySaysSoAndAnEmptyOneIsNotSent() throws Exception {
        TestSupport.signUp("replier");
        // A random id that exists nowhere on the server, so saving a reply to it fails.
        PostActivity screen = link("gone" + UUID.randomUUID().toString().substring(0, 6)); // a post no longer there
        // Lets the failed post load finish before typing.
        TestSupport.settle(500);
        // A message of spaces only is not added to the list.
        write(screen, "   ");
        assertEquals(0, screen.fragment.adapter.getCount());

        write(screen, "anyone?");
        // The count goes up to 1 at once, then back to 0 when the failure toast comes; the reply
        // stays in the list as not saved.
        assertEquals(1, screen.fragment.post.getNoReplies());
        TestSupport.waitFor("failure", () -> "Failed to save message".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, screen.fragment.post.getNoReplies());
        assertFalse(((UnsavedReply) screen.fragment.adapter.getItem(0)).getSavedStatus());
    }

    @Test
    public void aPostsPhotoOpensFullScreenZoomsAndCloses() throws Exception {
        TestSupport.signUp("photographer");
        Location here = TestSupport.randomLocation();
        String text = "big picture " + UUID.randomUUID();
        // A post carrying an uploaded 30 by 20 picture.
        PostSteps.post(here, text, true);
        MainActivity main = PostSteps.mainAt(here);
        PostSteps.waitForCard(main, text).findViewById(R.id.postitem_image).performClick();
        // The activity is built from the intent the feed started and only created and started, so
        // the image is still loading.
        ActivityController<FullScreenImageActivity> full = Robolectric.buildActivity(FullScreenImageActivity.class,
                shadowOf(main).getNextStartedActivity()).create().start();
        assertEquals(View.VISIBLE, full.get().findViewById(R.id.loadingSpinner).getVisibility());
        full.stop(); // the user leaves before the picture has come, and returns
        TestSupport.settle(500);
        // Coming back runs the remaining lifecycle; the image must still arrive and zoom after the
        // stop.
        full.restart().start().postCreate(null).resume().visible();
        zoomAndClose(full.get());
    }

    @Test
    public void anImageReplyIsSavedAndOpensFullScreenBeforeAndAfter() throws Exception {
        TestSupport.signUp("replier");
        Location here = TestSupport.randomLocation();
        String text = "reply with a picture " + UUID.randomUUID();
        String postId = PostSteps.post(here, text);
        MainActivity main = PostSteps.mainAt(here);
        PostActivity screen = PostSteps.openPost(main, text);
        // Gallery, not camera: PostSteps.pick answers with a 40 by 30 PNG.
        PostSteps.pick(screen, screen.findViewById(R.id.imageButton), false);
        TestSupport.waitFor("image", () -> screen.fragment.selectedBitmap != null);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.replyImageBox).getVisibility());
        write(screen, "see");
        // Sending hides the picked image's preview box.
        assertEquals(View.GONE, screen.findViewById(R.id.replyImageBox).getVisibility());
        UnsavedReply sent = (UnsavedReply) screen.fragment.adapter.getItem(0);
        // Tapped before the save ends, so the image shown is the one on the device.
        PostSteps.waitForCard(screen, "see").findViewById(R.id.postitem_image).performClick(); // the picture on the device
        zoomAndClose((FullScreenImageActivity) TestSupport.launchNext(screen));

        TestSupport.waitFor("saved", sent::getSavedStatus);
        assertEquals(1, PostSteps.fetch(postId).getNoReplies());
        PostActivity again = PostSteps.openPost(main, text);
        // Reopened, the reply's picture now comes from the server as a photo file.
        assertNotNull(again.fragment.adapter.getItem(0).getPhotoFile());
        PostSteps.waitForCard(again, "see").findViewById(R.id.postitem_image).performClick(); // the picture from the server
        zoomAndClose((FullScreenImageActivity) TestSupport.launchNext(again));
    }
}
