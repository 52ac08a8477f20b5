package com.evdedex.adapters;

import android.content.Context;
import android.location.Location;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.evdedex.network.VolleySingleton;
import com.evdedex.utility.OmnioApplication;

import in.agora.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Suggestions for an AutoCompleteTextView from the Places autocomplete service. The filter asks
 * the service on its own background thread and hands the predictions to the main thread. Items are
 * the predictions' descriptions; getPlaceId gives the place id of an item, and item ids are
 * positions.
 */
public class PlacesAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {

    private static final String TAG = "PlacesAutoComplete";

    // The same base as VolleyPlacesRequest and GooglePlacesUtility, from the settings.
    private static final String PLACES_API_BASE = OmnioApplication.setting(R.string.google_api_base) + "/maps/api/place";
    private static final String TYPE_AUTOCOMPLETE = "/autocomplete";
    private static final String OUT_JSON = "/json";
    // Predictions are biased toward places within this many metres of the location, if one is given.
    private static final int RADIUS_METERS = 50000;
    private static final int TIMEOUT_MS = 15000;

    private final Location location;

    // Replaced whole on the main thread only, so getCount, getItem and getPlaceId always read one
    // consistent pair of lists.
    private List<String> descriptions = new ArrayList<String>();
    private List<String> placeIds = new ArrayList<String>();

    public PlacesAutoCompleteAdapter(Context context) {
        this(context, null);
    }

    public PlacesAutoCompleteAdapter(Context context, Location location) {
        super(context, android.R.layout.simple_dropdown_item_1line);
        this.location = location;
    }

    @Override
    public int getCount() {
        return descriptions.size();
    }

    @Override
    public String getItem(int position) {
        return descriptions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The place id of the prediction at that position (the item id passed to an item click).
     */
    public String getPlaceId(int position) {
        return placeIds.get(position);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                if (constraint != null && constraint.length() > 0) {
                    List<String[]> predictions = autocomplete(constraint.toString());
                    filterResults.values = predictions;
                    filterResults.count = predictions.size();
                }
                return filterResults;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                List<String> newDescriptions = new ArrayList<String>();
                List<String> newPlaceIds = new ArrayList<String>();
                if (results != null && results.values != null) {
                    for (String[] prediction : (List<String[]>) results.values) {
                        newDescriptions.add(prediction[0]);
                        newPlaceIds.add(prediction[1]);
                    }
                }
                descriptions = newDescriptions;
                placeIds = newPlaceIds;
                if (descriptions.size() > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    private String buildUrl(String input) throws IOException {
        StringBuilder sb = new StringBuilder(PLACES_API_BASE + TYPE_AUTOCOMPLETE + OUT_JSON);
        sb.append("?input=").append(URLEncoder.encode(input, "utf8"));
        sb.append("&key=").append(VolleySingleton.getGooglePlacesKey());
        if (location != null) {
            sb.append("&location=").append(location.getLatitude()).append(',').append(location.getLongitude());
            sb.append("&radius=").append(RADIUS_METERS);
        }
        return sb.toString();
    }

    /**
     * Asks the service synchronously, so it must not run on the main thread. Returns {description,
     * place_id} pairs; empty when the request or the answer fails.
     */
    private List<String[]> autocomplete(String input) {
        List<String[]> predictions = new ArrayList<String[]>();
        HttpURLConnection conn = null;
        StringBuilder json = new StringBuilder();
        try {
            conn = (HttpURLConnection) new URL(buildUrl(input)).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            try {
                char[] buffer = new char[1024];
                int read;
                while ((read = reader.read(buffer)) != -1) {
                    json.append(buffer, 0, read);
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Error connecting to Places API", e);
            return predictions;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        try {
            JSONArray results = new JSONObject(json.toString()).optJSONArray("predictions");
            if (results != null) {
                for (int i = 0; i < results.length(); i++) {
                    JSONObject prediction = results.getJSONObject(i);
                    predictions.add(new String[] {
                            prediction.getString("description"), prediction.getString("place_id") });
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Cannot process Places API answer", e);
        }
        return predictions;
    }
}
