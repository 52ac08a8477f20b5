/*
 * Sets a manual location either from a chosen autocomplete suggestion, whose place details are
 * fetched, or from the device position given by the fused location provider. Each success stores
 * the location with OmnioLocationCache.setManualLocation, sets RESULT_OK with an empty intent and
 * finishes. The device path connects a GoogleApiClient when the button is pressed and tries the
 * last known location in onConnected. If there is none, it checks location settings and either
 * requests updates until onLocationChanged delivers one or shows the system resolution dialog,
 * whose answer comes back through onActivityResult. One progressDialog field is reused by every
 * step.
 */
package com.evdedex.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import com.evdedex.adapters.PlacesAutoCompleteAdapter;
import com.evdedex.data.GooglePlaceDetails;
import com.evdedex.network.GooglePlacesUtility;
import com.evdedex.utility.OmnioApplication;
import com.evdedex.utility.OmnioLocationCache;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import in.agora.R;

/**
 * This activity handles selection of a place to Teleport to.
 * Place selection is done by presenting the Place AutoComplete API results or by using
 * the device's current location.
 */
public class TeleportLight extends AppCompatActivity implements AdapterView.OnItemClickListener,
        Response.Listener<GooglePlaceDetails>, Response.ErrorListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    /**
     * Used as the Volley request tag for place details.
     */
    public static final String TAG = "TeleportLightActivity";
    /**
     * Request code for the settings resolution dialog; onActivityResult matches it to retry the
     * location fetch.
     */
    private final static int REQUEST_CHECK_SETTINGS = 9001;

    /**
     * Tell us if doing a one-time pick to teleport.
     */
    public static final String INTENT_TYPE_TELEPORT = "in.agora.teleport";

    AutoCompleteTextView autoCompView;
    PlacesAutoCompleteAdapter adapter;
    GoogleApiClient locationClient;
    LocationRequest oneShotLocationRequest = null;

    private Dialog progressDialog;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The teleport action gets a layout with a toolbar and an up button, and any other action
        // gets the no-location layout with no action bar set. Both layouts must contain the
        // autocomplete and get_geo_location views, because these are looked up either way.
        if(INTENT_TYPE_TELEPORT.equals(getIntent().getAction())) {
            setContentView(R.layout.activity_teleport_light);
            setSupportActionBar((Toolbar)findViewById(R.id.toolbar_actionbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        else {
            setContentView(R.layout.activity_no_location);
        }

        // Setup AutoComplete and Location name info
        autoCompView = (AutoCompleteTextView)findViewById(R.id.autocomplete);
        // Setup autocomplete adapter
        adapter = new PlacesAutoCompleteAdapter(this);

        autoCompView.setAdapter(adapter);
        autoCompView.setOnItemClickListener(this);

        // Yeah, one time location access!
        locationClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        // Uses high accuracy with a 2000 ms interval. Updates are removed after the first fix in
        // onLocationChanged, so the request acts as a single shot.
        oneShotLocationRequest = LocationRequest.create();
        oneShotLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Let's try updating quickly..
        oneShotLocationRequest.setInterval(2000);

        findViewById(R.id.get_geo_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Presses during a connection attempt are ignored. If the client is already
                // connected, onConnected runs directly. Otherwise a dialog shows while connect
                // completes, and onConnected or a failure callback dismisses it. Touching outside
                // dismisses the dialog but does not stop the connection.
                if (!locationClient.isConnecting()) {
                    if (locationClient.isConnected()) {
                        onConnected(null);
                    } else {
                        locationClient.connect();
                        progressDialog = ProgressDialog.show(TeleportLight.this, "",
                                "Getting your location..", true);
                        progressDialog.setCanceledOnTouchOutside(true);
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId())
        {
            // Up navigation only finishes without setting a result, so the caller receives
            // RESULT_CANCELED.
            case android.R.id.home:
                finish();
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }

        return retVal;
    }

    @Override
    protected void onStop() {
        // Dismisses any open dialog and removes updates only while connected, because removal
        // needs a connected client. It then disconnects, and a later button press reconnects.
        if(null != progressDialog)
            progressDialog.dismiss();

        if(locationClient.isConnected())
            LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, TeleportLight.this);
        locationClient.disconnect();

        super.onStop();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position,
                            long id) {
        // Clears the box and hides the keyboard, then fetches details for the place id found by
        // the row id. A blocking dialog stays up until a Volley callback runs.
        autoCompView.setText("");
        autoCompView.clearFocus();
        OmnioApplication.hideKeyboard(this);
        // Get details about the selected place
        String place_id = adapter.getPlaceId((int)id);

        progressDialog = ProgressDialog.show(this, "",
                "Getting Place Details..", true);

        GooglePlacesUtility.getPlaceDetails(this, place_id, this, this, TAG);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The activity stays open so another suggestion can be tried.
        progressDialog.dismiss();
        Toast.makeText(this, getResources().getString(
                R.string.error_fetching_place_details), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResponse(GooglePlaceDetails response) {
        progressDialog.dismiss();
        // The place's location is stored at once and the activity closes. The result intent has no
        // extras, so the location is passed on only through OmnioLocationCache.
        OmnioLocationCache.setManualLocation(response.getLocation(), this);
        Intent returnIntent = new Intent();
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        switch (requestCode) {

            // Only the settings resolution is handled here. RESULT_OK repeats the button's connect
            // logic because a fix still has to be fetched, while a refusal does nothing further.
            case REQUEST_CHECK_SETTINGS:

                switch (resultCode) {

                    case Activity.RESULT_OK:
                        // All required changes were successfully made, we can go right ahead
                        if (!locationClient.isConnecting()) {
                            if (locationClient.isConnected()) {
                                onConnected(null);
                            } else {
                                locationClient.connect();
                                progressDialog = ProgressDialog.show(TeleportLight.this, "",
                                        "Getting your location..", true);
                                progressDialog.setCanceledOnTouchOutside(true);
                            }
                        }
                        break;
                    case Activity.RESULT_CANCELED:
                        // The user was asked to change settings, but chose not to
                        break;
                    default:
                        break;
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
                break;
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Runs through the client after connect, and is called directly with null when already
        // connected. A last known location is used at once. Otherwise settings are checked for the
        // single-shot request before any updates are asked for.
        progressDialog.dismiss();
        Location currentLocation = LocationServices.FusedLocationApi.getLastLocation(locationClient);
        if(null != currentLocation) {
            // Yay!
            OmnioLocationCache.setManualLocation(currentLocation, this);
            Intent returnIntent = new Intent();
            setResult(RESULT_OK, returnIntent);
            finish();
        } else { // We don't have a location, ask for it from system
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(oneShotLocationRequest);

            builder.setAlwaysShow(true);

            PendingResult<LocationSettingsResult> result =
                    LocationServices.SettingsApi.checkLocationSettings(locationClient, builder.build());
            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult result) {
                    final Status status = result.getStatus();
                    // Status codes other than the three handled are ignored, leaving the activity
                    // open with no dialog.
                    switch (status.getStatusCode()) {
                        // Settings are fine but no fix exists yet, so a new dialog waits while
                        // updates run until onLocationChanged.
                        case LocationSettingsStatusCodes.SUCCESS:
                        {
                            // All location settings are satisfied. The client can
                            // initialize location requests here.
                            // Wait for GPs to give us a location...
                            progressDialog = ProgressDialog.show(TeleportLight.this, "",
                                    "Waiting for location..", true);
                            progressDialog.setCanceledOnTouchOutside(true);
                            LocationServices.FusedLocationApi.requestLocationUpdates(
                                    locationClient, oneShotLocationRequest, TeleportLight.this);
                            break;
                        }
                        // The system dialog's answer arrives in onActivityResult under
                        // REQUEST_CHECK_SETTINGS. If the dialog cannot be started, the user only
                        // sees a toast.
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            // Location settings are not satisfied. But could be fixed by showing the user
                            // a dialog.
                            try {
                                // Show the dialog by calling startResolutionForResult(),
                                // and check the result in onActivityResult().
                                status.startResolutionForResult(
                                        TeleportLight.this,
                                        REQUEST_CHECK_SETTINGS);
                            } catch (IntentSender.SendIntentException e) {
                                Toast.makeText(TeleportLight.this,
                                        "Location unavailable. Please try again in some time.",
                                        Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            // Location settings are not satisfied. However, we have no way
                            // to fix the settings so we won't show the dialog.
                            Toast.makeText(TeleportLight.this,
                                    "Location unavailable. Please try again in some time.",
                                    Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            });
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // The attempt ends with a toast, and the button can be pressed again.
        progressDialog.dismiss();
        Toast.makeText(this, "Location unavailable. Please try again in some time.",
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Same outcome as a suspension: the dialog closes and the user may retry.
        progressDialog.dismiss();
        Toast.makeText(this, "Location unavailable. Please try again in some time.",
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onLocationChanged(Location location) {
        // The first fix is used: it is stored, further updates are removed while connected, and
        // the activity finishes with RESULT_OK.
        progressDialog.dismiss();
        OmnioLocationCache.setManualLocation(location, this);

        if(locationClient.isConnected())
            LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, TeleportLight.this);

        Intent returnIntent = new Intent();
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
