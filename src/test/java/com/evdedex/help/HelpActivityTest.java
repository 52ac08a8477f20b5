/*
 * Tests the help screen. HelpActivity opens with HelpFragment's index in the fragment container.
 * Tapping a row puts a WebViewFragment there that loads the row's page from the assets, and back
 * brings the index again. The Feedback row opens a dialog whose text is saved as a Feedback row on
 * the server. A second test reaches the karma page from the karma box on a user's profile.
 */
package com.evdedex.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evdedex.TestSupport;
import com.evdedex.data.OmnioUser;
import com.evdedex.profile.UserProfileActivity;
import com.evdedex.ui.WebViewFragment;
import com.parse.ParseUser;

import in.agora.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

/** The help screen: its index, the pages from the assets, and feedback. */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    /** Taps the index row with the title given, scrolled into view as the user would. */
    private static void tapRow(HelpActivity help, String title) throws Exception {
        RecyclerView rows = (RecyclerView) help.findViewById(R.id.help_recyclerview);
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            // Rows are matched by position in HelpItem.getHelpIndex(), assuming the adapter lists
            // the index in that order; the title check on the tapped row confirms it.
            if (title.equals(HelpItem.getHelpIndex().get(i).getTitle())) {
                // findViewHolderForAdapterPosition gives null for rows not laid out, so the row is
                // scrolled into view and the looper settled first.
                rows.scrollToPosition(i);
                TestSupport.settle(50);
                View row = rows.findViewHolderForAdapterPosition(i).itemView;
                assertEquals(title, ((TextView) row.findViewById(R.id.helpitem_title)).getText().toString());
                row.performClick();
                TestSupport.settle(50);
                return;
            }
        }
        // Reached only when no index entry has that title.
        throw new AssertionError("no row " + title);
    }

    private static String shownPage(android.support.v4.app.FragmentActivity screen) {
        Fragment shown = screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(shown instanceof WebViewFragment);
        // The URL last loaded into the page's web view is compared with the HelpItem page
        // constants.
        return shadowOf((WebView) shown.getView().findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void theIndexOpensAPageInPlaceAndSendsFeedback() throws Exception {
        TestSupport.signUp("helpme");
        HelpActivity help = TestSupport.launch(HelpActivity.class, null);
        assertTrue(help.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof HelpFragment);
        assertEquals(12, ((RecyclerView) help.findViewById(R.id.help_recyclerview)).getAdapter().getItemCount());
        for (HelpItem item : HelpItem.getHelpIndex()) {
            // Rows without a URL are skipped; for the others, stripping the android_asset prefix
            // leaves the asset path, and open throws if that page is not packaged.
            if (item.getUrl() != null) { // each page is in the app's assets
                help.getAssets().open(item.getUrl().replace("file:///android_asset/", "")).close();
            }
        }

        tapRow(help, "Teleport");
        assertEquals(HelpItem.HELP_TELEPORT, shownPage(help));
        help.onBackPressed();
        TestSupport.settle(50);
        // Back takes the page off and brings the index fragment back into the container.
        assertTrue(help.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof HelpFragment);

        tapRow(help, "Feedback");
        MaterialDialog dialog = (MaterialDialog) ((CreateFeedbackDialogFragment) help.getSupportFragmentManager()
                .findFragmentByTag("feedback")).getDialog();
        View send = dialog.getActionButton(DialogAction.POSITIVE);
        EditText text = (EditText) dialog.getCustomView().findViewById(R.id.feedback_text);
        text.setText("   ");
        // Text of spaces only keeps the send button disabled, so blank feedback cannot be sent.
        assertFalse(send.isEnabled());
        String feedback = "More spaces please " + UUID.randomUUID();
        text.setText(feedback);
        assertTrue(send.isEnabled());
        send.performClick();
        TestSupport.waitFor("feedback sent", () -> help.getString(R.string.toast_feedbacksent).equals(ShadowToast.getTextOfLatestToast()));
        // The server row is found by the unique feedback text, and its user pointer must be the
        // signed-in user.
        JSONObject row = TestSupport.serverFind("classes/Feedback", new JSONObject().put("feedback", feedback).toString()).getJSONObject(0);
        assertEquals(ParseUser.getCurrentUser().getObjectId(), row.getJSONObject("user").getString("objectId"));
    }

    @Test
    public void theKarmaBoxOfAProfileOpensTheKarmaPage() throws Exception {
        ParseUser me = TestSupport.signUp("karmic");
        UserProfileActivity profile = TestSupport.launch(UserProfileActivity.class,
                UserProfileActivity.getStartActivityIntent(RuntimeEnvironment.getApplication(), new OmnioUser(me)));
        profile.findViewById(R.id.userprofile_karma_box).performClick();
        HelpActivity help = (HelpActivity) TestSupport.launchNext(profile);
        // The karma box starts HelpActivity on the karma page directly, not on the index.
        assertEquals(HelpItem.HELP_KARMA, shownPage(help));
    }
}
