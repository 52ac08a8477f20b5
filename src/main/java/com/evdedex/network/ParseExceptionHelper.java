/*
 * Maps the error code of a Parse SDK exception to a short message to show the user. It uses a
 * fixed English text for each listed code. TIMEOUT and every unlisted code share one localized
 * string resource.
 */
package com.evdedex.network;

import android.content.Context;

import com.parse.ParseException;

import in.agora.R;

public class ParseExceptionHelper {

	/**
	 * err must be non-null because its code is read first. The strings are constant literals
	 * except for the two resource cases.
	 */
	public static String getMessage(final ParseException err, final Context context) {
		String errorMessage;

		// Several codes share the "Invalid credentials" text. TIMEOUT and any unlisted code read
		// a string resource, and those are the only cases that use context.
		switch (err.getCode()) {
		case ParseException.CONNECTION_FAILED:
			errorMessage = "Network error";
			break;
		// Object-not-found is reported as a failed login, so this text assumes the error came from
		// a login attempt.
		case ParseException.OBJECT_NOT_FOUND:
			errorMessage = "Username or password is incorrect";
			break;
		case ParseException.COMMAND_UNAVAILABLE:
			errorMessage = "Command not found";
			break;
		case ParseException.INCORRECT_TYPE:
			errorMessage = "Entry invalid";
			break;
		case ParseException.INVALID_ACL:
			errorMessage = "Invalid credentials. Please logout and login again";
			break;
		case ParseException.TIMEOUT:
			errorMessage = context.getString(R.string.toast_signup_network_error);
			break;
		case ParseException.INVALID_EMAIL_ADDRESS:
			errorMessage = "Invalid E-mail address";
			break;
		// Duplicate values get a generic text, while taken usernames and emails have their own
		// codes and messages below.
		case ParseException.DUPLICATE_VALUE:
			errorMessage = "Invalid entry";
			break;
		case ParseException.VALIDATION_ERROR:
			errorMessage = "Invalid credentials. Please logout and login again";
			break;
		case ParseException.FILE_DELETE_ERROR:
			errorMessage = "Error deleting file";
			break;
		case ParseException.USERNAME_MISSING:
			errorMessage = "Username missing";
			break;
		case ParseException.PASSWORD_MISSING:
			errorMessage = "Password missing";
			break;
		case ParseException.USERNAME_TAKEN:
			errorMessage = "Username already exists";
			break;
		case ParseException.EMAIL_TAKEN:
			errorMessage = "Account already exists";
			break;
		case ParseException.EMAIL_MISSING:
			errorMessage = "Email missing";
			break;
		case ParseException.EMAIL_NOT_FOUND:
			errorMessage = "Account not found";
			break;
		case ParseException.MUST_CREATE_USER_THROUGH_SIGNUP:
			errorMessage = "Invalid credentials. Please logout and login again";
			break;
		case ParseException.ACCOUNT_ALREADY_LINKED:
			errorMessage = "Account already linked";
			break;
		case ParseException.LINKED_ID_MISSING:
			errorMessage = "Invalid credentials. Please logout and login again";
			break;
		case ParseException.INVALID_LINKED_SESSION:
			errorMessage = "Invalid credentials. Please logout and login again";
			break;
		// An unlisted code, like TIMEOUT, returns the same network-error resource rather than any
		// text taken from err itself.
		default:
			errorMessage = context.getString(R.string.toast_signup_network_error);
		}

		return errorMessage;
	}
}
