/*
 * Hosts the app's settings screen in a toolbar layout and puts a preference fragment into it. The
 * fragment first copies the ambient-updates flag from the current Parse user into the default
 * shared preferences, then loads the preference XML and listens for preference changes. A change
 * to that flag is sent to the cloud behind a progress dialog. Success refetches the user and
 * resets location updates, while failure puts both the preference and its checkbox back to the
 * user's value. The logout preference logs the user out, and the toolbar's home item navigates up.
 */
package com.evdedex.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import com.evdedex.loginflow.LoginUtilities;
import com.evdedex.network.CloudCalls;
import com.evdedex.notification.NotificationReceiver;
import com.evdedex.utility.LocationUpdateIntentReceiver;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import in.agora.R;

public class SettingsActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_toolbar_fragment);
		Toolbar mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);

		if (mActionBarToolbar != null) {
			setSupportActionBar(mActionBarToolbar);
		}

		setTitle("Settings");

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The fragment is added only on first creation; after a recreation the fragment manager
		// restores it, and adding it again would stack a second copy.
		if (savedInstanceState == null) {
			getFragmentManager()
					.beginTransaction()
					.add(R.id.fragment_container, new SettingsFragment())
					.commit();
		}

		// Screens opened from a push notification carry this action and run the notification
		// housekeeping.
		if ("in.agora.push".equals(getIntent().getAction())) {
			NotificationReceiver.doAppOpenHouseKeeping(this, getIntent());
		}
	}

	/**
	 * This fragment shows the actual preferences to the user.
	 */
	public static class SettingsFragment extends PreferenceFragment
			implements SharedPreferences.OnSharedPreferenceChangeListener,
			Preference.OnPreferenceClickListener {
		public static final String PREF_LOCATION_UPDATES = "pref_ambient_updates";
		public static final String PREF_LOGOUT = "pref_logout";

		/**
		 * Application context, kept so callbacks arriving after the fragment has left its activity
		 * still have a context for toasts and location setup.
		 */
		public Context context;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Runs before the preferences are loaded so the checkbox shows the user's saved value,
			// and before the listener is registered so this write does not trigger a cloud call.
			localSyncUserPreferences();
			context = this.getActivity().getApplicationContext();
			setupSimplePreferencesScreen();

			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
			sp.registerOnSharedPreferenceChangeListener(this);

			Preference button = findPreference(PREF_LOGOUT);
			// Assumes the preferences XML defines the logout key; otherwise findPreference returns
			// null and this line throws.
			button.setOnPreferenceClickListener(this);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
			sp.unregisterOnSharedPreferenceChangeListener(this);
		}

		/**
		 * Loads the preference screen from XML.
		 */
		private void setupSimplePreferencesScreen() {
			addPreferencesFromResource(R.xml.preferences);
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			if (PREF_LOCATION_UPDATES.equals(key)) {
				final Dialog progressDialog = ProgressDialog.show(getActivity(),
						"", "Saving changes", true);
				// The value sent is read back from the preferences, which already hold the user's
				// new choice.
				CloudCalls.changeSettings(this.doesUserWantAmbientUpdates(), new CloudCalls.CallbackWrapper<Void>() {
					@Override
					public void onResult(Void result) {
						// The user may have left the screen by now: its dialog is gone with it, and
						// the toast takes the application context.
						if (getActivity() != null)
							progressDialog.dismiss();
						Toast.makeText(context, "Setting updated", Toast.LENGTH_SHORT).show();
						// The user is refetched so the location setup reads the saved value. That
						// setup runs even when the fetch reports an error.
						ParseUser.getCurrentUser().fetchInBackground(new GetCallback<ParseObject>() {
							@Override
							public void done(ParseObject parseObject, ParseException e) {
								LocationUpdateIntentReceiver.LocationUpdateSettingHelper.setRightLocationUpdates(context);
							}
						});
					}

					@Override
					public void onError(Exception e) {
						// Once the user has left the screen, its dialog is gone with it, and the
						// next opening syncs the preference.
						if (getActivity() != null) {
							progressDialog.dismiss();
							SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
							// Puts the local preference back to the value the user object holds,
							// without this listener sending that value as a new change.
							sp.unregisterOnSharedPreferenceChangeListener(SettingsFragment.this);
							localSyncUserPreferences();
							// The switch on screen does not follow a preference written directly.
							((CheckBoxPreference) findPreference(PREF_LOCATION_UPDATES)).setChecked(doesUserWantAmbientUpdates());
							sp.registerOnSharedPreferenceChangeListener(SettingsFragment.this);
						}
						Toast.makeText(context, "Failed to save setting", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			LoginUtilities.logOut(getActivity());

			return false;
		}

		public void localSyncUserPreferences() {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// The value comes from the user object and is committed synchronously, so it is in
			// place before the preference screen reads it.
			sp.edit().putBoolean(PREF_LOCATION_UPDATES,
							CloudCalls.userWantsAmbientUpdates(ParseUser.getCurrentUser()))
							.commit();
		}

		public boolean doesUserWantAmbientUpdates() {
			return PreferenceManager.getDefaultSharedPreferences(getActivity())
					.getBoolean(PREF_LOCATION_UPDATES, false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;
		switch (item.getItemId()) {
			// The toolbar's up arrow, enabled in onCreate, arrives as this home item.
			case android.R.id.home:
				NavUtils.navigateUpFromSameTask(this);
				break;
			default:
				retval = super.onOptionsItemSelected(item);
				break;
		}
		return retval;
	}
}
