/*
 * Collects the parameters of one cloud function request through setters and turns them into a
 * request body, either as a JSONObject from toJSON or as nested HashMaps from getData. Both emit
 * the same keys: referer, limit and start_index are always present, and every other entry is added
 * only when its field is set. The referer is read from the application once, when the object is
 * constructed. compareEqualityForRefresh checks another parameter set against this one to decide
 * whether they ask for the same data.
 */
package com.evdedex.network;

import android.location.Location;

import com.evdedex.utility.OmnioApplication;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudCodeParams {
	public static final int RESULT_LIMIT = 20;

	/**
	 * Set only by teleportOriginalLocation and never cleared; while true, both serializers
	 * dereference teleportOriginalLocation, so that method needs a non-null Location.
	 */
	boolean isTeleport = false;
	Location teleportOriginalLocation;
	Location location = null;
	/**
	 * When false, compareEqualityForRefresh skips the distance check even if a location is set.
	 */
	boolean compareLocation = true;
	String hubid = null;
	String userid = null;
	String postid = null;
	String spreadPostId = null;
	int start_index = 0;

	/**
	 * Sent as "limit" on every request; no method in this class changes it from RESULT_LIMIT.
	 */
	int limit = RESULT_LIMIT;
	/**
	 * Captured when the object is created, so the object keeps the referer that was current at
	 * that moment.
	 */
	String referer = OmnioApplication.getReferer();

	public void teleportOriginalLocation(Location location) {
		isTeleport = true;
		teleportOriginalLocation = location;
	}

	public void setLocation(Location location, boolean compareLocation) {
		this.location = location;
		this.compareLocation = compareLocation;
	}

	public void setHubid(String hubid) {
		this.hubid = hubid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	/**
	 * Sent under the key "replyTo"; the "post" key is filled from setSpreadsPostId instead.
	 */
	public void setPostId(String postId) {
		this.postid = postId;
	}

	public void setSpreadsPostId(String spreadPostId) {
		this.spreadPostId = spreadPostId;
	}

	public void setStartIndex(int start) {
		start_index = start;
	}

	public int getStartIndex(){
		return start_index;
	}
	
	public JSONObject toJSON() {
		JSONObject map = new JSONObject();
		// JSONObject.put rejects NaN or infinite doubles with JSONException, which is caught
		// below. A location with a NaN latitude therefore fails before "location" is added, and
		// the returned map lacks that key and every key after it.
		try {
			map.put("referer", referer);
			map.put("limit", limit);
			map.put("start_index", start_index);

			JSONObject temp;
			if(isTeleport){
				temp = new JSONObject();
				temp.put("latitude", teleportOriginalLocation.getLatitude());
				temp.put("longitude", teleportOriginalLocation.getLongitude());
				temp.put("accuracy", teleportOriginalLocation.getAccuracy());
				map.put("originalLocation", temp);
			}
			if (location != null) {
				temp = new JSONObject();
				temp.put("latitude", location.getLatitude());
				temp.put("longitude", location.getLongitude());
				temp.put("accuracy", location.getAccuracy());
				map.put("location", temp);
			}
			if (hubid != null) {
				temp = new JSONObject();
				temp.put("id", hubid);
				map.put("hub", temp);
			}
			if (postid != null) {
				temp = new JSONObject();
				temp.put("id", postid);
				map.put("replyTo", temp);
			}
			if (spreadPostId != null) {
				temp = new JSONObject();
				temp.put("id", spreadPostId);
				map.put("post", temp);
			}
			if (userid != null) {
				map.put("userId", userid);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return map;
	}

	/**
	 * Mirrors toJSON key for key but builds plain maps, so nothing throws on NaN coordinates.
	 * Values keep their boxed Java types: Double for latitude and longitude, Float for accuracy
	 * and Integer for limit and start_index.
	 */
	public HashMap<String, Object> getData() {
		HashMap<String, Object> map = new HashMap<String, Object>();

		map.put("referer", referer);
		map.put("limit", limit);
		map.put("start_index", start_index);

		HashMap<String, Object> temp;
		if(isTeleport){
			temp = new HashMap<String, Object>();
			temp.put("latitude", teleportOriginalLocation.getLatitude());
			temp.put("longitude", teleportOriginalLocation.getLongitude());
			temp.put("accuracy", teleportOriginalLocation.getAccuracy());
			map.put("originalLocation",temp);
		}
		if (location != null) {
			temp = new HashMap<String, Object>();
			temp.put("latitude", location.getLatitude());
			temp.put("longitude", location.getLongitude());
			temp.put("accuracy", location.getAccuracy());
			map.put("location", temp);
		}
		if (hubid != null) {
			HashMap<String, String> temp1 = new HashMap<String, String>();
			temp1.put("id", hubid);
			map.put("hub", temp1);
		}
		if (postid != null) {
			HashMap<String, String> temp1 = new HashMap<String, String>();
			temp1.put("id", postid);
			map.put("replyTo", temp1);
		}
		if (spreadPostId != null) {
			HashMap<String, String> temp1 = new HashMap<String, String>();
			temp1.put("id", spreadPostId);
			map.put("post", temp1);
		}
		if (userid != null) {
			map.put("userId", userid);
		}

		return map;
	}

	/**
	 * A new set of parameters is considered equal if the referer is the same, the location is sufficiently close
	 * (when compared), and the hub, post, spread post and user ids that are set here match.
	 * 
	 * @param other
	 *            parameters to compare against
	 * @return true if the parameters are equal for refreshing
	 */
	public boolean compareEqualityForRefresh(CloudCodeParams other) {
		if (!other.referer.equals(referer)) { // A different referer makes the params different
			return false;
		}
		if (location != null && compareLocation) { // Requests with location comparison
																		// require the locations to be within 10 m
			if (location.distanceTo(other.location) > 10) {
				return false;
			}
		}

		// Only ids set on this object are checked. If this hubid is "a" and the other's is null,
		// the result is false; if this hubid is null, any other hub passes, so the comparison is
		// not symmetric.
		if (hubid != null) {
			if (!hubid.equals(other.hubid)) {
				return false;
			}
		}

		if (postid != null) {
			if (!postid.equals(other.postid)) {
				return false;
			}
		}
		if (spreadPostId != null) {
			if (!spreadPostId.equals(other.spreadPostId)) {
				return false;
			}
		}
		if (userid != null) {
			if (!userid.equals(other.userid)) {
				return false;
			}
		}

		// Start index, limit and the teleport origin are never compared, so two pages of the same
		// query count as equal.
		return true;
	}
}
