package com.evdedex.loginflow;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.text.format.DateUtils;
import android.widget.Toast;

import com.evdedex.network.VolleySingleton;
import com.evdedex.ui.MainActivity;
import com.evdedex.utility.AnalyticsManager;
import com.evdedex.utility.InstallReferrerReceiver;
import com.evdedex.utility.LocationUpdateIntentReceiver;
import com.android.volley.Cache;
import com.android.volley.RequestQueue;
import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import java.util.Date;

public class LoginUtilities {

	public static void userJustLoggedIn(ParseUser user,
			Activity launcher) {
		// Links this installation to the current user; the save runs in the background and is not
		// awaited.
		ParseInstallation
				.getCurrentInstallation()
				.put("user", ParseUser.getCurrentUser());
		ParseInstallation.getCurrentInstallation().saveInBackground();
		LocationUpdateIntentReceiver.LocationUpdateSettingHelper.setRightLocationUpdates(launcher);
		InstallReferrerReceiver.sendReferrer(launcher);
		
		AnalyticsManager.setSessionType();
		if (isNew(user)) {
			// A user created within the last day opens on the spaces tab, others on the posts tab.
			MainActivity.startMainActivity(launcher, MainActivity.SectionsPagerAdapter.HUB_TAB_NUM);
		} else {
			MainActivity.startMainActivity(launcher, MainActivity.SectionsPagerAdapter.POST_TAB_NUM);
		}
	}
	
	// A user counts as new if the account was created within a day of now
	private static boolean isNew(ParseUser user) {
		Long createdAt = user.getCreatedAt().getTime();
		Long now = (new Date()).getTime();
		// The absolute value also accepts creation times slightly ahead of the device clock.
		return (Math.abs(createdAt - now) <= DateUtils.DAY_IN_MILLIS);
	}

	/*
	 * Called when a user logs out
	 */
	public static void logOut(final Activity launcher) {
		// TODO: Make the hardcoded strings part of resources
		final Dialog progressDialog = ProgressDialog.show(launcher,
				"", "Logging you out", true);

		// The installation is unlinked and the request cache cleared before the server logout;
		// screens change only if that logout succeeds.
		ParseInstallation
				.getCurrentInstallation().remove("user");
		ParseInstallation.getCurrentInstallation().saveInBackground();

		// Clear the cache
		RequestQueue q = VolleySingleton.getInstance(launcher)
				.getRequestQueue();
		Cache cache = q.getCache();
		cache.clear();

		ParseUser.logOutInBackground(new LogOutCallback() {
			@Override
			public void done(ParseException e) {
				progressDialog.dismiss();
				if (e != null) {
					Toast.makeText(launcher,
							"Error logging you out. Please try again",
							Toast.LENGTH_SHORT).show();
				} else {
					LocationUpdateIntentReceiver.LocationUpdateSettingHelper.setRightLocationUpdates(launcher);
					launcher.finish();
					LoginUtilities.startLandingActivity(launcher);
				}
			}
		});
	}

	/*
	 * Checks if the user is logged in and starts the landing activity if not
	 */
	public static boolean startLoginActivityIfUserNotLoggedIn(
			Activity activity) {
		ParseUser currentUser = ParseUser.getCurrentUser();// Get the user
		if (currentUser != null && currentUser.getObjectId() != null) {// Check
																		// if
																		// the
																		// user
																		// is
																		// current
			return true;
		} else {
			// Start an intent for the landing activity
			startLandingActivity(activity);
			return false;
		}
	}

	/*
	 * Check if the user is logged in
	 */
	public static boolean isUserLoggedIn() {
		ParseUser currentUser = ParseUser.getCurrentUser();// Get the user
		return (currentUser != null && currentUser.getObjectId() != null);
	}

	public static void startLandingActivity(Activity activity) {
		// If the user is logged in, go to the main activity
		ParseUser currentUser = ParseUser.getCurrentUser();// Get the user
		// Else take user to the Landing page
		if (currentUser != null && currentUser.getObjectId() != null) {
			MainActivity.startMainActivity(activity, MainActivity.SectionsPagerAdapter.POST_TAB_NUM);
		} else {
			if (currentUser != null) {
				ParseUser.logOut();
			}
			Intent intent = new Intent(activity, SignUpOrLoginActivity.class);
			// CLEAR_TASK with NEW_TASK empties the back stack so Back cannot return to signed-in
			// screens.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
		}
	}
}
