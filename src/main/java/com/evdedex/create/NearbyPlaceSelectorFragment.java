/*
 * Lets the user tag a post with a place near a given location. Typing fills an autocomplete
 * dropdown, and picking a suggestion fetches that place's details over Volley. Pressing search
 * instead loads a list of places whose rows can be picked directly. Both paths end in
 * deliverPlace, which passes the place to the owning CreatePostActivity only if it lies within
 * RADIUS_OF_SEARCH. The activity has to be set with setListener, and the location has to be in the
 * arguments under LOCATION_DATA before creation.
 */
package com.evdedex.create;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdedex.adapters.GooglePlacesAdapter;
import com.evdedex.adapters.PlacesAutoCompleteAdapter;
import com.evdedex.data.GooglePlaceDetails;
import com.evdedex.network.GooglePlacesUtility;
import com.evdedex.network.VolleySingleton;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import in.agora.R;

public class NearbyPlaceSelectorFragment extends Fragment implements AdapterView.OnItemClickListener,
        Response.Listener<GooglePlaceDetails>, Response.ErrorListener, View.OnClickListener,
        GooglePlacesAdapter.OnLoadListener {

    /**
     * Argument key read in onCreate; its Location anchors both adapters and the distance check.
     */
    public static final String LOCATION_DATA = "location";
    public static final String PLACE_NAME_DATA = "place";

    /**
     * In metres, since it is compared with Location.distanceTo.
     */
    private static final int RADIUS_OF_SEARCH = 2000;

    private static final String TAG = "PlaceSearchFragment";
    /**
     * The centre for the search and the distance check, read from the arguments once in onCreate.
     */
    protected Location location;
    PlacesAutoCompleteAdapter adapter;
    GooglePlacesAdapter gAdapter;
    AutoCompleteTextView autoCompView;
    RequestQueue queue;
    ListView list;
    View list_footer;
    View list_footer_spinner;
    /**
     * Receives the chosen place and handles the current-location button; it stays null until
     * setListener is called.
     */
    CreatePostActivity listener;

    public View.OnClickListener backButtonPressed = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getActivity().getSupportFragmentManager().popBackStackImmediate();
        }
    };

    public View.OnClickListener showCurrentLocation = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Hands control back to the activity to show the current location instead of a place.
            listener.showCurrentLocation();
        }
    };

    private Dialog progressDialog;

    public void setListener(CreatePostActivity activity) {
        listener = activity;
    }

    @Override
    public void onStop() {
        // Every request here is tagged with TAG, including the list adapter's, so none of them
        // delivers a callback after the fragment stops, and a waiting details dialog goes here.
        queue.cancelAll(TAG);
        if (progressDialog != null)
            progressDialog.dismiss();
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must hold a Location here; later code dereferences it without a null check.
        location = getArguments().getParcelable(LOCATION_DATA);
        queue = VolleySingleton.getInstance(getActivity()).getRequestQueue();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.nearby_place_selector_fragment, container, false);
        Toolbar toolbar = (Toolbar) layout.findViewById(R.id.toolbar);
        toolbar.setTitle("Tag location");
        toolbar.setNavigationIcon(R.drawable.ic_action_cancel);
        toolbar.setNavigationOnClickListener(backButtonPressed);
        autoCompView = (AutoCompleteTextView) layout.findViewById(R.id.autocomplete);
        // The dropdown adapter ranks its suggestions around the same location.
        adapter = new PlacesAutoCompleteAdapter(getActivity(), location);
        autoCompView.setAdapter(adapter);
        autoCompView.setOnItemClickListener(this);
        list = (ListView) layout.findViewById(R.id.places_list);
        autoCompView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // On the search key, the typed text is sent to the list adapter, and the footer is
                // hidden while the spinner shows until onLoaded runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String searchString = autoCompView.getText().toString();
                    gAdapter.loadDataForString(searchString);
                    list_footer.setVisibility(View.GONE);
                    list_footer_spinner.setVisibility(View.VISIBLE);
                    handled = true;
                }
                return handled;
            }
        });
        // Built with TAG, so its requests are covered by the cancel in onStop.
        gAdapter = new GooglePlacesAdapter(getActivity(), location, 0, TAG);
        gAdapter.setOnPlaceClickListener(this);
        gAdapter.setOnLoadListener(this);

        // Inflate the footer
        LayoutInflater inflater2 = (LayoutInflater) getActivity().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The footer is inflated against the list so its layout params fit, and it is added before
        // setAdapter.
        View footerView = inflater2.inflate(R.layout.omnio_list_footer, list, false);
        list_footer = footerView.findViewById(R.id.omnio_list_footer);
        list_footer_spinner = footerView.findViewById(R.id.footer_spinner);
        list_footer.setVisibility(View.GONE);
        list.addFooterView(footerView);
        list.setAdapter(gAdapter);
        layout.findViewById(R.id.show_current_location).setOnClickListener(showCurrentLocation);
        return layout;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The row id is cast to int and used as the index of the suggestion in the autocomplete
        // adapter.
        String place_id = adapter.getPlaceId((int) id);
        // The dialog is dismissed in onResponse and onErrorResponse, or in onStop, which cancels
        // the request.
        progressDialog = ProgressDialog.show(getActivity(), "",
                "Getting Place Details..", true);

        GooglePlacesUtility.getPlaceDetails(getActivity(), place_id, this, this, TAG);
    }

    public void deliverPlace(GooglePlaceDetails placeDetails) {

        Location placeLocation = placeDetails.getLocation();
        // For example, a place 2500 m away shows the too-far toast, while one 1500 m away is
        // passed to the activity.
        if (placeLocation.distanceTo(location) > RADIUS_OF_SEARCH) {
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.selected_place_too_far),
                    Toast.LENGTH_SHORT).show();
        } else {
            listener.onPlaceSelected(placeDetails);
        }
    }

    /**
     * Gets called if place details fail to load
     *
     * @param error
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        // This is the error path of the request started in onItemClick, so the dialog shown there
        // is set.
        progressDialog.dismiss();
        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.error_fetching_place_details),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Gets called upon successfully receiving place details
     *
     * @param response
     */
    @Override
    public void onResponse(GooglePlaceDetails response) {
        progressDialog.dismiss();
        deliverPlace(response);
    }

    @Override
    public void onClick(View v) {
        // Finds the list row that holds the clicked view; no header is added, so the position
        // indexes gAdapter directly.
        int index = list.getPositionForView(v);
        GooglePlaceDetails placeDetails = gAdapter.getItem(index);
        deliverPlace(placeDetails);
    }


    @Override
    public void onLoaded(Exception e) {
        // A load error shows both the footer and the spinner.
        if (e != null) {
            list_footer.setVisibility(View.VISIBLE);
            list_footer_spinner.setVisibility(View.VISIBLE);
        } else {
            // If more data remains, the footer visibility set before is left unchanged.
            if (!gAdapter.has_more_data()) {
                // No more results: show the footer without the spinner
                list_footer.setVisibility(View.VISIBLE);
                list_footer_spinner.setVisibility(View.GONE);
            }
        }
    }
}
