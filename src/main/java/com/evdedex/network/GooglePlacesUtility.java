/*
 * Fetches place details from the Google Places web API through Volley. getPlaceDetails builds the
 * details URL from the configured base, the key and the place id, then queues a tagged
 * JsonObjectRequest. PlaceDetailsListener unwraps the "result" object and converts it with a
 * shared Gson instance into a GooglePlaceDetails for the caller's listener. A response without
 * "result" goes to the error listener as a ParseError.
 */
package com.evdedex.network;

import com.evdedex.utility.OmnioApplication;
import in.agora.R;
import android.content.Context;
import android.location.Location;

import com.evdedex.data.GooglePlaceDetails;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlacesUtility {
	/**
	 * Read from the settings resource once, when the class is first loaded.
	 */
	private static final String PLACES_API_BASE = OmnioApplication.setting(R.string.google_api_base) + "/maps/api/place";
	private static final String TYPE_DETAILS = "/details";
	private static final String OUT_JSON = "/json";

	/**
	 * The Location adapter lets Gson fill Location fields of GooglePlaceDetails, which Gson cannot
	 * build on its own.
	 */
	private static Gson gson = new GsonBuilder().registerTypeAdapter(Location.class, new GooglePlaceDetails.CustomLocationSerializerDeserializer()).create();

	public static void getPlaceDetails(Context context, String placeId, Response.Listener<GooglePlaceDetails> listener, Response.ErrorListener errorListener, String TAG) {
		// A null body makes Volley send this JsonObjectRequest as a GET.
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(createPlaceDetailsURL(placeId), null, new PlaceDetailsListener(listener, errorListener), errorListener);
		// The tag lets callers cancel this request through the queue by the same TAG.
		jsObjRequest.setTag(TAG);
		VolleySingleton.getInstance(context).addToRequestQueue(jsObjRequest);
	}

	private static String createPlaceDetailsURL(String place_id) {
		String param_key = "?key=" + VolleySingleton.getGooglePlacesKey();
		String param_placeid = "&placeid=" + place_id;
		// Produces base/maps/api/place/details/json?key=K&placeid=P, with placeId appended exactly
		// as given.
		return PLACES_API_BASE + TYPE_DETAILS + OUT_JSON + param_key + param_placeid;
	}

	private static class PlaceDetailsListener implements Response.Listener<JSONObject> {
		Response.Listener<GooglePlaceDetails> listener;
		Response.ErrorListener errorListener;

		PlaceDetailsListener(Response.Listener<GooglePlaceDetails> listener, Response.ErrorListener errorListener) {
			this.listener = listener;
			this.errorListener = errorListener;
		}

		@Override
		public void onResponse(JSONObject response) {
			JSONObject tree;
			try {
				tree = response.getJSONObject("result");
			} catch (JSONException e1) {
				errorListener.onErrorResponse(new ParseError(e1));
				return;
			}
			GooglePlaceDetails data = GooglePlacesUtility.gson.fromJson(tree.toString(), GooglePlaceDetails.class);

			listener.onResponse(data);
		}
	}
}
