/*
 * Hosts a PostActivityFragment that shows one post, opened by an app link, a push notification or
 * an in-app start. onCreate works out the post from the intent, records the referrer and
 * analytics, and adds the fragment under the tag "mytag"; after recreation it finds that fragment
 * again instead. A receiver registered in onCreate and unregistered in onDestroy makes the
 * fragment's adapter load its next page when a "pushRefresh" broadcast arrives. A static weak
 * reference, set in onStart, lets isShowingPost report which post is on screen.
 */
package com.evdedex.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.evdedex.data.OmnioPost;
import com.evdedex.notification.NotificationReceiver;
import com.evdedex.utility.AnalyticsManager;
import com.evdedex.utility.OmnioApplication;

import in.agora.R;

import java.lang.ref.WeakReference;

public class PostActivity extends OmnioActivity {

    /**
     * Either created fresh or looked up by tag after recreation; the receiver reads it, so it may
     * still be null.
     */
    PostActivityFragment fragment = null;
    /**
     * Set only on a fresh start, from the incoming post; isShowingPost returns it.
     */
    private String post_objectid = null;
    private BroadcastReceiver receiver;


    /**
     * Argument key; app-link starts pass it as false along with a post built from the id alone.
     */
    public static final String DATA_LOADED = "dataLoadDone";
    public static final String POST_DATA = "orig_post";
    public static final String INTENT_ACTION_DEFAULT = "insideApp";
    /**
     * The broadcast action the receiver listens for.
     */
    public static final String INTENT_ACTION_SAME_PUSH_RECEIVED = "pushRefresh";

    public static final String DEBUG_TAG = "PostActivity";
    /**
     * A weak reference, so this static field never keeps a stopped activity alive. It is set in
     * onStart and cleared when that activity stops.
     */
    protected static WeakReference<PostActivity> amIalive;



    @Override
    public void onStop() {
        // A post screen started from this one has already pointed the reference at itself.
        if (amIalive.get() == this)
            amIalive.clear();
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        amIalive = new WeakReference<PostActivity>(this);
    }

    /**
     * Returns the object id of the post in the started PostActivity that is not yet stopped, or
     * null. Example: A opens B; B's onStart replaces the reference before A's onStop, and A's
     * onStop then leaves it, so B's id is returned.
     */
    public static String isShowingPost() {
        PostActivity act = null;
        if(amIalive != null) {
            act = amIalive.get();
        }
        if (act != null)
            return act.post_objectid;
        else
            return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, false);
        OmnioPost orig_post;
        setContentView(R.layout.activity_only_fragment);
        Intent intent = getIntent();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(INTENT_ACTION_SAME_PUSH_RECEIVED);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // a push for the shown post arrived, load the next page
                if(fragment != null) {
                    if(fragment.adapter != null)
                        fragment.adapter.forceLoadNextPage();
                }
            }
        };
        registerReceiver(receiver, intentFilter);

        // The fragment manager restores the added fragment itself, so adding a new one here would
        // show the post twice.
        if (savedInstanceState != null) {
            fragment = (PostActivityFragment) getSupportFragmentManager().findFragmentByTag("mytag");
        }
        else {
            fragment = new PostActivityFragment();
            if (Intent.ACTION_VIEW.equals(intent.getAction())
                    ) {
                // use app link to fetch object_id directly from the second path segment
                Uri appLinkData = intent.getData();
                // The object id is the second path segment; a path with segments p and xyz yields
                // the id xyz.
                orig_post = new OmnioPost(appLinkData.getPathSegments().get(1));
                Bundle passData = new Bundle();
                passData.putParcelable(POST_DATA, orig_post);
                passData.putBoolean(DATA_LOADED, false);
                fragment.setArguments(passData);

                AnalyticsManager.sendCampaignHit("Post Screen View", appLinkData.toString());
                OmnioApplication.setReferer("externalLink");
            } else if ("in.agora.push".equals(intent.getAction())) {
                NotificationReceiver.doAppOpenHouseKeeping(this, intent);
                if (NotificationReceiver.isAmbient(intent)) {
                    OmnioApplication.setReferer("ambientNotification");
                } else {
                    OmnioApplication.setReferer("personalNotification");
                }
                orig_post = intent.getParcelableExtra(POST_DATA);
                fragment.setArguments(intent.getExtras());
            } else {

                orig_post = intent.getParcelableExtra(POST_DATA);
                fragment.setArguments(intent.getExtras());
            }
            // Each branch must leave orig_post non-null, or this throws.
            post_objectid = orig_post.getObjectId();

            //noinspection ResourceType
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fragment, "mytag").commit();

            AnalyticsManager.sendEvent("intentAction", intent.getAction());
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Goes to the parent activity declared for this screen.
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Finishes directly in place of the default back handling.
        this.finish();
    }

    public static void startActivity(Activity context, OmnioPost post_data) {
        Intent intent = new Intent(context, PostActivity.class);
        // This action matches neither special case, so onCreate takes the plain branch and uses
        // the extras as they are.
        intent.setAction(INTENT_ACTION_DEFAULT);
        intent.putExtra(POST_DATA, post_data);
        context.startActivity(intent);
    }

    /**
     * No action is set, so getAction() is null and onCreate also takes the plain branch.
     */
    public static Intent getStartActivityIntent(Context context, OmnioPost post_data) {
        Intent intent = new Intent(context, PostActivity.class);
        intent.putExtra(POST_DATA, post_data);
        return intent;
    }
}
