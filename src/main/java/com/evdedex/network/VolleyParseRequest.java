package com.evdedex.network;

import com.evdedex.utility.OmnioApplication;
import in.agora.R;
import android.location.Location;

import com.evdedex.data.OmnioPost;
import com.evdedex.utility.AnalyticsManager;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * POSTs to a Parse cloud function and unwraps the reply's "result" into T. The CACHE_* modes work
 * as in VolleyCacheImageRequest.
 */
public class VolleyParseRequest<T> extends Request<T> {

	public static final int CACHE_ONLY = 1;
	public static final int CACHE_ONLY_UPDATE = 2;
	public static final int CACHE_NO_TOUCH = 3;
	public static final int CACHE_THEN_NETWORK = 4;

	/** Charset for request. */
	private static final String PROTOCOL_CHARSET = "utf-8"; //$NON-NLS-1$

	/**
	 * Evaluates to "application/json; charset=utf-8".
	 */
	private static final String PROTOCOL_CONTENT_TYPE = String.format("application/json; charset=%s", PROTOCOL_CHARSET); //$NON-NLS-1$

	private final Response.Listener<T> listener;
	private final JSONObject mRequestBody;
	private final Type type;

	private final String cacheKey;
	private final int cacheSetting;
	private final String functionName;

	public VolleyParseRequest(String functionName, String cacheKey, Type classType, CloudCodeParams params, Response.Listener<T> listener, Response.ErrorListener errorListener, int cacheSetting) {
		// Goes through params.toJSON(), so a JSON error there is logged and a partial body is
		// sent.
		this(functionName, cacheKey, classType, params.toJSON(), listener, errorListener, cacheSetting);
	}

	/**
	 * Makes a request and returns a parsed object from JSON.
	 * 
	 * @param functionName
	 *            Name of cloud function executed on server
	 * @param cacheKey
	 *            Key for cache indexing
	 * @param classType
	 *            Type to parse the response into
	 * @param requestBody
	 *            {@link Map} of parameter to value
	 * @param listener
	 *            Listener to receive the parsed response
	 * @param errorListener
	 *            Error listener, or null to ignore errors
	 * @param cacheSetting
	 *            One of the CACHE_* settings
	 */
	public VolleyParseRequest(String functionName, String cacheKey, Type classType, Map<String, Object> requestBody, Response.Listener<T> listener, Response.ErrorListener errorListener,
			int cacheSetting) {
		this(functionName, cacheKey, classType, new JSONObject(requestBody), listener, errorListener, cacheSetting);
	}

