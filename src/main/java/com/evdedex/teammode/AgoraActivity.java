/*
 * Hosts a single GenericPostsFragment, which lists posts from the cloud function named in the
 * launching intent's EXTRA_TEXT. Both onResume and updateUserInfo set the title to the current
 * Parse user's name and request main-screen metadata. When that metadata arrives, the notification
 * count is stored and the options menu is invalidated, so onCreateOptionsMenu redraws the badge. A
 * static weak reference to the latest instance lets other code reach the running activity without
 * keeping it alive. The navigation icon sends the change-user action.
 */
package com.evdedex.teammode;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.evdedex.network.CloudCalls;
import com.evdedex.ui.MainActivity;
import com.evdedex.ui.NotificationActivity;
import com.evdedex.ui.OmnioActivity;
import com.evdedex.ui.OmnioFragment;
import com.evdedex.utility.OmnioApplication;
import com.mikepenz.actionitembadge.library.ActionItemBadge;
import com.parse.ParseUser;

import in.agora.R;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class AgoraActivity extends OmnioActivity {
    public final static String TAG = "OmnioTeam";
    /**
     * Argument key shared with GenericPostsFragment, which reads the cloud function name under it.
     */
    public final static String CLOUD_NAME = "cloudFunction";
    /**
     * Overwritten by every onCreate, so it points at the most recently created instance. Because
     * the reference is weak, it does not keep a finished activity in memory.
     */
    public static WeakReference<AgoraActivity> activityRef;
    /**
     * Request code sent with the change-user intent.
     */
    public static final int CHANGE_USER_REQUEST_CODE = 9876;
    public static final String HERENOW_TOOLS_CHANGE_USER_ACTIVITY_INTENT_ACTION = "in.agora.AGORA_CHANGE_USER";
    String intentAction;
    String cloudFunction;
    OmnioFragment fragment;
    /**
     * Stays -1 until the first metadata result arrives. onCreateOptionsMenu hides the badge for
     * any value not above 0, so -1 and 0 look the same.
     */
    int nNotifications = -1;


    /**
     * Refreshes the title and notification count of the running activity, if any.
     */
    public static void updateUserInfo() {
        // Does nothing if no instance was ever created or the last one has been garbage collected.
        AgoraActivity act = null;
        if (activityRef != null)
            act = activityRef.get();

        if (act != null) {
            act.setTitle("User - " + CloudCalls.getUserName(ParseUser.getCurrentUser()));
            act.refreshMainScreenMeta();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        OmnioApplication.setReferer("hereNowTools");
        setTitle("User - " + CloudCalls.getUserName(ParseUser.getCurrentUser()));
        refreshMainScreenMeta();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, false);
        setContentView(R.layout.activity_toolbar_fragment);

        activityRef = new WeakReference<AgoraActivity>(this);
        intentAction = getIntent().getAction();
        // May be null when the intent has no EXTRA_TEXT; the value reaches the fragment unchanged.
        cloudFunction = getIntent().getStringExtra(Intent.EXTRA_TEXT);

        getActionBarToolbar().setNavigationIcon(R.drawable.ic_action_person);

        getActionBarToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setAction(HERENOW_TOOLS_CHANGE_USER_ACTIVITY_INTENT_ACTION);
                startActivityForResult(i, CHANGE_USER_REQUEST_CODE);
            }
        });

        Log.d("OmnioApplication", "AgoraActivity received function: " + cloudFunction);
        // After recreation the fragment manager restores the fragment itself, so it is found by
        // its tag. Adding it again would stack a second copy.
        if (savedInstanceState != null) {
            fragment = (OmnioFragment) getSupportFragmentManager().findFragmentByTag("mytag");
        } else {
            // Create a new Fragment to be placed in the activity layout
            fragment = new GenericPostsFragment();
            // Pass the cloud function from the Intent to the fragment as an argument
            Bundle args = new Bundle();
            args.putString(CLOUD_NAME, cloudFunction);
            fragment.setArguments(args);
            // Add the fragment to the 'fragment_container' view
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fragment, "mytag").commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        getMenuInflater().inflate(R.menu.agoraactivity_menu, menu);

        // The badge count is passed through as stored, and the badge view's visibility is then set
        // explicitly: visible only for counts above 0.
        ActionItemBadge.update(this, menu.findItem(R.id.menu_notifications),
                ContextCompat.getDrawable(this, R.drawable.icon_notifications_v2), ActionItemBadge.BadgeStyles.BLUE, nNotifications);
        if (nNotifications > 0) {
            menu.findItem(R.id.menu_notifications).getActionView().findViewById(R.id.menu_badge).setVisibility(View.VISIBLE);
        } else {
            menu.findItem(R.id.menu_notifications).getActionView().findViewById(R.id.menu_badge).setVisibility(View.GONE);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean retVal = true;

        switch (item.getItemId()) {
            // Opens the notification list with a slide-in-from-top transition.
            case R.id.menu_notifications:
                startActivity(new Intent(this, NotificationActivity.class));
                overridePendingTransition(R.anim.abc_slide_in_top, R.anim.abc_fade_out);
                break;
            case R.id.agoraactivity_launchmain:

                Intent i = new Intent(this, MainActivity.class);
                startActivity(i);

                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;

        }
        return retVal;
    }

    /**
     * Asynchronous. A result without "notificationCount" becomes 0, and invalidateOptionsMenu
     * makes the framework call onCreateOptionsMenu again with the new count.
     */
    public void refreshMainScreenMeta() {
        CloudCalls.getMainScreenMeta(new CloudCalls.CallbackWrapper<JSONObject>() {

            @Override
            public void onResult(JSONObject result) {
                nNotifications = result.optInt("notificationCount", 0);
                invalidateOptionsMenu();
            }
        }, null);
    }
}
