/*
 * A ParseObject subclass bound to the server class "Posts" that exposes post fields by key. The
 * spread counter and the current user's spread flag are changed locally through put. getHubName
 * and getPostCreatorName fall back to null or "Anonymous" when the related data cannot be read.
 */
package com.evdedex.network;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

/**
 * Represents a Post object on the server.
 */
@ParseClassName("Posts")
public class ParsePost extends ParseObject {

	public String getText() {
		return getString("comment"); //$NON-NLS-1$
	}

	public int getSpread() {
		return getInt("spreads"); //$NON-NLS-1$
	}

	/**
	 * Read-modify-write on the local object: with "spreads" at 3, the count becomes 4. Saving is
	 * left to the caller.
	 */
	public void incrementSpread() {
		put("spreads", getSpread() + 1); //$NON-NLS-1$
	}

	public void decrementSpread() {
		put("spreads", getSpread() - 1); //$NON-NLS-1$
	}

	public int getNoReplies() {
		return getInt("numberOfReplies"); //$NON-NLS-1$
	}

	public ParseUser getUser() {
		return getParseUser("user"); //$NON-NLS-1$
	}

	public boolean getSpreadByUser() {
		return getBoolean("spreadByAuthUser"); //$NON-NLS-1$
	}

	public void setSpreadByUser(boolean spreadByUser) {
		put("spreadByAuthUser", spreadByUser); //$NON-NLS-1$
	}

	public boolean getSubscribedByUser() {
		return getBoolean("subscribedByAuthUser"); //$NON-NLS-1$
	}

	public int getDistance() {
		return getInt("distance"); //$NON-NLS-1$
	}

	public ParseHub getHub() {
		return (ParseHub) getParseObject("hub"); //$NON-NLS-1$
	}

	/**
	 * A post with no hub returns null, because the dereference of a null hub is caught here.
	 */
	public String getHubName() {
		ParseHub hub = getHub();
		String ret = null;
		try {
			ret = hub.getName();
		} catch (Exception e) {
		}
		return ret;
	}

	public ParseFile getPhotoFile() {
		return getParseFile("image"); //$NON-NLS-1$
	}

	/**
	 * Tries CloudCalls.getUserNameRaw first. If that returns null, it tries the alias in the
	 * offlineUser JSON. If that fails too, it keeps "Anonymous".
	 */
	public String getPostCreatorName() {
		ParseUser postUser = getUser();
		String ret = CloudCalls.getUserNameRaw(postUser);

		if (ret == null) {
			ret = "Anonymous"; //$NON-NLS-1$
			try {
				ret = getJSONObject("offlineUser").getString("alias"); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (Exception e) {
			}
		}
		return ret;
	}

	public static ParseQuery<ParsePost> getQuery(ParseQuery.CachePolicy cachePolicy) {
		ParseQuery<ParsePost> query = getQuery();
		query.setCachePolicy(cachePolicy);
		return query;
	}

	public static ParseQuery<ParsePost> getQuery() {
		ParseQuery<ParsePost> query = ParseQuery.getQuery(ParsePost.class);
		return query;
	}
}
