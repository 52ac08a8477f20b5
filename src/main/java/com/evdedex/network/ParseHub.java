/*
 * A ParseObject subclass bound to the server class "Hubs" that reads and writes hub fields by key.
 * Several getters catch any exception, such as a missing or unfetched related user or post, and
 * return null or "Anonymous" instead. setFavorite changes the local save count and flag together.
 * The static getQuery methods create typed queries for this class.
 */
package com.evdedex.network;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.Date;

@ParseClassName("Hubs")
public class ParseHub extends ParseObject {
	/**
	 * Any exception while reading "name" yields null.
	 */
	public String getName() {
		String ret = null;
		try {
			ret = getString("name");
		} catch (Exception e) {
		}
		return ret;
	}

	public String getDescription() {
		return getString("description");
	}

	public ParseUser getCreator() {
		return getParseUser("user");
	}

	/**
	 * Returns "Anonymous" when the user is absent or cannot be read, or when it has no alias.
	 */
	public String getCreatorName() {
		String ret = "Anonymous";
		try {
			String alias = getParseUser("user").getString("alias");
			if (alias != null)
				ret = alias;
		} catch (Exception e) {
		}
		return ret;
	}

	public ParseGeoPoint getLocation() {
		return getParseGeoPoint("location");
	}

	public int getDistance() {
		return getInt("distance");
	}

	public int getSuggestedRadius() {
		return getInt("suggestRadius");
	}

	public boolean getFavorite() {
		return getBoolean("savedByAuthUser");
	}

	/**
	 * Changes only the local copy, by one each call, without checking the current flag. With saves
	 * at 5, calling setFavorite(true) twice gives 7.
	 */
	public void setFavorite(boolean saved) {
		int current = getInt("saves");
		if (saved) {
			put("saves", current + 1);
		} else {
			put("saves", current - 1);
		}
		put("savedByAuthUser", saved);
	}

	public int getFavoriteCount() {
		return getInt("saves");
	}

	public ParseFile getPhotoFile() {
		return getParseFile("image");
	}

	public Date getLastPostTime() {
		return getDate("timeOfLastPost");
	}

	/**
	 * Null when lastPostByUser is missing or unreadable.
	 */
	public String getLastPostUsername() {
		String ret = null;
		try {
			ret = getParseUser("lastPostByUser").getString("alias");
		} catch (Exception e) {
		}
		return ret;
	}

	public String getLastPostText() {
		String ret = null;
		try {
			// Null when latestPost is missing or its comment cannot be read.
			ret = getParseObject("latestPost").getString("comment");
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * The cache policy applies only to this query instance.
	 */
	public static ParseQuery<ParseHub> getQuery(ParseQuery.CachePolicy cachePolicy) {
		ParseQuery<ParseHub> query = getQuery();
		query.setCachePolicy(cachePolicy);
		return query;
	}

	public static ParseQuery<ParseHub> getQuery() {
		ParseQuery<ParseHub> query = ParseQuery.getQuery(ParseHub.class);
		return query;
	}
}
