/*
 * Builds Places Nearby Search request URLs and turns the JSON reply into a GooglePlacesResponse. A
 * caller first builds a URL with one of the two buildUrl overloads, then hands it to the
 * constructor. Volley parses the body off the main thread in parseNetworkResponse and passes the
 * result to the listener through deliverResponse. The next page token from a reply can be fed back
 * into the token overload to fetch the following page.
 */
package com.evdedex.network;

import com.evdedex.utility.OmnioApplication;
import in.agora.R;
import android.location.Location;

import com.evdedex.data.GooglePlaceDetails;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class VolleyPlacesRequest extends Request<VolleyPlacesRequest.GooglePlacesResponse> {

    private static final String TAG = "VolleyPlacesRequest";

    /**
     * Base path shared by both overloads; the host part comes from an app setting.
     */
    private static final String PLACES_API_BASE = OmnioApplication.setting(R.string.google_api_base) + "/maps/api/place";
    private static final String TYPE_NEARBY_SEARCH = "/nearbysearch";
    private static final String OUT_JSON = "/json";


    private final Gson gson;
    private final Response.Listener<GooglePlacesResponse> listener;

    public VolleyPlacesRequest(String url,
                               Response.Listener<GooglePlacesResponse> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);

        this.listener = listener;
        // Registers GooglePlaceDetails' Location adapter, so Location fields inside each result
        // are read through it rather than by default reflection.
        gson = new GsonBuilder()
            .registerTypeAdapter(Location.class, new GooglePlaceDetails.CustomLocationSerializerDeserializer())
            .create();
    }

    public static String buildUrl(String searchName, Location location, int radius){
        StringBuilder sb = new StringBuilder(PLACES_API_BASE + TYPE_NEARBY_SEARCH + OUT_JSON);
        sb.append("?key=" + VolleySingleton.getGooglePlacesKey());
        sb.append("&location=");
        sb.append(location.getLatitude());
        sb.append(',');
        sb.append(location.getLongitude());
        // A radius of zero switches to distance ranking: radius is left out, and rankby=distance
        // and types=establishment are sent instead. Example: location 12.9,77.6 with radius 500
        // and name "cafe bar" gives
        // .../nearbysearch/json?key=...&location=12.9,77.6&radius=500&name=cafe+bar.
        if(radius!=0) {
            sb.append("&radius=" + radius);
        }
        else{
            sb.append("&rankby=distance");
            sb.append("&types=establishment");
        }
        // A null name adds no name filter. If utf8 encoding were refused, the stack trace is
        // printed and the name is dropped rather than sent unencoded.
        if(searchName!=null) {
            try {
                sb.append("&name=" + URLEncoder.encode(searchName, "utf8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Only the key and the page token are sent, with the token appended as given, so no location
     * or radius is repeated.
     */
    public static String buildUrl(String nextPageToken){
        String key = "?key=" + VolleySingleton.getGooglePlacesKey();
        String pageToken = "&pagetoken=" + nextPageToken;
        return PLACES_API_BASE + TYPE_NEARBY_SEARCH + OUT_JSON
                + key + pageToken;
    }

    @Override
    protected void deliverResponse(GooglePlacesResponse response) {
        listener.onResponse(response);
    }

    @Override
    protected Response<GooglePlacesResponse> parseNetworkResponse(
            NetworkResponse response) {
        String json;
        Response result;
        try {
            // The charset comes from the Content-Type header, and Volley's default applies when
            // the header has none.
            json = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            GooglePlacesResponse gpResponse = gson.fromJson(json, GooglePlacesResponse.class);
            // Cache headers are parsed so Volley can store and reuse the reply. Either failure
            // caught below becomes a ParseError, which Volley hands to the error listener instead
            // of calling deliverResponse.
            result = Response.success(gpResponse,
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
                result = Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            result = Response.error(new ParseError(e));
        }
        return result;
    }

    /**
     * Gson fills these fields by name, so results and next_page_token must match the JSON keys; a
     * key absent from the reply leaves its field null.
     */
    public static class GooglePlacesResponse{
        public ArrayList<GooglePlaceDetails> results;
        private String next_page_token;
        public String getNextPageToken(){
            return next_page_token;
        }
    }
}
