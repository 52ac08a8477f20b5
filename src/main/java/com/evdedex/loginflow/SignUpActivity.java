package com.evdedex.loginflow;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evdedex.network.ParseExceptionHelper;
import com.evdedex.utility.AnalyticsManager;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

import in.agora.R;

/**
 * Creates an account from an email and a password. The email is also the username, since
 * LoginActivity logs in with the email.
 */
public class SignUpActivity extends FragmentActivity {
	// UI references.
	private EditText userEmailView;
	private EditText passwordView;
	private Dialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_up);

		userEmailView = (EditText) findViewById(R.id.signup_email);
		passwordView = (EditText) findViewById(R.id.signup_password);
		// As in LoginActivity, only the GO action starts the sign-up.
		passwordView
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textView, int id,
							KeyEvent keyEvent) {
						if (id == EditorInfo.IME_ACTION_GO) {
							onSignUpButtonClicked();
							return true;
						}
						return false;
					}
				});

		findViewById(R.id.signup_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onSignUpButtonClicked();
						AnalyticsManager.sendEvent("loginflow", "nativesignup", "buttonpressed");
					}
				});
	}

	/*
	 * Called on clicking Sign Up. Verifies the email and password fields the way LoginActivity
	 * does; if they are okay, the account is created and the user is logged in.
	 */
	private void onSignUpButtonClicked() {
		boolean validationError = false;
		StringBuilder validationErrorMessage = new StringBuilder(getResources()
				.getString(R.string.error_intro));
		if (LoginActivity.isEmpty(userEmailView)) {
			validationError = true;
			validationErrorMessage.append(getResources().getString(
					R.string.error_blank_useremail));
		} else if (!LoginActivity.isEmailValid(userEmailView)) {
			validationError = true;
			validationErrorMessage.append(getResources().getString(
					R.string.error_invalid_email));
		}

		if (LoginActivity.isEmpty(passwordView)) {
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
			return;
		}

		// The email is stored trimmed, as it was validated.
		String email = userEmailView.getText().toString().trim();
		final ParseUser user = new ParseUser();
		user.setUsername(email);
		user.setEmail(email);
		user.setPassword(passwordView.getText().toString());

		progressDialog = ProgressDialog.show(this, "Please wait.",
				"Signing up.  Please wait.", true);
		// The dialog is dismissed in the callback on both success and failure.
		user.signUpInBackground(new SignUpCallback() {
			@Override
			public void done(ParseException e) {
				progressDialog.dismiss();
				if (e != null) {
					Toast toast = Toast.makeText(SignUpActivity.this,
							ParseExceptionHelper.getMessage(e, SignUpActivity.this),
							Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					AnalyticsManager.sendEvent("loginflow", "nativesignup", "signuperror");
				} else {
					LoginUtilities.userJustLoggedIn(user, SignUpActivity.this);
					AnalyticsManager.sendEvent("loginflow", "nativesignup", "usersignedup");
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		this.finish();
		overridePendingTransition(0, R.anim.bottom_slide_out);
	}

}
