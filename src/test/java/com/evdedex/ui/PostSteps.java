package com.evdedex.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evdedex.TestSupport;
import com.evdedex.adapters.SuperFeedAdapter;
import com.evdedex.data.OmnioPost;
import com.evdedex.data.UnsavedReply;
import com.evdedex.network.CloudCalls;
import com.parse.ParseFile;
import com.parse.ParseUser;

import in.agora.R;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

/** Steps of the posts and replies tests: what the screen shows, a card's menu, posts made through CloudCalls, a photo picked. */
public final class PostSteps {

    private PostSteps() {
    }

    /** The first view under root that matches, or null. */
    public static View find(View root, Predicate<View> matches) {
        for (int i = 0; !matches.test(root) && root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), matches);
            if (found != null) {
                return found;
            }
        }
        return matches.test(root) ? root : null;
    }

    /** The shown view of that id (a hidden one of the same id may come first). */
    public static View shown(View root, int id) {
        return find(root, v -> v.getId() == id && v.isShown());
    }

    /** The list row on screen (a post's card or a reply) showing that text, or null. */
    public static View card(View root, String text) {
        View row = find(root, v -> v.getId() == R.id.postitem_posttext && v.isShown() && text.equals(((TextView) v).getText().toString()));
        while (row != null && !(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    public static View waitForCard(Activity screen, String text) throws Exception {
        TestSupport.waitFor("card " + text, () -> card(screen.getWindow().getDecorView(), text) != null);
        return card(screen.getWindow().getDecorView(), text);
    }

    public static MainPostFragment postsTab(MainActivity main) {
        return (MainPostFragment) main.mSectionsPagerAdapter.getItemAt(MainActivity.SectionsPagerAdapter.POST_TAB_NUM);
    }

    /** Pulls the main screen's feed to refresh it and waits for the answer. */
    public static SuperFeedAdapter refreshFeed(MainActivity main) throws Exception {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MainPostFragment) {
                ListView list = (ListView) f.getView().findViewById(R.id.omnio_list);
                SuperFeedAdapter feed = (SuperFeedAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
                MainPostFragment tab = (MainPostFragment) f;
                boolean[] loaded = {false};
                // the adapter keeps one listener: the tab hears this load too, and later ones itself
                feed.addOnCloudLoadListener((n, e, mode) -> { loaded[0] = true; tab.onLoaded(n, e, mode); });
                tab.onRefresh();
                TestSupport.waitFor("feed", () -> loaded[0]);
                feed.addOnCloudLoadListener(tab);
                shadowOf(Looper.getMainLooper()).idle();
                return feed;
            }
        }
        throw new AssertionError("no feed");
    }

    public static OmnioPost feedPost(SuperFeedAdapter feed, String text) {
        for (int i = 0; i < feed.getCount(); i++) {
            if (feed.getItem(i).post != null && text.equals(feed.getItem(i).post.getText())) {
                return feed.getItem(i).post;
            }
        }
        return null;
    }

    /** Opens the card's menu (its "more" button); gives the titles it offers. */
    public static List<String> openMenu(View card) {
        card.findViewById(R.id.postitem_reportbutton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            titles.add(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    public static void menu(View card, String title) {
        int index = openMenu(card).indexOf(title);
        if (index < 0) {
            throw new AssertionError("no menu item " + title);
        }
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The post or reply of that text on the server. */
    public static String idOf(String text) throws Exception {
        return TestSupport.serverFind("classes/Posts", new JSONObject().put("comment", text).toString()).getJSONObject(0).getString("objectId");
    }

    public static String post(Location here, String text) throws Exception {
        return post(here, text, false);
    }

    public static String post(Location here, String text, boolean withPhoto) throws Exception {
        ParseFile photo = !withPhoto ? null
                : TestSupport.cloud("upload", cb -> CloudCalls.uploadImageToParse(Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888), cb));
        TestSupport.<Void>cloud("addPost", cb -> CloudCalls.addPost(text, here, null, photo, false, null, cb));
        return idOf(text);
    }

    public static void reply(String postId, String text) throws Exception {
        TestSupport.<Void>cloud("addReply", cb -> CloudCalls.addReply(new UnsavedReply(text, null, ParseUser.getCurrentUser(), null, postId), cb));
    }

    /** The post as the server gives it now to the signed-in user. */
    public static OmnioPost fetch(String postId) throws Exception {
        return TestSupport.cloud("getPost", cb -> CloudCalls.fetchIndividualPostDetails(null, postId, cb));
    }

    /** The main screen with the device at that spot. */
    public static MainActivity mainAt(Location here) throws Exception {
        TestSupport.setDeviceLocation(here.getLatitude(), here.getLongitude());
        return TestSupport.launch(MainActivity.class, null);
    }

    /** Opens the post screen by tapping the post's text on its card in the feed. */
    public static PostActivity openPost(MainActivity main, String text) throws Exception {
        waitForCard(main, text).findViewById(R.id.postitem_posttext).performClick();
        PostActivity screen = (PostActivity) TestSupport.launchNext(main);
        TestSupport.waitFor("replies", () -> screen.fragment.adapter.freshDataLoaded());
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** The device's media provider: an image's Uri ends with its file's name. */
    public static class Media extends ContentProvider {
        static final Map<String, File> FILES = new HashMap<>();

        static Uri add(File file) {
            FILES.put(file.getName(), file);
            return MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(file.getName()).build();
        }

        /** MediaStore.scanFile, which Android calls for a file Uri given to the camera. */
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, add(new File(path)));
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < row.length; i++) {
                row[i] = MediaStore.Images.Media.DATA.equals(projection[i]) ? FILES.get(uri.getLastPathSegment()).getPath() : 0;
            }
            cursor.addRow(row);
            return cursor;
        }

        // Not used here.
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Plays the device's part when the app's BitmapInputGetter asks for a photo: taps the screen's
     * photo button and the gallery (or the camera); the gallery app answers with a MediaStore content
     * Uri, the camera app writes a PNG where it was asked to.
     */
    public static void pick(Activity screen, View photoButton, boolean camera) throws IOException {
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        PackageManager packages = screen.getPackageManager();
        if (camera) {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
            ComponentName app = new ComponentName("com.android.camera2", "com.android.camera.CaptureActivity");
            IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
            capture.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(packages).addActivityIfNotPresent(app);
            shadowOf(packages).addIntentFilterForActivity(app, capture);
            shadowOf(packages).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        }
        photoButton.performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(camera ? DialogAction.NEGATIVE : DialogAction.POSITIVE).performClick();
        Intent asked = null;
        for (ShadowActivity.IntentForResult next; (next = shadowOf(screen).getNextStartedActivityForResult()) != null; ) {
            asked = (camera ? MediaStore.ACTION_IMAGE_CAPTURE : Intent.ACTION_PICK).equals(next.intent.getAction()) ? next.intent : asked;
        }
        File file = camera ? Media.FILES.get(((Uri) asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment())
                : new File(screen.getCacheDir(), UUID.randomUUID() + ".png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
        Uri uri = Media.add(file);
        shadowOf(screen.getContentResolver()).registerInputStream(uri, new FileInputStream(file));
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, camera ? null : new Intent().setData(uri));
    }
}