	/**
	 * Makes a request and returns a parsed object from JSON.
	 * 
	 * @param functionName
	 *            Name of cloud function executed on server
	 * @param cacheKey
	 *            Key for cache indexing
	 * @param classType
	 *            Type to parse the response into
	 * @param jsonRequest
	 *            A {@link JSONObject} to post with the request. Null is allowed and indicates no parameters will be posted along with request.
	 * @param listener
	 *            Listener to receive the parsed response
	 * @param errorListener
	 *            Error listener, or null to ignore errors
	 * @param cacheSetting
	 *            One of the CACHE_* settings
	 */
	public VolleyParseRequest(String functionName, String cacheKey, Type classType, JSONObject jsonRequest, Response.Listener<T> listener, Response.ErrorListener errorListener, int cacheSetting) {
		// Every call to one function shares this URL. Volley's default cache key is built from the
		// URL, not the body, so calls with different parameters need distinct cacheKeys to avoid
		// sharing an entry.
		super(Method.POST, OmnioApplication.setting(R.string.parse_server_url) + "functions/" + functionName, errorListener); //$NON-NLS-1$
		this.type = classType;
		this.listener = listener;
		setShouldCache(false); // Disables caching by Volley
		mRequestBody = jsonRequest;
		this.cacheKey = cacheKey;
		this.cacheSetting = cacheSetting;
		this.functionName = functionName;

		switch (this.cacheSetting) {
		case CACHE_ONLY:
			// Pairs with the null URL from getUrl(): 2500 ms timeout and -1 retries for a
			// cache-only lookup.
			setRetryPolicy(new DefaultRetryPolicy(2500, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			setShouldCache(true); // Enabling caching by Volley
			break;
		case CACHE_ONLY_UPDATE:
		case CACHE_NO_TOUCH:
			// One retry with DEFAULT_BACKOFF_MULT (1): the first attempt times out at 4000 ms and
			// the retry at 4000 + 4000 × 1 = 8000 ms.
			setRetryPolicy(new DefaultRetryPolicy(4000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			setShouldCache(false);
			break;
		case CACHE_THEN_NETWORK:
			setShouldCache(true); // Enabling caching by Volley
			setRetryPolicy(new DefaultRetryPolicy(4000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			break;
		}
	}

	@Override
	protected void deliverResponse(T response) {
		listener.onResponse(response);
	}

	@Override
	public void deliverError(VolleyError volleyError) {
		// Every error is reported to analytics before the error listener runs.
		AnalyticsManager.sendException(volleyError);
		super.deliverError(volleyError);
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			// Dates are read with DateTypeAdapter and Locations with
			// OmnioPost.LocationDeserializer. The builder is turned into the Gson used below.
			final GsonBuilder builder = (new GsonBuilder()).registerTypeHierarchyAdapter(Date.class, new DateTypeAdapter());			
			builder.registerTypeAdapter(Location.class, new OmnioPost.LocationDeserializer()).create();

			// Reports the cloud execution time and the total network time
			String timeResult = response.headers.get("X-Runtime");
			if (timeResult != null && cacheSetting != CACHE_ONLY) {
				int time = (int) (Float.parseFloat(timeResult) * 1000);
				AnalyticsManager.sendTiming("CloudCalls", functionName, "Parse Execution Time", time);
				AnalyticsManager.sendTiming("CloudCalls", functionName, "Total Network Time", response.networkTimeMs);
			}
			
			final Gson gson = builder.create();
			final String responseBody = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			// Tells Volley to cache this response from the server
			switch (this.cacheSetting) {
			case CACHE_ONLY_UPDATE:
				setShouldCache(true);
				break;
			}
			
			// classType must describe the ResultObject wrapper, not T alone, or this assignment
			// fails at runtime. A reply without "result" is delivered as a null success.
			ResultObject<T> results = gson.fromJson(responseBody, type);
			// Cache lifetime comes from the response headers. A no-cache or no-store header yields
			// no entry even when caching is on.
			return Response.success(results.result, HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JsonSyntaxException e) {
			return Response.error(new ParseError(e));
		}
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// The session token is sent on every call, so the function runs as the signed-in user.
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("X-Parse-Application-Id", VolleySingleton.getParseApplicationId()); //$NON-NLS-1$
		headers.put("X-Parse-REST-API-Key", VolleySingleton.getParseRestKey()); //$NON-NLS-1$
		headers.put("X-Parse-Session-Token", VolleySingleton.getParseSessionToken()); //$NON-NLS-1$
		return headers;
	}

	@Override
	public String getBodyContentType() {
		return PROTOCOL_CONTENT_TYPE;
	}

	@Override
	public byte[] getBody() {
		try {
			// A null body posts no parameters.
			return mRequestBody == null ? null : mRequestBody.toString().getBytes(PROTOCOL_CHARSET);
		} catch (UnsupportedEncodingException uee) {
			VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", mRequestBody, PROTOCOL_CHARSET); //$NON-NLS-1$
			return null;
		}
	}

	@Override
	public String getUrl() {
		return CACHE_ONLY == this.cacheSetting ? null : super.getUrl();
	}

	@Override
	public String getCacheKey() {
		return null != cacheKey ? cacheKey : super.getCacheKey();
	}

	/**
	 * Gson fills result from the top-level "result" key of the reply.
	 */
	public static class ResultObject<T> {
		T result;
	}

	/**
	 * Both methods are synchronized because SimpleDateFormat is not thread-safe and one adapter
	 * can serve concurrent parses.
	 */
	public static class DateTypeAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

	  private final DateFormat dateFormat;

	  public DateTypeAdapter() {
	    // Locale.US keeps digits in ASCII whatever the device locale. The trailing 'Z' is a
	    // literal, so the zone comes only from the UTC setting below.
	    dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
	    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC")); // Dates are read and written in UTC
	  }

	  @Override public synchronized JsonElement serialize(Date date, Type type, JsonSerializationContext jsonSerializationContext) {
	    return new JsonPrimitive(dateFormat.format(date));
	  }

	  @Override public synchronized Date deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
	    try {
	      return dateFormat.parse(jsonElement.getAsString());
	    } catch (ParseException e) {
	      throw new JsonParseException(e);
	    }
	  }
	}
}
