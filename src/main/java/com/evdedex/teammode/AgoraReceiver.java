/*
 * Handles two incoming broadcast actions and replies to both with the same outgoing action,
 * putting text in EXTRA_TEXT. A name request is answered right away with the current Parse user's
 * name. A change-user request carries a session token: the receiver switches the Parse user in the
 * background and then broadcasts either the new name or a fixed error marker. After a successful
 * switch it links the installation to the new user, reapplies location-update settings, resets the
 * analytics session type and refreshes any running AgoraActivity.
 */
package com.evdedex.teammode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evdedex.network.CloudCalls;
import com.evdedex.utility.AnalyticsManager;
import com.evdedex.utility.LocationUpdateIntentReceiver;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

public class AgoraReceiver extends BroadcastReceiver {

    /**
     * The application context is kept because the login callback runs after onReceive has
     * returned, and it sends its reply through this context.
     */
    Context myContext;
    public final static String INCOMING_SEND_USERNAME_INTENT = "in.agora.HN_USER_NAME";
    public final static String INCOMING_CHANGE_USER_INTENT = "in.agora.HN_CHANGE_USER_NAME";
    public final static String OUTGOING_USER_INTENT = "in.agora.AGORA_USER_NAME";

    @Override
    public void onReceive(Context context, Intent intent) {

        myContext = context.getApplicationContext();

        // Any other action is ignored.
        if (INCOMING_SEND_USERNAME_INTENT.equals(intent.getAction())) {
            Intent i = new Intent();
            i.setAction(OUTGOING_USER_INTENT);
            i.setType("text/plain");
            String username = CloudCalls.getUserName(ParseUser
                    .getCurrentUser());

            i.putExtra(Intent.EXTRA_TEXT, username);
            context.sendBroadcast(i);
        } else if (INCOMING_CHANGE_USER_INTENT.equals(intent.getAction())) {
            // The session token arrives in EXTRA_TEXT, and becomeInBackground replaces the current
            // Parse user with the one it identifies.
            String sessionToken = intent.getStringExtra(Intent.EXTRA_TEXT);
            ParseUser.becomeInBackground(sessionToken, new LogInCallback() {

                @Override
                public void done(ParseUser user, ParseException e) {
                    // On failure the reply uses the same action but carries a fixed marker instead
                    // of a name, so listeners must compare the text against that marker.
                    if (e != null) {
                        Log.d("AgoraReceiver",
                                "Error while switching user: " + e.getMessage());
                        Intent i = new Intent();
                        i.setAction(OUTGOING_USER_INTENT);
                        i.setType("text/plain");
                        i.putExtra(Intent.EXTRA_TEXT, "in.agora.ERROR");
                        myContext.sendBroadcast(i);

                    }
                    else
                    {
                        Log.d("AgoraReceiver",
                                "Successfully switched user");
	                    // Sets the installation's "user" field to the switched user and saves it
	                    // asynchronously.
	                    ParseInstallation installation = ParseInstallation
			                    .getCurrentInstallation();
	                    installation.put("user", ParseUser
			                    .getCurrentUser());
	                    installation.saveInBackground();
	                    LocationUpdateIntentReceiver.LocationUpdateSettingHelper
			                    .setRightLocationUpdates(myContext);
                        AnalyticsManager.setSessionType();
                        // Refreshes the title and badge only if an AgoraActivity is still
                        // reachable.
                        AgoraActivity.updateUserInfo();
                        // The reply goes out last, after every local change for the new user has
                        // been made.
                        Intent i = new Intent();
                        i.setAction(OUTGOING_USER_INTENT);
                        i.setType("text/plain");
                        String username = CloudCalls
		                        .getUserName(ParseUser
				                        .getCurrentUser());
                        i.putExtra(Intent.EXTRA_TEXT, username);
                        myContext.sendBroadcast(i);
                    }
                }
            });
        }
    }
}
