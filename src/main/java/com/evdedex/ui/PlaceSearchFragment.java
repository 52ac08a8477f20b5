/*
 * Lets the user look up a place and hands the chosen place's details to a PlaceSelectorListener.
 * Typing fills autocomplete suggestions from PlacesAutoCompleteAdapter; picking one fetches full
 * details through GooglePlacesUtility behind a progress dialog, and onResponse passes them on. The
 * search button or the keyboard's Go action instead runs a full search in GooglePlacesAdapter,
 * whose rows appear in the list; tapping a row calls onClick, which delivers that row's details
 * with no further request. The arguments must be set before onCreate, and the listener must be set
 * before a place is chosen.
 */
package com.evdedex.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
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

public class PlaceSearchFragment extends Fragment implements AdapterView.OnItemClickListener, Response.Listener<GooglePlaceDetails>, Response.ErrorListener, View.OnClickListener, GooglePlacesAdapter.OnLoadListener {
	
    private static final String TAG = "PlaceSearchFragment";
    // For getting additional information about a location.
    private Dialog progressDialog;
    /**
     * Set through setListener; deliverPlace calls it without a null check, so it must be set
     * before any result is chosen.
     */
    PlaceSelectorListener listener;
    View list_footer_spinner;
    View list_footer;
    /**
     * Read from the arguments in onCreate and handed to both adapters when the view is built.
     */
    protected Location location;
    /**
     * When non-null, onCreateView puts it in the text box and starts a search with it at once.
     */
    String placeName;
    /**
     * Argument keys read in onCreate; getArguments() must return a bundle, or onCreate throws.
     */
    public static final String LOCATION_DATA = "location";
    public static final String PLACE_NAME_DATA = "place";

    /**
     * The app-wide Volley queue, used here only to cancel this screen's tagged requests.
     */
    RequestQueue queue;
    @Override
    public void onStop() {
        // TAG is given to both the details request and the results adapter, so this one call
        // cancels both on stop; the details dialog then has no answer to wait for.
        queue.cancelAll(TAG);
        if (progressDialog != null)
            progressDialog.dismiss();
        super.onStop();
    }

    public interface PlaceSelectorListener {
	    public void onPlaceSelected(GooglePlaceDetails place_data);
    }
    
    public void setListener (PlaceSelectorListener activity) {
    	listener = activity;
    }
    
    PlacesAutoCompleteAdapter adapter;
    AutoCompleteTextView autoCompView;
    GooglePlacesAdapter gAdapter;

    ImageButton searchButton;
    ListView list;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        location = getArguments().getParcelable(LOCATION_DATA);
        placeName = getArguments().getString(PLACE_NAME_DATA);
        queue = VolleySingleton.getInstance(getActivity()).getRequestQueue();
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.place_selector_fragment, container, false);
        autoCompView = (AutoCompleteTextView) view.findViewById(R.id.autocomplete);
        adapter = new PlacesAutoCompleteAdapter(getActivity(), location);
        autoCompView.setAdapter(adapter);
        autoCompView.setOnItemClickListener(this);
        list = (ListView) view.findViewById(R.id.places_list);
        searchButton = (ImageButton) view.findViewById(R.id.place_selector_searchbutton);
        // Starts a full search for the current text and shows the footer spinner in place of the
        // end message until onLoaded reports back.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                String searchString = autoCompView.getText().toString();
                gAdapter.loadDataForString(searchString);
                list_footer.setVisibility(View.GONE);
                list_footer_spinner.setVisibility(View.VISIBLE);
            }
        });

        autoCompView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Go action is consumed; for other actions returning false lets the text
                // view apply its default handling.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    String searchString = autoCompView.getText().toString();
                    gAdapter.loadDataForString(searchString);
                    list_footer.setVisibility(View.GONE);
                    list_footer_spinner.setVisibility(View.VISIBLE);
                    handled = true;
                }
                return handled;
            }
        });

        // Given TAG, so its requests share the tag that onStop cancels; it is ready before the
        // view is returned, so the click handlers above always find it set.
        gAdapter = new GooglePlacesAdapter(getActivity(), location, 0, TAG);
        gAdapter.setOnPlaceClickListener(this);
        gAdapter.setOnLoadListener(this);

        // Do an auto search if a place name is given
        if(placeName != null) {
            autoCompView.setText(placeName);
            gAdapter.loadDataForString(placeName);
        }

        LayoutInflater inflater2 = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with the list as parent only for layout parameters (attach is false);
        // addFooterView then attaches it, before setAdapter as older ListView versions require.
        View footerView = inflater2.inflate(R.layout.omnio_list_footer, list, false);
        list_footer = footerView.findViewById(R.id.omnio_list_footer);
        list_footer_spinner = footerView.findViewById(R.id.footer_spinner);
        // Only the end message is hidden here; the spinner keeps its layout visibility until a
        // load finishes.
        list_footer.setVisibility(View.GONE);
        list.addFooterView(footerView);

        list.setAdapter(gAdapter);
        return view;
    }
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		// The suggestion's id is used as an index into the autocomplete adapter's results to get
		// its place id.
		String place_id = adapter.getPlaceId((int) id);
        // Dismissed by onResponse or onErrorResponse. A request cancelled in onStop delivers
        // neither callback, since Volley does not deliver cancelled requests, so onStop dismisses it.
        progressDialog = ProgressDialog.show(getActivity(), "", "Getting Place Details..", true);
		GooglePlacesUtility.getPlaceDetails(getActivity(), place_id, this, this, TAG);
	}


	@Override
	public void onErrorResponse(VolleyError error) {
		progressDialog.dismiss();
		Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.error_fetching_place_details), Toast.LENGTH_SHORT).show();
	}


	@Override
	public void onResponse(GooglePlaceDetails response) {
        progressDialog.dismiss();
        deliverPlace(response);
	}

    public void deliverPlace(GooglePlaceDetails placeDetails) {
        listener.onPlaceSelected(placeDetails);
    }

    @Override
    public void onClick(View v) {
        // The list has no header views, so the row position found for the tapped view is also the
        // item's index in gAdapter.
        int index = list.getPositionForView(v);
        GooglePlaceDetails placeDetails = gAdapter.getItem(index);
        deliverPlace(placeDetails);
    }

    @Override
    public void onLoaded(Exception e) {
        // On failure both footer views are made visible.
        if (e != null) {
            // loading failed, no error is shown
            list_footer.setVisibility(View.VISIBLE);
            list_footer_spinner.setVisibility(View.VISIBLE);
        }
        else {
            // When more data remains, the footer is left as it is, with the spinner still showing.
            if(gAdapter.has_more_data() == false) {
                // there is no more data, get rid of the spinner, and display the up to date message
                list_footer_spinner.setVisibility(View.GONE);
                list_footer.setVisibility(View.VISIBLE);
            }
        }
    }
}
