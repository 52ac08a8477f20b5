/*
 * Shows a map in one of three modes chosen by the intent action and ends by returning a chosen
 * teleport point or relaunching with it. In the teleport and initial-location modes the
 * autocomplete box feeds place ids to a Places details request, whose response moves the camera
 * and drops a marker. In show-place mode a fixed marker is shown for the location passed in.
 * onCreate builds the map fragment with its starting camera, onMapReady stores the map that the
 * marker and camera methods need, and the teleport menu item animates to the target before acting
 * on the result.
 */
package com.evdedex.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import com.evdedex.adapters.PlacesAutoCompleteAdapter;
import com.evdedex.data.GooglePlaceDetails;
import com.evdedex.network.GooglePlacesUtility;
import com.evdedex.utility.AnalyticsManager;
import com.evdedex.utility.OmnioApplication;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import in.agora.R;

/**
 * This activity handles selection of a place to Teleport to.
 * Place selection is done by presenting the Place AutoComplete API results and showing the
 * user's selection on the map.
 */
public class TeleportActivity extends OmnioActivity implements OnMapReadyCallback,
        GoogleMap.OnMapClickListener, AdapterView.OnItemClickListener,
        Response.Listener<GooglePlaceDetails>, Response.ErrorListener,
        GoogleMap.OnCameraChangeListener {

    /**
     * Passed as the request tag to GooglePlacesUtility.getPlaceDetails in onItemClick.
     */
    private static final String TAG = "PlaceSearchFragment";
    /**
     * Tell us if doing a one-time pick to teleport or showing a place on maps.
     */
    public static final String INTENT_TYPE_TELEPORT = "in.agora.teleport",
            INTENT_TYPE_SHOW_PLACE = "in.agora.showplace",
            INTENT_TYPE_PICK_INITIAL_LOCATION = "in.agora.initiallocation";

    /**
     * LOCATION_STRING carries the title used in show-place mode; LOCATION_DATA carries a Location
     * both as input and as the result extra returned after a teleport pick.
     */
    public static final String LOCATION_STRING = "placeName", LOCATION_DATA = "location",
        TAG_PLACE_SELECTOR_FRAGMENT = "place_selector";

    AutoCompleteTextView autoCompView;
    PlacesAutoCompleteAdapter adapter;
    /**
     * Set only in onMapReady and null until then, which checkReady guards against.
     */
    GoogleMap mMap;
    /**
     * intentAction is read once in onCreate and decides how camera changes, map readiness and the
     * teleport menu item behave.
     */
    String placeName, intentAction;
    /**
     * Starting or shown point; it is 0,0 when a pick starts without a known location.
     */
    LatLng location;

    /**
     * Shown while place details load and dismissed in either Volley callback.
     */
    private Dialog progressDialog;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, false);

        setContentView(R.layout.teleport_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Setup AutoComplete and Location name info
        autoCompView = (AutoCompleteTextView)findViewById(R.id.autocomplete);

        // Decide about INTENT_TYPE; are we teleporting or browsing?
        intentAction = getIntent().getAction();
        SupportMapFragment mMapFragment;
        // Both pick modes share this branch. The search box is active and the camera starts at
        // country zoom on the passed location, or on 0,0 without one, so the first view is wide.
        if (INTENT_TYPE_TELEPORT.equals(intentAction)
                || INTENT_TYPE_PICK_INITIAL_LOCATION.equals(intentAction)) {
            // Setup autocomplete adapter
            setTitle("");
            Location existingLocation = getIntent().getParcelableExtra(LOCATION_DATA);
            // The location extra is optional here, and the adapter receives it only when present.
            if (existingLocation == null)
                adapter = new PlacesAutoCompleteAdapter(this);
            else
                adapter = new PlacesAutoCompleteAdapter(this, existingLocation);

            autoCompView.setAdapter(adapter);
            autoCompView.setOnItemClickListener(this);

            if (existingLocation != null)
                location = new LatLng(existingLocation.getLatitude(), existingLocation.getLongitude());
            else
                location = new LatLng(0, 0);
            // Pass-in our initial camera setting
            GoogleMapOptions initialCamera = new GoogleMapOptions();
            initialCamera.compassEnabled(true);
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(location)
                    .zoom(getResources().getInteger(R.integer.map_zoom_level_country))
                    .build();
            initialCamera.camera(cameraPosition);
            mMapFragment = SupportMapFragment.newInstance(initialCamera);
        } else if (INTENT_TYPE_SHOW_PLACE.equals(intentAction)) {
            // Show-place mode hides the search box because the place is fixed by the intent. The
            // location extra must be present, since its coordinates are read without a null check.
            autoCompView.setVisibility(View.GONE);

            // Showing a chosen place
            placeName = getIntent().getStringExtra(LOCATION_STRING);
            Location loc = getIntent().getParcelableExtra(LOCATION_DATA);
            location = new LatLng(loc.getLatitude(), loc.getLongitude());

            setTitle(placeName);

            // Pass-in our initial camera setting
            GoogleMapOptions initialCamera = new GoogleMapOptions();
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(location)
                    .zoom(getResources().getInteger(R.integer.map_zoom_level_city))
                    .build();
            initialCamera.camera(cameraPosition);
            mMapFragment = SupportMapFragment.newInstance(initialCamera);

        } else {
            // Any other action returns before a map fragment is added, so getMapAsync is never
            // called and mMap stays null. The teleport menu item then only shows the not-ready
            // toast.
            return;
        }

        // Put the map fragment into this activity; a recreated one already holds its own
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.map, mMapFragment);
            transaction.commit();
        } else
            mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        // Async fragment will call onMapReady
        mMapFragment.getMapAsync(this);
    }

    /**
     * In teleport mode every camera move replaces all markers with one at the new camera centre,
     * so the marker follows the point a teleport would use. Other modes keep their markers.
     */
    @Override
    public void onCameraChange(CameraPosition position) {
        if (INTENT_TYPE_TELEPORT.equals(intentAction)) {
            // Tell user where the teleport point is..
            mMap.clear();
            mMap.addMarker(new MarkerOptions().position(position.target));
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Only teleport mode zooms from country to city level over 2000 ms, and the resulting
        // camera changes draw its marker. Every other mode, including the initial-location pick,
        // places a fixed azure marker at location titled with placeName, which is null unless the
        // show-place extra supplied it.
        mMap = map;

        mMap.setMyLocationEnabled(true);
        mMap.setOnCameraChangeListener(this);
        if (INTENT_TYPE_TELEPORT.equals(intentAction)) {
            // Animation will trigger onCameraChange and we can do stuff there..
            // Is there a better way?
            mMap.animateCamera(CameraUpdateFactory.zoomTo(
                            getResources().getInteger(R.integer.map_zoom_level_city)
                    ), 2000, null);
        } else {
            // Show info window immediately
            mMap.addMarker(new MarkerOptions()
                    .position(location)
                    .title(placeName)
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
            ).showInfoWindow();

            mMap.getUiSettings().setMapToolbarEnabled(true);
            mMap.setOnMapClickListener(this);
        }
    }

    /**
     * Returns false and shows a toast while onMapReady has not run; callers abort on false.
     */
    private boolean checkReady() {
        if (mMap == null) {
            Toast.makeText(this, R.string.map_not_ready, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Called from onResponse. It clears earlier markers, marks the fetched place with its name and
     * animates to city zoom without a callback, so no teleport follows. mMap must already be set.
     */
    public void onGoToPlace(GooglePlaceDetails place) {
        LatLng placeLocation = new LatLng(place.getLocation().getLatitude(),
                place.getLocation().getLongitude());

        // Tell user which place they chose
        mMap.clear();
        mMap.addMarker(new MarkerOptions()
        .position(placeLocation)
        .title(place.getName()));

        changeCamera(CameraUpdateFactory.newLatLngZoom(
                placeLocation, getResources().getInteger(R.integer.map_zoom_level_city)), null);
    }

    /**
     * Marks the point and animates there at city zoom. The callback's onFinish runs when the
     * animation completes and onCancel runs if it is interrupted, which is how teleport delays its
     * result.
     */
    public void onGoToPlace(LatLng newlocation, GoogleMap.CancelableCallback callback) {
        if (!checkReady()) {
            return;
        }

        // Tell user where the teleport point is..
        mMap.clear();
        mMap.addMarker(new MarkerOptions().position(newlocation));

        changeCamera(CameraUpdateFactory.newLatLngZoom(
                newlocation, getResources().getInteger(R.integer.map_zoom_level_city)), callback);
    }

    private void changeCamera(CameraUpdate update, GoogleMap.CancelableCallback callback) {
        mMap.animateCamera(update, callback);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.teleportactivity_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId())
        {
            // Show-place mode teleports to the passed location, while the pick modes use the
            // current camera centre, so panning the map changes the target. The analytics event is
            // sent even when the map was not ready.
            case R.id.menu_teleport:
                // Teleport to current map location
                if (INTENT_TYPE_SHOW_PLACE.equals(intentAction)) {
                    teleport(location);
                } else if (checkReady()) {
                    teleport(mMap.getCameraPosition().target);
                }
                AnalyticsManager.sendEvent(intentAction, "optionselected", "teleport");
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }

        return retVal;
    }

    /**
     * Registered only outside teleport mode, and map clicks do nothing.
     */
    @Override
    public void onMapClick(LatLng latLng) {
    }

    /**
     * Nothing is returned until the camera animation finishes. A cancelled animation only shows a
     * toast and leaves the activity open for another try.
     */
    public void teleport(final LatLng teleportLocation) {
        GoogleMap.CancelableCallback teleportOnMapCompleteCallback
                = new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                Toast.makeText(getBaseContext(), "Beaming you down..", Toast.LENGTH_SHORT).show();
                // Wraps the target in a Location with provider name Teleport, because both the
                // result extra and MainActivity.startTeleportActivity take a Location.
                final Location location = new Location("Teleport");
                location.setLatitude(teleportLocation.latitude);
                location.setLongitude(teleportLocation.longitude);

                // Show-place mode launches a fresh teleport pick starting at this point and
                // closes. The pick modes return the point to the caller under LOCATION_DATA with
                // RESULT_OK.
                if(INTENT_TYPE_SHOW_PLACE.equals(intentAction)) {
                    MainActivity.startTeleportActivity(TeleportActivity.this, location);
                    finish();
                }
                else {
                    Intent returnData = new Intent();
                    returnData.putExtra(LOCATION_DATA, location);
                    setResult(RESULT_OK, returnData);
                    finish();
                }
            }

            @Override
            public void onCancel() {
                Toast.makeText(getBaseContext(), "Teleport canceled", Toast.LENGTH_SHORT).show();
            }
        };

        onGoToPlace(teleportLocation, teleportOnMapCompleteCallback);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position,
                            long id) {
        // Clears the box and hides the keyboard, then looks up the place id by the row id cast to
        // int. An indeterminate progress dialog stays up until a Volley callback dismisses it.
        autoCompView.setText("");
        autoCompView.clearFocus();
        OmnioApplication.hideKeyboard(this);
        // Get details about the selected place
        String place_id = adapter.getPlaceId((int)id);

        progressDialog = ProgressDialog.show(TeleportActivity.this, "",
                "Getting Place Details..", true);

        GooglePlacesUtility.getPlaceDetails(this, place_id, this, this, TAG);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Dismissal relies on the dialog created in onItemClick, and the map stays as it was.
        progressDialog.dismiss();
        Toast.makeText(this, getResources().getString(
                R.string.error_fetching_place_details), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResponse(GooglePlaceDetails response) {
        // A successful lookup only moves the map; the user still confirms with the teleport item.
        progressDialog.dismiss();
        onGoToPlace(response);
    }

    /**
     * Looks up the platform dimen navigation_bar_height by name and returns its pixel size. It
     * returns 0 when getIdentifier finds no such resource and returns 0.
     */
    public int getNavigationBarHeight() {
        Resources resources = getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * The result reaches the caller's onActivityResult with requestCode. Without a location the
     * map starts at 0,0.
     */
    public static void startTeleportActivityForResult(Activity context, Location location, int requestCode) {
        final Intent intent = new Intent(context, TeleportActivity.class);
        intent.setAction(INTENT_TYPE_TELEPORT);

        // Start at current location
        if(location != null) {
            intent.putExtra(LOCATION_DATA, location);
        }

        context.startActivityForResult(intent, requestCode);
    }

    /**
     *
     * @param placeName Usual name of the place
     * @param location Latitude longitude of the place
     */
    public static void startPlaceMapActivity(Activity context, String placeName, Location location) {
        // Both extras are needed, since onCreate reads the location without a null check.
        final Intent intent = new Intent(context, TeleportActivity.class);
        intent.setAction(INTENT_TYPE_SHOW_PLACE);

        intent.putExtra(LOCATION_STRING, placeName);
        intent.putExtra(LOCATION_DATA, location);

        context.startActivity(intent);
    }
}
