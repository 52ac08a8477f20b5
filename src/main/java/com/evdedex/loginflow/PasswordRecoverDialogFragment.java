package com.evdedex.loginflow;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evdedex.network.ParseExceptionHelper;
import com.evdedex.utility.AnalyticsManager;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;

import in.agora.R;

/**
 * Asks for the email address of the account whose password is to be reset. LoginActivity shows it
 * when its own email field does not hold a valid address.
 */
public class PasswordRecoverDialogFragment extends DialogFragment {
	EditText input;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		MaterialDialog.Builder alert = new MaterialDialog.Builder(getActivity());
		alert.title(R.string.password_recover_title)
				.customView(R.layout.dialog_password_recover, false)
				.positiveText(R.string.password_recover_send)
				.negativeText(R.string.password_recover_cancel)
				// The dialog stays open on an invalid address, so the user can correct it.
				.autoDismiss(false)
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						if (recoverMyPassword(input, getActivity())) {
							dialog.dismiss();
						}
					}

					@Override
					public void onNegative(MaterialDialog dialog) {
						dialog.dismiss();
					}
				});

		MaterialDialog dialog = alert.build();
		input = (EditText) dialog.getCustomView().findViewById(R.id.password_recover_email);
		return dialog;
	}

	/**
	 * Sends a password reset mail to the address in userEmailView. An empty or malformed address
	 * is refused with the validation toast, and false is returned; otherwise the request is sent
	 * and its outcome shown in a toast.
	 */
	static boolean recoverMyPassword(EditText userEmailView, Context context) {
		if (!LoginActivity.emailValid(userEmailView, context, true)) {
			return false;
		}
		final String email = userEmailView.getText().toString().trim();
		// The application context outlives the dialog, which may be gone when the answer comes.
		final Context appContext = context.getApplicationContext();
		AnalyticsManager.sendEvent("loginflow", "passwordreset", "requested");
		ParseUser.requestPasswordResetInBackground(email, new RequestPasswordResetCallback() {
			@Override
			public void done(ParseException e) {
				if (e == null) {
					Toast.makeText(appContext,
							appContext.getString(R.string.password_recover_sent, email),
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(appContext,
							ParseExceptionHelper.getMessage(e, appContext),
							Toast.LENGTH_LONG).show();
				}
			}
		});
		return true;
	}
}
