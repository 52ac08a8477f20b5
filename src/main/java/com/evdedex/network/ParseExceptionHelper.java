package com.evdedex.network;

import android.content.Context;

import com.parse.ParseException;

import in.agora.R;

/**
 * Turns ParseException codes into text shown to the user.
 */
public class ParseExceptionHelper {

	public static String getMessage(final ParseException err, final Context context) {
		String errorMessage;

		// Several codes share the "Invalid credentials" text. Code 124 and any unlisted code read
		// a string resource, and those are the only cases that use context.
		switch (err.getCode()) {
		case 100:
			errorMessage = "Network error";
			break;
		case 101:
			errorMessage = "Username or password is incorrect";
			break;
		case 108:
			errorMessage = "Command not found";
			break;
		case 111:
			errorMessage = "Entry invalid";
			break;
		case 123:
			errorMessage = "Invalid credentials. Please logout and login again";
			break;
		case 124:
			errorMessage = context.getString(R.string.toast_signup_network_error);
			break;
		case 125:
			errorMessage = "Invalid E-mail address";
			break;
		case 137:
			errorMessage = "Invalid entry";
			break;
		case 142:
			errorMessage = "Invalid credentials. Please logout and login again";
			break;
		case 153:
			errorMessage = "Error deleting file";
			break;
		case 200:
			errorMessage = "Username missing";
			break;
		case 201:
			errorMessage = "Password missing";
			break;
		case 202:
			errorMessage = "Username already exists";
			break;
		case 203:
			errorMessage = "Account already exists";
			break;
		case 204:
			errorMessage = "Email missing";
			break;
		case 205:
			errorMessage = "Account not found";
			break;
		case 207:
			errorMessage = "Invalid credentials. Please logout and login again";
			break;
		case 208:
			errorMessage = "Account already linked";
			break;
		case 250:
			errorMessage = "Invalid credentials. Please logout and login again";
			break;
		case 251:
			errorMessage = "Invalid credentials. Please logout and login again";
			break;
		default:
			errorMessage = context.getString(R.string.toast_signup_network_error);
		}

		return errorMessage;
	}
}
