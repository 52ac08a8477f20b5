/*
 * Runs the email-and-password login screen: it suggests email addresses from the device's
 * accounts, validates both fields, and on valid input logs in through Parse in the background
 * behind a progress dialog. A successful login is handed to LoginUtilities.userJustLoggedIn; a
 * failure shows a toast. Forgot-password either recovers directly for a valid address or opens a
 * dialog, and sign-up opens SignUpActivity. The static validation helpers work on any EditText and
 * Context, so they need no instance of this activity.
 */
package com.evdedex.loginflow;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evdedex.network.ParseExceptionHelper;
import com.evdedex.utility.AnalyticsManager;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import in.agora.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 *  Manages user log in
 */

public class LoginActivity extends FragmentActivity {
	// UI references.
	private AutoCompleteTextView userEmailView;
	private EditText passwordView;
	/**
	 * Shown while the background login runs and dismissed from its callback.
	 */
	private Dialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity_log_in);

		// Set up the login form.
		userEmailView = (AutoCompleteTextView) findViewById(R.id.useremail);
		passwordView = (EditText) findViewById(R.id.password);
		passwordView
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textView, int id,
							KeyEvent keyEvent) {
						// Only the keyboard's Go action submits; returning true marks it handled,
						// while other actions fall through to default handling.
						if (id == EditorInfo.IME_ACTION_GO) {
							onLoginButtonClicked();
							return true;
						}
						return false;
					}
				});
		
		
		// Account names matching the email pattern become autocomplete suggestions; the set drops
		// duplicates and does not keep the accounts' order.
		Account[] accounts = AccountManager.get(this).getAccounts();
		Set<String> emailSet = new HashSet<String>();
		for (Account account : accounts) {
			if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
				emailSet.add(account.name);
			}
		}
		List<String> emails = new ArrayList<String>(emailSet);

		userEmailView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line,
				emails));

		findViewById(R.id.loginButton2).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onLoginButtonClicked();
						// Sent whatever the validation outcome; submitting from the keyboard sends
						// no such event.
						AnalyticsManager.sendEvent("loginflow", "nativelogin", "buttonpressed");
					}
				});

		TextView forgot = (TextView) findViewById(R.id.forgotPasswordButton);
		forgot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPasswordRecoverClicked();
			}
		});

		TextView signup = (TextView) findViewById(R.id.signUpButton);
		signup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,
						SignUpActivity.class);
				// NO_HISTORY keeps the sign-up screen out of the back stack once the user leaves
				// it, and the zero transitions turn off the switch animation.
				intent.setFlags(intent.getFlags()
						|  Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intent);
				LoginActivity.this.overridePendingTransition(0, 0);
				return;
			}
		});
	}

	private void onPasswordRecoverClicked() {
		// Recover the password directly if the email address field is valid,
		// otherwise show the password recovery dialog fragment
		if (emailValid(userEmailView, this, false)) {
			PasswordRecoverDialogFragment
					.recoverMyPassword(userEmailView, this);
		} else {
			PasswordRecoverDialogFragment postDialog = new PasswordRecoverDialogFragment();
			postDialog.show(getSupportFragmentManager(), "password");
		}
	}

	/*
	 * Called on clicking Log In. Verifies the email and password fields. If
	 * they are okay, the user is logged in
	 */
	private void onLoginButtonClicked() {
		boolean validationError = false;
		// The message is built as intro, field errors, closing text; with both fields blank it
		// reads intro, blank email, join, blank password, end.
		StringBuilder validationErrorMessage = new StringBuilder(getResources()
				.getString(R.string.error_intro));
		// Validate the email and password fields
		if (isEmpty(userEmailView)) {
			validationError = true;
			validationErrorMessage.append(getResources().getString(
					R.string.error_blank_useremail));
		} else if (!isEmailValid(userEmailView)) {
			validationError = true;
			validationErrorMessage.append(getResources().getString(
					R.string.error_invalid_email));
		}

		// The password is checked even after an email error so both problems appear in one toast;
		// whitespace-only text counts as empty.
		if (isEmpty(passwordView)) {
			if (validationError) {
				validationErrorMessage.append(getResources().getString(
						R.string.error_join));
			}
			validationError = true;
			validationErrorMessage.append(getResources().getString(
					R.string.error_blank_password));
		}
		validationErrorMessage.append(getResources().getString(
				R.string.error_end));

		if (validationError) {
			Toast toast = Toast.makeText(this,
					validationErrorMessage.toString(), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.TOP, 0, 0);
			toast.show();
		} else {
			// Send data to Parse for verification
			progressDialog = ProgressDialog.show(this, "Please wait.",
					"Logging in.  Please wait.", true);
			// The email is trimmed before sending, while the password is sent exactly as typed.
			ParseUser.logInInBackground(userEmailView.getText().toString().trim(),
					passwordView.getText().toString(), new LogInCallback() {
						@Override
						public void done(ParseUser user, ParseException e) {
							// The dialog is dismissed first so it closes for both success and
							// failure.
							progressDialog.dismiss();
							if (e != null) {
								Toast toast = Toast.makeText(
										LoginActivity.this,
										ParseExceptionHelper.getMessage(e,
										LoginActivity.this), Toast.LENGTH_LONG);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
								AnalyticsManager.sendEvent("loginflow", "nativelogin", "loginerror");
							} else {
								// Links the installation to the user, refreshes location updates
								// and opens the main screen on a tab chosen by account age.
								LoginUtilities.userJustLoggedIn(user,
										LoginActivity.this);
								AnalyticsManager.sendEvent("loginflow", "nativelogin", "userloggedin");
							}
						}
					});
		}
	}

	/**
	 * Returns true only when the trimmed text is non-blank and matches the email pattern; the
	 * toast appears only when showToast is true.
	 */
	static boolean emailValid(EditText userEmailView, Context activity,
			boolean showToast) {

		boolean result = true;
		boolean validationError = false;
		StringBuilder validationErrorMessage = new StringBuilder(activity
				.getResources().getString(R.string.error_intro));
		if (isEmpty(userEmailView)) {
			if (validationError) {
				validationErrorMessage.append(activity.getResources()
						.getString(R.string.error_join));
			}
			validationError = true;
			validationErrorMessage.append(activity.getResources().getString(
					R.string.error_blank_useremail));
		} else if (!isEmailValid(userEmailView)) {
			if (validationError) {
				validationErrorMessage.append(activity.getResources()
						.getString(R.string.error_join));
			}
			validationError = true;
			validationErrorMessage.append(activity.getResources().getString(
					R.string.error_invalid_email));
		}

		validationErrorMessage.append(activity.getResources().getString(
				R.string.error_end));

		// Show error message if the fields are not okay
		if (validationError) {
			if (showToast) {
				Toast.makeText(activity, validationErrorMessage.toString(),
						Toast.LENGTH_LONG).show();
			}
		}
		return validationError ? false : result;
	}

	static boolean isEmailValid(EditText etText) {
		CharSequence email = etText.getText().toString().trim();
		return (Patterns.EMAIL_ADDRESS.matcher(email).matches());
	}

	// Determine if the input fields are empty
	static boolean isEmpty(EditText etText) {
		// Text made only of whitespace is treated as empty.
		if (etText.getText().toString().trim().length() > 0)
			return false;
		else
			return true;
	}
	@Override
	public void onBackPressed() {
		// Closes this screen with the slide-out animation instead of the default transition.
		this.finish();
		overridePendingTransition(0, R.anim.bottom_slide_out);
	}

}
