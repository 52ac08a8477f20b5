/*
 * Hosts one of three personal screens (profile, spaces or starred posts) in a single
 * toolbar-and-drawer activity, chosen by the action string on the launching intent. The static
 * start methods set that action. onCreate reads it into intentAction, sets the title and adds the
 * matching fragment under the tag "mytag". getSelfNavDrawerItem maps the same action to the drawer
 * entry to mark. When the activity is recreated from saved state, the existing fragment is found
 * by that tag rather than added again.
 */
package com.evdedex.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evdedex.ui.OmnioActivity;
import com.evdedex.ui.OmnioFragment;
import com.evdedex.utility.OmnioApplication;

import in.agora.R;

public class MyDetailsActivity extends OmnioActivity {
    public static final String TAG = "OmnioProfile";

    /**
     * These action strings pick the screen to show, and each is compared in both onCreate and
     * getSelfNavDrawerItem, so a new screen needs a branch in both.
     */
    public static final String INTENT_TYPE_MY_PROFILE = "in.agora.myprofile";
    public static final String INTENT_TYPE_MY_SPACES = "in.agora.myspaces";
    public static final String INTENT_TYPE_STARRED_POSTS = "in.agora.starredposts";

    /**
     * Copied from the launching intent in onCreate; a null or unrecognised value makes
     * getSelfNavDrawerItem return the invalid drawer item.
     */
    String intentAction;

    OmnioFragment fragment;

    @Override
    protected int getSelfNavDrawerItem() {
        if (INTENT_TYPE_MY_PROFILE.equals(intentAction)) {
            return NAVDRAWER_ITEM_MY_PROFILE;
        } else if (INTENT_TYPE_MY_SPACES.equals(intentAction)) {
            return NAVDRAWER_ITEM_MY_SPACES;
        } else if (INTENT_TYPE_STARRED_POSTS.equals(intentAction)) {
            return NAVDRAWER_ITEM_STARRED_POSTS;
        } else {
            return NAVDRAWER_ITEM_INVALID;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        OmnioApplication.setReferer("myProfile");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, false);

        setContentView(R.layout.activity_toolbar_drawer_fragment);

        Intent intent = getIntent();
        intentAction = intent.getAction();


        if (fragment == null) {
            // On recreation the fragment manager restores the previously added fragment itself, so
            // it is only looked up here; adding another would put a second copy in the container.
            if (savedInstanceState != null) {
                fragment = (OmnioFragment) getSupportFragmentManager().findFragmentByTag("mytag");
            } else {
                if (INTENT_TYPE_MY_PROFILE.equals(intentAction)) {
                    setTitle("My Profile");
                    fragment = new MyProfileFragment();
                } else if (INTENT_TYPE_MY_SPACES.equals(intentAction)) {
                    setTitle(getResources().getString(R.string.drawer_myspaces));
                    fragment = new MySpacesFragment();
                } else if (INTENT_TYPE_STARRED_POSTS.equals(intentAction)) {
                    setTitle(getResources().getString(R.string.drawer_myposts));
                    fragment = new StarredPostsFragment();
                } else {
                    // An unknown or missing action leaves the container empty, and no title is
                    // set.
                    return;
                }

                // The tag must match the one used in the lookup above, or restoring the activity
                // will not find this fragment.
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, "mytag").commit();
            }
        }
    }

    public static void startMyProfileActivity(Activity context) {
        Intent intent = new Intent(context, MyDetailsActivity.class);
        intent.setAction(INTENT_TYPE_MY_PROFILE);
        context.startActivity(intent);
    }

    public static void startStarredPostsActivity(Activity context) {
        Intent intent = new Intent(context, MyDetailsActivity.class);
        intent.setAction(INTENT_TYPE_STARRED_POSTS);
        context.startActivity(intent);
    }

    public static void startMySpacesActivity(Activity context) {
        Intent intent = new Intent(context, MyDetailsActivity.class);
        intent.setAction(INTENT_TYPE_MY_SPACES);
        context.startActivity(intent);
    }
}
