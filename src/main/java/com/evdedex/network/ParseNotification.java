package com.evdedex.network;

import android.app.Activity;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

/**
 * Represents a Notification object on the server.
 */
@ParseClassName("Notifications")
public class ParseNotification extends ParseObject {
	/**
	 * Maximum number of characters of the post text quoted in getText().
	 */
	private static final int POST_LENGTH_TO_SHOW = 30;

	/**
	 * @return A String containing the username, followed by " replied to" for replies, followed by the quoted post
	 *         shortened with ellipses if needed.
	 *         Example: username replied to "my post..."
	 */
	public String getText() {
		// Example for a reply whose post text has 40 characters: alias replied to "first 30
		// characters...".
		String displayText = "";
		try {
			// When byUser is absent, the thrown exception puts "Anonymous" in place of the alias.
			displayText += getParseUser("byUser").getString("alias"); //$NON-NLS-1$
		} catch (Exception e1) {
			displayText += "Anonymous"; //$NON-NLS-1$
		}

		if ("reply".equals(getString("type"))) { //$NON-NLS-1$ //$NON-NLS-2$
			displayText += " replied to"; //$NON-NLS-1$
		}
		displayText += " \""; //$NON-NLS-1$
		// The post and its "comment" text must be present. There is no fallback here.
		String postText = ((ParsePost) getParseObject("post")).getText(); //$NON-NLS-1$
		if (postText.length() > POST_LENGTH_TO_SHOW) {
			displayText += postText.substring(0, POST_LENGTH_TO_SHOW);
			displayText += "...\""; //$NON-NLS-1$
		} else {
			displayText += postText;
			displayText += "\""; //$NON-NLS-1$
		}

		return displayText;
	}

	/**
	 * A notification counts as seen when the server flag "active" is false.
	 */
	public boolean getSeenBefore() {
		return !getBoolean("active"); //$NON-NLS-1$
	}

	public ParsePost getPost() {
		return (ParsePost) getParseObject("post"); //$NON-NLS-1$
	}

	public ParseUser getOrigPostCreator() {
		return getParseUser("toUser"); //$NON-NLS-1$
	}

	/**
	 * null when byUser is absent.
	 */
	public ParseFile getPhotoFile() {
		ParseUser byUser = getParseUser("byUser"); //$NON-NLS-1$
		ParseFile photoFile = null;
		if (byUser != null) {
			photoFile = byUser.getParseFile("profile48px"); //$NON-NLS-1$
		}
		return photoFile;
	}

	public void startActivity(Activity context) {
	}
}
